/*
 * Runs the in-game part of the program. It builds each stage as a 3x3 grid of generated 30x30 tile
 * maps kept in record stores, drives the enemies of the current map cell, and handles damage,
 * drops and level-ups. It also draws the isometric world, the HUD and the menus reached from it.
 * Nearly all state is static and shared: screenState decides what updateGame advances, what paint
 * draws and how keyPressed reacts. keyPressed stores keys in pendingKey and applyKeyAction replays
 * them. advanceStage sets up a stage by calling buildStage (generateLayout, then loadMapRecord)
 * and then resetLevel (placeMonsters, then spawnActors).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen {
    /**
     * Duration in milliseconds of each of the five status effects, indexed by status number.
     * applyDamage and applyStatus copy these into a timer. tickActors counts enemy timers down by
     * player.frameStep, which is the real time of the last player update. The length of this array
     * also bounds the timer loop in tickActors.
     */
    static final int[] statusDurations = {6000, 12000, 8000, 2000, 6000};
    /**
     * Last step chosen by stepTowardPlayer or wanderStep, per axis, as -1, 0 or 1. wanderStep
     * tests the value left from the previous mover first, so an actor may repeat that step before
     * trying its own directions.
     */
    static int moveDx;
    static int moveDy;
    /**
     * Enemies of the current map cell, rebuilt by spawnActors. Elites come first, then guardians,
     * then ordinary monsters. tickActors, canMoveTo, updateGame and drawMinimap read each
     * element's fields without a null test.
     */
    static Entity[] actors = null;
    /**
     * Items lying in the current cell. StatusEffect.append grows this array, and the newest item's
     * index is items.length - 1, which is what itemGrid stores.
     */
    static StatusEffect[] items = null;
    /**
     * Per-tile index into items for the 30x30 cell, or -1 for an empty tile. loadStageImages
     * resets every entry to -1, and drawWorld clears entries whose tile is not floor.
     */
    static byte[][] itemGrid = null;
    /**
     * Room generation settings, set per stage by buildStage. A room is roomMinWidth plus a random
     * value in [0, roomWidthRange) tiles wide, height likewise, and each map cell gets roomCount
     * rooms.
     */
    static int roomMinWidth = 5;
    static int roomMinHeight = 5;
    static int roomWidthRange = 5;
    static int roomHeightRange = 5;
    static int roomCount = 10;
    /**
     * Ordinary monsters left in each cell, indexed [mapX][mapY]. placeMonsters fills it, and
     * applyDamage decrements it when a rank 0 actor dies. Mission kind 0 is cleared once all nine
     * entries reach zero.
     */
    static byte[][] monstersLeft = null;
    /**
     * Rank 2 actors left per cell; the target count of mission kind 1.
     */
    static byte[][] elitesLeft = null;
    /**
     * Rank 4 actors left per cell; the target count of mission kind 2.
     */
    static byte[][] guardiansLeft = null;
    /**
     * Set to 1 by placeMonsters for the current cell on boss stages.
     */
    static byte[][] bossCells = null;
    static final int screenWidth = MainCanvas.screenWidth;
    static final int screenHeight = MainCanvas.screenHeight;
    /**
     * Top edge of the 23-pixel HUD strip at the bottom of the screen. The world view is clipped to
     * the area above it.
     */
    static final int hudTop = screenHeight - 23;
    static Wizard player;
    static byte menuIndex;
    static Random random = null;
    static MainCanvas game = null;
    /**
     * Screen size in 32-pixel units; a 176-pixel-wide screen, for example, gives 5.
     */
    static final int halfWidth = screenWidth / 32;
    static final int halfHeight = hudTop / 32;
    /**
     * drawWorld adds panelOffX to viewRow and panelOffY to viewCol to pick the tile its sweep
     * starts from. With halfWidth 5 and halfHeight 5 these are -12 and -3.
     */
    static final int panelOffX = -halfHeight - halfWidth - 1 - 1;
    static final int panelOffY = halfWidth - halfHeight - 2 - 1;
    /**
     * Time of the last enemy AI tick; updateGame runs tickActors at most every 100 ms.
     */
    static long lastFrameMs;
    /**
     * Time of the last player.update call, also used to time the death animation on the game-over
     * screen.
     */
    static long lastTickMs;
    /**
     * Time of the last animation frame step for the player, the actors, the status icons and the
     * projectiles.
     */
    static long lastActorMs;
    /**
     * Tile and sub-tile offset the view is centred on. syncViewport copies them from the player,
     * and drawWorld uses the offsets to scroll by less than a tile.
     */
    static int viewCol = 0;
    static int viewRow = 0;
    static int viewOffX = 0;
    static int viewOffY = 0;
    /**
     * Screen centre in pixels, with the 17-pixel hudHeight taken off the height. The menus place
     * the wheel and its icons around this point.
     */
    final int centerX;
    final int centerY;
    static final byte hudHeight;
    /**
     * Message box height: two lines of text plus 12 pixels of margin and line spacing.
     */
    static int msgHeight;
    static int msgY;
    /**
     * Character index where the current page of msgText stopped, or -1 after a reset. The draw
     * methods set it only when a page overflows or hits a page break, so after the last page it
     * keeps the previous page's value. keyPressed moves msgScrollPos there to turn the page.
     */
    static int msgScrollEnd;
    /**
     * Index of the first character drawn on the current page.
     */
    static int msgScrollPos;
    /**
     * While true, the message box is drawn over every screen, keyPressed only pages or closes it,
     * and tickActors is paused.
     */
    static boolean msgShowing;
    /**
     * Placement of the message box: 0 at the top, 1 at msgY, 2 centred.
     */
    static byte msgAlign;
    static int msgColor;
    static String msgText;
    /**
     * Size of the item detail popup of the inventory screen, centred in the area above the
     * 17-pixel hudHeight.
     */
    static int popupWidth;
    static int popupHeight;
    static boolean popupOpen;
    static Font font;
    /**
     * Animation sets by slot. The constructor fills slot 0 and loadStageImages fills slots 1 to 3;
     * slot 1 stays null for stage numbers with no case there. An entity's animSetIndex picks the
     * slot.
     */
    static FrameData[] animSets;
    /**
     * Active screen, matching the cases of paint: 0 world, 1 spell levels, 2 action wheel menu, 3
     * inventory, 4 character stats, 5 game over, 6 full-screen text pages, 7 minimap.
     */
    static byte screenState;
    static String[] texts;
    static String[] labels;
    static String[] dialogLines;
    static String[] weaponNames;
    static String[] accessoryNames;
    static Image[] weaponImages;
    static Image[] accessoryImages;
    static Image[] charImages;
    static Image[] smallDigits;
    static Image[] largeDigits;
    static Image[] statusImages;
    static Image[] boltImages;
    static Image[] shotImages;
    static Image[] smokeImages;
    /**
     * Current stage, 1 to 8 in play. advanceStage ends the run when it moves past 8.
     */
    static int stage;
    /**
     * Flipped once per world frame; selects one of two sparkle patterns drawn over floor items.
     */
    static boolean flickerOn;
    /**
     * Tiles of the current cell, indexed [x][y]. 0 is void. 1 and 2 are solid, drawn with
     * wallImages[6] and [7]. Values above 2 are walkable floor: 3 and 4 are plain floor, 90 marks
     * the three covered tiles of a merged 2x2 floor, and 100 + n is its drawn corner using
     * floorImages[n]. Negative values are wall pieces drawn with wallImages[-v - 1], and -50 marks
     * the covered tiles of a wall pair.
     */
    static byte[][] mapTiles;
    /**
     * Current cell in the 3x3 grid. loadMapRecord sets it, and the per-cell counters are indexed
     * with it.
     */
    static int mapX;
    static int mapY;
    /**
     * Cell in which the player starts the stage, chosen by generateLayout; buildStage loads this
     * cell first.
     */
    static byte startRow;
    static byte startCol;
    /**
     * Spawn tile, the centre of the first room carved in the start cell; -1 until generateLayout
     * sets it.
     */
    static byte spawnX;
    static byte spawnY;
    /**
     * Shared scratch buffer for record store names and composed strings. buildStage replaces it
     * and releaseStage nulls it.
     */
    static StringBuffer textBuf;
    private static Image[] wallImages;
    private static Image[] floorImages;
    /**
     * Mission of the stage: 0 kill every ordinary monster, 1 every rank 2 actor, 2 every rank 4
     * actor, 3 the single boss. checkMission tests the matching counter.
     */
    static int mapKind;
    /**
     * Set by checkMission on every world update once the mission's targets are gone.
     */
    static boolean stageCleared;
    /**
     * Whether the mission banner has been shown for this stage.
     */
    static boolean dialogDone;
    /**
     * Set once the stage-clear message has been started, so later updates do not start it again.
     */
    static boolean confirmPending;
    /**
     * While true, keyPressed ignores world keys and updateGame shows the dialogLines one after
     * another.
     */
    static boolean introMode;
    /**
     * Index of the dialog line shown last.
     */
    static byte dialogIndex;
    /**
     * Projectile image index, alternating 1 and 2 on each animation tick.
     */
    static int projFrame;
    /**
     * Key last pressed on the world screen. applyKeyAction repeats its action on every update
     * until clearKeyAction or a status 3 timer resets it to 0.
     */
    static int pendingKey;
    /**
     * Scratch values for drawActor; frameImage, frameDx and frameDy are unpacked from framePart.
     */
    static byte[] frameIndices;
    static short[] frameCells;
    static int framePart;
    static int frameImage;
    static byte frameDx;
    static byte frameDy;
    /**
     * Timer shared by the type 20 shock arcs and the rank 2 and rank 4 rings in drawWorld. Effects
     * drawn in the same frame therefore advance each other.
     */
    static int effectTimer;
    /**
     * Current statusImages index for each of the five status icons, advanced on every animation
     * tick. After their first wrap they cycle 3-4, 0-2, 9-11, 7-8 and 5-6 for statuses 0 to 4.
     */
    static final int[] statusFrames;
    /**
     * Vertical bob shared by all type 2 actors. It moves by bobStep each time one of them is drawn
     * and turns once it passes 3 or -3, so it ranges from -4 to 4.
     */
    static int bobOffset;
    static int bobStep;
    /**
     * Smoke puffs shown for a type 20 actor's state 1 attack. It is reset to 0 whenever that
     * attack is not on its last frame.
     */
    static int smokeCount;
    /**
     * Selected spell row on the spell screen, 0 to 2.
     */
    int menuSel = 0;
    /**
     * Which of the four wheel icons drawActionWheel draws; each mode sets these when its slide
     * ends.
     */
    boolean showLeftIcon = true;
    boolean showRightIcon = true;
    boolean showBottomIcon = true;
    boolean showTopIcon = true;
    /**
     * True once the wheel has reached the resting offset of the current mode.
     */
    boolean wheelDone = false;
    /**
     * Wheel offset from the screen centre in pixels. keyPressed sets it to the current screen's
     * target offset, so the next drawActionWheel call clamps there at once and reports done.
     */
    int wheelX = 0;
    int wheelY = 0;
    int wheelStep = 10;
    /**
     * Inventory cursor, matching Wizard.slots: 0 and 1 are the weapon slots at the left and right,
     * 2 to 4 the accessory slots in the middle column from top to bottom.
     */
    static int invCursor;
    static final Font smallFont;
    /**
     * Phase 0 to 4 of the selection pulse, advanced by each drawPulse call.
     */
    int pulsePhase = 0;
    /**
     * Flipped by each draw that uses it, which makes the low-HP bar and the player's minimap dot
     * blink.
     */
    static boolean blinkOn;
    /**
     * Mission targets left over all cells. It is summed when the minimap opens, not on each draw.
     */
    private static int targetsLeft;

    static {
        hudHeight = 17;
        font = null;
        texts = null;
        labels = null;
        dialogLines = null;
        weaponNames = null;
        accessoryNames = null;
        weaponImages = null;
        accessoryImages = null;
        charImages = null;
        smallDigits = null;
        largeDigits = null;
        statusImages = null;
        boltImages = null;
        shotImages = null;
        smokeImages = null;
        mapTiles = null;
        mapX = 0;
        mapY = 0;
        startRow = -1;
        startCol = -1;
        spawnX = -1;
        spawnY = -1;
        textBuf = null;
        projFrame = 0;
        frameIndices = null;
        frameCells = null;
        effectTimer = 0;
        // Starting frames; the wraps in updateGame bring them into their per-status ranges after a
        // few ticks.
        statusFrames = new int[]{0, 3, 5, 7, 9};
        bobOffset = 0;
        bobStep = 1;
        smokeCount = 0;
        invCursor = 0;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blinkOn = false;
        targetsLeft = 0;
    }

    /**
     * Loads the strings and images needed in play, advancing the loading bar between groups. It
     * then starts a new game or resumes the save, depending on MainCanvas.startMode. An exception
     * anywhere in loading is printed, and the fields after that point stay unset.
     */
    GameScreen(MainCanvas canvas) {
        game = canvas;
        centerX = screenWidth >> 1;
        // Shifting binds looser than subtraction, so this is (screenHeight - hudHeight) / 2; a
        // 208-pixel screen gives 95.
        centerY = screenHeight - hudHeight >> 1;
        menuIndex = 0;
        random = new Random(System.currentTimeMillis());
        font = Font.getDefaultFont();
        // Two lines of font height each plus 12 pixels; a 14-pixel font gives a 40-pixel box.
        msgHeight = Font.getDefaultFont().getHeight() * 2 + 12;
        msgY = screenHeight - msgHeight;
        msgScrollEnd = -1;
        msgScrollPos = 0;
        msgText = "";
        msgShowing = false;
        popupOpen = false;
        lastFrameMs = System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();
        lastActorMs = System.currentTimeMillis();
        pendingKey = 0;
        // One counter per cell of the 3x3 map grid.
        monstersLeft = new byte[3][3];
        elitesLeft = new byte[3][3];
        guardiansLeft = new byte[3][3];
        bossCells = new byte[3][3];
        textBuf = new StringBuffer();

        try {
            SpriteLoader loader = new SpriteLoader();
            weaponNames = loader.loadStrings("res/swpn");
            accessoryNames = loader.loadStrings("res/sacc");
            texts = loader.loadStrings("res/sgs1");
            labels = loader.loadStrings("res/scs1");
            dialogLines = loader.loadStrings("res/sdlg1");
            // A palette is loaded before the images drawn with it, and clearPalette separates
            // unrelated groups.
            loader.loadPalette("res/palitm");
            weaponImages = loader.loadImages("res/pwpn");
            accessoryImages = loader.loadImages("res/pacc");
            loader.loadPalette("res/housepal");
            loader.loadImages("res/housep");
            game.advanceLoading();
            // Four colour variants of the small and large digit strips. Each reload of the same
            // numbers resource after palette entry 1 changes fills the next slot, and
            // drawCountIcon's color argument picks the slot.
            smallDigits = new Image[4];
            largeDigits = new Image[4];
            loader.clearPalette();
            loader.loadPalette("res/numberspal");
            Image[] numbers = loader.loadImages("res/numbers");
            smallDigits[0] = numbers[0];
            largeDigits[0] = numbers[1];
            loader.setPaletteEntry(1, (byte) -1, (byte) -1, (byte) -1);
            numbers = loader.loadImages("res/numbers");
            smallDigits[1] = numbers[0];
            largeDigits[1] = numbers[1];
            loader.setPaletteEntry(1, (byte) -1, (byte) -1, (byte) 0);
            numbers = loader.loadImages("res/numbers");
            smallDigits[2] = numbers[0];
            largeDigits[2] = numbers[1];
            loader.setPaletteEntry(1, (byte) 0, (byte) -1, (byte) -18);
            numbers = loader.loadImages("res/numbers");
            smallDigits[3] = numbers[0];
            largeDigits[3] = numbers[1];
            loader.clearPalette();
            loader.loadPalette("/res/charscrpal");
            charImages = loader.loadImages("/res/charscr");
            game.advanceLoading();
            loader.clearPalette();
            loader.loadPalette("/res/projpal");
            boltImages = loader.loadImages("/res/projp");
            // Reloads the projectile images with two palette entries changed. The first load feeds
            // the player's bolts and this variant the type 3 shots.
            loader.setPaletteEntry(1, (byte) 0, (byte) -1, (byte) 0);
            loader.setPaletteEntry(2, (byte) 0, (byte) -1, (byte) 0);
            shotImages = loader.loadImages("/res/projp");
            game.advanceLoading();
            // Shared with MainCanvas instead of loaded again.
            statusImages = MainCanvas.statusImages;
            loader.clearPalette();
            System.gc();
            // Slot 0 is filled here; loadStageImages fills slots 1 to 3 for each stage.
            animSets = new FrameData[4];
            loader.loadPalette("res/palm");
            Image[] images = loader.loadImages("res/pm");
            int[] parts = loader.loadIntArray("res/parts1");
            short[][] frames = loader.loadShortArrays("res/frames1");
            byte[][] animations = loader.loadByteArrays("res/animation1");
            animSets[0] = new FrameData(images, animations, frames, parts);
            loader.loadPalette("res/smokepal");
            smokeImages = loader.loadImages("res/smoke");
            game.advanceLoading();
            System.gc();
            game.advanceLoading();
            player = new Wizard(this);
            stage = 0;
            dialogIndex = 0;
            // A new game opens on the full-screen text page showing dialogLines[0]. Once in the
            // world, updateGame continues the intro line by line while introMode is set.
            introMode = true;
            dialogDone = false;
            msgText = dialogLines[0];
            msgScrollEnd = -1;
            msgScrollPos = 0;
            screenState = 6;
            // startMode 0 is a new game: the saved player record is deleted before stage 1 is
            // built. A missing store only raises an exception, which is ignored.
            if (MainCanvas.startMode == 0) {
                try {
                    RecordStore.deleteRecordStore("anito_player");
                } catch (Exception ignored) {
                }

                advanceStage();
                MainCanvas.playMusic((byte) 3);
            } else if (MainCanvas.startMode == 1) {
                // startMode 1 resumes. A successful load respawns the saved cell's enemies, loads
                // the stage images and goes straight to the world, skipping the text page. A
                // failed load starts stage 1 instead and switches startMode to 0.
                if (loadGame()) {
                    introMode = false;
                    dialogLines = null;
                    msgText = "";
                    resetLevel(mapKind);
                    loadStageImages();
                    stageCleared = false;
                    dialogDone = false;
                    confirmPending = false;
                    syncViewport();
                    screenState = 0;
                } else {
                    advanceStage();
                    MainCanvas.startMode = 0;
                }
            }

            game.advanceLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the tile and animation images of the current stage. Floor and wall variants depend on
     * the stage number. Slot 1 uses one image set for stages 1-3 and 5-7, recoloured by palette
     * overrides for 2/6 and 3/7, and its own sets for stages 4 and 8; slots 2 and 3 are the same
     * every stage. It also empties the item grid, so no dropped items carry over.
     */
    private static void loadStageImages() {
        SpriteLoader loader = new SpriteLoader();
        String floorSuffix = "00";
        String wallSuffix = "00";
        switch (stage) {
            case 1:
                floorSuffix = "00";
                wallSuffix = "00";
                break;
            case 2:
                floorSuffix = "01";
                wallSuffix = "01";
                break;
            case 3:
                floorSuffix = "00";
                wallSuffix = "01";
                break;
            case 4:
                floorSuffix = "01";
                wallSuffix = "02";
                break;
            case 5:
                floorSuffix = "00";
                wallSuffix = "02";
                break;
            case 6:
                floorSuffix = "01";
                wallSuffix = "01";
                break;
            case 7:
                floorSuffix = "00";
                wallSuffix = "00";
                break;
            case 8:
                floorSuffix = "01";
                wallSuffix = "01";
                break;
            default:
                break;
        }

        // Each group starts from a cleared palette so entries from the previous group do not leak
        // into it.
        loader.clearPalette();
        loader.loadPalette("res/floorp" + floorSuffix);
        floorImages = loader.loadImages("res/floor" + floorSuffix);
        loader.clearPalette();
        loader.loadPalette("res/wallp" + wallSuffix);
        wallImages = loader.loadImages("res/wall" + wallSuffix);
        animSets[1] = null;
        loader.clearPalette();
        switch (stage) {
            case 1:
            case 5:
                loader.loadPalette("res/palz");
                animSets[1] = new FrameData(loader.loadImages("res/pz"), loader.loadByteArrays("res/animation2"), loader.loadShortArrays("res/frames2"), loader.loadIntArray("res/parts2"));
                break;
            case 2:
            case 6:
                loader.loadPalette("res/palz");
                // Overrides selected palette entries so the same images load in another colour
                // scheme for stages 2 and 6.
                loader.setPaletteEntry(1, (byte) -52, (byte) -116, (byte) 122);
                loader.setPaletteEntry(2, (byte) -90, (byte) 82, (byte) 79);
                loader.setPaletteEntry(3, (byte) -10, (byte) -28, (byte) -80);
                loader.setPaletteEntry(4, (byte) -80, (byte) 8, (byte) 17);
                loader.setPaletteEntry(5, (byte) 123, (byte) 38, (byte) 44);
                loader.setPaletteEntry(6, (byte) -30, (byte) 15, (byte) 29);
                loader.setPaletteEntry(7, (byte) 95, (byte) 43, (byte) 103);
                loader.setPaletteEntry(9, (byte) 65, (byte) 18, (byte) 53);
                loader.setPaletteEntry(10, (byte) -125, (byte) 78, (byte) -90);
                loader.setPaletteEntry(11, (byte) -41, (byte) -95, (byte) -120);
                loader.setPaletteEntry(12, (byte) 28, (byte) 1, (byte) 3);
                animSets[1] = new FrameData(loader.loadImages("res/pz"), loader.loadByteArrays("res/animation2"), loader.loadShortArrays("res/frames2"), loader.loadIntArray("res/parts2"));
                break;
            case 3:
            case 7:
                loader.loadPalette("res/palz");
                loader.setPaletteEntry(1, (byte) -93, (byte) -116, (byte) -78);
                loader.setPaletteEntry(2, (byte) 116, (byte) 99, (byte) -128);
                loader.setPaletteEntry(3, (byte) -36, (byte) -67, (byte) -16);
                loader.setPaletteEntry(4, (byte) 29, (byte) 68, (byte) -116);
                loader.setPaletteEntry(5, (byte) 72, (byte) 62, (byte) 79);
                loader.setPaletteEntry(6, (byte) 44, (byte) 102, (byte) -46);
                loader.setPaletteEntry(7, (byte) 108, (byte) 122, (byte) 52);
                loader.setPaletteEntry(9, (byte) 64, (byte) 71, (byte) 28);
                loader.setPaletteEntry(10, (byte) -102, (byte) -76, (byte) 87);
                loader.setPaletteEntry(11, (byte) -78, (byte) -103, (byte) -62);
                loader.setPaletteEntry(12, (byte) 12, (byte) 12, (byte) 12);
                animSets[1] = new FrameData(loader.loadImages("res/pz"), loader.loadByteArrays("res/animation2"), loader.loadShortArrays("res/frames2"), loader.loadIntArray("res/parts2"));
                break;
            case 4:
                loader.loadPalette("res/tikpal");
                animSets[1] = new FrameData(loader.loadImages("res/tikp"), loader.loadByteArrays("res/animation3"), loader.loadShortArrays("res/frames3"), loader.loadIntArray("res/parts3"));
                break;
            case 8:
                loader.loadPalette("res/kaprepal");
                animSets[1] = new FrameData(loader.loadImages("res/kaprep"), loader.loadByteArrays("res/animation6"), loader.loadShortArrays("res/frames6"), loader.loadIntArray("res/parts6"));
                break;
            default:
                break;
        }

        loader.clearPalette();
        loader.loadPalette("res/whisppal");
        animSets[2] = new FrameData(loader.loadImages("res/whispp"), loader.loadByteArrays("res/animation5"), loader.loadShortArrays("res/frames5"), loader.loadIntArray("res/parts5"));
        loader.clearPalette();
        loader.loadPalette("res/pal4");
        animSets[3] = new FrameData(loader.loadImages("res/p4"), loader.loadByteArrays("res/animation4"), loader.loadShortArrays("res/frames4"), loader.loadIntArray("res/parts4"));
        // Fresh item grid with -1 in every tile and no items.
        itemGrid = new byte[30][30];
        items = null;

        for (int i = itemGrid.length; --i >= 0; ) {
            for (int j = itemGrid[i].length; --j >= 0; ) {
                itemGrid[i][j] = -1;
            }
        }

        System.gc();
    }

    /**
     * Moves to the next stage. Stage 9 ends the run by setting startMode 3 and returning to the
     * main menu. Otherwise it picks the mission kind, builds the maps, places enemies and puts the
     * player on the spawn tile with full HP and MP and no statuses. Stages map to kinds in pairs:
     * 1 and 5 to kind 0, 2 and 6 to kind 2, 3 and 7 to kind 1, 4 and 8 to kind 3.
     */
    private static void advanceStage() {
        stage++;
        int kind;
        switch (stage) {
            case 1:
            case 5:
                kind = 0;
                break;
            case 2:
            case 6:
                kind = 2;
                break;
            case 3:
            case 7:
                kind = 1;
                break;
            case 4:
            case 8:
                kind = 3;
                break;
            case 9:
                MainCanvas.startMode = 3;
                startNewGame();
                return;
            default:
                kind = 0;
                break;
        }

        mapKind = kind;
        // buildStage must come first: it loads the start cell's tiles and sets mapX and mapY,
        // which spawnActors and createActor in resetLevel depend on.
        buildStage(stage);
        resetLevel(mapKind);
        // spawnX and spawnY were set by generateLayout during buildStage.
        player.tileX = spawnX;
        player.tileY = spawnY;
        player.hp = player.maxHp;
        player.mp = player.maxMp;

        for (int i = player.statusTimers.length; --i >= 0; ) {
            player.statusTimers[i] = 0;
        }

        System.gc();
    }

    /**
     * One step of the game loop; only the world (0) and game-over (5) screens advance here. In the
     * world it runs the intro dialog and mission banner, the player's input and update, and
     * animation ticks. It also runs enemy AI every 100 ms, checks the mission and starts the stage
     * transition. Finally it syncs the view and switches to game over once HP reaches zero.
     */
    static final void updateGame() {
        switch (screenState) {
            case 0:
                if (introMode) {
                    if (actors != null && actors[0].hp > 0 && !msgShowing) {
                        if (++dialogIndex < dialogLines.length) {
                            msgAlign = 1;
                            msgColor = 8997439;
                            msgText = dialogLines[dialogIndex];
                            msgShowing = true;
                        } else {
                            introMode = false;
                            MainCanvas.stopMusic();
                        }
                    }
                } else if (!dialogDone) {
                    msgAlign = 1;
                    textBuf.setLength(0);
                    textBuf.append(texts[6]).append(" ").append(texts[7 + mapKind]);
                    msgText = textBuf.toString();
                    msgColor = 8997439;
                    msgShowing = true;
                    dialogDone = true;
                }

                if (player.hp > 0) {
                    applyKeyAction();
                    player.updateActions();
                    // player.update gets the real elapsed time as frameStep, which tickActors also
                    // uses for enemy status timers; a 130 ms gap gives 130.
                    int elapsed = (int) (System.currentTimeMillis() - lastTickMs);
                    if (elapsed >= 100) {
                        player.frameStep = elapsed;
                        player.update();
                        lastTickMs = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - lastActorMs >= 100L) {
                        // The player's clip loops in states 10, 0 and 3 and holds on its last
                        // frame otherwise.
                        advanceFrame(player, player.state == 10 || player.state == 0 || player.state == 3);

                        for (int i = actors.length; --i >= 0; ) {
                            // Actors loop their clip unless dead (-100), in state 1, or type 20 in
                            // state 2. Those clips hold their last frame, which the attack code
                            // detects with animStep >= lastStep.
                            if (actors[i].state != -100 && actors[i].state != 1
                                    && (actors[i].type != 20 || actors[i].state != 2)
                                    && (actors[i].type != 20 || actors[i].state != 1)) {
                                advanceFrame(actors[i], true);
                                continue;
                            }
                            advanceFrame(actors[i], false);
                        }

                        // Advances every status icon's frame; the tests below wrap each index back
                        // into its own range.
                        for (int i = statusFrames.length; --i >= 0; ) {
                            statusFrames[i]++;
                        }

                        if (statusFrames[0] > 4) {
                            statusFrames[0] = 3;
                        }

                        if (statusFrames[1] > 2) {
                            statusFrames[1] = 0;
                        }

                        if (statusFrames[2] > 11) {
                            statusFrames[2] = 9;
                        }

                        if (statusFrames[3] > 8) {
                            statusFrames[3] = 7;
                        }

                        if (statusFrames[4] > 6) {
                            statusFrames[4] = 5;
                        }

                        // Projectile frame alternates between 1 and 2.
                        projFrame++;
                        if (projFrame > 2) {
                            projFrame = 1;
                        }

                        lastActorMs = System.currentTimeMillis();
                    }
                }

                // Runs on every update, so a state change selects its new clip before the next
                // frame tick.
                updateAnimations();
                if (System.currentTimeMillis() - lastFrameMs >= 100L) {
                    // Enemy AI pauses while a message box is open. The timestamp still advances,
                    // so no burst of ticks follows when the box closes.
                    if (!msgShowing) {
                        tickActors();
                    }

                    lastFrameMs = System.currentTimeMillis();
                }

                checkMission();
                if (stageCleared) {
                    // On the first update after clearing, the clear message starts once. Boss
                    // stages instead load the boss dialog, named from stage / 4 (1 after stage 4,
                    // 2 after stage 8), and turn intro mode on.
                    if (!confirmPending) {
                        confirmPending = true;
                        msgAlign = 1;
                        MainCanvas.playMusic((byte) 4);
                        switch (mapKind) {
                            case 0:
                                msgText = texts[11];
                                msgShowing = true;
                                msgColor = 8997439;
                                break;
                            case 1:
                                msgText = texts[12];
                                msgShowing = true;
                                msgColor = 8997439;
                                break;
                            case 2:
                                msgText = texts[13];
                                msgShowing = true;
                                msgColor = 8997439;
                                break;
                            case 3: {
                                msgScrollEnd = -1;
                                msgScrollPos = 0;
                                dialogIndex = 0;
                                SpriteLoader loader = new SpriteLoader();
                                dialogLines = null;
                                dialogLines = loader.loadStrings("res/sb" + stage / 4);
                                msgText = dialogLines[0];
                                msgShowing = true;
                                msgColor = 8997439;
                                introMode = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Once the message is closed, the next stage's opening dialog, named from
                    // stage + 1, is loaded and the text page takes over. keyPressed's case 6 then
                    // advances the stage. Music 9 follows stage 8 and music 3 follows the others.
                    if (!msgShowing) {
                        msgScrollEnd = -1;
                        msgScrollPos = 0;
                        SpriteLoader loader = new SpriteLoader();
                        dialogLines = null;
                        dialogLines = loader.loadStrings("res/sdlg" + (stage + 1));
                        msgText = dialogLines[0];
                        screenState = 6;
                        MainCanvas.playMusic(stage < 8 ? (byte) 3 : (byte) 9);
                    }
                }

                // The view follows the player on every update, after any stage change.
                syncViewport();
                // Death switches to the game-over screen and selects the death clip 10;
                // setAnimation restarts it from frame 0 when the clip changes.
                if (player.hp <= 0) {
                    screenState = 5;
                    lastTickMs = System.currentTimeMillis();
                    setAnimation(player, 10, false);
                    MainCanvas.playMusic((byte) 1);
                }
                return;
            case 5:
                // lastTickMs is not refreshed here. After the first 300 ms the death clip
                // therefore advances on every call until it holds on its last frame.
                if (System.currentTimeMillis() - lastTickMs >= 300L) {
                    advanceFrame(player, false);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Chooses each entity's clip and mirroring from its type, state and facing. Left-facing 10 and
     * 9 reuse the clips of right-facing 6 and 5, mirrored. For the player, facings 6/10 use even
     * clip indices and 5/9 odd ones. Combinations with no case keep the current clip.
     */
    private static void updateAnimations() {
        // State 3 uses clip 11 for every facing and mirrors it once the step passes 1.
        // setAnimation keeps the step when the clip is unchanged, so the flip happens
        // mid-animation.
        if (player.state == 3) {
            setAnimation(player, 11, player.animStep > 1);
        } else if (player.facing == 6) {
            if (player.state == -1) {
                setAnimation(player, 8, false);
            }

            if (player.state == 10) {
                setAnimation(player, 2, false);
            }

            if (player.state == 0) {
                setAnimation(player, 0, false);
            }

            if (player.state == 1 || player.state == 4) {
                setAnimation(player, 4, false);
            } else if (player.state == 2 || player.state == 5) {
                setAnimation(player, 6, false);
            }
        } else if (player.facing == 5) {
            if (player.state == -1) {
                setAnimation(player, 9, false);
            }

            if (player.state == 10) {
                setAnimation(player, 3, false);
            }

            if (player.state == 0) {
                setAnimation(player, 1, false);
            }

            if (player.state == 1 || player.state == 4) {
                setAnimation(player, 5, false);
            } else if (player.state == 2 || player.state == 5) {
                setAnimation(player, 7, false);
            }
        } else if (player.facing == 10) {
            if (player.state == -1) {
                setAnimation(player, 8, true);
            }

            if (player.state == 10) {
                setAnimation(player, 2, true);
            }

            if (player.state == 0) {
                setAnimation(player, 0, true);
            }

            if (player.state == 1 || player.state == 4) {
                setAnimation(player, 4, true);
            } else if (player.state == 2 || player.state == 5) {
                setAnimation(player, 6, true);
            }
        } else if (player.facing == 9) {
            if (player.state == -1) {
                setAnimation(player, 9, true);
            }

            if (player.state == 10) {
                setAnimation(player, 3, true);
            }

            if (player.state == 0) {
                setAnimation(player, 1, true);
            }

            if (player.state == 1 || player.state == 4) {
                setAnimation(player, 5, true);
            } else if (player.state == 2 || player.state == 5) {
                setAnimation(player, 7, true);
            }
        }

        // Types 10 and 20 have their own tables. Type 2 picks clip 0 or 1. The remaining types
        // share one table in which a running status 3 timer shows clip 4, the same clip as state
        // -1, and the death clip is 5 for type 1 and 6 for type 3.
        for (int i = actors.length; --i >= 0; ) {
            Entity e = actors[i];
            if (e.type == 10) {
                if (e.state == -100) {
                    setAnimation(e, 7, false);
                } else if (e.facing == 6) {
                    if (e.state == 10) {
                        setAnimation(e, 2, false);
                    } else if (e.state == 1) {
                        setAnimation(e, 4, false);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, false);
                    }
                } else if (e.facing == 10) {
                    if (e.state == 10) {
                        setAnimation(e, 2, true);
                    } else if (e.state == 1) {
                        setAnimation(e, 4, true);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, true);
                    }
                } else if (e.facing == 9) {
                    if (e.state == 10) {
                        setAnimation(e, 3, true);
                    } else if (e.state == 1) {
                        setAnimation(e, 4, true);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, true);
                    }
                } else if (e.facing == 5) {
                    if (e.state == 10) {
                        setAnimation(e, 3, false);
                    } else if (e.state == 1) {
                        setAnimation(e, 4, false);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, false);
                    }
                }
            } else if (e.type == 20) {
                if (e.state == -100) {
                    setAnimation(e, 8, false);
                } else if (e.facing == 6) {
                    if (e.state == 10) {
                        setAnimation(e, 2, false);
                    } else if (e.state == 1) {
                        setAnimation(e, 6, false);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, false);
                    } else if (e.state == 0) {
                        setAnimation(e, 0, false);
                    }
                } else if (e.facing == 10) {
                    if (e.state == 10) {
                        setAnimation(e, 2, true);
                    } else if (e.state == 1) {
                        setAnimation(e, 6, true);
                    } else if (e.state == 2) {
                        setAnimation(e, 4, true);
                    } else if (e.state == 0) {
                        setAnimation(e, 0, true);
                    }
                } else if (e.facing == 9) {
                    if (e.state == 10) {
                        setAnimation(e, 3, true);
                    } else if (e.state == 1) {
                        setAnimation(e, 7, true);
                    } else if (e.state == 2) {
                        setAnimation(e, 5, true);
                    } else if (e.state == 0) {
                        setAnimation(e, 1, true);
                    }
                } else if (e.facing == 5) {
                    if (e.state == 10) {
                        setAnimation(e, 3, false);
                    } else if (e.state == 1) {
                        setAnimation(e, 7, false);
                    } else if (e.state == 2) {
                        setAnimation(e, 5, false);
                    } else if (e.state == 0) {
                        setAnimation(e, 1, false);
                    }
                }
            } else if (e.type == 2) {
                // Facings 10, 9 and 8 all carry the left bit 8.
                boolean mirrored = e.facing == 10 || e.facing == 9 || e.facing == 8;
                if (e.state == 10) {
                    setAnimation(e, 0, mirrored);
                } else if (e.state == 1 || e.state == -100) {
                    setAnimation(e, 1, mirrored);
                }
            } else if (e.facing == 6) {
                if (e.state == -100) {
                    if (e.type == 1) {
                        setAnimation(e, 5, false);
                    } else if (e.type == 3) {
                        setAnimation(e, 6, false);
                    }
                } else if (e.statusTimers[3] > 0) {
                    setAnimation(e, 4, false);
                } else if (e.state == 10) {
                    setAnimation(e, 0, false);
                } else if (e.state == 1) {
                    setAnimation(e, 2, false);
                } else if (e.state == -1) {
                    setAnimation(e, 4, false);
                }
            } else if (e.facing == 5) {
                if (e.state == -100) {
                    if (e.type == 1) {
                        setAnimation(e, 5, false);
                    } else if (e.type == 3) {
                        setAnimation(e, 6, false);
                    }
                } else if (e.statusTimers[3] > 0) {
                    setAnimation(e, 4, false);
                } else if (e.state == 10) {
                    setAnimation(e, 1, false);
                } else if (e.state == 1) {
                    setAnimation(e, 3, false);
                } else if (e.state == -1) {
                    setAnimation(e, 4, false);
                }
            } else if (e.facing == 10) {
                if (e.state == -100) {
                    if (e.type == 1) {
                        setAnimation(e, 5, false);
                    } else if (e.type == 3) {
                        setAnimation(e, 6, false);
                    }
                } else if (e.statusTimers[3] > 0) {
                    setAnimation(e, 4, true);
                } else if (e.state == 10) {
                    setAnimation(e, 0, true);
                } else if (e.state == 1) {
                    setAnimation(e, 2, true);
                } else if (e.state == -1) {
                    setAnimation(e, 4, true);
                }
            } else if (e.facing == 9) {
                if (e.state == -100) {
                    if (e.type == 1) {
                        setAnimation(e, 5, false);
                    } else if (e.type == 3) {
                        setAnimation(e, 6, false);
                    }
                } else if (e.statusTimers[3] > 0) {
                    setAnimation(e, 4, true);
                } else if (e.state == 10) {
                    setAnimation(e, 1, true);
                } else if (e.state == 1) {
                    setAnimation(e, 3, true);
                } else if (e.state == -1) {
                    setAnimation(e, 4, true);
                }
            }
        }
    }

    /**
     * Draws the active screen, then at most one overlay: the message box, else MainCanvas's
     * confirmation text, else the item popup.
     */
    final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                drawWorld(g);
                drawHud(g);
                break;
            case 1:
                drawSpellMenu(g);
                g.setColor(16777215);
                break;
            case 2:
                drawGameMenu(g);
                g.setColor(16777215);
                break;
            case 3:
                drawInventory(g);
                g.setColor(16777215);
                break;
            case 4:
                drawStatusScreen(g);
                g.setColor(16777215);
                break;
            case 5:
                drawGameOver(g);
                g.setColor(16777215);
                break;
            case 6:
                drawTextScreen(g, msgText);
                break;
            case 7:
                drawMinimap(g);
                g.setColor(16777215);
                break;
            default:
                break;
        }

        if (msgShowing) {
            drawMessage(g, msgText);
        } else if (MainCanvas.confirmShowing) {
            MainCanvas.drawWrappedText(g, font, msgText);
        } else if (popupOpen) {
            drawItemPopup(g);
        }
    }

    /**
     * Applies pendingKey to the player once per update, so a stored key keeps acting until it is
     * reset. Moves pass a step in sub-tile units to moveAndInteract and turn the facing toward the
     * move. When moveAndInteract returns 0, the direction code directionFor would give for that
     * move is used instead.
     */
    private static void applyKeyAction() {
        // Step per update; a running status 4 timer slows it to 1.
        int step = 6;
        if (player.statusTimers[4] > 0) {
            step = 1;
        }

        // A running status 3 timer blocks every action and drops the stored key.
        if (player.statusTimers[3] > 0) {
            pendingKey = 0;
            return;
        }

        // No new action starts while the player is in state 3, 4 or 5.
        if (player.state != 3 && player.state != 4 && player.state != 5 && player.statusTimers[3] <= 0) {
            if (pendingKey == 0) {
                // With no key, a moving player (state 10) returns to the idle state 0.
                if (player.state == 10) {
                    player.state = 0;
                }
            } else if (pendingKey == Canvas.KEY_NUM1) {
                // +x is drawn right and down and +y left and down, so (-step, 0) moves up-left on
                // screen. 9 is left (8) plus up (1).
                int dir = player.moveAndInteract(-step, 0);
                if (dir == 0) {
                    dir = 9;
                }

                // mergeDirection keeps the facing diagonal: facing 6 with a straight-up move 1
                // gives 4 | 1 = 5.
                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == MainCanvas.upKey || pendingKey == Canvas.KEY_NUM2) {
                // Both coordinates decrease, which moves straight up on screen.
                int dir = player.moveAndInteract(-step, -step);
                if (dir == 0) {
                    dir = 1;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == Canvas.KEY_NUM3) {
                int dir = player.moveAndInteract(0, -step);
                if (dir == 0) {
                    dir = 5;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == MainCanvas.leftKey || pendingKey == Canvas.KEY_NUM4) {
                int dir = player.moveAndInteract(-step, step);
                if (dir == 0) {
                    dir = 8;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == MainCanvas.rightKey || pendingKey == Canvas.KEY_NUM6) {
                int dir = player.moveAndInteract(step, -step);
                if (dir == 0) {
                    dir = 4;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == Canvas.KEY_NUM7) {
                int dir = player.moveAndInteract(0, step);
                if (dir == 0) {
                    dir = 10;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == MainCanvas.downKey || pendingKey == Canvas.KEY_NUM8) {
                int dir = player.moveAndInteract(step, step);
                if (dir == 0) {
                    dir = 2;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == Canvas.KEY_NUM9) {
                int dir = player.moveAndInteract(step, 0);
                if (dir == 0) {
                    dir = 6;
                }

                player.facing = mergeDirection(dir, player.facing);
                player.state = 10;
            } else if (pendingKey == Canvas.KEY_STAR) {
                // Keys *, 0 and # try spells 3, 4 and 5. A result of -100 from startSpell returns
                // the player to idle and plays sound 6.
                if (player.startSpell(3) == -100) {
                    player.state = 0;
                    MainCanvas.playMusic((byte) 6);
                }
            } else if (pendingKey == Canvas.KEY_NUM0) {
                if (player.startSpell(4) == -100) {
                    player.state = 0;
                    MainCanvas.playMusic((byte) 6);
                }
            } else if (pendingKey == Canvas.KEY_POUND) {
                if (player.startSpell(5) == -100) {
                    player.state = 0;
                    MainCanvas.playMusic((byte) 6);
                }
            } else if (pendingKey == MainCanvas.fireKey || pendingKey == Canvas.KEY_NUM5) {
                // Fire and 5 start spell 2 or 1, depending on Wizard.alternate.
                if (Wizard.alternate) {
                    player.startSpell(2);
                } else {
                    player.startSpell(1);
                }
            } else if (pendingKey == MainCanvas.leftSoftKey) {
                // Left soft key opens the minimap.
                screenState = 7;
                targetsLeft = 0;

                // Remaining targets of the current mission over all map cells
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (mapKind == 0) {
                            targetsLeft += monstersLeft[row][col];
                        } else if (mapKind == 2) {
                            targetsLeft += guardiansLeft[row][col];
                        } else if (mapKind == 1) {
                            targetsLeft += elitesLeft[row][col];
                        }
                    }
                }
            } else if (pendingKey == MainCanvas.rightSoftKey) {
                // Right soft key opens the action wheel menu and loads the wheel's character
                // images, which are dropped again when the menu is left.
                SpriteLoader loader = new SpriteLoader();
                loader.loadPalette("/res/charscrpal");
                charImages = loader.loadImages("/res/charscr");
                loader.loadPalette("/res/charscrpal");
                charImages = loader.loadImages("/res/charscr");
                screenState = 2;
            }
        }
    }

    /**
     * 0 means no key to applyKeyAction.
     */
    static void clearKeyAction() {
        pendingKey = 0;
    }

    /**
     * Handles a key press. The game-over screen and an open message box take priority; otherwise
     * screenState picks the handler. The menu handlers only change selection state; paint does the
     * drawing and the wheel animation.
     */
    final void keyPressed(int key) {
        if (screenState == 5) {
            // Left soft key reloads the save and restarts its cell with fresh enemies and cleared
            // timers, doing nothing if no save can be read. Right soft key returns to the main
            // menu.
            if (key == MainCanvas.leftSoftKey) {
                if (loadGame()) {
                    MainCanvas.stopMusic();
                    introMode = false;
                    dialogLines = null;
                    msgText = "";
                    resetLevel(mapKind);
                    loadStageImages();
                    stageCleared = false;
                    dialogDone = false;
                    confirmPending = false;
                    syncViewport();
                    // Clears the floating number and message left from the death.
                    player.damageTimer = 0;
                    player.pendingDamage = 0;
                    player.messageTimer = 0;
                    player.message = "";

                    for (int i = player.statusTimers.length; --i >= 0; ) {
                        player.statusTimers[i] = 0;
                    }

                    player.state = 0;
                    screenState = 0;
                }
            } else if (key == MainCanvas.rightSoftKey) {
                startNewGame();
            }
            return;
        }

        if (msgShowing) {
            if (key == MainCanvas.rightSoftKey) {
                // When the last draw stopped early and that point is not yet the current page, the
                // next page starts there; otherwise the box closes and paging resets. A text cut
                // at character 52 gives msgScrollEnd 52: the first press moves to 52, and if the
                // rest fits, the next press closes.
                if (msgScrollPos != msgScrollEnd && msgScrollEnd >= 0) {
                    msgScrollPos = msgScrollEnd;
                    return;
                }

                msgScrollPos = 0;
                msgScrollEnd = -1;
                msgShowing = false;
            }
            return;
        }

        switch (screenState) {
            case 0:
                if (introMode) {
                    return;
                }

                // Keys are ignored while the player is in state 1 or 2. The fire key also starts
                // its spell at once, besides being stored for applyKeyAction.
                if (player.state != 1 && player.state != 2) {
                    pendingKey = key;
                    if (key == Canvas.KEY_NUM5 || key == MainCanvas.fireKey) {
                        if (Wizard.alternate) {
                            player.startSpell(2);
                        } else {
                            player.startSpell(1);
                        }
                    }
                }
                return;
            case 1:
                // Places the wheel at the spell screen's resting offset so drawSpellMenu draws its
                // rows without replaying the slide.
                wheelX = -70;
                wheelY = 0;
                if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 2;
                    }
                } else if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                    menuSel++;
                    if (menuSel > 2) {
                        menuSel = 0;
                    }
                } else if (key == MainCanvas.leftSoftKey) {
                    // Spending a free point raises the selected spell by one level, up to 6.
                    if (Wizard.spellLevels[menuSel] < 6 && Wizard.spellPoints > 0) {
                        Wizard.spellLevels[menuSel]++;
                        Wizard.spellPoints--;
                    }
                } else if (key == MainCanvas.rightSoftKey) {
                    screenState = 2;
                }
                return;
            case 2:
                // With the save confirmation open, left soft or 1 just closes it, while right soft
                // or 3 closes it and returns to the main menu.
                if (MainCanvas.confirmShowing) {
                    if (key == MainCanvas.leftSoftKey || key == Canvas.KEY_NUM1) {
                        MainCanvas.confirmShowing = false;
                        msgText = "";
                    } else if (key == MainCanvas.rightSoftKey || key == Canvas.KEY_NUM3) {
                        MainCanvas.confirmShowing = false;
                        msgText = "";
                        startNewGame();
                    }
                } else {
                    wheelX = 0;
                    wheelY = 0;
                    // Each direction selects the wheel icon on that side, matching where
                    // drawGameMenu puts the pulse: 0 left opens the inventory, 1 bottom saves, 2
                    // right opens spells, 3 top opens the stats.
                    if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                        menuIndex = 3;
                    } else if (key == MainCanvas.leftKey || key == Canvas.KEY_NUM4) {
                        menuIndex = 0;
                    } else if (key == MainCanvas.leftSoftKey || key == 8 || key == MainCanvas.fireKey || key == Canvas.KEY_NUM5) {
                        switch (menuIndex) {
                            case 0:
                                screenState = 3;
                                return;
                            case 1:
                                // The confirmation opens whether or not the save worked; its text
                                // is set to labels[0] only on success.
                                if (saveGame()) {
                                    msgText = labels[0];
                                }

                                MainCanvas.confirmShowing = true;
                                MainCanvas.playMusic((byte) 8);
                                return;
                            case 2:
                                screenState = 1;
                                return;
                            case 3:
                                screenState = 4;
                                return;
                            default:
                                return;
                        }
                    } else if (key == MainCanvas.rightKey || key == Canvas.KEY_NUM6) {
                        menuIndex = 2;
                    } else if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                        menuIndex = 1;
                    } else if (key == MainCanvas.rightSoftKey) {
                        // Leaving the menu drops the character images loaded when it was opened.
                        charImages = null;
                        screenState = 0;
                    }
                }
                return;
            case 3:
                // Places the wheel at the inventory's resting offset.
                wheelX = 70;
                wheelY = 0;
                if (!MainCanvas.confirmShowing) {
                    if (key == MainCanvas.upKey || key == Canvas.KEY_NUM2) {
                        // With the popup open, every direction key cycles the item in the selected
                        // slot instead of moving the cursor.
                        if (popupOpen) {
                            equipNext(false, invCursor);
                            return;
                        }

                        // Up and down move within the middle column 2-4 and wrap. From a side slot
                        // they first jump to 3, so up from slot 0 lands on 2.
                        if (invCursor < 2) {
                            invCursor = 3;
                        }

                        if (invCursor >= 2 && invCursor <= 4) {
                            invCursor--;
                            if (invCursor < 2) {
                                invCursor = 4;
                            }
                        }
                    } else if (key == MainCanvas.downKey || key == Canvas.KEY_NUM8) {
                        if (popupOpen) {
                            equipNext(true, invCursor);
                            return;
                        }

                        if (invCursor < 2) {
                            invCursor = 3;
                        }

                        if (invCursor >= 2 && invCursor <= 4) {
                            invCursor++;
                            if (invCursor > 4) {
                                invCursor = 2;
                            }
                        }
                    } else if (key == MainCanvas.leftKey || key == Canvas.KEY_NUM4) {
                        if (popupOpen) {
                            equipNext(false, invCursor);
                            return;
                        }

                        // Left goes from slot 0 to 1, from 1 to the middle slot 3, and from the
                        // middle back to 0; right runs the same cycle backwards.
                        if (invCursor == 0) {
                            invCursor = 1;
                        } else if (invCursor == 1) {
                            invCursor = 3;
                        } else {
                            invCursor = 0;
                        }
                    } else if (key == MainCanvas.rightKey || key == Canvas.KEY_NUM6) {
                        if (popupOpen) {
                            equipNext(true, invCursor);
                            return;
                        }

                        if (invCursor == 0) {
                            invCursor = 3;
                        } else if (invCursor == 1) {
                            invCursor = 0;
                        } else {
                            invCursor = 1;
                        }
                    } else if (key == MainCanvas.leftSoftKey) {
                        // In the popup, left soft asks to drop the item. drawInventory hides the
                        // drop label in the same case in which this refuses.
                        if (popupOpen) {
                            byte itemIdx = Wizard.slots[invCursor];
                            if (itemIdx == -1) {
                                return;
                            }

                            if (Wizard.inventory[itemIdx].kind == 0) {
                                int count = 0;

                                for (int i = Wizard.inventory.length; --i >= 0; ) {
                                    if (Wizard.inventory[i].kind == 0) {
                                        count++;
                                    }
                                }

                                // At least two weapons must stay in the inventory
                                if (count <= 2) {
                                    return;
                                }
                            }

                            if (!MainCanvas.confirmShowing) {
                                MainCanvas.confirmShowing = !MainCanvas.confirmShowing;
                                msgText = texts[2];
                                MainCanvas.playMusic((byte) 8);
                            }
                            return;
                        }

                        // The popup opens only for a filled slot.
                        if (Wizard.slots[invCursor] != -1) {
                            popupOpen = !popupOpen;
                            popupWidth = screenWidth;
                            popupHeight = 80;
                        }
                    } else if (key == MainCanvas.rightSoftKey) {
                        if (popupOpen) {
                            popupOpen = false;
                            return;
                        }

                        // Leaving the inventory recomputes the equipment bonuses before returning
                        // to the menu.
                        Wizard.recalcBonuses();
                        screenState = 2;
                    }
                } else if (key == MainCanvas.leftSoftKey) {
                    // Confirmed drop. Slot entries above the removed index are decremented to
                    // match the array returned by removeAt. Example: dropping index 3 from slot 1
                    // with slots {0, 3, 5, -1, 1} leaves {0, -1, 4, -1, 1}, and equipNext then
                    // tries to refill slot 1.
                    byte slotIdx = Wizard.slots[invCursor];
                    if (slotIdx == -1) {
                        return;
                    }

                    MainCanvas.confirmShowing = !MainCanvas.confirmShowing;
                    msgText = "";

                    for (int j = 5; --j >= 0; ) {
                        if (Wizard.slots[j] > slotIdx) {
                            Wizard.slots[j]--;
                        }
                    }

                    Wizard.inventory = StatusEffect.removeAt(Wizard.inventory, slotIdx);
                    Wizard.slots[invCursor] = -1;
                    equipNext(true, invCursor);
                } else if (key == MainCanvas.rightSoftKey) {
                    MainCanvas.confirmShowing = !MainCanvas.confirmShowing;
                    msgText = "";
                }
                return;
            case 4:
                wheelX = 0;
                wheelY = 80;
                // Right soft or fire returns to the menu.
                if (key == MainCanvas.rightSoftKey || key == MainCanvas.fireKey) {
                    screenState = 2;
                }
                return;
            case 6:
                // && binds tighter than ||. Right soft skips the remaining pages when some remain
                // and the stage is below 8, and left soft continues once the last page is shown;
                // both start the next stage behind the loading screen. While msgScrollEnd is still
                // -1, the pos >= end test holds, so a one-page text is left with a single press.
                if (key == MainCanvas.rightSoftKey && msgScrollPos < msgScrollEnd && stage < 8 || msgScrollPos >= msgScrollEnd && key == MainCanvas.leftSoftKey) {
                    stageCleared = false;
                    dialogDone = false;
                    confirmPending = false;
                    MainCanvas.loadProgress = 0;
                    MainCanvas.screenState = 1;
                    MainCanvas.phase = 1;
                    game.advanceLoading();
                    // Under startMode 0 the constructor has already built stage 1, so no advance
                    // happens here. startMode then becomes 2, so every later text page advances.
                    // If advanceStage ended the run (startMode 3), nothing more is done.
                    if (MainCanvas.startMode != 0) {
                        advanceStage();
                        game.advanceLoading();
                        if (MainCanvas.startMode == 3) {
                            return;
                        }
                    }

                    // Progress is saved at the start of each stage, before its images are loaded.
                    saveGame();
                    game.advanceLoading();
                    MainCanvas.startMode = 2;
                    loadStageImages();
                    syncViewport();
                    game.advanceLoading();
                    msgScrollPos = 0;
                    msgScrollEnd = -1;
                    dialogIndex = 0;
                    introMode = true;
                    game.advanceLoading();
                    screenState = 0;
                    MainCanvas.screenState = 3;
                    MainCanvas.phase = 3;
                    return;
                }

                // Left soft before the last page turns to the next page.
                if (key == MainCanvas.leftSoftKey && msgScrollPos != msgScrollEnd && msgScrollEnd >= 0) {
                    msgScrollPos = msgScrollEnd;
                }
                return;
            case 7:
                if (key == MainCanvas.leftSoftKey) {
                    screenState = 0;
                }
                return;
            default:
                break;
        }
    }

    /**
     * drawWorld reads only these copies of the player's tile and sub-tile offset.
     */
    private static void syncViewport() {
        viewCol = player.tileX;
        viewOffX = player.offsetX;
        viewRow = player.tileY;
        viewOffY = player.offsetY;
    }

    /**
     * Game-over screen with the player's final death frame and two soft key labels.
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        MainCanvas.drawBorder(g, 0, 10239019, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawActor(g, player);
        g.setColor(16777215);
        // Anchor 33 is bottom-centre; 36 and 40 below are bottom-left and bottom-right corners.
        g.drawString(texts[5], screenWidth >> 1, screenHeight - 40, 33);
        g.setColor(16777215);
        g.drawString(texts[18], 0, screenHeight, 36);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * HUD with HP, MP and experience bars at the left, each 50 px wide when full, and three spell
     * icons whose top strips fill as their cooldowns run out.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, hudTop, screenWidth, 23);
        g.setColor(10239019);
        g.fillRect(0, hudTop, screenWidth, 23);
        g.setColor(13006401);
        g.fillRect(2, hudTop + 2, screenWidth - 4, 19);
        g.drawImage(MainCanvas.iconImages[8], 66, hudTop + 9, 20);
        g.drawImage(MainCanvas.iconImages[4], 88, hudTop + 11, 20);
        g.drawImage(MainCanvas.iconImages[7], 112, hudTop + 7, 20);

        // Frames for the three bar rows, 6 px apart, and the three spell slots, 21 px apart.
        for (int i = 3; --i >= 0; ) {
            int barOffset = 6 * i;
            int slotOffset = 21 * i;
            g.setColor(6962213);
            g.fillRect(6, hudTop + 3 + barOffset, 51, 1);
            g.fillRect(5, hudTop + 3 + barOffset, 1, 5);
            g.fillRect(66 + slotOffset, hudTop + 3, 17, 1);
            g.fillRect(65 + slotOffset, hudTop + 3, 1, 3);
            g.fillRect(66 + slotOffset, hudTop + 8, 17, 1);
            g.fillRect(65 + slotOffset, hudTop + 7, 1, 13);
            g.setColor(14517321);
            g.fillRect(6, hudTop + 7 + barOffset, 50, 1);
            g.fillRect(66 + slotOffset, hudTop + 5, 17, 1);
            g.fillRect(66 + slotOffset, hudTop + 20, 16, 1);
            g.setColor(11101239);
            g.fillRect(56, hudTop + 4 + barOffset, 1, 4);
            g.fillRect(82 + slotOffset, hudTop + 4, 1, 1);
            g.fillRect(65 + slotOffset, hudTop + 7, 18, 1);
            g.fillRect(82 + slotOffset, hudTop + 9, 1, 12);
        }

        // Below 30% HP the bar alternates colour on each draw; 40 of 200 HP is 20% and draws 10 px
        // wide.
        if (player.hp * 100 / player.maxHp < 30) {
            g.setColor(blinkOn ? 13369344 : 16777215);
            blinkOn = !blinkOn;
        } else {
            g.setColor(13369344);
        }

        g.fillRect(6, hudTop + 4, player.hp * 50 / player.maxHp, 3);
        g.setColor(204);
        g.fillRect(6, hudTop + 4 + 6, player.mp * 50 / player.maxMp, 3);
        g.setColor(969728);
        // From level 15 the experience bar is full. Below it, the bar shows experience out of
        // level × 1000, the amount applyDamage needs for a level-up; level 3 with 1500 experience
        // fills 25 px.
        if (player.level >= 15) {
            g.fillRect(6, hudTop + 4 + 12, 50, 3);
        } else {
            g.fillRect(6, hudTop + 4 + 12, player.experience * 50 / (player.level * 1000), 3);
        }

        // Each strip is 18 px at the ready; a cooldown of 3000 with 1500 left draws 9 px. The
        // cooldown totals are divisors here, so they must not be 0.
        g.setColor(Wizard.areaCooldownTimer == 0 ? 16777215 : 49897);
        g.fillRect(65, hudTop + 3, 18 * (Wizard.areaCooldown - Wizard.areaCooldownTimer) / Wizard.areaCooldown, 3);
        g.setColor(Wizard.boltCooldownTimer == 0 ? 16777215 : 49897);
        g.fillRect(86, hudTop + 3, 18 * (Wizard.boltCooldown - Wizard.boltCooldownTimer) / Wizard.boltCooldown, 3);
        g.setColor(Wizard.channelCooldownTimer == 0 ? 16777215 : 49897);
        g.fillRect(107, hudTop + 3, 18 * (Wizard.channelCooldown - Wizard.channelCooldownTimer) / Wizard.channelCooldown, 3);
    }

    /**
     * Draws an entity's current frame, part by part, anchored bottom-centre at its screen
     * position. Part 0x0002FE05, for example, draws image 2 moved by x offset -2 and y offset 5.
     */
    private static void drawActor(Graphics g, Entity actor) {
        int x = actor.screenX;
        int y = actor.screenY;
        int set = actor.animSetIndex;
        frameIndices = animSets[set].animations[actor.animation];
        frameCells = animSets[set].frames[frameIndices[actor.animStep]];
        int count = frameCells.length;

        for (int i = 0; i < count; i++) {
            // Each part packs image index, x offset and y offset into one int
            framePart = animSets[set].parts[frameCells[i]];
            frameImage = framePart >> 16 & 0xff;
            frameDx = (byte) (framePart >> 8);
            frameDy = (byte) (framePart & 0xff);
            // A mirrored frame is drawn flipped and adds the x offset instead of subtracting it,
            // keeping parts symmetric around the anchor.
            if (actor.mirrored) {
                g.drawRegion(animSets[set].images[frameImage], 0, 0, animSets[set].images[frameImage].getWidth(), animSets[set].images[frameImage].getHeight(), Sprite.TRANS_MIRROR, x + frameDx, y - frameDy, 33);
            } else {
                g.drawImage(animSets[set].images[frameImage], x - frameDx, y - frameDy, 33);
            }
        }
    }

    /**
     * Steps the clip one frame and wraps to 0; without loop it stays on the last frame. A 4-frame
     * clip at step 3 goes to 0 when looping and stays at 3 otherwise. Returns the new step.
     */
    private static int advanceFrame(Entity actor, boolean loop) {
        actor.animStep = (actor.animStep + 1) % animSets[actor.animSetIndex].animations[actor.animation].length;
        if (actor.animStep == 0 && !loop) {
            actor.animStep = animSets[actor.animSetIndex].animations[actor.animation].length - 1;
        }

        return actor.animStep;
    }

    /**
     * Turns a tile step into a direction code for its screen direction, since +x is drawn
     * right-down and +y left-down. The sign of dx - dy gives 4 (right) or 8 (left), and the sign
     * of dx + dy gives 1 (up) or 2 (down). So (1, -1) gives 4, and a zero step gives 2.
     */
    private static int directionFor(int dx, int dy) {
        int dir = 2;
        if (dx < 0 && dy == 0) {
            dir = 9;
        } else if (dx < 0 && dy < 0) {
            dir = 1;
        } else if (dx == 0 && dy < 0) {
            dir = 5;
        } else if (dx < 0 && dy > 0) {
            dir = 8;
        } else if (dx > 0 && dy < 0) {
            dir = 4;
        } else if (dx == 0 && dy > 0) {
            dir = 10;
        } else if (dx > 0 && dy > 0) {
            dir = 2;
        } else if (dx > 0 && dy == 0) {
            dir = 6;
        } else {
            dir = 2;
        }

        return dir;
    }

    /**
     * Combines a new direction with the current facing so that facings stay diagonal. A direction
     * without a vertical bit keeps the current vertical bit, and one without a horizontal bit
     * keeps the current horizontal bit: direction 8 with facing 6 gives 2 | 8 = 10. A zero result
     * falls back to the direction itself.
     */
    private static int mergeDirection(int dir, int current) {
        int result = 0;
        int currentLow = current & 3;
        int dirLow = dir & 3;
        int currentHigh = current & 12;
        int dirHigh = dir & 12;
        if (dirLow == 0) {
            result = currentLow | dirHigh;
        } else if (dirHigh == 0) {
            result = currentHigh | dirLow;
        }

        if (result == 0) {
            result = dir;
        }

        return result;
    }

    /**
     * Switches clip only when it differs, so calling this every update with the same clip keeps
     * the running frame; the mirror flag is set every time.
     */
    private static void setAnimation(Entity actor, int animation, boolean mirrored) {
        actor.mirrored = mirrored;
        if (animation != actor.animation) {
            actor.animation = animation;
            actor.animStep = 0;
        }
    }

    /**
     * Item detail popup for the slot under the cursor. It shows the name with an effect prefix,
     * the item image, its amount, and for items with a level an effect icon with its value. The
     * box is drawn whenever popupOpen is set, but its contents only on the inventory screen.
     */
    private static void drawItemPopup(Graphics g) {
        int x = screenWidth - popupWidth >> 1;
        int y = screenHeight - hudHeight - popupHeight >> 1;
        g.setColor(13487565);
        g.setClip(x, y, popupWidth, popupHeight);
        g.fillRect(x, y, popupWidth, popupHeight);
        if (screenState == 3) {
            MainCanvas.drawArrow(g, x, y + popupHeight - 7, 0, 4);
            MainCanvas.drawArrow(g, popupWidth - 5, y + popupHeight - 7, 0, 8);
            byte slot;
            StatusEffect item;
            // An empty slot leaves the box blank.
            if ((slot = Wizard.slots[invCursor]) != -1 && (item = Wizard.inventory[slot]) != null) {
                int iconWidth = MainCanvas.iconImages[0].getWidth();
                int iconHeight = MainCanvas.iconImages[0].getHeight();
                int lineHeight = font.getHeight();
                y += 8;
                x += 2;
                g.setColor(0);
                textBuf.setLength(0);
                if (item.kind == 0) {
                    if (item.level > 0) {
                        // labels from index 8 on hold one prefix per statusId.
                        textBuf.append(labels[item.statusId + 8]).append(" ");
                    }

                    textBuf.append(weaponNames[item.nameIndex]);
                    int textWidth = font.stringWidth(textBuf.toString());
                    g.drawString(textBuf.toString(), x, y, 20);
                    g.drawImage(weaponImages[item.nameIndex], x + textWidth + 2, y, 20);
                    x += iconWidth;
                    y += lineHeight + 10;
                    g.drawImage(MainCanvas.iconImages[1], x, y, 3);
                } else if (item.kind == 1) {
                    if (item.level > 0) {
                        textBuf.append(labels[item.statusId + 8]).append(" ");
                    }

                    textBuf.append(accessoryNames[item.nameIndex]);
                    int textWidth = font.stringWidth(textBuf.toString());
                    g.drawString(textBuf.toString(), x, y, 20);
                    g.drawImage(accessoryImages[item.nameIndex], x + textWidth + 2, y, 20);
                    x += iconWidth;
                    y += lineHeight + 10;
                    g.drawImage(MainCanvas.iconImages[0], x, y, 3);
                }

                // The amount is drawn as a large signed number.
                drawNumber(g, x + iconWidth + 16, y - 3, item.amount, (byte) 0, (byte) 0, true, true, false);
                int effectY = y + (iconHeight + 10);
                if (item.level > 0) {
                    switch (item.statusId) {
                        case 0:
                            g.drawImage(MainCanvas.iconImages[5], x, effectY, 3);
                            break;
                        case 1:
                            g.drawImage(MainCanvas.iconImages[2], x, effectY, 3);
                            break;
                        case 2:
                            g.drawImage(MainCanvas.iconImages[8], x, effectY, 3);
                            break;
                        case 3:
                            g.drawImage(MainCanvas.iconImages[4], x, effectY, 3);
                            break;
                        case 4:
                            g.drawImage(MainCanvas.iconImages[7], x, effectY, 3);
                            break;
                        case 5:
                            g.drawImage(statusImages[1], x, effectY, 3);
                            break;
                        case 6:
                            g.drawImage(statusImages[3], x, effectY, 3);
                            break;
                        case 7:
                            g.drawImage(statusImages[6], x, effectY, 3);
                            break;
                        case 8:
                            g.drawImage(statusImages[7], x, effectY, 3);
                            break;
                        case 9:
                            g.drawImage(statusImages[10], x, effectY, 3);
                            break;
                        default:
                            break;
                    }

                    // && binds tighter than ||, so status ids 1-4 on any item, or 0 on an
                    // accessory, use a signed number. Other ids use an unsigned number followed by
                    // glyph 13.
                    if (item.kind == 1 && item.statusId == 0 || item.statusId == 1 || item.statusId == 2 || item.statusId == 3 || item.statusId == 4) {
                        drawNumber(g, x + iconWidth + 16, effectY - 3, item.level, (byte) 0, (byte) 0, true, true, false);
                    } else {
                        drawNumber(g, x + iconWidth + 10, effectY - 3, item.level, (byte) 0, (byte) 0, false, true, true);
                    }
                }
            }
        }
    }

    /**
     * Draws the message box and as much of the text from msgScrollPos as fits on two lines,
     * wrapping at the word ends found by MainCanvas.findWordEnd. When a third line would begin,
     * msgScrollEnd records the first undrawn word so the next page starts there.
     */
    private static void drawMessage(Graphics g, String text) {
        g.setFont(font);
        g.setColor(0);
        int top = msgY;
        switch (msgAlign) {
            case 0:
                top = 0;
                break;
            case 1:
                top = msgY;
                break;
            case 2:
                top = screenHeight - msgHeight >> 1;
                break;
            default:
                break;
        }

        g.setClip(0, top, screenWidth, msgHeight);
        g.fillRect(0, top, screenWidth, msgHeight);
        g.setColor(16730687);
        g.drawRoundRect(0, top, screenWidth - 1, msgHeight - 1, 10, 10);
        g.setColor(msgColor);
        g.fillRoundRect(1, top + 1, screenWidth - 2, msgHeight - 2, 10, 10);
        int x = 4;
        int y = top + 4;
        g.setColor(-1);
        int length = text.length();
        int lines = 0;
        int pos = msgScrollPos;

        while (pos < length) {
            int end = MainCanvas.findWordEnd(text, pos);
            String word = text.substring(pos, end);
            int wordWidth = font.stringWidth(word);
            if (x + wordWidth >= screenWidth - 4) {
                // lines counts wraps, so a second wrap would start a third line.
                if (++lines >= 2 && end <= length) {
                    msgScrollEnd = pos;
                    break;
                }

                x = 4;
                y += font.getHeight() + 3;
            }

            pos = end;
            g.drawString(word, x, y, 20);
            x += wordWidth;
        }

        // Arrow hint in the box's lower right corner.
        MainCanvas.drawArrow(g, screenWidth - 10, top + msgHeight - 7, 13487565, 2);
    }

    /**
     * Full-screen text page. It wraps words between 15-pixel margins until the lines run past the
     * bottom or a word ends in the page-break marker, and records in msgScrollEnd where the next
     * page starts. While pages remain, the footer shows softKeyLabels[4] and, before stage 8,
     * texts[17]; the last page shows texts[18].
     */
    private static void drawTextScreen(Graphics g, String text) {
        int length = text.length();
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = 15;
        int y = 11;
        g.setColor(-1);
        int lines = 0;
        int pos = msgScrollPos;

        while (pos < length) {
            int end = MainCanvas.findWordEnd(text, pos);
            String word = text.substring(pos, end);
            int wordWidth = font.stringWidth(word);
            // "# " marks a forced page break
            if (word.endsWith("# ")) {
                // The next page starts just after the two marker characters.
                msgScrollEnd = pos + 2;
                break;
            }

            if (x + wordWidth >= screenWidth - 5) {
                lines++;
                if (y + lines * lineHeight >= screenHeight + 10 && end <= length) {
                    msgScrollEnd = pos;
                    break;
                }

                x = 15;
                y += font.getHeight() + 5;
            }

            pos = end;
            g.drawString(word, x, y, 20);
            x += wordWidth;
        }

        MainCanvas.drawBorder(g, 0, 10239019, false);
        g.setColor(0);
        g.setColor(16777215);
        if (msgScrollPos < msgScrollEnd) {
            g.drawString(MainCanvas.softKeyLabels[4], 0, screenHeight, 36);
            if (stage >= 8) {
                return;
            }

            g.drawString(texts[17], screenWidth, screenHeight, 40);
        } else {
            g.drawString(texts[18], 0, screenHeight, 36);
        }
    }

    /**
     * Draws the world in isometric form. Each row has constant y and increasing x, and rows go in
     * increasing y, so every tile comes after those with smaller y and those of its row with
     * smaller x. The first pass moves each row's start 32 px left along the top of the view until
     * it is off-screen; the second moves it 16 px down per row along the left edge. After the last
     * row the overlays are drawn.
     */
    private static void drawWorld(Graphics g) {
        int count = actors.length;

        for (int i = 0; i < count; i++) {
            // Visibility is recomputed each frame: an actor becomes visible only when the sweep
            // reaches its tile.
            if (actors[i] != null) {
                actors[i].visible = false;
            }
        }

        g.setColor(0);
        g.setClip(0, 0, screenWidth, hudTop);
        g.fillRect(0, 0, screenWidth, hudTop);
        int gridY = viewRow + panelOffX;
        int gridX = viewCol + panelOffY;
        int y = 0;
        int x = screenWidth;
        int secondPassX = 0;
        // Scrolls by the view's sub-tile offsets; half of each offset moves the rows up.
        int baseY = -(viewOffX >> 1) - (viewOffY >> 1) - 16;
        int row = 0;
        // Tile rows are drawn in two sweeps; the second one ends the frame with the overlays
        boolean firstPass = true;

        while (true) {
            if (firstPass) {
                gridY++;
                gridX--;
                y = baseY;
                // Start of this row. Once it lies more than a tile left of the screen, the sweep
                // switches to the left edge and row restarts at 0.
                if ((x = screenWidth - viewOffX + viewOffY - row * 32) < -32) {
                    row = 0;
                    secondPassX = x;
                    firstPass = false;
                }
            } else {
                gridY++;
                gridX++;
                x = secondPassX;
                if ((y = baseY + row * 16) > hudTop + 64) {
                    // Overlays drawn over the finished tiles: player effects and bolts, floating
                    // numbers and messages, status icons, enemy effects, shots and the health bars
                    // of stunned enemies.
                    flickerOn = !flickerOn;
                    player.render(g, screenWidth, screenHeight);
                    if (player.state == 4) {
                        // In state 4 three bolts are drawn at positions kept in Wizard.
                        g.drawImage(boltImages[projFrame], Wizard.boltX[0], Wizard.boltY[0], 33);
                        g.drawImage(boltImages[projFrame], Wizard.boltX[1], Wizard.boltY[1], 33);
                        g.drawImage(boltImages[projFrame], Wizard.boltX[2], Wizard.boltY[2], 33);
                    }

                    if (player.pendingDamage != 0) {
                        drawNumber(g, player.screenX, player.screenY - 45, player.pendingDamage, player.damageTimer, player.pendingEffect, true, false, false);
                    }

                    if (!player.message.equals("")) {
                        drawLabel(g, player.screenX, player.screenY - 45, player.message, player.messageTimer, player.pendingEffect);
                    }

                    // Timers of the floating numbers and messages advance once per drawn frame.
                    player.updateTimers();
                    if (player.state != -100) {
                        if (player.statusTimers[1] > 0) {
                            int frame = statusFrames[1];
                            g.drawImage(statusImages[frame], player.screenX - 10 - (frame >> 1), player.screenY - 16, 33);
                        }

                        if (player.statusTimers[3] > 0) {
                            int frame = statusFrames[3];
                            g.drawImage(statusImages[frame], player.screenX, player.screenY - 32, 33);
                        }

                        if (player.statusTimers[0] > 0) {
                            int frame = statusFrames[0];
                            g.drawImage(statusImages[frame], player.screenX - 8, player.screenY - 26, 33);
                        }

                        if (player.statusTimers[2] > 0) {
                            int frame = statusFrames[2];
                            g.drawImage(statusImages[frame], player.screenX + 8, player.screenY - 16, 33);
                        }

                        if (player.statusTimers[4] > 0) {
                            int frame = statusFrames[4];
                            g.drawImage(statusImages[frame], player.screenX, player.screenY - 2, 33);
                        }
                    }

                    for (int i = count; --i >= 0; ) {
                        Entity actor;
                        if (!(actor = actors[i]).visible) {
                            continue;
                        }

                        // Type 20 overlays. While a state 2 attack holds its last frame, triple
                        // arcs are drawn 20, 40, 60 and 80 wide on successive frames, then none
                        // until effectTimer is reset when that ends. The last frame of a state 1
                        // attack shows smoke.
                        if (actor.type == 20) {
                            int lastStep = animSets[actor.animSetIndex].animations[actor.animation].length - 1;
                            if (actor.state == 2 && actor.animStep == lastStep) {
                                g.setColor(16777215);
                                int arcWidth = 20 + effectTimer;
                                int arcHeight = arcWidth >> 1;
                                effectTimer += 20;
                                if (effectTimer <= 80) {
                                    g.drawArc(actor.screenX - (arcWidth >> 1), actor.screenY - (arcHeight >> 1) - 4, arcWidth, arcHeight, 45, -270);
                                    int innerWidth = arcWidth / 3;
                                    int innerHeight = arcHeight / 3;
                                    g.drawArc(actor.screenX - (innerWidth >> 1), actor.screenY - (innerHeight >> 1) - 4, innerWidth, innerHeight, 45, -270);
                                    int coreWidth = innerWidth / 3;
                                    int coreHeight = innerHeight / 3;
                                    g.drawArc(actor.screenX - (coreWidth >> 1), actor.screenY - (coreHeight >> 1) - 4, coreWidth, coreHeight, 45, -270);
                                }
                            } else {
                                effectTimer = 0;
                            }

                            if (actor.state == 1 && actor.animStep == lastStep) {
                                // smokeCount grows by one per frame, up to one past the number of
                                // smoke images.
                                if (smokeCount < smokeImages.length + 1) {
                                    smokeCount++;
                                }

                                int smokeDx = 0;
                                int smokeDy = 0;
                                int smokeX = 0;
                                int smokeY = 0;
                                // Start point and spacing of the puffs for each facing, relative
                                // to the actor.
                                if (actor.facing == 6) {
                                    smokeDx = 8;
                                    smokeDy = 6;
                                    smokeX = 12;
                                    smokeY = 4;
                                } else if (actor.facing == 10) {
                                    smokeDx = -8;
                                    smokeDy = 6;
                                    smokeX = -17;
                                    smokeY = 4;
                                } else if (actor.facing == 5) {
                                    smokeDx = 10;
                                    smokeDy = -3;
                                    smokeX = 17;
                                    smokeY = -5;
                                } else if (actor.facing == 9) {
                                    smokeDx = -10;
                                    smokeDy = -3;
                                    smokeX = -17;
                                    smokeY = -5;
                                }

                                // Up to a count of 4, puffs 0 to smokeCount - 1 are drawn along
                                // the facing. Beyond 4, only image smokeCount is drawn at its own
                                // position, using the last image when the count equals the image
                                // count and none past it.
                                for (int puff = 0; puff < smokeCount; puff++) {
                                    if (smokeCount <= 4 || puff >= 4) {
                                        if (smokeCount > 4 && puff >= 4) {
                                            int frame = smokeCount;
                                            if (frame == smokeImages.length) {
                                                frame = smokeImages.length - 1;
                                            } else if (frame > smokeImages.length) {
                                                continue;
                                            }

                                            g.drawImage(smokeImages[frame], smokeX + actor.screenX + (frame - 1) * smokeDx, smokeY + actor.screenY - 45 + frame * smokeDy, 3);
                                        } else {
                                            if (smokeCount > 4) {
                                                continue;
                                            }

                                            g.drawImage(smokeImages[puff], smokeX + actor.screenX + puff * smokeDx, smokeY + actor.screenY - 45 + puff * smokeDy, 3);
                                        }
                                    }
                                }
                            } else {
                                smokeCount = 0;
                            }
                        }

                        // Status icons use the same offsets as the player's.
                        if (actor.state != -100) {
                            if (actor.statusTimers[1] > 0) {
                                int frame = statusFrames[1];
                                g.drawImage(statusImages[frame], actor.screenX - 10 - (frame >> 1), actor.screenY - 16, 33);
                            }

                            if (actor.statusTimers[3] > 0) {
                                int frame = statusFrames[3];
                                g.drawImage(statusImages[frame], actor.screenX, actor.screenY - 32, 33);
                            }

                            if (actor.statusTimers[0] > 0) {
                                int frame = statusFrames[0];
                                g.drawImage(statusImages[frame], actor.screenX - 8, actor.screenY - 26, 33);
                            }

                            if (actor.statusTimers[2] > 0) {
                                int frame = statusFrames[2];
                                g.drawImage(statusImages[frame], actor.screenX + 8, actor.screenY - 16, 33);
                            }

                            if (actor.statusTimers[4] > 0) {
                                int frame = statusFrames[4];
                                g.drawImage(statusImages[frame], actor.screenX, actor.screenY - 2, 33);
                            }

                            if (actor.screenX > 0 && actor.screenY > 0) {
                                // Rank 2 actors get a growing ring and rank 4 actors two shrinking
                                // rings. effectTimer drives both, climbing 2 per drawn actor and
                                // wrapping after 25.
                                if (actor.rank == 2 && actor.state != -100) {
                                    g.setColor(16711935);
                                    int ringWidth = 10 + effectTimer;
                                    int ringHeight = ringWidth >> 1;
                                    g.drawArc(actor.screenX - (ringWidth >> 1), actor.screenY - (ringHeight >> 1) - 4, ringWidth, ringHeight, 45, -270);
                                    effectTimer += 2;
                                    if (effectTimer > 25) {
                                        effectTimer = 0;
                                    }
                                }

                                if (actor.rank == 4 && actor.state != -100) {
                                    g.setColor(16711680);
                                    int ringWidth = 50 - effectTimer * 2;
                                    int ringHeight = ringWidth >> 1;
                                    g.drawArc(actor.screenX - (ringWidth >> 1), actor.screenY - (ringHeight >> 1) - 5, ringWidth, ringHeight, 45, -270);
                                    g.setColor(16711680);
                                    int innerWidth = 40 - effectTimer * 4;
                                    int innerHeight = innerWidth >> 1;
                                    g.drawArc(actor.screenX - (innerWidth >> 1), actor.screenY - (innerHeight >> 1) - 5, innerWidth, innerHeight, 45, -270);
                                    effectTimer += 2;
                                    if (effectTimer > 25) {
                                        effectTimer = 0;
                                    }
                                }
                            }
                        }

                        // Floating damage number and message above the actor.
                        if (actor.pendingDamage != 0) {
                            drawNumber(g, actor.screenX, actor.screenY - 45, actor.pendingDamage, actor.damageTimer, actor.pendingEffect, true, false, false);
                        }

                        if (!actor.message.equals("")) {
                            drawLabel(g, actor.screenX, actor.screenY - 45, actor.message, actor.messageTimer, actor.pendingEffect);
                        }

                        actors[i].updateTimers();
                    }

                    // Shots of type 3 actors in state 1, and health bars for stunned (state -1)
                    // actors; 30 of 120 HP fills 4 of the 18 px.
                    for (int i = count; --i >= 0; ) {
                        Entity actor = actors[i];
                        if (actors[i].state == 1 && actor.type == 3) {
                            g.drawImage(shotImages[projFrame], actor.projX, actor.projY, 33);
                        }

                        if (actors[i].state == -1) {
                            g.setColor(0);
                            g.fillRect(actors[i].screenX - 10, actors[i].screenY - 1, 20, 4);
                            g.setColor(13369344);
                            g.fillRect(actors[i].screenX - 8, actors[i].screenY, actor.hp * 18 / actor.maxHp, 2);
                        }
                    }
                    return;
                }
            }

            int step = 0;

            // Walks one row: each step moves 16 px right and 8 px down to the next x. Tiles
            // outside the map are skipped but still move the position.
            while (x < screenWidth + 20 && y < hudTop + 64 + 64) {
                y += 8;
                x += 16;
                int tileX = gridX + step;
                int tileY = gridY;
                if (tileX < 30 && tileY < 30 && tileX >= 0 && tileY >= 0) {
                    // Floor: the 90 tiles are covered by their merged corner, 100+ corners draw
                    // the large image anchored 16 px lower, and other floor values use
                    // floorImages[3].
                    if (mapTiles[tileX][tileY] > 2) {
                        if (mapTiles[tileX][tileY] != 90) {
                            if (mapTiles[tileX][tileY] >= 100) {
                                g.drawImage(floorImages[mapTiles[tileX][tileY] - 100], x, y + 16, 33);
                            } else {
                                g.drawImage(floorImages[3], x, y, 33);
                            }
                        }
                    } else if (mapTiles[tileX][tileY] != 0 && mapTiles[tileX][tileY] != -50 && mapTiles[tileX][tileY] <= 2) {
                        if (mapTiles[tileX][tileY] < 0) {
                            if (Math.abs(mapTiles[tileX][tileY]) % 2 == 0) {
                                g.drawImage(wallImages[Math.abs(mapTiles[tileX][tileY]) - 1], x + 16, y, 40);
                            } else {
                                g.drawImage(wallImages[Math.abs(mapTiles[tileX][tileY]) - 1], x, y + 8, 36);
                            }
                        } else {
                            g.drawImage(wallImages[5 + mapTiles[tileX][tileY]], x, y, 33);
                        }
                    }

                    for (int i = 0; i < count; i++) {
                        Entity actor;
                        // Actors on this tile become visible and are placed by their sub-tile
                        // offsets at x + (ox - oy) and y + (ox + oy) / 2 - 20. Rank 4 actors are
                        // icons drawn at the tile position, one icon while alive and another once
                        // dead.
                        if ((actor = actors[i]) != null && tileX == actor.tileX && tileY == actor.tileY) {
                            actors[i].visible = true;
                            int ox = actor.offsetX;
                            int oy = actor.offsetY;
                            actor.screenX = x + (ox - oy);
                            actor.screenY = y + (ox + oy >> 1) - 12 - 8;
                            if (actor.rank == 4) {
                                actor.screenX = x;
                                actor.screenY = y;
                                if (actor.state == -100) {
                                    g.drawImage(MainCanvas.iconImages[13], actor.screenX, actor.screenY, 33);
                                } else {
                                    g.drawImage(MainCanvas.iconImages[12], actor.screenX, actor.screenY, 33);
                                }
                            } else if (actor.type != 1 && actor.type != 3 && actor.type != 2) {
                                if (actor.type == 20) {
                                    // Type 20 is drawn 10 px higher on a non-floor tile.
                                    if (mapTiles[tileX][tileY] <= 2) {
                                        actor.screenY -= 10;
                                    }

                                    drawActor(g, actor);
                                } else if (actor.type == 10) {
                                    drawActor(g, actor);
                                    g.setColor(16777215);
                                    // Type 10 adds two slash arcs on its facing side, for the
                                    // whole of state 1 and on frame 2 of state 2.
                                    if (actor.state == 1) {
                                        if (actor.mirrored) {
                                            g.drawArc(actor.screenX - 20 - 15, actor.screenY - 24 - 15, 40, 30, 100, 170);
                                            g.drawArc(actor.screenX - 20 - 17, actor.screenY - 24 - 16, 40, 32, 100, 170);
                                        } else {
                                            g.drawArc(actor.screenX - 20 + 15, actor.screenY - 24 - 15, 40, 30, 80, -170);
                                            g.drawArc(actor.screenX - 20 + 17, actor.screenY - 24 - 16, 40, 32, 80, -170);
                                        }
                                    } else if (actor.state == 2 && actor.animStep == 2) {
                                        if (actor.mirrored) {
                                            g.drawArc(actor.screenX - 20 - 15, actor.screenY - 24 - 15, 40, 30, 100, 170);
                                            g.drawArc(actor.screenX - 20 - 17, actor.screenY - 24 - 16, 40, 32, 100, 170);
                                        } else {
                                            g.drawArc(actor.screenX - 20 + 15, actor.screenY - 24 - 15, 40, 30, 80, -170);
                                            g.drawArc(actor.screenX - 20 + 17, actor.screenY - 24 - 16, 40, 32, 80, -170);
                                        }
                                    }
                                }
                            } else {
                                if (actor.type == 2) {
                                    // Floating creatures bob up and down
                                    bobOffset += bobStep;
                                    if (bobOffset > 3) {
                                        bobStep = -1;
                                    } else if (bobOffset < -3) {
                                        bobStep = 1;
                                    }

                                    actor.screenY += bobOffset;
                                }

                                // Dead type 2 actors are drawn only during the first three frames
                                // of their clip.
                                if (actor.type != 2 || actor.state != -100 || actor.animStep < 3) {
                                    drawActor(g, actor);
                                }
                            }
                        }
                    }

                    // A drop lying on a non-floor tile is removed from the grid. Others show an
                    // icon by item kind and a sparkle pattern that alternates every frame.
                    if (itemGrid[tileX][tileY] != -1) {
                        if (mapTiles[tileX][tileY] <= 2) {
                            itemGrid[tileX][tileY] = -1;
                        } else {
                            int icon = 11;
                            switch (items[itemGrid[tileX][tileY]].kind) {
                                case 0:
                                case 1:
                                    icon = 11;
                                    break;
                                case 2:
                                    icon = 9;
                                    break;
                                case 3:
                                    icon = 10;
                                    break;
                                default:
                                    break;
                            }

                            int height = MainCanvas.iconImages[icon].getHeight();
                            int sparkleY = y - height - (height >> 1) - 16;
                            g.drawImage(MainCanvas.iconImages[icon], x, y - 16, 33);
                            g.setColor(16777215);
                            if (flickerOn) {
                                g.fillRect(x + 2, sparkleY + 3, 1, 1);
                                g.fillRect(x - 5, sparkleY + 6, 1, 1);
                                g.fillRect(x + 6, sparkleY + 3, 1, 1);
                                g.fillRect(x - 4, sparkleY + 8, 2, 2);
                                g.fillRect(x + 3, sparkleY + 4, 1, 1);
                            } else {
                                g.fillRect(x - 2, sparkleY + 1, 1, 1);
                                g.fillRect(x + 5, sparkleY + 4, 1, 1);
                                g.fillRect(x - 6, sparkleY + 6, 2, 2);
                                g.fillRect(x + 3, sparkleY + 8, 1, 1);
                                g.fillRect(x - 4, sparkleY + 2, 1, 1);
                            }
                        }
                    }

                    // The player is drawn when the sweep reaches its tile, placed by the view's
                    // sub-tile offsets, so tiles and actors drawn later can cover it.
                    if (player.tileX == tileX && player.tileY == tileY) {
                        player.screenX = x + viewOffX - viewOffY;
                        player.screenY = y + (viewOffX + viewOffY >> 1) - 16;
                        drawActor(g, player);
                    }
                }

                step++;
            }

            row++;
        }
    }

    /**
     * Action wheel menu: the wheel slides back to the centre, and once there the selected side
     * gets a pulse ring and its label. While the save confirmation is open the wheel slides up
     * instead (mode 1), leaving only its bottom icon.
     */
    private void drawGameMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        MainCanvas.drawBorder(g, 0, 10239019, false);
        if (menuIndex == 1 && MainCanvas.confirmShowing) {
            drawActionWheel(g, 1);
            g.setColor(16777215);
            return;
        }

        drawActionWheel(g, -1);
        textBuf.setLength(0);
        // Pulse and label appear only once the wheel has settled at the centre.
        if (wheelX == 0 && wheelY == 0) {
            switch (menuIndex) {
                case 0:
                    drawPulse(g, centerX - 20, centerY, 6);
                    textBuf.append(labels[3]);
                    break;
                case 1:
                    drawPulse(g, centerX, centerY + 20, 6);
                    textBuf.append(labels[4]);
                    break;
                case 2:
                    drawPulse(g, centerX + 20, centerY, 6);
                    textBuf.append(labels[5]);
                    break;
                case 3:
                    drawPulse(g, centerX, centerY - 20, 6);
                    textBuf.append(labels[6]);
                    break;
                default:
                    break;
            }
        }

        g.setColor(16777215);
        g.drawString(textBuf.toString(), 0, screenHeight, 36);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * Spell screen. After the wheel has slid left, three rows show each spell's icon and a bar of
     * its level out of 6, with a pulse on the selected row and the free point count.
     */
    private void drawSpellMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        MainCanvas.drawBorder(g, 0, 10239019, false);
        if (!drawActionWheel(g, 2)) {
            return;
        }

        int x = centerX - 3;
        int y = centerY - 30 - 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHighlight(g, x, y);
        g.drawImage(MainCanvas.iconImages[8], x, y, 3);
        // Level 3 of 6 gives 50 percent.
        drawBar(g, x, y, 40, 8, Wizard.spellLevels[0] * 100 / 6);
        y += 30;
        drawHighlight(g, x, y);
        g.drawImage(MainCanvas.iconImages[4], x, y, 3);
        drawBar(g, x, y, 40, 8, Wizard.spellLevels[1] * 100 / 6);
        y += 30;
        drawHighlight(g, x, y);
        g.drawImage(MainCanvas.iconImages[7], x, y, 3);
        drawBar(g, x, y, 40, 8, Wizard.spellLevels[2] * 100 / 6);
        if (menuSel == 0) {
            this.drawPulse(g, x, y - 30 - 30, 5);
        } else if (menuSel == 1) {
            this.drawPulse(g, x, y - 30, 5);
        } else if (menuSel == 2) {
            this.drawPulse(g, x, y, 5);
        }

        g.setColor(16777215);
        g.drawString(labels[7] + ": " + Wizard.spellPoints, 0, screenHeight, 36);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
    }

    /**
     * Level bar with a bevelled frame, drawn 15 px right of x and centred on y. The fill area is 4
     * px narrower and 3 px shorter than the frame; width 40 at 50% fills 18 px.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int height, int percent) {
        x++;
        int top = y - ((height >> 1) + 1);
        g.setColor(14517321);
        g.fillRect(x + 15, top, width, 1);
        g.setColor(13006401);
        g.fillRect(x + 15, top + 1, width, height);
        g.setColor(11101239);
        g.fillRect(x + 15, top + 1 + height, width, 1);
        g.setColor(6962213);
        g.fillRect(x + 15, top + 1 + height + 1, width, 1);
        x += 2;
        width -= 4;
        height -= 3;
        g.fillRect(x + 15, top + 2, width, 1);
        g.setColor(1584962);
        g.fillRect(x + 15, top + 3, width, height);
        int filled = width * percent / 100;
        g.setColor(49897);
        g.fillRect(x + 15, top + 3, filled, height);
        g.setColor(36774);
        g.fillRect(x + 15, top + 3 + height - 2, filled, 1);
        g.setColor(29835);
        g.fillRect(x + 15, top + 3 + height - 1, filled, 1);
    }

    /**
     * Animates and draws the round menu wheel with its four icons. Mode -1 eases the offset back
     * to the centre by wheelStep per call. Modes 0-3 slide the wheel right to 70, up to -65, left
     * to -70 or down to 80, and on arrival leave only the icon on the opposite side. Returns true
     * once the target is reached; callers draw their content only then.
     */
    private boolean drawActionWheel(Graphics g, int mode) {
        this.wheelDone = false;
        switch (mode) {
            case -1:
                this.showTopIcon = true;
                this.showBottomIcon = true;
                this.showRightIcon = true;
                this.showLeftIcon = true;
                if (wheelY > 0) {
                    wheelY -= this.wheelStep;
                    if (wheelY < 0) {
                        wheelY = 0;
                    }
                }

                if (wheelY < 0) {
                    wheelY += this.wheelStep;
                    if (wheelY > 0) {
                        wheelY = 0;
                    }
                }

                if (wheelX > 0) {
                    wheelX -= this.wheelStep;
                    if (wheelX < 0) {
                        wheelX = 0;
                    }
                }

                if (wheelX < 0) {
                    wheelX += this.wheelStep;
                    if (wheelX > 0) {
                        wheelX = 0;
                    }
                }

                if (wheelX == 0 && wheelY == 0) {
                    this.wheelDone = true;
                }
                break;
            case 0:
                wheelX += this.wheelStep;
                wheelY = 0;
                if (wheelX > 70) {
                    wheelX = 70;
                    this.showLeftIcon = true;
                    this.showBottomIcon = false;
                    this.showTopIcon = false;
                    this.showRightIcon = false;
                    this.wheelDone = true;
                }
                break;
            case 1:
                wheelX = 0;
                wheelY -= this.wheelStep;
                if (wheelY < -65) {
                    wheelY = -65;
                    this.showLeftIcon = false;
                    this.showRightIcon = false;
                    this.showTopIcon = false;
                    this.showBottomIcon = true;
                    this.wheelDone = true;
                }
                break;
            case 2:
                wheelX -= this.wheelStep;
                wheelY = 0;
                if (wheelX < -70) {
                    wheelX = -70;
                    this.showLeftIcon = false;
                    this.showBottomIcon = false;
                    this.showTopIcon = false;
                    this.showRightIcon = true;
                    this.wheelDone = true;
                }
                break;
            case 3:
                wheelX = 0;
                wheelY += this.wheelStep;
                if (wheelY > 80) {
                    wheelY = 80;
                    this.showLeftIcon = false;
                    this.showRightIcon = false;
                    this.showTopIcon = true;
                    this.showBottomIcon = false;
                    this.wheelDone = true;
                }
                break;
            default:
                break;
        }

        g.setColor(11101239);
        g.fillArc(wheelX + centerX - 50, wheelY + centerY - 50, 100, 100, 0, 360);
        g.setColor(13006401);
        g.fillArc(wheelX + centerX - 45, wheelY + centerY - 45, 90, 90, 0, 360);
        g.setColor(14517321);
        g.fillArc(wheelX + centerX - 35 + 6, wheelY + centerY - 35 - 6, 70, 70, 0, 360);
        g.setColor(1584962);

        // Rim of five circles stretched one pixel further each time, vertically and horizontally.
        for (int i = 0; i < 5; i++) {
            g.drawArc(wheelX + centerX - 37, wheelY + centerY - 37 - i, 74, 74 + i * 2, 0, 360);
            g.drawArc(wheelX + centerX - 37 - i, wheelY + centerY - 37, 74 + i * 2, 74, 0, 360);
        }

        // Four wedges between the icon positions.
        g.fillArc(wheelX + centerX - 25 + 11, wheelY + centerY - 25 - 11, 50, 50, 25, 40);
        g.fillArc(wheelX + centerX - 25 - 11, wheelY + centerY - 25 - 11, 50, 50, 115, 40);
        g.fillArc(wheelX + centerX - 25 - 11, wheelY + centerY - 25 + 11, 50, 50, 205, 40);
        g.fillArc(wheelX + centerX - 25 + 11, wheelY + centerY - 25 + 11, 50, 50, 295, 40);
        if (this.showLeftIcon) {
            drawCircles(g, wheelX + centerX - 20, wheelY + centerY, 10);
            g.drawImage(charImages[0], wheelX + centerX - 20, wheelY + centerY, 3);
        }

        if (this.showBottomIcon) {
            drawCircles(g, wheelX + centerX, wheelY + centerY + 20, 10);
            g.drawImage(charImages[1], wheelX + centerX - 1, wheelY + centerY + 20 - 2, 3);
        }

        if (this.showRightIcon) {
            drawCircles(g, wheelX + centerX + 20, wheelY + centerY, 10);
            g.drawImage(charImages[2], wheelX + centerX + 20 - 1, wheelY + centerY - 1, 3);
        }

        if (this.showTopIcon) {
            drawCircles(g, wheelX + centerX, wheelY + centerY - 20, 10);
            g.drawImage(charImages[3], wheelX + centerX, wheelY + centerY - 20, 3);
        }

        return this.wheelDone;
    }

    /**
     * Inventory screen. Once the wheel has slid right, it draws the five equipment slots with
     * their item images, the cursor pulse, soft key labels that depend on the popup and the slot,
     * and the item count out of 10.
     */
    private void drawInventory(Graphics g) {
        int midY = (screenHeight - hudHeight) >> 1;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        MainCanvas.drawBorder(g, 0, 10239019, false);
        if (!drawActionWheel(g, 0)) {
            return;
        }

        g.setColor(2965326);
        int x = 0;
        int y = 0;
        int slot = 5;

        // Slot positions: 0 left, 1 right, 2 to 4 top to bottom in the middle; slots 2 and 4 also
        // get divider lines.
        while (--slot >= 0) {
            switch (slot) {
                case 0:
                    x = 22;
                    y = midY;
                    break;
                case 1:
                    x = 68;
                    y = midY;
                    break;
                case 2:
                    x = 45;
                    y = midY - 23;
                    break;
                case 3:
                    x = 45;
                    y = midY;
                    break;
                case 4:
                    x = 45;
                    y = midY + 23;
                    break;
                default:
                    break;
            }

            if (slot == 2 || slot == 4) {
                g.setColor(14517321);
                g.drawLine(x, y - 2, x + 50, y - 2);
                g.setColor(6962213);
                g.drawLine(x, y - 1, x + 50 - 2, y - 1);
                g.setColor(11101239);
                g.drawLine(x, y, x + 50 - 4, y);
                g.setColor(14517321);
                g.drawLine(x, y + 1, x + 50 - 4, y + 1);
                g.setColor(6962213);
                g.drawLine(x, y + 2, x + 50 - 2, y + 2);
                g.setColor(11101239);
                g.drawLine(x, y + 3, x + 50, y + 3);
            }

            drawRings(g, x, y, 12);
            byte itemIdx;
            StatusEffect item;
            if ((itemIdx = Wizard.slots[slot]) == -1 || (item = Wizard.inventory[itemIdx]) == null) {
                continue;
            }

            if (item.kind == 0) {
                g.drawImage(weaponImages[item.nameIndex], x, y, 3);
            } else if (item.kind == 1) {
                g.drawImage(accessoryImages[item.nameIndex], x, y, 3);
            }
        }

        switch (invCursor) {
            case 0:
                x = 22;
                y = midY;
                break;
            case 1:
                x = 68;
                y = midY;
                break;
            case 2:
                x = 45;
                y = midY - 23;
                break;
            case 3:
                x = 45;
                y = midY;
                break;
            case 4:
                x = 45;
                y = midY + 23;
                break;
            default:
                break;
        }

        drawPulse(g, x - 1, y - 1, 5);
        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (popupOpen) {
            // The drop label (labels[1]) is hidden for a weapon while two or fewer weapons remain,
            // matching the refusal in keyPressed.
            if (Wizard.inventory[Wizard.slots[invCursor]].kind == 0) {
                int count = 0;

                for (int i = Wizard.inventory.length; --i >= 0; ) {
                    if (Wizard.inventory[i].kind == 0) {
                        count++;
                    }
                }

                if (count > 2) {
                    g.drawString(labels[1], 0, screenHeight, 36);
                }
            } else {
                g.drawString(labels[1], 0, screenHeight, 36);
            }

            if (Wizard.slots[invCursor] != -1) {
                g.drawString(labels[2], screenWidth, screenHeight, 40);
            } else {
                g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
            }
        } else {
            if (Wizard.slots[invCursor] != -1) {
                g.drawString(MainCanvas.softKeyLabels[2], 0, screenHeight, 36);
            }

            g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        }

        g.setFont(smallFont);
        g.drawString(labels[3] + ": " + Wizard.inventory.length + "/" + 10, screenWidth >> 1, 10, 17);
        g.setFont(font);
    }

    /**
     * Stats screen: level, experience (MAX from level 15), HP, MP, the damage range of each weapon
     * slot and armor, with the player figure beside them.
     */
    private void drawStatusScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        MainCanvas.drawBorder(g, 0, 10239019, false);
        if (!drawActionWheel(g, 3)) {
            return;
        }

        g.setFont(smallFont);
        g.setColor(16777215);
        g.drawImage(MainCanvas.iconImages[6], 12, 13, 20);
        textBuf.setLength(0);
        textBuf.append(player.level);
        g.drawString(textBuf.toString(), 27, 13, 20);
        g.drawImage(MainCanvas.iconImages[3], 12, 27, 20);
        String experience;
        if (player.level < 15) {
            experience = player.experience + "/" + player.level * 1000;
        } else {
            experience = "MAX";
        }

        g.drawString(experience, 27, 27, 20);
        g.drawImage(MainCanvas.iconImages[5], 12, 41, 20);
        g.drawString(player.hp + "/" + player.maxHp, 27, 41, 20);
        g.drawImage(MainCanvas.iconImages[2], 12, 55, 20);
        g.drawString(player.mp + "/" + player.maxMp, 27, 55, 20);
        g.drawImage(MainCanvas.iconImages[1], 12, 69, 20);
        // Each range runs from 1 + base to 4 + base, where base is level × 2 plus the weapon stat;
        // level 3 with stat 5 shows 12-15.
        int base = player.level * 2 + Wizard.weaponStats[0][0];
        textBuf.setLength(0);
        textBuf.append(1 + base);
        textBuf.append("-");
        textBuf.append(1 + base + 3);
        textBuf.append(" / ");
        base = player.level * 2 + Wizard.weaponStats[1][0];
        textBuf.append(1 + base);
        textBuf.append("-");
        textBuf.append(1 + base + 3);
        g.drawString(textBuf.toString(), 27, 69, 20);
        g.drawImage(MainCanvas.iconImages[0], 12, 83, 20);
        textBuf.setLength(0);
        textBuf.append(Wizard.armor);
        g.drawString(textBuf.toString(), 27, 83, 20);
        g.setFont(font);
        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], screenWidth, screenHeight, 40);
        player.screenX = centerX + 36;
        player.screenY = centerY + 12;
        drawActor(g, player);
    }

    /**
     * Pulsing selection ring of size scale × (4 + phase), with phase cycling 0-4, drawn as three
     * concentric arcs. Scale 5 cycles through 20, 25, 30, 35 and 40.
     */
    private void drawPulse(Graphics g, int x, int y, int scale) {
        g.setColor(52462);
        int size = scale * (4 + this.pulsePhase);
        this.pulsePhase++;
        if (this.pulsePhase > 4) {
            this.pulsePhase = 0;
        }

        g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        size--;
        g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        size--;
        g.setColor(16777215);
        g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }

    /**
     * Three filled discs drawn widest first, radius + 12, + 8 and + 4 across, in two alternating
     * colours.
     */
    private static void drawCircles(Graphics g, int x, int y, int radius) {
        for (int i = 3; i > 0; i--) {
            int size = radius + (i << 2);
            int half = size >> 1;
            g.setColor(i % 2 == 1 ? 2965326 : 8997439);
            g.fillArc(x - half, y - half, size, size, 0, 360);
        }
    }

    private void drawHighlight(Graphics g, int x, int y) {
        drawRings(g, x, y, 17);
    }

    /**
     * Like drawCircles, with three colours.
     */
    private static void drawRings(Graphics g, int x, int y, int radius) {
        for (int i = 3; i > 0; i--) {
            int size = radius + (i << 2);
            int half = size >> 1;
            if (i % 3 == 2) {
                g.setColor(14517321);
            } else if (i % 3 == 1) {
                g.setColor(1584962);
            } else {
                g.setColor(11101239);
            }

            g.fillArc(x - half, y - half, size, size, 0, 360);
        }
    }

    /**
     * Draws floating text centred on x. offset is subtracted from y, and color 0-2 picks the
     * colour; other values keep the current one.
     */
    private static void drawLabel(Graphics g, int x, int y, String text, byte offset, byte color) {
        int height = font.getHeight();
        switch (color) {
            case 0:
                g.setColor(0);
                break;
            case 1:
                g.setColor(16777215);
                break;
            case 2:
                g.setColor(16776960);
                break;
            default:
                break;
        }

        g.drawString(text, x, y - (height >> 1) - offset, 33);
    }

    /**
     * Draws an integer from the digit strips. An optional sign glyph (10 for negative, 11
     * otherwise) comes first, then the digits from the most significant, then an optional suffix
     * glyph 13 set 2 px apart. Signed numbers start (2 × digits + 1) × width / 2 px left of x, 21
     * px for three large digits. Values beyond ±9999 use five digits.
     */
    private static void drawNumber(Graphics g, int x, int y, int value, byte offset, byte color, boolean signed, boolean large, boolean suffix) {
        int digitWidth = large ? 6 : 4;
        int top = y - offset;
        int digits;
        if (value <= 9999 && value >= -9999) {
            if (value <= 999 && value >= -999) {
                if (value <= 99 && value >= -99) {
                    digits = value <= 9 && value >= -9 ? 1 : 2;
                } else {
                    digits = 3;
                }
            } else {
                digits = 4;
            }
        } else {
            digits = 5;
        }

        if (signed) {
            x -= (digits + 1 + digits) * digitWidth >> 1;
        }

        if (signed) {
            if (value < 0) {
                drawCountIcon(g, x, top, 10, color, large);
            } else {
                drawCountIcon(g, x, top, 11, color, large);
            }

            x += digitWidth;
        }

        for (int i = digits; i > 0; i--) {
            drawCountIcon(g, x, top, digitAt(value, i), color, large);
            x += digitWidth;
        }

        if (suffix) {
            x += 2;
            drawCountIcon(g, x, top, 13, color, large);
        }

        // drawCountIcon leaves a one-glyph clip, so the clip returns to the world area.
        g.setClip(0, 0, screenWidth, hudTop);
    }

    /**
     * Digit at a decimal place counted from 1 for units: (value mod 10^place) / 10^(place - 1),
     * made positive. 347 at place 2 gives 47 / 10 = 4, and -52 at place 1 gives 2.
     */
    private static int digitAt(int value, int place) {
        int modulus = 1;
        int divisor = 1;

        for (int i = 0; i < place; i++) {
            modulus *= 10;
        }

        for (int i = 0; i < place - 1; i++) {
            divisor *= 10;
        }

        return Math.abs(value % modulus / divisor);
    }

    /**
     * Glyphs are 4 (small) or 6 (large) px wide; the strip is shifted left by index × width. color
     * picks one of the four colour variants loaded in the constructor.
     */
    private static void drawCountIcon(Graphics g, int x, int y, int index, int color, boolean large) {
        int width;
        int height;
        Image[] strip;
        if (large) {
            width = 6;
            height = largeDigits[0].getHeight();
            strip = largeDigits;
        } else {
            width = 4;
            height = smallDigits[0].getHeight();
            strip = smallDigits;
        }

        Image img = strip[color];
        // The strip holds all glyphs side by side; the clip shows only one of them
        g.setClip(x, y, width, height);
        g.drawImage(img, x - index * width, y, 20);
    }

    /**
     * Cycles the item in one equipment slot. Slots 0 and 1 take weapons (kind 0); slot n from 2 to
     * 4 takes kind 1 items whose nameIndex is n - 2. It walks the inventory in the given direction
     * to the next unequipped match, moves the equipped flag and stores the new index; coming back
     * to the current item leaves the slot as it was. An empty slot tries item 0 first, then
     * searches from 0 and closes the popup if it wraps back to 0.
     */
    static void equipNext(boolean forward, int cursor) {
        int wantedKind = 0;
        int count;
        if ((count = Wizard.inventory.length) <= 0) {
            return;
        }

        if (cursor <= 1) {
            wantedKind = 0;
        } else if (cursor > 1) {
            wantedKind = 1;
        }

        byte slot;
        byte start;
        if ((slot = Wizard.slots[cursor]) == -1) {
            // Same matching rule, tested directly on item 0.
            if (Wizard.inventory[0].kind == wantedKind && !Wizard.inventory[0].equipped && (1 != Wizard.inventory[0].kind || Wizard.inventory[0].nameIndex == cursor - 2)) {
                Wizard.slots[cursor] = 0;
                Wizard.inventory[0].equipped = true;
                return;
            }

            start = 0;
        } else {
            start = slot;
        }

        byte index = start;
        boolean matches;
        do {
            if (forward) {
                if (++index >= count) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = (byte) (count - 1);
            }

            if (slot == -1) {
                if (index == 0) {
                    popupOpen = false;
                    return;
                }
            } else if (index == slot) {
                return;
            }

            matches = false;
            switch (wantedKind) {
                case 0:
                    if (0 == Wizard.inventory[index].kind) {
                        matches = true;
                    }
                    break;
                case 1:
                    if (1 == Wizard.inventory[index].kind && Wizard.inventory[index].nameIndex == cursor - 2) {
                        matches = true;
                    }
                    break;
                default:
                    break;
            }
        } while (Wizard.inventory[index] == null || Wizard.inventory[index].equipped || !matches);

        // Unflags the old item so it can be chosen for another slot later.
        if (slot != -1) {
            Wizard.inventory[slot].equipped = false;
        }

        Wizard.slots[cursor] = index;
        Wizard.inventory[index].equipped = true;
    }

    /**
     * Leaves play for the main menu. MainCanvas goes to phase 1, the session's data is released,
     * and then phase 2 begins with the menu selection reset.
     */
    private static void startNewGame() {
        MainCanvas.screenState = 1;
        MainCanvas.phase = 1;
        releaseStage();
        MainCanvas.phase = 2;
        MenuScreen.selection = 0;
    }

    /**
     * Minimap with one 2-pixel dot per tile, laid out like the world: the first index moves
     * right-down and the second left-down. Void, floor, solid tiles, actors, rank 2 and 4 actors
     * and the blinking player get different colours. The first floor tile beside each map edge
     * gets a small marker, and the remaining mission count is printed below except on boss maps.
     */
    private void drawMinimap(Graphics g) {
        int originX = centerX;
        int originY = centerY - 40;
        int rowX = 0;
        int rowY = 0;
        boolean topMarked = false;
        boolean bottomMarked = false;
        boolean leftMarked = false;
        boolean rightMarked = false;
        g.setColor(16777215);

        for (int col = 0; col < 30; col++) {
            int dx = rowX;
            int dy = rowY;

            for (int row = 0; row < 30; row++) {
                int px = originX + dx;
                int py = originY + dy;
                // Markers go on the first floor tile found in index 1 or 28 of either axis.
                if (row == 1 && !leftMarked && mapTiles[1][col] > 2) {
                    drawCorner(g, px, py, 0);
                    leftMarked = true;
                }

                if (row == 28 && !rightMarked && mapTiles[28][col] > 2) {
                    drawCorner(g, px, py, 1);
                    rightMarked = true;
                }

                if (col == 1 && !topMarked && mapTiles[row][1] > 2) {
                    drawCorner(g, px + 1, py + 1, 2);
                    topMarked = true;
                }

                if (col == 28 && !bottomMarked && mapTiles[row][28] > 2) {
                    drawCorner(g, px + 1, py + 1, 3);
                    bottomMarked = true;
                }

                boolean occupied = false;
                boolean special = false;

                // A living actor on the tile marks it as occupied, and a rank 2 or rank 4 actor
                // marks it as special.
                for (int i = 0; i < actors.length; i++) {
                    if (row == actors[i].tileX && col == actors[i].tileY && actors[i].state != -100) {
                        occupied = true;
                        if (actors[i].rank == 2) {
                            special = true;
                        } else if (actors[i].rank == 4) {
                            special = true;
                            g.setColor(16744512);
                        }
                    }
                }

                if (mapTiles[row][col] == 0) {
                    g.setColor(21760);
                    g.fillRect(px, py, 2, 2);
                } else if (row == player.tileX && col == player.tileY) {
                    g.setColor(blinkOn ? 65280 : 16777215);
                    blinkOn = !blinkOn;
                    g.fillRect(px - 1, py - 1, 3, 3);
                } else if (special) {
                    g.setColor(14540032);
                    g.fillRect(px - 1, py - 1, 3, 3);
                } else {
                    if (occupied) {
                        g.setColor(16711680);
                    } else if (mapTiles[row][col] > 2) {
                        g.setColor(11184810);
                    } else {
                        g.setColor(0);
                    }

                    g.fillRect(px, py, 2, 2);
                }

                dx += 2;
                dy++;
            }

            rowX -= 2;
            rowY++;
        }

        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString(MainCanvas.softKeyLabels[3], 0, screenHeight, 36);
        textBuf.setLength(0);
        if (mapKind == 0) {
            textBuf.append(texts[14]);
        } else if (mapKind == 2) {
            textBuf.append(texts[15]);
        } else {
            if (mapKind != 1) {
                return;
            }

            textBuf.append(texts[16]);
        }

        if (mapKind != 3) {
            textBuf.append(": ").append(targetsLeft);
            g.drawString(textBuf.toString(), screenWidth >> 1, screenHeight - 30, 33);
        }
    }

    private static void drawCorner(Graphics g, int x, int y, int corner) {
        g.setColor(13421772);
        switch (corner) {
            case 0:
                g.drawLine(x - 10, y, x, y - 5);
                g.drawLine(x - 10, y, x - 10, y - 5);
                g.drawLine(x, y - 5, x - 10, y - 5);
                break;
            case 1:
                g.drawLine(x + 10, y, x, y + 5);
                g.drawLine(x + 10, y, x + 10, y + 5);
                g.drawLine(x, y + 5, x + 10, y + 5);
                break;
            case 2:
                g.drawLine(x + 10, y, x, y - 5);
                g.drawLine(x + 10, y, x + 10, y - 5);
                g.drawLine(x, y - 5, x + 10, y - 5);
                break;
            case 3:
                g.drawLine(x - 10, y, x, y + 5);
                g.drawLine(x - 10, y, x - 10, y + 5);
                g.drawLine(x, y + 5, x - 10, y + 5);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the player's progress as one record, overwriting record 1 when it exists. Fields in
     * order: stage, mapKind, mapX, mapY and level as bytes; experience as an int; tile x, tile y
     * and item count as bytes; per item kind, nameIndex and statusId as bytes and amount and level
     * as ints; one byte per slot; spell points and three spell levels. loadGame reads this exact
     * order, and byte fields keep only the low 8 bits. Returns false if any step throws.
     */
    private static boolean saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            RecordStore store = RecordStore.openRecordStore("anito_player", true, RecordStore.AUTHMODE_ANY, false);
            out.writeByte(stage);
            out.writeByte(mapKind);
            out.writeByte(mapX);
            out.writeByte(mapY);
            out.writeByte(player.level);
            out.writeInt(player.experience);
            out.writeByte(player.tileX);
            out.writeByte(player.tileY);
            int itemCount = Wizard.inventory.length;
            out.writeByte(itemCount);

            for (int i = 0; i < itemCount; i++) {
                out.writeByte(Wizard.inventory[i].kind);
                out.writeByte(Wizard.inventory[i].nameIndex);
                out.writeByte(Wizard.inventory[i].statusId);
                out.writeInt(Wizard.inventory[i].amount);
                out.writeInt(Wizard.inventory[i].level);
            }

            int slotCount = Wizard.slots.length;

            for (int i = 0; i < slotCount; i++) {
                out.writeByte(Wizard.slots[i]);
            }

            out.writeByte(Wizard.spellPoints);
            out.writeByte(Wizard.spellLevels[0]);
            out.writeByte(Wizard.spellLevels[1]);
            out.writeByte(Wizard.spellLevels[2]);
            out.flush();
            byte[] data = bytes.toByteArray();
            // Only record 1 is used; the first save adds it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            bytes.reset();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads back the fields of saveGame in the same order, rebuilds the inventory item by item and
     * flags equipped items. HP, MP, spell costs and bonuses are recomputed from the level before
     * the spell fields are read, and then the saved cell's map is loaded. Returns false, loading
     * no map, when there is no record or reading fails.
     */
    private static boolean loadGame() {
        try {
            RecordStore store;
            // The store is created if missing, so an empty store simply means there is no save.
            if ((store = RecordStore.openRecordStore("anito_player", true, RecordStore.AUTHMODE_ANY, false)).getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }

            // The stream wraps the buffer before getRecord fills it, which works because
            // ByteArrayInputStream reads the array's current contents.
            byte[] data = new byte[store.getRecordSize(1)];
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            store.getRecord(1, data, 0);
            store.closeRecordStore();
            stage = in.readByte();
            mapKind = in.readByte();
            mapX = in.readByte();
            mapY = in.readByte();
            player.level = in.readByte();
            player.experience = in.readInt();
            player.tileX = in.readByte();
            player.tileY = in.readByte();
            byte itemCount = in.readByte();
            Wizard.inventory = null;

            for (int i = 0; i < itemCount; i++) {
                StatusEffect item = new StatusEffect();
                item.kind = in.readByte();
                item.nameIndex = in.readByte();
                item.statusId = in.readByte();
                item.amount = in.readInt();
                item.level = in.readInt();
                Wizard.inventory = StatusEffect.append(Wizard.inventory, item);
            }

            int slotCount = Wizard.slots.length;

            for (int i = 0; i < slotCount; i++) {
                Wizard.slots[i] = in.readByte();
                if (Wizard.slots[i] != -1) {
                    Wizard.inventory[Wizard.slots[i]].equipped = true;
                }
            }

            // HP and MP are not saved but refilled for the level: level 4 gives 175 HP and 80 MP.
            player.hp = player.maxHp = 100 + 25 * (player.level - 1);
            player.mp = player.maxMp = 20 * player.level;
            Wizard.areaCost = player.spellCost(0);
            Wizard.boltCost = player.spellCost(1);
            Wizard.channelCost = player.spellCost(2);
            Wizard.recalcBonuses();
            Wizard.spellPoints = in.readByte();
            Wizard.spellLevels[0] = in.readByte();
            Wizard.spellLevels[1] = in.readByte();
            Wizard.spellLevels[2] = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The cell map comes from the map stores written when the stage was built; it is not part
        // of the player record.
        loadMapRecord(mapX, mapY);
        return true;
    }

    /**
     * Releases Wizard's resources and drops this screen's references to images, strings, maps,
     * counters, font, random and buffer so they can be collected.
     */
    private static void releaseStage() {
        Wizard.releaseResources();
        player = null;
        actors = null;

        for (int i = animSets.length; --i >= 0; ) {
            animSets[i].images = null;
            animSets[i].animations = null;
            animSets[i].parts = null;
        }

        animSets = null;
        charImages = null;
        smallDigits = null;
        largeDigits = null;
        weaponImages = null;
        accessoryImages = null;
        weaponNames = null;
        accessoryNames = null;
        texts = null;
        labels = null;
        dialogLines = null;
        mapTiles = null;
        monstersLeft = null;
        elitesLeft = null;
        guardiansLeft = null;
        bossCells = null;
        font = null;
        random = null;
        textBuf = null;
        System.gc();
    }

    /**
     * Prepares a new stage's maps: deletes the old map stores, sets the room settings from the
     * static stage field, generates and stores all nine cells, and loads the start cell. At stage
     * 2, for example, rooms are 5 to 11 tiles on each side, with 6 per cell.
     */
    private static void buildStage(int stageNo) {
        textBuf = new StringBuffer();

        // Store names are "map" followed by two digits; a missing store raises an exception that
        // is ignored.
        for (int row = 0; row <= 3; row++) {
            for (int col = 0; col <= 3; col++) {
                textBuf.setLength(0);
                textBuf.append("map");
                textBuf.append(Integer.toString(col));
                textBuf.append(Integer.toString(row));

                try {
                    RecordStore.deleteRecordStore(textBuf.toString());
                } catch (Exception ignored) {
                }
            }
        }

        int current;
        if ((current = stage) < 4) {
            roomMinWidth = 3 + current;
            roomMinHeight = 3 + current;
            roomWidthRange = 5 + current;
            roomHeightRange = 5 + current;
            roomCount = 6 + (current - 2);
        } else if (current == 4) {
            roomMinWidth = 5;
            roomMinHeight = 5;
            roomWidthRange = 8;
            roomHeightRange = 8;
            roomCount = 3;
        } else if (current < 7) {
            roomMinWidth = 2;
            roomMinHeight = 2;
            roomWidthRange = 5;
            roomHeightRange = 5;
            roomCount = 3 + current;
        } else if (current == 7) {
            roomMinWidth = 4;
            roomMinHeight = 4;
            roomWidthRange = 7;
            roomHeightRange = 7;
            roomCount = 3;
        } else if (current == 8) {
            roomMinWidth = 2;
            roomMinHeight = 2;
            roomWidthRange = 5;
            roomHeightRange = 5;
            roomCount = 8;
        }

        generateLayout();
        // generateLayout chose startRow and startCol, and this load makes that cell current.
        loadMapRecord(startRow, startCol);
        System.gc();
    }

    /**
     * Generates a stage's nine cells. Random paths link every cell to the start cell, and each
     * crossed boundary gets one door position stored on both sides. Each cell is then filled with
     * solid tiles, carved into rooms joined by 2-wide corridors, given corridors from its last
     * room to each of its doors, cleared to void away from floor, and saved to its store.
     */
    private static void generateLayout() {
        spawnX = -1;
        spawnY = -1;
        // Door positions on the four sides of each of the 3x3 map cells
        byte[][][] doors = new byte[3][3][4];
        // Math.abs of a value mod 3 is 0 to 2 whatever the sign of nextInt.
        startRow = (byte) Math.abs(random.nextInt() % 3);
        startCol = (byte) Math.abs(random.nextInt() % 3);
        mapX = startRow;
        mapY = startCol;

        for (int targetX = 0; targetX < 3; targetX++) {
            for (int targetY = 0; targetY < 3; targetY++) {
                byte cx = startRow;
                byte cy = startCol;

                // While the second coordinate differs, the walk takes random sideways x steps
                // (each with 50% chance while inside the grid) and then one y step; after that it
                // steps straight along x. Side 0 faces smaller y, 1 larger x, 2 larger y and 3
                // smaller x. Both cells of a boundary get the same position 2-25, and 0 means no
                // door.
                while (cx != targetX || cy != targetY) {
                    if (cy != targetY) {
                        int dir = Math.abs(random.nextInt() % 2) == 0 ? 1 : -1;

                        while (Math.abs(random.nextInt() % 2) == 0 && cx + dir >= 0 && cx + dir < 3) {
                            cx += dir;
                            if (dir == 1) {
                                doors[cx - 1][cy][1] = doors[cx][cy][3] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                                continue;
                            }

                            doors[cx][cy][1] = doors[cx + 1][cy][3] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                        }

                        if (cy > targetY) {
                            cy--;
                            doors[cx][cy + 1][0] = doors[cx][cy][2] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                            continue;
                        }

                        cy++;
                        doors[cx][cy - 1][2] = doors[cx][cy][0] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                        continue;
                    }

                    if (cx < targetX) {
                        cx++;
                        doors[cx][cy][3] = doors[cx - 1][cy][1] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                        continue;
                    }

                    cx--;
                    doors[cx][cy][1] = doors[cx + 1][cy][3] = (byte) (Math.abs(random.nextInt() % 24) + 2);
                }
            }
        }

        mapTiles = new byte[30][30];

        for (int cellY = 0; cellY < 3; cellY++) {
            for (int cellX = 0; cellX < 3; cellX++) {
                byte roomX = -1;
                byte roomY = -1;
                byte prevX = -1;
                byte prevY = -1;

                // Each cell starts fully solid, with random values 1 and 2.
                for (int i = 0; i < mapTiles.length; i++) {
                    for (int j = 0; j < mapTiles[0].length; j++) {
                        mapTiles[i][j] = (byte) (Math.abs(random.nextInt() % 2) + 1);
                    }
                }

                for (int room = 0; room < roomCount; room++) {
                    prevX = roomX;
                    prevY = roomY;
                    // A room starts at 4 or more on each axis and its last tile is at most 26;
                    // width 6 puts x in 4 to 21.
                    byte roomW = (byte) (Math.abs(random.nextInt() % roomWidthRange) + roomMinWidth);
                    byte roomH = (byte) (Math.abs(random.nextInt() % roomHeightRange) + roomMinHeight);
                    roomX = (byte) (Math.abs(random.nextInt() % (24 - roomW)) + 2 + 2);
                    roomY = (byte) (Math.abs(random.nextInt() % (24 - roomH)) + 2 + 2);
                    // The first room of the start cell sets the spawn tile to its centre.
                    if ((spawnX < 0 || spawnY < 0) && cellX == startRow && cellY == startCol) {
                        spawnX = (byte) (roomX + (roomW >> 1));
                        spawnY = (byte) (roomY + (roomH >> 1));
                    }

                    // Corridor from the previous room to this one
                    if (prevX > -1 && prevY > -1) {
                        // Corridor first along x, then along y, two tiles wide. Rows or columns
                        // outside 3-26 are skipped, and floor values are 3 or 4.
                        do {
                            if (prevX < roomX) {
                                prevX++;
                            } else if (prevX > roomX) {
                                prevX--;
                            }

                            for (int k = 0; k < 2; k++) {
                                if (prevY + k > 2 && prevY + k < 27) {
                                    mapTiles[prevX][prevY + k] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                }
                            }
                        } while (prevX != roomX);

                        do {
                            if (prevY < roomY) {
                                prevY++;
                            } else if (prevY > roomY) {
                                prevY--;
                            }

                            for (int k = 0; k < 2; k++) {
                                if (prevX + k > 2 && prevX + k < 27) {
                                    mapTiles[prevX + k][prevY] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                }
                            }
                        } while (prevY != roomY);
                    }

                    // Room floor, values 3 or 4.
                    for (int x = roomX; x < roomX + roomW; x++) {
                        for (int y = roomY; y < roomY + roomH; y++) {
                            mapTiles[x][y] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                        }
                    }
                }

                // After the room loop, prev holds the last room's corner, where every door
                // corridor starts.
                byte endX = prevX;
                byte endY = prevY;

                // Corridors from the last room to each door of this cell
                for (int side = 0; side < 4; side++) {
                    if (doors[cellX][cellY][side] != 0) {
                        byte cx = endX;
                        byte cy = endY;
                        // Door target on the cell border: side 0 at y 0, 1 at x 29, 2 at y 29, 3
                        // at x 0.
                        switch (side) {
                            case 0:
                                roomX = doors[cellX][cellY][0];
                                roomY = 0;
                                break;
                            case 1:
                                roomX = 29;
                                roomY = doors[cellX][cellY][1];
                                break;
                            case 2:
                                roomX = doors[cellX][cellY][2];
                                roomY = 29;
                                break;
                            case 3:
                                roomX = 0;
                                roomY = doors[cellX][cellY][3];
                                break;
                            default:
                                break;
                        }

                        // The leg parallel to the door's edge runs first, so the last leg heads
                        // straight into the edge. Width 2 is limited to indices 3-27.
                        if (side % 2 == 0) {
                            do {
                                if (cx < roomX) {
                                    cx++;
                                } else if (cx > roomX) {
                                    cx--;
                                }

                                for (int k = 0; k < 2; k++) {
                                    if (cy + k > 2 && cy + k < 28) {
                                        mapTiles[cx][cy + k] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                    }
                                }
                            } while (cx != roomX);

                            do {
                                if (cy < roomY) {
                                    cy++;
                                } else if (cy > roomY) {
                                    cy--;
                                }

                                for (int k = 0; k < 2; k++) {
                                    if (cx + k > 2 && cx + k < 28) {
                                        mapTiles[cx + k][cy] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                    }
                                }
                            } while (cy != roomY);
                        } else {
                            do {
                                if (cy < roomY) {
                                    cy++;
                                } else if (cy > roomY) {
                                    cy--;
                                }

                                for (int k = 0; k < 2; k++) {
                                    if (cx + k > 2 && cx + k < 28) {
                                        mapTiles[cx + k][cy] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                    }
                                }
                            } while (cy != roomY);

                            do {
                                if (cx < roomX) {
                                    cx++;
                                } else if (cx > roomX) {
                                    cx--;
                                }

                                for (int k = 0; k < 2; k++) {
                                    if (cy + k > 2 && cy + k < 28) {
                                        mapTiles[cx][cy + k] = (byte) (Math.abs(random.nextInt() % 2) + 2 + 1);
                                    }
                                }
                            } while (cx != roomX);
                        }
                    }
                }

                // Clear everything that is neither floor nor next to floor
                for (int x = 0; x < 30; x++) {
                    for (int y = 0; y < 30; y++) {
                        // Border tiles always become void. An inner tile survives if it, one of
                        // its four side neighbours, or its (-1,-1) or (+1,+1) diagonal is floor,
                        // so door corridors end one tile short of the edge.
                        if (x != 0 && y != 0 && x != 29 && y != 29) {
                            if (mapTiles[x][y] > 2 || mapTiles[x - 1][y - 1] > 2 || mapTiles[x - 1][y] > 2
                                    || mapTiles[x][y - 1] > 2 || mapTiles[x + 1][y + 1] > 2 || mapTiles[x + 1][y] > 2
                                    || mapTiles[x][y + 1] > 2) {
                                continue;
                            }
                        }

                        mapTiles[x][y] = 0;
                    }
                }

                // One store per cell; buildStage deleted the old stores, so each holds a single
                // record.
                saveMapRecord(cellX, cellY);
            }
        }

        System.gc();
    }

    /**
     * Flattens the cell into 900 bytes at index x × 30 + y and adds them as a new record of the
     * store "map" + row + col. A failure is printed and the cell is not stored.
     */
    private static void saveMapRecord(int mapRow, int mapCol) {
        byte[] data = new byte[900];
        textBuf.setLength(0);
        textBuf.append("map");
        textBuf.append(Integer.toString(mapRow));
        textBuf.append(Integer.toString(mapCol));

        try {
            RecordStore store = RecordStore.openRecordStore(textBuf.toString(), true);

            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    data[i * 30 + j] = mapTiles[i][j];
                }
            }

            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads cell (mapRow, mapCol) into mapTiles, makes it current and turns the raw layout into
     * drawable tiles. Boss maps get their inner border sealed, border 2x2 blocks become wall
     * pairs, and 2x2 floor blocks become merged large floor tiles. If the record cannot be read,
     * the current contents of mapTiles are used.
     */
    static final void loadMapRecord(int mapRow, int mapCol) {
        textBuf.setLength(0);
        textBuf.append("map");
        textBuf.append(Integer.toString(mapRow));
        textBuf.append(Integer.toString(mapCol));
        mapX = mapRow;
        mapY = mapCol;

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore(textBuf.toString(), true)).getRecord(1);
            // Recreated if a release has dropped the array.
            if (mapTiles == null) {
                mapTiles = new byte[30][30];
            }

            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    mapTiles[i][j] = record[i * 30 + j];
                }
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        // Boss maps turn each non-void tile in index 1 and 28 of either axis into solid value 2.
        if (mapKind == 3) {
            for (int i = 0; i < mapTiles.length; i++) {
                if (mapTiles[1][i] != 0) {
                    mapTiles[1][i] = 2;
                }

                if (mapTiles[28][i] != 0) {
                    mapTiles[28][i] = 2;
                }

                if (mapTiles[i][1] != 0) {
                    mapTiles[i][1] = 2;
                }

                if (mapTiles[i][28] != 0) {
                    mapTiles[i][28] = 2;
                }
            }
        }

        // Replace 2x2 blocks at the floor border by wall pieces
        for (int phase = 1; phase <= 2; phase++) {
            // Two passes over 2x2 blocks whose largest corner is (x, y): odd corners first, then
            // even ones. A block qualifies when all four tiles are 0 to 2, none is already a wall
            // piece, not all are void, and it matches one of the void and solid arrangements the
            // condition lists.
            for (int x = phase; x <= 29; x += 2) {
                for (int y = phase; y <= 29; y += 2) {
                    if (mapTiles[x][y] != -50 && mapTiles[x][y] >= 0 && mapTiles[x - 1][y] != -50 && mapTiles[x - 1][y] >= 0
                            && mapTiles[x][y - 1] != -50 && mapTiles[x][y - 1] >= 0 && mapTiles[x - 1][y - 1] != -50
                            && mapTiles[x - 1][y - 1] >= 0 && (mapTiles[x][y] != 0 || mapTiles[x - 1][y] != 0 || mapTiles[x][y - 1] != 0
                            || mapTiles[x - 1][y - 1] != 0) && (mapTiles[x][y] <= 2 && mapTiles[x - 1][y] == 0
                            && mapTiles[x][y - 1] <= 2 && mapTiles[x - 1][y - 1] == 0
                            || mapTiles[x][y] <= 2 && mapTiles[x - 1][y] <= 2 && mapTiles[x][y - 1] == 0 && mapTiles[x - 1][y - 1] == 0
                            || (mapTiles[x][y] != 0 || mapTiles[x - 1][y] > 2 || mapTiles[x][y - 1] != 0 || mapTiles[x - 1][y - 1] > 2)
                            && (mapTiles[x][y] != 0 || mapTiles[x - 1][y] != 0 || mapTiles[x][y - 1] > 2 || mapTiles[x - 1][y - 1] > 2)
                            && mapTiles[x][y] <= 2 && mapTiles[x - 1][y] <= 2 && mapTiles[x][y - 1] <= 2 && mapTiles[x - 1][y - 1] <= 2)) {
                        // Picks one of three wall pairs: odd value -1, -3 or -5 at (x, y - 1) and
                        // the even value one lower at (x, y). The x - 1 tiles become -50 so later
                        // blocks and the drawer skip them. k = 1 gives -3 and -4, drawn with
                        // wallImages[2] and [3].
                        byte wall = (byte) -(Math.abs(random.nextInt() % 3) * 2 + 1);
                        mapTiles[x][y] = (byte) (wall - 1);
                        mapTiles[x - 1][y] = -50;
                        mapTiles[x][y - 1] = wall;
                        mapTiles[x - 1][y - 1] = -50;
                    }
                }
            }
        }

        // Merge 2x2 floor blocks into one large floor tile
        for (int x = 29; x > 1; x -= 2) {
            for (int y = 29; y > 1; y -= 2) {
                // The smallest corner becomes 100 + (value - 3), so 100 or 101 selects
                // floorImages[0] or [1]. The other three become 90 and stay walkable.
                if (mapTiles[x][y] > 2 && mapTiles[x - 1][y] > 2 && mapTiles[x][y - 1] > 2 && mapTiles[x - 1][y - 1] > 2) {
                    mapTiles[x][y] = 90;
                    mapTiles[x - 1][y] = 90;
                    mapTiles[x][y - 1] = 90;
                    mapTiles[x - 1][y - 1] -= 3;
                    mapTiles[x - 1][y - 1] = (byte) (100 + mapTiles[x - 1][y - 1]);
                }
            }
        }

        System.gc();
    }

    /**
     * Sets up a stage's enemies: clears the per-cell counters, marks the old actors dead, fills
     * the counters for the mission kind and spawns the current cell. Kind 0 gives each cell 1 +
     * stage monsters below stage 4 and 1 + 2 × (stage - 1) after, 9 at stage 5. Kinds 1 and 2
     * spread 3 or 7 targets over random cells, and kind 3 places only the boss.
     */
    private static void resetLevel(int kind) {
        if (monstersLeft != null && elitesLeft != null && guardiansLeft != null) {
            for (int i = 0; i < monstersLeft.length; i++) {
                for (int j = 0; j < monstersLeft[i].length; j++) {
                    monstersLeft[i][j] = 0;
                    elitesLeft[i][j] = 0;
                    guardiansLeft[i][j] = 0;
                }
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].hp = 0;
            }
        }

        if (kind == 0) {
            int min;
            int max;
            // min equals max, so each cell gets exactly this many.
            if (stage < 4) {
                min = 1 + stage;
                max = 1 + stage;
            } else {
                min = 1 + 2 * (stage - 1);
                max = 1 + 2 * (stage - 1);
            }

            placeMonsters(min, max, 0, 0, 0);
            spawnActors();
        } else if (kind == 1) {
            int min;
            int max;
            int elites;
            if (stage < 4) {
                // placeMonsters draws from [min, max), so each cell gets 2 × (stage - 1) or one
                // more.
                min = 2 * (stage - 1);
                max = 2 + 2 * (stage - 1);
                elites = 3;
            } else {
                min = 2 * (stage - 1);
                max = 2 + 2 * (stage - 1);
                elites = 7;
            }

            placeMonsters(min, max, elites, 0, 0);
            spawnActors();
        } else if (kind == 2) {
            int min;
            int max;
            int guardians;
            if (stage < 4) {
                min = stage;
                max = 2 * stage;
                guardians = 3;
            } else {
                min = stage;
                max = 2 * stage;
                guardians = 7;
            }

            placeMonsters(min, max, 0, guardians, 0);
            spawnActors();
        } else if (kind == 3) {
            placeMonsters(0, 0, 0, 0, 1);
            spawnActors();
        }
    }

    /**
     * Fills the per-cell counters. Ordinary monsters are uniform in [min, max) per cell, or
     * exactly min when max does not exceed min; min 2 and max 4 give 2 or 3. Elites and guardians
     * go one at a time into random cells, so a cell may get several. The boss mark goes on the
     * current cell. guardiansLeft is cleared here, while elitesLeft was cleared by resetLevel.
     */
    private static void placeMonsters(int minMonsters, int maxMonsters, int elites, int guardians, int bosses) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                guardiansLeft[row][col] = 0;
                if (maxMonsters <= minMonsters) {
                    monstersLeft[row][col] = (byte) minMonsters;
                } else {
                    monstersLeft[row][col] = (byte) (Math.abs(random.nextInt() % (maxMonsters - minMonsters)) + minMonsters);
                }
            }
        }

        for (; elites > 0; elites--) {
            int row = Math.abs(random.nextInt() % 3);
            int col = Math.abs(random.nextInt() % 3);
            elitesLeft[row][col]++;
        }

        for (; guardians > 0; guardians--) {
            int row = Math.abs(random.nextInt() % 3);
            int col = Math.abs(random.nextInt() % 3);
            guardiansLeft[row][col]++;
        }

        for (; bosses > 0; bosses--) {
            bossCells[mapX][mapY] = 1;
        }
    }

    /**
     * Creates the actors of the current cell from its counters. Boss maps get one actor: type 10
     * at stage 4 and type 20 at stage 8. Other maps get elites (type 1, rank 2), then guardians
     * (type 1, rank 4), then ordinary monsters of random type 1, 3 or 2 (rank 0). Kills decrement
     * the counters, so another call yields only the actors still left.
     */
    static final void spawnActors() {
        if (mapKind == 3) {
            actors = new Entity[1];
            if (stage == 4) {
                actors[0] = createActor(10, 3, player.level);
            } else {
                if (stage != 8) {
                    return;
                }

                actors[0] = createActor(20, 3, player.level);
            }
            return;
        }

        int eliteEnd = elitesLeft[mapX][mapY];
        int guardStart = eliteEnd;
        int guardEnd = eliteEnd + guardiansLeft[mapX][mapY];
        int normalStart = guardEnd;
        int normalEnd = guardEnd + monstersLeft[mapX][mapY];
        int total;
        // A negative total is raised to 0, giving an empty array.
        if ((total = elitesLeft[mapX][mapY] + guardiansLeft[mapX][mapY] + monstersLeft[mapX][mapY]) < 0) {
            total = 0;
        }

        actors = new Entity[total];

        for (int i = 0; i < eliteEnd; i++) {
            actors[i] = createActor(1, 2, player.level);
        }

        for (int i = guardStart; i < guardEnd; i++) {
            actors[i] = createActor(1, 4, player.level);
        }

        for (int i = normalStart; i < normalEnd; i++) {
            switch (Math.abs(random.nextInt()) % 3) {
                case 0:
                    actors[i] = createActor(1, 0, player.level);
                    break;
                case 1:
                    actors[i] = createActor(3, 0, player.level);
                    break;
                case 2:
                    actors[i] = createActor(2, 0, player.level);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places a new actor on a random floor tile 5 to 24 on each axis, retrying until none of its
     * four side neighbours and neither its (-1,-1) nor its (+1,+1) diagonal is void; stats then
     * follow the type. Every call here passes the player level as difficulty. Rank 2 replaces HP
     * with 100 × level + 200 (500 at level 3) and gets one random status chance; rank 4 gets 20 ×
     * (level - 1) + 50 × difficulty HP.
     */
    private static Entity createActor(int type, int rank, int difficulty) {
        int x;
        int y;
        boolean blocked;
        do {
            x = Math.abs(random.nextInt() % 20) + 5;
            y = Math.abs(random.nextInt() % 20) + 5;
            blocked = mapTiles[x][y] <= 2;
            if (!blocked) {
                if (x > 0) {
                    blocked |= mapTiles[x - 1][y] == 0;
                }

                if (y > 0) {
                    blocked |= mapTiles[x][y - 1] == 0;
                }

                if (x < 29) {
                    blocked |= mapTiles[x + 1][y] == 0;
                }

                if (y < 29) {
                    blocked |= mapTiles[x][y + 1] == 0;
                }

                if (x > 0 && y > 0) {
                    blocked |= mapTiles[x - 1][y - 1] == 0;
                }

                if (x < 29 && y < 29) {
                    blocked |= mapTiles[x + 1][y + 1] == 0;
                }
            }
        } while (blocked);

        Entity actor = new Entity(MainCanvas.worldScene);
        switch (type) {
            case 1:
                // At difficulty 3: 40 HP and a drop chance of 35.
                actor.hp = actor.maxHp = 10 * difficulty + 10;
                actor.reach = 1;
                actor.speed = 5;
                actor.chargeTime = 400;
                actor.restTime = 500;
                actor.rank = rank;
                actor.dropChance = difficulty * 5 + 20;
                actor.setPosition(x, y, type, 10, 1);
                break;
            case 2:
                actor.hp = actor.maxHp = 5 * difficulty + 10;
                actor.reach = 2;
                actor.speed = 5;
                actor.chargeTime = 100;
                actor.restTime = 500;
                actor.rank = rank;
                actor.dropChance = 100;
                actor.setPosition(x, y, type, 10, 2);
                break;
            case 3:
                actor.hp = actor.maxHp = 5 * difficulty + 10;
                actor.reach = 2;
                actor.speed = 4;
                actor.chargeTime = 100;
                actor.restTime = 500;
                actor.rank = rank;
                actor.dropChance = difficulty * 5 + 10;
                actor.setPosition(x, y, type, 10, 3);
                break;
            case 10:
                // Types 10 and 20 are made rank 3 whatever rank is passed.
                actor.hp = 1000 + player.level * 100 + difficulty * 50;
                actor.maxHp = 1000 + player.level * 100 + difficulty * 50;
                actor.reach = 1;
                actor.speed = 3;
                actor.chargeTime = 1000;
                actor.restTime = 1000;
                actor.rank = 3;
                actor.dropChance = difficulty * 5 + 40;
                // Chance per status index that a hit on the player also starts that status;
                // applyDamage rolls each one.
                actor.statusChances[0] = 0;
                actor.statusChances[1] = 10 + player.level * 2;
                actor.statusChances[2] = 5 + player.level * 2;
                actor.statusChances[3] = 0;
                actor.statusChances[4] = 5 + player.level;
                actor.setPosition(x, y, type, 10, 1);
                break;
            case 20:
                actor.hp = 1500 + player.level * 100 + difficulty * 50;
                actor.maxHp = 1500 + player.level * 100 + difficulty * 50;
                actor.reach = 1;
                actor.speed = 5;
                actor.chargeTime = 1000;
                actor.restTime = 500;
                actor.rank = 3;
                actor.dropChance = difficulty * 5 + 50;
                actor.statusChances[0] = 0;
                actor.statusChances[1] = 0;
                actor.statusChances[2] = 30;
                actor.statusChances[3] = 25;
                actor.statusChances[4] = 0;
                actor.setPosition(x, y, type, 10, 1);
                break;
            default:
                break;
        }

        if (actor.rank == 2) {
            actor.maxHp = actor.hp = 100 * player.level + 200;
            int stat = Math.abs(random.nextInt()) % 5;
            actor.statusChances[stat] = 5 + difficulty + player.level;
            actor.dropChance = difficulty * 5 + 30;
        } else if (actor.rank == 4) {
            actor.hp = actor.maxHp = 20 * (player.level - 1) + difficulty * 50;
        }

        return actor;
    }

    /**
     * Enemy AI tick, run every 100 ms while no message is open. It counts down respawn and stun
     * timers, ends stuns, marks newly dead actors, counts status timers down by the player's frame
     * step, applies status 1 damage and boss regeneration, and then runs the behaviour for the
     * actor's type. Dead actors stop after the death check, except rank 2 ones.
     */
    private static void tickActors() {
        for (int i = actors.length; --i >= 0; ) {
            if (actors[i].respawnTimer > 0) {
                actors[i].respawnTimer -= 100;
            }

            if (actors[i].stunTimer > 0) {
                actors[i].stunTimer -= 125;
            }

            // When a stun ends, the actor returns to state 10 and its sub-tile offset moves back
            // by twice the player's direction, except for rank 4.
            if (actors[i].stunTimer <= 0 && actors[i].state == -1) {
                actors[i].state = 10;
                if (actors[i].rank != 4) {
                    actors[i].offsetX -= player.dirX * 2;
                    actors[i].offsetY -= player.dirY * 2;
                }
            }

            if (actors[i].hp <= 0 && actors[i].state != -100) {
                actors[i].state = -100;
                actors[i].stunTimer = 0;

                for (int j = 0; j < actors[i].statusTimers.length; j++) {
                    actors[i].statusTimers[j] = 0;
                }
            }

            if (actors[i].state == -100 && actors[i].rank != 2) {
                continue;
            }

            for (int j = 0; j < statusDurations.length; j++) {
                if (actors[i].statusTimers[j] < 0) {
                    actors[i].statusTimers[j] = 0;
                }

                if (actors[i].statusTimers[j] > 0) {
                    actors[i].statusTimers[j] -= player.frameStep;
                }
            }

            // Status 1 takes 1% of max HP, at least 1, every 1200 ms, with the player as attacker;
            // 250 max HP loses 2 per tick.
            if (actors[i].statusTimers[1] > 0) {
                actors[i].tickTimer += player.frameStep;
                if (actors[i].tickTimer >= 1200) {
                    int damage;
                    if ((damage = actors[i].maxHp / 100) <= 0) {
                        damage = 1;
                    }

                    applyDamage(damage, actors[i], player);
                    actors[i].tickTimer = 0;
                }
            } else if (actors[i].rank == 3) {
                actors[i].tickTimer += player.frameStep;
                if (actors[i].tickTimer >= 1500) {
                    if (stage > 4) {
                        actors[i].hp += 10;
                        if (actors[i].hp > actors[i].maxHp) {
                            actors[i].hp = actors[i].maxHp;
                        }
                    }

                    actors[i].tickTimer = 0;
                }
            }

            // Actors under status 3, rank 4 actors and stunned actors take no action.
            if (actors[i].statusTimers[3] > 0 || actors[i].rank == 4 || actors[i].state == -1) {
                continue;
            }

            if (actors[i].type == 1) {
                updateRanged(actors[i]);
            } else if (actors[i].type == 3) {
                updateRanged(actors[i]);
            } else if (actors[i].type == 2) {
                // Type 2 walks at the player each tick. Once in reach, each tick has a 50% chance
                // to hit for 1 + 2 × (stage - 1), which is 5 at stage 3.
                stepTowardPlayer(actors[i], 1);
                if (isNear(actors[i].reach, actors[i]) && Math.abs(random.nextInt()) % 2 == 0) {
                    applyDamage(1 + (stage - 1 << 1), player, actors[i]);
                }
            } else if (actors[i].type == 10) {
                updateMelee(actors[i]);
            } else if (actors[i].type == 20) {
                updateBoss(actors[i]);
            }
        }
    }

    /**
     * Behaviour of type 10. State 1 is a charge along dirX and dirY that hurts a player in reach
     * by 5 per tick until the charge timer runs out, and a player in state 3 ends it. State 2 is a
     * strike resolved on its last frame. Otherwise it strikes or charges once rested and within
     * reach + 3, approaches within 20 tiles and wanders beyond.
     */
    private static void updateMelee(Entity actor) {
        actor.chargeTimer -= 100;
        if (actor.chargeTimer < 0) {
            actor.chargeTimer = 0;
        }

        actor.restTimer -= 100;
        if (actor.restTimer < 0) {
            actor.restTimer = 0;
        }

        if (actor.state == 1) {
            // Charge: two double steps per tick
            for (int i = 0; i < 2; i++) {
                // canMoveTo skips the actor and player checks for type 10, so only the map limits
                // the charge.
                if (canMoveTo(actor.dirX * 2, actor.dirY * 2, actor) || actor.dirX * 2 + actor.tileX == player.tileX && actor.dirY * 2 + actor.tileY == player.tileY) {
                    moveActor(actor.dirX * 2, actor.dirY * 2, actor);
                }
            }

            if (isNear(actor.reach, actor)) {
                if (player.state == 3) {
                    actor.chargeTimer = 0;
                } else {
                    applyDamage(5, player, actor);
                }
            }

            if (actor.chargeTimer <= 0) {
                actor.restTimer = actor.restTime;
                actor.state = 10;
            }
        } else if (actor.state == 2) {
            int lastStep = animSets[actor.animSetIndex].animations[actor.animation].length - 1;
            if (actor.animStep >= lastStep) {
                actor.restTimer = actor.restTime;
                actor.state = 10;
                if (isNear(actor.reach, actor)) {
                    // Strike damage is 10 + 3 × stage + 2 × level + 0 to 19: 32 to 51 at stage 4
                    // and level 5. After stage 4 the actor also heals a tenth of it and shows that
                    // as a number.
                    int damage = 10 + 3 * stage + 2 * player.level + Math.abs(random.nextInt() % 20);
                    applyDamage(damage, player, actor);
                    if (stage > 4) {
                        actor.damageTimer = -17;
                        actor.pendingEffect = 1;
                        actor.pendingDamage = damage / 10;
                        actor.hp += damage / 10;
                        if (actor.hp > actor.maxHp) {
                            actor.hp = actor.maxHp;
                        }
                    }
                }
            }
        } else if (actor.state != -100) {
            // A strike in reach, or a charge from up to three tiles further away, starts only from
            // state 10 and after the rest timer has run out.
            if (isNear(actor.reach + 3, actor) && actor.restTimer <= 0) {
                if (actor.state == 10) {
                    if (isNear(actor.reach, actor)) {
                        actor.state = 2;
                    } else {
                        actor.state = 1;
                        actor.chargeTimer = actor.chargeTime;
                    }
                }
            } else if (isNear(20, actor)) {
                stepTowardPlayer(actor, 1);
                actor.state = 10;
            } else {
                wanderStep(actor);
            }
        }
    }

    /**
     * Behaviour of types 1 and 3. In state 1, type 1 resolves a close attack on its last frame and
     * type 3 moves its shot. Otherwise the actor attacks when in reach and rested, and within 6
     * tiles it approaches or backs off; elites approach, and it flees while the player is in state
     * 3 or its own HP is below 40%. Further away it wanders.
     */
    private static void updateRanged(Entity actor) {
        actor.restTimer -= 100;
        if (actor.restTimer < 0) {
            actor.restTimer = 0;
        }

        if (actor.state == 1) {
            if (actor.type == 1) {
                int lastStep = animSets[actor.animSetIndex].animations[actor.animation].length - 1;
                if (actor.animStep >= lastStep) {
                    actor.restTimer = actor.restTime;
                    actor.state = 10;
                    if (isNear(actor.reach, actor)) {
                        // Damage 5 + 0 to 5 + 3 × (stage - 1).
                        applyDamage(5 + Math.abs(random.nextInt()) % 6 + 3 * (stage - 1), player, actor);
                    }
                }
                return;
            }

            if (actor.type == 3) {
                // Move the projectile one step along its path
                actor.projStep++;
                // The shot's position is its step vector times the step count, from the actor's
                // screen position. The vector is a fifth of the distance to the player at firing,
                // so the shot reaches that spot at step 5 and flies on to step 10 unless it hits.
                // A hit needs less than 16 px horizontally and 1 to 23 px above the player's
                // screen position.
                actor.projX = actor.projDx * actor.projStep + actor.screenX;
                actor.projY = actor.projDy * actor.projStep + actor.screenY;
                if (Math.abs(actor.projX - player.screenX) < 16 && player.screenY - actor.projY < 24 && player.screenY - actor.projY > 0) {
                    actor.restTimer = actor.restTime;
                    // Damage 2 + 0 to 4 + 4 × (stage - 1), none while the player is in state 4.
                    // projStep 100 then ends the shot below.
                    int damage = 2 + Math.abs(random.nextInt()) % 5 + 4 * (stage - 1);
                    if (player.state == 4) {
                        damage = 0;
                    }

                    applyDamage(damage, player, actor);
                    actor.projStep = 100;
                }

                if (actor.projStep > 10) {
                    actor.projX = -1;
                    actor.projY = -1;
                    actor.projDx = 0;
                    actor.projDy = 0;
                    actor.state = 10;
                }
            }
        } else if (actor.state != -100) {
            if (isNear(actor.reach, actor)) {
                if (actor.restTimer <= 0 && actor.state == 10) {
                    actor.state = 1;
                    if (actor.type == 3) {
                        actor.projX = actor.screenX;
                        actor.projY = actor.screenY - 16;
                        // Integer division: a player 52 px away gives a step of 10 px.
                        actor.projDx = (player.screenX - actor.screenX) / 5;
                        actor.projDy = (player.screenY - actor.screenY) / 5;
                        actor.projStep = 0;
                    }

                    actor.facing = mergeDirection(directionFor(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.facing);
                }
            } else if (isNear(6, actor)) {
                if (player.state == 3) {
                    stepTowardPlayer(actor, -1);
                    actor.state = 10;
                    return;
                }

                if (actor.rank == 2) {
                    stepTowardPlayer(actor, 1);
                    return;
                }

                if (isNear(actor.reach, actor) || actor.hp * 100 / actor.maxHp < 40 && actor.hp > 0) {
                    stepTowardPlayer(actor, -1);
                    actor.state = 10;
                    return;
                }

                // At 40% HP or more the actor closes in; 30 of 100 HP is 30% and takes the flee
                // branch above.
                if (actor.hp * 100 / actor.maxHp >= 40) {
                    stepTowardPlayer(actor, 1);
                    actor.state = 10;
                }
            } else {
                wanderStep(actor);
            }
        }
    }

    /**
     * Behaviour of type 20. State 1 may hurt the player and give it status 0 on each tick within
     * reach + 2 until the charge timer runs out. State 2 hits and knocks back on its last frame.
     * When idle and rested within reach + 1 it picks state 2 (60%) or state 1. While the player
     * has neither status 0 nor 3 it may also start state 1 from 3 tiles (25%), else it approaches
     * and waits in state 0 within reach.
     */
    private static void updateBoss(Entity actor) {
        actor.chargeTimer -= 100;
        if (actor.chargeTimer <= 0) {
            actor.chargeTimer = 0;
        }

        actor.restTimer -= 100;
        if (actor.restTimer <= 0) {
            actor.restTimer = 0;
        }

        if (actor.state == 1) {
            if (isNear(actor.reach + 2, actor)) {
                if (player.state == 3) {
                    actor.chargeTimer = 0;
                } else if (30 > Math.abs(random.nextInt()) % 100) {
                    applyStatus(0, player);
                }

                if (40 > Math.abs(random.nextInt()) % 100) {
                    // No attacker is passed, so applyDamage applies no attacker statuses, no armor
                    // and no status rolls.
                    applyDamage(2 + player.level, player, null);
                }
            }

            if (actor.chargeTimer > 0) {
                return;
            }

            actor.restTimer = actor.restTime;
            actor.state = 10;
            return;
        }

        if (actor.state == 2) {
            int lastStep = animSets[actor.animSetIndex].animations[actor.animation].length - 1;
            if (actor.animStep >= lastStep) {
                if (isNear(actor.reach + 1, actor)) {
                    // % and * bind tighter than +, so the last term is |nextInt % 2| × level,
                    // either 0 or level; stage 8 at level 10 gives 29 or 39. A stunned player
                    // takes none.
                    int damage = 1 + stage + 2 * player.level + Math.abs(random.nextInt() % 2 * player.level);
                    if (player.state == -1) {
                        damage = 0;
                    }

                    applyDamage(damage, player, actor);
                    // Knock the player back unless that would push him into a wall
                    player.tileX += actor.dirX;
                    player.tileY += actor.dirY;
                    if (mapTiles[player.tileX][player.tileY] <= 2) {
                        player.tileX -= actor.dirX;
                        player.tileY -= actor.dirY;
                    }
                }

                if (actor.chargeTimer <= 0) {
                    actor.restTimer = actor.restTime;
                    actor.state = 10;
                }
            }
            return;
        }

        if (actor.state == -100 || actor.state != 10 && actor.state != 0) {
            return;
        }

        if (actor.restTimer <= 0 && isNear(actor.reach + 1, actor)) {
            // 60% strike (state 2), otherwise state 1, facing the player.
            actor.state = Math.abs(random.nextInt() % 100) < 60 ? 2 : 1;
            actor.chargeTimer = actor.chargeTime;
            actor.facing = mergeDirection(directionFor(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.facing);
            return;
        }

        if (player.statusTimers[0] <= 0 && player.statusTimers[3] <= 0) {
            if (actor.restTimer <= 0 && isNear(3, actor) && Math.abs(random.nextInt() % 100) < 25) {
                actor.state = 1;
                actor.chargeTimer = actor.chargeTime;
                actor.facing = mergeDirection(directionFor(player.tileX - actor.tileX, player.tileY - actor.tileY), actor.facing);
                return;
            }

            if (isNear(actor.reach, actor)) {
                actor.state = 0;
            } else {
                stepTowardPlayer(actor, 1);
                actor.state = 10;
            }
        } else {
            stepTowardPlayer(actor, 1);
            actor.state = 10;
        }
    }

    /**
     * Takes one step toward the player when direction is positive, or away when negative: one tile
     * on each axis that differs. direction must not be 0. Type 20 moves even when canMoveTo
     * refuses.
     */
    private static void stepTowardPlayer(Entity actor, int direction) {
        int targetX = player.tileX;
        int targetY = player.tileY;
        moveDx = 0;
        moveDy = 0;
        // A negative direction makes the actor flee instead
        int sign = direction / Math.abs(direction);
        if (targetX < actor.tileX) {
            moveDx = -1 * sign;
        } else if (targetX > actor.tileX) {
            moveDx = 1 * sign;
        }

        if (targetY < actor.tileY) {
            moveDy = -1 * sign;
        } else if (targetY > actor.tileY) {
            moveDy = 1 * sign;
        }

        if (canMoveTo(moveDx, moveDy, actor) || actor.type == 20) {
            moveActor(moveDx, moveDy, actor);
        }
    }

    /**
     * Whether an actor may step by (dx, dy). The target must be inside the 30x30 map and floor
     * (above 2). Except for type 10, it must not hold a living actor, nor the player unless the
     * mover is the Wizard. For the Wizard only the actors are checked, not the map.
     */
    private static boolean canMoveTo(int dx, int dy, Entity actor) {
        if (actor.type != 10) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].state != -100 && actor.tileX + dx == actors[i].tileX && actor.tileY + dy == actors[i].tileY) {
                    return false;
                }
            }

            if (actor instanceof Wizard) {
                return true;
            }

            if (actor.tileX + dx == player.tileX && actor.tileY + dy == player.tileY) {
                return false;
            }
        }

        if (actor.tileX + dx >= 0 && actor.tileY + dy >= 0 && actor.tileX + dx < 30 && actor.tileY + dy < 30) {
            if (mapTiles[actor.tileX + dx][actor.tileY + dy] > 2 && mapTiles[actor.tileX + dx][actor.tileY + dy] != 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Random move. Starting at a random index of eight directions, it tries up to eight until
     * canMoveTo accepts one; the step left from the previous call is tested first. It then adds a
     * random -4 to 4 to each component before moveActor scales by speed.
     */
    private static void wanderStep(Entity actor) {
        int dir = random.nextInt() % 8;

        for (int tries = 0; !canMoveTo(moveDx, moveDy, actor) && tries < 8; tries++) {
            if (dir > 7) {
                dir = 0;
            }

            switch (dir) {
                case 0:
                    moveDx = -1;
                    moveDy = -1;
                    break;
                case 1:
                    moveDx = 0;
                    moveDy = -1;
                    break;
                case 2:
                    moveDx = 1;
                    moveDy = -1;
                    break;
                case 3:
                    moveDx = -1;
                    moveDy = 0;
                    break;
                case 4:
                    moveDx = 1;
                    moveDy = 0;
                    break;
                case 5:
                    moveDx = -1;
                    moveDy = 1;
                    break;
                case 6:
                    moveDx = 0;
                    moveDy = 1;
                    break;
                case 7:
                    moveDx = 1;
                    moveDy = 1;
                    break;
                default:
                    break;
            }

            dir++;
        }

        if (canMoveTo(moveDx, moveDy, actor)) {
            moveActor(moveDx + random.nextInt() % 5, moveDy + random.nextInt() % 5, actor);
        }
    }

    /**
     * Square range test: true when both tile distances are at most range, so offsets (3, 1) are
     * within range 3.
     */
    private static boolean isNear(int range, Entity actor) {
        if (Math.abs(actor.tileX - player.tileX) <= range && Math.abs(actor.tileY - player.tileY) <= range) {
            return true;
        }

        return false;
    }

    /**
     * Applies damage from attacker, which may be null, to actor and handles the effects. These are
     * attacker statuses, armor and inflicted statuses for the player, curses from rank 4 targets
     * and stun. Then come the floating number, boss drops, death, counters, experience and
     * level-up. Returns 0 on every path.
     */
    static final int applyDamage(int damage, Entity actor, Entity attacker) {
        if (actor.state != -100) {
            if (attacker != null) {
                // Attacker status 2 halves the damage, and status 0 makes 75% of hits miss.
                if (attacker.statusTimers[2] > 0) {
                    damage >>= 1;
                }

                if (attacker.statusTimers[0] > 0 && Math.abs(random.nextInt()) % 100 < 75) {
                    damage = 0;
                }
            }

            if (actor instanceof Wizard) {
                player.pendingEffect = 1;
                if (attacker != null) {
                    // Armor is scaled by the attacker's dropChance: armor 20 against drop chance
                    // 30 removes 14. Each of the attacker's status chances is then rolled and a
                    // success starts that status with its full duration.
                    damage -= Wizard.armor * (100 - attacker.dropChance) / 100;

                    for (int i = 0; i < 5; i++) {
                        if (attacker.statusChances[i] > Math.abs(random.nextInt()) % 100) {
                            player.statusTimers[i] = statusDurations[i];
                        }
                    }

                    if (player.state == 3 || player.state == 4 || player.state == 5) {
                        damage = 0;
                    }
                }
            } else {
                actor.pendingEffect = 2;
            }

            // Hitting a rank 4 actor gives the attacker a random status 30% of the time.
            if (actor.rank == 4 && Math.abs(random.nextInt() % 100) < 30) {
                int status = Math.abs(random.nextInt() % 5);
                attacker.statusTimers[status] = statusDurations[status];
            }

            // Positive damage stuns the target unless it is in states 1 to 5 or under status 1.
            // Rank 3 recovers from 150 and others from 300, and tickActors removes 125 per tick.
            if (actor.state != 1 && actor.state != 2 && actor.state != 3 && actor.state != 4 && actor.state != 5 && actor.statusTimers[1] <= 0 && damage > 0) {
                actor.state = -1;
                if (actor.rank == 3) {
                    actor.stunTimer = 150;
                } else {
                    actor.stunTimer = 300;
                }
            }

            // The clamps come after the stun test: 5 - 14 deals 1 without stunning, and 0 stays 0.
            if (damage > 999) {
                damage = 999;
            }

            if (damage < 0) {
                damage = 1;
            }

            actor.hp -= damage;
            actor.pendingDamage = -damage;
            actor.damageTimer = -17;
            // Bosses drop an item on 30% of hits; >>> 1 keeps the random value non-negative, so %
            // 100 gives 0 to 99.
            if (actor.rank == 3 && (random.nextInt() >>> 1) % 100 < 30) {
                StatusEffect drop = StatusEffect.roll(0, 0, 0);
                if (itemGrid[actor.tileX][actor.tileY] != -1) {
                    // The tile is taken; look for a free floor tile nearby
                    for (int dist = 1; dist <= 3; dist++) {
                        if (mapTiles[actor.tileX + dist][actor.tileY] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX + dist][actor.tileY] = (byte) (items.length - 1);
                            break;
                        }

                        if (mapTiles[actor.tileX - dist][actor.tileY] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX - dist][actor.tileY] = (byte) (items.length - 1);
                            break;
                        }

                        if (mapTiles[actor.tileX][actor.tileY + dist] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX][actor.tileY + dist] = (byte) (items.length - 1);
                            break;
                        }

                        if (mapTiles[actor.tileX][actor.tileY - dist] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX][actor.tileY - dist] = (byte) (items.length - 1);
                            break;
                        }

                        if (mapTiles[actor.tileX + dist][actor.tileY + dist] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX + dist][actor.tileY + dist] = (byte) (items.length - 1);
                            break;
                        }

                        if (mapTiles[actor.tileX - dist][actor.tileY - dist] > 2) {
                            items = StatusEffect.append(items, drop);
                            itemGrid[actor.tileX - dist][actor.tileY - dist] = (byte) (items.length - 1);
                            break;
                        }
                    }
                } else {
                    items = StatusEffect.append(items, drop);
                    itemGrid[actor.tileX][actor.tileY] = (byte) (items.length - 1);
                }
            }

            if (actor.hp <= 0) {
                actor.hp = 0;
                actor.state = -100;
                byte sound;
                if (actor.type == 2) {
                    // Exploding creatures hurt the player when they die next to him
                    if (isNear(1, actor)) {
                        // Explosion damage 25 to 49 plus 10 × (stage - 1).
                        applyDamage(25 + Math.abs(random.nextInt()) % 25 + 10 * (stage - 1), player, actor);
                    }

                    sound = 5;
                } else if (actor.rank == 2) {
                    elitesLeft[mapX][mapY]--;
                    sound = 6;
                } else if (actor.rank == 4) {
                    guardiansLeft[mapX][mapY]--;
                    sound = 6;
                } else {
                    sound = 5;
                }

                MainCanvas.playMusic(sound);
                // A drop's value starts at 100 up to level 3 and at (level - 3) × 200 beyond, plus
                // less than level × 200; level 5 gives 400 to 1399.
                if (itemGrid[actor.tileX][actor.tileY] == -1 && (random.nextInt() >>> 1) % 100 < actor.dropChance) {
                    int value = (player.level - 3 <= 0 ? 100 : (player.level - 3) * 200) + (random.nextInt() >>> 1) % (player.level * 200);
                    StatusEffect drop = StatusEffect.roll(value, 25, player.level);
                    items = StatusEffect.append(items, drop);
                    itemGrid[actor.tileX][actor.tileY] = (byte) (items.length - 1);
                }

                if (!(actor instanceof Wizard)) {
                    // Dead enemies get off-screen coordinates.
                    actor.screenX = 1000;
                    actor.screenY = 1000;
                }

                actor.respawnTimer = 5000;
                // Only rank 0 deaths reduce monstersLeft; rank 2 and 4 counters were reduced
                // above.
                if (actor.rank == 0) {
                    monstersLeft[mapX][mapY]--;
                }
                // Experience below level 15: rank 2 gives 300 × stage - 10 × level, rank 4 gives
                // 200 × stage - 10 × level, rank 3 gives a full level's worth, and the rest use
                // scoreFor.
                if (player.level < 15) {
                    if (actor.rank == 2) {
                        player.experience += 300 * stage - player.level * 10;
                    } else if (actor.rank == 4) {
                        player.experience += 200 * stage - player.level * 10;
                    } else if (actor.rank == 3) {
                        player.experience += player.level * 1000;
                    } else {
                        player.experience += scoreFor(actor.type);
                    }
                }

                // Reaching level × 1000 raises the level by one and resets experience to 0,
                // dropping any excess. Stats and spell costs are recomputed, a spell point is
                // granted up to level 16, and the game is saved.
                if (player.experience >= player.level * 1000) {
                    player.level++;
                    player.experience = 0;
                    player.message = texts[0];
                    player.messageTimer = -17;
                    player.pendingEffect = 2;
                    player.damageTimer = -17;
                    player.hp = player.maxHp = 100 + 25 * (player.level - 1);
                    player.mp = player.maxMp = 20 * player.level;
                    Wizard.areaCost = player.spellCost(0);
                    Wizard.boltCost = player.spellCost(1);
                    Wizard.channelCost = player.spellCost(2);
                    if (player.level <= 16) {
                        Wizard.spellPoints++;
                    }

                    MainCanvas.playMusic((byte) 7);
                    saveGame();
                }

                return 0;
            }
        }

        return 0;
    }

    /**
     * Sets stageCleared when the mission's counter is zero in all nine cells. A finished guardian
     * mission also zeroes every counter. Boss missions test the single actor instead.
     */
    private static void checkMission() {
        switch (mapKind) {
            case 0:
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (monstersLeft[row][col] > 0) {
                            stageCleared = false;
                            return;
                        }
                    }
                }

                stageCleared = true;
                return;
            case 1:
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (elitesLeft[row][col] > 0) {
                            stageCleared = false;
                            return;
                        }
                    }
                }

                stageCleared = true;
                return;
            case 2:
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (guardiansLeft[row][col] > 0) {
                            stageCleared = false;
                            return;
                        }
                    }
                }

                for (int row = 0; row < monstersLeft.length; row++) {
                    for (int col = 0; col < monstersLeft[row].length; col++) {
                        monstersLeft[row][col] = 0;
                        elitesLeft[row][col] = 0;
                        guardiansLeft[row][col] = 0;
                    }
                }

                updateAnimations();
                stageCleared = true;
                return;
            case 3:
                // Cleared when the one actor is dead and of rank 3.
                stageCleared = actors[0].state == -100 && actors[0].rank == 3;
                return;
            default:
                stageCleared = false;
                return;
        }
    }

    /**
     * Kills of types 1, 2 and 3 give 100 × stage - 11 × level, so stage 2 at level 4 gives 156;
     * other types give 0.
     */
    private static int scoreFor(int type) {
        return type == 1 ? 100 * stage - player.level * 11 : (type == 3 ? 100 * stage - player.level * 11 : (type == 2 ? 100 * stage - player.level * 11 : 0));
    }

    /**
     * Pushes an actor along the sign of (dx, dy); rank 4 actors and a zero direction are left
     * alone. Iteration i tries a jump of i tiles from the current position, so distance 3 tries 0,
     * 1 and 2 tiles in turn and can move up to 3 in total.
     */
    static final void pushActor(int dx, int dy, int distance, Entity actor) {
        if (actor.rank == 4) {
            return;
        }

        if (dx == 0 && dy == 0) {
            return;
        }

        if (dx != 0) {
            dx = Math.abs(dx) / dx;
        }

        if (dy != 0) {
            dy = Math.abs(dy) / dy;
        }

        for (int i = 0; i < distance; i++) {
            if (canMoveTo(dx * i, dy * i, actor)) {
                actor.tileX += dx * i;
                actor.tileY += dy * i;
            }
        }
    }

    /**
     * Starts a status on the actor unless it is dead or rank 4; a timer already running is not
     * restarted. The player resists through Wizard.resistances, with status 0 using index 1, 1
     * using 0, 2 using 4, 3 using 3 and 4 using 2. Rank 3 actors resist 60% of the time.
     */
    static final void applyStatus(int status, Entity actor) {
        if (actor.state == -100) {
            return;
        }

        if (actor.rank == 4) {
            return;
        }

        if (status >= 0 && status <= actor.statusTimers.length) {
            if (actor instanceof Wizard) {
                int resistIndex = 0;
                switch (status) {
                    case 0:
                        resistIndex = 6;
                        break;
                    case 1:
                        resistIndex = 5;
                        break;
                    case 2:
                        resistIndex = 9;
                        break;
                    case 3:
                        resistIndex = 8;
                        break;
                    case 4:
                        resistIndex = 7;
                        break;
                    default:
                        break;
                }

                // >>> 1 keeps the roll non-negative, so a resistance of 25 blocks 25 rolls of 100.
                if ((random.nextInt() >>> 1) % 100 < Wizard.resistances[resistIndex - 5]) {
                    return;
                }
            } else if (actor.rank == 3 && Math.abs(random.nextInt() % 100) < 60) {
                return;
            }

            if (actor.statusTimers[status] <= 0) {
                actor.statusTimers[status] = statusDurations[status];
            }
        }
    }

    /**
     * Moves by (dx, dy) scaled by speed, or by 1 under status 4, and turns the facing toward the
     * step.
     */
    private static void moveActor(int dx, int dy, Entity actor) {
        int speed = actor.speed;
        if (actor.statusTimers[4] > 0) {
            speed = 1;
        }

        actor.moveAndInteract(dx * speed, dy * speed);
        actor.facing = mergeDirection(directionFor(dx, dy), actor.facing);
    }
}
