/*
 * Declares what a UI host offers screens: the display, the JpcModel request queue, the ServerLink
 * and other screens, plus passive services for alerts, state, lists, chat views and screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public interface UiHost {

	// Core
	Display getDisplay();

	/**
	 * JpcModel turns each send call into a queued message that its mainLoop later runs against the
	 * ServerLink.
	 */
	JpcModel getModel();

	ServerLink getNetwork();

	CommandSet getContacts();

	TextFieldHolder getCanvas();

	CommandSet getMidletScreen();

	Form getForm();

	// Passive UI-Services
	void showAlert(short type, boolean showImage, String title, String msg);

	void setState(short state, int value);

	void showList(short type, int foreground, Vector strs);

	Config getConfig();

	boolean isReady();

	boolean isConnected();

	void showChatView(boolean isBuddy, String nick, String phoneNumber, String status, byte[] messages, Vector sendMsgBounds, int n3, int n4, Image avatar);

	void showScreen(String title, Displayable screen);

}
