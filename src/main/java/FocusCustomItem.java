/*
 * Single-line CustomItem that hands sizing, painting, traversal and key handling to a FocusHandler
 * created in attach. attach appends the item to the form through the GraphicsLineManager and keeps
 * the form index that comes back. It then initialises the handler with the form, the width and a
 * plain and a bold monospace font, so attach must run before the item is sized, painted or sent
 * keys. As a LineElement it draws row content through the handler and keeps its form index in step
 * when earlier lines change.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class FocusCustomItem extends CustomItem implements LineElement {

    private FocusHandler lineDrawer;
    private Font font;
    private Font boldFont;
    private TabbedForm form;
    private int width;
    private GraphicsLineManager lineManager;
    private int itemIndex;


    public FocusCustomItem(String label, TabbedForm tabbedForm, int width) {
        super(label);

        this.form = tabbedForm;
        this.width = width;

        if (font == null) {
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
    }

    public void attach(GraphicsLineManager parent) {
        // The layout is set before appending so the item starts on its own row, left aligned.
        this.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        this.lineManager = parent;
        itemIndex = this.lineManager.appendItem(this);
        lineDrawer = new FocusHandler(this);
        lineDrawer.init(form, width, this.lineManager, font, boldFont);
    }

    public int getMinContentHeight() {
        // One plain-font line plus the midlet's line padding; the preferred sizes ignore the
        // offered dimension and reuse these minimums.
        return font.getHeight() + FringMidlet.getLinePadding();
    }

    public int getMinContentWidth() {
        return width;
    }

    public int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    }

    public int getPrefContentWidth(int height) {
        return this.getMinContentWidth();
    }

    public void setSize(int w, int h) {
        lineDrawer.setSize(w, h);
    }

    public void paint(Graphics g, int w, int h) {
        Logger.defaultLogger.log("+UBfi:paint", 524288);
        // The fixed width from the constructor is passed along with the width the platform offers.
        lineDrawer.paint(g, w, h, getMinContentWidth());
    }

    public void refresh() {
        this.repaint();
    }

    public int drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail) {
        Logger.defaultLogger.log("+UBfi focusItem.drawLine 2- image=" + image + " ,label=" + label + " ,text=" + text, 524288);
        // Returns 0 after drawing, so GraphicsLineManager shifts no later line's index; repaint
        // queues the new content.
        lineDrawer.drawLine(image, label, text, rightText, leftSmallImage, rightSmallImage, detail);
        this.repaint();
        return 0;
    }

    public boolean traverse(int dir, int w, int h, int[] visRect_inout) {
        return lineDrawer.traverse(dir, w, h, visRect_inout);
    }

    public void traverseOut() {
        lineDrawer.traverseOut();
    }

    public void keyReleased(int keyCode) {
        // While the form locks input, key releases and presses are dropped before they reach the
        // handler.
        if (form.isInputLocked()) {
            Logger.defaultLogger.log("UBfi keyReleased IGNORRED  !!! " + keyCode + ", KeyName ", 524288);
            return;
        }
        lineDrawer.keyReleased(keyCode);
        Logger.defaultLogger.log("UBfi - keyReleased keyCode " + keyCode + ", KeyName ", 524288);
    }

    public synchronized void keyPressed(int keyCode) {
        if (form.isInputLocked()) {
            Logger.defaultLogger.log("UBfi keyPressed IGNORRED  !!! " + keyCode + ", KeyName ", 524288);
            return;
        }
        lineDrawer.keyPressed(this, keyCode, getGameAction(keyCode));
        // The default CustomItem key handling still runs after the handler.
        super.keyPressed(keyCode);
    }

    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * Receives the delta from an earlier line's redraw, keeping itemIndex equal to this item's
     * position in the form.
     */
    public void shiftItemIndex(int i) {
        itemIndex += i;
    }

    /**
     * Double dispatch: the item hands itself to the other element's accept, so that element's
     * implementation carries out the exchange.
     */
    public void accept(LineElement other) {
        other.accept(this);
    }
}
