/*
 * Manages the list of LineElements that render the rows of a TabbedForm. initLines puts one focus
 * line first, a FocusCustomItem when custom items are supported and an ActionHandler otherwise.
 * resize then pads or trims the list until its length matches the window's visible item count.
 * Callers draw rows top to bottom with drawLine, which writes to the line at lineIndex and
 * advances it, and end a pass with fillEmptyLines, which blanks the rest and rewinds lineIndex to
 * 0. moveFocusLine swaps the focus line with a neighbour, and shiftItemIndex keeps each line's
 * form index in step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class GraphicsLineManager {

    public TabbedForm form = null;

    public int focusIndex = -1;
    private TabbedCanvasBase window;
    /**
     * Index in lines of the next row drawLine writes; fillEmptyLines resets it to 0.
     */
    public int lineIndex;
    public Font largeFont;
    public Font smallFont;
    public Font largeBoldFont;
    public Font smallBoldFont;

    /**
     * Order matches the rows on screen; each element also keeps its own index into the form.
     */
    public Vector lines;

    public GraphicsLineManager(TabbedForm tabbedForm) {
        Logger.defaultLogger.log("UBgl  GraphicsLine Constructor  tabbedForm " + tabbedForm, 524288);

        this.form = tabbedForm;
        // The small fonts are SIZE_LARGE system faces and the large ones SIZE_MEDIUM monospace;
        // largeFont's height sets the height of padding lines in resize.
        if (largeFont == null) {
            largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            largeBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
    }

    /**
     * Must run before drawLine or resize, which need lines and the window; any exception is only
     * logged, so the list may end up shorter than the visible count.
     */
    public void initLines(TabbedCanvasBase wnd) {
        try {
            this.window = wnd;
            lines = new Vector();
            if (FringMidlet.isCustomItemSupported()) {
                Logger.defaultLogger.log("UBgl new FocusCustomItem", 524288);
                FocusCustomItem l = new FocusCustomItem(null, form, window.getContentWidth());
                l.attach(this);
                lines.addElement(l);
            } else {
                Logger.defaultLogger.log("UBgl new FocusImageItem", 524288);
                ActionHandler l = new ActionHandler(null, form, window.getContentWidth());
                l.attach(this);
                lines.addElement(l);
            }
            // Adds LineItems after the focus line until the list length equals the window's
            // visible item count.
            resize(this.window);
        } catch (Exception ex) {
            Logger.defaultLogger.log("UBgl init EX: " + ex);
        }
    }

    /**
     * Overload for rows without small images.
     */
    public void drawLine(Image image, String label, String text, String rightText, boolean detail) {
        drawLine(image, label, text, rightText, null, null, detail);
    }

    public void drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail) {
        Logger.defaultLogger.log("+UBgl:drawLine m_lineIndex=" + this.lineIndex + " label=" + label + " text=" + text, 524288);
        // A row needs a label or a text; with both null nothing is drawn and lineIndex stays put,
        // while an empty string still counts as text.
        if (label == null && text == null) {
            Logger.defaultLogger.log("UBgl:drawLine label || text must != null");
            return;
        }
        // Rows past the last line are dropped, so extra rows in a pass have no effect.
        if (this.lineIndex >= this.lines.size()) {
            Logger.defaultLogger.log("UBgl ERROR out of scrren. Cannot paint m_lineIndex+1=" + (this.lineIndex + 1));
            return;
        }
        // e collects a trail of how far the draw got so the catch below can log it.
        String e = " v_l.s=" + this.getLineCount();
        try {
            LineElement line = (LineElement) this.lines.elementAt(this.lineIndex);
            e = e + line + " ";
            // delta is added to the form index of every later line; a line returning 1 moves each
            // later index up by 1.
            int delta = line.drawLine(image, label, text, rightText, leftSmallImage, rightSmallImage, detail);
            e = e + " delta " + delta + " ";
            // following lines move by the height change of the drawn line
            for (int i = this.lineIndex + 1; i < this.getLineCount(); ++i) {
                e = e + i + " ";
                LineElement nextLine = (LineElement) this.lines.elementAt(i);
                nextLine.shiftItemIndex(delta);
            }
            // lineIndex advances only when the draw succeeds; an exception leaves it on the same
            // row.
            ++this.lineIndex;
        } catch (Exception ex) {
            Logger.defaultLogger.log("UBgl drawLine ERROR m_lineIndex " + this.lineIndex + " " + e + " form.s " + this.form.size() + " " + ex);
        }
    }

    /**
     * Example: with 5 lines and lineIndex 2, rows 2 to 4 are drawn with empty text, lineIndex
     * reaches 5, 5 is returned and lineIndex is reset to 0 for the next pass.
     */
    public int fillEmptyLines() {
        Logger.defaultLogger.log("UBgl fillEmptyLines " + this.lineIndex + " - " + this.lines.size(), 524288);
        for (int i = this.lineIndex; i < this.lines.size(); ++i) {
            this.drawLine(null, null, "", "", false);
        }
        int ret = this.lineIndex;
        this.lineIndex = 0;
        return ret;
    }

    public Font getLargeBoldFont() {
        return largeBoldFont;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    public int appendItem(Item item) {
        // Returns the form index the item was appended at, which each LineElement keeps as its
        // item index.
        return this.form.append(item);
    }

    public void insertItem(int i, Item item) {
        this.form.insert(i, item);
    }

    public void deleteItem(int mIndex) {
        Logger.defaultLogger.log("+UBgl:delete  num of items=" + this.form.size() + " ,index=" + mIndex, 524288);
        this.form.delete(mIndex);
    }

    public int getLineCount() {
        return this.lines.size();
    }

    /**
     * The focus position comes from the form container's window, not from the focusIndex field; an
     * index outside lines or any other exception gives null.
     */
    public synchronized Item getFocusItem() {
        Logger.defaultLogger.log("+UBgl:getFocusItem", 524288);
        try {
            int mIndex = this.form.getContainer().window.getFocusIndex();
            Logger.defaultLogger.log("UBgl:getFocusItem mIndex=" + mIndex, 524288);
            if (this.lines.elementAt(mIndex) == null) {
                Logger.defaultLogger.log("UBgl:getFocusItem v_lines.elementAt(mIndex) == null", 524288);
                return null;
            } else {
                Logger.defaultLogger.log("UBgl:getFocusItem v_lines.elementAt(mIndex) != null  line size=" + this.getLineCount(), 524288);
                return this.lines.isEmpty() ? null : (Item) this.lines.elementAt(mIndex);
            }
        } catch (Exception ex) {
            Logger.defaultLogger.log("UBgl:getFocusItem ERROR Ex: " + ex);
            return null;
        }
    }

    /**
     * focusIndex must be a valid index; at the last row (increase) or the first row (decrease) it
     * returns false and changes nothing. Example: lines [A, F, B, C] with focus 1 and toIncrease:
     * B accepts F, B is removed from index 2 and reinserted at 1, giving [A, B, F, C].
     */
    public boolean moveFocusLine(int focusIndex, boolean toIncrease) {
        Logger.defaultLogger.log("+UBgl:moveFocusLine focusIndex=" + focusIndex + " toIncrease=" + toIncrease, 524288);
        Logger.defaultLogger.log("UBgl:moveFocusLine v_lines.size()=" + this.lines.size(), 524288);
        LineElement neighbourLine = null;
        LineElement focusLine = (LineElement) this.lines.elementAt(focusIndex);
        Logger.defaultLogger.log("UBgl:moveFocusLine 0", 524288);
        if (toIncrease) {
            Logger.defaultLogger.log("UBgl:moveFocusLine 1 if (toIncrease)", 524288);
            if (this.lines.size() == focusIndex + 1) {
                Logger.defaultLogger.log("UBgl:moveFocusLine WARNING increaseFocusIndex over the maximum", 524288);
                return false;
            }
            neighbourLine = (LineElement) this.lines.elementAt(focusIndex + 1);
            neighbourLine.accept(focusLine);
            Logger.defaultLogger.log("UBgl:moveFocusLine 2 focusLine=" + focusLine + " neighbourLine=" + neighbourLine + " , " + focusLine.getItemIndex() + " focusIndex=" + focusIndex, 524288);
            this.lines.removeElementAt(focusIndex + 1);
            this.lines.insertElementAt(neighbourLine, focusIndex);
            ++focusIndex;
        } else {
            if (focusIndex == 0) {
                Logger.defaultLogger.log("UBgl:moveFocusLine WARNING dicreaseFocusIndex less the 0", 524288);
                return false;
            }
            Logger.defaultLogger.log("UBgl:moveFocusLine 3", 524288);
            // Example: [A, B, F, C] with focus 2: B accepts F, B is removed from index 1 and
            // inserted at 2, giving [A, F, B, C].
            neighbourLine = (LineElement) this.lines.elementAt(focusIndex - 1);
            neighbourLine.accept(focusLine);
            Logger.defaultLogger.log("UBgl:moveFocusLine 4 focusLine=" + focusLine + " neighbourLine=" + neighbourLine + " , " + focusLine.getItemIndex() + " focusIndex=" + focusIndex, 524288);
            this.lines.removeElementAt(focusIndex - 1);
            this.lines.insertElementAt(neighbourLine, focusIndex);
            --focusIndex;
        }

        return true;
    }

    /**
     * Grows or shrinks lines until its length equals wnd.getVisibleItemCount(); an exception stops
     * the loops and is logged, leaving the list partly adjusted.
     */
    public void resize(TabbedCanvasBase wnd) {
        try {
            Logger.defaultLogger.log("+UBgl:resize v_lines.size()=" + this.lines.size() + " ,getNumberOfVisibleItems=" + wnd.getVisibleItemCount(), 524288);
            while (wnd.getVisibleItemCount() > this.lines.size()) {
                Logger.defaultLogger.log("UBgl:resize getNumberOfVisibleItems > lineCount", 524288);
                Logger.defaultLogger.log("UBgl:resize 1 lineCount=" + wnd.getVisibleItemCount() + " v_lines.s=" + this.lines.size(), 524288);
                // Padding lines get the window's content width and the height of one largeFont
                // line.
                LineItem line = new LineItem(this, wnd.getContentWidth(), largeFont.getHeight());
                this.lines.addElement(line);
                Logger.defaultLogger.log("UBgl:resize 2 lineCount=" + wnd.getVisibleItemCount() + " v_lines.s=" + this.lines.size(), 524288);
            }

            while (wnd.getVisibleItemCount() < this.lines.size()) {
                Logger.defaultLogger.log("UBgl:resize getNumberOfVisibleItems < lineCount", 524288);
                Logger.defaultLogger.log("UBgl:resize lineCount=" + wnd.getVisibleItemCount() + " v_lines.s=" + this.lines.size(), 524288);
                // Trimming works from the end: the last line is blanked, its form item is deleted
                // at its stored index, and then it is removed from the list.
                LineElement line = (LineElement) this.lines.elementAt(this.lines.size() - 1);
                Logger.defaultLogger.log("UBgl:resize 3", 524288);
                line.drawLine(null, null, " ", " ", null, null, false);
                Logger.defaultLogger.log("UBgl:resize 4  line.getIndexAtForm()=" + line.getItemIndex(), 524288);
                this.deleteItem(line.getItemIndex());
                Logger.defaultLogger.log("UBgl:resize 5", 524288);
                this.lines.removeElementAt(this.lines.size() - 1);
                Logger.defaultLogger.log("UBgl:resize 6", 524288);
            }
        } catch (Exception ex) {
            Logger.defaultLogger.log("UBgl:resize EX:" + ex + " -- v_lines.size()=" + this.lines.size() + " numberOfvisible=" + wnd.getVisibleItemCount(), 524288);
        }
    }
}
