/** The parameters of a call. */
public class CallInfo {

    public String from;

    public String number;

    public String displayName;
}
