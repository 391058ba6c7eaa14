/**
 * Message bridge between the UI and the <code>ServerLink</code> session.
 * <p>
 * Requests from the UI are wrapped in messages and placed in m_queue. The
 * queue hands each message back to {@link #mainLoop(Object)}, which performs
 * the matching <code>ServerLink</code> call.
 */

public class JpcModel extends ListenerDispatcher implements EventNotifier {

	/** event messages of messages to post */
	class Message {

		/**
		 * type selects the branch in mainLoop. data must be the class that branch casts to, or the
		 * cast throws and the message is only logged.
		 */
		public int type;

		public Object data;
	}

	/** attributes of the message to pass to the mod */
	private class Params {

		/**
		 * The fields are positional, and each message type assigns them its own meaning.
		 * sendSignup stores the password in first and the user name in second, yet mainLoop reads
		 * only third for signup.
		 */
		public String first;

		public String second;

		public String third;
	}

	/** attributes of the message to pass to the mod */
	private class ParamsWithExtra {

		public String first;

		public String second;

		public String third;

		/**
		 * Only sendRegister sets extra. Every other sender leaves it at 0.
		 */
		public int extra;
	}

	/**
	 * Reference to the <code>ServerLink</code> class
	 */
	private ServerLink link;

	/**
	 * queue for keeping events
	 */
	private MessageQueue m_queue;

	/**
	 * Not supported by this model; only logs an error.
	 * 
	 * @param p_event
	 *            the event raised
	 * @param p_parm
	 *            the parameter bound with the event
	 */
	public void notifyListeners(int p_event, Object p_parm) {
		// This overload does not dispatch. onEvent forwards through the single-argument
		// notifyListeners instead.
		Logger.defaultLogger.log("UIm Error: cannot use this observer", 2097152);
	}

	/**
	 * @see EventNotifier#onEvent(Class, int)
	 */
	public void onEvent(Class p_class, int p_event) {
		// Only event 5, the lost connection, is forwarded to listeners. Every other event is dropped.
		switch (p_event) {
		case ServerLink.CONNECTION_LOST:
			notifyListeners(p_event);
			break;
		default:
			break;
		}
	}

	/**
	 * @see EventNotifier#onEvent(Class, int, Object)
	 */
	public void onEvent(Class p_class, int p_event, Object p_param) {
		// Events that carry a parameter are all ignored.
		switch (p_event) {
		default:
			break;
		}
	}

	/**
	 * Initialize the interaction with the <code>ServerLink</code>: starts the
	 * event queue and registers this model with the link. (Required at startup)
	 * 
	 * @param p_link
	 *            reference to the <code>ServerLink</code> class
	 */
	public void init(ServerLink p_link) {
		link = p_link;

		// Every send method posts through m_queue, so calling one before init fails on a null
		// queue.
		m_queue = new MessageQueue(this);
		m_queue.start();

		Logger.defaultLogger.logDetail("jpcM:init 2", 2097152);

		// The link receives this model only after the queue is running, so anything it posts from
		// then on has a live queue.
		link.setModel(this);

		Logger.defaultLogger.logDetail("jpcM:init 3", 2097152);
	}

	public void reset() {
		Logger.defaultLogger.logDetail("+ jpcM:reset", 2097152);

		// Drops every message still waiting in the queue. It must not be called before init.
		m_queue.clear();

		Logger.defaultLogger.logDetail("- jpcM:reset", 2097152);
	}

	/** creates a signup message and puts it in the queue to be processed */
	public void sendSignup(String p_userName, String p_password, String p_nick) {
		Message msg = new Message();
		// Signup is handled by reading only params.third (the nick). The user name and password
		// are carried but never passed on.
		msg.type = 1;
		Params params = new Params();
		params.first = p_password;
		params.second = p_userName;
		params.third = p_nick;
		msg.data = params;
		postMessage(msg);
	}

	public void sendStop() {
		Message msg = new Message();
		// Type 36 is handled exactly like type 2: only listeners are notified with the logout
		// event.
		msg.type = 36;
		postMessage(msg);
	}

	/** creates a login message and puts it in the queue to be processed */
	public void requestLogin(String p_userName, String p_password) {
		Message msg = new Message();
		msg.type = 3;
		Params params = new Params();
		// Case 3 passes first as the user name and second as the password to login.
		params.first = p_userName;
		params.second = p_password;
		msg.data = params;
		postMessage(msg);
	}

	/**
	 * creates a register message and puts it in the queue to be processed
	 */
	public void sendRegister(String p_userName, String p_password, String p_nick, int numberOfRetries) {
		Message msg2 = new Message();
		msg2.type = 10;
		ParamsWithExtra params = new ParamsWithExtra();
		// Case 10 calls link.register(first, third, second, extra): user, nick, password, retries. On
		// success it queues a login with first and second.
		params.first = p_userName;
		params.third = p_nick;
		params.second = p_password;
		params.extra = numberOfRetries;
		msg2.data = params;
		postMessage(msg2);
	}

	/** creates a register inform message and puts it in the queue to be processed */
	public void sendRegisterInform(String p_userName, String p_nick, String p_password) {
		Message msg2 = new Message();
		msg2.type = 21;
		ParamsWithExtra params = new ParamsWithExtra();
		// extra is left at 0. first must be non-null, because case 21 calls toString on it.
		params.first = p_userName;
		params.third = p_nick;
		params.second = p_password;
		msg2.data = params;
		postMessage(msg2);
	}

	/** creates a add user to mutual chat message and puts it in the queue to be processed */
	public void sendInvite(String p_mutualUser, String p_candidateUser, String p_candidateName) {
		Message msg2 = new Message();
		msg2.type = 25;
		ParamsWithExtra params = new ParamsWithExtra();
		// The candidate goes into first and the mutual user into second. Case 25 passes them to
		// addUserToMutual in the order second, first, third.
		params.first = p_candidateUser;
		params.second = p_mutualUser;
		params.third = p_candidateName;
		msg2.data = params;
		postMessage(msg2);
	}

	public void sendCancel() {
		Message msg2 = new Message();
		msg2.type = 8;
		postMessage(msg2);
	}

	/**
	 * creates a call message from the canvas call dialog parameters and puts it in
	 * the queue to be processed.
	 */
	public void sendCall(String p_userName, String p_number, String p_userNick) {
		Message msg = new Message();
		// mainLoop handles type 9 by passing this CallInfo to link.transferCall.
		msg.type = 9;
		CallInfo result = new CallInfo();
		result.from = p_userName;
		result.number = p_number;
		result.displayName = p_userNick;
		msg.data = result;
		postMessage(msg);
	}

	/**
	 * creates a message to open the chat with a specific userName and puts it in
	 * the queue to be processed.
	 */
	public void sendOpenChat(String p_userName) {
		Message msg = new Message();
		msg.type = 14;
		msg.data = p_userName;
		postMessage(msg);
	}

	/**
	 * creates a message for dialing a userName from the phoneBook screen and puts
	 * it in the queue to be processed.
	 */
	public void sendDial(String p_userName) {
		Message msg3 = new Message();
		// Types 12, 13, 15 and 16 all call link.contactAction with the user name. Their action codes
		// are 1, 2, 3 and 4 respectively.
		msg3.type = 12;
		msg3.data = p_userName;
		postMessage(msg3);
	}

	/**
	 * creates a message for deleting a userName and puts it in the queue to be
	 * processed.
	 */
	public void sendDeleteUser(String p_userName) {
		Logger.defaultLogger.log("UIm deleteUser:" + p_userName, 2097152);
		Message msg3 = new Message();
		msg3.type = 13;
		msg3.data = p_userName;
		postMessage(msg3);
	}

	/**
	 * creates a contact action message for the userName and puts it in the queue
	 * to be processed.
	 */
	public void sendAction3(String p_userName) {
		Message msg3 = new Message();
		msg3.type = 15;
		msg3.data = p_userName;
		postMessage(msg3);

	}

	/**
	 * creates a contact action message for the userName and puts it in the queue
	 * to be processed.
	 */
	public void sendAction4(String p_userName) {
		Message msg3 = new Message();
		msg3.type = 16;
		msg3.data = p_userName;
		postMessage(msg3);

	}

	/**
	 * Send a message from the Chat Screen and puts it in the queue to be processed.
	 */
	public void sendUserMessage(String p_userNick, String p_message) {
		Message msg5 = new Message();
		msg5.type = 11;
		ParamsWithExtra params = new ParamsWithExtra();
		// The message text goes into first and the nick into third. second stays null.
		params.first = p_message;
		params.third = p_userNick;
		msg5.data = params;
		postMessage(msg5);
	}

	/** Invoke a Dial to the given userName string */
	public void sendDialNumber(String p_userName, String callerID_prefix) {
		Message msg6 = new Message();
		msg6.type = 4;
		// The prefix is prepended without a separator: prefix "+1" and user "555" give "+1555". A
		// null prefix becomes the text "null".
		msg6.data = callerID_prefix + p_userName;
		postMessage(msg6);
	}

	/** Notification that the user clicked the talk button. */
	public void sendTalkPressed() {
		Message msg7 = new Message();
		msg7.type = 6;
		postMessage(msg7);
	}

	/** Notification that the user clicked the endCall button. */
	public void sendHangup() {
		Message msg7 = new Message();
		msg7.type = 5;
		postMessage(msg7);
	}

	/** Notification that the user released the talk button. */
	public void sendPttRelease() {
		Message msg7 = new Message();
		msg7.type = 7;
		postMessage(msg7);
	}

	/** creates a message for createGroup from the Contact Screen and puts it in
	 * the queue to be processed. */
	public void sendCreateGroup(String p_groupName) {
		Message msg8 = new Message();
		msg8.type = 17;
		msg8.data = p_groupName;
		postMessage(msg8);
	}

	/** creates a message for deleteGroup from the Contact Screen and puts it in
	 * the queue to be processed. */
	public void sendLeaveGroup(String p_groupId) {
		Message msg8 = new Message();
		msg8.type = 18;
		msg8.data = p_groupId;
		postMessage(msg8);
	}

	/**
	 * Notification that the user changed the online status.
	 */
	public void sendStatus(boolean online) {
		Message msg2 = new Message();
		msg2.type = 19;
		// The value is boxed because data is an Object. Case 19 unboxes it with booleanValue.
		msg2.data = new Boolean(online);
		postMessage(msg2);
	}

	/**
	 * Posts the MC availability status to be sent to the server.
	 */
	public void sendMcAvailable(int p_Status) {
		Message msg9 = new Message();
		msg9.type = 33;
		// Case 33 casts data back to Integer, so the payload must stay an Integer.
		msg9.data = new Integer(p_Status);
		postMessage(msg9);
	}

	/**
	 * Posts a keep-alive message to be sent to the server.
	 */
	public void sendKeepAlive() {
		Logger.defaultLogger.log("JpcModel:sendKeepAlive", 2097152);
		Message msg10 = new Message();
		msg10.type = 34;
		postMessage(msg10);
	}

	/**
	 * Posts an SMS to the given user.
	 */
	public void sendSmsToUser(String p_userToSms, String p_smsText) {
		Message msg11 = new Message();
		msg11.type = 22;
		ParamsWithExtra params = new ParamsWithExtra();
		// The text goes into first and the recipient into third. Case 22 calls link.sendSms(third,
		// first).
		params.first = p_smsText;
		params.third = p_userToSms;
		msg11.data = params;
		postMessage(msg11);
	}

	/**
	 * Posts an accept-request message.
	 */
	public void sendAcceptRequest() {
		Message msg11 = new Message();
		// Case 23 makes no server call. It only fires event 34 on the link, with no payload.
		msg11.type = 23;
		postMessage(msg11);
	}

	/**
	 * Posts a disconnect message.
	 */
	public void sendDisconnect() {
		Message msg11 = new Message();
		msg11.type = 24;
		postMessage(msg11);
	}

	/**
	 * creates a message for MC availability request from the MC screen and puts it
	 * in the queue to be processed.
	 */
	public void sendMcAvailableRequest(String mcName) {
		Message msg8 = new Message();
		msg8.type = 30;
		msg8.data = mcName;
		postMessage(msg8);
	}

	/** Puts a message in the queue to be processed */
	public void postMessage(Object msg) {
		// Takes any Object, but mainLoop casts every queued item to Message.
		m_queue.put(msg);
	}

	/**
	 * main matching between action and message. This function sorts the actions by
	 * the appropriate code required. This function gets messages from the msgQueue
	 * as they are posted to it.
	 */

	public void mainLoop(Object msg) {

		Message message = null;

		// The whole dispatch is wrapped in this try. An exception from a cast or a link call is
		// logged here instead of leaving mainLoop.
		try {
			message = (Message) msg;
			Logger.defaultLogger.log("UIm + model mgs: " + message.type, 2097152);

			switch (message.type) {
			case 1: // signup
				Params msgD = (Params) message.data;
				// Listeners receive event 1 before the signup call. A non-null result is fired as
				// event 41; null notifies event 10.
				notifyListeners(1);
				String str = link.signup(msgD.third);
				if (str != null) {
					link.fireEvent(41, str);
				} else {
					notifyListeners(10);
				}
				break;
			case 2: // logout
				onLogout();
				break;
			case 3: // login
				Params msgD2 = (Params) message.data;
				login(msgD2.first, msgD2.second);
				break;
			case 4: // dial number
				Logger.defaultLogger.log("UIm dial", 2097152);
				link.dialNumber((String) message.data);
				break;
			case 5: // hang up
				link.hangUp(false);
				break;
			case 6: // talk pressed
				Logger.defaultLogger.log("UIm talk pressed", 2097152);
				link.startTalk();
				break;
			case 7: // talk released
				// The release flag is set before event 9 is posted, so handlers of that event see
				// it already set.
				FringMidlet.setPttReleased(true);
				link.postEvent(9, null);
				if (FringMidlet.pttMode) {
					if (FringMidlet.isSendingAudio()) {
						// the recorded audio is still being sent by the midlet
					} else {
						// PTT released while the call is not set up: end the call at once
						Logger.defaultLogger.log("UIm PTT calee hanger - violent hangup", 2097152);
						link.forceHangup();
					}
				} else {
					link.releaseTalk();
					link.postEvent(10, null);
				}
				break;
			case 8: // cancel
				link.cancel();
				break;
			case 9: // transfer call
				CallInfo parm = (CallInfo) message.data;
				link.transferCall(parm);
				break;
			case 10: // register
				ParamsWithExtra msgD3 = (ParamsWithExtra) message.data;
				String nick = link.register(msgD3.first, msgD3.third, msgD3.second, msgD3.extra);

				// A null result throws here and is only logged by the outer catch.
				if (nick.startsWith("Registration Succeed")) {
					String tmpNick = null;

					if (nick.length() != ("Registration Succeed".length())) // example
																			// "Registration Succeed<nick/>"
					{
						tmpNick = nick.substring("Registration Succeed".length());
					}

					// A bare "Registration Succeed" with no suffix falls back to the nick that was
					// requested.
					if (tmpNick == null) {
						tmpNick = msgD3.third;
					}

					Logger.defaultLogger.log("UIm registration succeed. Got nick " + tmpNick, 128);

					link.fireEvent(31, tmpNick);

					link.fireEvent(28, tmpNick);

					// Login is queued rather than called directly, so it runs after this message
					// has finished its events.
					requestLogin(msgD3.first, msgD3.second);
				} else {
					Logger.defaultLogger.log("UIm Registration Fail, result = " + nick, 128);
					link.fireEvent(27, nick);
				}
				break;
			case 11: // send user message
				ParamsWithExtra msg5 = (ParamsWithExtra) message.data;
				link.sendUserMessage(msg5.third, msg5.first);
				break;
			case 12: // dial user
				link.contactAction((String) message.data, (byte) 1);
				break;
			case 13: // delete user
				link.contactAction((String) message.data, (byte) 2);
				break;
			case 14: // open chat
				link.openChat((String) message.data);
				break;
			case 15:
				link.contactAction((String) message.data, (byte) 3);
				break;
			case 16:
				link.contactAction((String) message.data, (byte) 4);
				break;
			case 17: // create group
				link.createGroup((String) message.data);
				break;
			case 18: // leave group
				link.leaveGroup((String) message.data);
				break;
			case 19: // status changed
				link.setOnline(((Boolean) message.data).booleanValue());
				break;
			case 20:
				Logger.defaultLogger.log("UIm statusChanged", 2097152);
				boolean onlineStatus = ((Boolean) message.data).booleanValue();
				// 2 = online, 0 = offline
				int statusConst = onlineStatus ? 2 : 0;
				link.setStatus((byte) statusConst);
				break;
			case 21: // register inform
				Logger.defaultLogger.log("Mod MainLoop:  mtRegisterInform", 2097152);
				ParamsWithExtra params = (ParamsWithExtra) message.data;
				// A null first throws NullPointerException here, which the outer catch logs.
				link.registerInform(params.first.toString(), params.third, params.second);
				break;
			case 22: // send SMS
				ParamsWithExtra msgDTsendSms = (ParamsWithExtra) message.data;
				Logger.defaultLogger.log("msgDTsendSms.nick(userToSMS)=" + msgDTsendSms.third
						+ " msgDTsendSms.usr(myUserID)=" + msgDTsendSms.first, 2097152);
				link.sendSms(msgDTsendSms.third, msgDTsendSms.first);
				break;
			case 23: // accept request
				link.fireEvent(34, null);
				break;
			case 24: // disconnect
				link.disconnect();
				break;
			case 25: // add user to mutual chat
				ParamsWithExtra msgDT = (ParamsWithExtra) message.data;
				// The fourth argument is always the empty string.
				link.addUserToMutual(msgDT.second, msgDT.first, msgDT.third, "");
				break;
			case 30: // MC availability request
				Logger.defaultLogger.log("UIm - model , case mtMCAvailableRequest: 1", 2097152);
				link.requestMcAvailable((String) message.data);
				Logger.defaultLogger.log("UIm - model , case mtMCAvailableRequest: 2", 2097152);
				break;
			case 32: // add user to MC request
				// The payload must be a CallInfo.
				link.addUserToMc((CallInfo) message.data);
				break;
			case 33: // MC available
				link.setMcAvailable(((Integer) message.data).intValue());
				break;
			case 34: // keep alive
				Logger.defaultLogger.log("UIm:case mtsendKeepAlive 1", 2097152);
				link.sendKeepAlive();
				Logger.defaultLogger.log("UIm:case mtsendKeepAlive 2", 2097152);
				break;
			case 35: // send MC data
				Logger.defaultLogger.log("UIm - model , case mtSendMCData: 1", 2097152);
				// The payload is the string built in sendData.
				link.sendMcData((java.lang.String) message.data);
				Logger.defaultLogger.log("UIm - model , case mtSendMCData: 2", 2097152);
				break;
			case 36: // logout and stop
				onLogout();
				break;
			default:
				// An unknown type is logged and otherwise ignored.
				Logger.defaultLogger.log("COM JCPModel mainLoop error: reached default in switch -> case not exist !!",
						128);
				break;
			}

			Logger.defaultLogger.log("UIm - model msg: " + message.type, 2097152);
		} catch (Exception e) {
			Logger.defaultLogger.log("UIm - model ERROR msg:" + message.type + " ex:" + e);
		}

	}

	/**
	 * on Logout, notifies the listeners with the logout event.
	 */
	public void onLogout() {
		// Only notifies listeners with event 2. The link is not called.
		notifyListeners(2);
	}

	/**
	 * Try up to ten times to log the user in through the <code>ServerLink</code>.
	 * Notifies the listeners if the login is refused or fails with an error.
	 */
	public void login(String p_userName, String p_password) {
		try {
			boolean success = false;
			// Retries at once with no delay. It stops after the first true, or after 10 false
			// results.
			for (int i = 0; i < 10 && !success; i++) {
				success = link.login(p_userName, p_password);
			}
			if (success) {
				return;
			} else { // loginSession_error
				notifyListeners(3);
				Logger.defaultLogger.log("UIm login Failed", 2097152);
			}
			Logger.defaultLogger.log("UIm Login Success - autentication start ", 2097152);
		} catch (SecurityException se) {
			notifyListeners(9);
		} catch (Exception e) {
			notifyListeners(9);
		}
	}

	/** returns the userID to the requesting screen */
	public String getUserId() {
		// Unlike the send methods, this calls the link directly on the caller's thread instead of
		// through the queue.
		return link.getUserId();
	}

	/** posts the given array as MC data */
	public void sendData(byte[] aBuffer) {
		Logger.defaultLogger.log("UIm sendData", 128);
		// A null buffer throws here. Each byte is logged both as a character and as a signed
		// value.
		for (int i = 0; i < aBuffer.length; i++) {
			Logger.defaultLogger.log("UIm sendData aBuffer[" + i + "]=" + (char) aBuffer[i] + " = " + aBuffer[i],
					65536);
		}

		// Decoded with the platform default character encoding.
		String userId_Line = new String(aBuffer);

		Message msg9 = new Message();
		msg9.type = 35;
		msg9.data = userId_Line;
		postMessage(msg9);
	}
}
