/** A record is a list of values. */
public class RecordItem extends ItemList {
}
