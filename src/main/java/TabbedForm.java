import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * The tabbed form: the tab strip, the shown window's text field and the rows its line manager
 * draws. Text edits go to the shown window as TEXT_CHANGED.
 */
public class TabbedForm extends Form implements ItemStateListener {

    public final TabList tabLayout;

    /** Hears the commands and the show and hide reports of the form. */
    public CommandListener form;

    protected final Display display;

    private final GraphicsLineManager lineManager;

    private final TextFieldHolder container = new TextFieldHolder();

    private boolean keyPressBlocking = false;

    private boolean inputLocked = false;

    public TabbedForm(String title, Display display) {
        super(title);
        this.display = display;
        tabLayout = new TabList(this);
        lineManager = new GraphicsLineManager(this);
        setItemStateListener(this);
    }

    public TextFieldHolder getContainer() {
        return container;
    }

    public GraphicsLineManager getLineManager() {
        return lineManager;
    }

    public Item getFocusedItem() {
        return lineManager.getFocusItem();
    }

    public void setFocusedItem(Item item) {
        if (item != null && display.getCurrent() == this) {
            display.setCurrentItem(item);
        }
    }

    public void refreshTabs() {
        if (container.window != null) {
            container.window.repaintTabs();
        }
    }

    public boolean getKeyPressBlocking() {
        return keyPressBlocking;
    }

    public int getCurrentTab() {
        return tabLayout.current;
    }

    /** True while a request the screen waits for is out. */
    public boolean isInputLocked() {
        return inputLocked;
    }

    public void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    /** Shows a window: the strip, its text field, and the rows built for it. */
    public void showWindow(TabbedCanvasBase window, TextField field) {
        keyPressBlocking = true;
        try {
            deleteAll();
            container.clearContentItem(container.window);
            container.attachWindow(window);
            append(tabLayout.strip);
            TabItem tab = new TabItem(null, this, tabLayout, 1);
            container.attachTextField(field, tab, null);
            append(field);
            append(tab);
            window.focusIndex = 0;
            lineManager.initLines(window);
        } finally {
            keyPressBlocking = false;
        }
        window.repaintTabs();
    }

    public void itemStateChanged(Item item) {
        if (item == container.textField && container.window != null) {
            container.window.commandAction(CommandSet.TEXT_CHANGED, item);
        }
    }
}
