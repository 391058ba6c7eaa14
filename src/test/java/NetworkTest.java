/*
 * Integration tests that run JpcModel and ServerLink over loopback against StubServer.
 * TestPhone.start brings up the shared server, and each TestPhone.Client has its own link and
 * model and records every event they raise. A test sends requests, then waits for a (source class,
 * event code) pair and checks its parameter. Some tests override ServerLink methods to force
 * refusals, failures or bare answers; one stops its own server mid-session; the last feeds
 * readFully one byte at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each request through JpcModel and ServerLink against the server stand-in. */
public class NetworkTest {

    @BeforeClass
    public static void start() throws Exception {
        // start returns at once if the UI already exists, so every test class shares one server
        // and one running program.
        TestPhone.start();
    }

    /**
     * awaitEvent compares source classes by identity, so events raised by an anonymous ServerLink
     * subclass need that subclass's class instead.
     */
    private static final Class LINK = ServerLink.class;

    @Test
    public void newUserRegistersAndIsLoggedIn() throws Exception {
        TestPhone.Client dave = new TestPhone.Client();
        // A new user gets event 31 and then 28, each carrying the nick, then LOGGED_IN with the
        // user id.
        dave.model.sendRegister("dave", "dave-pw", "Dave", 1);
        assertEquals("Dave", dave.awaitEvent(LINK, 31));
        assertEquals("Dave", dave.awaitEvent(LINK, 28));
        assertEquals("dave", dave.awaitEvent(LINK, ServerLink.LOGGED_IN));
        assertEquals("dave", dave.model.getUserId());
        TestPhone.Client again = new TestPhone.Client();
        again.model.sendRegister("dave", "x", "Other", 1);
        // Registering a taken id answers event 27 with "User exists".
        assertEquals("User exists", again.awaitEvent(LINK, 27));
    }

    @Test
    public void wrongPasswordIsRefusedAndSignupAnswersFreeId() throws Exception {
        new TestPhone.Client().register("ivan", "Ivan");
        TestPhone.Client c = new TestPhone.Client();
        c.model.requestLogin("ivan", "wrong");
        // A wrong password is reported by the model as event 3.
        c.awaitEvent(JpcModel.class, 3);
        c.model.sendSignup("x", "y", "Ivan");
        // A nick already in use gives model event 10; a free one gets event 41 with the id derived
        // from it, "Ivy Lee" becoming "ivy_lee".
        c.awaitEvent(JpcModel.class, 10);
        c.model.sendSignup("x", "y", "Ivy Lee");
        assertEquals("ivy_lee", c.awaitEvent(LINK, 41));
    }

    @Test
    public void loginRetriesTenTimesThenRefusesAndAnErrorIsReported() throws Exception {
        // A one-element array so the anonymous ServerLink can count calls to login.
        final int[] tries = { 0 };
        TestPhone.Client c = new TestPhone.Client();
        ServerLink refusing = new ServerLink("127.0.0.1", 1) {
            public boolean login(String user, String password) throws IOException {
                if (++tries[0] == 11) {
                    throw new IOException("down");
                }
                return false;
            }
        };
        refusing.addListener(c);
        JpcModel model = new JpcModel();
        model.addListener(c);
        model.init(refusing);
        model.requestLogin("a", "b");
        // The first request calls login ten times, each answered false, before the model reports
        // event 3.
        c.awaitEvent(JpcModel.class, 3);
        assertEquals(10, tries[0]);
        model.requestLogin("a", "b");
        // The second request reaches the eleventh call, which throws, and the model reports event
        // 9.
        c.awaitEvent(JpcModel.class, 9);
    }

    @Test
    public void bareRegistrationAnswerFallsBackToRequestedNick() throws Exception {
        TestPhone.Client c = new TestPhone.Client();
        ServerLink bare = new ServerLink("127.0.0.1", 1) {
            public String register(String user, String nick, String password, int retries) {
                // The answer carries no nick, so the model falls back to the one it asked for.
                return "Registration Succeed";
            }
        };
        bare.addListener(c);
        JpcModel model = new JpcModel();
        model.init(bare);
        model.sendRegister("u", "p", "Wanted", 0);
        // The event comes from the anonymous subclass, so its own class is awaited, not LINK.
        assertEquals("Wanted", c.awaitEvent(bare.getClass(), 31));
    }

    @Test
    public void addedContactsSeeEachOtherComeAndGo() throws Exception {
        TestPhone.Client erin = new TestPhone.Client().register("erin", "Erin");
        TestPhone.Client frank = new TestPhone.Client().register("frank", "Frank");
        // Adding frank makes each side receive a contact push; entry 2 of a push holds the status.
        erin.model.sendAction3("frank");
        Object[] seen = erin.awaitContact("frank", "online");
        assertEquals("Frank", seen[1]);
        assertEquals(3, ((Vector) seen[5]).size() - 3); // chat, call; sms, manage; delete, block
        frank.awaitContact("erin", "online");
        // Going hidden shows frank as offline to erin; disconnecting does the same.
        frank.model.sendStatus(false);
        erin.awaitContact("frank", "offline");
        frank.model.sendStatus(true);
        erin.awaitContact("frank", "online");
        frank.model.sendDisconnect();
        erin.awaitContact("frank", "offline");
    }

    @Test
    public void chatAndSmsArriveAndHistoryIsKept() throws Exception {
        TestPhone.Client gil = new TestPhone.Client().register("gil", "Gil");
        TestPhone.Client hal = new TestPhone.Client().register("hal", "Hal");
        gil.model.sendUserMessage("hal", "hello hal");
        // In a CHAT_MESSAGE entry 1 is the text and entry 2 is "0" for chat or "1" for SMS.
        assertEquals("hello hal|0", join((String[]) hal.awaitEvent(LINK, ServerLink.CHAT_MESSAGE), 1));
        gil.model.sendSmsToUser("hal", "by sms");
        assertEquals("by sms|1", join((String[]) hal.awaitEvent(LINK, ServerLink.CHAT_MESSAGE), 1));
        hal.model.sendOpenChat("gil");
        Object[] history = (Object[]) hal.awaitEvent(LINK, ServerLink.HISTORY);
        // Entry 1 of the history lists each message as sender nick, with " (SMS)" added for SMS,
        // then the text.
        assertEquals("[Gil: hello hal, Gil (SMS): by sms]", history[1].toString());
    }

    private static String join(String[] m, int from) {
        return m[from] + "|" + m[from + 1];
    }

    @Test
    public void deleteBlockGroupsAndInviteChangeRosters() throws Exception {
        TestPhone.Client jan = new TestPhone.Client().register("jan", "Jan");
        TestPhone.Client kim = new TestPhone.Client().register("kim", "Kim");
        TestPhone.Client lea = new TestPhone.Client().register("lea", "Lea");
        jan.model.sendAction3("kim");
        jan.awaitContact("kim", null);
        kim.awaitContact("jan", null);
        // sendAction4 makes kim receive CONTACT_DELETED naming jan, while sendDeleteUser removes
        // kim from jan's own roster.
        jan.model.sendAction4("kim");
        assertEquals("jan", kim.awaitEvent(LINK, ServerLink.CONTACT_DELETED));
        jan.model.sendDeleteUser("kim");
        assertEquals("kim", jan.awaitEvent(LINK, ServerLink.CONTACT_DELETED));
        jan.model.sendCreateGroup("team");
        // A created group is listed as "group-" plus its name and shown as the name plus "
        // (group)".
        assertEquals("team (group)", jan.awaitContact("group-team", null)[1]);
        jan.model.sendInvite("group-team", "lea", "Lea");
        lea.awaitContact("group-team", null);
        lea.model.sendUserMessage("group-team", "hi all");
        // A group message reaches the other members with the sender's nick before the text.
        assertEquals("Lea: hi all", ((String[]) jan.awaitEvent(LINK, ServerLink.CHAT_MESSAGE))[1]);
        lea.model.sendLeaveGroup("group-team");
        assertEquals("group-team", lea.awaitEvent(LINK, ServerLink.CONTACT_DELETED));
    }

    @Test
    public void channelAnswersAvailabilityAndKeepsTextAcrossSessions() throws Exception {
        TestPhone.Client max = new TestPhone.Client().register("max", "Max");
        max.model.sendMcAvailableRequest("nothing");
        // An unknown channel is answered as unavailable.
        assertFalse(((Boolean) ((Object[]) max.awaitEvent(LINK, ServerLink.MC_AVAILABILITY))[1]).booleanValue());
        max.model.sendData("kept n\u00f6tes".getBytes());
        // Sending data is answered with a control descriptor of type 1.
        Object[] control = (Object[]) max.awaitEvent(LINK, ServerLink.MC_CONTROL);
        ControlDescriptor d = (ControlDescriptor) control[1];
        assertEquals(1, d.type);
        max.model.sendDisconnect();
        TestPhone.Client again = new TestPhone.Client();
        again.model.requestLogin("max", "max-pw");
        again.awaitEvent(LINK, ServerLink.LOGGED_IN);
        again.model.sendMcAvailableRequest(StubServer.CHANNEL);
        assertTrue(((Boolean) ((Object[]) again.awaitEvent(LINK, ServerLink.MC_AVAILABILITY))[1]).booleanValue());
        d = (ControlDescriptor) ((Object[]) again.awaitEvent(LINK, ServerLink.MC_CONTROL))[1];
        // After a fresh login the channel reports the text saved in the earlier session.
        assertEquals("kept n\u00f6tes", ((PrefixedString) ((ValueItem) d.item).value.payload).text);
    }

    @Test
    public void serverStoppedMidSessionIsADisconnect() throws Exception {
        // Its own server, so stopping it leaves the shared one running; the client reads the port
        // back with getPort.
        StubServer own = new StubServer(0);
        own.start();
        TestPhone.Client c = new TestPhone.Client(own.getPort());
        c.model.sendRegister("nia", "pw", "Nia", 0);
        c.awaitEvent(LINK, ServerLink.LOGGED_IN);
        own.stop();
        // Losing the server mid-session is reported as model event 5, and a later login as event
        // 9.
        c.awaitEvent(JpcModel.class, 5);
        assertFalse(ServerLink.checkConnection(c.link, c.link.getState()));
        c.model.requestLogin("nia", "pw");
        c.awaitEvent(JpcModel.class, 9);
    }

    @Test
    public void framesAreReadWholeAcrossPartialReads() throws Exception {
        ServerLink link = new ServerLink("127.0.0.1", 1);
        final byte[] data = { 3, 0, 1, 2, 3 };
        // A stream that gives one byte per read and -1 once the five bytes are used up.
        ServerLink.StreamBase oneByteAtATime = link.new StreamBase() {
            int pos = 0;

            public int read(byte[] buf, int off, int len) {
                if (pos == data.length) {
                    return -1;
                }
                buf[off] = data[pos++];
                return 1;
            }

            public boolean open() {
                return true;
            }

            public void write(byte[] h, byte[] b) {
            }

            public boolean isOpen() {
                return true;
            }

            public boolean close() {
                return true;
            }
        };
        byte[] buf = new byte[5];
        // readFully keeps reading until all five bytes arrive, despite the one-byte reads.
        assertTrue(ServerLink.readFully(oneByteAtATime, buf, 5));
        assertEquals(3, buf[4]);
        // At end of stream it returns false instead of a short result.
        assertFalse(ServerLink.readFully(oneByteAtATime, buf, 1));
    }
}
