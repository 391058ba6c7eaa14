/*
 * Runs the client side of the link. The first send opens a SocketStream and starts a reader thread
 * on it. Each outgoing call becomes a length-prefixed frame from Frame.build. request() blocks on
 * the answers table until the reader thread stores the matching reply, and every other server
 * frame is parsed field by field with a Frame cursor and passed to listeners through fireEvent.
 * The stream, state and answers fields are shared by caller threads and the reader thread; when
 * the reader reaches the end of the current stream it closes the link, wakes waiting requests and
 * reports CONNECTION_LOST.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client session: one SocketStream to the configured host and port, a frame out for each
 * request, and a reader thread that turns the server's frames into answers for waiting calls and
 * into events for the listeners.
 * <p>
 * A frame is a 2-byte little-endian body length, then the body: a type byte and the fields. Text
 * is a PrefixedString, binary (audio) a 2-byte length and the bytes, a flag one byte.
 * <p>
 * Requests (JpcModel's message types where there is one): 1 signup(nick), 3 login(user, password),
 * 4 dial number(number), 5 hang up, 6 talk, 7 release talk, 8 cancel, 9 call(from, number, name),
 * 10 register(user, nick, password, retries), 11 message(to, text), 12 contact action(user,
 * action), 14 open chat(user), 17 create group(name), 18 leave group(id), 19 online(flag), 20
 * status(status), 21 register inform(user, nick, password), 22 sms(to, text), 24 disconnect, 25
 * invite(mutual, candidate, name, extra), 30 channel available?(name), 32 add to channel(from,
 * number, name), 33 channel available(value), 34 keep alive, 35 channel data(text), 37 force hang
 * up, 38 event(path, user, extra), 40 audio(bytes).
 * <p>
 * Server frames: 1, 3, 10 answer those requests (text, flag, text); 51 contact(full name, display
 * name, status, connection, service, commands), 52 contact deleted(full name), 53 message(from,
 * text, sms flag), 54 history(user, lines), 55 channel available(name, flag), 56 channel
 * control(name, type, value), 57 ringing(caller), 58 talk granted, 59 talk refused(holder), 60 peer
 * talking(user), 61 call ended(reason), 63 peer released, 40 audio(bytes).
 * <p>
 * Events fired with the same number as the server frame carry its fields; 5 is the lost
 * connection, 50 the login (user id).
 */
public class ServerLink extends ListenerDispatcher {

    /**
     * Request type bytes: Frame.build writes the type with ByteArrayOutputStream.write(int), so
     * only the low 8 bits go out and every value here fits in one byte.
     */
    public static final int SIGNUP = 1, LOGIN = 3, DIAL_NUMBER = 4, HANG_UP = 5, TALK = 6, RELEASE_TALK = 7,
            CANCEL = 8, CALL = 9, REGISTER = 10, MESSAGE = 11, CONTACT_ACTION = 12, OPEN_CHAT = 14,
            CREATE_GROUP = 17, LEAVE_GROUP = 18, ONLINE = 19, STATUS = 20, REGISTER_INFORM = 21, SMS = 22,
            DISCONNECT = 24, INVITE = 25, MC_AVAILABLE_REQUEST = 30, ADD_TO_MC = 32, MC_AVAILABLE = 33,
            KEEP_ALIVE = 34, MC_DATA = 35, FORCE_HANG_UP = 37, EVENT = 38, AUDIO = 40;

    /**
     * Event numbers passed to listeners, kept apart from the request types above; CONNECTION_LOST
     * shares the value 5 with HANG_UP but is only ever fired, never sent.
     */
    public static final int CONNECTION_LOST = 5, LOGGED_IN = 50, CONTACT = 51, CONTACT_DELETED = 52,
            CHAT_MESSAGE = 53, HISTORY = 54, MC_AVAILABILITY = 55, MC_CONTROL = 56, RINGING = 57,
            TALK_GRANTED = 58, TALK_REFUSED = 59, PEER_TALKING = 60, CALL_ENDED = 61, PEER_RELEASED = 63;

    /**
     * Milliseconds request() waits for one answer; register() can spend this once per attempt.
     */
    public static final int ANSWER_TIMEOUT = 5000;

    private final String host;
    private final int port;
    private JpcModel model;
    private StreamBase stream;
    /**
     * Becomes 1 in open() once a socket is up, 2 after a successful login, and 0 again in close().
     */
    private int state = 0; // 0 closed, 1 connected, 2 logged in
    private String userId;
    /**
     * Keyed by the Integer request type; the value is the answer body without its type byte. Its
     * own monitor guards it: request() waits on it, and dispatch() on the reader thread puts into
     * it and notifies.
     */
    private final Hashtable answers = new Hashtable();

    public ServerLink(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static String getHost(ServerLink link) {
        return link.host;
    }

    public static int getPort(ServerLink link) {
        return link.port;
    }

    /**
     * Uses the state argument, not the field, so it is true only when that value is non-zero and
     * the current stream exists and reports itself open.
     */
    public static boolean checkConnection(ServerLink link, int state) {
        return state != 0 && link.stream != null && link.stream.isOpen();
    }

    public int getState() {
        return state;
    }

    /**
     * The model is also added as a listener, so it receives every event this link fires.
     */
    public void setModel(JpcModel model) {
        this.model = model;
        addListener(model);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Goes straight to notifyListeners on the calling thread, which for server frames is the
     * reader thread.
     */
    public void fireEvent(int event, Object param) {
        notifyListeners(event, param);
    }

    /**
     * Takes exactly the same path as fireEvent.
     */
    public void postEvent(int event, Object param) {
        notifyListeners(event, param);
    }

    // ---- requests with an answer

    public boolean login(String user, String password) throws IOException {
        // A null answer means no reply came within ANSWER_TIMEOUT or the connection closed while
        // waiting.
        String answer = request(LOGIN, new Object[] { user, password });
        // The first answer char is the success flag, compared as a number; a body starting with
        // the byte 1 succeeds, and an empty or missing answer fails.
        if (answer == null || answer.length() == 0 || answer.charAt(0) != 1) {
            return false;
        }
        // userId and state are set before LOGGED_IN fires, so listeners that call getUserId() or
        // getState() during the event already see the logged-in values.
        userId = user;
        state = 2;
        fireEvent(LOGGED_IN, user);
        return true;
    }

    public String register(String user, String nick, String password, int retries) throws IOException {
        String answer = null;
        // Sends up to retries + 1 times and stops at the first answer. With retries = 1 that means
        // at most two frames and about 10 s of waiting. The retries count also travels in the
        // frame as a one-byte field.
        for (int i = 0; i <= retries && answer == null; i++) {
            answer = request(REGISTER, new Object[] { user, nick, password, new Integer(retries) });
        }
        // The answer body starts with the reply text, which becomes the result.
        return answer == null ? null : new Frame(answer).text();
    }

    public String signup(String nick) throws IOException {
        String answer = request(SIGNUP, new Object[] { nick });
        // Both a missing answer and an empty reply text become null.
        String id = answer == null ? "" : new Frame(answer).text();
        return id.length() == 0 ? null : id;
    }

    // ---- requests without an answer

    public void registerInform(String user, String nick, String password) throws IOException {
        send(REGISTER_INFORM, new Object[] { user, nick, password });
    }

    public void dialNumber(String number) throws IOException {
        send(DIAL_NUMBER, new Object[] { number });
    }

    public void hangUp(boolean force) throws IOException {
        // force selects FORCE_HANG_UP (37), so hangUp(true) sends the same frame as forceHangup().
        send(force ? FORCE_HANG_UP : HANG_UP, null);
    }

    public void startTalk() throws IOException {
        send(TALK, null);
    }

    public void releaseTalk() throws IOException {
        send(RELEASE_TALK, null);
    }

    public void forceHangup() throws IOException {
        send(FORCE_HANG_UP, null);
    }

    public void cancel() throws IOException {
        send(CANCEL, null);
    }

    public void transferCall(CallInfo call) throws IOException {
        // CallInfo's from, number and displayName go out in that order as three prefixed texts.
        send(CALL, new Object[] { call.from, call.number, call.displayName });
    }

    public void addUserToMc(CallInfo call) throws IOException {
        send(ADD_TO_MC, new Object[] { call.from, call.number, call.displayName });
    }

    public void sendUserMessage(String to, String text) throws IOException {
        send(MESSAGE, new Object[] { to, text });
    }

    public void sendSms(String to, String text) throws IOException {
        send(SMS, new Object[] { to, text });
    }

    public void contactAction(String user, byte action) throws IOException {
        // The byte is widened to an Integer and written back as one byte, so -1 becomes the value
        // 0xFF on the wire.
        send(CONTACT_ACTION, new Object[] { user, new Integer(action) });
    }

    public void openChat(String user) throws IOException {
        send(OPEN_CHAT, new Object[] { user });
    }

    public void createGroup(String name) throws IOException {
        send(CREATE_GROUP, new Object[] { name });
    }

    public void leaveGroup(String id) throws IOException {
        send(LEAVE_GROUP, new Object[] { id });
    }

    public void setOnline(boolean online) throws IOException {
        // The flag travels as one byte, 1 or 0.
        send(ONLINE, new Object[] { new Integer(online ? 1 : 0) });
    }

    public void setStatus(byte status) throws IOException {
        send(STATUS, new Object[] { new Integer(status) });
    }

    public void addUserToMutual(String mutual, String candidate, String name, String extra) throws IOException {
        send(INVITE, new Object[] { mutual, candidate, name, extra });
    }

    public void requestMcAvailable(String name) throws IOException {
        send(MC_AVAILABLE_REQUEST, new Object[] { name });
    }

    public void setMcAvailable(int value) throws IOException {
        send(MC_AVAILABLE, new Object[] { new Integer(value) });
    }

    public void sendKeepAlive() throws IOException {
        send(KEEP_ALIVE, null);
    }

    public void sendMcData(String text) throws IOException {
        send(MC_DATA, new Object[] { text });
    }

    /**
     * Unlike the other senders, this one logs an IOException instead of throwing it, so callers
     * cannot tell whether the event left.
     */
    public void sendGenericEvent(String path, String user, String extra) {
        try {
            send(EVENT, new Object[] { path, user, extra });
        } catch (IOException e) {
            Logger.defaultLogger.log("COM sendGenericEvent ex: " + e);
        }
    }

    public void sendAudio(byte[] data) throws IOException {
        send(AUDIO, new Object[] { data });
    }

    /** Says goodbye to the server and closes the socket. */
    public void disconnect() {
        try {
            if (stream != null && stream.isOpen()) {
                send(DISCONNECT, null);
            }
        } catch (IOException e) {
            Logger.defaultLogger.log("COM disconnect ex: " + e);
        }
        close();
    }

    /**
     * Nulling the stream makes the reader thread's stream == s test fail, so a deliberate close
     * ends the reader silently without CONNECTION_LOST. Being synchronized keeps it from
     * interleaving with open().
     */
    private synchronized void close() {
        state = 0;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.defaultLogger.log("COM close ex: " + e);
            }
            stream = null;
        }
    }

    // ---- frames

    private synchronized StreamBase open() throws IOException {
        // An open stream is reused. A new one is made only when there is none or the last one
        // closed, and a failed open throws and leaves stream and state as they were.
        if (stream == null || !stream.isOpen()) {
            StreamBase s = new SocketStream(this);
            if (!s.open()) {
                throw new IOException("cannot connect to " + host + ":" + port);
            }
            stream = s;
            state = 1;
            // The reader thread keeps its own reference so it goes on reading the stream it was
            // started for, even after the field is replaced or nulled.
            final StreamBase reading = s;
            new Thread() {
                public void run() {
                    readLoop(reading);
                }
            }.start();
        }
        return stream;
    }

    private void send(int type, Object[] fields) throws IOException {
        byte[] body = Frame.build(type, fields);
        // The header carries the body length low byte first, for example a 300-byte body gives
        // {44, 1}, since 300 = 1 * 256 + 44.
        open().write(new byte[] { (byte) body.length, (byte) (body.length >> 8) }, body);
    }

    /** Sends a request and waits for the server's answer to it; null when none came in time. */
    private String request(int type, Object[] fields) throws IOException {
        Integer key = new Integer(type);
        // Removing an old answer first keeps a late reply from an earlier call from being taken as
        // this one. Sending inside the lock means the reader cannot store the reply before this
        // thread starts waiting, because dispatch blocks until wait() releases the monitor.
        synchronized (answers) {
            answers.remove(key);
            send(type, fields);
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
            // Loops because a wake-up may be for another answer type or come early; the remaining
            // time is recomputed each round, and a nulled stream, meaning a closed connection,
            // stops the wait.
            while (!answers.containsKey(key) && stream != null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    answers.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Yields null on timeout, interrupt or lost connection, and also clears the entry so
            // it cannot answer a later call.
            return (String) answers.remove(key);
        }
    }

    /** Reads len bytes, however the socket splits them; false at the end of the stream. */
    static boolean readFully(StreamBase s, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            // A socket read may return fewer bytes than asked, so the offset advances by each
            // count until len bytes are in; a negative count means end of stream.
            int n = s.read(buf, off, len - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private void readLoop(StreamBase s) {
        try {
            byte[] head = new byte[2];
            while (readFully(s, head, 2)) {
                // Rebuilds the little-endian body length from the header, for example {44, 1}
                // gives 44 | (1 << 8) = 300.
                byte[] body = new byte[(head[0] & 0xFF) | ((head[1] & 0xFF) << 8)];
                if (!readFully(s, body, body.length)) {
                    break;
                }
                // A frame whose fields do not parse only has its RuntimeException logged, so one
                // bad frame does not end the session.
                try {
                    dispatch(Frame.chars(body));
                } catch (RuntimeException e) {
                    Logger.defaultLogger.log("COM dispatch ex: " + e);
                }
            }
        } catch (IOException e) {
            Logger.defaultLogger.log("COM read ex: " + e);
        }
        // Only the stream that is still current triggers the cleanup. The notifyAll wakes any
        // waiting request(), which then sees the stream gone and returns null, before listeners
        // hear of the lost connection.
        if (stream == s) {
            close();
            synchronized (answers) {
                answers.notifyAll();
            }
            notifyListeners(CONNECTION_LOST);
        }
    }

    private void dispatch(String body) {
        // The first char is the frame type; the Frame cursor starts on the fields after it.
        Frame f = new Frame(body.substring(1));
        int type = body.charAt(0);
        switch (type) {
        case SIGNUP:
        case LOGIN:
        case REGISTER:
            synchronized (answers) {
                // Answer types are stored raw for request() to pick up rather than fired as
                // events.
                answers.put(new Integer(type), body.substring(1));
                answers.notifyAll();
            }
            return;
        case CONTACT:
            // Java evaluates array initializers left to right, so the successive text() calls
            // consume full name, display name, status, connection and service in wire order,
            // followed by the commands.
            fireEvent(type, new Object[] { f.text(), f.text(), f.text(), f.text(), f.text(), f.commands() });
            return;
        case CONTACT_DELETED:
        case RINGING:
        case PEER_TALKING:
        case CALL_ENDED:
        case TALK_REFUSED:
            fireEvent(type, f.text());
            return;
        case CHAT_MESSAGE:
            // The SMS flag is turned into "1" or "0" so all three parts fit in a String array.
            fireEvent(type, new String[] { f.text(), f.text(), f.flag() ? "1" : "0" });
            return;
        case HISTORY:
            String user = f.text();
            Vector lines = new Vector();
            // A count byte comes first, then that many texts.
            for (int n = f.number(); n > 0; n--) {
                lines.addElement(f.text());
            }
            fireEvent(type, new Object[] { user, lines });
            return;
        case MC_AVAILABILITY:
            fireEvent(type, new Object[] { f.text(), new Boolean(f.flag()) });
            return;
        case MC_CONTROL:
            String name = f.text();
            ControlDescriptor control = new ControlDescriptor();
            control.type = (byte) f.number();
            ValueItem value = new ValueItem();
            // ValueItem.parse reads from the rest of the body, and its result is added to pos as
            // the number of chars it took.
            f.pos += value.parse(f.rest());
            control.item = value;
            fireEvent(type, new Object[] { name, control });
            return;
        case AUDIO:
            fireEvent(type, f.binary());
            return;
        default:
            // Frames not parsed above, such as 58 and 63, fire with a null parameter.
            fireEvent(type, null);
        }
    }

    /** Builds and reads the fields of a frame body; used by both ends of the link. */
    public static class Frame {
        /**
         * data holds one char per byte, each 0 to 255. pos is the read cursor that every reader
         * method advances, so calls must follow the order of the fields.
         */
        public final String data;
        public int pos = 0;

        public Frame(String data) {
            this.data = data;
        }

        public static String chars(byte[] b) {
            StringBuffer sb = new StringBuffer(b.length);
            for (int i = 0; i < b.length; i++) {
                // Masking maps each byte to 0..255 with no charset decoding, for example the byte
                // -1 becomes the char U+00FF.
                sb.append((char) (b[i] & 0xFF));
            }
            return sb.toString();
        }

        /**
         * Fields: String (prefixed text), Integer (one byte), byte[] (length and bytes), Vector of
         * commands, each {level, level index, request, label}.
         */
        public static byte[] build(int type, Object[] fields) {
            // The type byte comes first. An Integer field keeps only its low 8 bits. A byte[]
            // field gets a two-byte little-endian length. Any other non-Vector object is cast to
            // String and fails with ClassCastException if it is not one.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(type);
            for (int i = 0; fields != null && i < fields.length; i++) {
                Object v = fields[i];
                if (v instanceof Integer) {
                    out.write(((Integer) v).intValue());
                } else if (v instanceof byte[]) {
                    byte[] b = (byte[]) v;
                    out.write(b.length);
                    out.write(b.length >> 8);
                    out.write(b, 0, b.length);
                } else if (v instanceof Vector) {
                    Vector cmds = (Vector) v;
                    out.write(cmds.size());
                    for (int c = 0; c < cmds.size(); c++) {
                        Object[] m = (Object[]) cmds.elementAt(c);
                        // Each command is written as a nested body: level as the leading byte,
                        // level index and request as one byte each, then the label as prefixed
                        // text, the order commands() reads back.
                        byte[] b = build(((Integer) m[0]).intValue(), new Object[] { m[1], m[2], m[3] });
                        out.write(b, 0, b.length);
                    }
                } else {
                    PrefixedString p = new PrefixedString();
                    p.text = (String) v;
                    byte[] b = p.toBytes();
                    out.write(b, 0, b.length);
                }
            }
            return out.toByteArray();
        }

        public String text() {
            PrefixedString p = new PrefixedString();
            // PrefixedString.readFrom's result is added to pos as the number of chars the text
            // took.
            pos += p.readFrom(data.substring(pos));
            return p.text;
        }

        public int number() {
            // Chars here come from single bytes, so the result is 0 to 255.
            return data.charAt(pos++);
        }

        public boolean flag() {
            return number() != 0;
        }

        public String rest() {
            return data.substring(pos);
        }

        public byte[] binary() {
            // The two length chars are read with NumberParser.parseShort and masked to 0..65535;
            // pos then skips those two chars and the payload.
            int len = NumberParser.parseShort(data.substring(pos)) & 0xFFFF;
            byte[] b = new byte[len];
            for (int i = 0; i < len; i++) {
                b[i] = (byte) data.charAt(pos + 2 + i);
            }
            pos += 2 + len;
            return b;
        }

        public Vector commands() {
            Vector cmds = new Vector();
            for (int n = number(); n > 0; n--) {
                int level = number();
                int levelIndex = number();
                int request = number();
                // Fields arrive as level, level index, request and label, while MenuCommand takes
                // label, request, level and level index.
                cmds.addElement(new MenuCommand(text(), request, level, levelIndex));
            }
            return cmds;
        }
    }

    /** The stream under the session; link is the session that owns it. */
    public abstract class StreamBase {
        public InputStream inputStream;
        public OutputStream outputStream;
        public final ServerLink link = ServerLink.this;

        public abstract boolean open();

        public abstract int read(byte[] buf, int off, int len) throws IOException;

        public abstract void write(byte[] header, byte[] body) throws IOException;

        public abstract boolean isOpen();

        public abstract boolean close() throws IOException;

        /**
         * Closes the input stream, then the output stream, logging an IOException instead of
         * throwing it.
         */
        public void closeConnection() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.defaultLogger.log("COM closeConnection ex: " + e);
            }
        }

        public void cleanup() {
            inputStream = null;
            outputStream = null;
        }
    }
}
