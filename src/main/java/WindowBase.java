/**
 * A window shown in a tab: maps the windows' own names onto TabbedCanvasBase's.
 */
public abstract class WindowBase extends TabbedCanvasBase {

    public WindowBase(CommandSet form, int numTabs, int tabNumber) {
        super(form, numTabs, tabNumber);
    }

    public abstract int paint(GraphicsLineManager lineManager, int width, int height);

    public abstract int getTextWidth();

    public abstract int getWindowHeight();

    public abstract void setTextEdit(String text);

    public abstract int getStoredFocusIndex();

    public abstract void storeFocusIndex(int focusIndex);

    public abstract int getBackgroundColor();

    public abstract int getForegroundColor();

    /**
     * The TabbedCanvasBase hook is answered by the subclass's paint, so whatever paint returns
     * becomes the computed line count.
     */
    public int computeLines(GraphicsLineManager lineManager, int width, int height) {
        return paint(lineManager, width, height);
    }

    public int getContentWidth() {
        return getTextWidth();
    }

    public int getContentHeight() {
        return getWindowHeight();
    }

    public void onTextChanged(String text) {
        setTextEdit(text);
    }

    /**
     * Width and height go through two steps, getPrefWidth to getContentWidth to getTextWidth, so
     * overriding the middle method changes both outer answers.
     */
    public int getPrefWidth() {
        return getContentWidth();
    }

    public int getScreenHeight() {
        return getContentHeight();
    }

    /** A window has no tabs of its own. */
    public void setTabCount(int count) {
    }

    /**
     * This only reuses TabbedCanvasBase's visible item count.
     */
    public int getVisibleLineCount() {
        return getVisibleItemCount();
    }

    /**
     * No tab layout is computed here; the tabs are only repainted.
     */
    public void layoutTabs() {
        repaintTabs();
    }
}
