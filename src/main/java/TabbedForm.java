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

    /**
     * The one text field in the form; it shows and edits the text of the shown tab's field, so the
     * focus stays on it when tabs switch.
     */
    private final TextField input = new TextField("", "", 200, TextField.ANY);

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

    /** Shows a window: the strip, its text field, and the rows built for it. */
    public void showWindow(TabbedCanvasBase window, TextField field) {
        keyPressBlocking = true;
        try {
            if (size() == 0) {
                append(tabLayout.strip);
                append(input);
            }
            while (size() > 2) {
                delete(size() - 1); // the input stays, and with it the focus
            }
            container.clearContentItem(container.window);
            container.attachWindow(window);
            TabItem tab = new TabItem(null, this, tabLayout, 1);
            container.attachTextField(field, tab, null);
            input.setLabel(field.getLabel());
            input.setString(field.getString());
            append(tab);
            window.focusIndex = 0;
            lineManager.initLines(window);
        } finally {
            keyPressBlocking = false;
        }
        window.repaintTabs();
    }

    public void itemStateChanged(Item item) {
        if (item == input && container.window != null) {
            container.textField.setString(input.getString());
            container.window.commandAction(CommandSet.TEXT_CHANGED, container.textField);
        }
    }

    /** Empties the shown tab's text. */
    public void clearText() {
        container.textField.setString("");
        input.setString("");
    }
}
