/*
 * Text-item row for a GraphicsLineManager. attach registers the row to get its form index and
 * builds a FocusHandler bound to the form. It must run before handleAction, because the handler
 * only exists from then on. Every key is passed through that handler. drawLine only replaces the
 * shown text.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * The focus row where custom items are not supported: a text item whose keys come from TabItem.
 */
public class ActionHandler extends StringItem implements LineElement {

    private final TabbedForm form;
    private final int width;
    private FocusHandler handler;
    private int itemIndex;

    public ActionHandler(String label, TabbedForm form, int width) {
        super(label, "");
        this.form = form;
        this.width = width;
    }

    public void attach(GraphicsLineManager lineManager) {
        itemIndex = lineManager.appendItem(this);
        handler = new FocusHandler(this);
        // No fonts are given: this row shows its text through setText and does not paint through
        // the handler.
        handler.init(form, width, lineManager, null, null);
    }

    public void handleAction(int tab, int keyCode, int gameAction) {
        Logger.defaultLogger.log("UBah handleAction tab=" + tab + " keyCode=" + keyCode, 524288);
        handler.keyPressed(this, keyCode, gameAction);
    }

    public int drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail) {
        setText(text);
        // Returning 0 means the form indexes of later rows stay where they are.
        return 0;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void shiftItemIndex(int delta) {
        itemIndex += delta;
    }

    public void accept(LineElement other) {
        // Double dispatch: the other row's accept runs with this one, so a LineItem on the other
        // side does the swap.
        other.accept(this);
    }
}
