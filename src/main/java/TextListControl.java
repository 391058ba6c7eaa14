/*
 * Parses a count and then that many TextListItem entries from a string, appends each to steps, and
 * returns how many characters were consumed.
 */
import java.util.Vector;

public class TextListControl extends ControlType {
	public TextListControl(){
		
	}
	
	public Vector steps=new  Vector();
	
	public int decodeSteps(String str){
		int baseLocation=0;
		
		char count=NumberParser.parseCount(str);
		
		Logger.defaultLogger.log("MCControlTypeTextList:Decode m_CommandsCount="+count,1<<16);
		
		// One character is skipped after the count, then items are decoded back to back; with item
		// sizes 5 and 7 the result is 1+5+7=13.
		baseLocation++;
		
		Logger.defaultLogger.log("MCControlTypeTextList:Decode 1 m_BaseLocation="+baseLocation,1<<16);
		
		for(int step=0;step<count;step++){
			TextListItem item=new TextListItem();
			
			int stepSize=item.decode(str.substring(baseLocation));
			Logger.defaultLogger.log("MCControlTypeTextList:Decode m_StepSize="+ stepSize,1<<16);
			
			baseLocation+=stepSize;
			Logger.defaultLogger.log("MCControlTypeTextList:Decode 2 m_BaseLocation="+ baseLocation,1<<16);
			
			// steps is never cleared here, so a second decode appends after the earlier items.
			steps.addElement(item);
			
			Logger.defaultLogger.log("MCControlTypeTextList:Decode num_of_elements="+ steps.size(),1<<16);
			
		}
		
		return baseLocation;
		
	}
}
