/*
 * Ties one TabbedCanvasBase window and one content TabItem together, optionally with a TextField
 * and a secondary TabItem. attachTextField and attachWindow keep the first value and only log
 * later attempts. attachItem always replaces the content item and clears the text field and
 * secondary item, logging a warning if a text field was set.
 */
import javax.microedition.lcdui.TextField;

public class TextFieldHolder {

    public TabbedCanvasBase window;
    public TabItem contentItem;
    public TextField textField;
    public TabItem secondaryItem;

    public void attachTextField(TextField textField, TabItem item, TabItem secondaryItem) {
        if (this.textField != null) {
            Logger.defaultLogger.log("UBtf WARNING cannont add second item at the same textfiels", 2097152);
            return;
        }

        this.contentItem = item;
        this.textField = textField;
        this.secondaryItem = secondaryItem;
    }

    public void attachItem(TabItem item) {
        if (textField != null) {
            Logger.defaultLogger.log("UBtf WARNING cannont add second item at the same textfiels", 2097152);
        }

        this.contentItem = item;
        textField = null;
        secondaryItem = null;
    }

    public void attachWindow(TabbedCanvasBase newWindow) {
        if (this.window != null) {
            Logger.defaultLogger.log("UBtf WARNING cannont add second window at the same textfiels", 2097152);
            return;
        }

        this.window = newWindow;
    }

    /**
     * Only when a window is set does it clear the window and the text field, so attachWindow and
     * attachTextField then accept new values; contentItem and secondaryItem stay set.
     */
    public void clearContentItem(TabbedCanvasBase wnd) {
        Logger.defaultLogger.log("+UBtf:clearContentItem", 524288);
        if (this.window != null) {
            Logger.defaultLogger.log("UBtf:clearContentItem 1", 524288);
            Logger.defaultLogger.log("UBtf:clearContentItem 2", 524288);
            this.window = null;
            textField = null;

        }
    }
}
