/*
 * A fixed-size CustomItem row. It registers with its GraphicsLineManager when built and keeps the
 * form index it got, moved later by shiftItemIndex. drawLine stores an image and text and
 * repaints; paint draws them in the display's foreground colour with the manager's large font.
 * Keys are forwarded to the form's focused item when it is a FocusCustomItem or an ActionHandler,
 * and are dropped otherwise.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * A plain row: draws one line of text; keys that reach it go to the focus row.
 */
public class LineItem extends CustomItem implements LineElement {

    private final GraphicsLineManager lineManager;
    private final int width;
    private final int height;
    private int itemIndex;
    private Image image;
    private String text;

    public LineItem(GraphicsLineManager lineManager, int width, int height) {
        super(null);
        this.lineManager = lineManager;
        this.width = width;
        this.height = height;
        // Each row starts on a new line at the left.
        setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        // Construction appends the row, so its index is known from the start.
        itemIndex = lineManager.appendItem(this);
    }

    protected int getMinContentHeight() {
        return height;
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getPrefContentHeight(int w) {
        return height;
    }

    protected int getPrefContentWidth(int h) {
        return width;
    }

    protected void paint(Graphics g, int w, int h) {
        // There is no background fill; only the image and text are drawn.
        g.setColor(lineManager.form.display.getColor(Display.COLOR_FOREGROUND));
        int x = 0;
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The text starts two pixels right of the image.
            x = image.getWidth() + 2;
        }
        if (text != null) {
            g.setFont(lineManager.largeFont);
            g.drawString(text, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        Item focus = lineManager.form.getFocusedItem();
        if (focus instanceof FocusCustomItem) {
            ((FocusCustomItem) focus).keyPressed(keyCode);
        } else if (focus instanceof ActionHandler) {
            ((ActionHandler) focus).handleAction(lineManager.form.getCurrentTab(), keyCode, getGameAction(keyCode));
        }
    }

    public int drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail) {
        this.image = image;
        this.text = text;
        repaint();
        return 0;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void shiftItemIndex(int delta) {
        itemIndex += delta;
    }

    /** Swaps this row's place in the form with the other row's. */
    public void accept(LineElement other) {
        int mine = itemIndex;
        int theirs = other.getItemIndex();
        Item first = (Item) (mine < theirs ? (Object) this : other);
        Item second = (Item) (mine < theirs ? other : (Object) this);
        int low = Math.min(mine, theirs);
        int high = Math.max(mine, theirs);
        // The higher index is deleted first, so the lower one still points at the right item.
        lineManager.deleteItem(high);
        lineManager.deleteItem(low);
        // After both deletions, inserting at low and then at high puts each item in the other's
        // old slot. Example: A at 2 and B at 5 end as B at 2 and A at 5.
        lineManager.insertItem(low, second);
        lineManager.insertItem(high, first);
        // Example: mine 2, theirs 5. This row becomes 5, and the other row is shifted by -3 to 2.
        itemIndex = theirs;
        other.shiftItemIndex(mine - theirs);
    }
}
