import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator (once per test JVM) and presses its keys. */
final class Phone {
    /**
     * Soft-key and fire codes are negative, apart from the number-key codes such as 53 and 49 used
     * below.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    static long launchedAt;

    interface Condition {
        boolean holds();
    }

    /** Launches the MIDlet with the system class loader, so the tests see the game's static fields. */
    static void launch() {
        launchedAt = System.currentTimeMillis();
        Thread phone = new Thread(new Runnable() {
            public void run() {
                // The record store is kept in memory, so each test JVM starts with no saved game.
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "AnitoCotL"});
            }
        });
        // A daemon thread, so the running emulator does not keep the test JVM alive once the tests
        // end.
        phone.setDaemon(true);
        phone.start();
    }

    /** Launches the MIDlet and waits, pressing nothing, until it shows the main menu. */
    static void startAtMenu() {
        launch();
        waitFor(10000, new Condition() {
            public boolean holds() {
                // Both must hold: screen state 2 alone is not taken as the menu being ready.
                return MainCanvas.screenState == 2 && MenuScreen.logoImage != null;
            }
        });
    }

    /** From the main menu: New Game, yes, through the story page into play, every message read. */
    static void newGame() {
        press(53);
        press(49);
        waitFor(10000, () -> MainCanvas.screenState == 3 && GameScreen.screenState == 6);
        startStage();
    }

    /** From a story page: its pages, then play, with the stage's lines and mission read. */
    static void startStage() {
        // One press per story page, with no time limit, so this hangs if the state never leaves 6.
        while (GameScreen.screenState == 6) {
            press(LEFT_SOFT);
        }
        waitFor(10000, () -> MainCanvas.screenState == 3 && GameScreen.screenState == 0);
        readMessages();
    }

    static void readMessages() {
        // Gives the game a few frames to raise its messages before the loop checks them.
        pause(150);
        while (GameScreen.msgShowing || GameScreen.introMode || !GameScreen.dialogDone) {
            press(RIGHT_SOFT);
        }
    }

    /** Puts a monster on the wizard's tile, where his strikes and spells reach it. */
    static void toWizard(Entity monster) {
        monster.tileX = GameScreen.player.tileX;
        monster.tileY = GameScreen.player.tileY;
        monster.offsetX = GameScreen.player.offsetX;
        monster.offsetY = GameScreen.player.offsetY;
    }

    /** A short press, held long enough for the game loop (a frame every 50 ms) to see it. */
    static void press(int key) {
        // 120 ms spans at least two 50 ms frames.
        hold(key, 120);
    }

    /** Holds a key down for the given time, as a player walking does. */
    static void hold(int key, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        pause(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The gap after release lets the next press of the same key be seen as a new one.
        pause(100);
    }

    static void waitFor(int millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // The condition is checked before the deadline, so one that holds at the very end
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(20);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
