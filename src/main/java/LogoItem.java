import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoItem extends CustomItem
{
  private final Display display;
  private boolean initialized = false;
  private boolean focused = false;
  private Image image;

  public LogoItem(Display display)
  {
    super("");

    this.display = display;
  }

  public void refresh(int cause)
  {
    invalidate();
  }

  /**
   * The first traversal takes focus and reports the whole item as visible. The next one returns
   * false so focus moves on, and traverseOut re-arms this.
   */
  public boolean traverse(int dir, int width, int height, int[] visRect_inout)
  {
    if (!focused)
    {
      focused = true;
      visRect_inout[0] = 0;
      visRect_inout[1] = 0;
      visRect_inout[2] = width;
      visRect_inout[3] = height;

      return true;
    }

    return false;
  }

  public void traverseOut()
  {
    focused = false;
  }

  private void initialize()
  {
    image = IconLoader.loadIcon("logo");
    initialized = true;
  }

  /**
   * The size is fixed at 176 by 118 whatever space the form offers.
   */
  public int getMinContentHeight()
  {
    if (!initialized)
      initialize();

    return 118;
  }

  public int getMinContentWidth()
  {
    return 176;
  }

  public int getPrefContentHeight(int width)
  {
    return getMinContentHeight();
  }

  public int getPrefContentWidth(int height)
  {
    return getMinContentWidth();
  }

  public void paint(Graphics graphics, int width, int height)
  {
    // Draws nothing while no image is set.
    if (image != null)
      graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void keyPressed(int keyCode)
  {
    Logger.defaultLogger.log("UIcn keyPressed keyCode=" +
                             keyCode,
                             524288);

  }
}
