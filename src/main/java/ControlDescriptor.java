/**
 * A decoded server control: its type (0 text, 1 editable text) and its value.
 */
public class ControlDescriptor {

    public byte type;

    public BaseParser item;
}
