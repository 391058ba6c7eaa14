/*
 * Base for tab-strip views that lay out tab lines through the TabbedForm's line manager.
 * focusIndex tracks the focused line. Outside moveTab, it changes only under the line manager's
 * lock and one step at a time through moveFocusLine, which keeps the manager and the index in
 * step. Subclasses supply sizes and line computation, and repaintTabs, moveTab and the focus
 * methods combine them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public abstract class TabbedCanvasBase implements ItemCommandListener
{
	private int pendingCount;
	private TabbedForm tabbedForm;
	private Canvas keyCanvas;
	public Font normalFont;
	public Font boldFont;
	public int focusIndex;

	public TabbedCanvasBase(TabbedForm tabbedForm)
	{
		// Delegates with 0 tabs and tab number 5.
		this(tabbedForm, 0, 5);
	}

	public TabbedCanvasBase(TabbedForm tabbedForm, int numTabs, int tabNumber)
	{
		init(tabbedForm, numTabs, tabNumber);
	}

	private void init(TabbedForm tabbedForm, int numTabs, int tabNumber)
	{
		this.pendingCount = 0;
		this.tabbedForm = tabbedForm;
		// only used to translate key codes into game actions
		this.keyCanvas = new Canvas()
		{
			public void paint(Graphics g)
			{
			}
		};
		this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public abstract int getPrefWidth();

	public abstract int getContentHeight();

	public abstract int getContentWidth();

	public abstract int getScreenHeight();

	public abstract void setTabCount(int count);

	public abstract int getVisibleLineCount();

	public abstract void layoutTabs();

	public void handleKeyPressed(int keyCode)
	{
		Logger.defaultLogger.log("UBcw keyPressed - not active");
	}

	public abstract int computeLines(GraphicsLineManager lineManager, int width, int height);

	public final synchronized void repaintTabs()
	{
		try
		{
			Logger.defaultLogger.log("UBcw + repaint", 524288);
			// Proceeds only when the form's container exists and its window is this object;
			// otherwise it logs and returns without touching the lines.
			if ((this.tabbedForm.getContainer() == null) ||
					(this.tabbedForm.getContainer().window != this))
			{
				Logger.defaultLogger.log("UBcw WARNING ! repaint", 524288);

				if (this.tabbedForm.getContainer() == null) {
					Logger.defaultLogger.log("UBcw:repaint m_tabbedForm.getContainer() == null", 524288);
				}
				Logger.defaultLogger.log("UBcw:repaint 1 return", 524288);
				return;
			}

			Logger.defaultLogger.log("UBcw:repaint 2", 524288);
			// lineIndex is reset to 0 before each layout pass; the count from fillEmptyLines is
			// only logged.
			this.tabbedForm.getLineManager().lineIndex = 0;
			Logger.defaultLogger.log("UBcw:repaint 3", 524288);

			int height = computeLines(this.tabbedForm.getLineManager(), getContentWidth(), getContentHeight());

			Logger.defaultLogger.log("UBcw:repaint 4", 524288);

			int filledCount = this.tabbedForm.getLineManager().fillEmptyLines();

			Logger.defaultLogger.log("UBcw:repaint getMinContentHeight()= " + getContentHeight() + " screenHeight=" + height + " lineFilledCount " + filledCount, 524288);

		} catch (Exception e) {
			Logger.defaultLogger.log("UBcw:repaint Ex: " + e);
		}
	}

	public int getVisibleItemCount()
	{
		Logger.defaultLogger.log("+UBcw:getFocusIndex getNumberOfVisibleItems=" + (getContentHeight() / this.normalFont.getHeight()) + " ,font.getHeight()=" + this.normalFont.getHeight(), 524288);
		// Counts whole lines by integer division: a content height of 100 with a 20-pixel font
		// gives 5, and so does 110.
		return getContentHeight() / this.normalFont.getHeight();
	}

	public int getFocusIndex()
	{
		Logger.defaultLogger.log("+UBcw:getFocusIndex", 524288);
		int index;
		// Read under the same lock the focus-moving methods hold, so a move in progress is never
		// seen halfway.
		synchronized (this.tabbedForm.getLineManager()) {
			Logger.defaultLogger.log("UBcw:getFocusIndex  m_focusIndex=" + this.focusIndex, 524288);
			index = this.focusIndex;
		}
		return index;
	}

	/**
	 * Moves focus one line at a time toward target and stops when a step is refused, so
	 * focusIndex can end short of the target. Going from 2 to 5 takes up to three forward steps.
	 */
	public void setFocusIndex(int target)
	{
		synchronized (this.tabbedForm.getLineManager())
		{
			for (boolean moved = true; 
					(this.focusIndex != target) && (moved); 
					moved = moveFocus(this.focusIndex < target));
		}
	}

	public void resetFocusIndex()
	{
		Logger.defaultLogger.log("+UBcw:resetFocusIndex ",1<<19);
		synchronized (this.tabbedForm.getLineManager())
		{
			// Steps back one line at a time until focusIndex reaches 0; an index already at or
			// below 0 is left as it is.
			while (this.focusIndex > 0)
			{
				Logger.defaultLogger.log("UBcw:resetFocusIndex m_focusIndex=" + this.focusIndex,1<<19);
				moveFocus(false);
			}
		}
	}

	public boolean moveFocus(boolean forward)
	{
		boolean moved;
		synchronized (this.tabbedForm.getLineManager())
		{
			// The line manager decides whether a move from the current index is allowed;
			// focusIndex changes by exactly one, and only when it reports success.
			moved = this.tabbedForm.getLineManager().moveFocusLine(this.focusIndex, forward);

			if (moved) {
				this.focusIndex += (forward ? 1 : -1);
			}
		}
		return moved;
	}

	/**
	 * Sets focusIndex to startIndex without moving any line, then steps toward newFocusIndex. If more
	 * lines fit than exist, the manager is resized before focus moves; otherwise focus moves
	 * first.
	 */
	public void moveTab(int startIndex, int newFocusIndex)
	{
		try
		{
			Logger.defaultLogger.log("+UBcw:moveTab ",1<<19);
			// Overwritten without locking or moving lines, so the following steps count from
			// startIndex.
			this.focusIndex = startIndex;
			Logger.defaultLogger.log("+UBcw moveTab m_focusIndex=" + this.focusIndex + " ,newFocusIndex=" + newFocusIndex + " ,getNumberOfVisibleItems=" + getVisibleItemCount() + " ,v_line=" + this.tabbedForm.getLineManager().lines.size(), 1<<19);
			// Example: 6 lines fit but the manager holds 4, so it is resized first and focus moves
			// afterwards.
			if (getVisibleItemCount() > this.tabbedForm.getLineManager().lines.size())
			{
				synchronized (this) {
					Logger.defaultLogger.log("UBcw moveTab 1",1<<19);
					this.tabbedForm.getLineManager().resize(this);

					Logger.defaultLogger.log("UBcw moveTab 2",1<<19);
				}

				// setFocusIndex takes this same lock again; Java monitors are reentrant, so the
				// nesting is allowed.
				synchronized (this.tabbedForm.getLineManager()) {
					Logger.defaultLogger.log("UBcw moveTab 3 newFocusIndex=" + newFocusIndex,1<<19);
					setFocusIndex(newFocusIndex);
					Logger.defaultLogger.log("UBcw moveTab 4",1<<19);
				}

			}
			else
			{
				synchronized (this.tabbedForm.getLineManager()) {
					Logger.defaultLogger.log("UBcw moveTab 5",1<<19);
					setFocusIndex(newFocusIndex);
					Logger.defaultLogger.log("UBcw moveTab 6",1<<19);
				}

				synchronized (this) {
					Logger.defaultLogger.log("UBcw moveTab 7",1<<19);
					this.tabbedForm.getLineManager().resize(this);
					Logger.defaultLogger.log("UBcw moveTab 8",1<<19);
				}
			}
		} catch (Exception e) {
			// The logged focusIndex shows how far focus got, which can be short of newFocusIndex.
			Logger.defaultLogger.log("UBcw moveTab EX:" + e + " , m_focusIndex=" + this.focusIndex + " oldTabIndex " + newFocusIndex,1<<19);
		}
	}

  public void commandAction(Command command, Item item)
  {
	  Logger.defaultLogger.log("UBcw commandAction ",1<<19);
	  // Only TEXT_CHANGED is handled, and item must then be a TextField.
	  if (command == CommandSet.TEXT_CHANGED)
	  {
		  onTextChanged(((TextField)item).getString());
		  // After handling the text, the currently focused item is passed back to setFocusedItem
		  // unchanged.
		  tabbedForm.setFocusedItem(tabbedForm.getFocusedItem());
	  }
  }

  public void onTextChanged(String text)
  {
	  // The default only logs; subclasses override it to react to edited text.
	  Logger.defaultLogger.log("UBcw itemStateChanged not active ",1<<19);
  }

 
  public int getGameAction(int keyCode) { return this.keyCanvas.getGameAction(keyCode);
  }
}
