import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The tab strip: the contacts tab, then one tab per open chat or media channel, named by the
 * contact's full name. Switching stores the focus row of the window left and restores it on
 * return.
 */
public class TabList {

    public static final Command ADD_COMMAND = new Command("Add", Command.SCREEN, 2);

    public final TabbedForm owner;

    /** The strip shown at the top of the form; empty while only the contacts tab exists. */
    public final StringItem strip = new StringItem(null, "");

    private final Vector names = new Vector();
    private final Vector windows = new Vector();
    private final Vector fields = new Vector();
    private final Vector media = new Vector();

    public int current = 0;

    public TabList(TabbedForm owner) {
        this.owner = owner;
    }

    public int addTab(String name, WindowBase window, TextField field, boolean mediaChannel) {
        names.addElement(name);
        windows.addElement(window);
        fields.addElement(field);
        media.addElement(new Boolean(mediaChannel));
        relayout();
        return names.size() - 1;
    }

    public int indexOfTab(String name) {
        return names.indexOf(name);
    }

    public int size() {
        return names.size();
    }

    public String getName(int index) {
        return (String) names.elementAt(index);
    }

    public WindowBase getWindow(int index) {
        return (WindowBase) windows.elementAt(index);
    }

    public TextField getField(int index) {
        return (TextField) fields.elementAt(index);
    }

    /** The contacts tab stays; removing the shown tab shows the contacts. */
    public void removeTab(int index) {
        if (index <= 0 || index >= names.size()) {
            return;
        }
        if (index == current) {
            switchTo(0);
        } else if (index < current) {
            current--;
        }
        names.removeElementAt(index);
        windows.removeElementAt(index);
        fields.removeElementAt(index);
        media.removeElementAt(index);
        relayout();
    }

    public void switchTo(int index) {
        WindowBase old = getWindow(current);
        old.storeFocusIndex(old.getFocusIndex());
        current = index;
        WindowBase window = getWindow(index);
        owner.showWindow(window, getField(index));
        window.moveTab(0, window.getStoredFocusIndex());
        ((CommandSet) owner).updateCommands(index == 0, -1);
        relayout();
    }

    /** Left (-1) and right (+1), wrapping round. */
    public void moveTab(int step) {
        if (names.size() > 1) {
            switchTo((current + step + names.size()) % names.size());
        }
    }

    /** Without other tabs the strip is hidden and its height goes to the list. */
    public boolean hasExtraHeight() {
        return names.size() <= 1;
    }

    public boolean isMediaChannel(int index) {
        return index >= 0 && index < media.size() && ((Boolean) media.elementAt(index)).booleanValue();
    }

    public void relayout() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; names.size() > 1 && i < names.size(); i++) {
            text.append(i == current ? "[" + getName(i) + "] " : getName(i) + " ");
        }
        strip.setText(text.toString());
    }

    public void repaint() {
        relayout();
    }
}
