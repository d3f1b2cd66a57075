/**
 * The main menu's entries, one a line in /text/menu.txt.
 */
public final class MenuLabels {
    /**
     * Read once, when the class first initialises, one entry per line.
     */
    static final String[] items = GameContext.loadLines("/text/menu.txt");
}
