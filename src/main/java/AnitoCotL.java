import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp runs again after every pauseApp, so the canvas is built only once and reused; resuming
 * only clears the paused flag.
 */
public final class AnitoCotL extends MIDlet {

    // Main canvas instance
   private static MainCanvas canvas = null;

    /**
     *
     *  Start or resume the game
     *
     */
   public final void startApp() {

      if (canvas == null) {
         canvas = new MainCanvas(this);
      }

      MainCanvas.paused = false;

      // Set the canvas as the active display
      Display.getDisplay(this).setCurrent(canvas);
   }

    /**
     *
     *  No resources to release
     *
     */
   public final void destroyApp(boolean b) {
   }

    /**
     *
     *  Pause the game
     *
     */
   public final void pauseApp() {
      MainCanvas.paused = true;
   }
}
