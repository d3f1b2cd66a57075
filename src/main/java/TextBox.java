/**
 * The scrolled text page on the context's textLines, firstLine and visibleLines.
 */
public final class TextBox {
    GameContext canvas;

    public TextBox(GameContext canvas) {
        this.canvas = canvas;
    }

    /** Opens a text page of the data files, wrapped to the 176-pixel page band less its margins. */
    public final void open(String path) {
        StringBuffer text = new StringBuffer();
        String[] lines = GameContext.loadLines(path);
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        // 156 is the 176-pixel band less 20 pixels of margins; trim drops the trailing newline.
        canvas.wrapText(text.toString().trim(), 156);
    }

    /** Moves the page by lines, keeping the last page full. */
    public final void scroll(int lines) {
        // Example: 30 lines with 8 visible gives last 22; fewer lines than visible gives 0.
        int last = Math.max(0, canvas.textLineCount - canvas.visibleLines);
        // firstLine is clamped to 0..last whatever the scroll amount.
        canvas.firstLine = Math.max(0, Math.min(last, canvas.firstLine + lines));
    }
}
