/*
 * Draws the menu and dialog screens of the game onto the shared GameContext. updateScreen is the
 * entry point: it switches on host.screenState and then host.subState, usually tiling the
 * background first and then calling one of the panel builders, which end by drawing the two
 * soft-key labels. All layout is fixed pixel arithmetic around a 176-wide design, and it uses
 * host.screenWidth and host.screenHeight only for centering and edge placement. Selection and
 * animation come from host fields (selectedOption, selectedChoice, selectedMenuItem, selectedTab,
 * animFrame), so changing those fields and redrawing is how a screen responds to input.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /**
     * Every draw call and every piece of screen state comes from this context; Dialog keeps no
     * other state, so one instance can redraw any screen at any time.
     */
    GameContext host;

    public Dialog(GameContext host) {
        this.host = host;
    }

    /**
     * Draws a 15×17 region of arrowImage at (x, y) and passes frame through as the last argument;
     * callers use 0 for one arrow of a pair and 8192 for the other.
     */
    public final void drawIcon(int x, int y, int frame) {
        this.host.drawRegion(this.host.graphics, this.host.arrowImage, x, y, 15, 17, 0, 0, frame);
    }

    /**
     * Builds a title band, a body panel and two side-by-side choice boxes, then highlights
     * whichever box host.selectedOption picks. It swaps the colour pairs and moves the arrow pair
     * onto that box.
     */
    public final void showWideDialog(String title, String leftText, String rightText) {
        this.host.fillColorRect(0, 48, 216, 34, -1304100864);
        this.host.fillColorRect(0, 82, 216, 64, 3089432);
        // Because >> binds looser than +, this is 48 + ((34 - fontHeight) >> 1); with fontHeight
        // 12 the title sits at y 59, centered in the 34-high band.
        this.host.drawOutlinedString(title, 999, 48 + (34 - this.host.fontHeight >> 1), 15269888, 16777215, Graphics.TOP | Graphics.LEFT);
        drawSeparator(2, 48, 172);
        drawSeparator(2, 81, 172);
        drawSeparator(2, 144, 172);
        int textColorA = 15269888;
        int textColorB = 16764490;
        int fillA = 4930592;
        int fillB = 11573854;
        int iconX = 15;
        // Option 0 keeps the bright pair on the left text and the dark pair on the right; any
        // other value swaps the pairs, so only the chosen box looks highlighted.
        if (this.host.selectedOption != 0) {
            fillA = 15269888;
            fillB = 16764490;
            textColorA = 4930592;
            textColorB = 11573854;
            // With screenWidth 176 this is 101, so the arrows straddle the right box that spans x
            // 111 to 151.
            iconX = this.host.screenWidth - 40 - 25 - 10;
        }
        this.host.setColor(0);
        this.host.fillRect(25, 102, 40, 28);
        this.host.fillRect(this.host.screenWidth - 40 - 25, 102, 40, 28);
        this.host.drawOutlinedString(leftText, 45, 116 - (this.host.fontHeight >> 1), textColorA, textColorB, Graphics.TOP | Graphics.HCENTER);
        this.host.drawOutlinedString(rightText, this.host.screenWidth - 40 - 25 + 20, 116 - (this.host.fontHeight >> 1), fillA, fillB, Graphics.TOP | Graphics.HCENTER);
        // The arrows sit at iconX and iconX + 44, plus a per-frame wobble from the offset tables.
        // With iconX 15 they land at 15 and 59, bracketing the left box at 25 to 65. animFrame
        // must stay a valid index into both tables.
        drawIcon(iconX + this.host.arrowOffsetsLeft[this.host.animFrame], 108, 0);
        drawIcon(iconX + 50 - 6 + this.host.arrowOffsetsRight[this.host.animFrame], 108, 8192);
        this.host.drawLeftSoftKey("\u786e\u5b9a");
        this.host.drawRightSoftKey("\u8fd4\u56de");
    }

    /**
     * Uses the same layout as showWideDialog, but the panels are 176 wide and host.selectedChoice
     * drives the highlight, so this dialog's selection is independent of selectedOption.
     */
    public final void showNarrowDialog(String title, String leftText, String rightText) {
        this.host.fillColorRect(0, 48, 176, 34, -1304100864);
        this.host.fillColorRect(0, 82, 176, 64, 3089432);
        this.host.drawOutlinedString(title, 999, 48 + (34 - this.host.fontHeight >> 1), 15269888, 16777215, Graphics.TOP | Graphics.LEFT);
        drawSeparator(2, 48, 172);
        drawSeparator(2, 81, 172);
        drawSeparator(2, 144, 172);
        int textColorA = 15269888;
        int textColorB = 16764490;
        int fillA = 4930592;
        int fillB = 11573854;
        int iconX = 15;
        if (this.host.selectedChoice != 0) {
            fillA = 15269888;
            fillB = 16764490;
            textColorA = 4930592;
            textColorB = 11573854;
            iconX = this.host.screenWidth - 40 - 25 - 10;
        }
        this.host.setColor(0);
        this.host.fillRect(25, 102, 40, 28);
        this.host.fillRect(this.host.screenWidth - 40 - 25, 102, 40, 28);
        this.host.drawOutlinedString(leftText, 45, 116 - (this.host.fontHeight >> 1), textColorA, textColorB, Graphics.TOP | Graphics.HCENTER);
        this.host.drawOutlinedString(rightText, this.host.screenWidth - 40 - 25 + 20, 116 - (this.host.fontHeight >> 1), fillA, fillB, Graphics.TOP | Graphics.HCENTER);
        drawIcon(iconX + this.host.arrowOffsetsLeft[this.host.animFrame], 108, 0);
        drawIcon(iconX + 50 - 6 + this.host.arrowOffsetsRight[this.host.animFrame], 108, 8192);
        this.host.drawLeftSoftKey("\u786e\u5b9a");
        this.host.drawRightSoftKey("\u8fd4\u56de");
    }

    /**
     * Draws a 90-high panel from y 48 with a black band across y 78 to 108, and centers text
     * horizontally on the screen. arrow adds one extra image at (55, 68).
     */
    public final void showMessageBox(String text, boolean arrow) {
        this.host.fillColorRect(0, 48, 176, 90, 6361344);
        this.host.setColor(0);
        this.host.fillRect(0, 78, 176, 30);
        drawSeparator(2, 48, 172);
        drawSeparator(2, 138, 172);
        if (arrow) {
            this.host.drawImage(null, 55, 68, 0);
        }
        // Vertical centering works as in the dialogs: with fontHeight 12 the text top is at 48 +
        // 39 = 87, inside the black band.
        this.host.drawOutlinedString(text, this.host.screenWidth >> 1, 48 + (90 - this.host.fontHeight >> 1), 8847360, 16764490, Graphics.TOP | Graphics.HCENTER);
        this.host.drawLeftSoftKey("\u786e\u5b9a");
        this.host.drawRightSoftKey("\u8fd4\u56de");
    }

    /**
     * Draws the wide dialog frame and three label rows, but fills in only the first row's value,
     * taken from host.levelValues[0], right after its label.
     */
    public final void showReadProgress() {
        this.host.fillColorRect(0, 48, 216, 34, -1304100864);
        this.host.fillColorRect(0, 82, 216, 64, 3089432);
        this.host.drawOutlinedString("\u8bfb\u53d6\u8fdb\u5ea6", 999, 48 + (34 - this.host.fontHeight >> 1), 15269888, 16777215, Graphics.TOP | Graphics.LEFT);
        drawSeparator(2, 48, 172);
        drawSeparator(2, 81, 172);
        drawSeparator(2, 144, 172);
        int[] barColors = {9895958, 16777215, 7492384, 16762218, 3289650, 10395294, 9533014, 2621440};
        // The block is centered vertically and then lifted 15; for example, with screenHeight 208
        // the result is (98 >> 1) - 15 = 34.
        int barY = (this.host.screenHeight - 110 >> 1) - 15;
        // With screenWidth 176 this gives 8 - 10 + 30 = 28, and labels start 6 further right.
        int fillOffset = (this.host.screenWidth - 160 >> 1) - 10 + 30;
        String[] labels = {"\u7b49\u7ea7\uff1a", "\u65f6\u95f4\uff1a", "\u5730\u70b9\uff1a"};
        // Rows are fontHeight + 2 apart: row 0 is at barY + 42, row 1 at this offset, and row 2
        // uses << 1 for twice the spacing.
        int rowOffset = 42 + (this.host.fontHeight + 2);
        this.host.drawOutlinedString(labels[0], fillOffset + 6, barY + 42, barColors[2], barColors[3], 0);
        this.host.drawOutlinedString(labels[1], fillOffset + 6, barY + rowOffset, barColors[2], barColors[3], 0);
        this.host.drawOutlinedString(labels[2], fillOffset + 6, barY + 42 + (this.host.fontHeight + 2 << 1), barColors[2], barColors[3], 0);
        for (int i = 0; i < 1; i++) {
            this.host.drawValue(fillOffset + 6 + this.host.textWidth(labels[0]), barY + 42, this.host.levelValues[0], Graphics.TOP | Graphics.LEFT);
        }
        this.host.drawLeftSoftKey("\u786e\u5b9a");
        this.host.drawRightSoftKey("\u8fd4\u56de");
    }

    /**
     * Tiles the background, draws a title band and a body panel, and then shows the slice of
     * host.textBox lines that fits between the separators.
     */
    public final void showListPage(String title) {
        int bgWidth = this.host.backgroundTile.getWidth(), bgHeight = this.host.backgroundTile.getHeight();
        int rows = this.host.screenHeight / bgHeight + 1, cols = this.host.screenWidth
                / bgWidth + 1;
        int i, j;
        for (i = 0; i < rows; ++i)
            for (j = 0; j < cols; ++j)
                this.host.drawImage(this.host.backgroundTile, j * bgWidth, i * bgHeight, Graphics.TOP | Graphics.LEFT);
        this.host.fillColorRect(0, 0, 176, 35, -1304100864);
        this.host.fillColorRect(0, 35, 176, 151, 3089432);
        this.host.drawOutlinedString(title, 999, 0 + (40 - this.host.fontHeight >> 1), 15269888, 16777215, Graphics.TOP | Graphics.LEFT);
        drawSeparator(2, 34, 172);
        drawSeparator(2, 155, 172);
        // This pair of arrows passes 8192 on the left and 0 on the right, the reverse of the
        // dialog arrows.
        drawIcon(15, 162, 8192);
        drawIcon(this.host.screenWidth - 15 - 16, 162, 0);
        TextBox list = this.host.textBox;
        int top = 43;
        int first = list.canvas.firstLine;
        // end is capped at textLineCount. For example, with firstLine 5, visibleLines 8 and 10
        // lines, end is 10 and five lines are drawn. firstLine must not exceed textLineCount.
        int end = list.canvas.firstLine + list.canvas.visibleLines >= list.canvas.textLineCount ? list.canvas.textLineCount
                : list.canvas.firstLine + list.canvas.visibleLines;
        // Shadow is turned off before the loop, so every line in this panel is drawn without it,
        // whatever state the canvas was left in.
        list.canvas.setTextShadow(false);
        for (i = first; i < end; ++i) {
            list.canvas.currentLine = list.canvas.textLines[i];
            list.canvas.setColor(16762218);
            // Each line is fontHeight + 2 below the previous one.
            list.canvas.drawString(list.canvas.currentLine, 10, top + (i - first) * (list.canvas.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
        this.host.drawLeftSoftKey("\u786e\u5b9a");
        this.host.drawRightSoftKey("\u8fd4\u56de");
    }

    /**
     * Dispatches on screenState and then subState. Any value without a case draws nothing, and
     * states -2 and 6/0 skip drawBackground, so whatever was last drawn remains underneath.
     */
    public final void updateScreen() {
        String[] tabLabels;
        switch (this.host.screenState) {
        case 0:
            this.drawBackground();
            this.showListPage("\u4efb\u52a1");
            this.host.drawLeftSoftKey("\u786e\u5b9a");
            this.host.drawRightSoftKey("\u8fd4\u56de");
            break;
        case 1:
            this.drawBackground();
            this.drawStatBar("\u547d", this.host.hero.lifeStats[1], this.host.hero.lifeStats[0], this.host.screenWidth, true, 16711680, 8716288,
                    this.host.screenWidth - 100 >> 1, 48);
            this.drawStatBar("\u6597", this.host.hero.battleStats[1], this.host.hero.battleStats[0], -this.host.screenWidth, true, 1678746,
                    873040, this.host.screenWidth - 100 >> 1, 96);
            this.host.drawLeftSoftKey("\u786e\u5b9a");
            this.host.drawRightSoftKey("\u8fd4\u56de");
            break;
        case 2:
            this.drawBackground();
            switch (this.host.subState) {
            case 0:
                // arrow is filled in the loop; offset holds each row's top, with row tops 36 apart
                // from y 50.
                int[] arrow = {12, 12, 12}, offset = {50, 86, 121 + 1};
                tabLabels = new String[]{"\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u8bf4\u660e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
                for (int i = 0; i < 3; i++) {
                    // Centers a label width of five font heights; for example, fontHeight 12 on a
                    // 176-wide screen gives 58.
                    arrow[i] = this.host.screenWidth - this.host.fontHeight * 5 >> 1;
                    // Unselected rows get the dark fill and dark text pair; the selected row gets
                    // the other fill and the bright pair.
                    if (i != this.host.selectedMenuItem) {
                        this.host.fillColorRect(0, 50 + i * 36, 176, 36, 3089432);
                        this.host.drawOutlinedString(tabLabels[i], 999, offset[i] + (36 - this.host.fontHeight >> 1), 4930592, 11573854, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.host.fillColorRect(0, 50 + i * 36, 176, 36, -1304100864);
                        this.host.drawOutlinedString(tabLabels[i], 999, offset[i] + (36 - this.host.fontHeight >> 1), 15269888, 16777215, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawSeparator(2, 50, 172);
                drawSeparator(2, 85, 172);
                drawSeparator(2, 121, 172);
                drawSeparator(2, 156, 172);
                // The arrows sit 30 left of the label start and 14 past its assumed
                // five-font-height width, at the selected row's top plus 11.
                drawIcon(arrow[this.host.selectedMenuItem] - 30 + this.host.arrowOffsetsLeft[this.host.animFrame], offset[this.host.selectedMenuItem] + 11, 0);
                drawIcon(arrow[this.host.selectedMenuItem] + this.host.fontHeight * 5 + 14 + this.host.arrowOffsetsRight[this.host.animFrame],
                        offset[this.host.selectedMenuItem] + 11, 8192);
                this.host.drawLeftSoftKey("\u786e\u5b9a");
                this.host.drawRightSoftKey("\u8fd4\u56de");
                break;
            case 1:
                this.showWideDialog("\u58f0\u97f3\u8bbe\u7f6e", "\u5f00", "\u5173");
                break;
            case 2:
                this.showListPage("\u6e38\u620f\u8bf4\u660e");
                break;
            }
            break;
        case 3:
            this.drawBackground();
            switch (this.host.subState) {
            case 0:
                this.showReadProgress();
                break;
            case 1:
                this.showWideDialog("\u662f\u5426\u8bfb\u53d6\uff1f", "\u662f", "\u5426");
                break;
            case 2:
                this.showMessageBox("\u7a7a\u5b58\u6863", false);
                break;
            }
            break;
        case 4:
            this.drawBackground();
            // Centers the panel horizontally and lifts it 20 above mid-screen.
            int px = (this.host.screenWidth >> 1), py = (this.host.screenHeight >> 1) - 20;

            GameContext.drawSprite(this.host.graphics, null, px - 66, py - 51, 16384);
            GameContext.drawSprite(this.host.graphics, null, px, py - 51, 20 + 160);
            this.host.drawImage(null, px, py, 20 + 4);
            GameContext.drawSprite(this.host.graphics, null, px, py, 8192);

            this.host.drawFrame(px - 50, py - 10, 24, 19, 0, null);
            for (int i = 0; i < 2; i++)
                this.host.drawFrame(px - 50 + (i + 1) * 24, py - 10, 24, 19, 1, null);
            this.host.drawRegion(this.host.graphics, null, px - 50 + 72, py - 10, 24, 19, 0, 0, 8192);
            this.host.drawOutlinedString(this.host.optionNames[this.host.selectedOption], 999, py - 8, 0, 16777215);

            // Eight cells are placed around the screen center. Each is enabled once hero.progress
            // reaches its threshold, so raising progress unlocks them in the order 1, 5, 9, 13,
            // 15, 17, 21.
            this.drawCell((this.host.screenWidth >> 1) - 66 - 31, 30, 0, this.host.hero.progress >= 1);
            this.drawCell((this.host.screenWidth >> 1) - 31, 40, 1, this.host.hero.progress >= 9);
            this.drawCell((this.host.screenWidth >> 1) + 66 - 31, 30, 2, this.host.hero.progress >= 13);
            this.drawCell((this.host.screenWidth >> 1) - 80 - 31, 105, 3, this.host.hero.progress >= 17);
            this.drawCell((this.host.screenWidth >> 1) + 80 - 31, 105, 4, this.host.hero.progress >= 5);
            this.drawCell((this.host.screenWidth >> 1) - 66 - 31, 176, 5, this.host.hero.progress >= 21);
            this.drawCell((this.host.screenWidth >> 1) - 31, 166, 6, this.host.hero.progress >= 1);
            this.drawCell((this.host.screenWidth >> 1) + 66 - 31, 176, 7, this.host.hero.progress >= 15);
            // Builds a 48-wide strip at x 55, 103, 151 and 199, using frame 0 for the first piece,
            // 2 for the last and 1 between.
            for (int i = 0; i < 4; i++) {
                if (i == 0)
                    this.host.drawFrame(55, 258, 48, 26, 0, null);
                else if (i == 3)
                    this.host.drawFrame(199, 258, 48, 26, 2, null);
                else
                    this.host.drawFrame(55 + i * 48, 258, 48, 26, 1, null);
            }
            this.host.drawFrame(12, 242, 58, 52, 0, null);

            this.host.drawRightSoftKey("\u8fd4\u56de");
            break;
        case 6:
            switch (this.host.subState) {
            case 0:
                this.showReadProgress();
                break;
            case 1:
                this.drawBackground();
                this.showWideDialog("\u662f\u5426\u5b58\u50a8\uff1f", "\u662f", "\u5426");
                break;
            case 2:
                this.drawBackground();
                this.showMessageBox("\u4f60\u5df2\u5b58\u50a8\u6210\u529f", true);
                break;
            }
            break;
        case -2:
            // Draws only this string, centered from font.stringWidth, with no background.
            String S = "\u8f7d\u5165\u4e2d";
            this.host.drawOutlinedString(S, this.host.screenWidth - this.host.font.stringWidth(S) >> 1, this.host.screenHeight - this.host.fontHeight >> 1, 0, 16777215);
            break;
        case -1:
            this.drawBackground();
            // Four 36-wide columns with alternating fills span px - 72 to px + 72.
            px = (this.host.screenWidth >> 1);
            py = 47;
            this.host.fillColorRect(px - 36 * 2, py, 36, 72, 3089432);
            this.host.fillColorRect(px - 36, py, 36, 72, -1304100864);
            this.host.fillColorRect(px, py, 36, 72, 3089432);
            this.host.fillColorRect(px + 36, py, 36, 72, -1304100864);
            // The x values are the column centers: with screenWidth 176 they are 34, 70, 106 and
            // 142, matching columns that start at 16, 52, 88 and 124.
            this.drawTab(0, (this.host.screenWidth - 36 >> 1) - 36, 72);
            this.drawTab(1, (this.host.screenWidth - 36 >> 1), 72);
            this.drawTab(2, (this.host.screenWidth - 36 >> 1) + 36, 72);
            this.drawTab(3, (this.host.screenWidth - 36 >> 1) + 36 * 2, 72);
            // The five dividers sit one pixel left of each column edge, from px - 72 to px + 72.
            this.host.drawImage(this.host.tabDividerImage, (this.host.screenWidth >> 1) - 36 * 2 - 1,
                    py - 5, 0);
            this.host.drawImage(this.host.tabDividerImage, (this.host.screenWidth >> 1) - 36 - 1,
                    py - 5, 0);
            this.host.drawImage(this.host.tabDividerImage, (this.host.screenWidth >> 1) - 1, py - 5,
                    0);
            this.host.drawImage(this.host.tabDividerImage, (this.host.screenWidth >> 1) + 36 - 1,
                    py - 5, 0);
            this.host.drawImage(this.host.tabDividerImage, (this.host.screenWidth >> 1) + 36 * 2 - 1,
                    py - 5, 0);

            this.host.drawLeftSoftKey("\u786e\u5b9a");
            this.host.drawRightSoftKey("\u8fd4\u56de");
        }
    }

    // Stretches the separator image over the given length
    public final void drawSeparator(int offset, int y, int length) {
        // Lengths under 72 draw nothing, because the two 36-wide end pieces would not fit.
        if (length < 72)
            return;
        // Draws a 36-wide left end at offset, a middle piece length - 72 wide, and a 36-wide right
        // end that stops at offset + length. For example, with length 172 the middle is 100 wide
        // and the right end starts at offset + 136.
        if (length < 211) {
            this.host.drawRegion(0, 0, 36, 2, offset, y, this.host.separatorImage);
            this.host.drawRegion(36, 0, length - 72, 2, offset + 36, y, this.host.separatorImage);
            this.host.drawRegion(175, 0, 36, 2, offset + length - 36, y, this.host.separatorImage);
        } else if (length == 211) {
            this.host.drawImage(this.host.separatorImage, offset, y, 0);
        } else {
            this.host.drawRegion(0, 0, 175, 2, offset, y, this.host.separatorImage);
            this.host.drawRegion(36, 0, length - 211, 2, offset + 175, y, this.host.separatorImage);
            this.host.drawRegion(175, 0, 36, 2, offset + length - 36, y, this.host.separatorImage);
        }
    }

    /**
     * Covers the screen with background tiles, then draws black bars at the top and bottom with a
     * separator on each.
     */
    public final void drawBackground() {
        // Each count has +1 to cover a partial tile, e.g. 176 / 32 + 1 = 6.
        int width=this.host.backgroundTile.getWidth(),height=this.host.backgroundTile.getHeight(),rows=this.host.screenHeight/height+1,cols=this.host.screenWidth
				/width+1;
		for(int i=0;i<rows;i++){
			for(int j=0;j<cols;j++){
				this.host.drawImage(this.host.backgroundTile,j*width,i*height, Graphics.TOP | Graphics.LEFT);
			}
		}
        // The 18-high top bar carries its separator at y 16, and the 46-high bottom bar carries
        // one on its top edge. Both separators span screenWidth, so they are skipped if the screen
        // is narrower than 72.
        this.host.setColor(0);
        this.host.fillRect(0, 0, this.host.screenWidth, 18);
        drawSeparator(0, 16, this.host.screenWidth);
        this.host.fillRect(0, this.host.screenHeight - 46, this.host.screenWidth, 46);
        drawSeparator(0, this.host.screenHeight - 46, this.host.screenWidth);
    }

    /**
     * Draws tab label tabIndex centered on centerX, white by default. tabIndex must be between 0
     * and 3.
     */
    private void drawTab(int tabIndex, int centerX, int y) {
        String[] tabLabels = {"\u4efb\u52a1", "\u72b6\u6001", "\u7cfb\u7edf", "\u8bfb\u53d6"};
        this.host.setColor(0xFFFFFF);
        // Only the tab matching host.selectedTab gets an arrow frame at y 92, and only it changes
        // the colour used by the drawString below.
        if (tabIndex == this.host.selectedTab) {
            this.host.drawFrame(centerX - 8, 92, 16, 17, 1, this.host.arrowImage); // draw arrow
            // if selected

            this.host.setColor(0xFFEA00); // highlight color
        }
        this.host.drawString(tabLabels[tabIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a labelled bar with a filled fraction and the digits current/max. A positive barWidth
     * picks one background colour and a negative one picks the other, while its absolute value
     * sets the width.
     */
    private void drawStatBar(String label, int current, int max, int barWidth, boolean isPlayer, int endColor,
                             int startColor, int x, int y) {
        int numberWidth = 0;

        int maxWidth = 73;

        // Background for bar
        int bgColor = (barWidth > 0 ? 0xB2000000 : 0xB2450000);
        // updateScreen passes screenWidth and -screenWidth, so both backgrounds are full-width but
        // differ in colour.
        this.host.fillColorRect(0, y - 4, Math.abs(barWidth), 48, bgColor);

        this.host.drawImage(this.host.statBarImage, x, y + 11, 0);
        int barX = x + 6 + this.host.textWidth(label) + 10;
        int barStartY = y + 15;
        this.host.setColor(startColor);
        this.host.fillRect(barX, barStartY + 12, maxWidth, 3);
        this.host.setColor(endColor);
        // The fill is current * 73 / max, using integer division; for example, 50 of 100 gives 36
        // pixels. Because max is a divisor, callers pass a nonzero max.
        this.host.fillRect(barX, barStartY + 12, current * maxWidth / max, 3);
        if (label.equals("\u7ecf\u9a8c")) {
            x -= 2;
            y++;
        }
        if (label.equals("\u7b49\u7ea7")) {
            x += 3;
            this.host.drawOutlinedString(label, x, y + 5, 0x4C2300, 0xFF983B);
        } else {
            x += 4;
            this.host.drawOutlinedString(label, x, y + 12, 0x4C2300, 0xFF983B);
        }
        // The number starts 13 pixels past the label. drawNumber returns its drawn width, and that
        // width places the symbol 1 pixel later and max 6 pixels after the symbol.
        x = x + this.host.textWidth(label) + 13;

        numberWidth = this.host.drawNumber(this.host.digitImage, current, x, y + 5, 8, 12);

        // A max of -1 leaves out the symbol and the second number, so only current is printed.
        if (max != -1) {
            x = x + numberWidth + 1;
            this.host.drawRegion(11, 0, 5, 11, x, y + 5, this.host.symbolImage);
            x = x + 6;
            this.host.drawNumber(this.host.digitImage, max, x, y + 5, 8, 12);
        }

        // Only this label, and only when current is 30, gets an extra red note placed just after
        // the digits.
        if (label.equals("\u7b49\u7ea7")) {
            if (current == 30) {
                this.host.setColor(0xFF0000);
                this.host.drawString("(\u6ee1\u7ea7)", x + (numberWidth + 2), y + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a cell image at (x, y) and adds a marker frame when index equals host.selectedOption.
     * It then copies the region described by host.cellFrames[index] and overlays a further image
     * when enabled is false.
     */
    private void drawCell(int x, int y, int index, boolean enabled) {
        this.host.drawImage(null, x, y, Graphics.TOP | Graphics.LEFT);
        if (index == this.host.selectedOption) {
            this.host.drawFrame(x + 31 - 5, y - 8, 11, 11, 1, this.host.markerImage);
            this.host.drawImage(null, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // Each cellFrames row supplies four region values followed by an x and y offset from the
        // cell's corner.
        this.host.drawRegion(this.host.cellFrames[index][0], this.host.cellFrames[index][1], this.host.cellFrames[index][2], this.host.cellFrames[index][3],
                x + this.host.cellFrames[index][4], y + this.host.cellFrames[index][5], null);
        if (!enabled)
            this.host.drawImage(null, x + 21, y + 14, Graphics.TOP | Graphics.LEFT);
    }
}
