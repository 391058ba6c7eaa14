import javax.microedition.lcdui.Command;

/**
 * A contact's command sent by the server: request is the JpcModel message type it sends for the
 * contact; level 1 shows on the screen, 2 in the Options list, 3 under the level-2 entry at
 * levelIndex.
 */
public class MenuCommand extends Command {

    public final int request;

    public final int level;

    public final int levelIndex;

    public MenuCommand(String label, int request, int level, int levelIndex) {
        super(label, Command.ITEM, level);
        this.request = request;
        this.level = level;
        this.levelIndex = levelIndex;
    }
}
