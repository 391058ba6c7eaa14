/*
 * The contacts screen adds its fixed screen commands once, in the constructor. updateCommands then
 * replaces the per-contact commands each time it runs. The commands it added last are kept in
 * contactCommands, so the next call removes exactly those, plus Options and Add, before it adds
 * the focused entry's level-1 commands. The screen also owns a Store of messages keyed by id, and
 * an openLists counter that it reports as its command count.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The main (contacts) screen: the tabbed form with its screen commands and the focused contact's
 * commands.
 */
public class CommandSet extends TabbedForm {

    /**
     * These four priority-99 commands are not in the constructor's list, so they never appear on
     * the screen here.
     */
    public static final Command TEXT_CHANGED = new Command("Text changed", Command.SCREEN, 99);
    public static final Command SHOW_NOTIFY = new Command("Shown", Command.SCREEN, 99);
    public static final Command HIDE_TIMER_RUN = new Command("Hidden", Command.SCREEN, 99);
    public static final Command HIDE_TIMER_START = new Command("Hiding", Command.SCREEN, 99);
    /**
     * An ITEM command: FocusHandler.init makes it the focus row's default command, and fire sends
     * it.
     */
    public static final Command commandItemFocus = new Command("Open", Command.ITEM, 1);

    /**
     * OPTIONS and ACCEPT are left out of the constructor; OPTIONS is added only by updateCommands.
     */
    public static final Command SEND = new Command("Send", Command.SCREEN, 3);
    public static final Command SMS = new Command("SMS", Command.SCREEN, 4);
    public static final Command OPTIONS = new Command("Options", Command.SCREEN, 5);
    public static final Command ACCEPT = new Command("Accept", Command.SCREEN, 1);
    /** The talk button: press, and again to release where the host reports no key release. */
    public static final Command TALK = new Command("Talk", Command.SCREEN, 2);
    public static final Command HANG_UP = new Command("Hang up", Command.SCREEN, 6);
    public static final Command CANCEL_CALL = new Command("Cancel call", Command.SCREEN, 6);
    public static final Command DIAL = new Command("Dial", Command.SCREEN, 7);
    public static final Command CREATE_GROUP = new Command("Create group", Command.SCREEN, 8);
    public static final Command ONLINE = new Command("Online", Command.SCREEN, 9);
    public static final Command OFFLINE = new Command("Offline", Command.SCREEN, 9);
    public static final Command CLOSE_TAB = new Command("Close tab", Command.SCREEN, 10);
    public static final Command LOGOUT = new Command("Logout", Command.SCREEN, 11);
    public static final Command EXIT = new Command("Exit", Command.EXIT, 12);

    private final Store store = new Store();

    /**
     * Holds the commands of the contact shown last, so they can be removed on the next update.
     */
    private final Vector contactCommands = new Vector();

    /** The option lists open over this screen. */
    public int openLists = 0;

    public CommandSet(Display display) {
        super("Contacts", display);
        Command[] commands = { TALK, SEND, SMS, HANG_UP, CANCEL_CALL, DIAL, CREATE_GROUP, ONLINE, OFFLINE, CLOSE_TAB, LOGOUT, EXIT };
        for (int i = 0; i < commands.length; i++) {
            addCommand(commands[i]);
        }
    }

    public Store getStore() {
        return store;
    }

    public int getCommandCount() {
        // Reports the number of open option lists, not the number of commands added.
        return openLists;
    }

    /** Puts the focused contact's level-1 commands on the screen, and Options when it has more. */
    public void updateCommands(boolean show, int serviceId) {
        Logger.defaultLogger.log("UIcs updateCommands show=" + show + " service=" + serviceId, 2097152);
        // Removal comes first, so the previous contact's commands never stay next to the new ones.
        for (int i = 0; i < contactCommands.size(); i++) {
            removeCommand((Command) contactCommands.elementAt(i));
        }
        contactCommands.removeAllElements();
        removeCommand(OPTIONS);
        removeCommand(TabList.ADD_COMMAND);
        // Window 0 must be a UserListPanel. A null entry means nothing is focused in it.
        UserEntry entry = ((UserListPanel) tabLayout.getWindow(0)).getFocusedEntry();
        // When commands are hidden, or tab 0 is not current, the screen is left with only its
        // fixed commands.
        if (!show || tabLayout.current != 0) {
            return;
        }
        if (entry == null) {
            // nothing found for the search text: offer to add it
            if (FringMidlet.getScreenMode() == 2 && tabLayout.getField(0).getString().length() > 0) {
                addCommand(TabList.ADD_COMMAND);
            }
            return;
        }
        Vector level1 = entry.commands.levels[1];
        for (int i = 0; i < level1.size(); i++) {
            contactCommands.addElement(level1.elementAt(i));
            addCommand((Command) level1.elementAt(i));
        }
        // Level-2 commands live in the Options list, so Options shows only when there is at least
        // one.
        if (!entry.commands.levels[2].isEmpty()) {
            addCommand(OPTIONS);
        }
    }

    /** The messages shown in windows, by id. */
    public static class Store {
        private final Hashtable messages = new Hashtable();

        public Message findMessage(String id) {
            return (Message) messages.get(id);
        }

        public void put(Message message) {
            // A message with an id already stored replaces the earlier one.
            messages.put(message.id, message);
        }
    }
}
