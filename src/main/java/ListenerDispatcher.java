/*
 * Keeps EventNotifier listeners in the order they were added and calls each one in turn, with or
 * without a parameter, passing this dispatcher's class as the event source.
 */
import java.util.Enumeration;
import java.util.Vector;

public class ListenerDispatcher {
	private Vector listeners=new Vector();
	
	public ListenerDispatcher(){
	
	}
	
	public void addListener(EventNotifier lis){
		listeners.addElement(lis);
	}
	
	public synchronized void notifyListeners(int msg){
		for(Enumeration e=listeners.elements();e.hasMoreElements();){
			EventNotifier lis=(EventNotifier)e.nextElement();
			
			// Each listener's exception is logged and swallowed, so the remaining listeners are
			// still called.
			try{
				lis.onEvent(this.getClass(),msg);
			}
			catch(Exception ex){
				Logger.defaultLogger.log("update 1 ex: "+ex);
			}
		}	
	}
	
	public void notifyListeners(int msg,Object param){
		for(Enumeration e=listeners.elements();e.hasMoreElements();){
			EventNotifier lis=(EventNotifier)e.nextElement();
			
			try{
				lis.onEvent(this.getClass(),msg,param);
			}
			catch(Exception ex){
				Logger.defaultLogger.log("update 2 ex: "+ex);
			}
		}	
	}
}
