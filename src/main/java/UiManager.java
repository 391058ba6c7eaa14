/*
 * Builds the status form and the contacts screen, whose first tab is the contact list, and
 * registers for the events of both the model and the link. Events arrive on any thread and are
 * re-posted through Display.callSerially. Model events with no parameter switch the status screen,
 * and link events with a parameter update tabs, titles and the roster. User commands arrive in
 * commandAction and become model send calls. A few fields carry state between calls: listCommands
 * and listEntry from showOptions to listSelected, inviteTo from the invite box to its OK, and
 * registering, hiddenOffline, talkSeconds and the keep-alive timer across events.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The UI hub: builds the status and contacts screens, shows what the model and the link report,
 * and turns the user's commands into model requests.
 */
public class UiManager implements UiHost, CommandListener, ItemCommandListener, EventNotifier {

    public static final Command REGISTER = new Command("Register", Command.SCREEN, 1);
    public static final Command SIGN_UP = new Command("Sign up", Command.SCREEN, 2);
    public static final Command BACK = new Command("Back", Command.BACK, 1);
    public static final Command OK = new Command("OK", Command.OK, 1);

    private final FringMidlet midlet;
    private final Display display;
    private final JpcModel model;
    private final ServerLink link;
    private final Config config;
    private final CommandSet contacts;
    private final UserListPanel panel;
    private final TextField searchField = new TextField("Search", "", 40, TextField.ANY);
    private final Form statusForm = new Form("Status");
    private final TextLabelItem statusLabel;
    /**
     * Set when the Register command is chosen and cleared by link event 27.
     */
    private boolean registering = false;
    /**
     * Set only when the hide timer took the user offline, so SHOW_NOTIFY restores online status
     * only in that case.
     */
    private boolean hiddenOffline = false;
    /**
     * Counts link events 3 for the call title and is reset by event 9 or PEER_RELEASED.
     */
    private int talkSeconds = 0;
    /**
     * Created in showContacts and cancelled and nulled in loggedOut.
     */
    private Timer keepAlive;
    /** The commands of the option list shown, and the entry they belong to. */
    private Vector listCommands;
    private UserEntry listEntry;
    /** The group or contact the user shown in the invite box is invited to. */
    private UserEntry inviteTo;

    public UiManager(FringMidlet midlet, Display display, JpcModel model, ServerLink link, Config config) {
        this.midlet = midlet;
        this.display = display;
        this.model = model;
        this.link = link;
        this.config = config;
        contacts = new CommandSet(display);
        contacts.form = this;
        contacts.setCommandListener(this);
        panel = new UserListPanel("Contacts", display, searchField, 100, this, contacts.tabLayout, midlet);
        // This tab goes in first, so the contact list is index 0, which TabList.removeTab never
        // removes and focusedContact relies on.
        contacts.tabLayout.addTab("Contacts", panel, searchField, false);

        statusLabel = new TextLabelItem(display, midlet);
        statusLabel.setText("");
        statusForm.append(statusLabel);
        statusForm.append(new LogoItem(display));
        statusForm.addCommand(REGISTER);
        statusForm.addCommand(SIGN_UP);
        statusForm.addCommand(CommandSet.EXIT);
        statusForm.setCommandListener(this);

        // Listening to both sources is what feeds the two handle methods below.
        model.addListener(this);
        link.addListener(this);
    }

    // ---- UiHost

    public Display getDisplay() {
        return display;
    }

    public JpcModel getModel() {
        return model;
    }

    public ServerLink getNetwork() {
        return link;
    }

    public CommandSet getContacts() {
        return contacts;
    }

    public TextFieldHolder getCanvas() {
        return contacts.getContainer();
    }

    public CommandSet getMidletScreen() {
        return contacts;
    }

    public Form getForm() {
        return statusForm;
    }

    public Config getConfig() {
        return config;
    }

    public ServerLink getEventService() {
        return link;
    }

    public Config getServiceRegistry() {
        return config;
    }

    public boolean isRegistrationProcess() {
        return registering;
    }

    public boolean isReady() {
        // FringMidlet's state is 2 after showContacts, 3 during a call and 1 after loggedOut, so
        // ready means logged in.
        return FringMidlet.getState() >= 2;
    }

    public boolean isConnected() {
        return ServerLink.checkConnection(link, link.getState());
    }

    public void showAlert(short type, boolean showImage, String title, String msg) {
        // The type picks an alert type modulo four, for example 1 gives WARNING and 5 gives
        // WARNING again.
        AlertType[] types = { AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.CONFIRMATION };
        Alert alert = new Alert(title, msg, showImage ? IconLoader.loadIcon("alert") : null, types[type % types.length]);
        alert.setTimeout(3000);
        Displayable current = display.getCurrent();
        // The alert never returns to another alert or to nothing. It falls back to the contacts
        // screen when logged in, otherwise to the status form.
        if (current instanceof Alert || current == null) {
            current = isReady() ? (Displayable) contacts : statusForm;
        }
        display.setCurrent(alert, current);
    }

    public void setState(short state, int value) {
        Logger.defaultLogger.log("UIm setState " + state + " value " + value, 2097152);
        FringMidlet.setState(state);
    }

    /** Shows the strings as a list to choose from; Back returns to the contacts. */
    public void showList(short type, int foreground, Vector strs) {
        // Type 0 becomes IMPLICIT; any other value is passed to List as it is. openLists is
        // incremented here and decremented in listSelected.
        List list = new List("Options", type == 0 ? List.IMPLICIT : type);
        for (int i = 0; i < strs.size(); i++) {
            list.append((String) strs.elementAt(i), null);
        }
        list.addCommand(BACK);
        list.setCommandListener(this);
        contacts.openLists++;
        display.setCurrent(list);
    }

    /** Opens the contact's chat tab with the given history and shows it. */
    public void showChatView(boolean isBuddy, String nick, String phoneNumber, String status, byte[] messages,
            Vector sendMsgBounds, int n3, int n4, Image avatar) {
        Vector lines = new Vector();
        // The history is split on '\n' with the platform's default charset, for example "a\n\nb"
        // gives "a", "" and "b", and a trailing newline adds no empty line.
        String text = messages == null ? "" : new String(messages);
        for (int start = 0; start < text.length();) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The tab is keyed by nick, and its title is the nick for a buddy or the phone number
        // otherwise.
        int index = openTab(nick, isBuddy ? nick : phoneNumber, lines, false);
        contacts.tabLayout.switchTo(index);
    }

    public void showScreen(String title, Displayable screen) {
        screen.setTitle(title);
        display.setCurrent(screen);
    }

    // ---- screens

    public void showStatus(String text) {
        statusLabel.setText(text);
        statusForm.delete(0);
        statusForm.insert(0, statusLabel);
        display.setCurrent(statusForm);
    }

    private void showContacts() {
        // Marks the app ready; isReady() and showAlert's fallback screen depend on it.
        setState((short) 2, 0);
        contacts.setTitle("Contacts: " + link.getUserId());
        contacts.tabLayout.switchTo(0);
        display.setCurrent(contacts);
        keepAlive = new Timer();
        // model.sendKeepAlive runs on the timer thread every 30 s, first after 30 s, until
        // loggedOut cancels it.
        keepAlive.schedule(new TimerTask() {
            public void run() {
                model.sendKeepAlive();
            }
        }, 30000, 30000);
    }

    private void loggedOut(String text) {
        // The timer is stopped before the state drops, so no keep-alive goes out once the screen
        // shows logged out.
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        setState((short) 1, 0);
        showStatus(text);
    }

    /** The tab of a chat or channel, opened (not shown) when missing; returns its index. */
    private int openTab(String fullName, String title, Vector lines, boolean mediaChannel) {
        // Tabs are found by full name, so a second call for the same contact reuses its tab.
        int index = contacts.tabLayout.indexOfTab(fullName);
        if (index == -1) {
            TextFieldWindow window = new TextFieldWindow(fullName, display, this, midlet);
            Message message = new Message(fullName, title);
            // A new tab's message goes into the contacts store before the window first loads it.
            contacts.getStore().put(message);
            window.reloadMessages(message);
            TextField field = new TextField(mediaChannel ? "Edit" : "Message", "", 200, TextField.ANY);
            index = contacts.tabLayout.addTab(fullName, window, field, mediaChannel);
        }
        // Given lines replace the tab's message lines even on an existing tab. The tab is opened
        // but not shown; callers that want it shown pass the index to switchTo.
        if (lines != null) {
            TextFieldWindow window = (TextFieldWindow) contacts.tabLayout.getWindow(index);
            window.currentMessage.lines = lines;
            window.reloadMessages(window.currentMessage);
        }
        return index;
    }

    private String displayName(String fullName) {
        // Falls back to the full name when no panel entry matches it.
        UserEntry entry = panel.findEntryByPrefix(fullName);
        return entry == null ? fullName : entry.displayName;
    }

    private void addLine(String fullName, String line) {
        // Opens the tab when missing but does not switch to it, so an incoming line does not take
        // the screen away from the tab in use.
        int index = openTab(fullName, displayName(fullName), null, false);
        TextFieldWindow window = (TextFieldWindow) contacts.tabLayout.getWindow(index);
        window.currentMessage.lines.addElement(line);
        window.addMessage(line, true);
        window.repaintTabs();
    }

    // ---- commands

    public void commandAction(Command c, Item item) {
        // Item commands are handled as if they came from the contacts screen.
        commandAction(c, contacts);
    }

    public void commandAction(Command c, Displayable d) {
        Logger.defaultLogger.log("UIm command " + c.getLabel(), 2097152);
        if (d instanceof List) {
            listSelected(c, (List) d);
        } else if (d instanceof TextBox) {
            // A TextBox here is always the invite box. Only OK with non-empty text sends, and the
            // typed name is used as both candidate and name.
            String candidate = ((TextBox) d).getString().trim();
            display.setCurrent(contacts);
            if (c == OK && candidate.length() > 0) {
                model.sendInvite(inviteTo.fullName, candidate, candidate);
            }
        } else if (c == CommandSet.HIDE_TIMER_RUN) {
            // The hide timer takes the user offline only once logged in, and records that in
            // hiddenOffline.
            if (isReady()) {
                hiddenOffline = true;
                model.sendStatus(false);
            }
        } else if (c == CommandSet.SHOW_NOTIFY) {
            if (hiddenOffline) {
                hiddenOffline = false;
                model.sendStatus(true);
            }
            contacts.refreshTabs();
        } else if (c == CommandSet.HIDE_TIMER_START) {
            Logger.defaultLogger.log("UIm hide timer started", 2097152);
        } else if (c == CommandSet.commandItemFocus) {
            UserEntry entry = focusedContact();
            // Selecting a contact runs its first level-1 command, if it has any.
            if (entry != null && !entry.commands.levels[1].isEmpty()) {
                runMenuCommand((MenuCommand) entry.commands.levels[1].elementAt(0), entry);
            }
        } else if (c instanceof MenuCommand) {
            runMenuCommand((MenuCommand) c, focusedContact());
        } else if (c == CommandSet.OPTIONS) {
            showOptions(focusedContact(), 2, -1);
        } else if (c == TabList.ADD_COMMAND) {
            // The Add command is removed before the search text is checked, so an empty field also
            // loses it.
            contacts.removeCommand(TabList.ADD_COMMAND);
            String user = searchText();
            if (user != null) {
                model.sendAction3(user);
            }
        } else if (c == CommandSet.SEND || c == CommandSet.SMS) {
            send(c == CommandSet.SMS);
        } else if (c == CommandSet.CLOSE_TAB) {
            contacts.tabLayout.removeTab(contacts.tabLayout.current);
        } else if (c == CommandSet.ONLINE || c == CommandSet.OFFLINE) {
            model.sendStatus(c == CommandSet.ONLINE);
        } else if (c == CommandSet.CREATE_GROUP) {
            String name = searchText();
            if (name != null) {
                model.sendCreateGroup(name);
            }
        } else if (c == CommandSet.DIAL) {
            String number = searchText();
            if (number != null) {
                model.sendDialNumber(number, config.dialPrefix);
            }
        } else if (c == CommandSet.ACCEPT) {
            contacts.removeCommand(CommandSet.ACCEPT);
            model.sendAcceptRequest();
        } else if (c == CommandSet.TALK) {
            // TALK toggles: with the PTT released it sends a press and marks it held; otherwise it
            // sends the release.
            if (FringMidlet.isPttReleased()) {
                FringMidlet.setPttReleased(false);
                model.sendTalkPressed();
            } else {
                model.sendPttRelease();
            }
        } else if (c == CommandSet.HANG_UP) {
            FringMidlet.getPlayerSink().hangUp();
        } else if (c == CommandSet.CANCEL_CALL) {
            model.sendCancel();
        } else if (c == CommandSet.LOGOUT) {
            // Disconnects first, then stops the model.
            model.sendDisconnect();
            model.sendStop();
        } else if (c == CommandSet.EXIT) {
            midlet.exit();
        } else if (c == REGISTER) {
            // registering is set before the request so isRegistrationProcess() is already true
            // when the answer events arrive.
            registering = true;
            showStatus("Registering...");
            model.sendRegister(config.user, config.password, config.nick, 1);
        } else if (c == SIGN_UP) {
            model.sendSignup(config.user, config.password, config.nick);
        }
    }

    private UserEntry focusedContact() {
        // Null unless the contacts tab is shown, so contact commands from a chat tab end in the
        // "No contact" alert.
        return contacts.tabLayout.current == 0 ? panel.getFocusedEntry() : null;
    }

    /** The search field's text, or null with a word to the user when it is empty. */
    private String searchText() {
        String text = searchField.getString().trim();
        if (text.length() == 0) {
            showAlert((short) 1, false, "Search field", "Type a name in the search field first.");
            return null;
        }
        return text;
    }

    private void send(boolean sms) {
        TabList tabs = contacts.tabLayout;
        if (tabs.current == 0) {
            showAlert((short) 1, false, "Send", "Open a chat first.");
            return;
        }
        TextFieldWindow window = (TextFieldWindow) tabs.getWindow(tabs.current);
        String text = window.getTextEdit();
        // The tab name is the contact's full name, which is also the recipient.
        String to = tabs.getName(tabs.current);
        if (text == null || text.length() == 0) {
            showAlert((short) 1, false, "Send", "Type a message first.");
            return;
        }
        // Channel tabs send the text's bytes in the platform's default charset and echo nothing.
        // Chats echo a "Me: " or "Me (SMS): " line into the tab.
        if (tabs.isMediaChannel(tabs.current)) {
            model.sendData(text.getBytes());
        } else {
            if (sms) {
                model.sendSmsToUser(to, text);
            } else {
                model.sendUserMessage(to, text);
            }
            addLine(to, (sms ? "Me (SMS): " : "Me: ") + text);
        }
        // Both the window's copy and the form's text field are cleared, since the form shows its
        // own field.
        window.clearTextEdit();
        contacts.clearText();
    }

    private void runMenuCommand(MenuCommand command, UserEntry entry) {
        if (entry == null) {
            showAlert((short) 1, false, command.getLabel(), "No contact is selected.");
            return;
        }
        String user = entry.fullName;
        // The request number carried by the server's command picks the model call.
        switch (command.request) {
        case 12:
            model.sendDial(user);
            break;
        case 13:
            model.sendDeleteUser(user);
            break;
        case 14:
            model.sendOpenChat(user);
            break;
        case 15:
            model.sendAction3(user);
            break;
        case 16:
            model.sendAction4(user);
            break;
        case 18:
            model.sendLeaveGroup(user);
            break;
        case 22:
            // Opens and shows the chat tab locally without asking the server.
            contacts.tabLayout.switchTo(openTab(user, entry.displayName, null, false));
            break;
        case 25:
            // The invite target is remembered, and the invite goes out only when OK is chosen in
            // the box shown here.
            inviteTo = entry;
            TextBox box = new TextBox("User to invite", "", 40, TextField.ANY);
            box.addCommand(OK);
            box.addCommand(BACK);
            box.setCommandListener(this);
            showScreen("Invite to " + entry.displayName, box);
            return;
        case 30:
            model.sendMcAvailableRequest(user);
            break;
        default:
            Logger.defaultLogger.log("UIm unknown request " + command.request);
        }
    }

    /** Level 2 lists the entry's options; level 3 those under the level-2 option at index. */
    private void showOptions(UserEntry entry, int level, int index) {
        if (entry == null) {
            showAlert((short) 1, false, "Options", "No contact is selected.");
            return;
        }
        listEntry = entry;
        listCommands = new Vector();
        Vector labels = new Vector();
        // At level 2 every option is listed; at level 3 only those whose level index equals index.
        // listCommands keeps them in list order for listSelected.
        Vector all = entry.commands.levels[level];
        for (int i = 0; i < all.size(); i++) {
            MenuCommand c = (MenuCommand) all.elementAt(i);
            if (level == 2 || c.levelIndex == index) {
                listCommands.addElement(c);
                labels.addElement(c.getLabel());
            }
        }
        showList((short) List.IMPLICIT, 0, labels);
    }

    private void listSelected(Command c, List list) {
        // Every answer from an option list closes one open list.
        contacts.openLists--;
        if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
            MenuCommand chosen = (MenuCommand) listCommands.elementAt(list.getSelectedIndex());
            Vector level3 = listEntry.commands.levels[3];
            // A level-2 choice opens a submenu when a level-3 command has the chosen list position
            // as its level index. For example, choosing the second option (index 1) lists the
            // level-3 commands with level index 1. Without one, the command runs directly.
            for (int i = 0; chosen.level == 2 && i < level3.size(); i++) {
                if (((MenuCommand) level3.elementAt(i)).levelIndex == list.getSelectedIndex()) {
                    showOptions(listEntry, 3, list.getSelectedIndex());
                    return;
                }
            }
            // Running a command or going Back returns to the contacts with no open lists.
            contacts.openLists = 0;
            display.setCurrent(contacts);
            runMenuCommand(chosen, listEntry);
            return;
        }
        contacts.openLists = 0;
        display.setCurrent(contacts);
    }

    // ---- events of the model and the link

    /** Events of the model and the link are shown on the UI thread, one at a time. */
    public void onEvent(final Class source, final int event) {
        // callSerially runs the handler on the UI thread in posting order, whatever thread fired
        // the event.
        display.callSerially(new Runnable() {
            public void run() {
                handle(source, event);
            }
        });
    }

    public void onEvent(final Class source, final int event, final Object param) {
        display.callSerially(new Runnable() {
            public void run() {
                handle(source, event, param);
            }
        });
    }

    private void handle(Class source, int event) {
        // Only parameterless events from the model are handled; each shows a status text, and the
        // ones that mean the session ended also stop the keep-alive timer.
        if (source != JpcModel.class) {
            return;
        }
        switch (event) {
        case 1:
            showStatus("Signing up...");
            break;
        case 2:
            loggedOut("Logged out");
            break;
        case 3:
            loggedOut("Login refused");
            break;
        case 5:
            loggedOut("Disconnected");
            break;
        case 9:
            loggedOut("Connection failed");
            break;
        case 10:
            showStatus("Nick is taken");
            break;
        default:
            break;
        }
    }

    private void handle(Class source, int event, Object param) {
        // Only events with a parameter from the link are handled; p is null unless the parameter
        // is an array, and only the cases that expect an array read it.
        if (source != ServerLink.class) {
            return;
        }
        Object[] p = param instanceof Object[] ? (Object[]) param : null;
        switch (event) {
        case 3:
            // Each event 3 adds a second to the title, for example "Talking 1 s" and then "Talking
            // 2 s".
            contacts.setTitle("Talking " + (++talkSeconds) + " s");
            break;
        case 9:
        case ServerLink.PEER_RELEASED:
            talkSeconds = 0;
            contacts.setTitle("Contacts: " + link.getUserId());
            break;
        case 41:
            showStatus("Free id: " + param);
            break;
        case 31:
            showStatus("Registered: " + param);
            break;
        case 28:
            // The parameter is the nick sent in the register inform with the configured user and
            // password.
            model.sendRegisterInform(config.user, (String) param, config.password);
            break;
        case 27:
            // Registration ends here, and the event's parameter is shown as the status.
            registering = false;
            showStatus("" + param);
            break;
        case 34:
            setState((short) 3, 0);
            contacts.setTitle("In call");
            break;
        case ServerLink.LOGGED_IN:
            showContacts();
            break;
        case ServerLink.CONTACT:
            contactPushed(p);
            break;
        case ServerLink.CONTACT_DELETED:
            // A deleted name that has an open tab is removed as a channel tab, and otherwise as a
            // roster entry.
            if (contacts.tabLayout.indexOfTab((String) param) != -1) {
                panel.deleteMediaChannelTab((String) param, contacts.tabLayout);
            } else {
                panel.deleteUser((String) param, true);
            }
            break;
        case ServerLink.CHAT_MESSAGE:
            String[] m = (String[]) param;
            // For example, "hi" from a contact arrives as "<display name>: hi", or with " (SMS): "
            // when the flag is "1", after special chars are trimmed.
            addLine(m[0], displayName(m[0]) + ("1".equals(m[2]) ? " (SMS): " : ": ") + TextUtil.trimSpecialChars(m[1]));
            break;
        case ServerLink.HISTORY:
            // The history replaces the tab's lines, and the tab is shown.
            contacts.tabLayout.switchTo(openTab((String) p[0], displayName((String) p[0]), (Vector) p[1], false));
            break;
        case ServerLink.MC_AVAILABILITY:
            // An available channel opens as a media tab and is shown. An unavailable one raises an
            // alert and removes the roster entries of its service.
            if (((Boolean) p[1]).booleanValue()) {
                contacts.tabLayout.switchTo(openTab((String) p[0], displayName((String) p[0]), null, true));
            } else {
                UserEntry channel = panel.findEntryByPrefix((String) p[0]);
                showAlert((short) 1, false, "Channel", p[0] + " is not available.");
                if (channel != null) {
                    panel.deleteUsersByService(channel.serviceId, contacts.tabLayout);
                }
            }
            break;
        case ServerLink.MC_CONTROL:
            // The channel tab is opened if missing but not shown, then emptied and rebuilt around
            // the new control.
            TextFieldWindow window = (TextFieldWindow) contacts.tabLayout.getWindow(openTab((String) p[0], displayName((String) p[0]), null, true));
            window.clearMessages();
            window.initControl((ControlDescriptor) p[1], (String) p[0]);
            window.repaintTabs();
            break;
        case ServerLink.RINGING:
            // ACCEPT stays until the user accepts or TALK_GRANTED, PEER_TALKING or CALL_ENDED
            // arrives.
            contacts.addCommand(CommandSet.ACCEPT);
            contacts.setTitle("Call from " + param);
            showAlert((short) 0, false, "Call", "Call from " + displayName((String) param));
            break;
        case ServerLink.TALK_GRANTED:
            contacts.removeCommand(CommandSet.ACCEPT);
            contacts.setTitle("Talking");
            break;
        case ServerLink.TALK_REFUSED:
            // Marking the PTT released makes the next TALK command send a press again.
            FringMidlet.setPttReleased(true);
            showAlert((short) 1, false, "Talk", "Refused: " + param + " is talking.");
            break;
        case ServerLink.PEER_TALKING:
            contacts.removeCommand(CommandSet.ACCEPT);
            contacts.setTitle(param + " is talking");
            break;
        case ServerLink.CALL_ENDED:
            // The call state drops back to 2, the logged-in value.
            setState((short) 2, 0);
            FringMidlet.setPttReleased(true);
            contacts.removeCommand(CommandSet.ACCEPT);
            contacts.setTitle("Contacts: " + link.getUserId());
            showAlert((short) 0, false, "Call", "Call ended: " + param);
            break;
        default:
            break;
        }
    }

    /** A roster or presence push: the entry with its level-1 commands, then its options. */
    private void contactPushed(Object[] p) {
        // The fields follow dispatch's order: full name, display name, status, connection, service
        // and the command vector.
        Vector commands = (Vector) p[5];
        Vector level1 = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            MenuCommand c = (MenuCommand) commands.elementAt(i);
            if (c.level == 1) {
                level1.addElement(c);
            }
        }
        String fullName = (String) p[0];
        // The panel gets only the level-1 commands; deeper levels are added afterwards to the
        // entry it holds.
        panel.setUserStatus(fullName, (String) p[1], (String) p[2], (String) p[3], null, (String) p[4], true, level1, 1, 0, null);
        UserEntry entry = panel.findEntryByPrefix(fullName);
        for (int i = 0; entry != null && i < commands.size(); i++) {
            MenuCommand c = (MenuCommand) commands.elementAt(i);
            // Commands from level 2 down are filed by level and level index, which showOptions
            // later filters on.
            if (c.level > 1) {
                entry.commands.addCommand(c, c.level, c.levelIndex);
            }
        }
        // When the updated entry is the focused one, the screen commands are refreshed from the
        // first char of its service id.
        if (entry != null && entry == panel.getFocusedEntry()) {
            contacts.updateCommands(true, entry.serviceId.charAt(0));
        }
    }
}
