/**
 * One tagged value whose payload is a prefixed string.
 */
public class ValueItem extends BaseParser {

    public TaggedValue value;

    public ValueItem() {
        value = new TaggedValue();
        value.payload = new PrefixedString();
    }

    public int parse(String stream) {
        return value.decode(stream);
    }
}
