/**
 * The scrolled text page on the context's textLines, firstLine and visibleLines.
 */
public final class TextBox {
    GameCanvas2 canvas;

    public TextBox(GameCanvas2 canvas) {
        this.canvas = canvas;
    }
}
