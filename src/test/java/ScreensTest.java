import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens as the user drives them, through the program FringMidlet started. */
public class ScreensTest {

    private static UiManager ui;
    private static CommandSet contacts;
    private static UserListPanel panel;

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        ui = TestPhone.ui;
        contacts = ui.getContacts();
        panel = (UserListPanel) contacts.tabLayout.getWindow(0);
    }

    /** Types into the shown tab's field as the user does; the form passes it to the window. */
    private static void type(String text) throws Exception {
        TextField input = (TextField) TestPhone.field(contacts, "input");
        TestPhone.onUi(() -> {
            input.setString(text);
            contacts.itemStateChanged(input);
        });
    }

    private static void showContactsTab() throws Exception {
        TestPhone.onUi(() -> {
            ui.getDisplay().setCurrent(contacts);
            if (contacts.tabLayout.current != 0) {
                contacts.tabLayout.switchTo(0);
            }
        });
        type("");
    }

    private static MenuCommand command(UserEntry entry, String label) {
        for (int level = 1; level <= 3; level++) {
            Vector v = entry.commands.levels[level];
            for (int i = 0; i < v.size(); i++) {
                if (((MenuCommand) v.elementAt(i)).getLabel().equals(label)) {
                    return (MenuCommand) v.elementAt(i);
                }
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static void key(FocusCustomItem row, int keyCode) throws Exception {
        TestPhone.onUi(() -> row.keyPressed(keyCode));
    }

    private static Object shown() throws Exception {
        TestPhone.settle();
        return ui.getDisplay().getCurrent();
    }

    /** A second user in carol's roster, focused on carol's screen by searching for it. */
    private static TestPhone.Client contact(String user, String nick) throws Exception {
        TestPhone.Client c = new TestPhone.Client().register(user, nick);
        c.model.sendAction3("carol");
        TestPhone.await(user + " listed", () -> panel.findEntryByPrefix(user) != null);
        showContactsTab();
        type(nick);
        TestPhone.settle();
        assertEquals(user, panel.getFocusedEntry().fullName);
        return c;
    }

    @Test
    public void startShowsStatusThenContactsOnceRegistered() throws Exception {
        assertEquals("Login refused", TestPhone.statusAtStart);
        showContactsTab();
        assertSame(contacts, shown());
        assertEquals("carol", ui.getNetwork().getUserId());
        assertEquals(2, FringMidlet.getState());
        assertTrue(panel.findEntryByPrefix(StubServer.CHANNEL) != null);
    }

    @Test
    public void listSortsByStatusGroupThenName() throws Exception {
        UserListPanel list = new UserListPanel("t", ui.getDisplay(), new TextField("", "", 9, 0), 9, ui, contacts.tabLayout, TestPhone.midlet);
        String[][] users = { { "z", "Zed", "away" }, { "b", "bea", "offline" }, { "y", "Yan", "busy" },
                { "c", "Cid", "online" }, { "a", "amy", "chat" }, { "d", "Dee", "dnd" } };
        for (int i = 0; i < users.length; i++) {
            list.setUserStatus(users[i][0], users[i][1], users[i][2], null, null, "\u0001", false, null, 1, 0, null);
        }
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < list.allEntries.size(); i++) {
            order.append(((UserEntry) list.allEntries.elementAt(i)).displayName).append(' ');
        }
        assertEquals("amy Cid Dee Yan Zed bea ", order.toString());
        list.setUserStatus("a", "amy", "offline", null, null, "\u0001", false, null, 1, 0, null);
        order.setLength(0);
        for (int i = 0; i < list.allEntries.size(); i++) {
            order.append(((UserEntry) list.allEntries.elementAt(i)).displayName).append(' ');
        }
        assertEquals("Cid Dee Yan Zed amy bea ", order.toString());
        list.updateFindEntries("ze");
        assertEquals("Zed", list.getFocusedEntry().displayName);
        list.setUserStatus("j", "Joe Zeta", "online", null, null, "\u0001", false, null, 1, 0, null);
        list.updateFindEntries("ze");
        assertEquals("Joe Zeta", list.getFocusedEntry().displayName);
        list.updateFindEntries("eta");
        assertNull(list.getFocusedEntry());

        // full names that begin alike are told apart; a user first listed without a status
        list.setUserStatus("bobby", "Bobby", "online", null, null, "\u0001", false, null, 1, 0, null);
        list.setUserStatus("bob", "Bob", "offline", null, null, "\u0001", false, null, 1, 0, null);
        list.setUserStatus("n", "Nia", null, null, null, "\u0001", false, null, 1, 0, null);
        list.setUserStatus("n", "Nia", "online", null, null, "\u0001", false, null, 1, 0, null);
        list.deleteUser("bob", false);
        assertEquals("Bobby", list.findEntryByPrefix("bobby").displayName);
        assertNull(list.findEntryByPrefix("bob"));
        assertEquals("online", list.findEntryByPrefix("n").status);
    }

    @Test
    public void searchFindsNothingThenAddsTheTypedUser() throws Exception {
        new TestPhone.Client().register("olga", "Olga");
        showContactsTab();
        type("olga");
        TestPhone.settle();
        assertNull(panel.getFocusedEntry());
        assertTrue(TestPhone.hasCommand(contacts, TabList.ADD_COMMAND));
        TestPhone.command(TabList.ADD_COMMAND, contacts);
        TestPhone.await("olga added", () -> panel.findEntryByPrefix("olga") != null);
        type("nobody");
        TestPhone.settle();
        TestPhone.command(TabList.ADD_COMMAND, contacts);
        TestPhone.await("the server's answer", () -> contacts.tabLayout.indexOfTab("server") != -1);
        TextFieldWindow answer = (TextFieldWindow) contacts.tabLayout.getWindow(contacts.tabLayout.indexOfTab("server"));
        assertEquals("server: No user nobody", answer.getRecords().lastElement());
        type("");
        TestPhone.command(CommandSet.CREATE_GROUP, contacts);
        TestPhone.await("a word to the user", () -> shown() instanceof Alert);
        assertEquals("Type a name in the search field first.", ((Alert) shown()).getString());
    }

    @Test
    public void arrowsMoveFocusWrapAtTopAndDeleteMovesItUp() throws Exception {
        contact("rex", "Rex");
        contact("roy", "Roy");
        showContactsTab();
        TestPhone.settle();
        int size = panel.allEntries.size();
        assertTrue(size >= 3 && size <= panel.getNumberOfVisibleItems());
        FocusCustomItem row = (FocusCustomItem) contacts.getFocusedItem();
        key(row, -1); // up at the top wraps to the last
        assertEquals(size - 1, panel.getFocusIndex());
        assertSame(row, contacts.getFocusedItem());
        key(row, -2); // down at the last wraps to the first
        assertEquals(0, panel.getFocusIndex());
        for (int i = 0; i < size - 1; i++) {
            key(row, -2);
        }
        UserEntry last = panel.getFocusedEntry();
        ui.onEvent(ServerLink.class, ServerLink.CONTACT_DELETED, last.fullName); // the delete push
        TestPhone.settle();
        assertEquals(size - 2, panel.getFocusIndex());
        assertNull(panel.findEntryByPrefix(last.fullName));
    }

    @Test
    public void contactOptionsListAndLevelThreeCommands() throws Exception {
        TestPhone.Client sam = contact("sam", "Sam");
        assertTrue(TestPhone.hasCommand(contacts, command(panel.getFocusedEntry(), "Chat")));
        assertTrue(TestPhone.hasCommand(contacts, CommandSet.OPTIONS));
        TestPhone.command(CommandSet.OPTIONS, contacts);
        TestPhone.await("options", () -> shown() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List options = (javax.microedition.lcdui.List) shown();
        assertEquals("Manage", options.getString(1));
        assertEquals(1, contacts.getCommandCount());
        options.setSelectedIndex(1, true);
        TestPhone.command(javax.microedition.lcdui.List.SELECT_COMMAND, options);
        TestPhone.await("manage", () -> shown() != options);
        javax.microedition.lcdui.List manage = (javax.microedition.lcdui.List) shown();
        assertEquals("Delete", manage.getString(0));
        manage.setSelectedIndex(1, true);
        TestPhone.command(javax.microedition.lcdui.List.SELECT_COMMAND, manage);
        assertEquals("carol", sam.awaitEvent(ServerLink.class, ServerLink.CONTACT_DELETED)); // blocked
        TestPhone.await("contacts again", () -> shown() == contacts);
        assertEquals(0, contacts.getCommandCount());
    }

    @Test
    public void groupInviteAsksForTheUserToAdd() throws Exception {
        TestPhone.Client yves = new TestPhone.Client().register("yves", "Yves");
        showContactsTab();
        type("crew");
        TestPhone.command(CommandSet.CREATE_GROUP, contacts);
        TestPhone.await("group listed", () -> panel.getFocusedEntry() != null);
        assertEquals("group-crew", panel.getFocusedEntry().fullName);
        TestPhone.command(command(panel.getFocusedEntry(), "Invite"), contacts);
        TestPhone.await("invite box", () -> shown() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) shown();
        box.setString("yves");
        TestPhone.command(UiManager.OK, box);
        yves.awaitContact("group-crew", null);
        TestPhone.await("contacts again", () -> shown() == contacts);
    }

    @Test
    public void chatTabShowsHistorySendsAndReceives() throws Exception {
        TestPhone.Client pam = contact("pam", "Pam");
        pam.model.sendUserMessage("carol", "first");
        TestPhone.command(command(panel.getFocusedEntry(), "Chat"), contacts);
        TestPhone.await("chat tab shown", () -> contacts.tabLayout.indexOfTab("pam") == contacts.tabLayout.current);
        TestPhone.settle();
        TextFieldWindow chat = (TextFieldWindow) contacts.getContainer().window;
        assertTrue(chat.getRecords().contains("Pam: first"));
        TestPhone.command(CommandSet.SEND, contacts);
        TestPhone.await("a word to the user", () -> shown() instanceof Alert);
        assertEquals("Type a message first.", ((Alert) shown()).getString());
        type("hello pam");
        TestPhone.command(CommandSet.SEND, contacts);
        String[] sent = (String[]) pam.awaitEvent(ServerLink.class, ServerLink.CHAT_MESSAGE);
        assertEquals("hello pam|0", sent[1] + "|" + sent[2]);
        assertEquals("Me: hello pam", chat.getRecords().lastElement());
        assertNull(chat.getTextEdit());
        type("by sms");
        TestPhone.command(CommandSet.SMS, contacts);
        sent = (String[]) pam.awaitEvent(ServerLink.class, ServerLink.CHAT_MESSAGE);
        assertEquals("by sms|1", sent[1] + "|" + sent[2]);
        pam.model.sendUserMessage("carol", "\u200Freply");
        TestPhone.await("reply shown", () -> chat.getRecords().lastElement().equals("Pam: \u200Freply"));
        showContactsTab();
    }

    @Test
    public void tabsSwitchWithLeftRightAndKeepFocus() throws Exception {
        contact("tom", "Tom");
        TestPhone.command(command(panel.getFocusedEntry(), "Chat"), contacts);
        TestPhone.await("chat tab", () -> contacts.tabLayout.current == contacts.tabLayout.indexOfTab("tom"));
        showContactsTab();
        TestPhone.settle();
        FocusCustomItem row = (FocusCustomItem) contacts.getFocusedItem();
        key(row, -2);
        int focus = panel.getFocusIndex();
        assertEquals(1, focus);
        int tabs = contacts.tabLayout.size();
        key(row, -3); // left wraps to the last tab
        assertEquals(tabs - 1, contacts.tabLayout.current);
        assertFalse(contacts.tabLayout.hasExtraHeight());
        key(((FocusCustomItem) contacts.getFocusedItem()), -4); // right, back to the contacts
        assertEquals(0, contacts.tabLayout.current);
        assertEquals(focus, panel.getFocusIndex());
        assertSame(contacts.getFocusedItem(), contacts.getLineManager().lines.elementAt(focus));
        TestPhone.command(CommandSet.CLOSE_TAB, contacts);
        assertEquals(tabs, contacts.tabLayout.size());
    }

    @Test
    public void channelShowsStoredTextAsEditableControl() throws Exception {
        showContactsTab();
        type("chan");
        TestPhone.settle();
        TestPhone.command(CommandSet.commandItemFocus, contacts); // fire: the contact's first command
        TestPhone.await("channel tab", () -> contacts.tabLayout.current == contacts.tabLayout.indexOfTab(StubServer.CHANNEL));
        assertTrue(contacts.tabLayout.isMediaChannel(contacts.tabLayout.current));
        type("my notes");
        TestPhone.command(CommandSet.SEND, contacts);
        TextFieldWindow channel = (TextFieldWindow) contacts.getContainer().window;
        TestPhone.await("stored text shown", () -> channel.getRecords().contains("my notes"));
        assertEquals(1, contacts.getStore().findMessage(StubServer.CHANNEL).state);
        showContactsTab();
    }

    @Test
    public void hiddenFormShowsOfflineAndShownAgainOnline() throws Exception {
        TestPhone.Client uma = contact("uma", "Uma");
        TestPhone.command(CommandSet.HIDE_TIMER_RUN, contacts);
        uma.awaitContact("carol", "offline");
        TestPhone.command(CommandSet.SHOW_NOTIFY, contacts);
        uma.awaitContact("carol", "online");
    }

    @Test
    public void textRulesWrapCentreOrderAndRightToLeftMark() throws Exception {
        int width = FringMidlet.getFont().stringWidth("aaaa bbbb c") + FringMidlet.getLineMargin();
        assertEquals("[aaaa bbbb, cccc]", TextUtil.wrapText("aaaa bbbb cccc", null, width, null).toString());
        assertEquals("[Me:aa]", TextUtil.wrapText("aa", "<", width, null).toString());
        String centred = TextUtil.fillStringToCenter("ab", 200);
        int spaces = (200 - FringMidlet.getFont().stringWidth("ab")) / (FringMidlet.getFont().stringWidth(" ") * 2);
        assertEquals(Math.max(spaces, 1), centred.length() - 2);
        Vector out = new Vector();
        TextUtil.copyInOrder(TextUtil.wrapText("aaaa bbbb cccc", null, width, null), out, false);
        assertEquals("[cccc, aaaa bbbb]", out.toString());
        assertEquals("\u200Fx", TextUtil.trimSpecialChars("\u200Fx"));
        java.lang.reflect.Field language = FringMidlet.class.getDeclaredField("language");
        language.setAccessible(true);
        language.setInt(null, 2);
        try {
            assertEquals("x\u200F", TextUtil.trimSpecialChars("\u200Fx\u200F"));
            assertEquals("", TextUtil.trimSpecialChars(""));
        } finally {
            language.setInt(null, 0);
        }
    }
}
