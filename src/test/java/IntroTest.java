import static org.junit.Assert.*;

import org.junit.Test;

/** A key during the intro skips to the menu; its own MIDlet, as the intro shows once a start. */
public class IntroTest {

    @Test
    public void aKeyDuringTheIntroSkipsToTheMenu() {
        // A fresh launch, not startAtMenu, since the intro only shows at a start.
        Phone.launch();
        Phone.waitFor(10000, () -> MainCanvas.running && MainCanvas.screenState == 0);
        // Timed from when the intro is seen.
        long introStart = System.currentTimeMillis();
        Phone.press(53);
        Phone.waitFor(5000, () -> MainCanvas.screenState == 2 && MenuScreen.logoImage != null);
        assertTrue("well before the two seconds the intro lasts", System.currentTimeMillis() - introStart < 1500);
        assertEquals(0, MenuScreen.state);
    }
}
