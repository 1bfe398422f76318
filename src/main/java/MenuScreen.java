/*
 * Runs the front-end menu: a carousel on the splash screen, a five-page credits viewer and a
 * six-page help viewer, all painted onto the game's MainCanvas. The constructor loads three string
 * tables and picks the starting screen, then handleKey and paint are driven by the canvas, sharing
 * the static state, subState and selection fields. handleKey changes those fields and paint only
 * reads them to decide which page to draw. Leaving the menu for the game goes through
 * releaseResources, which drops the splash images, menu labels and font, and then hands control
 * back by setting MainCanvas.phase and MainCanvas.startMode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen {

    /**
     * Static so the static handleKey can reach it; handleKey sets it to null when the menu hands
     * over to the game.
     */
    private static MainCanvas canvas = null;
    /**
     * Screen size is copied once in the constructor, so MainCanvas.screenWidth and screenHeight
     * must already be set before a MenuScreen is built.
     */
    final int width;
    final int height;
    /**
     * Current screen: 0 is the splash carousel, 1 the credits pages and 2 the help pages; both
     * handleKey and paint switch on it.
     */
    static byte state;
    /**
     * Index of the highlighted carousel entry, kept in 0..4 by wrap-around in handleKey; it also
     * indexes menuLabels directly.
     */
    static int selection;
    static String[] menuLabels = null;
    static String[] helpTexts = null;
    static String[] creditTexts = null;
    static Font font = null;
    static Image splashImage = null;
    static Image logoImage = null;
    /**
     * Page number inside credits (0..4) or help (0..5); reset to 0 each time one of those screens
     * is entered.
     */
    static byte subState;

    /**
     * Runs once per menu session: loads the string tables, chooses the first screen, then reports
     * loading progress to the canvas.
     */
    MenuScreen(MainCanvas canvas0) {

        canvas = canvas0;
        width = MainCanvas.screenWidth;
        height = MainCanvas.screenHeight;
        font = Font.getDefaultFont();

        // New SpriteLoader
        SpriteLoader loader = new SpriteLoader();

        // Load the main menu items
        menuLabels = loader.loadStrings("res/smm1");

        // Load the help screen items
        helpTexts = loader.loadStrings("res/shelp1");

        // Load the credits screen items
        creditTexts = loader.loadStrings("res/scred1");

        // Open the credits screen directly
        if (MainCanvas.startMode == 3) {
            // startMode 3 skips the carousel and opens the credits at their first page.
            state = 1;
            subState = 0;
        } else {
            state = 0;

        }

        // Called only after all three string tables are loaded, so progress moves on once the text
        // is ready.
        canvas.advanceLoading();
    }

    /**
     * Static key handler called by the canvas; each branch only changes menu state or MainCanvas
     * flags, and drawing happens later in paint.
     */
    static void handleKey(int key) {
        switch (state) {
            case 0:
                // While the confirmation overlay is up it takes every key, so arrows and the
                // carousel are inactive until it is answered.
                if (MainCanvas.confirmShowing) {
                    // Confirming starts a game with startMode 0. Resources are released before
                    // phase becomes 3, and the static canvas link is dropped afterwards.
                    if (key == MainCanvas.leftSoftKey || key == Canvas.KEY_NUM1) {
                        MainCanvas.confirmShowing = false;
                        MainCanvas.screenState = 1;
                        releaseResources();
                        MainCanvas.startMode = 0;
                        MainCanvas.phase = 3;
                        canvas = null;
                       
                    } else if (key == MainCanvas.rightSoftKey || key == Canvas.KEY_NUM3) {
                        // Declining only hides the overlay; selection stays on entry 0.
                        MainCanvas.confirmShowing = false;
                        return;
                    }
                } else {

                    // Moving right past the last entry wraps: selection 4 becomes 5, and the check
                    // below resets it to 0.
                    if (key == Canvas.KEY_NUM6 || key == MainCanvas.rightKey) {
                        selection++;

                        if (selection >= 5) {
                            selection = 0;
                        }
                    } else if (key == Canvas.KEY_NUM4 || key == MainCanvas.leftKey) {
                        selection--;

                        if (selection < 0) {
                            selection = 4;
                        }
                    } else if (key == MainCanvas.rightSoftKey) {
                        // The right soft key toggles the music flag shown at the bottom-right of
                        // the splash screen; music is stopped on every toggle.
                        MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                        MainCanvas.stopMusic();
                    }
                    // Only 5, fire or the left soft key act on the selection; any other key ends
                    // handling here, after the navigation above.
                    if (key != Canvas.KEY_NUM5 && key != MainCanvas.fireKey && key != MainCanvas.leftSoftKey)
                        break;
                    switch (selection) {
                        case 0:
                            // Entry 0 does not start a game directly; it raises the confirmation
                            // overlay and plays music track 8, and the confirm branch above does
                            // the rest.
                            if (!MainCanvas.confirmShowing) {
                                MainCanvas.confirmShowing = true;
                                MainCanvas.playMusic((byte) 8);
                            }
                            return;
                        case 1:
                            // Entry 1 leaves the menu the same way as a confirmed entry 0, but
                            // with startMode 1 and with the music stopped.
                            MainCanvas.screenState = 1;
                            releaseResources();
                            MainCanvas.startMode = 1;
                            MainCanvas.phase = 3;
                            canvas = null;
                            MainCanvas.stopMusic();
                            return;
                        case 2:
                            // Entries 2 and 3 open credits and help at their first page; paint
                            // picks the new screen on its next call.
                            state = 1;
                            subState = 0;
                            return;
                        case 3:
                            state = 2;
                            subState = 0;
                            return;
                        case 4:
                            // Entry 4 clears the canvas's running flag instead of changing menu
                            // state.
                            MainCanvas.running = false;
                            return;
                        default:
                            return;

                    }
                }
                break;

            case 1:
                // Credits paging: forward from page 4, the last one, returns to the carousel
                // instead of going further.
                if (key == Canvas.KEY_NUM6 || key == MainCanvas.rightKey ||
                        key == MainCanvas.rightSoftKey) {
                    if (subState < 4) {
                        subState++;
                    } else {
                        state = 0;
                    }
                } else if (key == Canvas.KEY_NUM4 || key == MainCanvas.leftKey ||
                        key == MainCanvas.leftSoftKey) {
                    // Backward from page 0 also returns to the carousel, so both ends of the
                    // credits lead back to state 0.
                    if (subState != 0) {
                        subState--;
                    } else {
                        state = 0;
                    }
                }
                break;

            case 2:
                System.out.println(subState);
                if (key == Canvas.KEY_NUM6 || key == MainCanvas.rightKey ||
                        key == MainCanvas.rightSoftKey) {
                    // Help has one more page than credits, so forward paging stops at 5 before
                    // returning to the carousel.
                    if (subState < 5) {
                        subState++;
                    } else {
                        state = 0;
                    }
                } else if (key == Canvas.KEY_NUM4 || key == MainCanvas.leftKey ||
                        key == MainCanvas.leftSoftKey) {
                    // Backing up from the first help page returns to the carousel, as the credits
                    // screen does.
                    if (subState == 0) {
                        state = 0;
                    } else {
                        subState--;
                    }
                }

            // Case 2 has no break, so it runs on into this empty default.
            default:
                break;
        }

    }

    /**
     * Draws the page for the current state; the confirmation text is drawn last so it sits over
     * whatever page is showing.
     */
    final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintSplash(g);
                break;

            case 1:
                paintCredits(g);
                break;

            case 2:
                paintHelp(g);
                break;
        }

        // overlay shown while confirmShowing is set
        if (MainCanvas.confirmShowing) {
        // menuLabels[5] holds the confirmation text, so the menu table needs at least six entries:
        // five carousel labels plus this one.
        MainCanvas.drawWrappedText(g, font, menuLabels[5]);
        }
    }

    /**
     * Draws the carousel: background image, border, logo, the selected label between "<" and ">"
     * arrows, and the soft-key captions.
     */
    private void paintSplash(Graphics g) {
        // Both images are loaded lazily on the first splash paint and again after releaseResources
        // has cleared them; a failed load is ignored and leaves the field null.
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/res/midp2small.png");
            } catch (IOException e) {
            }
        }

        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/res/logotype.png");
            } catch (IOException e) {
            }

        }

        // set the font
        g.setFont(font);


        // Set the background color
        g.setColor(0x00000000);
        // The clip is reset to the full screen before clearing, because an earlier paint may have
        // left a smaller clip on the shared Graphics.
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);

        // Anchored at the horizontal centre of the bottom edge, so the image sits on the bottom of
        // the screen whatever its size.
        g.drawImage(splashImage, width >> 1, height, Graphics.HCENTER | Graphics.BOTTOM);
        MainCanvas.drawBorder(g, 0, 0x9C3C2B, true);

        // RIGHT|TOP anchoring puts the logo's top-right corner 5 pixels in from the right edge and
        // 20 down.
        g.drawImage(logoImage, width - 5, 20, Graphics.RIGHT | Graphics.TOP);

        g.setColor(0x00);
        // draw the selected string

        g.drawString(menuLabels[selection], (width >> 1) + 1, (height - 15 - 10) + 1, Graphics.HCENTER | Graphics.BOTTOM);
        // Each text is drawn three times in black, offset 1, 2 and 3 pixels down and right, and
        // then in white at the base position below, which gives a solid drop shadow. On a
        // 208-pixel-high screen the baseline is 208 - 25 = 183 and the shadow copies sit at 184,
        // 185 and 186.
        g.drawString(menuLabels[selection], (width >> 1) + 2, (height - 15 - 10) + 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(menuLabels[selection], (width >> 1) + 3, (height - 15 - 10) + 3, Graphics.HCENTER | Graphics.BOTTOM);

        g.drawString("<", 10 + 1, (height - 15 - 10) + 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("<", 10 + 2, (height - 15 - 10) + 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("<", 10 + 3, (height - 15 - 10) + 3, Graphics.LEFT | Graphics.BOTTOM);


        g.drawString(">", (width - 10) + 1, (height - 15 - 10) + 1, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString(">", (width - 10) + 2, (height - 15 - 10) + 2, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString(">", (width - 10) + 3, (height - 15 - 10) + 3, Graphics.RIGHT | Graphics.BOTTOM);



        g.setColor(0x00ffffff);

        g.drawString(menuLabels[selection], width >> 1, (height - 15 - 10), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("<", 10, (height - 15 - 10), Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(">", (width - 10), (height - 15 - 10), Graphics.RIGHT | Graphics.BOTTOM);

        // Left caption comes from the shared soft-key label table; the right caption reflects
        // musicEnabled, which the right soft key toggles.
        g.drawString(MainCanvas.softKeyLabels[2], 0, height, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString((MainCanvas.musicEnabled) ? "Sound" : "No Sound", width, height, Graphics.RIGHT | Graphics.BOTTOM);

    }

    /**
     * Draws one credits page chosen by subState, then the paging indicators at the bottom corners.
     */
    private void paintCredits(Graphics g) {
        g.setFont(font);

        // Line pitch is font height plus 2, and each heading adds 3 more. With a 14-pixel font,
        // lineHeight is 16 and the first line under the heading sits at 24 + 19 = 43.
        int lineHeight = (font.getHeight() + 2);
        int xCenter = width >> 1;
        int yStart = 24;

        // set the clip
        g.setClip(0, 0, width, height);

        // Set the background color
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);

        MainCanvas.drawBorder(g, 0, 0x9C3C2B, false);

        switch (subState) {
            case 0:
                // Headings are drawn in the light-blue colour and the lines under them in white;
                // every text is bottom-anchored at its y.
                g.setColor(0x0000C2E9);
                g.drawString(creditTexts[0], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += (lineHeight + 3);
                g.setColor(0x00FFFFFF);

                for (int i = 1; i <= 4; ++i) {
                    g.drawString(creditTexts[i], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                    yStart += lineHeight;
                }

                // creditTexts is indexed up to 16, so the credits table needs at least 17 entries.
                g.drawString(creditTexts[16], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 1:
                g.setColor(0x0000C2E9);
                g.drawString(creditTexts[5], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += (lineHeight + 3);
                g.setColor(0x00FFFFFF);

                for (int j = 6; j <= 8; ++j) {
                    g.drawString(creditTexts[j], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                    yStart += lineHeight;
                }

                g.setColor(0x00FFFFFF);

                g.drawString(creditTexts[9], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(creditTexts[10], xCenter, yStart + lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 2:
                g.setColor(0x0000C2E9);
                g.drawString(creditTexts[11], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += (lineHeight + 3);
                g.setColor(0x00FFFFFF);
                g.drawString(creditTexts[12], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);

                break;

            case 3:
                g.setColor(0x0000C2E9);
                g.drawString(creditTexts[13], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += (lineHeight + 3);
                g.setColor(0x00FFFFFF);
                // Page 3 reuses entries 1, 7 and 3 from earlier pages under its own heading, entry
                // 13.
                g.drawString(creditTexts[1], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += lineHeight;
                g.drawString(creditTexts[7], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += lineHeight;
                g.setColor(0x00FFFFFF);
                g.drawString(creditTexts[14], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                yStart += lineHeight;
                g.drawString(creditTexts[3], xCenter, yStart, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 4:
                g.setColor(0x00FFFFFF);
                // The last page switches to a small monospace font for the notice and restores the
                // shared font afterwards, so later text uses the normal size.
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("copyright 2005", xCenter, (height >> 1) - 10, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(creditTexts[15], xCenter, height >> 1, Graphics.HCENTER | Graphics.TOP);
                g.setFont(font);
                break;
        }

        // On the first page the left corner shows the soft-key caption instead of a back arrow; on
        // later pages it shows an arrow.
        if (subState > 0) {
            MainCanvas.drawArrow(g, 0, (height - 10), 0xFFFFFFF, 4);
        } else {
            g.setColor(0xffffff);
            g.drawString(MainCanvas.softKeyLabels[3], 0, height - font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        if (subState < 4) {
            // The right side shows an arrow until the last page (4). After that the caption is
            // right-aligned by subtracting its width, because the anchor is LEFT.
            MainCanvas.drawArrow(g, width - 6, (height - 10), 0xFFFFFFF, 8);
        } else {
            g.setColor(0xffffff);
            g.drawString(MainCanvas.softKeyLabels[5],
                    width - font.stringWidth(MainCanvas.softKeyLabels[5]),
                    height - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one help page chosen by subState (0..5) with the same background, border and paging
     * indicators as the credits.
     */
    private void paintHelp(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        MainCanvas.drawBorder(g, 0, 0x9C3C2B, false);

        g.setColor(0xffffff);

        switch (subState) {
            case 0:
                g.drawString(helpTexts[0], 10, 10, Graphics.LEFT | Graphics.TOP);
                // yPos is declared in case 0 but is in scope for the later cases too, because the
                // whole switch body is one block; each later case assigns it before use.
                int yPos = 10 + (font.getHeight() + 2 + 1);
                g.drawString(helpTexts[1], 10, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawString(helpTexts[2], 10, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawString(helpTexts[3], 10, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawString(helpTexts[4], 10, yPos, Graphics.LEFT | Graphics.TOP);
                break;

            case 1:
                g.drawString(helpTexts[0], 10, 10, Graphics.LEFT | Graphics.TOP);
                yPos = 10 + (font.getHeight() + 6);



                g.drawString("*: ", 10, yPos, Graphics.LEFT | Graphics.TOP);
                // Each key label is paired with an icon centred at x 38 and bottom-anchored 10
                // pixels below the text top (13 for the last icon), so the icons line up with the
                // text rows.
                g.drawImage(MainCanvas.iconImages[8], 38, yPos + 10, Graphics.HCENTER | Graphics.BOTTOM);

                yPos += (font.getHeight() + 2);


                g.drawString("0: ", 10, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawImage(MainCanvas.iconImages[4], 38, yPos + 10, Graphics.HCENTER | Graphics.BOTTOM);

                yPos += (font.getHeight() + 2);

                g.drawString("#: ", 10, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawImage(MainCanvas.iconImages[7], 38, yPos + 13, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 2:
                // helpTexts is indexed up to 18, so the help table needs at least 19 entries.
                g.drawString(helpTexts[17], 10, 10, Graphics.LEFT | Graphics.TOP);
                yPos = 10 + (font.getHeight() + 6);
                g.setColor(0xffffff);
                g.drawString(helpTexts[10], 34, yPos, Graphics.LEFT | Graphics.TOP);
                // Each line on this page gets a 15 by 5 colour bar at x 16: red, then blue, then
                // green, drawn 3 pixels below the top of its text line.
                g.setColor(0xff0000);
                g.fillRect(16, yPos + 3, 15, 5);
                yPos += (font.getHeight() + 4);
                g.setColor(0xffffff);
                g.drawString(helpTexts[11], 34, yPos, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xff);
                g.fillRect(16, yPos + 3, 15, 5);
                yPos += (font.getHeight() + 4);
                g.setColor(0xffffff);
                g.drawString(helpTexts[18], 34, yPos, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xff00);
                g.fillRect(16, yPos + 3, 15, 5);
                break;


            case 3:

                // Icon rows step by font height plus 4, and growing y offsets (0, 3, 6, 6) nudge
                // icons and text separately to line them up.
                yPos = 17;
                g.drawImage(MainCanvas.iconImages[1], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[8], 35, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 4);
                g.drawImage(MainCanvas.iconImages[0], 15, yPos + 3, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[9], 35, yPos + 2, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 4);
                g.drawImage(MainCanvas.iconImages[5], 15, yPos + 6, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[10], 35, yPos + 3, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 4);
                g.drawImage(MainCanvas.iconImages[2], 15, yPos + 6, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[11], 35, yPos + 4, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:

                yPos = 13;
                // Only the even status images 0, 2, 4, 6 and 8 are shown, each beside help entries
                // 12 to 16 in turn.
                g.drawImage(MainCanvas.statusImages[0], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[12], 35, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawImage(MainCanvas.statusImages[3], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[13], 35, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawImage(MainCanvas.statusImages[5], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[14], 35, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawImage(MainCanvas.statusImages[7], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[15], 35, yPos, Graphics.LEFT | Graphics.TOP);
                yPos += (font.getHeight() + 2);
                g.drawImage(MainCanvas.statusImages[9], 15, yPos, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[16], 35, yPos, Graphics.LEFT | Graphics.TOP);

                break;
            case 5:

                // Starts one font height below the top margin, lower than the other icon pages,
                // which begin at fixed offsets.
                yPos = 10 + font.getHeight();

                g.drawImage(MainCanvas.iconImages[9], 15, yPos, Graphics.LEFT | Graphics.TOP);

                g.drawString(helpTexts[5], 35, yPos + 2, Graphics.LEFT | Graphics.TOP);


                yPos += (font.getHeight() + 4);

                g.drawImage(MainCanvas.iconImages[10], 15, yPos + 3, Graphics.LEFT | Graphics.TOP);

                g.drawString(helpTexts[6], 35, yPos + 4, Graphics.LEFT | Graphics.TOP);

                yPos += (font.getHeight() + 4);

                g.drawImage(MainCanvas.iconImages[11], 15, yPos + 6, Graphics.LEFT | Graphics.TOP);
                g.drawString(helpTexts[7], 35, yPos + 4, Graphics.LEFT | Graphics.TOP);
                break;
        }

        if (subState > 0) {
            MainCanvas.drawArrow(g, 0, (height - 10), 0xFFFFFFF, 4);
        } else {
            g.setColor(0xffffff);
            g.drawString(MainCanvas.softKeyLabels[3], 0, height - font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        // The help viewer runs to page 5, so the right indicator turns into the soft-key caption
        // one page later than on the credits screen.
        if (subState < 5) {
            MainCanvas.drawArrow(g, width - 6, (height - 10), 0xFFFFFFF, 8);
        } else {
            g.setColor(0xffffff);
            g.drawString(MainCanvas.softKeyLabels[5],
                    width - font.stringWidth(MainCanvas.softKeyLabels[5]),
                    height - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // release
    static final void releaseResources() {


        // Only the splash images, menu labels and font are cleared; the help and credit tables
        // stay loaded. paintSplash loads the images again if the splash is painted once more.
        splashImage = null;
        logoImage = null;
        menuLabels = null;
        font = null;
    }
}
