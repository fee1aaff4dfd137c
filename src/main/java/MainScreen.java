/*
 * Runs the game's intro, its menus and online matchmaking on a fixed 128×160 canvas, driven by the
 * screen stack of its AppScreen base class. Intro scenes are painted in paintScreen by timing
 * against stateStart and clock, while later scenes draw the splash background and then render
 * themselves. Key presses and menu picks move between scenes in handleKey and onMenuAction. Online
 * actions build NetRequest objects, and onNetResponse turns each reply into new screens or saved
 * profile data. The pendingRequest, pendingAction and pollInterval fields link selectMode,
 * tickScreen and onNetResponse while the game waits for an opponent.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends AppScreen {
    /**
     * Values compared against Screen.state to tell scenes apart; the "Go online" dialog uses 40
     * plus the menu command, giving states 41 to 43, which handleKey treats as confirm prompts.
     */
    public static final int MAIN_MENU = 3;
    public static final int PROFILE_MENU = 6;
    public static final int RENAME_PROFILE_MENU = 7;
    public static final int SHIFT_PROFILE_MENU = 8;
    public static final int HIGH_SCORES_MENU = 9;
    public static final int INSTRUCTIONS_INFO = 30;
    public static final int CONNECTING_INFO = 31;
    public static final int ERROR_INFO = 32;
    public static final int PLAY_MENU = 5;

    private Image textImage;
    private Image logoImage;
    public static Image splashImage;
    /**
     * Intro scene codes; tickScreen treats every state up to SCENE_TITLE as an intro scene and
     * only repaints it.
     */
    private static final int SCENE_SOUND_PROMPT = 0;
    private static final int SCENE_LOGO = 1;
    private static final int SCENE_TITLE = 2;
    private static final int SCENE_MAIN_GAME = 4;

    /**
     * Start time that the logo and title animations subtract from clock. It is set to
     * Long.MAX_VALUE after the title is left, so the title's dt stays negative and it draws
     * nothing extra.
     */
    private long stateStart;

    private final static String APP_VERSION = "1.2.0";

    private boolean dataLoaded;
    /**
     * Milliseconds between polls of pendingRequest; Integer.MAX_VALUE stops polling until a
     * response or a menu action lowers it.
     */
    private int pollInterval = Integer.MAX_VALUE;
    private long lastPoll;
    private NetRequest pendingRequest;
    /**
     * 0 means nothing is pending, 1 means online play was asked for, 2 means the waiting dialog is
     * shown, and 3 means a practice duel runs while waiting.
     */
    private int pendingAction;
    /**
     * Profile bytes read from the record store under PROFILE_KEY, replaced by attribute
     * PROFILE_KEY_ATTR of network replies, and sent back as attribute 1; when non-null the main
     * menu gains "Change profile".
     */
    private byte[] profileData;
    private MenuScreen mainMenu;
    private static final String PROFILE_KEY = "8172";
    /**
     * Shared by every offline DuelScreen created here, so one two-slot array is passed to all of
     * them.
     */
    private static final int[] playerScores = new int[2];

    /**
     * Five bands for the logo animation, each holding an x position, a y position and a 0–255
     * brightness.
     */
    private final int stripes[][] = new int[5][3];
    public static boolean soundEnabled;
    private boolean controlsShown;

    private String currentMusic;
    private Player player;

    private static final String SOUND_SPLASH = "/ff.mid";

    private int frameCount;
    /**
     * Title-screen particles, each a long[5] of x, y, x velocity and y velocity in 32.32 fixed
     * point, plus a base frame index.
     */
    private Vector sprites = new Vector();

    /**
     * Creates a new instance of MainScreen
     */
    public MainScreen(MIDlet midlet) {
        // Builds the intro stack from the title scene, the sound prompt and the logo scene;
        // popping each intro scene reveals the next.
        super(midlet, new Screen(SCENE_TITLE));
        showScreen(currentScreen(), new Screen(SCENE_SOUND_PROMPT), false);
        showScreen(currentScreen(), new Screen(SCENE_LOGO), false);
        // Calls reset() from the base class before the images are loaded.
        reset();
        String profiles = System.getProperty("microedition.profiles");
        // Full-screen mode is requested only when the device reports a MIDP-2.0 profile.
        if (profiles != null && profiles.indexOf("MIDP-2.0") >= 0) {
            enableFullScreen();
        }
        logoImage = Screen.loadImage("/logo.png");
        textImage = Screen.loadImage("");
        splashImage = Screen.loadImage("/splash.png");
        // A logo of any other size is centred on a fresh 128×160 image, so the strip drawing below
        // can treat it as exactly screen-sized.
        if (logoImage.getWidth() != 128 || logoImage.getHeight() != 160) {
            Image scaled = Image.createImage(128, 160);
            scaled.getGraphics().drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            logoImage = scaled;
        }
        profileData = loadRecord(PROFILE_KEY);
        // The extra 500 ms makes dt negative at first, so the logo scene shows only black for half
        // a second.
        stateStart = lastPoll = clock = System.currentTimeMillis() + 500;
    }

    private void enableFullScreen() {
        setFullScreenMode(true);
    }

    /**
     * Every drawing coordinate here assumes a 128×160 screen, whatever the real canvas size.
     */
    public final void paintScreen(final Graphics g, Screen scene) {
        int width = 128;
        int height = 160;
        g.setClip(0, 0, width, height);
        g.setFont(Screen.font);
        if (scene.state == SCENE_SOUND_PROMPT) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xffffff);
            g.drawString("Sound?", width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Yes", 1, height - 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("", width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (scene.state == SCENE_LOGO) {
            // The logo animation is a chain of time windows on dt: 0–2048 ms, then to 5000, 7048,
            // 8072, 10272, 13872 and 15920 ms, then the splash slide, which ends 2048 ms later.
            int dt = (int) (clock - stateStart);
            boolean drawStripes = false;
            boolean drawLogo = false;
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (dt >= 0) {
                if (dt < 16 * 128) {
                    // For the first 2048 ms, 10-pixel rows slide in opposite directions in turn
                    // (rows at multiples of 20 use -slide), so the logo assembles from interleaved
                    // strips.
                    int slide = wobbleOffset(width, 4096 + (dt << 1));
                    for (int y = 0; y < height; y += 10) {
                        Screen.drawStrip(g, logoImage, 0, y, width, Math.min(10, height - y), 0x0,
                                (y % 20 != 0) ? slide : -slide, y, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (dt < 5000) {
                    g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                } else if (dt < 7048) {
                    g.setColor(0xffffff);
                    g.drawString("Produced by", width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
                    dt -= 5000;
                    // Same effect on 10-pixel columns, with the curve starting at t = 0 instead of
                    // 4096.
                    int slide = wobbleOffset(height, dt << 1);
                    for (int x = 0; x < width; x += 10) {
                        Screen.drawStrip(g, logoImage, x, 0, Math.min(10, width - x), height, 0,
                                x, (x % 20 != 0) ? slide : -slide, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (dt < 8072) {
                    dt -= 7048;
                    // With dt from 0 to 1023, value falls from 255 to 0, so "Produced by" fades to
                    // black while the rectangle drawn after it brightens from 0 to 255.
                    int value = 255 - (dt >> 2);
                    g.setColor((value << 16) | (value << 8) | value);
                    g.drawString("Produced by", width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
                    value = 255 - value;
                    g.setColor((value << 16) | (value << 8) | value);
                    int textX = (width - 100) >> 1;
                    int textY = height - 60;
                    g.fillRect(textX, textY + 20, 100, 20);
                    Screen.drawStrip(g, textImage, 0, 20, 100, 20, 0x0, textX, textY + 20, Graphics.TOP | Graphics.LEFT);
                } else if (dt < 10272) {
                    dt -= 8072;
                    drawStripes = true;
                    drawLogo = true;
                    for (int i = 0; i < 5; ++i) {
                        stripes[i][0] = (width >> 1) - 50;
                        // Each band's y follows the curve from 6144 onward, with its progress
                        // clamped to 0–2048 and band i started 300 ms ahead of band 0.
                        stripes[i][1] = (height >> 1) - wobbleOffset(240, 6144 + Math.max(Math.min(dt + 300 * i, 2048), 0));
                        // Brightness ramps as (dt - 1200 + 300i) / 4 clamped to 0–255; band 4
                        // reaches 255 at dt = 1020, while band 0 only reaches 250 by the end of
                        // the window at dt = 2200.
                        stripes[i][2] = Math.max(Math.min(255, (dt - 1200 + 300 * i) >> 2), 0);
                    }
                    int textY = height - 60;
                    Screen.drawStrip(g, textImage, 0, 0, 100, 20, 0x0, (width - 100) >> 1, textY + 20, Graphics.TOP | Graphics.LEFT);
                } else if (dt < 13872) {
                    // Subtracting 12072 leaves dt between -1800 and 1800, so the first part of
                    // this window runs with negative dt.
                    dt -= 12072;
                    for (int y = 0; y < 12; ++y) {
                        for (int x = 0; x < 10; ++x) {
                            int brightness = 0;
                            // While dt is negative only the top 10 rows get the moving highlight,
                            // and once dt is non-negative only rows 10 and 11 get it; the
                            // highlight is brightest where 2x + y equals |dt/32| - 14 and fades by
                            // 16 per step away from it.
                            if ((dt < 0) ^ (y > 9)) {
                                brightness = Math.max(255 - (Math.abs(
                                        ((x << 1) + y - (Math.abs(dt >> 5) - 14))
                                        ) << 4), 0);
                            }
                            // Rows 0–9 keep full red, so they go from red to white as they
                            // brighten, while rows 10 and 11 are grey.
                            g.setColor((y < 10 ? 255 : brightness) << 16 | brightness << 8 | brightness);
                            g.fillRect(((width - 100) >> 1) + x * 20 / 2, 20 + y * 10, 10, 10);
                        }
                    }
                    drawStripes = false;
                    drawLogo = true;
                    int textY = height - 60;
                    Screen.drawStrip(g, textImage, 0, 0, 100, 20, 0x0, (width - 100) >> 1, textY + 20, Graphics.TOP | Graphics.LEFT);
                } else if (dt < 15920) {
                    dt -= 13872;
                    {
                        for (int i = 0; i < 5; ++i) {
                            stripes[i][0] = 14 + wobbleOffset(228, Math.max((dt - 150 * i) << 1, 0)) * (((i & 1) == 0) ? 1 : -1);
                            stripes[i][2] = Math.max(Math.min(255, (2048 - dt + 150 * i) >> 3), 0);
                        }
                        drawStripes = true;
                        drawLogo = true;
                        // The white rectangle behind the text fades from 255 at dt = 1028 down to
                        // 0 at dt = 2048.
                        int brightness = Math.min(255, (2048 - dt) >> 2);
                        g.setColor((brightness << 16) | (brightness << 8) | brightness);
                        g.fillRect((width - 100) >> 1, height - 40, 100, 20);
                        Screen.drawStrip(g, textImage, 0, 20, 100, 20, 0x0, (width - 100) >> 1, height - 40, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    dt -= 15920;
                    {
                        // The splash image slides in with the same alternating-row effect, centred
                        // on the screen.
                        int slide = wobbleOffset(width, 4096 + (dt << 1));
                        int h = splashImage.getHeight();
                        for (int y = 0; y < h; y += 10) {
                            Screen.drawStrip(g, splashImage, 0, y, splashImage.getWidth(), Math.min(10, h - y), 0x0,
                                    ((width - splashImage.getWidth()) >> 1) + ((y % 20 != 0) ? slide : -slide),
                                    ((height - splashImage.getHeight()) >> 1) + y, Graphics.LEFT | Graphics.TOP);
                        }
                        // After 2048 ms of splash slide the logo scene pops itself, and the logo
                        // images are dropped because the logo scene is their only user in this
                        // class.
                        if (dt >= 2048) {
                            /* Animation finished: leave the logo screen */
                            popScreen(scene);
                            reset();
                            logoImage = null;
                            textImage = null;
                            stateStart = clock;
                            return;
                        }
                    }
                }
            }
            // Bands sit at y offsets -60, -40, -20, 0 and +20 from their stripes y and are drawn
            // in red only, since the brightness goes into the red channel alone.
            if (drawStripes) {
                int brightness = stripes[0][2];
                g.setColor(brightness << 16);
                g.fillRect(stripes[0][0], stripes[0][1] - 60, 100, 20);
                brightness = stripes[1][2];
                g.setColor(brightness << 16);
                g.fillRect(stripes[1][0], stripes[1][1] - 40, 100, 20);
                brightness = stripes[2][2];
                g.setColor(brightness << 16);
                g.fillRect(stripes[2][0], stripes[2][1] - 20, 100, 20);
                brightness = stripes[3][2];
                g.setColor(brightness << 16);
                g.fillRect(stripes[3][0], stripes[3][1], 100, 20);
                brightness = stripes[4][2];
                g.setColor(brightness << 16);
                g.fillRect(stripes[4][0], stripes[4][1] + 20, 100, 20);
            }
            // Grey shapes drawn over the bands use the same per-band position and brightness, so
            // they move and fade with them.
            if (drawLogo) {
                int brightness = stripes[0][2];
                g.setColor(brightness << 16 | brightness << 8 | brightness);
                g.fillRect(stripes[0][0] + 40, stripes[0][1] - 60, 20, 20);
                brightness = stripes[1][2];
                g.setColor(brightness << 16 | brightness << 8 | brightness);
                g.fillRect(stripes[1][0] + 20, stripes[1][1] - 40, 60, 20);
                brightness = stripes[2][2];
                g.setColor(brightness << 16 | brightness << 8 | brightness);
                g.fillRect(stripes[2][0] + 40, stripes[2][1] - 20, 20, 20);
                brightness = stripes[3][2];
                g.setColor(brightness << 16 | brightness << 8 | brightness);
                g.fillRect(stripes[3][0] + 20, stripes[3][1], 20, 20);
                g.fillRect(stripes[3][0] + 40, stripes[3][1], 20, 10);
                g.fillRect(stripes[3][0] + 60, stripes[3][1], 20, 20);
            }
            return;
        }
        // The sound prompt and logo scenes have already returned, so in effect only the game scene
        // skips the splash background here.
        if (scene.state != SCENE_MAIN_GAME && scene.state != SCENE_LOGO && scene.state != SCENE_SOUND_PROMPT) {
            if (scene.state == MAIN_MENU || scene.state == SCENE_TITLE) {
                if (splashImage == null) {
                    splashImage = Screen.loadImage("/splash.png");
                }
            }
            if (splashImage != null) {
                // A splash smaller than the screen would leave old pixels at the edges, so the
                // screen is cleared to black first.
                if (splashImage.getWidth() < width || splashImage.getHeight() < height) {
                    g.setColor(0x0);
                    g.fillRect(0, 0, width, height);
                }
                g.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (scene.state == SCENE_TITLE) {
            long dt = clock - stateStart;
            // The title shows only the splash for 8 seconds, then "Press fire" until 16 seconds,
            // then the particles.
            if (dt < 8000) {
                return;
            } else if (dt < 16000) {
                String s = "Press fire";
                int w = Screen.font.stringWidth(s);
                g.setColor(0);
                g.fillRect((width - 10 - w) >> 1, height - 2 - Screen.fontHeight, w + 10, Screen.fontHeight + 2);
                // Taking the absolute value of 255 minus ((clock / 2) & 510) gives a triangle wave
                // of brightness that pulses with a period of 1024 ms.
                int brightness = Math.abs(255 - (((int) clock >> 1) & 510));
                g.setColor((brightness << 16) | (brightness << 8) | brightness);
                g.drawString(s, (width - w) >> 1, height - Screen.fontHeight, Graphics.TOP | Graphics.LEFT);
                return;
            } else {
                TitledBox.loadAssets();
                for (int j = 0; j < sprites.size(); ++j) {
                    long[] t = (long[]) sprites.elementAt(j);
                    Screen.drawFrame(g,
                            TitledBox.ammoImage,
                            TitledBox.ammoBytes,
                            (int) t[4] + ((frameCount + j) >> 1) % 3,
                            (int) (t[0] >> 32),
                            (int) (t[1] >> 32),
                            0, Graphics.TOP | Graphics.LEFT);
                    t[0] += t[2];
                    // Gravity adds 0.25 pixel per frame to the y velocity.
                    t[3] += 1 << 30;
                    t[1] += t[3];
                    if (t[1] > (long) (height + 20) << 32) {
                        // Decrementing j after removal keeps the loop from skipping the element
                        // that moved into slot j.
                        sprites.removeElementAt(j--);
                    }
                }
                // While fewer than 10 particles exist, a new one appears at bottom centre with a
                // 1-in-4 chance per paint.
                if (sprites.size() < 10 && (Screen.random.nextInt() & 3) == 0) {
                    sprites.addElement(new long[]{
                                ((long) (width >> 1) << 32),
                                ((long) height << 32),
                                (Screen.random.nextLong() >>> 31) - (1L << 32),
                                -(((long) ((Screen.random.nextInt() >>> 1) % 13 + 25)) << 30),
                                ((Screen.random.nextInt() >>> 1) % 5) * 3 + 1
                            });
                }
            }
        } else {
            Screen next = nextScreen(scene);
            // A network request scene, or a duel beneath the current scene, has the scene below it
            // rendered first, so the overlay appears on top of it.
            if (scene instanceof NetRequest && next != null) {
                next.render(g, false);
            }
            if (next instanceof DuelScreen) {
                next.render(g, false);
            }
            g.setClip(0, 0, width, height);
            scene.render(g, true);
            ++frameCount;
        }
    }

    /**
     * Scales t by a constant and shifts it right by 12, then takes its absolute value, reduces it
     * modulo a period and folds the upper half back. It then evaluates a nested fixed-point
     * polynomial in the squared, reduced angle, in one of two branches. The result is span plus
     * the polynomial scaled by -span and shifted down by 32, all halved. Callers pick a starting
     * point on the curve with offsets such as 4096 or 6144 and move along it at 2 units per
     * millisecond of dt.
     */
    private static int wobbleOffset(long span, long t) {
        long angle = (13493037704L * t) >> 12;
        if (angle < 0) {
            angle = -angle;
        }
        angle %= 26986075409L;
        if (angle > 13493037704L) {
            angle = 26986075409L - angle;
        }
        if (angle > (13493037704L >> 1)) {
            long b = ((13493037704L - angle) >> 2);
            b *= b;
            // Squaring and shifting right by 30 keeps b in the same fixed-point scale as the
            // coefficients of the polynomial.
            b >>= 30;

            return (int) (span + ((-span * (-(1L << 32) - (((((((((37 * b >> 27) + 106522) * b >> 30) - 5965232) * b >> 30) + 178956970) * b >> 30) - (1L << 31)) * b >> 30)) + (1L << 31)) >> 32) >> 1);
        } else {
            angle >>= 2;
            long b = angle;
            b *= b;
            b >>= 30;

            return (int) (span
                    + ((-span * ((1L << 32) + (((((((((37 * b >> 27) + 106522) * b >> 30) - 5965232) * b >> 30)
                    + 178956970) * b >> 30) - (1L << 31)) * b >> 30)) + (1L << 31)) >> 32) >> 1);

        }
    }

    /**
     * Intro scenes are repainted at once and return 0, and every other scene returns 100.
     */
    public final int tickScreen(Screen scene) {
        Screen.setBusy(true);
        if (scene.state <= SCENE_TITLE) {
            repaint();
            serviceRepaints();
            return 0;
        }
        // When the poll interval has passed, the pending request is sent. pollInterval is set to
        // Integer.MAX_VALUE so nothing is resent until a reply sets a new interval. A fresh
        // request of the same type is then kept for the next poll.
        if (clock - lastPoll > pollInterval) {
            if (pendingRequest != null) {
                pollInterval = Integer.MAX_VALUE;
                sendRequest(scene, pendingRequest);
                pendingRequest = new NetRequest(pendingRequest.type, scene, true);
                lastPoll = clock;
            }
        }
        return 100;
    }

    public final void handleKey(int key, Screen scene) throws IOException, Exception {

        // On a "Go online" prompt (states 41–43), any key except 4 goes ahead with the mode
        // encoded in the state and closes the prompt.
        if (scene.state > 40 && scene.state <= 43 && key != 4) {
            selectMode(scene, scene.state - 40);
            popScreen(scene);
        }

        if (scene.state == SCENE_SOUND_PROMPT) {
            switch (key) {
                // Keys 3 and 8 turn sound on and start the splash tune, key 4 goes on without
                // sound, and other keys are ignored.
                case 3:
                case 8:
                    soundEnabled = true;
                    playMusic(SOUND_SPLASH);
                    break;
                case 4:
                    break;
                default:
                    return;
            }
            // The logo's timing restarts from this key press, so its animation begins fresh when
            // the logo scene is shown.
            stateStart = System.currentTimeMillis();
            popScreen(scene);
            return;
        }
        // Any key except 6 skips the logo animation and frees its images.
        if (scene.state == SCENE_LOGO && key != 6) {
            stateStart = clock;
            logoImage = null;
            textImage = null;
            popScreen(scene);
        }
        if (scene.state == SCENE_TITLE && key != 6) {
            // With stateStart at Long.MAX_VALUE, clock - stateStart is negative, so the title's
            // "Press fire" and particles stop once the menu covers it.
            stateStart = Long.MAX_VALUE;
            showScreen(scene, buildMainMenu(), true);
            return;
        }
        if (key == 4) {
            // Key 4 on the waiting dialog acts like choosing its "Back" button (command 1), while
            // on any other scene it pops the scene.
            if (scene.state == CONNECTING_INFO) {
                onMenuAction(scene, 1, null);
                return;
            } else {
                popScreen(scene);
            }
        }
    }

    private MenuScreen buildMainMenu() {
        Vector items = toVector(new Object[]{
            "Play",
            "Play online",
            "High scores",
            "Instructions",
            "Credits",
            "Exit",});
        // Inserting "Change profile" at index 2 makes seven items; onMenuAction relies on this
        // layout when it maps commands.
        if (profileData != null) {
            items.insertElementAt("Change profile", 2);
        }
        mainMenu = new MenuScreen(MAIN_MENU, "Main menu", items);
        return mainMenu;
    }

    public final void onMenuAction(Screen scene, int command, Object value) throws IOException {
        if (scene.state == CONNECTING_INFO) {
            // "Practice" starts an offline duel against the computer while the matchmaking request
            // keeps polling, and pendingAction 3 tells onNetResponse that a practice game must be
            // interrupted.
            if (command == 0) {
                playMusic(null);
                pendingAction = 3;
                showScreen(scene, new DuelScreen(SCENE_MAIN_GAME, 0, Screen.random.nextInt(), 0, new String[]{"You", "Computer"}, playerScores), false);
                if (!controlsShown) {
                    showScreen(null, new MessageScreen(INSTRUCTIONS_INFO, "Controls",
                            ""), false);
                    controlsShown = true;
                }
            } else {
                // "Back" sets attribute 20 on the pending request, sends it and sets pollInterval
                // to 0, so the next tickScreen polls at once.
                pendingRequest.putInt(20, 1);
                pendingRequest.send();
                pollInterval = 0;
            }
            return;
        } else if (value == "Back") {
            popScreen(scene);
        } else if (scene.state == MAIN_MENU) {
            // Without a profile the menu has six items, so picks from index 2 upward are shifted
            // up by one to match the seven-item layout. For example, "High scores" at index 2
            // becomes command 3.
            if (((MenuScreen) scene).items.size() == 6 && command > 1) {
                ++command;
            }
            switch (command) {
                case 0: {
                    Vector s = new Vector();
                    s.addElement("Singleplayer");
                    s.addElement("Two-player");
                    s.addElement("Back");
                    showScreen(scene, new MenuScreen(
                            PLAY_MENU,
                            "Play",
                            s), false);
                    break;
                }
                case 5:
                    showScreen(scene, new MessageScreen(
                            INSTRUCTIONS_INFO,
                            "Credits", ""), false);
                    break;
                case 4:
                    showScreen(scene, new MessageScreen(
                            INSTRUCTIONS_INFO,
                            "Instructions", ""), false);
                    break;
                case 6:
                    quit();
                    break;
                case 1:
                case 2:
                case 3:
                    // Before any successful reply, online picks first show a confirm prompt in
                    // state 40 + command, and handleKey carries out the pick from there.
                    if (!dataLoaded) {
                        MessageScreen dialog = new MessageScreen(40 + command,
                                "Go online",
                                "A small data download is needed. Please allow network access.");
                        dialog.dismissable = true;
                        showScreen(scene, dialog, false);
                    } else {
                        selectMode(scene, command);
                    }
                    break;
            }
        } else if (scene.state == PLAY_MENU) {
            playMusic(null);
            popScreen(scene);
            if (command == 0) {
                // In single-player mode a random bit decides whether the player moves first, and
                // the name order is swapped to match the fourth argument.
                if ((Screen.random.nextInt() & 1) == 0) {
                    showScreen(scene, new DuelScreen(SCENE_MAIN_GAME, 1, Screen.random.nextInt(), 0, new String[]{"You", "Computer"}, playerScores), false);
                } else {
                    showScreen(scene, new DuelScreen(SCENE_MAIN_GAME, 1, Screen.random.nextInt(), 1, new String[]{"Computer", "You"}, playerScores), false);
                }
            } else {
                showScreen(scene, new DuelScreen(SCENE_MAIN_GAME, 2, Screen.random.nextInt(), 0, new String[]{"Player 1", "Player 2"}, playerScores), false);
            }
            // The controls message is shown only before the first game of the session.
            if (!controlsShown) {
                showScreen(null, new MessageScreen(INSTRUCTIONS_INFO, "Controls",
                        ""), false);
                controlsShown = true;
            }
        } else if (scene.state == PROFILE_MENU) {
            popScreen(scene);
            Vector items = new Vector();
            items.addElement(new InputField("Name", null, 14));
            items.addElement(new InputField("Password", null, 14));
            items.addElement("Submit");
            items.addElement("Back");
            // Command 0 is the "Rename" button of the profile dialog, and any other command opens
            // the "Shift" form with the same fields.
            if (command == 0) {
                showScreen(scene, new MenuScreen(RENAME_PROFILE_MENU, "Rename account", items), false);
            } else {
                showScreen(scene, new MenuScreen(SHIFT_PROFILE_MENU, "Shift account", items), false);
            }
        } else if (scene.state == RENAME_PROFILE_MENU || scene.state == SHIFT_PROFILE_MENU) {
            MenuScreen menu = (MenuScreen) scene;
            // name and password come from the first two fields
            NetRequest request = new NetRequest(3, scene);
            // Attribute 1 marks a rename as 0 and a shift as 1, and attributes 2 and 3 carry the
            // name and password typed into the first two items.
            request.putInt(1, (scene.state == RENAME_PROFILE_MENU) ? 0 : 1);
            request.putString(2, menu.getItem(0).value.toString());
            request.putString(3, menu.getItem(1).value.toString());
            sendRequest(scene, request);
        } else if (scene.state == HIGH_SCORES_MENU) {
            // Each high-score entry is an InputField, so picking one shows its label and value as
            // a message.
            showScreen(scene, new MessageScreen(INSTRUCTIONS_INFO, ((InputField) value).label, ((InputField) value).getValue()), false);
        }
    }

    /**
     * Command 1 only queues a type-4 request for tickScreen to poll, starting at once because
     * pollInterval is 0. Commands 3 and 2 send a type-1 or type-2 request straight away. Device
     * information is added only until the first successful reply.
     */
    private void selectMode(Screen scene, int command) {
        switch (command) {
            case 1:
                pendingRequest = new NetRequest(4, scene, false);
                if (!dataLoaded) {
                    addDeviceInfo(pendingRequest);
                }
                pendingAction = 1;
                pollInterval = 0;
                break;
            case 3: {
                NetRequest request = new NetRequest(1, scene);
                if (!dataLoaded) {
                    addDeviceInfo(request);
                }
                sendRequest(scene, request);
                break;
            }
            case 2: {
                NetRequest request = new NetRequest(2, scene);
                if (!dataLoaded) {
                    addDeviceInfo(request);
                }
                sendRequest(scene, request);
                break;
            }
        }
    }

    public final void onNetResponse(Screen scene, NetRequest request, Throwable error) throws IOException, Exception {
        if (error == null) {
            // Any successful reply sets dataLoaded, so later online picks skip the confirm prompt
            // and the device information.
            dataLoaded = true;
            if (request.type == 1 || request.type == 2
                    || request.type == 3 || request.type == 4) {
                // When a reply carries profile bytes, they are saved, and the main menu is rebuilt
                // in place so "Change profile" appears.
                profileData = request.getBytes(PROFILE_KEY_ATTR);
                if (profileData != null) {
                    saveRecord(PROFILE_KEY, profileData);
                    replaceScreen(mainMenu, (mainMenu = buildMainMenu()));
                    reset();
                }
            }
            switch (request.type) {
                case 3:
                    if (request.subType == 1) {
                        popScreen(scene);
                    }
                    break;
                case 2: {
                    MessageScreen dialog = new MessageScreen(PROFILE_MENU,
                            "Change profile", request.getString(24) + '\f' + "",
                            new String[]{"Rename", "Shift", "Back"});
                    showScreen(scene, dialog, false);
                    break;
                }
                case 1:
                    // A single high-score entry is shown directly as a message, while several
                    // become a menu with "Back" appended.
                    Vector lines = request.getVector(22);
                    if (lines.size() == 1) {
                        InputField field = (InputField) lines.firstElement();
                        MessageScreen info = new MessageScreen(INSTRUCTIONS_INFO, field.label, field.getValue());
                        showScreen(scene, info, false);
                    } else {
                        lines.addElement("Back");
                        showScreen(scene, new MenuScreen(
                                HIGH_SCORES_MENU,
                                "High scores",
                                lines), false);
                    }
                    break;
                case 4:
                    // A matchmaking reply that arrives when nothing is pending is ignored.
                    if (pendingAction == 0) {
                        break;
                    }
                    switch (request.subType) {
                        case 1:
                            playMusic(null);
                            // Holds DuelScreen.lock while the menu is removed and the online duel
                            // is pushed. The duel is built from attributes 24 and 23, the names in
                            // 21 and the participant values in 22.
                            synchronized (DuelScreen.lock) {
                                removeScreen(mainMenu);
                                int outcome = request.getInt(24, 0);
                                int firstPlayerId = request.getInt(23, 0);
                                Vector names = request.getVector(21);
                                Vector participants = request.getVector(22);
                                DuelScreen duel = new DuelScreen(SCENE_MAIN_GAME, 3,
                                        outcome, firstPlayerId, new String[]{(String) names.elementAt(0), (String) names.elementAt(1)},
                                        new int[]{((Integer) participants.elementAt(0)).intValue(), ((Integer) participants.elementAt(1)).intValue()});
                                showScreen(scene,
                                        duel, false);
                                if (pendingAction == 3) { // a practice game was running
                                    // The notice is shown over the new duel with a 3000 argument
                                    // passed to MessageScreen.
                                    showScreen(duel, new MessageScreen(INSTRUCTIONS_INFO,
                                            "Practice ended",
                                            "An opponent is ready to play.\n\nEntering online game...",
                                            null, 3000), false);
                                }
                                pendingAction = 0;
                            }
                            break;
                        case 3:
                        case 4:
                            removeScreen(mainMenu);
                            pendingAction = 0;
                            break;
                        case 2:
                            if (pendingAction == 1) { // online play was requested
                                pendingAction = 2;
                                MessageScreen dialog = new MessageScreen(CONNECTING_INFO,
                                        "Play online",
                                        "You are waiting for an opponent to join you.\n\nChoose \"Practice\" to play offline while you wait for an opponent.",
                                        new String[]{"Practice", "Back"});
                                dialog.dismissable = true;
                                showScreen(scene, dialog, false);
                            }
                            // Attribute 21 gives the poll interval in units of 1024 ms, so the
                            // default of 5 polls about every 5.1 seconds.
                            pollInterval = request.getInt(21, 5) << 10;
                            break;
                    }
                    break;
            }
        } else {
            showError("net(" + request.type + ")", scene, "Network error!", error, false);
        }
    }

    public final void showError(String message, Screen s, String title, Throwable error, boolean force) {
        String stack = "";
        if (error != null) {
            stack = error.toString();
            // Strips the package from the exception's class name: "java.io.IOException: x" becomes
            // "IOException: x". With no colon, lastIndexOf(".", -1) returns -1, so the whole
            // string is kept.
            stack = stack.substring(stack.lastIndexOf('.', stack.indexOf(':')) + 1);
            // RuntimeException names are replaced by the exception message alone.
            if (stack.startsWith("Run")) {
                stack = error.getMessage();
            }
            // I/O failures show an operator message in place of the class name.
            if (error instanceof IOException) {
                stack = "";
                message = "Problem with your operator" + (error.getMessage() == null ? "" : ":\n" + error.getMessage());
            } else {
                stack += "\n\n";
            }
        }
        MessageScreen dialog = new MessageScreen(ERROR_INFO, (title == null) ? "Error" : title,
                message + "\n\n" + stack
                + "" + s.state + "" + midlet.getAppProperty("MIDlet-Version"));
        // When force is set, the dialog replaces the failing scene instead of being stacked over
        // it.
        if (force) {
            replaceScreen(s, dialog);
        } else {
            showScreen(s, dialog, false);
        }
    }

    private static Vector toVector(Object[] o) {
        Vector v = new Vector(o.length);
        for (int i = 0; i < o.length; ++i) {
            v.addElement(o[i]);
        }
        return v;
    }
    /**
     * Attribute number under which replies carry the profile bytes.
     */
    private static final int PROFILE_KEY_ATTR = 20;

    /**
     * Fills attributes 1 to 11. Profile, platform and the app properties are added only when
     * present, and of the IMEI properties the last one found wins.
     */
    private void addDeviceInfo(final NetRequest request) {
        if (profileData != null) {
            request.putBytes(1, profileData);
        }
        request.putString(2, APP_VERSION);
        request.putInt(3, 1);
        request.putInt(4, 30);
        request.putInt(5, 2);
        request.putString(6, "");
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            request.putString(7, platform);
        }
        String[] keys = new String[]{"com.siemens.IMEI", "com.sonyericsson.IMEI", "com.sonyericsson.imei"};
        for (int i = 0; i < keys.length; ++i) {
            String imei = System.getProperty(keys[i]);
            if (imei != null) {
                request.putString(8, imei);
            }
        }
        try {
            // The class is checked first, and any Throwable is swallowed, so devices without the
            // Bluetooth API or with a failing adapter just leave out attribute 9.
            Class.forName("javax.bluetooth.LocalDevice");
            request.putString(9, readBluetoothAddress());
        } catch (Throwable e) {
        }
        String siteInfo = midlet.getAppProperty("INFO");
        if (siteInfo != null) {
            request.putString(10, siteInfo);
        }
        siteInfo = midlet.getAppProperty("Partner");
        if (siteInfo != null) {
            request.putString(11, siteInfo);
        }
    }

    /**
     * Kept in its own method so that LocalDevice is used only after the Class.forName check has
     * passed.
     */
    private static String readBluetoothAddress() throws BluetoothStateException {
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }

    private void playMusic(String music) {
        try {
            // Compares references, so a repeat of the same constant or of null returns at once
            // without restarting the tune.
            if (currentMusic == music) {
                return;
            }
            currentMusic = music;
            if (player != null) {
                player.close();
            }
            // Passing null stops the current tune without starting a new one, and any exception is
            // swallowed, so a missing resource just means silence.
            if (music != null) {
                player = Manager.createPlayer(getClass().getResourceAsStream(music), "audio/midi");
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void quit() {
        // Stops the music before handing over to the base class's quit.
        playMusic(null);
        super.quit();
    }
}
