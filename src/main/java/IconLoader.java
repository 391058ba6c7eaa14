import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Status and service icons: one Image per name, from /name.png, or a blank placeholder.
 */
public class IconLoader {

    /** 0, 7 online; 3, 10 busy; 2, 4, 9 away; the rest offline. */
    public static final String[] statusNames = { "online", "offline", "away", "busy", "idle", "invisible",
            "unknown", "chat", "pending", "xa", "dnd" };

    private static final Hashtable icons = new Hashtable();

    public static synchronized Image loadIcon(String name) {
        Image icon = (Image) icons.get(name);
        if (icon == null) {
            try {
                icon = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                icon = Image.createImage(12, 12);
            }
            icons.put(name, icon);
        }
        return icon;
    }

    public static Image loadServiceIcon(byte serviceId) {
        return loadIcon("service" + serviceId);
    }
}
