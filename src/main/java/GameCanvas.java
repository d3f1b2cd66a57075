/*
 * Drives a full-screen MIDP game. run builds the shared GameContext, its Renderer, KeyState and
 * GameThread, then loops every 100 ms: it pushes canvas size changes into the context and forces a
 * synchronous repaint whenever the context asks for one. paint reads everything through
 * renderer.game and picks the screen to draw from game.state. It layers transition effects, a
 * pause overlay and frame counting on top, and for wave effects it briefly redirects the context's
 * Graphics into an offscreen snapshot. The key and pointer callbacks turn device codes into
 * numbered slots of the context's keysHeld and keysPressed arrays, and shutdown stops sound and
 * ends the loop, after which the MIDlet exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is both the Canvas the display shows and the Runnable whose run method is the outer
 * loop. Its game fields stay null until run fills them, so paint and the key handlers check
 * renderer and keyHandler for null.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * run uses it for the per-pass delay and for the final Exit call.
     */
    MainMIDlet midlet = null;

    /**
     * run makes this canvas current on it before painting the first frame.
     */
    Display display;

    /**
     * Created in run. While it is null, paint draws nothing and showNotify/hideNotify skip their
     * repaint. Its game field is set to the same GameContext that the key handler and ticker use.
     */
    Renderer renderer = null;

    /**
     * Started by run only after the key state exists, because its constructor takes the canvas,
     * the context and the key state.
     */
    GameThread ticker = null;

    /**
     * Holds the state shared by drawing, input and the ticker; run compares its screenWidth and
     * screenHeight against the canvas size on every pass.
     */
    private GameContext gameContext = null;

    /**
     * Built in run after the first frame is painted; until then key and pointer events change only
     * lastKey.
     */
    KeyState keyHandler = null;

    /**
     * Loop condition for run. Only shutdown clears it, and the loop then finishes its current
     * delay before calling Exit.
     */
    private boolean running = true;

    boolean ready = false;

    /**
     * run overwrites this with 100 on every pass before handing it to midlet.delay, so the initial
     * value is never used as a delay.
     */
    private int frameDelay = 60;

    /**
     * Only stores the display and MIDlet; the game objects are created later in run, on whichever
     * thread runs it. setFullScreenMode(true) asks for the whole screen, so the getWidth/getHeight
     * values that run polls cover the full display.
     */
    public GameCanvas(MainMIDlet g, Display d) {
	display = d;
	midlet = g;

	setFullScreenMode(true);
    }

    // PAINT ----------------------------------------------------------------
    protected final void paint(Graphics graphics) {
	// Does nothing until run has created the renderer. The field is copied into a local so that
	// one paint call works with one renderer throughout.
	if (renderer != null) {
	    Renderer renderer2 = renderer;

	    // painting stays true for the whole frame and goes back to false after the frame counting
	    // at the end.
	    renderer2.game.painting = true;
	    if (renderer2.game != null) {
		{
		    // Every drawing helper on the context draws through this field, so it is pointed at
		    // the Graphics of this paint call. The HUD code below swaps it for a snapshot's
		    // Graphics and then puts it back.
		    renderer2.game.graphics = graphics;

		    // The clip is reset to the full screen only after something has marked it dirty.
		    // Clearing the flag means the next frame skips this reset unless it is marked again.
		    if (renderer2.game.clipDirty) {
			graphics
				.setClip(0, 0, renderer2.game.screenWidth,
					renderer2.game.screenHeight);
		    }
		    renderer2.game.clipDirty = false;
		    graphics.setFont(renderer2.game.font);
		    // Screen shake: the drawing origin moves up 5 px on odd ticks and stays put on even
		    // ones. For example, tick 7 gives translate(0, -5) and tick 8 gives translate(0, 0).
		    if (renderer2.game.effects[3]) {
			renderer2.game.graphics.translate(0, -(renderer2.game.tick % 2)
				* 5);
		    }
		    // Runs once per frame, before any state-specific drawing.
		    renderer2.game.beginFrame();
		    // Each state value draws its own screen. A state without a case draws nothing here but
		    // still gets the pause overlay and frame counting below.
		    switch (renderer2.game.state) {
		    case 0: {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, renderer2.game.screenWidth, renderer2.game.screenHeight);
			break;
		    }
		    case 100: {
			// Menu screens: the white clear covers the whole screen, then menuState chooses the
			// page, and any popup is drawn on top of the chosen page.
			MenuController menuScreen = renderer2.game.menu;
			menuScreen.game.setColor(0xffffff);
			menuScreen.game.fillRect(0, 0, menuScreen.game.screenWidth, menuScreen.game.screenHeight);
			if (menuScreen.game.menuState == 0) {
			    menuScreen.game.drawImage(menuScreen.game.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			    // (screenWidth - 154) >> 1 centres the 154 px separator, giving 43 on a 240 px
			    // screen. The label row sits between separators at y 176 and 202.
			    menuScreen.game.panels.drawSeparator(menuScreen.game.screenWidth - 154 >> 1, 176, 154);

			    // The label's y is 190 minus half the font height minus 2, which is 180 for a 16
			    // px font.
			    menuScreen.game.drawOutlinedString(MenuLabels.items[menuScreen.game.menuSelection],
				    999, 190
					    - (menuScreen.game.fontHeight >> 1) - 2, 0x4b2200,
				    0xffd88c);

			    menuScreen.game.panels.drawSeparator(menuScreen.game.screenWidth - 154 >> 1, 202, 154);

			    // The two icons sit either side of a 90 px gap centred on the screen. On a 240 px
			    // screen the left one is at 59 (75 minus its 16 px) and the right one at 165.
			    menuScreen.game.panels.drawIcon((menuScreen.game.screenWidth - 90 >> 1) - 16, 182,
				    0);

			    menuScreen.game.panels.drawIcon(menuScreen.game.screenWidth + 90 >> 1, 182, 8192);
			} else if (menuScreen.game.menuState == 10) {
			    // Split slide: each row l is cut at column r. The left part is drawn offset by
			    // -slideOffset on both axes and the right part by +slideOffset, so the two halves
			    // move apart along a diagonal seam.
			    int width = menuScreen.game.screenWidth;
			    int height = menuScreen.game.screenHeight;

			    for (int l = 0; l < height; l++) {
				// On a 240x320 screen, (height - width) >> 1 is 40. Rows above 40 keep the whole
				// row on the left (r = 240), rows past 280 put it all on the right (r = 0), and
				// row 100 is cut at r = 180. On a landscape 320x240 screen, r = 280 - l.
				int r = 0;
				if (width > height) {
				    r = width - ((width - height) / 2) - l;
				} else if (l < (height - width >> 1)) {
				    r = width;
				} else if (l > height - (height - width >> 1)) {
				    r = 0;
				} else {
				    r = width - (l - (height - width >> 1));
				}

				menuScreen.game.drawRegion(0, l, r, 1,
					0 - menuScreen.game.slideOffset, l
						+ 0 - menuScreen.game.slideOffset, null);

				menuScreen.game.drawRegion(r, l, width - r, 1,
					(0) + menuScreen.game.slideOffset + r, l
						+ (0) + menuScreen.game.slideOffset, null);
			    }
			} else if (menuScreen.game.menuState == 100) {
			    // Save/load page: saveStep 0 shows progress, 1 shows the confirmation chosen by
			    // menuSelection (1 or 2), and 2 shows the result. saveSucceeded only matters for
			    // selection 1; selection 2 always gets the same message at step 2. Other
			    // selections draw only the background.
			    menuScreen.game.panels.drawBackground();
			    switch (menuScreen.game.saveStep) {
			    case 0: {
				menuScreen.game.panels.showReadProgress();
				break;
			    }
			    case 1: {
				if (menuScreen.game.menuSelection == 1) {
				    menuScreen.game.panels.showWideDialog("是否存储？", "是", "否");
				} else if (menuScreen.game.menuSelection == 2) {
				    menuScreen.game.panels.showWideDialog("是否读取？", "是", "否");
				}
				break;
			    }
			    case 2: {
				if (menuScreen.game.menuSelection == 1) {
				    if (menuScreen.game.saveSucceeded) {
					menuScreen.game.panels.showMessageBox("你已存储成功", true);
				    } else {
					menuScreen.game.panels.showMessageBox("此时无法存储！", false);
				    }
				} else if (menuScreen.game.menuSelection == 2) {
				    menuScreen.game.panels.showMessageBox("空存档", false);
				}
				break;
			    }
			    }
			} else if (menuScreen.game.menuState == 200) {
			    // Pages 200, 300 and 400 each draw the background plus one fixed dialog or list
			    // page.
			    menuScreen.game.panels.drawBackground();
			    menuScreen.game.panels.showWideDialog("声音设置", "开", "关");
			} else if (menuScreen.game.menuState == 300) {
			    menuScreen.game.panels.drawBackground();
			    menuScreen.game.panels.showListPage("游戏说明");
			} else if (menuScreen.game.menuState == 400) {
			    menuScreen.game.panels.drawBackground();
			    menuScreen.game.panels.showListPage("关于我们");
			} else if (menuScreen.game.menuState == 800) {
			    menuScreen.game.setColor(0x0);
			    menuScreen.game.fillRect(0, 0, menuScreen.game.screenWidth, menuScreen.game.screenHeight);
			    // The logo is centred vertically at (screenHeight - logoHeight) >> 1, which is 110
			    // for a 100 px logo on a 320 px screen. The prompt sits 45 px above the bottom,
			    // and the two key images sit 30 px above it, 10 px in from each side.
			    menuScreen.game.drawImage(menuScreen.game.logoImage, menuScreen.game.screenWidth >> 1, menuScreen.game.screenHeight
				    - menuScreen.game.logoImage.getHeight() >> 1,
				    Graphics.TOP | Graphics.HCENTER);
			    menuScreen.game.drawImage(menuScreen.game.promptImage, menuScreen.game.screenWidth >> 1, menuScreen.game.screenHeight - 45,
				    Graphics.TOP | Graphics.HCENTER);
			    menuScreen.game.drawImage(menuScreen.game.leftKeyImage, 10, menuScreen.game.screenHeight - 30,
				    Graphics.TOP | Graphics.LEFT);
			    menuScreen.game.drawImage(menuScreen.game.rightKeyImage, menuScreen.game.screenWidth - 10 - menuScreen.game.rightKeyImage.getWidth(),
				    menuScreen.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
			} else if (menuScreen.game.menuState == 1000) {
			    // Until all three ending images exist, this break leaves the whole state-100 case,
			    // so no popup is drawn either.
			    if (menuScreen.game.endingImage == null || menuScreen.game.endingLeftImage == null
				    || menuScreen.game.endingRightImage == null) {
				break;
			    }
			    menuScreen.game.setColor(0x0);
			    menuScreen.game.fillRect(0, 0, menuScreen.game.screenWidth, menuScreen.game.screenHeight);
			    menuScreen.game.drawImage(menuScreen.game.endingImage, menuScreen.game.screenWidth >> 1, (0) + 10,
				    Graphics.TOP | Graphics.HCENTER);
			    menuScreen.game.drawImage(menuScreen.game.promptImage, menuScreen.game.screenWidth >> 1, menuScreen.game.screenHeight - 40,
				    Graphics.TOP | Graphics.HCENTER);
			    menuScreen.game.drawImage(menuScreen.game.endingLeftImage, 10, menuScreen.game.screenHeight - 30,
				    Graphics.TOP | Graphics.LEFT);
			    menuScreen.game.drawImage(menuScreen.game.endingRightImage, menuScreen.game.screenWidth - menuScreen.game.endingRightImage.getWidth() - 10,
				    menuScreen.game.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
			}
			// The popup is 80 px tall for one or two lines, otherwise (lines + 2) * (fontHeight +
			// 1); 4 lines with a 16 px font give 102. The side margin is popupMargin - 4, capped
			// at 20. The box spans the screen minus that margin on both sides and is centred
			// vertically.
			if (menuScreen.game.popupVisible) {
			    String text[] = menuScreen.game.popupLines;
			    int text_h = 80;
			    int str_band = 0;

			    if (text.length >= 3) {
				text_h = (text.length + 2)
					* (menuScreen.game.fontHeight + 1);
			    }

			    str_band = Math.min(20, (menuScreen.game.popupMargin - 4));
			    // The panel is drawn from the context's popup bounds either way, but the text and
			    // cursor are drawn only when setPopupBounds returns true.
			    boolean flag = menuScreen.game.setPopupBounds(str_band,
				    menuScreen.game.screenHeight - text_h >> 1,
				    menuScreen.game.screenWidth - (str_band << 1), text_h,
				    true);

			    menuScreen.game.drawPanel(menuScreen.game.popupX, menuScreen.game.popupY,
				    menuScreen.game.popupWidth, menuScreen.game.popupHeight, 0x82623c,
				    0xc4ac88, 0, false, 4, 4);
			    if (flag) {
				menuScreen.game.setColor(0);
				int start_y = 0;

				// The text block is centred on the screen, not on the box. One line sits at
				// (screenHeight - fontHeight) >> 1; more lines are spaced fontHeight + 1 apart.
				// For example, 4 lines of 16 px on a 320 px screen start at (320 - 68) >> 1 = 126.
				if (text.length == 1) {
				    start_y = menuScreen.game.screenHeight - menuScreen.game.fontHeight >> 1;
				} else {

				    start_y = (menuScreen.game.screenHeight - (menuScreen.game.fontHeight + 1)
					    * text.length >> 1);
				}

				// popupAlign 0 centres each line on the screen, while 1 and 2 anchor each line's
				// left or right edge at popupTextX. Any other value draws no text.
				if (menuScreen.game.popupAlign == 0) {
				    for (int i = 0; i < text.length; i++) {

					menuScreen.game
						.drawString(
							text[i],
							menuScreen.game.screenWidth >> 1,
							start_y + (menuScreen.game.fontHeight + 1)
								* i,
							Graphics.TOP | Graphics.HCENTER);
				    }
				} else if (menuScreen.game.popupAlign == 1) {
				    for (int i = 0; i < text.length; i++) {

					menuScreen.game
						.drawString(
							text[i],
							menuScreen.game.popupTextX,
							start_y + (menuScreen.game.fontHeight + 1)
								* i,
							Graphics.TOP | Graphics.LEFT);
				    }
				} else if (menuScreen.game.popupAlign == 2) {

				    for (int i = 0; i < text.length; i++) {

					menuScreen.game
						.drawString(
							text[i],
							menuScreen.game.popupTextX,
							start_y + (menuScreen.game.fontHeight + 1)
								* i,
							Graphics.TOP | Graphics.RIGHT);
				    }
				}
				// Popup types 1, 4 and 7 add a cursor on the first text row, placed just after a
				// centred reference text. For type 1 that text is the first popup line, so x =
				// (screenWidth - w) / 2 + w is that line's right end.
				if (menuScreen.game.popupType == 1
					|| menuScreen.game.popupType == 4
					|| menuScreen.game.popupType == 7) {

				    int cursor_x = 0;
				    int cursor_y = start_y;
				    if (menuScreen.game.popupType == 1) {

					cursor_x = (menuScreen.game.screenWidth - menuScreen.game.font
						.stringWidth(menuScreen.game.popupLines[0]) >> 1)
						+ menuScreen.game.font
							.stringWidth(menuScreen.game.popupLines[0]);

				    } else if (menuScreen.game.popupType == 4) {

					// The centring width is measured with the trailing spaces and the offset
					// without them, so the cursor lands in the padding right after the text.
					cursor_x = (menuScreen.game.screenWidth - menuScreen.game.font
						.stringWidth("按此配方继续炼制    ") >> 1)
						+ menuScreen.game.font
							.stringWidth("按此配方继续炼制");
				    } else if (menuScreen.game.popupType == 7) {

					cursor_x = (menuScreen.game.screenWidth - menuScreen.game.font
						.stringWidth("购买数量") >> 1)
						+ menuScreen.game.font
							.stringWidth("购买数量");
				    }
				    // The same 9x13 cell from icons[11] is drawn twice, 9 px apart, making an 18
				    // px wide cursor.
				    menuScreen.game.drawFrame(menuScreen.game.icons[11],
					    0, cursor_x, cursor_y, 9, 13);

				    menuScreen.game.drawFrame(menuScreen.game.icons[11],
					    0, cursor_x + 9, cursor_y, 9, 13);
				}
			    }
			}
			break;
		    }
		    // States 200 and 1000 hand the whole frame to drawCurrentScreen.
		    case 200: {
			renderer2.game.drawCurrentScreen();
			break;
		    }
		    // Game screen: a black clear and the world come first, then the HUD layers, transition
		    // effects, dialogs and the game-over layer, each drawn over the previous.
		    case 300: {
			renderer2.game.clipScreen(false);
			renderer2.game.setColor(0x0);
			renderer2.game.fillRect(0, 0, renderer2.game.screenWidth, renderer2.game.screenHeight);
			renderer2.game.drawWorld();
			// Skipped in mode 413, which draws the current screen later instead, and also skipped
			// while the menu is closing.
			drawHud: if (renderer2.game.mode != 413
				&& !renderer2.game.menu.closing) {
			    HudRenderer hud = renderer2.game.hud;
			    if (hud.game != null) {
				// The screen Graphics is kept here and put back at the end of the block, because
				// the wave effects may redirect drawing into the snapshot.
				Graphics savedGraphics = hud.game.graphics;
				// For wave effects 4 and 8, step 0 allocates a screen-sized snapshot, redirects
				// the context's Graphics into it and fills it black, so the HUD layers below land
				// in the snapshot instead of on screen. Steps 1 to 19 skip the layers entirely;
				// that break comes before any redirect, so nothing needs restoring.
				if (hud.game.effects[4] || hud.game.effects[8]) {
				    if (hud.game.waveStep == 0) {
					hud.game.snapshot = null;
					hud.game.snapshot = Image.createImage(hud.game.screenWidth,
						hud.game.screenHeight);

					hud.game.graphics = hud.game.snapshot.getGraphics();
					hud.game.setColor(0x0);
					hud.game.fillRect(0, 0, hud.game.screenWidth, hud.game.screenHeight);
				    } else if (hud.game.waveStep <= 19) {
					// mid-transition: the scene is not redrawn
					break drawHud;
				    }
				}
				if (hud.game.map != null) {
				    int y = 0;
				    int x = 0;

				    // Hero mode 6 draws tile by tile over the visible rows and columns. The hero
				    // is drawn when the loop reaches its own tile, before that tile's monsters and
				    // hit effects, so later tiles overlap it. The camera position is passed
				    // negated as the draw offset.
				    if (hud.game.hero.mode == 6) {
					for (y = hud.game.firstRow; y < hud.game.lastRow; ++y) {
					    for (x = hud.game.firstColumn; x < hud.game.lastColumn; ++x) {
						if (y == hud.game.hero.row
							&& x == hud.game.hero.col) {
						    hud.game.hero.draw(-hud.game.cameraX,
							    -hud.game.cameraY);
						}
						hud.drawMonstersAt(y, x, -hud.game.cameraX,
							-hud.game.cameraY);
						hud.drawHitEffects(y, x, -hud.game.cameraX,
							-hud.game.cameraY);
					    }
					}
					// Hero status 2 flashes the screen. Even ticks fill it red or blue depending
					// on flashType (any other flashType keeps the current colour), and odd ticks
					// paint the HUD normally.
					if (hud.game.hero.status == 2) {
					    if (hud.game.tick % 2 == 0) {
						if (hud.game.flashType == 0) {

						    hud.game.setColor(0xff0000);
						} else if (hud.game.flashType == 1) {
						    hud.game.setColor(0x005bac);
						}
						hud.game
							.fillRect(0, 0, hud.game.screenWidth,
								hud.game.screenHeight);
					    } else {

						hud.paint(hud.game.graphics);
					    }
					}
				    } else {

					// Outside mode 6, each paint takes one life from every live effect, updates
					// it, pins it 30 px above the hero and advances it. A dead effect is removed
					// and i steps back so the next element is not skipped. An effect that is
					// already dead is removed without being updated.
					hud.paint(hud.game.graphics);
					for (int i = 0; i < hud.game.effectList
						.size(); i++) {
					    Effect effect = (Effect) hud.game.effectList
						    .elementAt(i);
					    if (effect.isAlive()) {
						effect.life--;
						effect.update();
						effect.moveTo(hud.game.hero.x,
							hud.game.hero.y - 30);
						effect.advance();
					    }
					    if (!effect.isAlive()) {

						hud.game.effectList.removeElementAt(i);
						i--;
					    } else {
						effect.draw(hud.game, -hud.game.cameraX,
							-hud.game.cameraY);
					    }
					}
				    }
				    // The overlay rectangle is in world coordinates, so the camera is subtracted
				    // just as it is for sprites.
				    if (hud.game.overlayEnabled) {
					hud.game.setColor(hud.game.overlayColor);
					hud.game
						.fillRect(hud.game.overlayX - hud.game.cameraX, hud.game.overlayY
							- hud.game.cameraY, hud.game.overlayWidth,
							hud.game.overlayHeight);
				    }
				}

				// Compares against the text "null", so any other status text is drawn flush with
				// the right edge at the top.
				if (hud.game.statusText.equals("null") == false) {
				    hud.game
					    .drawOutlinedString(
						    hud.game.statusText,
						    hud.game.screenWidth
							    - hud.game.font.stringWidth(hud.game.statusText),
						    0, 0,
						    0xffffff);
				}

				// The HUD update runs only when all four conditions hold: stage above 3, mode 401,
				// story flag 49 at 0, and an eventId other than 54.
				if (hud.game.stage > 3
					&& hud.game.mode == 401
					&& hud.game.storyFlags[49] == 0
					&& hud.game.eventId != 54) {
				    hud.updateAndDrawHud();
				}

				// Floating texts lose one life per paint, so their speed follows the frame rate.
				// Kind 0 rises 4 px a frame, kind 2 rises 2 px, and kind 1 stays put. Entries at
				// zero life are removed with the index stepped back.
				for (int i = 0; i < hud.game.floatingTexts.size(); i++) {
				    TextEntry entry = (TextEntry) hud.game.floatingTexts
					    .elementAt(i);
				    entry.life--;
				    if (entry.kind == 0) {

					entry.posY -= 4;
				    } else if (entry.kind == 2) {
					entry.posY -= 2;
				    }

				    if (entry.life <= 0) {
					hud.game.floatingTexts.removeElementAt(i);
					i--;
				    } else {
					// length is the character count of the text and sets the horizontal offset for
					// the numeric kinds.
					int length = String.valueOf(entry.text)
						.length();
					if (entry.kind == 0) {

					    // Offset by about half the digit count times the glyph width (8 px glyphs,
					    // offset 4 per digit) so the number is centred on entry.posX.
					    hud.game
						    .drawNumber(
							    hud.game.digitImage,
							    GameContext.parseNumber(entry.text),
							    entry.posX
								    - length
								    * 4
								    - hud.game.cameraX,
							    entry.posY - 6
								    - hud.game.cameraY,
							    8, 12);
					} else if (entry.kind == 1) {

					    // Kind 1 draws 14x20 cells with a null image, 33 px above posY, and moves
					    // left 12 px per character; "250" moves 36 px.
					    hud.game
						    .drawNumber(
							    null,
							    GameContext.parseNumber(entry.text),
							    entry.posX
								    - length
								    * 12
								    - hud.game.cameraX,
							    entry.posY - 33
								    - hud.game.cameraY,
							    14, 20);
					} else if (entry.kind == 2) {
					    // Kind 2 is centred on posX (half its text width, plus 2 px) and drawn 23
					    // px above posY. Its first colour argument alternates between two values
					    // on even and odd ticks.
					    if (hud.game.tick % 2 == 0) {

						hud.game
							.drawOutlinedString(
								entry.text,
								entry.posX
									- (hud.game
										.textWidth(entry.text) >> 1)
									- hud.game.cameraX
									+ 2,
								entry.posY
									- 23
									- hud.game.cameraY,
								0xff7f00,
								0xffffff);

					    } else {
						hud.game
							.drawOutlinedString(
								entry.text,
								entry.posX
									- (hud.game
										.textWidth(entry.text) >> 1)
									- hud.game.cameraX
									+ 2,
								entry.posY
									- 23
									- hud.game.cameraY,
								0xff1d00,
								0xffffff);
					    }
					}
				    }
				}
				// Puts the screen Graphics back so the effects below draw on screen even if the
				// snapshot was in use.
				hud.game.graphics = savedGraphics;
			    }
			}
			// Screen transitions are drawn over the game in a fixed order. Several of them share
			// fadeStep, waveStep and snapshot, and earlier blocks can change flags that later ones
			// read.
			MenuController menu = renderer2.game.menu;
			// Effects 0 or 10 fade in from black over 8 frames, with alpha 255 - 32 * fadeStep:
			// 223 at step 1 and 0 at step 8. Each step allocates and fills a full-screen ARGB
			// array (76800 ints at 240x320) and blends it over the frame, and effect 1 is held off
			// meanwhile. With fadeStep already at 8 or more, the effect ends at once.
			if (menu.game.effects[0] || menu.game.effects[0xa]) {
			    if (menu.game.fadeStep < 8) {
				menu.game.effects[1] = false;
				menu.game.fadeStep++;
				int alpha = Math.max(0,
					(255) - (menu.game.fadeStep << 5)) << 24 & 0xff000000;

				menu.game.clipScreen(false);
				int data[] = new int[menu.game.screenWidth
					* menu.game.screenHeight];
				for (int i = 0; i < data.length; i++) {
				    data[i] = alpha;
				}

				menu.game.graphics.drawRGB(data, 0, menu.game.screenWidth, 0,
					0, menu.game.screenWidth, menu.game.screenHeight, true);
			    } else {
				menu.active = false;
				menu.game.effects[0] = false;
				menu.game.effects[0xa] = false;

			    }
			}
			// Effects 1 or 9 fade to black the same way, with alpha 32 * fadeStep capped at 255:
			// 32 at step 1 and 255 at step 8. Once finished, this block keeps filling black every
			// frame while either flag stays set, and effect 9 draws the current screen on that
			// black.
			if (menu.game.effects[1]
				|| menu.game.effects[0x9]) {
			    if (menu.game.fadeStep < 8) {
				menu.game.fadeStep++;
				int alpha = Math
					.min(
						255,
						menu.game.fadeStep << 5) << 24 & 0xff000000;

				menu.game.clipScreen(false);
				int data[] = new int[menu.game.screenWidth
					* menu.game.screenHeight];
				for (int i = 0; i < data.length; i++) {
				    data[i] = alpha;
				}

				menu.game.graphics.drawRGB(data, 0, menu.game.screenWidth, 0,
					0, menu.game.screenWidth, menu.game.screenHeight, true);
			    } else {

				menu.active = false;
				menu.game.clipScreen(false);
				menu.game.setColor(0);
				menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
				if (menu.game.effects[0x9]) {
				    menu.game.drawCurrentScreen();
				}
			    }
			}

			// Wave-in clears effect 8, then advances waveStep once per frame (waveDelay reaches 1
			// and goes straight back to 0). It draws the centred snapshot one row at a time with a
			// sideways offset of waveOffsets[index] * (20 - waveStep) / 20, which shrinks to
			// nothing at step 20. At step 20, or with no snapshot, the snapshot becomes a 1x1
			// image and the step and both wave flags are reset.
			if (menu.game.effects[4]) {
			    int width = 0;
			    menu.game.effects[0x8] = false;
			    if (menu.game.waveStep < 20 && menu.game.snapshot != null) {

				menu.game.waveDelay++;
				if (menu.game.waveDelay == 1) {
				    ++menu.game.waveStep;
				    menu.game.waveDelay = 0;
				}
				width = menu.game.snapshot.getWidth();

				menu.game.snapshot.getHeight();
				int startx = menu.game.screenWidth - width >> 1;

				if (menu.game.waveStep <= 20) {

				    // t starts at tick % 40 and advances by one per row, wrapping at 40. index
				    // runs 0..9 and then 9..0, twice per cycle, so waveOffsets needs at least 10
				    // entries. Rows with t below 20 shift left and the rest shift right; t 14
				    // gives index 5 shifted left, and t 34 gives index 5 shifted right.
				    int t = menu.game.tick % 40;

				    for (int i = 0; i < menu.game.screenHeight; i++) {
					t++;
					if (t >= 40) {
					    t = 0;
					}

					int index = 0;
					if (t < 0){
					    index = 0;
					}
					else if (t < 10){
					    index = t;
					}
					else if (t < 20){
					    index = -(t - 19);
					}
					else if (t < 30){
					    index = t - 20;
					}
					else{
					    index = -(t - 20 - 19);
					}

					if (t < 20) {

					    menu.game.drawRegion(0, i,
						    width, 1, startx
							    - (menu.game.waveOffsets[index] * (20 - menu.game.waveStep) / 20),
						    i + 0, menu.game.snapshot);
					} else {

					    menu.game.drawRegion(0, i,
						    width, 1, startx
							    + (menu.game.waveOffsets[index] * (20 - menu.game.waveStep) / 20),
						    i + 0, menu.game.snapshot);
					}
				    }
				}
			    } else {
				menu.active = false;
				menu.game.snapshot = null;
				menu.game.snapshot = Image.createImage(1, 1);

				menu.game.waveStep = 0;
				menu.game.effects[0x4] = false;
				menu.game.effects[0x8] = false;
			    }
			}

			// Effect 5 flashes white on about half of its 8 frames, chosen by the random
			// generator, then clears itself.
			if (menu.game.effects[5]) {
			    if (menu.game.fadeStep < 8) {
				menu.game.fadeStep++;
				int j = 2;

				if ((Math.abs(menu.game.random.nextInt()))
					% (j) == 0) {

				    menu.game.clipScreen(false);
				    menu.game.setColor(0xffffff);
				    menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
				}
			    } else {
				menu.game.effects[0x5] = false;
			    }
			}
			// Effect 6 draws a fixed label in the bottom-left corner unless the menu is closing.
			if (menu.game.effects[6]
				&& menu.closing == false) {
			    menu.game.drawOutlinedString("返回", 2, menu.game.screenHeight
				    - (menu.game.fontHeight) - 2, 0xffffff, 0);
			}
			// Effect 7 cancels both wave effects. Effect 4 has already drawn this frame, so it
			// stops from the next frame on, while effect 8 is stopped before it draws.
			if (menu.game.effects[7]) {

			    menu.game.effects[4] = false;
			    menu.game.effects[8] = false;
			}
			// Wave-out clears to black. As waveStep rises, the copied width shrinks by 10 px per
			// step while the start moves right by 5, so the image narrows around its centre; step
			// 10 draws width - 100 starting 50 px in. The wobble grows with waveStep / 10. When
			// done, the snapshot is dropped and the menu is marked inactive.
			if (menu.game.effects[8]) {
			    int width;
			    menu.game.clipScreen(false);
			    menu.game.setColor(0x0);
			    menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
			    if (menu.game.waveStep < 20 && menu.game.snapshot != null) {

				menu.game.waveDelay++;
				if (menu.game.waveDelay == 1) {

				    ++menu.game.waveStep;
				    menu.game.waveDelay = 0;
				}
				width = menu.game.snapshot.getWidth();

				menu.game.snapshot.getHeight();
				int startx = menu.game.screenWidth - width >> 1;

				if (menu.game.waveStep <= 20) {

				    int t = menu.game.tick % 40;
				    for (int i = 0; i < menu.game.screenHeight; i++) {
					t++;
					if (t >= 40) {
					    t = 0;
					}
					int index = 0;
					if (t < 0){
					    index = 0;
					}
					else if (t < 10){
					    index = t;
					}
					else if (t < 20){
					    index = -(t - 19);
					}
					else if (t < 30){
					    index = t - 20;
					}
					else{
					    index = -(t - 20 - 19);
					}
					if (t < 20) {

					    menu.game
						    .drawRegion(
							    0,
							    i,
							    width
								    - (menu.game.waveStep * 10),
							    1,
							    startx
								    - (menu.game.waveOffsets[index] * menu.game.waveStep / 10)
								    + (menu.game.waveStep * 5),
							    i + 0,
							    menu.game.snapshot);
					} else {

					    menu.game
						    .drawRegion(
							    0,
							    i,
							    width
								    - (menu.game.waveStep * 10),
							    1,
							    startx
								    + (menu.game.waveOffsets[index] * menu.game.waveStep / 10)
								    + (menu.game.waveStep * 5),
							    i + 0,
							    menu.game.snapshot);
					}
				    }
				}
			    } else {
				menu.game.snapshot = null;
				menu.game.snapshot = Image.createImage(1, 1);

				menu.active = false;
			    }
			}
			// Effect 12 closes letterbox bars over 8 frames. Each bar is 3 * (fadeStep + 1) tall
			// (6 at step 1, 27 at step 8), the top one starting at y -4, with a separator at each
			// bar's inner edge. Afterwards it keeps drawing fixed 24 px bars, of which the top one
			// shows 20 px. The bottom bar and separator are left out in modes 403 and 411, the
			// modes that later draw the dialog.
			if (menu.game.effects[12]) {
			    if (menu.game.fadeStep < 8) {
				menu.game.fadeStep++;
				menu.game.clipScreen(false);
				menu.game.setColor(0x0);
				menu.game.fillRect(0, -4, menu.game.screenWidth,
					3 * (menu.game.fadeStep + 1));

				menu.game.fillRect(0, menu.game.screenHeight
					- 3 * (menu.game.fadeStep + 1), menu.game.screenWidth,
					3 * (menu.game.fadeStep + 1));

				menu.game.panels.drawSeparator(0,
					3 * (menu.game.fadeStep + 1) - 4 - 1,
					menu.game.screenWidth);

				menu.game.panels.drawSeparator(0, menu.game.screenHeight
					- 3 * (menu.game.fadeStep + 1) - 1,
					menu.game.screenWidth);
			    } else {
				menu.active = false;
				menu.game.clipScreen(false);
				menu.game.setColor(0x0);
				menu.game.fillRect(0, -4, menu.game.screenWidth, 24);
				if (!(menu.game.mode == 403 || menu.game.mode == 411)) {
				    menu.game.fillRect(0, menu.game.screenHeight - 24, menu.game.screenWidth, 24);
				}
				menu.game.panels.drawSeparator(0, 24 - 5, menu.game.screenWidth);
				if (!(menu.game.mode == 403 || menu.game.mode == 411)) {
				    menu.game.panels.drawSeparator(0, menu.game.screenHeight - 24 - 1, menu.game.screenWidth);
				}
			    }
			}
			// Effect 13 opens the bars again with height 3 * (8 - fadeStep), from 21 at step 1
			// down to 0 at step 8, and the separators run one step ahead of the bars. Then the
			// flag clears itself.
			if (menu.game.effects[13]) {
			    if (menu.game.fadeStep < 8) {
				menu.game.fadeStep++;
				menu.game.clipScreen(false);
				menu.game.setColor(0x0);
				menu.game.fillRect(0, -4, menu.game.screenWidth, 3 * (8 - menu.game.fadeStep));
				menu.game.fillRect(0, menu.game.screenHeight
					- 3 * (8 - menu.game.fadeStep), menu.game.screenWidth,
					3 * (8 - menu.game.fadeStep));

				menu.game.panels.drawSeparator(0, 3 * (8 - menu.game.fadeStep + 1) - 4 - 1,
					menu.game.screenWidth);

				menu.game.panels.drawSeparator(0, menu.game.screenHeight
					- 3 * (8 - menu.game.fadeStep + 1) - 1,
					menu.game.screenWidth);
			    } else {
				menu.active = false;
				menu.game.effects[0xd] = false;
			    }
			}
			// While the menu closes, the current screen is drawn on black over everything above.
			if (menu.closing) {

			    menu.game.clipScreen(false);
			    menu.game.setColor(0x0);
			    menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
			    menu.game.drawCurrentScreen();
			}
			if (renderer2.game.mode == 413) {
			    renderer2.game.drawCurrentScreen();
			}
			// saveResult -1 asks for confirmation, and 1 and 2 show the result; other values draw
			// nothing.
			if (renderer2.game.savePromptVisible) {
			    if (renderer2.game.saveResult == -1) {
				renderer2.game.panels.showNarrowDialog("是否存档？", "是", "否");
			    } else if (renderer2.game.saveResult == 1) {
				renderer2.game.panels.showMessageBox("保存成功！", false);
			    } else if (renderer2.game.saveResult == 2) {
				renderer2.game.panels.showMessageBox("保存失败！", false);
			    }
			}
			// Modes 403 and 411 draw the dialog unless the menu is closing; mode 415 draws the
			// text screen.
			switch (renderer2.game.mode) {
			case 411:
			case 403: {
			    if (renderer2.game.menu.closing == false) {
				renderer2.game.dialog.draw();
			    }
			    break;
			}
			case 415: {
			    renderer2.game.hud.drawTextScreen();
			    break;
			}
			}
			// Game over dims the screen with half-transparent black (alpha 0x80). If the first
			// save slot holds the text the menu shows for an empty save, only the centred message
			// is drawn. Otherwise the message moves up 100 px and the load prompt and its left
			// soft key are added. The right soft key is drawn in both cases.
			if (renderer2.game.gameOver) {
			    renderer2.game.clipScreen(false);
			    int data[] = new int[renderer2.game.screenWidth
				    * renderer2.game.screenHeight];
			    for (int i = 0; i < data.length; i++) {
				data[i] = 0x80000000;
			    }

			    renderer2.game.graphics
				    .drawRGB(data, 0, renderer2.game.screenWidth, 0, 0,
					    renderer2.game.screenWidth,
					    renderer2.game.screenHeight, true);
			    if (renderer2.game.saveSlots[0].equals("空存档")) {

				renderer2
					.game.drawOutlinedString("游 戏 失 败",
						999,
						renderer2.game.screenHeight
							- (renderer2.game.fontHeight)
							>> 1, 0,
						0xffffff);
			    } else {
				renderer2
					.game.drawOutlinedString("游 戏 失 败",
						999,
						(renderer2.game.screenHeight - (renderer2.game.fontHeight) >> 1)
							- 100, 0,
						0xffffff);

				renderer2.game.panels.showNarrowDialog("是否读档？", "是", "否");
				renderer2.game.drawLeftSoftKey("确定");
			    }
			    renderer2.game.drawRightSoftKey("返回");
			}
			break;
		    }
		    // Panels update only while the menu is not closing; while it closes, the current
		    // screen is drawn instead.
		    case 600: {
			if (renderer2.game.panels != null
				&& !renderer2.game.menu.closing) {
			    renderer2.game.panels.updateScreen();
			}
			if (renderer2.game.menu.closing) {
			    renderer2.game.drawCurrentScreen();
			}
			break;
		    }
		    case 700: {
			MenuController options = renderer2.game.menu;
			// Options pages 1 to 3; any other page draws nothing.
			switch (options.game.optionsPage) {
			case 1: {
			    options.game.clipScreen(false);
			    if (options.game.optionsSelection == 0) {
				options.game.setColor(0xff9000);
			    } else {
				options.game.setColor(0xffffff);
			    }

			    options.game.setColor(0x0);
			    options.game.fillRect(0, 0, options.game.screenWidth,
				    options.game.screenHeight);

			    // Until all seven images are loaded, page 1 is just a black screen.
			    if (options.game.soundTitleImage != null
				    && options.game.volumeImage != null
				    && options.game.volumeOnImage != null
				    && options.game.volumeOffImage != null
				    && options.game.cancelKeyImage != null
				    && options.game.leftKeyImage != null
				    && options.game.promptImage != null) {
				// Layout runs top-down: the title sits at y 10, and y then moves past it plus 20
				// more, giving 60 for a 30 px title. The five volume icons sit 20 px apart from x
				// 58, the first three on and the last two off. The row is centred vertically on
				// the volume image by adjusting y once.
				int y = 0;
				options.game
					.drawImage(options.game.soundTitleImage,
						options.game.screenWidth >> 1, 10 + 0,
						Graphics.TOP | Graphics.HCENTER);
				y += 10;
				y += options.game.soundTitleImage.getHeight() + 10 + 10;

				options.game.drawImage(options.game.volumeImage, 24 + 0,
					y, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < 5; i++) {
				    if (i < 3) {

					if (i == 0) {
					    y += (options.game.volumeImage.getHeight() - options.game.volumeOnImage
						    .getHeight()) >> 1;
					}
					options.game.drawImage(options.game.volumeOnImage, 38 + 20
						+ 0 + i * 20, y,
						Graphics.TOP | Graphics.LEFT);
				    } else {
					options.game.drawImage(options.game.volumeOffImage, 38 + 20
						+ 0 + i * 20, y,
						Graphics.TOP | Graphics.LEFT);
				    }
				}
				options.game.setColor(0xffffff);
				options.game.drawString("是否开启音效", options.game.screenWidth >> 1, y + 30,
					(Graphics.TOP | Graphics.HCENTER));

				options.game.drawImage(options.game.promptImage, options.game.screenWidth >> 1, y
					+ 30 + options.game.fontHeight + 5,
					Graphics.TOP | Graphics.HCENTER);

				options.game.drawImage(options.game.leftKeyImage, 10, options.game.screenHeight
					- 30, Graphics.TOP | Graphics.LEFT);
				options.game
					.drawImage(options.game.cancelKeyImage, options.game.screenWidth - 10
						- options.game.cancelKeyImage.getWidth(),
						options.game.screenHeight - 30, Graphics.TOP
							| Graphics.LEFT);
			    }
			    break;
			}
			case 2: {
			    if (options.game.splashImage != null
				    && options.game.splashFinalImage != null
				    && options.game.splashStartFrame != null
				    && options.game.splashMiddleFrame != null
				    && options.game.splashEndFrame != null) {
				options.game.drawImage(options.game.splashImage,
					0, 0, Graphics.TOP | Graphics.LEFT);
				// From tick 6 the splash cycles three frames at (10, 68) by (splashTick - 5) % 3:
				// tick 6 shows the middle frame, 7 the end, and 8 the start. After tick 30 the
				// final image stays.
				if (options.game.splashTick >= 6) {

				    if (options.game.splashTick > 30) {
					options.game.drawImage(options.game.splashFinalImage,
						10, 68, Graphics.TOP
							| Graphics.LEFT);
				    } else if ((options.game.splashTick - 5) % 3 == 0) {

					options.game.drawImage(options.game.splashStartFrame,
						10, 68, Graphics.TOP
							| Graphics.LEFT);
				    } else if ((options.game.splashTick - 5) % 3 == 1) {

					options.game.drawImage(options.game.splashMiddleFrame,
						10, 68, Graphics.TOP
							| Graphics.LEFT);
				    } else if ((options.game.splashTick - 5) % 3 == 2) {

					options.game.drawImage(options.game.splashEndFrame,
						10, 68, Graphics.TOP
							| Graphics.LEFT);
				    }
				}
			    }
			    break;
			}
			case 3: {
			    /* 音效声音 选择页 */
			    // 背景
			    options.game.setColor(0xf1e9d5);
			    options.game.fillRect(0, 0, options.game.screenWidth, options.game.screenHeight);
			    options.game.clipScreen(false);

			    String text = "开启声音？";
			    String text_prompt = "(关闭声音提高速度)";

			    // The sound box is screenWidth - 80 wide, widened to the hint width plus 6 if that
			    // is larger. It is three font heights tall and centred at 55 % of screen height.
			    // For a 320 px screen and 16 px font, h1 is 48 and y_s is 176 - 24 = 152, so the
			    // question sits at 160 and the hint one font height lower at 176. The box only
			    // positions text; nothing fills it.
			    int w = options.game.font
				    .stringWidth(text_prompt);
			    int w1 = Math.max(options.game.screenWidth
				    - (20 << 2), w + 6);

			    int h1 = (options.game.fontHeight << 1) + options.game.fontHeight;

			    int x = options.game.screenWidth - w1 >> 1;

			    int y_s = (0)
				    + (options.game.screenHeight * 550 / 1000)
				    - (h1 >> 1);

			    options.game.setColor(0);

			    int text_x = x
				    + (w1 - options.game.font
					    .stringWidth(text) >> 1);

			    int text_y = y_s
				    + (h1 - ((options.game.fontHeight << 1)) >> 1);
			    options.game.drawString(
				    text,
				    text_x,
				    text_y, Graphics.TOP | Graphics.LEFT);

			    options.game.setColor(0x95613c);
			    options.game
				    .drawString(
					    text_prompt,
					    options.game.screenWidth >> 1,
					    y_s
						    + (h1 - (options.game.fontHeight << 1) >> 1)
						    + options.game.fontHeight,
					    (Graphics.TOP | Graphics.HCENTER));

			    // Soft-key labels are drawn unless softKeysHidden is set.
			    if (!options.game.softKeysHidden) {

				options.game.drawLeftSoftKey("是");
				options.game.drawRightSoftKey("否");
			    }
			    break;
			}
			}
			break;
		    }
		    case 1000: {
			renderer2.game.drawCurrentScreen();
			break;
		    }
		    }
		    // Pause overlay, drawn over any state: a 100 px tall box centred on screen, 160 px
		    // wide unless the measured text needs more, with the text anchored at the screen
		    // centre. deviceType 9 gets a different second line. A label goes in a black box in
		    // the bottom-right corner, where pointerPressed treats taps as key slot 13.
		    if (renderer2.game.paused) {
			String text = "请按右软键继续";
			if (renderer2.game.deviceType == 9) {
			    text = "点击右下角返回";
			}
			int w = 160;
			if (w < (renderer2.game.textWidth("请按右软键继续") + 10)) {
			    w = renderer2.game.textWidth(text) + 10;
			}
			renderer2.game.setColor(0xe3d0ba);
			renderer2.game.fillRect(renderer2.game.screenWidth - w
				>> 1, renderer2.game.screenHeight
				- 100 >> 1, w, 100);
			renderer2.game.drawOutlinedString("游戏暂停中",
				renderer2.game.screenWidth >> 1, (renderer2.game.screenHeight >> 1)
					- (renderer2.game.fontHeight) - 2,
				0xc6b39e, 0x280000,
				Graphics.TOP | Graphics.HCENTER);

			renderer2.game.drawOutlinedString(text,
				renderer2.game.screenWidth >> 1, renderer2.game.screenHeight >> 1,
				0xc6b39e, 0x280000,
				Graphics.TOP | Graphics.HCENTER);

			renderer2.game.setColor(0x0);
			renderer2.game
				.fillRect(renderer2.game.screenWidth - (renderer2.game
					.textWidth("返回") + 4), renderer2.game.screenHeight
					- (renderer2.game.fontHeight) - 4,
					renderer2.game.textWidth("返回") + 4,
					(renderer2.game.fontHeight + 4));
			renderer2.game.setColor(0xffffff);
			renderer2
				.game.drawString("返回", renderer2.game.screenWidth
					- renderer2.game.textWidth("返回")
					- 2, renderer2.game.screenHeight
					- (renderer2.game.fontHeight) - 2,
					Graphics.TOP | Graphics.LEFT);
		    }
		    // Frame counter: once 1000 ms have passed since lastFpsTime, fps takes the count (at
		    // least 1) and counting restarts at 1 for this frame. For example, 12 paints in the
		    // last second give fps 12.
		    long l = System.currentTimeMillis();
		    if (l - renderer2.game.lastFpsTime >= 1000L) {
			renderer2.game.fps = renderer2.game.frameCount;
			renderer2.game.fps = Math.max(1, renderer2.game.frameCount);
			renderer2.game.frameCount = 1;
			renderer2.game.lastFpsTime = l;
		    } else {

			renderer2.game.frameCount++;
		    }
		    // frameNumber wraps to 0 after 999999, so it stays well inside int range.
		    renderer2.game.frameNumber++;

		    if (renderer2.game.frameNumber > 999999) {
			renderer2.game.frameNumber = (0);
		    }
		}
		renderer2.game.painting = false;
	    }
	}
    }

    // run --------------------------------------------------------------
    public final void run() {

	// Order matters here. The context comes first because the renderer, key state and ticker all
	// take it, and renderer.game is set explicitly to that same context.
	gameContext = new GameContext(this);
	renderer = new Renderer(this, gameContext);
	renderer.game = gameContext;

	// The first frame is painted synchronously, before input handling or the ticker exist.
	display.setCurrent(this);
	repaint();
	serviceRepaints();

	// From here on, key and pointer events reach the key arrays.
	keyHandler = new KeyState(gameContext);

	// The ticker is started last, once the key state it is given exists.
	ticker = new GameThread(this, gameContext, keyHandler);

	ticker.start();

	// Each pass polls the canvas size, because paint and onResize work from the context's size
	// fields. On a change, both fields are updated before onResize runs.
	while (running) {
	    int width = getWidth();
	    int height = getHeight();

	    if (width != gameContext.screenWidth || height != gameContext.screenHeight) {

		gameContext.screenWidth = width;
		gameContext.screenHeight = height;
		gameContext.onResize();
	    }
	    // Repaints only when the context asks. serviceRepaints blocks until paint returns, so this
	    // thread never queues a second frame on top of an unfinished one.
	    if (gameContext.repaintNeeded) {

		repaint();
		serviceRepaints();
	    }

	    // The pass then waits 100 ms, so this loop requests at most about ten frames a second.
	    frameDelay = 100;
	    midlet.delay(frameDelay);
	}

	// Reached only after shutdown has cleared running.
	midlet.Exit();
    }

    // EVENTS ---------------------------------------------------------------

    public final void pointerPressed(int pos_x, int pos_y) {
	// Any press sets lastKey to 100 and, once the key state exists, sets keyDown and inputActive;
	// only taps near the two bottom corners do more.
	gameContext.lastKey = 100;
	if (keyHandler != null) {

	    keyHandler.game.keyDown = true;
	    keyHandler.game.inputActive = true;
	    // taps in the bottom corners act as the soft keys
	    if (pos_y > keyHandler.game.screenHeight - 50) {
		// On a 240x320 screen, a tap below y 270 and left of x 50 sets slot 12, and one right of x
		// 190 sets slot 13. These are the slots the soft keys use in keyPressed, and both the held
		// and pressed flags are set.
		if (pos_x < 50) {
		    keyHandler.game.keysHeld[12] = true;
		    keyHandler.game.keysPressed[12] = true;
		    return;
		}
		if (pos_x > keyHandler.game.screenWidth - 50) {
		    keyHandler.game.keysHeld[13] = true;
		    keyHandler.game.keysPressed[13] = true;
		}
	    }
	}
    }

    public final void keyPressed(int keyCode) {
	// Every press first sets lastKey to 100; the switches below overwrite it for number, star,
	// pound and fire keys. Each recognised key sets its slot in both keysHeld, which keyReleased
	// clears, and keysPressed.
	gameContext.lastKey = 100;
	if (keyHandler != null) {

	    keyHandler.game.keyDown = true;
	    keyHandler.game.inputActive = true;
	    int k = 0;
	    // Soft keys are matched against leftSoftKey and rightSoftKey whatever the device type,
	    // giving slots 12 and 13.
	    if (keyCode == GameContext.leftSoftKey) {
		k = 1;
	    } else if (keyCode == GameContext.rightSoftKey) {
		k = 2;
	    }

	    if (k == 1) {

		keyHandler.game.keysHeld[12] = true;
		keyHandler.game.keysPressed[12] = true;
	    } else if (k == 2) {
		keyHandler.game.keysHeld[13] = true;
		keyHandler.game.keysPressed[13] = true;
	    }
	    // deviceType 4 also maps a set of character codes, mostly in pairs, onto the same slots.
	    // Some pairs set a direction slot (14 to 18) together with its digit partner, as the
	    // arrows do in state 600; for example, 98 and 118 set 15 and 8.
	    if (keyHandler.game.deviceType == 4) {

		switch (keyCode) {
		case -4: {
		    keyHandler.game.keysHeld[11] = true;
		    keyHandler.game.keysPressed[11] = true;
		    break;
		}
		case -3: {
		    keyHandler.game.keysHeld[10] = true;
		    keyHandler.game.keysPressed[10] = true;
		    break;
		}
		case 32: {
		    keyHandler.game.keysHeld[0] = true;
		    keyHandler.game.keysPressed[0] = true;
		    break;
		}
		case 98:
		case 118: {

		    keyHandler.game.keysHeld[15] = true;
		    keyHandler.game.keysPressed[15] = true;
		    keyHandler.game.keysHeld[8] = true;
		    keyHandler.game.keysPressed[8] = true;
		    break;
		}
		case 99:
		case 120: {
		    keyHandler.game.keysHeld[7] = true;
		    keyHandler.game.keysPressed[7] = true;
		    break;
		}
		case 100:
		case 102: {
		    keyHandler.game.keysHeld[16] = true;
		    keyHandler.game.keysPressed[16] = true;
		    keyHandler.game.keysHeld[4] = true;
		    keyHandler.game.keysPressed[4] = true;
		    break;
		}
		case 101:
		case 114: {
		    keyHandler.game.keysHeld[1] = true;
		    keyHandler.game.keysPressed[1] = true;
		    break;
		}
		case 103:
		case 104: {
		    keyHandler.game.keysHeld[18] = true;
		    keyHandler.game.keysPressed[18] = true;
		    keyHandler.game.keysHeld[5] = true;
		    keyHandler.game.keysPressed[5] = true;
		    break;
		}
		case 105:
		case 117: {

		    keyHandler.game.keysHeld[3] = true;
		    keyHandler.game.keysPressed[3] = true;
		    break;
		}
		case 106:
		case 107: {
		    keyHandler.game.keysHeld[17] = true;
		    keyHandler.game.keysPressed[17] = true;
		    keyHandler.game.keysHeld[6] = true;
		    keyHandler.game.keysPressed[6] = true;
		    break;
		}
		case 109:
		case 110: {
		    keyHandler.game.keysHeld[9] = true;
		    keyHandler.game.keysPressed[9] = true;
		    break;
		}
		case 116:
		case 121: {
		    keyHandler.game.keysHeld[14] = true;
		    keyHandler.game.keysPressed[14] = true;
		    keyHandler.game.keysHeld[2] = true;
		    keyHandler.game.keysPressed[2] = true;
		    break;
		}
		}
	    }

	    // Codes 48 to 57, 42 and 35 are Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND. Digit
	    // n sets slot n and lastKey n, except 0, which uses lastKey 10. Star uses slot 10 with
	    // lastKey 11, and pound uses slot 11 with lastKey 12.
	    switch (keyCode) {
	    case 48: {
		keyHandler.game.keysHeld[0] = true;
		keyHandler.game.keysPressed[0] = true;
		keyHandler.game.lastKey = 10;
		break;
	    }
	    case 35: {
		keyHandler.game.keysHeld[11] = true;
		keyHandler.game.keysPressed[11] = true;
		keyHandler.game.lastKey = 12;
		break;
	    }
	    case 42: {
		keyHandler.game.keysHeld[10] = true;
		keyHandler.game.keysPressed[10] = true;
		keyHandler.game.lastKey = 11;
		break;
	    }
	    case 49: {
		keyHandler.game.keysHeld[1] = true;
		keyHandler.game.keysPressed[1] = true;
		keyHandler.game.lastKey = 1;
		break;
	    }
	    case 50: {
		keyHandler.game.keysHeld[2] = true;
		keyHandler.game.keysPressed[2] = true;
		keyHandler.game.lastKey = 2;
		break;
	    }
	    case 51: {
		keyHandler.game.keysHeld[3] = true;
		keyHandler.game.keysPressed[3] = true;
		keyHandler.game.lastKey = 3;
		break;
	    }
	    case 52: {
		keyHandler.game.keysHeld[4] = true;
		keyHandler.game.keysPressed[4] = true;
		keyHandler.game.lastKey = 4;
		break;
	    }
	    case 53: {
		keyHandler.game.keysHeld[5] = true;
		keyHandler.game.keysPressed[5] = true;
		keyHandler.game.lastKey = 5;
		break;
	    }
	    case 54: {
		keyHandler.game.keysHeld[6] = true;
		keyHandler.game.keysPressed[6] = true;
		keyHandler.game.lastKey = 6;
		break;
	    }
	    case 55: {
		keyHandler.game.keysHeld[7] = true;
		keyHandler.game.keysPressed[7] = true;
		keyHandler.game.lastKey = 7;
		break;
	    }
	    case 56: {
		keyHandler.game.keysHeld[8] = true;
		keyHandler.game.keysPressed[8] = true;
		keyHandler.game.lastKey = 8;
		break;
	    }
	    case 57: {
		keyHandler.game.keysHeld[9] = true;
		keyHandler.game.keysPressed[9] = true;
		keyHandler.game.lastKey = 9;
		break;
	    }
	    }
	    // Game actions set slots 14 to 18. In state 600 they also set digit slots 2, 4, 6, 8 and
	    // 5, as if the matching digit key were pressed. getGameAction can also map a number key to
	    // an action, in which case both switches set flags for that one key.
	    switch (getGameAction(keyCode)) {
	    case UP: {
		keyHandler.game.keysHeld[14] = true;
		keyHandler.game.keysPressed[14] = true;
		if (keyHandler.game.state == 600) {
		    keyHandler.game.keysHeld[2] = true;
		    keyHandler.game.keysPressed[2] = true;
		}
		break;
	    }
	    case LEFT: {
		keyHandler.game.keysHeld[16] = true;
		keyHandler.game.keysPressed[16] = true;
		if (keyHandler.game.state == 600) {
		    keyHandler.game.keysHeld[4] = true;
		    keyHandler.game.keysPressed[4] = true;
		}
		break;
	    }
	    case RIGHT: {
		keyHandler.game.keysHeld[17] = true;
		keyHandler.game.keysPressed[17] = true;
		if (keyHandler.game.state == 600) {
		    keyHandler.game.keysHeld[6] = true;
		    keyHandler.game.keysPressed[6] = true;
		}
		break;
	    }
	    case DOWN: {
		keyHandler.game.keysHeld[15] = true;
		keyHandler.game.keysPressed[15] = true;
		if (keyHandler.game.state == 600) {
		    keyHandler.game.keysHeld[8] = true;
		    keyHandler.game.keysPressed[8] = true;
		}
		break;
	    }
	    case FIRE: {
		keyHandler.game.keysHeld[18] = true;
		keyHandler.game.keysPressed[18] = true;
		if (keyHandler.game.state == 600) {
		    keyHandler.game.keysHeld[5] = true;
		    keyHandler.game.keysPressed[5] = true;
		}
		// Fire reports lastKey 5 like the 5 key; when the 5 key itself produced FIRE, it has
		// already set that value.
		if (keyCode != 53) {
		    keyHandler.game.lastKey = 5;
		}
		break;
	    }
	    }
	}
    }

    public final void keyReleased(int k) {
	// lastKey is set to 100 first and overwritten below for most keys. keyDown and inputActive are
	// cleared on any release, even while another key is still down.
	gameContext.lastKey = 100;
	if (keyHandler != null) {

	    keyHandler.game.keyDown = false;
	    keyHandler.game.inputActive = false;
	    int gameCode = 0;

	    // Here the soft-key codes depend on deviceType. Types 2, 3 and 10 use the alternate
	    // constants, type 4 uses a fixed list including -6 and -7, and other devices use
	    // leftSoftKey and rightSoftKey.
	    if (keyHandler.game.deviceType == 2 || keyHandler.game.deviceType == 3
		    || keyHandler.game.deviceType == 10) {
		if (k == GameContext.leftSoftKeyAlt) {
		    gameCode = 1;
		} else if (k == GameContext.rightSoftKeyAlt) {
		    gameCode = 2;
		}
	    } else if (keyHandler.game.deviceType == 4) {
		if (k == 113 || k == -6 || k == 119) {
		    gameCode = 1;
		} else if (k == 112 || k == -7 || k == 111) {
		    gameCode = 2;
		}
	    } else {

		if (k == GameContext.leftSoftKey) {
		    gameCode = 1;
		} else if (k == GameContext.rightSoftKey) {
		    gameCode = 2;
		}
	    }

	    // Only the held flags of the soft keys are cleared; their pressed flags stay set.
	    if (gameCode == 1) {

		keyHandler.game.keysHeld[12] = false;
	    } else if (gameCode == 2) {
		keyHandler.game.keysHeld[13] = false;
	    }
	    // Releases of the deviceType 4 character codes clear only the held flags, slot for slot as
	    // on press.
	    if (keyHandler.game.deviceType == 4) {

		switch (k) {
		case -4: {
		    keyHandler.game.keysHeld[11] = false;
		    break;
		}
		case -3: {

		    keyHandler.game.keysHeld[10] = false;
		    break;
		}
		case 32: {
		    keyHandler.game.keysHeld[0] = false;
		    break;
		}
		case 98:
		case 118: {
		    keyHandler.game.keysHeld[15] = false;
		    keyHandler.game.keysHeld[8] = false;
		    break;
		}
		case 99:
		case 120: {
		    keyHandler.game.keysHeld[7] = false;
		    break;
		}
		case 100:
		case 102: {
		    keyHandler.game.keysHeld[16] = false;
		    keyHandler.game.keysHeld[4] = false;
		    break;
		}
		case 101:
		case 114: {
		    keyHandler.game.keysHeld[1] = false;
		    break;
		}
		case 103:
		case 104: {
		    keyHandler.game.keysHeld[18] = false;
		    keyHandler.game.keysHeld[5] = false;
		    break;
		}
		case 105:
		case 117: {
		    keyHandler.game.keysHeld[3] = false;
		    break;
		}
		case 106:
		case 107: {
		    keyHandler.game.keysHeld[17] = false;
		    keyHandler.game.keysHeld[6] = false;
		    break;
		}
		case 109:
		case 110: {
		    keyHandler.game.keysHeld[9] = false;
		    break;
		}
		case 116:
		case 121: {
		    keyHandler.game.keysHeld[14] = false;
		    keyHandler.game.keysHeld[2] = false;
		    break;
		}
		}
	    }
	    // Digit, star and pound releases clear both flags. lastKey becomes the negative of the
	    // press value for 0, 1, 3, 5, 7, 9, star and pound, while 2, 4, 6 and 8 call clearLastKey
	    // instead.
	    switch (k) {
	    case 48: {
		keyHandler.game.keysHeld[0] = false;
		keyHandler.game.keysPressed[0] = false;
		keyHandler.game.lastKey = -10;
		break;
	    }
	    case 35: {
		keyHandler.game.keysHeld[11] = false;
		keyHandler.game.keysPressed[11] = false;
		keyHandler.game.lastKey = -12;
		break;
	    }
	    case 42: {
		keyHandler.game.keysHeld[10] = false;
		keyHandler.game.keysPressed[10] = false;
		keyHandler.game.lastKey = (-11);
		break;
	    }
	    case 49: {
		keyHandler.game.keysHeld[1] = false;
		keyHandler.game.keysPressed[1] = false;
		keyHandler.game.lastKey = -1;
		break;
	    }
	    case 50: {
		keyHandler.game.keysHeld[2] = false;
		keyHandler.game.keysPressed[2] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case 51: {
		keyHandler.game.keysHeld[3] = false;
		keyHandler.game.keysPressed[3] = false;
		keyHandler.game.lastKey = -3;
		break;
	    }
	    case 52: {
		keyHandler.game.keysHeld[4] = false;
		keyHandler.game.keysPressed[4] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case 53: {
		keyHandler.game.keysHeld[5] = false;
		keyHandler.game.keysPressed[5] = false;
		keyHandler.game.lastKey = -5;
		break;
	    }
	    case 54: {
		keyHandler.game.keysHeld[6] = false;
		keyHandler.game.keysPressed[6] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case 55: {
		keyHandler.game.keysHeld[7] = false;
		keyHandler.game.keysPressed[7] = false;
		keyHandler.game.lastKey = -7;
		break;
	    }
	    case 56: {
		keyHandler.game.keysHeld[8] = false;
		keyHandler.game.keysPressed[8] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case 57: {
		keyHandler.game.keysHeld[9] = false;
		keyHandler.game.keysPressed[9] = false;
		keyHandler.game.lastKey = -9;
		break;
	    }
	    }
	    // Action releases clear the held direction slot and its digit partner in any state,
	    // although the press set the digit slot only in state 600. Pressed flags are not touched
	    // here.
	    switch (getGameAction(k)) {
	    case UP: {
		keyHandler.game.keysHeld[14] = false;
		keyHandler.game.keysHeld[2] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case LEFT: {
		keyHandler.game.keysHeld[16] = false;
		keyHandler.game.keysHeld[4] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case RIGHT: {
		keyHandler.game.keysHeld[17] = false;
		keyHandler.game.keysHeld[6] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case DOWN: {
		keyHandler.game.keysHeld[15] = false;
		keyHandler.game.keysHeld[8] = false;
		keyHandler.game.clearLastKey();
		break;
	    }
	    case FIRE: {
		keyHandler.game.keysHeld[18] = false;
		keyHandler.game.keysHeld[5] = false;
		// As on press, fire sets lastKey to -5 unless the 5 key has already set it.
		if (k != 53) {
		    keyHandler.game.lastKey = -5;
		}
		break;
	    }
	    }
	}
    }

    public final void showNotify() {
	// Resets the key state and, once the renderer exists, repaints at once.
	if (keyHandler != null) {

	    keyHandler.reset();
	}
	if (renderer != null) {

	    repaint();
	    serviceRepaints();
	}
    }

    public final void hideNotify() {
	if (keyHandler != null) {

	    keyHandler.reset();
	}

	// Hiding pauses the game and stops sound only when a sound player exists. paused then brings
	// up the pause overlay in paint.
	if (gameContext != null && gameContext.soundPlayer != null) {

	    gameContext.paused = true;
	    gameContext.soundPlayer.stop();
	}
	if (renderer != null) {

	    repaint();
	    serviceRepaints();
	}
    }

    public final void shutdown() {
	// Disables and stops the sound and drops the player reference, after which hideNotify no
	// longer pauses. It then clears running, so run leaves its loop after the current delay and
	// calls Exit.
	gameContext.soundPlayer.enabled = false;
	gameContext.soundPlayer.stop();
	gameContext.soundPlayer = null;
	running = false;
    }

}
