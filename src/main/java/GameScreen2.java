/*
 * Runs a screen state machine around an abstract game: the integer state picks what paint draws (0
 * play, 1 and 3 scrolling text pages, 2 volume, 4 exit, 5 logo, 6 main menu, 7 splash, 8 language
 * choice), and keyPressed moves between states. Each screen is composed in an off-screen image
 * whose width and height are the display's, swapped, and drawFrame copies it to the display turned
 * by TRANS_ROT90. A thread started by the constructor moves from logo to splash to menu with 1.5
 * second sleeps and, during play, redraws through paintGame when redrawRequests is nonzero.
 * Localized strings are read into the static texts array from whichever language files exist. MIDI
 * players are created, set to the current volume and stopped here, while the subclass supplies the
 * game through the abstract hooks.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses implement the abstract hooks; the key callbacks pass keys to handleKey* only in state
 * 0 while no pause is requested.
 */
public abstract class GameScreen2 extends GameCanvas implements Runnable {

    /**
     * Display width. Because the buffer is drawn rotated, code that draws into the buffer uses it
     * as the vertical extent.
     */
    private int screenWidth;
    /**
     * Display height, used as the buffer's horizontal extent; for example, screenHeight / 2
     * centers text across the buffer.
     */
    private int screenHeight;
    int bestFlashFrames = 0;

    /**
     * Filled in file order by loadStrings. The array is static, so all instances share it, and
     * slots that a short file does not reach keep the text loaded before.
     */
    protected static final String[] texts = new String[19];

    /**
     * Position 0 is loaded first as the default. langIndices records positions in this array.
     */
    private static String[] langPaths = {
        "/lan/lang.en",
        "/lan/lang.de",
        "/lan/lang.es",
        "/lan/lang.it",
        "/lan/lang.fr",
        "/lan/lang.pt"
    };

    /**
     * Maps each row of the language menu to an index into langPaths. Only the first langCount
     * entries are filled; the rest stay -1.
     */
    private int[] langIndices = new int[]{-1, -1, -1, -1, -1, -1};

    /**
     * Number of language files that detectLanguages found. A value of 1 skips the language menu.
     */
    private int langCount = 0;
    Graphics offGraphics;
    private Graphics volumeGraphics;
    /**
     * Read by paint, keyPressed and the run loop. It is volatile so that a value set in a key
     * callback is seen by the loop thread.
     */
    public volatile int state;
    Timer timer;
    TimerTask timerTask;
    private Image volIconOff;
    private Image volIconOn;
    private Image frontBuffer;
    private Image volumeBuffer, tempBuffer;
    /**
     * Selected main-menu row, from 0 to menuItemCount - 1. Firing a row enters the state with the
     * same number.
     */
    private int menuIndex;
    private int menuY = 140;
    private int menuSpacing = 25;
    /**
     * The run loop repaints the game only while this is above zero, and sets it back to zero
     * before painting.
     */
    int redrawRequests;
    /**
     * Volume step from 0 to 5. Players get volume * 20, which gives levels from 0 to 100.
     */
    int volume = 5;
    private int menuItemCount = 0;

    //game data
    int score;
    int bestScore;

    //colors
    private int backgroundColor = 0x7fffd4;
    int textColor = 0x285252;
    private int highlightColor = 0x84592f;
    private int accentColor = 0xecc117;

    int counter = 0;

    //sounds
    Player effectPlayer = null;
    Player midiPlayer = null;
    boolean soundEnabled = true;

    /**
     * Set and cleared by the star key during play.
     */
    boolean paused;
    /**
     * While set, game keys are not forwarded and the run loop does nothing.
     */
    boolean pauseRequested;
    /**
     * Set only by hideNotify. It switches keyPressed to a mode where star resumes play and pound
     * exits.
     */
    boolean quitPending;
    /**
     * The run loop continues until exitGame clears this.
     */
    private boolean running = true;

    boolean bestBeaten = false;
    boolean gameOver = false;

    //fonts
    public Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    int jumpSoundPlayed;
    int failSoundPlayed;
    boolean jumpSoundDue = false;
    /**
     * Set to volume * 20 whenever the volume keys change the level and effectPlayer is non-null.
     */
    VolumeControl effectVolume;
    private VolumeControl midiVolume;

    GameData data;
    Vector items;

    /**
     * The three buffers are getHeight() wide and getWidth() tall, so content drawn upright in them
     * fills the display once it is copied with TRANS_ROT90.
     */
    public GameScreen2() {
        super(false);
        this.setFullScreenMode(true);
        frontBuffer = Image.createImage(getHeight(), getWidth());
        volumeBuffer = Image.createImage(getHeight(), getWidth());
        tempBuffer = Image.createImage(getHeight(), getWidth());
        volumeGraphics = volumeBuffer.getGraphics();
        offGraphics = frontBuffer.getGraphics();

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Languages must be detected before the start state is chosen; with exactly one language
        // the language menu is skipped.
        detectLanguages();
        if (langCount == 1) {
            state = 5;
        } else {
            state = 8;
        }
        data = new GameData();
        items = new Vector();
        
        // initGame and loadResources are abstract methods called from this constructor, so they
        // run before the subclass's field initializers and constructor body.
        initGame();

        try {
            volIconOff = Image.createImage("/vol0.png");
            volIconOn = Image.createImage("/vol1.png");

        } catch (Exception e) {
            e.printStackTrace();
        }

        loadResources();
        // The loop thread starts last, after the buffers, strings, data and resources are set up.
        Thread t = new Thread(this);
        t.start();

    }

    /**
     * The region is the whole buffer, getHeight() by getWidth(). Turned 90 degrees it becomes
     * getWidth() by getHeight() at the top-left corner, which covers the display.
     */
    public final void drawFrame(Graphics g) {
        int copyWidth = this.getHeight();
        int copyHeight = this.getWidth();

        // the off-screen buffer is drawn rotated by 90 degrees
        g.drawRegion(frontBuffer, 0, 0, copyWidth, copyHeight,
                Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Row in the language menu, not an index into langPaths; langIndices translates it.
     */
    private int langIndex;

    /**
     * Reads one readUTF string per slot until all 19 are filled. Any failure, such as a missing
     * resource or a file with fewer strings, ends reading silently and leaves the remaining slots
     * unchanged.
     */
    private void loadStrings(String filePath) {
        try {
            InputStream is = getClass().getResourceAsStream(filePath);
            DataInputStream dis = new DataInputStream(is);
            int count = 0;
            while (count < texts.length) {
                texts[count] = dis.readUTF();
                count++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing resource gives a null stream, so is.read() throws and the catch skips that
     * language. An existing file counts even if it is empty. For example, if only the English and
     * Spanish files exist, langIndices begins 0, 2 and langCount is 2. English strings are loaded
     * afterwards whatever was found.
     */
    private void detectLanguages() {
        for (int i = 0; i < langPaths.length; i++) {
            try {
                InputStream is = getClass().getResourceAsStream(langPaths[i]);
                is.read();
            } catch (Exception e) {
                continue;
            }
            langIndices[langCount] = i;
            langCount++;
        }
        loadStrings(langPaths[0]);
    }

    /**
     * Lists only the langCount languages that were found, each row 35 pixels below the last,
     * starting at getHeight() / 4 - 5. The name comes through langIndices, but the icon file is
     * picked by row number. The selected row uses textColor and the others highlightColor. Images
     * are loaded on every call; a failure abandons the rest of the drawing, but the buffer is
     * still copied.
     */
    private void drawLanguageMenu(Graphics g) {
        try {
            String[] langNames = {"English", "Deutsch", "Español", "Italiano", "Français", "português"};

            offGraphics.setColor(backgroundColor);
            offGraphics.fillRect(0, 0, getHeight(), getWidth());
            offGraphics.drawImage(Image.createImage("/bg.png"),
                    getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                    | Graphics.HCENTER);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            offGraphics.setFont(f);
            offGraphics.setColor(0xffffff);

            for (int i = 0; i < langCount; i++) {
                if (i == langIndex) {
                    offGraphics.setColor(textColor);
                } else {
                    offGraphics.setColor(highlightColor);
                }
                offGraphics.drawString(langNames[langIndices[i]], screenWidth / 4 + 15, getHeight() / 4 + (i * 35) - 5, Graphics.TOP | Graphics.LEFT);
                offGraphics.drawImage(Image.createImage("/langIcons/icon" + i + ".png"), screenWidth / 4 + 5, getHeight() / 4 + (i * 35) - 5, Graphics.TOP | Graphics.RIGHT);
            }
        } catch (Exception e) {
        }
        drawFrame(g);
    }

    /**
     * Creates and realizes a player for a resource under /sound/ and sets its level to volume *
     * 20, but does not start it. The new player replaces midiPlayer. Failures are printed and
     * otherwise ignored.
     */
    public final void playMidi(String sound) {

        InputStream is = getClass().getResourceAsStream("/sound/" + sound);

        try {
            midiPlayer = Manager.createPlayer(is, "audio/midi");
            midiPlayer.realize();

            midiVolume = (VolumeControl) midiPlayer.getControl(
                    "VolumeControl");
            midiVolume.setLevel(volume * 20);

        } catch (MediaException me) {
            me.printStackTrace();
            System.out.println("CREATE SOUND2");
        } catch (Exception ex1) {
            ex1.printStackTrace();
            System.out.println("CREATE SOUND22");
        }
    }

    /**
     * Lines from the latest drawWrappedText call.
     */
    private String[] wrappedLines;
    /**
     * lineCount and linesPerPage are read by the scroll keys and drawScrollArrows, so they
     * describe whichever text was wrapped last.
     */
    private int lineCount;
    /**
     * Number of lines scrolled past. It is set back to 0 when a text page returns to the menu and
     * in drawStats.
     */
    private int scrollOffset;
    private int linesPerPage;

    /**
     * Splits text at spaces and '&' markers into lines no wider than maxWidth and stores them in
     * the fields. It then draws them, lifted by scrollOffset lines, inside the band from startY
     * down to screenWidth - 50. startX and align go straight to drawString.
     */
    private void drawWrappedText(Graphics g, String text, Font font, int startX, int startY, int margin, int color, int align) {
        // Buffer width minus margin. For example, a buffer 320 wide with margin 30 allows lines up
        // to 290 pixels.
        int maxWidth = screenHeight - margin;
        int lineCapacity = 0;
        int lineCount = 0;
        int x = 0;
        boolean forceBreak = false;
        int prev = 0;
        int next = 0;
        int textLength = text.length();
        int textWidth = font.stringWidth(text);
        // Sizes the line array at three times the number of whole maxWidth spans the text covers,
        // at least 5. For example, text 1200 pixels wide at 290 gives 4 * 3 = 12. The array
        // doubles later if that is too small.
        lineCapacity = (textWidth / maxWidth) * 3;

        if (lineCapacity < 5) {
            lineCapacity = 5;
        }

        String[] lines = new String[lineCapacity];
        lineCount = 0;
        prev = next = 0;

        // '&' marks a forced line break
        int e = text.indexOf('&');
        // With no '&' left, e stays at textLength. Reaching the end of the text then makes e <=
        // prev true, which forces the last line out.
        if (-1 == e) {
            e = textLength;
        }

        // The search starts at prev + 1 with prev at 0, so a space at index 0 never ends a line.
        do {
            // position of the current line-ending space
            prev = text.indexOf(' ', prev + 1);
            if (-1 == prev) {
                // Past the last space, prev becomes textLength and next keeps its value from the
                // previous pass.
                prev = textLength;

            } else {
                // position of the next line-ending space
                next = text.indexOf(' ', prev + 1);
                if (-1 == next) {
                    next = textLength;
                }
                // check position of new-line command
                if (e != textLength) {
                    int n = text.indexOf('&', prev + 1);
                    if (n < next) {
                        next = n;
                    }
                }
            }
            // check for new-line command
            if (e <= prev) {
                // The break is taken at the '&' itself, and e moves on to the next marker, or to
                // textLength if there is none.
                forceBreak = true;
                prev = e;
                e = text.indexOf('&', e + 1);
                if (-1 == e) {
                    e = textLength;
                }
            }
            // check if the current text has to be wrapped to
            // the next line
            if (forceBreak == true || maxWidth < font.substringWidth(text, x, next - x)) {
                forceBreak = false;
                // A single word wider than maxWidth is cut. prev steps back one character at a
                // time until the piece fits with 10 pixels to spare, and a hyphen is added. prev
                // -= 1 cancels the prev++ below, so the next line starts at the first character
                // that was cut off. An ordinary break instead skips the space or '&' at prev.
                if (maxWidth < font.substringWidth(text, x, prev - x)) {
                    do {
                        prev--;
                    } while (maxWidth - 10 < font.substringWidth(text, x, prev - x));
                    lines[lineCount] = text.substring(x, prev) + "-";
                    prev -= 1;
                } else {
                    lines[lineCount] = text.substring(x, prev);
                }

                lineCount++;
                // When the array is full, the lines are copied into one of twice the capacity; for
                // example, 5 slots grow to 10.
                if (lineCount >= lineCapacity) {
                    String[] tmp = new String[lineCapacity];
                    System.arraycopy(lines, 0, tmp, 0, lineCapacity);
                    lines = new String[lineCapacity *= 2];
                    System.arraycopy(tmp, 0, lines, 0, tmp.length);
                }
                // Step past the separator so the next line starts after it.
                prev++;
                x = prev;
            }

        } while (prev < textLength);

        // Trim the array to the lines actually produced.
        String[] tmp = new String[lineCount];
        System.arraycopy(lines, 0, tmp, 0, lineCount);
        wrappedLines = tmp;
        // this is needed because the local lineCount shadows the field.
        this.lineCount = wrappedLines.length;

        // Number of lines that fit between startY and the lower limit screenWidth - 50. For
        // example, screenWidth 240, startY 60 and a 13-pixel font give 130 / 13 = 10.
        linesPerPage = (screenWidth - startY - 50) / (font.getHeight());
        // Each scrolled line lifts the text by the font height plus one, the same step drawLines
        // uses; for example, offset 2 with a 13-pixel font lifts it 28 pixels.
        int scrolledPixels = scrollOffset * (font.getHeight() + 1);
        g.setFont(font);
        g.setColor(color);
        drawLines(g, startY, screenWidth - 50, font, wrappedLines, startX, startY - scrolledPixels, align);

    }

    /**
     * Draws a line only if its y lies at or below rectTopY and above rectBottomY, but advances y
     * for skipped lines too, so lines scrolled past either edge are hidden. It returns the y after
     * the last line.
     */
    private static int drawLines(Graphics g, int rectTopY,
            int rectBottomY, Font font,
            String[] lines, int x, int y,
            int anchor) {
        int lineSpacing = font.getHeight() + 1;

        g.setFont(font);

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            // draw the current line only if it lies inside the visible region.
            // Otherwise, skip over the drawing operation.
            if (rectTopY <= y && y < rectBottomY) {
                g.drawString(lines[lineIndex], x, y, anchor);
            }

            // move to the next line
            y += lineSpacing;
        }
        return y;
    }

    /**
     * Uses only scrollOffset, lineCount and linesPerPage, as left by the last drawWrappedText
     * call. The up arrow shows while scrolled, and the down arrow while lines remain below. For
     * example, 12 lines at 10 per page show the down arrow for offsets 0 and 1.
     */
    private void drawScrollArrows(Graphics g, int y,
            int firstVisibleLineIndex, int lastVisibleLineIndex,
            int totalLines) {
        try {
            // determine whether to draw the up arrow
            if (scrollOffset > 0) {
                g.drawImage(Image.createImage("/up.png"), screenHeight / 2, 50, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // determine whether to draw the down arrow
            if (scrollOffset < lineCount - linesPerPage) {
                g.drawImage(Image.createImage("/down.png"), screenHeight / 2, screenWidth, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the effect player if one exists; errors are printed.
     */
    public final void stopEffect() {
        try {
            if (effectPlayer != null) {
                effectPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
            System.out.println("SOUND0FF1");
        } catch (Exception ex) {

            ex.printStackTrace();
            System.out.println("SOUND0FF1");
        }
    }

    /**
     * If no MIDI player exists yet, one is created for fail.mid first. So after a successful call,
     * midiPlayer is non-null and stopped.
     */
    public final void stopMusic() {
        try {
            if (midiPlayer == null) {
                playMidi("fail.mid");
            }
            if (midiPlayer != null) {
                midiPlayer.stop();

            }
        } catch (MediaException me) {
            me.printStackTrace();
            System.out.println("SOUND0FF2");
        } catch (Exception ex) {

            ex.printStackTrace();
            System.out.println("SOUND0FF22");
        }
    }

    /**
     * When the menu starts play, startGame is called and then resumeGame.
     */
    public abstract void startGame();

    /**
     * Called by hideNotify during play and when pound leaves play for the menu.
     */
    abstract void saveGame();

    /**
     * Called once, from the constructor.
     */
    abstract void initGame();

    /**
     * Forwarded only in state 0 while no pause is requested; the same holds for the two hooks
     * below.
     */
    abstract void handleKeyReleased(int keyCode);

    abstract void handleKeyRepeated(int keyCode);

    abstract void handleKeyPressed(int keyCode);

    /**
     * Called by exitGame after running has been cleared.
     */
    abstract void onExit();

    /**
     * Called by paint in state 0, and by the run loop with the canvas's own graphics before
     * flushGraphics.
     */
    abstract void paintGame(Graphics g);

    /**
     * Called on the star pause, on pound, in hideNotify during play and in exitGame.
     */
    abstract void pauseGame();

    /**
     * Called once, from the constructor, after the volume icons are loaded.
     */
    abstract void loadResources();

    abstract void resumeGame();

    /**
     * Every screen except 0 and 2 draws into offGraphics and then copies through drawFrame. Inside
     * the buffer, x runs to screenHeight and y to screenWidth.
     */
    public void paint(Graphics g) {

        switch (state) {
            case 0:
                paintGame(g);
                break;
            case 1:
                offGraphics.setColor(0, 0, 0);
                offGraphics.fillRect(0, 0, screenHeight, screenWidth);
                offGraphics.setFont(smallFont);
                try {
                    offGraphics.drawImage(Image.createImage("/bg.png"),
                            getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                            | Graphics.HCENTER);
                } catch (Exception e) {
                }
                // Page 1 wraps texts[8] centered across the buffer, starting a quarter of the way
                // down. Its title texts[1] goes at the top.
                drawWrappedText(offGraphics,
                        texts[8],
                        smallFont,
                        screenHeight / 2, screenWidth / 4, 30, textColor,
                        Graphics.BASELINE | Graphics.HCENTER);
                offGraphics.setColor(highlightColor);

                offGraphics.drawString(texts[1], screenHeight / 2, 16,
                        Graphics.TOP | Graphics.HCENTER);

                drawFrame(g);
                break;
            case 2:
                // The volume page uses its own buffer and copies it rotated here, instead of going
                // through drawFrame.
                volumeGraphics.setColor(backgroundColor);
                volumeGraphics.fillRect(0, 0, screenHeight, screenWidth);
                try {
                    volumeGraphics.setColor(0);
                    volumeGraphics.setFont(defaultFont);
                    volumeGraphics.setColor(highlightColor);
                    volumeGraphics.drawString(texts[3] + "", screenHeight / 2, 20, Graphics.TOP | Graphics.HCENTER);
                    volumeGraphics.drawImage(Image.createImage("/vol.png"), (screenHeight / 2) - (volIconOff.getWidth() / 2), screenWidth / 2, Graphics.VCENTER | Graphics.HCENTER);

                    volumeGraphics.drawImage(volIconOff, (screenHeight / 2) + (volIconOff.getWidth() / 3), screenWidth / 2, Graphics.VCENTER | Graphics.HCENTER);

                    // the filled icon is clipped to the current volume level
                    volumeGraphics.setClip((screenHeight / 2) - (volIconOff.getWidth() / 5), (screenWidth / 2) - 25, volume * 16, 55);
                    // For example, volume 3 leaves a clip 48 pixels wide, so that much of the
                    // filled icon shows; volume 0 shows none of it.
                    volumeGraphics.drawImage(volIconOn, (screenHeight / 2) + (volIconOff.getWidth() / 3), screenWidth / 2, Graphics.VCENTER | Graphics.HCENTER);

                    // Asking for a repaint from inside paint keeps this page redrawing while it is
                    // shown.
                    repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                g.drawRegion(volumeBuffer, 0, 0, getHeight(), getWidth(),
                        Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                offGraphics.setColor(0, 0, 0);
                offGraphics.fillRect(0, 0, screenHeight, screenWidth);
                offGraphics.setFont(defaultFont);

                offGraphics.setColor(0);

                try {
                    offGraphics.drawImage(Image.createImage("/bg.png"),
                            getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                            | Graphics.HCENTER);
                } catch (Exception e) {
                }

                offGraphics.setColor(highlightColor);
                offGraphics.drawString(texts[4] + "", screenHeight / 2, 16,
                        Graphics.TOP | Graphics.HCENTER);
                offGraphics.setFont(smallFont);

                drawWrappedText(offGraphics,
                        texts[9],
                        smallFont,
                        screenHeight / 2, screenWidth / 4, 30, textColor,
                        Graphics.BASELINE | Graphics.HCENTER);

                // Called after the wrap so the arrows use this page's line counts.
                drawScrollArrows(offGraphics,
                        screenWidth - 100,
                        linesPerPage * scrollOffset,
                        linesPerPage * scrollOffset + linesPerPage - 1, lineCount);

                drawFrame(g);
                repaint();
                break;
            case 4:
                // Reached when the menu's fifth row is fired.
                exitGame();
                break;
            case 5:
                // The run loop moves from this logo to the splash after 1500 ms.
                offGraphics.setColor(255, 255, 255);
                offGraphics.fillRect(0, 0, getHeight(), getWidth());
                try {
                    offGraphics.drawImage(Image.createImage("/logo.png"),
                            getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                            | Graphics.HCENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                drawFrame(g);
                break;

            case 6:
                try {
                    offGraphics.setColor(0);
                    offGraphics.fillRect(0, 0, getHeight(), getWidth());
                    // A row's position here is also the state it enters when fired, so the order
                    // must match this switch: 0 play, 1 and 3 text pages, 2 volume, 4 exit.
                    String menuTexts[] = new String[]{
                        texts[0],
                        texts[1],
                        texts[3],
                        texts[4],
                        texts[5]
                    };
                    offGraphics.fillRect(0, 0, getHeight(), getWidth());

                    offGraphics.drawImage(Image.createImage("/menubg.png"),
                            getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                            | Graphics.HCENTER);

                    offGraphics.setFont(defaultFont);

                    offGraphics.setColor(0xffd700);
                    menuItemCount = menuTexts.length;
                    menuY = (getHeight() / 2) + 20;
                    // The cup and best score sit one row below the five entries, at menuSpacing *
                    // 5.
                    offGraphics.drawImage(Image.createImage("/cup.png"), (getWidth() / 3) - (getWidth() / 40), menuY + (menuSpacing * 5), Graphics.TOP | Graphics.HCENTER);
                    offGraphics.setFont(defaultFont);
                    offGraphics.setColor(accentColor);

                    offGraphics.drawString(" : " + bestScore, (getWidth() / 3) + (getWidth() / 12), menuY + (menuSpacing * 5), Graphics.TOP | Graphics.HCENTER);
                    offGraphics.setColor(textColor);

                    offGraphics.setFont(defaultFont);

                    for (int i = 0; i < menuItemCount; i++) {
                        if (i == menuIndex) {
                            offGraphics.setColor(highlightColor);
                        } else {
                            offGraphics.setColor(textColor);
                        }

                        offGraphics.drawString(menuTexts[i] + "", (getWidth() / 2) - 40, menuY + (menuSpacing * i),
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                drawFrame(g);
                break;
            case 7:
                offGraphics.setColor(255, 255, 255);
                offGraphics.fillRect(0, 0, getHeight(), getWidth());
                try {
                    // The splash is drawn from the top-left; the run loop moves on to the menu
                    // after 1500 ms.
                    offGraphics.drawImage(Image.createImage("/splash.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                drawFrame(g);
                break;
            case 8:
                drawLanguageMenu(g);
                break;

        }
    }

    /**
     * Draws texts[6] in the middle of the buffer on the background color, with texts[10] and
     * texts[11] at the bottom-right and bottom-left corners.
     */
    public final void drawMainMenu(Graphics g) {
        try {

            offGraphics.setColor(backgroundColor);
            offGraphics.fillRect(0, 0, screenHeight, screenWidth);
           
            offGraphics.setFont(Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            offGraphics.setColor(textColor);

            offGraphics.setColor(0xffffff);
            offGraphics.drawString(texts[6] + "", screenHeight / 2, screenWidth / 2 - defaultFont.getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER);
            offGraphics.drawString(texts[10] + "", screenHeight, screenWidth,
                    Graphics.RIGHT | Graphics.BOTTOM);
            offGraphics.drawString(texts[11] + "", 0, screenWidth,
                    Graphics.BOTTOM | Graphics.LEFT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        drawFrame(g);
    }

    /**
     * Stops the effect, then draws the pause image and texts[7] over what the buffer already holds
     * without clearing it, so the frozen game shows around them.
     */
    public final void drawPauseScreen(Graphics g) {
        try {
            stopEffect();
            offGraphics.drawImage(Image.createImage("/pause.png"),
                    getHeight() / 2, getWidth() / 2, Graphics.VCENTER
                    | Graphics.HCENTER);
            offGraphics.setFont(defaultFont);
            offGraphics.setColor(accentColor);
            offGraphics.drawString(texts[7] + "", getHeight() / 2 - defaultFont.getHeight() / 2,
                    getWidth() / 2, Graphics.TOP | Graphics.HCENTER);

        } catch (Exception e) {
        }
        drawFrame(g);
    }

    /**
     * Resets scrollOffset so each block is drawn unscrolled. It then draws four wrapped blocks at
     * fixed heights around the buffer's vertical middle: texts[14], the best score, the current
     * score and texts[13]. Each call replaces the wrapped-line fields, so afterwards they describe
     * the last block.
     */
    public final void drawStats(Graphics g) {

        scrollOffset = 0;
        try {
            offGraphics.setColor(backgroundColor);
            offGraphics.fillRect(0, 0, getHeight(), getWidth());
            drawWrappedText(offGraphics,
                    texts[14],
                    smallFont,
                    getHeight() / 2, getWidth() / 2 - 70, getHeight() / 10 + 20, highlightColor,
                    Graphics.TOP | Graphics.HCENTER);

            drawWrappedText(offGraphics,
                    texts[2] + " : " + bestScore,
                    smallFont,
                    getHeight() / 2, getWidth() / 2 - getWidth() / 24 + 10, getHeight() / 10 + 20, textColor,
                    Graphics.TOP | Graphics.HCENTER);

            drawWrappedText(offGraphics,
                    texts[12] + "  " + score,
                    smallFont,
                    getHeight() / 2, getWidth() / 2 - getWidth() / 8, getHeight() / 10 + 20, textColor,
                    Graphics.TOP | Graphics.HCENTER);

            drawWrappedText(offGraphics,
                    texts[13],
                    smallFont,
                    getHeight() / 2, getWidth() / 2 + 60, getHeight() / 10 + 20, highlightColor,
                    Graphics.TOP | Graphics.HCENTER);

        } catch (Exception e) {
        }

        drawFrame(g);

    }

    /**
     * pauseGame runs first, then clearing running lets the run loop end after its current pass.
     * onExit runs even if pausing throws.
     */
    private void exitGame() {
        try {
            pauseGame();
            running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        onExit();
    }

    /**
     * Called when the canvas leaves the display. Sound stops in every state; during play the game
     * is also saved and paused with quitPending set, so the next key press goes to the
     * star-or-pound handling in keyPressed.
     */
    public void hideNotify() {
        try {
            stopEffect();
            stopMusic();
            if (state == 0) {
                pauseRequested = true;
                quitPending = true;
                saveGame();
                pauseGame();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The language screen is handled first. Then either the quitPending branch runs, or the pause
     * and pound checks followed by the per-state switch. Those checks can change state, so the
     * switch sees the new value.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        try {
            if (state == 8) {//lang
                if (action == Canvas.LEFT || keyCode == KEY_NUM4) {
                    System.out.println("count:::" + langIndex);
                    // Left advances and wraps to 0 after the last language, while right steps back
                    // and wraps to the last; with 3 languages, left goes 0, 1, 2, 0. Strings
                    // reload on every move, so texts always matches the highlighted row.
                    if (langIndex > langCount - 2) {
                        langIndex = 0;
                    } else {
                        langIndex += 1;
                    }
                    loadStrings(langPaths[langIndices[langIndex]]);
                }
                if (action == Canvas.RIGHT || keyCode == KEY_NUM6) {
                    langIndex -= 1;

                    if (langIndex < 0) {
                        langIndex = langCount - 1;
                    }

                    loadStrings(langPaths[langIndices[langIndex]]);

                }
                if (action == Canvas.FIRE || keyCode == KEY_NUM5 || (char) keyCode == 'g') {
                    loadStrings(langPaths[langIndices[langIndex]]);
                    // Fire keeps the highlighted language and goes to the logo, which the run loop
                    // then advances.
                    state = 5;
                }
                repaint();

            }

            // Only star, which resumes play in state 0, and pound, which exits, are acted on. No
            // key reaches the state switch until the flag is cleared.
            if (quitPending) {
                if (state == 0 && keyCode == KEY_STAR && pauseRequested) {
                    resumeGame();
                    pauseRequested = false;
                    paused = false;
                    quitPending = false;
                } else if (keyCode == KEY_POUND) {
                    exitGame();
                }
            } else {
                // Star pauses only during play, with no pause already active and the game not
                // over.
                if (!pauseRequested && !paused && state == 0 && keyCode == KEY_STAR && !gameOver) {

                    paused = true;
                    pauseRequested = true;
                    pauseGame();
                    stopEffect();
                    stopMusic();
                    jumpSoundDue = false;
                } else if (paused && keyCode == KEY_STAR && state == 0) {
                    resumeGame();
                    paused = false;
                    pauseRequested = false;
                } else if (keyCode == KEY_POUND && state == 0) {

                    // Pound during play saves, pauses, zeroes the score and returns to the menu.
                    // The switch below then handles the same key as a menu key.
                    try {
                        if (state == 0) {
                            saveGame();
                            pauseRequested = false;
                            gameOver = false;
                            pauseGame();

                        }
                        score = 0;
                        state = 6;
                    } catch (Exception e) {
                    }

                }

                switch (state) {
                    case 0:
                        // forward the key to the running game
                        if (!pauseRequested) {
                            // Game keys are dropped while a pause is requested.
                            handleKeyPressed(keyCode);
                        }
                        repaint();
                        break;
                    case 6:
                        // main menu navigation
                        if (action == Canvas.LEFT || keyCode == KEY_NUM4) {
                            // Left moves down the list and right moves up, both wrapping; with 5
                            // rows, left from 4 goes to 0.
                            menuIndex++;
                            if (menuIndex > menuItemCount - 1) {
                                menuIndex = 0;
                            }
                            repaint();
                        }
                        if (action == Canvas.RIGHT || keyCode == KEY_NUM6) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = menuItemCount - 1;
                            }
                            repaint();

                        }
                        if (action == Canvas.FIRE || keyCode == KEY_NUM5 || (char) keyCode == 'g') {
                            // Both branches set state to menuIndex, so row i enters state i.
                            if (menuIndex == 0) {
                                state = 0;
                            } else {

                                state = menuIndex;

                            }
                            if (state == 0) {
                                // Starting play also clears the best-score flash, so a new game
                                // begins unmarked.
                                startGame();
                                resumeGame();
                                bestFlashFrames = 0;
                                bestBeaten = false;
                            }

                            repaint();
                        }
                        repaint();
                        repaint();

                        break;

                    case 2:
                        if (action == Canvas.FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND || (char) keyCode == 'g') {

                            state = 6;
                            repaint();
                        }
                        //decrease volume key
                        if (action == Canvas.UP || keyCode == KEY_NUM2) {

                            // Up lowers the volume one step and down raises it, kept within 0 to
                            // 5. New levels go only to players that exist.
                            if (volume > 0) {
                                volume--;

                                if (midiPlayer != null) {
                                    midiVolume.setLevel(volume * 20);

                                }
                                if (effectPlayer != null) {
                                    effectVolume.setLevel(volume * 20);

                                }

                            }

                            // Reaching 0 turns sound off, and any raise turns it back on.
                            if (volume == 0) {
                                soundEnabled = false;

                            }
                            state = 2; //volume

                            repaint();
                        }

                    //increase volume key
                        else if (action == Canvas.DOWN || keyCode == KEY_NUM8) {

                            if (volume < 5) {

                                soundEnabled = true;
                                volume++;
                                if (midiPlayer != null) {
                                    midiVolume.setLevel(volume * 20);
                                }
                                if (effectPlayer != null) {
                                    effectVolume.setLevel(volume * 20);
                                }
                            }

                            state = 2; //volume
                            repaint();
                        }
                        // falls through into the text scroll handling below
                    case 1:
                        // Fire, 5, pound or g returns to the menu and clears scrollOffset. Right
                        // scrolls up while linesPerPage times scrollOffset is positive; left
                        // scrolls down while lines remain below the page. Volume-page keys reach
                        // here too.
                        if (action == Canvas.FIRE || keyCode == KEY_POUND || keyCode == KEY_NUM5 || (char) keyCode == 'g') {
                            state = 6;
                            scrollOffset = 0;
                            repaint();
                        }
                        if ((action == Canvas.RIGHT || keyCode == KEY_NUM6)
                                && linesPerPage * scrollOffset > 0) {
                            scrollOffset--;
                        } else if ((action == Canvas.LEFT || keyCode == KEY_NUM4)
                                && scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        }
                        repaint();

                        break;
                    case 5:
                        break;
                    case 7:
                        break;
                    case 3: //about
                        // Same return and scrolling rules as page 1, applied to the about text.
                        if (action == Canvas.FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND || (char) keyCode == 'g') {
                            System.out.println(".....state about...");
                            state = 6;
                            scrollOffset = 0;
                            repaint();
                        }
                        if ((action == Canvas.RIGHT || keyCode == KEY_NUM6)
                                && linesPerPage * scrollOffset > 0) {
                            scrollOffset--;
                        } else if ((action == Canvas.LEFT || keyCode == KEY_NUM4)
                                && scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        }
                        repaint();

                        break;
                    case 8:

                        break;
                    default:
                        repaint();
                        break;
                }
            }
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sleeps for the given milliseconds; an interrupt is printed and ends the sleep early.
     */
    private static void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the start state as the constructor does, then loops until running is false. Nothing
     * happens while pauseRequested is set. Logo and splash each last 1500 ms, and the menu is
     * repainted on every pass. During play, redrawRequests is cleared before painting, so a
     * request made while painting is kept for the next pass.
     */
    public void run() {
        // GameCanvas graphics draw into the canvas's own buffer, which flushGraphics then shows.
        Graphics g = getGraphics();

        if (langCount == 1) {
            state = 5;
        } else {
            state = 8;
        }

        while (running) {
            if (!pauseRequested) {
                    if (state == 5) {
                        sleep(1500);
                        state = 7;
                        repaint();

                    } else if (state == 7) {
                        sleep(1500);
                        state = 6;
                        repaint();
                    } else if (state == 6) {
                        repaint();
                    } else if (state == 0 && !pauseRequested) {

                        if (redrawRequests > 0) {
                            redrawRequests = 0;
                            paintGame(g);
                            flushGraphics();
                        }
                    }
            }
        }
    }

    /**
     * Released keys are forwarded only during play with no pause requested; every other state
     * ignores them.
     */
    protected void keyReleased(int keyCode) {
        switch (state) {
            case 0:
                if (!pauseRequested) {
                    handleKeyReleased(keyCode);
                }
                break;

            case 1:
                break;
            case 2:

                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
        }

    }

    /**
     * Repeated keys follow the same rule as released keys.
     */
    protected void keyRepeated(int keyCode) {
        switch (state) {
            case 0:
                if (!pauseRequested) {
                    handleKeyRepeated(keyCode);
                }
                break;
            case 1:
                break;
            case 2:

                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
        }

    }
}
