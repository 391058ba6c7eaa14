/*
 * Tab-strip form item that draws nothing and is sized 1 by 1 only when FringMidlet.getState() is
 * 2, otherwise 0 by 0. When focus enters it, it refreshes and repaints the owning TabbedForm's
 * tabs. Key presses are passed on to the form's focused item unless key handling is blocked. Show
 * and hide notifications drive a 90-second one-shot timer, whose start and expiry are reported to
 * the form as commands.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public class TabItem extends CustomItem {

	private TabbedForm			tabbedForm;
	private int		itemNumber; 
	private boolean repeatToggle=false;
	
	public TabItem(String label,TabbedForm tabbedForm,TabList tabsLayout,int itemNumber) {
		super(label);

		this.tabbedForm=tabbedForm;
		
		this.itemNumber=itemNumber;
	}
	
	/**
	 * Returns 1 in state 2 and 0 otherwise; the preferred sizes reuse this value.
	 */
	public int getMinContentHeight() {
		return (FringMidlet.getState()==2)?1:0;
	}

	public int getMinContentWidth() {
		return (FringMidlet.getState()==2)?1:0;
	}

	public int getPrefContentHeight(int width) {
        return getMinContentHeight();
	}

	public int getPrefContentWidth(int height) {
        return getMinContentWidth();
	}
	
	public void paint(Graphics g,int w,int h){
		
	}
	
	public boolean traverse(int dir,int viewportWidth,int viewportHeight,int[] visRect_inout){
		Logger.defaultLogger.log("UBti + traverse direction="+dir+" number item="+itemNumber,1<<19);
		/**	Traverses (moves focus) into a CustomItem as a result of the user trying to move focus out of a neighboring item, or to the first or last element of the form
		The traversal may also have the side effect of modifying internal focusable areas of the CustomItem
		Returns true if the user's attempt to traverse has been allowed. 
		Returns false if the user's attempt to traverse has been disallowed, or if there is another, conflicting traversal already in progress.
		Traversing in with a TRAVERSE_HORIZONTAL or TRAVERSE_VERTICAL direction will require that the content area of the CustomItem be painted.
		**/
		tabbedForm.refreshTabs();
		
		tabbedForm.tabLayout.relayout();
		tabbedForm.tabLayout.repaint();
		
		// Returning false refuses the traversal, so focus does not stay in this item after the
		// tabs are redrawn.
		return false;
	}
	
	public void traverseOut(){
		Logger.defaultLogger.log("UBti - traverseOut",1<<19);
	}
	
	public void keyRepeated(int keyCode){
		Logger.defaultLogger.log("UBti keyRepeated  keyCode="+keyCode);
		Logger.defaultLogger.log("UBti keyRepeated getKeyPressBlocking()="+tabbedForm.getKeyPressBlocking());
		
		if(tabbedForm.getKeyPressBlocking()){
			Logger.defaultLogger.log("UBti keyRepeated IGNORED !!!!!!! switching tabs ");
			return;
		}
		
		// The toggle turns only every second repeat event into a press, halving the repeat rate.
		repeatToggle=!repeatToggle;
		if(repeatToggle)
			keyPressed(keyCode);
	}
	
	public void keyReleased(int keyCode){
		Logger.defaultLogger.log("UBti keyReleased  keyCode="+keyCode,1<<19);
	}

	public synchronized void keyPressed(int keyCode){
		try{
			Logger.defaultLogger.log("UBti KeyPressed: keyCode = "+keyCode);
			Logger.defaultLogger.log("UBti KeyPressed getKeyPressBlocking()="+tabbedForm.getKeyPressBlocking());

			if(tabbedForm.getKeyPressBlocking()){
				Logger.defaultLogger.log("UBti KeyPressed IGNORED !!!!!!! switching tabs ");
				return;
			}
			
			// A focused CustomItem is cast to FocusCustomItem, and any other item to
			// ActionHandler; a mismatched cast throws and lands in the catch below, which only
			// logs.
			if(tabbedForm.getFocusedItem() instanceof CustomItem){
				Logger.defaultLogger.log("UBti:KeyPressed instanceof CustomItem",1<<19);
				
				((FocusCustomItem)tabbedForm.getFocusedItem()).keyPressed(keyCode);
			}
			else{
				Logger.defaultLogger.log("UBti:KeyPressed 1 NO instanceof CustomItem",1<<19);
				
				((ActionHandler)tabbedForm.getFocusedItem()).handleAction(tabbedForm.getCurrentTab(), keyCode, getGameAction(keyCode));
				Logger.defaultLogger.log("UBti:KeyPressed 2 NO instanceof CustomItem",1<<19);
				super.keyPressed(keyCode);
				Logger.defaultLogger.log("UBti:KeyPressed 3 NO instanceof CustomItem",1<<19);
			}
		}
		catch(Exception e){
			Logger.defaultLogger.log("UBti KeyPressed EX:"+e+" , keyCode = "+keyCode,1<<19);
		}
		
	}
	
	public void hideNotify(){
		// Hiding is ignored for every item except number 3 while the state is 0, 1 or 4; in other
		// cases the 90-second timer restarts.
		if(itemNumber!=3
				&&
				(FringMidlet.getState()==0
						||
						FringMidlet.getState()==1
						||
						FringMidlet.getState()==4)){
			Logger.defaultLogger.log("UBti Hide notify ignored ----------------------- m_itemNumber="+itemNumber,1<<20);
		}
		else{
			Logger.defaultLogger.log("UBti Hide notify m_itemNumber="+itemNumber,1<<20);
			rescheduleHideNotifyTimer();
		}
	}
	
	
	public void showNotify(){
		
		if(itemNumber!=3
				&&
				(FringMidlet.getState()==0
						||
						FringMidlet.getState()==1
						||
						FringMidlet.getState()==4)){
			Logger.defaultLogger.log("---------------------- UBti Show notify ignored --------- m_itemNumber="+itemNumber,1<<20);
			return;
		}
		
		// In state 2 showing restarts the timer; in any other state a pending timer is stopped.
		// SHOW_NOTIFY is sent in both cases.
		if(FringMidlet.getState()==2)
			rescheduleHideNotifyTimer();
		else{
			if(hideNotifyTimer!=null){
				hideNotifyTimer.cancel();
				hideNotifyTimer=null;
			}
		}

		Logger.defaultLogger.log("UBti Show notify m_itemNumber="+itemNumber,1<<20);
		
		tabbedForm.form.commandAction(CommandSet.SHOW_NOTIFY,tabbedForm);

	}
	
	private	HideNotifyTimerTask hideNotifyTimer;

	private synchronized void rescheduleHideNotifyTimer(){
		Logger.defaultLogger.log("UBti reSchedualeHideNotifyTimer",1<<20);

		// A TimerTask can be scheduled only once, so each restart cancels the old task and creates
		// a new one.
		if(hideNotifyTimer!=null){
			hideNotifyTimer.cancel();
			hideNotifyTimer=null;
		}
		
		hideNotifyTimer=new HideNotifyTimerTask();
		hideNotifyTimer.start(1000*90);

	}

	/**
	 * Each task owns its own Timer, so cancelling the task also ends that Timer's thread.
	 */
	private class HideNotifyTimerTask extends TimerTask {
		private	Timer	timer;
		
		public void run() {
			Logger.defaultLogger.log("UBti HideNotifyTimer run: ",1<<20);
			
			try{					
				// Errors from the form's handler are logged here so they do not escape into the
				// timer thread.
				tabbedForm.form.commandAction(CommandSet.HIDE_TIMER_RUN,tabbedForm);
			}
			catch(Exception e){
				Logger.defaultLogger.log("UBti HideNotifyTimer ERROR "+e);
			}
		}
		
		public boolean cancel(){
			boolean result;
			
			result=super.cancel();
			timer.cancel();
			return result;
		}
		
		public	void start(int timeout){
        	Logger.defaultLogger.log("UBti Init HideNotifyTimer set timer to  "+timeout,1<<20);
    		timer=new Timer();
    		// run fires once after timeout milliseconds, here 90000, and the form is then told the
    		// timer started.
    		timer.schedule(this,timeout);
			try {
				tabbedForm.form.commandAction(CommandSet.HIDE_TIMER_START,tabbedForm);
			} catch (Exception e) {
				Logger.defaultLogger.log("UBti HideNotifyTimer ERROR "+e);
			}
		}
	}
}
