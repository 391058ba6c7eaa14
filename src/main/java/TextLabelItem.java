import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A focusable item that fills its area with the background colour and draws its text horizontally
 * centred. It is three midlet line heights tall and the midlet's screen width wide.
 */
public class TextLabelItem extends CustomItem {

    private final Display display;
    private boolean initialized;
    private int highlightColor;
    private int backgroundColor;
    private Font font;
    private boolean traversed;
    private FringMidlet midlet;
    private String text;

    /**
     * Constructs a new TextLabelItem
     * @param display The display this item belongs to
     */
    public TextLabelItem(final Display display, FringMidlet midlet) {
        super("");
        this.display = display;
        initialized = false;
        font = null;
        traversed = false;
        this.midlet = midlet;
    }

    /**
     * Sets the text displayed in the label
     * @param text The new text for this label
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * implementation of traverse - tells the container that this item currently
     * has the focus
     */
    public boolean traverse(final int dir, final int viewportWidth,
            final int viewportHeight, final int[] visRect_inout) {
        // Takes focus only on the first traverse after entry. The next one returns false so focus
        // moves on, until traverseOut resets the flag.
        if (!traversed) {
            traversed = true;
            visRect_inout[0] = 0;
            visRect_inout[1] = 0;
            visRect_inout[2] = viewportWidth;
            visRect_inout[3] = viewportHeight;
            /*
             * Note, by returning 'true' here we are telling the container that
             * we have the focus. This also works when visRect_inout is all zero.
             * The visRect information is only used when travsersing across a
             * group (ChoiceGroup) and then only to report the visible rect
             * within a cell containing multiple fields
             */
            return true;
        }
        return false;
    }

    /**
     * implementation of traverseOut - releases the focus of the container
     */
    public void traverseOut() {
        traversed = false;
    }

    /**
     * Initializes this item.
     */
    private void initialize() {
        /*
         * Fonts to draw text with
         */
        initialized = true;
        if (font == null) {
            font = Font.getDefaultFont();
        }
        // Both colours start at 0, so equal values mean unset. They are then taken from the
        // display's foreground and background colours.
        if (backgroundColor == highlightColor) {
            highlightColor = display.getColor(Display.COLOR_FOREGROUND);
            backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
        }
    }

    public int getMinContentHeight() {
        if (!initialized) {
            initialize();
        }
        // For example, a lineHeight of 20 gives 60.
        return midlet.lineHeight * 3;
    }

    public int getMinContentWidth() {
        if (!initialized) {
            initialize();
        }
        return midlet.screenWidth;
    }

    /**
     * The offered width or height is ignored; preferred size equals minimum size.
     */
    public int getPrefContentHeight(final int width) {
        return getMinContentHeight();
    }

    public int getPrefContentWidth(final int height) {
        return getMinContentWidth();
    }

    public void paint(final Graphics graphics, final int width, final int height) {
        /*
         * clear whole canvas with the background color
         */
        graphics.setFont(font);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        /*
         * draw the text horizontally centered
         */
        graphics.setColor(highlightColor);
        // Needs non-null text from setText, and the font set by initialize through the size
        // queries.
        final int textWidth = font.stringWidth(text);
        // Text wider than the item gives a negative x and is clipped on both sides. For example,
        // width 100 and text 120 give x = -10.
        final int xPos = (width - textWidth) / 2;
        // y is one font height down, so the text sits on the second of the three lines.
        graphics.drawString(text, xPos, font.getHeight(), Graphics.TOP
                | Graphics.LEFT);
    }
}
