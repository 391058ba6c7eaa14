/**
 * A list window: maps the list's own names onto the window's.
 */
public abstract class BasePanel extends WindowBase {

    public BasePanel(TabList tabs) {
        // The list's owner must be a CommandSet, or this cast throws.
        super((CommandSet) tabs.owner, 0, 5);
    }

    public abstract int getMinContentHeight();

    public abstract void keyPressed(int keyCode);

    public abstract void itemStateChanged(String text);

    public int getTextWidth() {
        return getContentWidth();
    }

    /**
     * The window height is simply the list's minimum content height.
     */
    public int getWindowHeight() {
        return getMinContentHeight();
    }

    /**
     * Edited text reaches the list as a state change.
     */
    public void setTextEdit(String text) {
        itemStateChanged(text);
    }

    public void handleKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void repaint() {
        repaintTabs();
    }

    /**
     * Clearing focus resets the window's focus index.
     */
    public void clearFocus() {
        resetFocusIndex();
    }

    public int getNumberOfVisibleItems() {
        return getVisibleItemCount();
    }
}
