/*
 * startApp does its setup only while ui is null, so a resume does not repeat it. It copies Config
 * values into static fields that the rest of the code reads through static getters. It then
 * measures the screen and derives row sizes from the medium system font. Next it builds the link,
 * the model, the UI and the PlayerSink, in that order, and only then requests login. destroyApp
 * marks state 4 and, only if setup ran, sends stop and disconnects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: reads the settings, creates the link, the model, the screens and the audio side, and
 * logs in with the configured user.
 */
public class FringMidlet extends MIDlet {

    /** States: 0 started, 1 logging in, 2 logged in, 3 in a call, 4 exiting. */
    private static int state = 0;

    /**
     * These public statics keep their defaults until startApp copies the configured values into
     * them.
     */
    public static boolean skipEndTone = false;
    public static boolean useCommitHoldingPeriod = false;
    public static String platformVersion = "";
    /** True while a call is the active session. */
    public static boolean isBusy = false;
    public static boolean pttMode = true;

    /**
     * Starts released, so FocusHandler sends no talk release before the first press.
     */
    private static boolean pttReleased = true;
    private static int language = 0;
    private static boolean customItems = true;
    private static int screenMode = 2;
    private static PlayerSink playerSink;
    /**
     * Both fonts are created when the class loads, before any setting is read.
     */
    private static final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font focusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public int lineHeight;
    public int screenWidth;
    public int screenHeight;
    public int titleHeight;
    public int itemHeight;
    public int contentWidth;
    public int extraHeight;

    private Config config;
    private ServerLink link;
    private JpcModel model;
    private UiManager ui;

    protected void startApp() {
        if (ui != null) {
            return;
        }
        config = new Config(this);
        // Log output goes to System.out only when the Log property is "true".
        if (config.log) {
            Logger.defaultLogger.output = System.out;
        }
        pttMode = config.pttMode;
        skipEndTone = config.skipEndTone;
        useCommitHoldingPeriod = config.commitHoldingPeriod;
        platformVersion = config.platformVersion;
        language = config.language;
        customItems = config.customItems;
        screenMode = config.screenMode;

        // This canvas is never shown; it is created only to ask the screen size.
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        lineHeight = normalFont.getHeight();
        // Example: a 16-pixel font gives itemHeight 18 and titleHeight 40. A 240-pixel screen
        // gives contentWidth 236.
        itemHeight = lineHeight + getLinePadding();
        titleHeight = 2 * lineHeight + 8;
        contentWidth = screenWidth - getScrollbarWidth();
        extraHeight = lineHeight;

        link = new ServerLink(config.host, config.port);
        model = new JpcModel();
        // The model is bound to the link before the UI and the sink receive them.
        model.init(link);
        ui = new UiManager(this, Display.getDisplay(this), model, link, config);
        // Until this line, isSessionActive and isSendingAudio return false because playerSink is
        // null.
        playerSink = new PlayerSink(link, model);
        // State 1 is set before login is requested, so a fast reply finds the logging-in state.
        state = 1;
        ui.showStatus("Connecting...");
        model.requestLogin(config.user, config.password);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        state = 4;
        // model is null when startApp never ran; the link is then skipped too.
        if (model != null) {
            model.sendStop();
            link.disconnect();
        }
    }

    public void exit() {
        // A MIDlet that calls notifyDestroyed gets no destroyApp from the platform, so the cleanup
        // runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

    public static PlayerSink getPlayerSink() {
        return playerSink;
    }

    public static int getState() {
        return state;
    }

    /**
     * Package-private, so only classes in this package move the state.
     */
    static void setState(int newState) {
        state = newState;
    }

    public static boolean isSessionActive() {
        return playerSink != null && playerSink.isActive();
    }

    public static void setPttReleased(boolean released) {
        pttReleased = released;
    }

    public static boolean isPttReleased() {
        return pttReleased;
    }

    public static boolean isSendingAudio() {
        return playerSink != null && playerSink.isSendingAudio();
    }

    public static int getLineMargin() {
        return 4;
    }

    public static Font getFont() {
        return normalFont;
    }

    public static int getMaxLineChars() {
        return 40;
    }

    /** 2 is a right-to-left language. */
    public static int getLanguage() {
        return language;
    }

    public static int getLinePadding() {
        return 2;
    }

    public static boolean isCustomItemSupported() {
        return customItems;
    }

    public static Font getNormalFont() {
        return normalFont;
    }

    public static Font getFocusFont() {
        return focusFont;
    }

    public static int getScrollbarWidth() {
        return 4;
    }

    public static int getScreenMode() {
        return screenMode;
    }
}
