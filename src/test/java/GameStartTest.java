/*
 * Follows a first start from the sound question to the main menu. The left soft key answers with
 * sound on, which enables sound, music and the player. The images of the sound page are freed when
 * the splash page starts. Then the logo page (menuState 800) leads to the menu at item 0, where
 * right and left slide through the items (menuState 10 during a slide) and left from 0 wraps to
 * the last item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameStartTest extends GameHarness {
    @Test
    public void openingReachesTheMainMenuWhereLeftAndRightCycleTheItems() throws Exception {
        waitFor("the sound question", () -> game.state == 700 && game.optionsPage == 3);
        press(GameContext.leftSoftKey);
        assertTrue(game.menu.soundOn && game.menu.musicOn && game.soundPlayer.enabled);
        assertEquals("the image sound page", 1, game.optionsPage);
        assertTrue(game.volumeImage != null && game.soundTitleImage != null);
        waitFor("the splash", () -> game.optionsPage == 2);
        assertEquals("its images are let go", null, game.volumeImage);
        waitFor("the logo page", () -> game.state == 100 && game.menuState == 800);
        waitFor("the main menu", () -> game.menuState == 0);
        assertEquals(0, game.menuSelection);

        press(key(Canvas.RIGHT));
        assertEquals(1, game.menuSelection);
        assertEquals("the slide", 10, game.menuState);
        waitFor("the slide to end", () -> game.menuState == 0);
        press(key(Canvas.LEFT));
        waitFor("the slide to end", () -> game.menuState == 0);
        press(key(Canvas.LEFT));
        assertEquals("the cycle wraps", MenuLabels.items.length - 1, game.menuSelection);
        // frameCounter above 0 shows that paint has run on the menu.
        assertTrue("the menu is painted", game.frameCounter > 0);
    }
}
