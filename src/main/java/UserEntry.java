/*
 * Holds one contact's name, presence fields, message vectors and icons, plus a command table.
 * Commands keeps one vector per level 1 to 3 and adds a command only if that level has no command
 * with the same label and levelIndex.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A contact. */
public class UserEntry {

    public final String fullName;
    public String displayName;
    public Vector messages;
    public Vector history;
    public String serviceId;
    public String status;
    public String connectionType;
    public Image statusIcon;
    public Image alternateIcon;
    public Image networkImage;
    public final Commands commands = new Commands();

    public UserEntry(String fullName) {
        this.fullName = fullName;
    }

    /** The contact's commands by level (1 to 3); each label once per level and index. */
    public static class Commands {
        /**
         * Slot 0 is null, so addCommand with level 0 throws NullPointerException and any level
         * above 3 throws ArrayIndexOutOfBoundsException.
         */
        public final Vector[] levels = { null, new Vector(), new Vector(), new Vector() };

        public void addCommand(MenuCommand command, int level, int index) {
            Vector list = levels[level];
            for (int i = 0; i < list.size(); i++) {
                MenuCommand c = (MenuCommand) list.elementAt(i);
                // Adding "Chat" with index 2 twice at one level keeps only the first, but "Chat"
                // with index 3 is still added.
                if (c.getLabel().equals(command.getLabel()) && c.levelIndex == index) {
                    return;
                }
            }
            list.addElement(command);
        }
    }
}
