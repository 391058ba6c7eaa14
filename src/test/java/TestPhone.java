import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * The program as its host starts it: the stand-in server on a free loopback port and FringMidlet in
 * MicroEmulator's headless host, whose user (carol) is registered from the status screen. Started
 * once for the whole run; Client is a second user through JpcModel and ServerLink.
 */
public class TestPhone {

    public static StubServer server;
    public static FringMidlet midlet;
    public static UiManager ui;
    public static String statusAtStart;

    public static synchronized void start() throws Exception {
        if (ui != null) {
            return;
        }
        server = new StubServer(0);
        server.start();
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        PrintWriter w = new PrintWriter(new FileWriter(jad));
        w.println("MIDlet-Name: Test\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\nMIDlet-1: Test,,FringMidlet");
        w.println("ServerHost: 127.0.0.1\nServerPort: " + server.getPort());
        w.println("userID: carol\nPassword: carol-pw\nNick: Carol\nPlatformVersion: JP-7\nPttMode: true");
        w.close();
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "FringMidlet" });
        await("the program starts", () -> MIDletBridge.getCurrentMIDlet() != null && field(MIDletBridge.getCurrentMIDlet(), "ui") != null);
        midlet = (FringMidlet) MIDletBridge.getCurrentMIDlet();
        ui = (UiManager) field(midlet, "ui");
        await("login refused", () -> status().equals("Login refused"));
        statusAtStart = status();
        command(UiManager.REGISTER, ui.getForm());
        await("contacts shown", () -> ui.getDisplay().getCurrent() == ui.getContacts());
    }

    public static String status() throws Exception {
        return (String) field(field(ui, "statusLabel"), "text");
    }

    public static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static boolean hasCommand(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector) m.invoke(d)).contains(c);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the UI thread run what the program handed it. */
    public static void settle() throws Exception {
        onUi(() -> {
        });
    }

    /** Does what the user does on the host's UI thread, as the host delivers keys and commands. */
    public static void onUi(Runnable action) throws Exception {
        final Object[] done = { null };
        ui.getDisplay().callSerially(() -> {
            try {
                action.run();
                done[0] = Boolean.TRUE;
            } catch (Throwable t) {
                done[0] = t;
            }
        });
        await("the UI thread", () -> done[0] != null);
        if (done[0] instanceof Throwable) {
            throw new AssertionError(done[0]);
        }
    }

    public static void command(javax.microedition.lcdui.Command c, Displayable d) throws Exception {
        onUi(() -> ui.commandAction(c, d));
    }

    /** A second user: its own session and model, recording what they report. */
    public static class Client implements EventNotifier {
        public final ServerLink link;
        public final JpcModel model = new JpcModel();
        private final Vector events = new Vector();

        public Client() {
            this(server.getPort());
        }

        public Client(int port) {
            link = new ServerLink("127.0.0.1", port);
            model.init(link);
            link.addListener(this);
            model.addListener(this);
        }

        /** Registers and logs in; returns the client once logged in. */
        public Client register(String user, String nick) throws Exception {
            model.sendRegister(user, user + "-pw", nick, 1);
            awaitEvent(ServerLink.class, ServerLink.LOGGED_IN);
            return this;
        }

        public void onEvent(Class source, int event) {
            onEvent(source, event, null);
        }

        public synchronized void onEvent(Class source, int event, Object param) {
            events.addElement(new Object[] { source, new Integer(event), param });
        }

        /** Waits for the event from that source, takes it and returns its parameter. */
        public Object awaitEvent(Class source, int event) throws Exception {
            final Object[][] found = { null };
            await("event " + event, () -> {
                synchronized (this) {
                    for (int i = 0; i < events.size(); i++) {
                        Object[] e = (Object[]) events.elementAt(i);
                        if (e[0] == source && ((Integer) e[1]).intValue() == event) {
                            events.removeElementAt(i);
                            found[0] = e;
                            return true;
                        }
                    }
                    return false;
                }
            });
            return found[0][2];
        }

        /** Waits for the contact push of that user and returns its fields. */
        public Object[] awaitContact(String user, String status) throws Exception {
            while (true) {
                Object[] c = (Object[]) awaitEvent(ServerLink.class, ServerLink.CONTACT);
                if (c[0].equals(user) && (status == null || c[2].equals(status))) {
                    return c;
                }
            }
        }
    }
}
