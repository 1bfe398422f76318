/*
 * Runs the whole application from one game canvas. The constructor loads shared strings and
 * images, probes key names to find arrow, fire and soft key codes, and then starts its own thread.
 * run calls updateState and repaints about every 50 ms until running is cleared, then frees menu
 * resources and destroys the midlet. Two static bytes steer everything: phase picks which scene
 * updateState builds or updates, and screenState picks what paint draws and where key events go.
 * Static helpers draw borders, arrows and wrapped text, and ten MIDI players are managed so that
 * at most one track plays at a time.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Kept in step with the display by sizeChanged, and read by the drawing helpers.
     */
    static int screenWidth, screenHeight;
    /**
     * Number of loading steps done, clamped to 0..9, and drawn as the bar in screenState 1.
     */
    static int loadProgress;

    /**
     * run spins while paused; clearing running ends the loop and destroys the midlet.
     */
    static boolean paused, running;

    private static Image logoImage = null, introImage = null;

    private static AnitoCotL midlet = null;

    static MenuScreen menuScene = null;
    static GameScreen worldScene = null;

    /**
     * screenState: 0 intro images, 1 loading bar, 2 menu, 3 game. phase: 0 intro, 2 build menu, 3
     * build or run game.
     */
    static byte screenState, phase, startMode;

    static String[] softKeyLabels = null;
    static Image[] iconImages = null;
    static Image[] statusImages = null;
    private static int introTime;
    static StringBuffer textBuffer = null;

    /**
     * Indexed by track number in the order loadMusic fills them; a slot stays null if its file
     * fails to load.
     */
    static Player[] musicPlayers = {null, null, null, null, null, null, null, null, null, null};
    static boolean musicEnabled = true, confirmShowing;
    /**
     * -1 means nothing is playing.
     */
    static int currentTrack = -1;
    /**
     * Fallback key codes; the constructor's key-name probe replaces the directional and fire codes
     * when it finds matching names and always sets both soft keys.
     */
    static int leftSoftKey = -6, rightSoftKey = -7, upKey = -1, downKey = -2, leftKey = -3, rightKey = -4, fireKey = -5;

    MainCanvas(AnitoCotL app) {
        super(false);
        // Full-screen mode is set before reading the size so the width and height cover the whole
        // display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        midlet = app;
        screenState = 1;
        SpriteLoader loader = new SpriteLoader();
        softKeyLabels = loader.loadStrings("res/sglb1");
        loader.loadPalette("/res/iconpal");
        iconImages = loader.loadImages("/res/iconp");
        // The icon palette is cleared before the status palette loads so the two image sets do not
        // share colours.
        loader.clearPalette();
        loader.loadPalette("res/statpal");
        statusImages = loader.loadImages("res/statusp1");
        phase = 0;

        int leftKeyGuess = -6;
        int rightKeyGuess = -7;
        // getKeyName throws for codes the device does not map, and the catch skips them. Names
        // without SOFT or SELECTION are tested for UP, DOWN, LEFT, RIGHT, then SELECT or FIRE.
        // Soft-key names containing 1 or LEFT become the left soft key, and those containing 2 or
        // RIGHT become the right one. A later match overwrites an earlier one.
        for (int code=-127;code<127;++code) {
            try {
                System.out.println(new StringBuffer().append(code).append(" ").append(getKeyName(code)).toString());
                if (getKeyName(code).toUpperCase().indexOf("SOFT") < 0 && getKeyName(code).toUpperCase().indexOf("SELECTION") < 0) {
                    if (getKeyName(code).toUpperCase().indexOf("UP") >= 0) {
                        System.out.println("up key found!");
                        upKey = code;
                        continue;
                    }
                    if (getKeyName(code).toUpperCase().indexOf("DOWN") >= 0) {
                        System.out.println("down key found!");
                        downKey = code;
                        continue;
                    }
                    if (getKeyName(code).toUpperCase().indexOf("LEFT") >= 0) {
                        System.out.println("left key found!");
                        leftKey = code;
                        continue;
                    }
                    if (getKeyName(code).toUpperCase().indexOf("RIGHT") >= 0) {
                        System.out.println("right key found!");
                        rightKey = code;
                        continue;
                    }
                    if (getKeyName(code).toUpperCase().indexOf("SELECT") < 0 && getKeyName(code).toUpperCase().indexOf("FIRE") < 0) continue;
                    fireKey = code;
                    continue;
                }
                if (getKeyName(code).indexOf("1") < 0 && getKeyName(code).toUpperCase().indexOf("LEFT") < 0) {
                    if (getKeyName(code).indexOf("2") < 0 && getKeyName(code).toUpperCase().indexOf("RIGHT") < 0) continue;
                    System.out.println("right softkey found!");
                    rightKeyGuess = code;
                    continue;
                }
                System.out.println("left softkey found!");
                leftKeyGuess = code;
            }
            catch (Exception exception) {}
        }
        // Siemens handsets use their own soft key codes
        try {
            // If this vendor class can be loaded, fixed soft-key codes replace whatever the probe
            // found.
            Class.forName("com.siemens.mp.game.Light");
            leftKeyGuess = -1;
            rightKeyGuess = -4;
        }
        catch (ClassNotFoundException classNotFoundException) {
        }
        leftSoftKey = leftKeyGuess;
        rightSoftKey = rightKeyGuess;
        // The thread starts only after every shared resource above is loaded, because run reads
        // them at once.
        new Thread(this).start();
    }

    public final void hideNotify() {
        if (worldScene == null) {
            return;
        }
        // If the game is hidden while GameScreen.screenState is 0, its character images are loaded
        // if missing and that state switches to 2.
        if (MainCanvas.phase == 3 && GameScreen.screenState == 0) {
            if (GameScreen.charImages == null) {
                SpriteLoader loader = new SpriteLoader();
                loader.loadPalette("/res/charscrpal");
                GameScreen.charImages = loader.loadImages("/res/charscr");
                loader.loadPalette("/res/charscrpal");
                GameScreen.charImages = loader.loadImages("/res/charscr");
            }
            GameScreen.screenState = 2;
        }
    }

    public final void run() {
        MainCanvas.running = true;
        MainCanvas.paused = false;
        while (MainCanvas.running) {
            while (MainCanvas.paused) {
                Thread.yield();
            }

            // Frame budget of 50 ms; the yield loop always runs at least once, so a slow frame
            // still gives other threads a turn.
            long frameEnd = System.currentTimeMillis() + 50L;
            this.updateState();
            this.repaint(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            this.serviceRepaints();
            do {
                Thread.yield();
            } while (frameEnd > System.currentTimeMillis());
        }

        
        // Runs once after the loop stops.
        if (menuScene != null) {
            MenuScreen.releaseResources();
            menuScene = null;
        }

        midlet.notifyDestroyed();
    }

    private void updateState() {

        switch (MainCanvas.phase) {
            case 0:
                // logoImage doubles as the run-once guard for loading music and intro images; it
                // stays null if either image fails to load.
                if (logoImage == null) {
                    loadMusic();
                    MainCanvas.playMusic((byte)0);
                    try {
                        introImage = Image.createImage("/res/anino.png");
                        logoImage = Image.createImage("/res/mz_logo.png");
                        advanceLoading();
                    }
                    catch (IOException iOException) {
                    }
                }
                MainCanvas.screenState = 0;
                return;
            case 2:
                // The game scene is dropped and gc is requested before the menu is built, so both
                // scenes are never held together.
                if (menuScene == null) {
                    MainCanvas.loadProgress = 0;
                    worldScene = null;
                    System.gc();
                    advanceLoading();
                    menuScene = new MenuScreen(this);
                    MainCanvas.screenState = 2;
                }
                return;
            case 3:
                // Once the game scene exists, each frame only advances the game; construction
                // happens on the first frame of phase 3.
                if (worldScene != null) {
                    GameScreen.updateGame();
                    return;
                }

                if (worldScene == null) {
                    MainCanvas.loadProgress = 0;
                    menuScene = null;
                    System.gc();
                    advanceLoading();
                    try {
                        worldScene = new GameScreen(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    MainCanvas.screenState = 3;
                }
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics g) {

        switch (MainCanvas.screenState) {
            case 0:
                // Grows by 100 per paint: values 100..1900 show the logo on black and 2000..3900
                // the second image on white, and 4000 triggers the same skip as a key press.
                MainCanvas.introTime += 100;
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                if (MainCanvas.introTime < 2000) {
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // Anchor 3 centres the image on the screen centre.
                    g.drawImage(logoImage, centerX, centerY, 3);
                    return;
                }
                if (MainCanvas.introTime < 4000) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.drawImage(introImage, centerX, centerY, 3);
                    return;
                }
                this.keyPressed(0);
                return;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0xE57A06);
                // The bar is 100 pixels wide and centred; for example, loadProgress 3 fills
                // 100*3/9 = 33 pixels, and a 176-pixel screen puts it at x = (176-100)>>1 = 38.
                g.fillRect(MainCanvas.screenWidth - 100 >> 1, 110, 100 * MainCanvas.loadProgress / 9, 5);
                g.setColor(0);
                g.drawRect(MainCanvas.screenWidth - 100 >> 1, 110, 100, 5);
                break;
            case 2:
                menuScene.paint(g);
                break;
            case 3:
                worldScene.paint(g);
                return;
            default:
                return;
        }

        g.setColor(0xFFFFFF);
    }

    public final void keyReleased(int keyCode) {

        switch (MainCanvas.screenState) {
            case 3:
                // Only the game reacts to key release.
                GameScreen.clearKeyAction();
                return;
            default:
                return;
        }
    }

    public final void keyPressed(int keyCode) {

        switch (MainCanvas.screenState) {
            case 0:
                // Any key during the intro frees both intro images, shows the loading bar and
                // sends updateState to build the menu.
                MainCanvas.screenState = 1;
                logoImage = null;
                introImage = null;
                MainCanvas.phase = 2;
                return;
            case 2:
                MenuScreen.handleKey(keyCode);
                return;
            case 3:
                worldScene.keyPressed(keyCode);
                return;
            default:
                return;
        }
    }

    public final void sizeChanged(int width, int height) {

        screenWidth = width;
        screenHeight = height;
    }

    /**
     * The progress is clamped at 9 and painted synchronously, so the bar updates even while the
     * calling thread is busy loading.
     */
    public final void advanceLoading() {

        if (++MainCanvas.loadProgress > 9) {
            MainCanvas.loadProgress = 9;
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills a 9-pixel strip at the top and one at the bottom, with rows of small triangles every 8
     * pixels and rounded corners. With atTop false the bottom strip moves 17 pixels higher; for
     * example, a 208-pixel-high screen puts it at 201 or 184.
     */
    static void drawBorder(Graphics g, int lineColor, int fillColor, boolean atTop) {
        int bottomY = MainCanvas.screenHeight - 9 + 2;
        if (!atTop) {
            bottomY -= 17;
        }
        g.setColor(fillColor);
        g.fillRect(0, 0, MainCanvas.screenWidth, 9);
        g.fillRect(0, bottomY, MainCanvas.screenWidth, 9);

        for(int i = 0; i < MainCanvas.screenWidth; i += 8) {
            for(int j = 0; j < 4; ++j) {
                g.setColor(lineColor);
                // Line widths 7, 5, 3, 1 moving down form a downward-pointing triangle; the bottom
                // row shrinks upward instead.
                g.drawLine(i + j, 2 + j, i + 6 - j, 2 + j);
                if (!atTop) {
                    g.drawLine(i + j, MainCanvas.screenHeight - 17 - 2 - j, i + 6 - j, MainCanvas.screenHeight - 17 - 2 - j);
                } else {
                    g.drawLine(i + j, MainCanvas.screenHeight - 2 - j, i + 6 - j, MainCanvas.screenHeight - 2 - j);
                }
            }
        }

        // The clip is reset so the corner arcs are not cut by a clip left from earlier drawing.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.setColor(fillColor);
        g.fillArc(MainCanvas.screenWidth - 14, -4, 14, 26, 0, -90);
        g.fillArc(0, -4, 13, 26, 180, 90);
        g.fillArc(MainCanvas.screenWidth - 13, bottomY - 13, 13, 26, 0, 90);
        g.fillArc(0, bottomY - 13, 13, 26, 90, 90);
        g.fillRect(MainCanvas.screenWidth - 2, 6, 4, 9);
        g.setColor(lineColor);
        g.drawLine(MainCanvas.screenWidth - 7, 11, MainCanvas.screenWidth - 7, 21);
        g.drawLine(MainCanvas.screenWidth - 6, 13, MainCanvas.screenWidth - 6, 19);
        g.drawLine(MainCanvas.screenWidth - 7, bottomY - 2, MainCanvas.screenWidth - 7, bottomY - 12);
        g.drawLine(MainCanvas.screenWidth - 6, bottomY - 4, MainCanvas.screenWidth - 6, bottomY - 10);
        g.drawLine(6, 11, 6, 21);
        g.drawLine(5, 13, 5, 19);
        g.drawLine(6, bottomY - 2, 6, bottomY - 12);
        g.drawLine(5, bottomY - 4, 5, bottomY - 10);
    }

    /**
     * Draws a triangle 4 pixels deep: 2 points down, 4 points left, 8 points right; any other
     * value draws nothing.
     */
    static void drawArrow(Graphics g, int x, int y, int color, int direction) {
        g.setColor(color);

        for(int i = 0; i < 4; ++i) {
            if (direction == 2) {
                g.drawLine(x + i, y + i, x + 6 - i, y + i);
            } else if (direction == 4) {
                g.drawLine(x + i, y + 3 - i, x + i, y + 3 + i);
            } else if (direction == 8) {
                g.drawLine(x + i, y + i, x + i, y + 6 - i);
            }
        }

    }

    /**
     * Clears the screen to black and wraps words greedily, starting at y 20 with a step of font
     * height plus 5. Each line is centred as 4 + (width - (8 + lineWidth)) >> 1. A newline only
     * ends a word and does not break the line. Soft-key labels 0 and 1 go in a black footer on the
     * left and right.
     */
    static void drawWrappedText(Graphics g, Font font, String text) {
        int lineY = 20;
        int textLen = text.length();
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            // textBuffer is a shared static buffer, reused between calls instead of allocated each
            // time.
            textBuffer.setLength(0);
        }

        g.setFont(font);
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        int pos = 0;

        while(pos < textLen) {
            int wordEnd = findWordEnd(text, pos);
            String word = text.substring(pos, wordEnd);
            if (4 + font.stringWidth(textBuffer.toString()) + font.stringWidth(word) > MainCanvas.screenWidth - 4) {
                int lineX = MainCanvas.screenWidth - (8 + font.stringWidth(textBuffer.toString())) >> 1;
                g.drawString(textBuffer.toString(), 4 + lineX, lineY, 20);
                lineY += font.getHeight() + 5;
                textBuffer.setLength(0);
            }

            textBuffer.append(word);
            pos = wordEnd;
        }

        int x = MainCanvas.screenWidth - (8 + font.stringWidth(textBuffer.toString())) >> 1;
        g.drawString(textBuffer.toString(), 4 + x, lineY, 20);
        int footerTop = MainCanvas.screenHeight - font.getHeight();
        g.setColor(0);
        g.fillRect(0, footerTop, MainCanvas.screenWidth, font.getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(softKeyLabels[0], 0, footerTop, 20);
        g.drawString(softKeyLabels[1], MainCanvas.screenWidth - font.stringWidth(softKeyLabels[1]), footerTop, 20);
    }

    /**
     * Returns the index just past the first space or newline at or after start, or the text length
     * if none is found. For example, "ab cd" from 0 returns 3, so the word is "ab " with its
     * space.
     */
    static int findWordEnd(String text, int start) {
        int len = text.length();
        int i = start;
        int pos = start;

        while(i < len) {
            ++pos;
            char c = text.charAt(i);
            if (c == 32 || c == '\n') {
                return pos;
            }

            ++i;
        }

        return pos;
    }

    /**
     * Each file has its own try, so a failed track leaves only its slot null. Tracks 0, 3 and 9
     * are set to play three times.
     */
    private void loadMusic() {
        InputStream is;
        try {
            is = this.getClass().getResourceAsStream("/res/intro.mid");
            musicPlayers[0] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[0].addPlayerListener(this);
            musicPlayers[0].setLoopCount(3);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/gameover.mid");
            musicPlayers[1] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[1].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/item.mid");
            musicPlayers[2] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[2].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/story.mid");
            musicPlayers[3] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[3].addPlayerListener(this);
            musicPlayers[3].setLoopCount(3);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/complete.mid");
            musicPlayers[4] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[4].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/kill1.mid");
            musicPlayers[5] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[5].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/kill2.mid");
            musicPlayers[6] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[6].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/levelup.mid");
            musicPlayers[7] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[7].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/confirm.mid");
            musicPlayers[8] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[8].addPlayerListener(this);
        } catch (Exception e) {
            // ignored
        }

        try {
            is = this.getClass().getResourceAsStream("/res/ending.mid");
            musicPlayers[9] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[9].addPlayerListener(this);
            musicPlayers[9].setLoopCount(3);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Registered on every player, but events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object data) {

    }

    static void playMusic(byte track) {
        // When music is off, nothing is stopped either, so a playing track keeps going.
        if (!musicEnabled) {
            return;
        }
        // Stopping comes first, so a negative or unloaded track number simply silences the current
        // one.
        MainCanvas.stopMusic();
        try {
            if (track < 0) {
                return;
            }
            if (musicPlayers[track] == null) {
                return;
            }
            musicPlayers[track].prefetch();
            musicPlayers[track].start();
            currentTrack = track;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    static final void stopMusic() {
        if (currentTrack < 0) {
            return;
        }
        if (musicPlayers[currentTrack] != null) {
            try {
                musicPlayers[currentTrack].stop();
                // Deallocating releases the prefetched resources; currentTrack is reset only if
                // stop and deallocate both succeed.
                musicPlayers[currentTrack].deallocate();
                currentTrack = -1;
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
