import java.util.Vector;

/** A message shown in a window: its header text and its lines. */
public class Message {

    public final String id;

    /** 1 once a control has been shown in it. */
    public int state = 0;

    public String text;

    public Vector lines = new Vector();

    public Message(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
