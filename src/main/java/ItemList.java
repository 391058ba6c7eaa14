/*
 * Parses a list from a string: the first character, cast to a byte, gives the item count, and each
 * ValueItem parses from where the last one stopped; it returns the number of characters consumed.
 */
import java.util.Vector;

public class ItemList extends BaseParser {

    public Vector items;

    public ItemList() {
        items = new Vector();
    }

    public int parse(String stream) {
        int istream = 0;
        byte listSize  = (byte)stream.charAt(istream);          istream += 1;
        for(int k = 0; k < listSize; k++) {
            ValueItem item = new ValueItem();
            istream += item.parse(stream.substring(istream));
            items.addElement(item);
        }
        return istream;
    }    
}
