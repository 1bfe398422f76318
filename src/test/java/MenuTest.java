/*
 * Starts one MIDlet at the main menu and walks through its jobs in name order: the start screens,
 * sprite loading, moving the selection, music, New Game, save and Continue, credits, help, silent
 * audio and Exit. Each test ends back at the menu in the state the next one expects, with the
 * selection where the next one's key presses need it. atMenu is that resting check. The d tests go
 * into play and come back through saveAndLeave.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, on one MIDlet started headless; each test ends where the next begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        // Runs once, so every test shares this MIDlet.
        Phone.startAtMenu();
    }

    static boolean atMenu() {
        // The menu counts as resting only on the menu screen (2), in its top-level state (0) and
        // with no question showing.
        return MainCanvas.screenState == 2 && MenuScreen.state == 0 && !MainCanvas.confirmShowing;
    }

    @Test
    public void a1_startShowsLogoAndIntroThenTheMenuByItself() {
        // the logo and the intro each show for 20 frames of 50 ms before the menu comes by itself
        assertTrue(System.currentTimeMillis() - Phone.launchedAt >= 2000);
        // The first and fifth labels are New Game and Exit, out of five items.
        assertEquals("New Game", MenuScreen.menuLabels[0]);
        assertEquals("Exit", MenuScreen.menuLabels[4]);
        assertNotNull(MenuScreen.logoImage);
        assertEquals(0, MenuScreen.selection);
        assertEquals("the intro track", 0, MainCanvas.currentTrack);
    }

    @Test
    public void a2_spriteLoaderReadsEachFormat() throws Exception {
        SpriteLoader loader = new SpriteLoader();
        // One loader reads each format. The two image strips must be 14*4 and 14*6 pixels wide.
        assertEquals(6, loader.loadStrings("res/sglb1").length);
        assertTrue(loader.loadPalette("res/numberspal"));
        javax.microedition.lcdui.Image[] strips = loader.loadImages("res/numbers");
        assertEquals(2, strips.length);
        assertEquals(14 * 4, strips[0].getWidth());
        assertEquals(14 * 6, strips[1].getWidth());
        // a palette entry comes through into the picture, and setPaletteEntry recolours it
        int[] pixel = new int[1];
        strips[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF3C3C, pixel[0] & 0xFFFFFF);
        // Byte -1 read as an unsigned value is 255, so palette entry 1 becomes 0x00FF00, and
        // reloaded images show the new colour.
        loader.setPaletteEntry(1, (byte) 0, (byte) -1, (byte) 0);
        loader.loadImages("res/numbers")[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
        // parts pack image, x and y; frames list parts; animations list frames
        int[] parts = loader.loadIntArray("res/parts1");
        short[][] frames = loader.loadShortArrays("res/frames1");
        byte[][] animations = loader.loadByteArrays("res/animation1");
        assertEquals(12, animations.length);
        assertTrue(animations[4].length >= 3);
        // The part's image index sits in the bits from 16 up, reached through animation 10's first
        // frame and that frame's first part.
        assertEquals(1, parts[frames[animations[10][0]][0]] >> 16);
        // a stream that hands over five bytes a read gives the same pictures
        java.lang.reflect.Constructor<?> make = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any other name, or a second request, goes to the normal lookup, so the copy is
                // defined only once; defining it twice would throw.
                if (!name.equals("SpriteLoader") || findLoadedClass(name) != null) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = readAll(getParent().getResourceAsStream("SpriteLoader.class"));
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return new java.io.FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        }.loadClass("SpriteLoader").getDeclaredConstructor();
        // setAccessible lets reflection call the constructor whatever its access.
        make.setAccessible(true);
        Object chunked = make.newInstance();
        // The copy must load the same palette and strips despite the short reads.
        assertEquals(Boolean.TRUE, call(chunked, "loadPalette", "res/numberspal"));
        strips = (javax.microedition.lcdui.Image[]) call(chunked, "loadImages", "res/numbers");
        assertEquals(14 * 4, strips[0].getWidth());
        assertEquals(14 * 6, strips[1].getWidth());
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static Object call(Object target, String method, String path) throws Exception {
        // Looks up a declared method that takes one String and calls it through reflection, so the
        // copy loaded by the other class loader can be used without a cast.
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(target, path);
    }

    @Test
    public void b1_leftAndRightWrapThroughTheFiveItems() {
        // Key 4 moves left and wraps from 0 to 4; key 6 wraps back to 0. The arrow keys move the
        // same way, so the test ends at 0.
        Phone.press(52);
        assertEquals(4, MenuScreen.selection);
        Phone.press(54);
        assertEquals(0, MenuScreen.selection);
        Phone.press(MainCanvas.rightKey);
        Phone.press(MainCanvas.rightKey);
        assertEquals(2, MenuScreen.selection);
        Phone.press(MainCanvas.leftKey);
        Phone.press(52);
        assertEquals(0, MenuScreen.selection);
    }

    @Test
    public void b2_rightSoftKeyTurnsMusicOffAndOn() {
        // The right soft key toggles music. With the track reset to -1, New Game's question must
        // not start a track while music is off.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainCanvas.musicEnabled);
        MainCanvas.currentTrack = -1;
        Phone.press(53);
        assertEquals("no track while music is off", -1, MainCanvas.currentTrack);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("the right soft key answers no", atMenu());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.musicEnabled);
    }

    @Test
    public void c1_newGameAsksFirstAndNoStaysInTheMenu() {
        // The question plays track 8, and either key 3 or the right soft key answers no.
        Phone.press(53);
        assertTrue(MainCanvas.confirmShowing);
        assertEquals("the question plays the confirm track", 8, MainCanvas.currentTrack);
        Phone.press(51);
        assertTrue(atMenu());
        Phone.press(53);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(atMenu());
    }

    @Test
    public void c2_yesDeletesTheSaveAndStartsStageOne() throws Exception {
        RecordStore store = RecordStore.openRecordStore("anito_player", true);
        // A one-byte record is planted, so a count of 0 afterwards shows that yes deleted the
        // save.
        store.addRecord(new byte[] {5}, 0, 1);
        store.closeRecordStore();
        Phone.press(53);
        // Key 1 answers yes; the game opens on the story screen (state 6) with track 3.
        Phone.press(49);
        Phone.waitFor(10000, () -> MainCanvas.screenState == 3 && GameScreen.screenState == 6);
        assertEquals(1, GameScreen.stage);
        assertEquals(0, RecordStore.openRecordStore("anito_player", true).getNumRecords());
        assertTrue(GameScreen.msgText.startsWith("Stage 1."));
        assertEquals(3, MainCanvas.currentTrack);
        Phone.press(Phone.LEFT_SOFT); // the second page of the story
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(5000, () -> GameScreen.screenState == 0 && GameScreen.msgShowing);
        assertEquals("This is the forest.", GameScreen.msgText);
        assertEquals("the stage starts saved", 1, RecordStore.openRecordStore("anito_player", true).getNumRecords());
    }

    /** In play, the game menu's Save answered no goes back to the main menu. */
    static void saveAndLeave() {
        // Messages are cleared first so the right soft key reaches the game menu; Save there
        // answered no leads to the main menu.
        Phone.readMessages();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2000, () -> GameScreen.screenState == 2);
        Phone.press(56);
        Phone.press(53);
        assertEquals("Game saved. Go on playing?", GameScreen.msgText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, MenuTest::atMenu);
    }

    @Test
    public void d1_continueBringsBackTheSave() {
        Wizard player = GameScreen.player;
        // These values are changed before saving, and each must come back after Continue, which is
        // key 6 from New Game. 150 max hp follows from level 3.
        player.level = 3;
        player.experience = 1234;
        player.tileX = 9;
        Wizard.spellPoints = 2;
        Wizard.spellLevels[1] = 4;
        Wizard.inventory = StatusEffect.append(Wizard.inventory, new StatusEffect((byte) 1, (byte) 2, (byte) 0, 7, 3));
        Wizard.slots[4] = 2;
        int mapX = GameScreen.mapX, mapY = GameScreen.mapY;
        saveAndLeave();
        Phone.press(54);
        Phone.press(53);
        Phone.waitFor(10000, () -> MainCanvas.screenState == 3 && GameScreen.screenState == 0);
        player = GameScreen.player;
        assertEquals(1, GameScreen.stage);
        assertEquals(3, player.level);
        assertEquals(150, player.maxHp);
        assertEquals(1234, player.experience);
        assertEquals(9, player.tileX);
        assertEquals(mapX, GameScreen.mapX);
        assertEquals(mapY, GameScreen.mapY);
        assertEquals(3, Wizard.inventory.length);
        assertEquals(7, Wizard.inventory[2].amount);
        assertEquals(2, Wizard.slots[4]);
        // Armor 7 matches the amount of the accessory put into slot 4.
        assertEquals(7, Wizard.armor);
        assertEquals(2, Wizard.spellPoints);
        assertEquals(4, Wizard.spellLevels[1]);
    }

    @Test
    public void d2_continueWithNoSaveStartsANewGame() throws Exception {
        saveAndLeave();
        // With the save store deleted, Continue must behave like New Game and open at the Stage 1
        // story.
        RecordStore.deleteRecordStore("anito_player");
        Phone.press(54);
        Phone.press(53);
        Phone.waitFor(10000, () -> MainCanvas.screenState == 3 && GameScreen.screenState == 6);
        assertEquals(1, GameScreen.stage);
        assertEquals(1, GameScreen.player.level);
        assertTrue(GameScreen.msgText.startsWith("Stage 1."));
        // Saving and leaving again returns the menu to rest with a fresh save.
        saveAndLeave();
    }

    @Test
    public void e_creditsHaveFivePages() {
        // Two presses of key 6 select Credits (state 1). The left soft key on page 0 leaves; the
        // right soft key and key 6 each turn a page forward, and key 4 turns one back.
        Phone.press(54);
        Phone.press(54);
        Phone.press(53);
        assertEquals(1, MenuScreen.state);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("left on the first page leaves", atMenu());
        Phone.press(53);
        for (int page = 1; page <= 4; page++) {
            Phone.press(page % 2 == 0 ? 54 : Phone.RIGHT_SOFT);
            assertEquals(page, MenuScreen.subState);
        }
        Phone.press(52);
        assertEquals(3, MenuScreen.subState);
        Phone.press(54);
        Phone.press(54);
        assertTrue("right on the last page leaves", atMenu());
    }

    @Test
    public void f_helpHasSixPages() {
        // From Credits, key 6 selects Help (state 2). It has pages 0 to 5, and key 6 on the last
        // page returns to the menu.
        Phone.press(54);
        Phone.press(53);
        assertEquals(2, MenuScreen.state);
        for (int page = 1; page <= 5; page++) {
            Phone.press(54);
            assertEquals(page, MenuScreen.subState);
        }
        Phone.press(54);
        assertTrue(atMenu());
        Phone.press(53);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(atMenu());
    }

    @Test
    public void g_withoutAudioTheGameGoesOnSilently() {
        // Every player is set to null to act like missing audio; the copy lets them be put back at
        // the end.
        javax.microedition.media.Player[] players = MainCanvas.musicPlayers.clone();
        java.util.Arrays.fill(MainCanvas.musicPlayers, null);
        MainCanvas.currentTrack = -1;
        for (int i = 0; i < 3; i++) {
            // Three presses of key 4 move the selection from Help (3) back to New Game (0).
            Phone.press(52);
        }
        Phone.press(53);
        assertTrue(MainCanvas.confirmShowing);
        assertEquals(-1, MainCanvas.currentTrack);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(atMenu());
        System.arraycopy(players, 0, MainCanvas.musicPlayers, 0, players.length);
    }

    @Test
    public void h_exitEndsTheMidlet() {
        // Key 4 wraps from 0 to Exit (4). The MIDlet must stop running and no longer be the
        // current MIDlet.
        Phone.press(52);
        assertEquals(4, MenuScreen.selection);
        Phone.press(53);
        Phone.waitFor(3000, () -> MainCanvas.menuScene == null);
        assertFalse(MainCanvas.running);
        Phone.waitFor(3000, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AnitoCotL));
    }
}
