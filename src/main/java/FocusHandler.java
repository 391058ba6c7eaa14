import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Draws the focus row in the shown window's colours and turns its keys into window moves: up and
 * down go to the window, left and right switch tabs, fire is the default command and the talk key
 * presses and releases the talk button.
 */
public class FocusHandler {

    /** The talk key. A host that reports no key release gets the release on the next press. */
    public static final int TALK_KEY = Canvas.KEY_STAR;

    private final Item item;
    private TabbedForm form;
    private Font font;
    private Font boldFont;
    private Image image;
    private String text;
    private int width;
    private int height;

    public FocusHandler(Item item) {
        this.item = item;
    }

    public void init(TabbedForm form, int width, GraphicsLineManager lineManager, Font font, Font boldFont) {
        this.form = form;
        this.width = width;
        this.font = font;
        this.boldFont = boldFont;
        item.setDefaultCommand(CommandSet.commandItemFocus);
        item.setItemCommandListener((ItemCommandListener) form.form);
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    private WindowBase window() {
        return (WindowBase) form.getContainer().window;
    }

    public void paint(Graphics g, int w, int h, int minWidth) {
        WindowBase window = window();
        if (window == null) {
            return;
        }
        g.setColor(window.getBackgroundColor());
        g.fillRect(0, 0, Math.max(w, minWidth), h);
        g.setColor(window.getForegroundColor());
        int x = 0;
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            x = image.getWidth() + 2;
        }
        if (text != null) {
            g.setFont(boldFont);
            g.drawString(text, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail) {
        this.image = image;
        this.text = text;
    }

    /** Up and down stay inside the rows and move the window instead. */
    public boolean traverse(int dir, int w, int h, int[] visRect) {
        if (dir == Canvas.UP) {
            window().handleKeyPressed(-1);
        } else if (dir == Canvas.DOWN) {
            window().handleKeyPressed(-2);
        }
        visRect[0] = 0;
        visRect[1] = 0;
        visRect[2] = width;
        visRect[3] = height;
        return true;
    }

    public void traverseOut() {
        Logger.defaultLogger.log("UBfh traverseOut", 524288);
    }

    public void keyPressed(Item source, int keyCode, int gameAction) {
        if (gameAction == 0) {
            gameAction = window().getGameAction(keyCode); // the host maps no game action for items
        }
        if (keyCode == TALK_KEY) {
            form.form.commandAction(CommandSet.TALK, form);
        } else if (gameAction == Canvas.LEFT) {
            form.tabLayout.moveTab(-1);
        } else if (gameAction == Canvas.RIGHT) {
            form.tabLayout.moveTab(1);
        } else if (gameAction == Canvas.FIRE) {
            form.form.commandAction(CommandSet.commandItemFocus, form);
        } else {
            window().handleKeyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == TALK_KEY && !FringMidlet.isPttReleased()) {
            form.form.commandAction(CommandSet.TALK, form);
        }
    }
}
