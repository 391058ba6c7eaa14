/*
 * Every setting is read once, in the constructor, from the MIDlet's application properties. A
 * value is trimmed when present; a default is used when the key is absent. Numeric keys go through
 * Integer.parseInt, so a non-numeric value makes construction throw NumberFormatException. The
 * comma-separated Services list is packed into one char per id, so findServiceIndex is a single
 * indexOf.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The settings, read from the JAD: server, account and the phone's switches.
 */
public class Config {

    public final String host;
    public final int port;
    public final String user;
    public final String password;
    public final String nick;
    public final String dialPrefix;
    public final boolean pttMode;
    public final boolean skipEndTone;
    public final boolean commitHoldingPeriod;
    public final String platformVersion;
    public final int language;
    public final boolean customItems;
    public final int screenMode;
    public final boolean log;
    /** The ids of the services the phone knows, one char each. */
    private final String services;

    public Config(MIDlet midlet) {
        host = get(midlet, "ServerHost", "127.0.0.1");
        port = Integer.parseInt(get(midlet, "ServerPort", "7070"));
        user = get(midlet, "userID", "");
        password = get(midlet, "Password", "");
        // The nick falls back to the user id.
        nick = get(midlet, "Nick", user);
        dialPrefix = get(midlet, "DialPrefix", "");
        // Only the exact text "true" turns a switch on; "TRUE" or "yes" counts as false.
        pttMode = get(midlet, "PttMode", "true").equals("true");
        skipEndTone = get(midlet, "SkipEndTone", "false").equals("true");
        commitHoldingPeriod = get(midlet, "CommitHoldingPeriod", "false").equals("true");
        // String.valueOf turns a missing platform property into the text "null" instead of a null
        // field.
        platformVersion = get(midlet, "PlatformVersion", String.valueOf(System.getProperty("microedition.platform")));
        language = Integer.parseInt(get(midlet, "Language", "0"));
        customItems = get(midlet, "CustomItems", "true").equals("true");
        screenMode = Integer.parseInt(get(midlet, "ScreenMode", "2"));
        log = get(midlet, "Log", "false").equals("true");
        StringBuffer ids = new StringBuffer();
        String list = get(midlet, "Services", "");
        // Example: "9, 12" gives chars 9 and 12. An empty list gives no services, and an empty
        // entry such as "1,,2" makes parseInt throw.
        for (int start = 0; start < list.length();) {
            int end = list.indexOf(',', start);
            end = end < 0 ? list.length() : end;
            ids.append((char) Integer.parseInt(list.substring(start, end).trim()));
            start = end + 1;
        }
        services = ids.toString();
    }

    private static String get(MIDlet midlet, String key, String fallback) {
        String value = midlet.getAppProperty(key);
        return value == null ? fallback : value.trim();
    }

    /** The index of the service among the known ones, or -1. */
    public int findServiceIndex(String serviceId) {
        // Only the id's first char is compared. With Services "9,12", an id whose first char is 12
        // gives 1, and a null or empty id gives -1.
        return serviceId == null || serviceId.length() == 0 ? -1 : services.indexOf(serviceId.charAt(0));
    }
}
