import javax.microedition.lcdui.Image;

/**
 * A row of the line manager. drawLine returns how far the form indexes of later rows move.
 */
public interface LineElement {

    int drawLine(Image image, String label, String text, String rightText, Image leftSmallImage, Image rightSmallImage, boolean detail);

    int getItemIndex();

    void shiftItemIndex(int delta);

    void accept(LineElement other);
}
