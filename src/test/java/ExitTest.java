/*
 * Chooses the last main-menu item with fire and checks that MainMIDlet.gameLoop becomes null and
 * the ticker thread, captured first, stops within two seconds.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameThread ticker = canvas.ticker;
        openMainMenu();
        select(MenuLabels.items.length - 1);
        press(key(Canvas.FIRE));
        waitFor("the MIDlet to be destroyed", () -> MainMIDlet.gameLoop == null);
        ticker.join(2000);
        assertFalse(ticker.isAlive());
    }
}
