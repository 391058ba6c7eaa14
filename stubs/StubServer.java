/*
 * Stand-in for the messaging and push-to-talk server, which cannot be had here: a small real server
 * on loopback with the client's frames (see ServerLink), one thread per client and all state in
 * memory. Accounts, roster and presence, chat and SMS relay with history, groups, the add-on
 * channel "channel" (stores each user's text), and calls with one talker at a time and the audio
 * relayed to the other phone.
 *
 * Start: java -cp target/classes:... StubServer [port]   (default port 7070)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StubServer {

    public static final String CHANNEL = "channel";
    static final String USER_SERVICE = "\u0001", GROUP_SERVICE = "\u0002", CHANNEL_SERVICE = "\u0003";

    static class Account {
        String user, nick, password;
        String status = "offline";
        Vector roster = new Vector();
        Client client;
        int mcAvailable;
        String mcText = "";
    }

    static class Call {
        Client caller, callee, floor;

        Client other(Client c) {
            return c == caller ? callee : caller;
        }
    }

    private final ServerSocket socket;
    private final Hashtable accounts = new Hashtable();
    private final Hashtable groups = new Hashtable(); // id -> Vector of user ids
    private final Hashtable histories = new Hashtable(); // pair or group -> Vector of lines
    private final Vector clients = new Vector();

    public StubServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Client c = new Client(socket.accept());
                        clients.addElement(c);
                        c.start();
                    }
                } catch (IOException e) {
                    System.out.println("server stopped: " + e.getMessage());
                }
            }
        }.start();
    }

    public void stop() throws IOException {
        socket.close();
        for (int i = 0; i < clients.size(); i++) {
            ((Client) clients.elementAt(i)).close();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
    }

    private Account account(String user) {
        return user == null ? null : (Account) accounts.get(user);
    }

    private static Object[] cmd(String label, int request, int level, int levelIndex) {
        return new Object[] { new Integer(level), new Integer(levelIndex), new Integer(request), label };
    }

    /** The contact frame of a roster entry (user, group or channel) as the viewer sees it. */
    private Object[] contact(Account viewer, String id) {
        Vector cmds = new Vector();
        if (id.equals(CHANNEL)) {
            cmds.addElement(cmd("Open", 30, 1, 0));
            return new Object[] { id, "Channel", "online", "mobile", CHANNEL_SERVICE, cmds };
        }
        if (groups.containsKey(id)) {
            cmds.addElement(cmd("Chat", 14, 1, 0));
            cmds.addElement(cmd("Invite", 25, 2, 0));
            cmds.addElement(cmd("Leave group", 18, 2, 1));
            return new Object[] { id, id.substring(6) + " (group)", "online", "mobile", GROUP_SERVICE, cmds };
        }
        Account a = account(id);
        cmds.addElement(cmd("Chat", 14, 1, 0));
        cmds.addElement(cmd("Call", 12, 1, 0));
        cmds.addElement(cmd("SMS", 22, 2, 0));
        cmds.addElement(cmd("Manage", 0, 2, 1));
        cmds.addElement(cmd("Delete", 13, 3, 1));
        cmds.addElement(cmd("Block", 16, 3, 1));
        String status = a.client != null ? a.status : "offline";
        return new Object[] { id, a.nick, status, "mobile", USER_SERVICE, cmds };
    }

    /** Tells each online user who has a in the roster how a now looks. */
    private void announce(Account a) {
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            Account other = (Account) e.nextElement();
            if (other.client != null && other != a && other.roster.contains(a.user)) {
                other.client.send(ServerLink.CONTACT, contact(other, a.user));
            }
        }
    }

    private void push(Account to, String id) {
        if (to.client != null) {
            to.client.send(ServerLink.CONTACT, contact(to, id));
        }
    }

    private Vector history(String key) {
        Vector lines = (Vector) histories.get(key);
        if (lines == null) {
            lines = new Vector();
            histories.put(key, lines);
        }
        return lines;
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private void joinGroup(String id, Account a) {
        Vector members = (Vector) groups.get(id);
        if (!members.contains(a.user)) {
            members.addElement(a.user);
        }
        if (!a.roster.contains(id)) {
            a.roster.addElement(id);
        }
        push(a, id);
    }

    class Client extends Thread {
        private final Socket s;
        private final InputStream in;
        private final OutputStream out;
        Account account;
        Call call;

        Client(Socket s) throws IOException {
            this.s = s;
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        synchronized void send(int type, Object[] fields) {
            try {
                byte[] body = ServerLink.Frame.build(type, fields);
                out.write(new byte[] { (byte) body.length, (byte) (body.length >> 8) });
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(int type, String text) {
            send(type, new Object[] { text });
        }

        void close() {
            try {
                s.close();
            } catch (IOException e) {
                System.out.println("close: " + e.getMessage());
            }
        }

        private boolean readFully(byte[] b) throws IOException {
            for (int off = 0; off < b.length;) {
                int n = in.read(b, off, b.length - off);
                if (n < 0) {
                    return false;
                }
                off += n;
            }
            return true;
        }

        public void run() {
            try {
                byte[] head = new byte[2];
                while (readFully(head)) {
                    byte[] body = new byte[(head[0] & 0xFF) | ((head[1] & 0xFF) << 8)];
                    if (!readFully(body)) {
                        break;
                    }
                    String data = ServerLink.Frame.chars(body);
                    synchronized (StubServer.this) {
                        handle(data.charAt(0), new ServerLink.Frame(data.substring(1)));
                    }
                }
            } catch (IOException e) {
                System.out.println("client dropped: " + e.getMessage());
            }
            synchronized (StubServer.this) {
                endCall("connection lost");
                goOffline();
            }
            clients.removeElement(this);
        }

        private void goOffline() {
            if (account != null && account.client == this) {
                account.client = null;
                account.status = "offline";
                announce(account);
            }
        }

        private void endCall(String reason) {
            if (call != null) {
                Call c = call;
                c.caller.call = null;
                c.callee.call = null;
                c.caller.send(ServerLink.CALL_ENDED, reason);
                c.callee.send(ServerLink.CALL_ENDED, reason);
            }
        }

        private void dial(String user) {
            Account target = account(user);
            if (account == null || call != null) {
                return;
            }
            if (target == null || target.client == null || target.client.call != null || target == account) {
                send(ServerLink.CALL_ENDED, user + " cannot be reached");
                return;
            }
            call = new Call();
            call.caller = this;
            call.callee = target.client;
            target.client.call = call;
            target.client.send(ServerLink.RINGING, account.user);
        }

        private void handle(int type, ServerLink.Frame f) {
            Account me = account;
            switch (type) {
            case ServerLink.SIGNUP: {
                String nick = f.text();
                for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                    if (((Account) e.nextElement()).nick.equalsIgnoreCase(nick)) {
                        send(ServerLink.SIGNUP, "");
                        return;
                    }
                }
                String id = nick.toLowerCase().replace(' ', '_');
                for (int n = 2; accounts.containsKey(id); n++) {
                    id = nick.toLowerCase().replace(' ', '_') + n;
                }
                send(ServerLink.SIGNUP, id);
                return;
            }
            case ServerLink.REGISTER: {
                Account a = new Account();
                a.user = f.text();
                a.nick = f.text();
                a.password = f.text();
                if (accounts.containsKey(a.user)) {
                    send(ServerLink.REGISTER, "User exists");
                } else {
                    accounts.put(a.user, a);
                    send(ServerLink.REGISTER, "Registration Succeed" + a.nick);
                }
                return;
            }
            case ServerLink.REGISTER_INFORM: {
                Account a = account(f.text());
                if (a != null) {
                    a.nick = f.text();
                    a.password = f.text();
                }
                return;
            }
            case ServerLink.LOGIN: {
                Account a = account(f.text());
                boolean ok = a != null && a.password.equals(f.text());
                send(ServerLink.LOGIN, new Object[] { new Integer(ok ? 1 : 0) });
                if (ok) {
                    if (a.client != null && a.client != this) {
                        a.client.close();
                    }
                    account = a;
                    a.client = this;
                    a.status = "online";
                    push(a, CHANNEL);
                    for (int i = 0; i < a.roster.size(); i++) {
                        push(a, (String) a.roster.elementAt(i));
                    }
                    announce(a);
                }
                return;
            }
            default:
                break;
            }
            if (me == null) {
                return; // everything else needs a login
            }
            switch (type) {
            case ServerLink.CONTACT_ACTION: {
                String user = f.text();
                int action = f.number();
                Account other = account(user);
                if (action == 1) {
                    dial(user);
                } else if (action == 2) {
                    me.roster.removeElement(user);
                    send(ServerLink.CONTACT_DELETED, user);
                } else if (action == 3 && other != null && other != me) {
                    if (!me.roster.contains(user)) {
                        me.roster.addElement(user);
                    }
                    if (!other.roster.contains(me.user)) {
                        other.roster.addElement(me.user);
                    }
                    push(me, user);
                    push(other, me.user);
                } else if (action == 3) {
                    send(ServerLink.CHAT_MESSAGE, new Object[] { "server", "No user " + user, new Integer(0) });
                } else if (action == 4 && other != null) {
                    // blocks: the caller leaves the contact's roster
                    other.roster.removeElement(me.user);
                    if (other.client != null) {
                        other.client.send(ServerLink.CONTACT_DELETED, me.user);
                    }
                }
                return;
            }
            case ServerLink.MESSAGE:
            case ServerLink.SMS: {
                String to = f.text();
                String text = f.text();
                Integer sms = new Integer(type == ServerLink.SMS ? 1 : 0);
                Vector members = (Vector) groups.get(to);
                if (members != null) {
                    history(to).addElement(me.nick + ": " + text);
                    for (int i = 0; i < members.size(); i++) {
                        Account m = account((String) members.elementAt(i));
                        if (m != me && m.client != null) {
                            m.client.send(ServerLink.CHAT_MESSAGE, new Object[] { to, me.nick + ": " + text, sms });
                        }
                    }
                } else if (account(to) != null) {
                    history(pair(me.user, to)).addElement(me.nick + (sms.intValue() == 1 ? " (SMS): " : ": ") + text);
                    if (account(to).client != null) {
                        account(to).client.send(ServerLink.CHAT_MESSAGE, new Object[] { me.user, text, sms });
                    }
                }
                return;
            }
            case ServerLink.OPEN_CHAT: {
                String with = f.text();
                Vector lines = groups.containsKey(with) ? history(with) : history(pair(me.user, with));
                Object[] fields = new Object[lines.size() + 2];
                fields[0] = with;
                fields[1] = new Integer(lines.size());
                for (int i = 0; i < lines.size(); i++) {
                    fields[i + 2] = lines.elementAt(i);
                }
                send(ServerLink.HISTORY, fields);
                return;
            }
            case ServerLink.CREATE_GROUP: {
                String id = "group-" + f.text();
                if (!groups.containsKey(id)) {
                    groups.put(id, new Vector());
                }
                joinGroup(id, me);
                return;
            }
            case ServerLink.LEAVE_GROUP: {
                String id = f.text();
                if (groups.containsKey(id)) {
                    ((Vector) groups.get(id)).removeElement(me.user);
                }
                me.roster.removeElement(id);
                send(ServerLink.CONTACT_DELETED, id);
                return;
            }
            case ServerLink.INVITE: {
                String mutual = f.text();
                Account candidate = account(f.text());
                if (candidate == null) {
                    return;
                }
                String id = mutual;
                if (!groups.containsKey(id)) {
                    id = "group-" + me.user + "+" + mutual;
                    groups.put(id, new Vector());
                    joinGroup(id, me);
                    if (account(mutual) != null) {
                        joinGroup(id, account(mutual));
                    }
                }
                joinGroup(id, candidate);
                return;
            }
            case ServerLink.ONLINE:
            case ServerLink.STATUS: {
                int value = f.number();
                me.status = (type == ServerLink.ONLINE ? value == 1 : value == 2) ? "online" : "offline";
                announce(me);
                return;
            }
            case ServerLink.DISCONNECT:
                endCall("hung up");
                goOffline();
                close();
                return;
            case ServerLink.MC_AVAILABLE_REQUEST: {
                String name = f.text();
                boolean available = name.equals(CHANNEL);
                send(ServerLink.MC_AVAILABILITY, new Object[] { name, new Integer(available ? 1 : 0) });
                if (available) {
                    sendControl(me);
                }
                return;
            }
            case ServerLink.MC_AVAILABLE:
                me.mcAvailable = f.number();
                return;
            case ServerLink.MC_DATA:
                me.mcText = f.text();
                sendControl(me);
                return;
            case ServerLink.EVENT:
                System.out.println("event " + f.text() + " from " + f.text());
                return;
            case ServerLink.DIAL_NUMBER: {
                String number = f.text();
                dial(number.startsWith("+") && account(number) == null ? number.substring(1) : number);
                return;
            }
            case ServerLink.CALL:
                f.text();
                dial(f.text());
                return;
            case ServerLink.TALK:
                if (call == null) {
                    send(ServerLink.CALL_ENDED, "no call in progress");
                } else if (call.floor == null || call.floor == this) {
                    call.floor = this;
                    send(ServerLink.TALK_GRANTED, new Object[0]);
                    call.other(this).send(ServerLink.PEER_TALKING, me.user);
                } else {
                    send(ServerLink.TALK_REFUSED, call.floor.account.user);
                }
                return;
            case ServerLink.RELEASE_TALK:
                if (call != null && call.floor == this) {
                    call.floor = null;
                    call.other(this).send(ServerLink.PEER_RELEASED, new Object[0]);
                }
                return;
            case ServerLink.AUDIO:
                if (call != null && call.floor != call.other(this)) {
                    call.other(this).send(ServerLink.AUDIO, new Object[] { f.binary() });
                }
                return;
            case ServerLink.HANG_UP:
            case ServerLink.CANCEL:
            case ServerLink.FORCE_HANG_UP:
                endCall("hung up by " + me.user);
                return;
            default:
                return;
            }
        }

        /** The channel's stored text as an editable text control: type 1, tag 0, the text. */
        private void sendControl(Account me) {
            send(ServerLink.MC_CONTROL, new Object[] { CHANNEL, new Integer(1), new Integer(0), me.mcText });
        }
    }
}
