/*
 * Shows a message as word-wrapped lines under a centred title and scrolls through them one line at
 * a time. initControl and reloadMessages fill lineMessages through addMessage, which wraps text to
 * the content width. updateScreenSize works out how many lines fit below the header. paint draws
 * the title and then the visible run of lines starting at scrollOffset. scrollUp and scrollDown
 * move that offset within bounds and repaint, and key handling maps up and down to them and flags
 * other keys as indirect writing.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public class TextFieldWindow extends WindowBase {

    public Message currentMessage;
    private UiHost ui;
    public boolean active = false;
    private boolean indirectWritingFlag = false;
    private final Display display;
    private Vector lineMessages;
    /**
     * scrollOffset is the index of the first line shown; visibleItemCount is how many lines fit
     * and stays 0 until updateScreenSize runs.
     */
    private int visibleItemCount, scrollOffset = 0, lineHeight;
    private Font font;
    private int headerHeight;
    private FringMidlet midlet;
    private String textEdit = null;
    private String centeredDisplayName;

    public TextFieldWindow(String prompt, Display display, UiHost ui, FringMidlet midlet) {
        super(ui.getContacts(), 1, 5);
        System.out.println("SingleItemTextFieldMediaWindow:SingleItemTextFieldMediaWindow 1111111111111111111111");
        this.ui = ui;
        this.display = display;
        lineMessages = new Vector();
        this.midlet = midlet;
        // Header is the title height plus 4; with a 320-pixel screen and a 20-pixel title,
        // getWindowHeight gives 296.
        headerHeight = this.midlet.titleHeight + 4;

    }

    public void clearMessages() {
        if (lineMessages != null) {
            lineMessages.removeAllElements();
        }
    }

    public void initControl(ControlDescriptor controlDescriptor, String messageId) {
        Logger.instance.log("+UIsitfw:init", 65536);
        // Sizes come first, so the line count is set before any text is added or painted.
        updateScreenSize();
        try {
            currentMessage = ui.getContacts().getStore().findMessage(messageId);
            switch (controlDescriptor.type) {
                case 0: {
                    Logger.instance.log("UIsitfw:init case MCUtil.EMCText", 65536);
                    break;
                }
                case 1: {
                    Logger.instance.log("UIsitfw:init case MCUtil.EMCText_edit", 65536);
                    ValueItem item = (ValueItem) controlDescriptor.item;
                    TaggedValue valueTagged = item.value;
                    String mText = ((PrefixedString) valueTagged.payload).text;
                    Logger.instance.log("UIsitfw:init case MCUtil.EMCText  mText=" + mText, 65536);
                    // Appends to lines already present; only loadRecords clears first.
                    addMessage(mText, true);
                    Logger.instance.log("UIsitfw:init case MCUtil.EMCText_edit 2", 65536);
                    break;
                }
                default: {
                    Logger.instance.log("UIsitfw:init iControltType UNKNOWN ! ", 65536);
                    break;
                }
            }
            // Any exception above, such as a payload that is not a PrefixedString or no message
            // found, skips this and is only logged.
            currentMessage.state = 1;
            Logger.instance.log("-UIsitfw:init", 65536);
        } catch (Exception e) {
            Logger.instance.log("UIsitfw:init ERROR:" + e, 65536);
        }
    }

    private void updateScreenSize() {
        Logger.instance.log("+UIsitfw:initScreenSize", 65536);
        // The font is created once and kept across resizes.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        lineHeight = midlet.itemHeight;
        int windowH = getWindowHeight();
        // Integer division drops a partial line: 296 / 24 gives 12 visible lines.
        // midlet.itemHeight must be non-zero.
        visibleItemCount = windowH / lineHeight;
        Logger.instance.log("-UIsitfw:initScreenSize numberOfVisibleItems=" + visibleItemCount + " , windowH=" + windowH + " , lineHeight=" + lineHeight, 65536);
    }

    private void loadRecords(Vector msg) {
        Logger.instance.log("+UIsitfw:loadRecords ", 65536);
        // Clearing first makes a reload replace the lines instead of adding to them.
        clearMessages();
        try {
            Enumeration e = msg.elements();
            while (e.hasMoreElements()) {
                addMessage((String) e.nextElement(), true);
                Logger.instance.log("UIsitfw:loadRecords  case MCUtil.EMCText_edit 2", 65536);
            }
            Logger.instance.log("-UIsitfw:loadRecords ", 65536);
        } catch (Exception e) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:init ERROR:" + e, 65536);
        }
    }

    public void reloadMessages(Message validatedMessage) {
        Logger.instance.log("+UIsitfw:reloadMessages ", 65536);
        Vector messagesText = validatedMessage.lines;
        currentMessage = validatedMessage;
        // The title is centred for the text width at this moment.
        centeredDisplayName = TextUtil.fillStringToCenter(currentMessage.text, getTextWidth());
        Logger.instance.log("UIsitfw:reloadMessages centeredDisplayName=" + centeredDisplayName, 65536);
        updateScreenSize();
        loadRecords(messagesText);
        Logger.instance.log("-UIsitfw:reloadMessages ", 65536);
    }

    public int getBackgroundColor() {
        try {
            return display.getColor(Display.COLOR_BACKGROUND);
        } catch (Exception e) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:getBackGroundColor ERROR: " + e);
            // Falls back to 0 when the display cannot supply the colour.
            return 0;
        }
    }

    public int getForegroundColor() {
        try {
            return display.getColor(Display.COLOR_FOREGROUND);
        } catch (Exception e) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:getForeGroundColor ERROR: " + e, 2);
            return 0;
        }
    }

    public TabbedCanvasBase asItemWindow() {
        return this;
    }

    public int getMinIndex() {
        return 0;
    }

    public int getWindowHeight() {
        return midlet.screenHeight - headerHeight;
    }

    public int getTextWidth() {
        return midlet.contentWidth;
    }

    public Vector getRecords() {
        Logger.instance.log("UIsitf:getRecords ");
        Logger.instance.log("UIsitf:getRecords 2 v_lineMessages=" + lineMessages);
        return lineMessages;
    }

    public void addMessage(String msg, boolean reinit) {

        Logger.instance.log(" + SingleItemTextFieldMediaWindow:addMessage  msg=" + msg);
        Logger.instance.log("+UIsimw:addMessage  msg=" + msg, 131072);
        // Wraps the text to the content width and copies the resulting lines into lineMessages
        // through TextUtil.
        Vector v = TextUtil.wrapText(msg, null, getTextWidth(), null);
        TextUtil.copyInOrder(v, lineMessages, false);
        // Focus is reset whether or not reinit is set; reinit false skips only the closing log.
        this.resetFocus();
        if (!reinit) {
            return;
        }


        Logger.instance.log(
                " - SingleItemTextFieldMediaWindow:addMessage  msg=" + msg
                        + " v_lineMessages.size()=" + lineMessages.size());

    }

    public void resetFocus() {
        Logger.instance.log("+SingleItemTextFieldMediaWindow:resetFocus");
        this.resetFocusIndex();
    }

    public int paint(GraphicsLineManager lineManager, int y0, int scrollDelayStartTime) {
        Logger.instance.log("+SingleItemTextFieldMediaWindow:paint");
        String labelStr = null;
        String drawStr = null;
        int index = 0;
        try {
            int maxIndex = scrollOffset + visibleItemCount;
            if (maxIndex > lineMessages.size()) {
                maxIndex = lineMessages.size();
            }
            Logger.instance.log("SingleItemTextFieldMediaWindow:Paint centeredDisplayName=" + centeredDisplayName);
            lineManager.drawLine(null, null, centeredDisplayName, centeredDisplayName, false);
            // The title line counts once, so the height returned is lineHeight × (1 + lines
            // drawn): 5 lines at 24 pixels gives 144, or 0 on an exception.
            int h_y = lineHeight;
            Logger.instance.log("SingleItemTextFieldMediaWindow:Paint v_lineMessages.size()=" + lineMessages.size());
            for (int i = scrollOffset; i < maxIndex; i++) {
                drawStr = (String) lineMessages.elementAt(i);
                // labelStr is null throughout, so each line is drawn without a label.
                lineManager.drawLine(null, labelStr, drawStr, drawStr, false);
                Logger.instance.log("SingleItemTextFieldMediaWindow:paint=" + i + " ,label=" + labelStr + " ,drawStr= " + drawStr);
                h_y += lineHeight;
            }

            Logger.instance.log("SingleItemTextFieldMediaWindow:paint done y= " + h_y);
            return h_y;

        } catch (Exception e) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:paint ERROR: " + e);
            return 0;
        }
    }

    /* Changes state of the canvas to move subsequently to following elements */
    public void scrollDown() {
        Logger.instance.log("+SingleItemTextFieldMediaWindow:scrollDown ");
        // Stops once the last line is on screen: with 20 lines and 12 visible, the offset goes no
        // further than 8.
        if (scrollOffset + visibleItemCount >= lineMessages.size()) {
            return;
        }
        scrollOffset++;
        this.repaintTabs();
        Logger.instance.log("-SingleItemTextFieldMediaWindow:scrollDown");
    }

    /* Changes state of the canvas to move subsequently to preceding elements */
    public void scrollUp() {
        Logger.instance.log("+SingleItemTextFieldMediaWindow:scrollUp ");
        // The offset never goes below 0.
        if (scrollOffset == 0) {
            return;
        }
        scrollOffset--;
        this.repaintTabs();
        Logger.instance.log("-SingleItemTextFieldMediaWindow:scrollUp ");
    }

    public void setIndirectWriting(boolean flag) {
        indirectWritingFlag = flag;
    }

    public void handleKeyPressed(int iKeyCode) {
        int iAction = this.getGameAction(iKeyCode);
        Logger.instance.log("+SingleItemTextFieldMediaWindow:handleKeyPressed: keyCode = " + iKeyCode + " gameAction = " + iAction + " Canvas.UP " + Canvas.UP);

        // raw navigation key codes are checked together with the game action
        if (iKeyCode == -1 && iAction == Canvas.UP) {
            // Scrolling needs both the raw code and the game action to match; an UP action
            // arriving with another code falls through to the test below.
            scrollUp();
            return;
        }
        if (iKeyCode == -2 && iAction == Canvas.DOWN) {
            scrollDown();
            return;
        }
        // Every condition must hold: codes -3, -4 or -11, or an action of LEFT, RIGHT or 0, leave
        // the flag alone, and any other key sets it.
        if (iKeyCode != -3 && iAction != Canvas.LEFT && iKeyCode != -4 && iAction != Canvas.RIGHT && iKeyCode != -11 && iAction != 0) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:setIndirectWritingFlag: true");
            setIndirectWriting(true);
        }
    }

    public void setTextEdit(String aText) {
        Logger.instance.log("+SingleItemTextFieldMediaWindow:itemStateChanged text=" + aText);
        // An empty string keeps the previous text; null is stored, because it is not equal to "".
        if (!"".equals(aText)) {
            Logger.instance.log("SingleItemTextFieldMediaWindow:itemStateChanged text=" + aText);
            textEdit = aText;
            Logger.instance.log("SingleItemTextFieldMediaWindow:itemStateChanged iTextEdit=" + textEdit);
        }
        return;
    }

    public String getTextEdit() {
        System.out.println("SingleItemTextFieldMediaWindow:getTextEdit iTextEdit=" + textEdit);
        return textEdit;
    }

    public void clearTextEdit() {
        System.out.println("SingleItemTextFieldMediaWindow:clearTextEdit");
        textEdit = null;
    }

    public void clearCommandsLevel3() {
        Logger.instance.log("SingleItemTextFieldMediaWindow:clearCommandsLevel3 ");
    }

    public int getStoredFocusIndex() {
        Logger.instance.log("SingleItemTextFieldMediaWindow:getStoredFocusIndex ********************** getStoredFocusIndex return 0");
        // Always 0, whatever storeFocusIndex was given.
        return 0;
    }

    public void storeFocusIndex(int oldFocusIndex) {
        Logger.instance.log("SingleItemTextFieldMediaWindow:storeFocusIndex ********************** oldFocusIndex=" + oldFocusIndex);

    }

    public void notifyTransItemFocus() {
        Logger.instance.log("SingleItemTextFieldMediaWindow:notifyTransItemFocus ");
        // The focus command is removed and then added back on the contacts view.
        ui.getContacts().removeCommand(CommandSet.commandItemFocus);
        ui.getContacts().addCommand(CommandSet.commandItemFocus);
    }


   
}
