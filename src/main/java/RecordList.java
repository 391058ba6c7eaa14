/*
 * Builds RecordItems from a string: it skips two characters, reads a short count from the next two
 * through NumberParser, then each item parses the rest in turn, advancing by what it consumed.
 */
import java.util.Vector;

public class RecordList { //Vektor Rekordow

    public Vector entries;

    public RecordList(String stream) throws Exception {
        entries = new Vector(); 
        int istream = 0;
        istream += 2;
        short listSize = NumberParser.parseShort(stream.substring(istream));    istream += 2;
        for (int i = 0; i < listSize; i++) {
            RecordItem item = new RecordItem();
            istream += item.parse(stream.substring(istream));
            this.entries.addElement(item);        
        }
    }
    
    public Vector getEntries() throws Exception {
        return entries;
    }
}
