import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the MIDlet headless in MicroEmulator, in this JVM, against the stand-in game server (stubs/). */
public class GameTest
{

    /**
     * Key codes handed unchanged to game.keyPressed by press; the tests below show which screens
     * answer which of them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, YES = -6, NO = -7;
    Process server;
    String url;
    MainScreen game;

    @Before
    public void start() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed before the server
        // process is started, so that process can bind the same port.
        final int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/";
        // Runs the stub as a single-file source program with this JVM's own java binary; inheritIO
        // sends its output into the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port).inheritIO().start();
        final File jad = File.createTempFile("game", ".jad");
        try (FileWriter out = new FileWriter(jad))
        {
            // Copies the built JAD with the fixed server address replaced by this run's URL; if
            // that exact text is absent, the MIDlet keeps the old address.
            out.write(new String(Files.readAllBytes(Paths.get("target/game.jad"))).replace("http://127.0.0.1:8172/", url));
        }
        // The server process starts asynchronously, so this retries a plain connect until the port
        // accepts or await gives up.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return true;
            }
            catch (final Exception ex)
            {
                return false;
            }
        });
        // Cleared so the wait below only passes once the newly launched MIDlet sets it; a value
        // left by an earlier test would pass at once.
        AppScreen.instance = null;
        Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--rms", "memory", "--propertiesjad", jad.getPath(), "Main"});
        await(() -> AppScreen.instance != null);
        game = (MainScreen) AppScreen.instance;
    }

    @After
    public void stop()
    {
        game.exitGame();
        server.destroy();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then checks once more, so a condition that turns
     * true late still passes and one that never does fails the test.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
        {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * After each key, waits 100 ms so the game can handle it before the next one; several tests
     * assert right after press without any other wait.
     */
    void press(final int... keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length; ++i)
        {
            game.keyPressed(keys[i]);
            Thread.sleep(100);
        }
    }

    Screen top()
    {
        return game.currentScreen();
    }

    String title()
    {
        // Null for any screen that is not a TitledBox, so comparing a title with a string simply
        // fails.
        return top() instanceof TitledBox ? ((TitledBox) top()).text : null;
    }

    /**
     * FIRE skips the intro, NO declines the sound prompt and FIRE leaves the title, in the order
     * introComesFirstThenSoundPromptThenTitle checks.
     */
    void menu() throws InterruptedException
    {
        press(FIRE, NO, FIRE);
        assertEquals("Main menu", title());
    }

    /** The strength at which seat's throw at its angle hits, worked out on the duel's own flight. */
    static int hittingPower(final DuelScreen duel, final int seat)
    {
        for (int angle = 0; angle < 16; ++angle)
        {
            for (int power = 1; power <= 40; ++power)
            {
                if (duel.land(duel.launch(seat, angle, power), seat) == 1)
                {
                    duel.angle[seat] = angle;
                    return power;
                }
            }
        }
        throw new AssertionError("no throw hits");
    }

    /** A second phone, played by the test: one request in NetRequest's encoding. */
    Hashtable ask(final int type, final Object... fields) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        final Hashtable request = new Hashtable();
        for (int i = 0; i < fields.length; i += 2)
        {
            request.put(fields[i], fields[i + 1]);
        }
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream()))
        {
            out.writeByte(type);
            NetRequest.write(out, request);
        }
        try (DataInputStream in = new DataInputStream(connection.getInputStream()))
        {
            final int subType = in.readInt();
            final Hashtable answer = (Hashtable) NetRequest.read(in);
            answer.put("subType", subType);
            return answer;
        }
    }

    @Test
    public void introComesFirstThenSoundPromptThenTitle() throws Exception
    {
        // The screen chain runs intro (state 1), then the sound prompt (0), then the title (2).
        // DOWN does not leave the intro, but after 12 s it moves on by itself, and await allows up
        // to 10 s more.
        assertEquals(1, top().state);
        assertEquals(0, game.nextScreen(top()).state);
        assertEquals(2, game.nextScreen(game.nextScreen(top())).state);
        press(DOWN);
        assertEquals(1, top().state);
        Thread.sleep(12000);
        await(() -> top().state == 0);
    }

    @Test
    public void soundPromptTakesYesOrGoesOnWithout() throws Exception
    {
        // UP leaves the intro. At the prompt, UP, LEFT and DOWN change nothing, while YES turns
        // sound on and moves to the title.
        press(UP);
        assertEquals(0, top().state);
        press(UP, LEFT, DOWN);
        assertEquals(0, top().state);
        MainScreen.soundEnabled = false;
        press(YES);
        assertTrue(MainScreen.soundEnabled);
        assertEquals(2, top().state);
    }

    @Test
    public void titleGivesWayToTheMainMenu() throws Exception
    {
        // NO leaves sound off, and DOWN does not leave the title. The menu ends the screen chain,
        // with nextScreen giving null. Pausing and restarting the MIDlet keeps the same instance
        // and screen.
        MainScreen.soundEnabled = false;
        press(FIRE, NO, DOWN);
        assertEquals(false, MainScreen.soundEnabled);
        assertEquals(2, top().state);
        press(FIRE);
        assertEquals(6, ((MenuScreen) top()).items.size());
        assertEquals(null, game.nextScreen(top()));
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        assertSame(game, AppScreen.instance);
        assertEquals("Main menu", title());
    }

    @Test
    public void mainMenuOpensItsBoxesAndExits() throws Exception
    {
        // Menu items 3 and 4 open Instructions and Credits, and NO or FIRE returns to the menu at
        // the same item. Four UPs from item 4 reach item 0, Play, whose third entry returns to the
        // menu. UP from the first item then reaches the item that ends the MIDlet.
        menu();
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals("Instructions", title());
        press(NO, DOWN, FIRE);
        assertEquals("Credits", title());
        press(FIRE, UP, UP, UP, UP, FIRE);
        assertEquals("Play", title());
        press(DOWN, DOWN, FIRE);
        assertEquals("Main menu", title());
        press(UP, FIRE);
        await(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void singleplayerCountsTheWinForTheNextGame() throws Exception
    {
        menu();
        press(FIRE, FIRE);
        assertEquals("Controls", title());
        press(FIRE);
        final DuelScreen duel = (DuelScreen) top();
        assertEquals(1, duel.mode);
        final int wins = duel.scores[0] + duel.scores[1];
        final int seat = duel.local;
        duel.power[seat] = hittingPower(duel, seat);
        await(() -> duel.turn == seat || duel.winner >= 0);
        press(FIRE);
        await(() -> duel.winner >= 0);
        assertEquals(wins + 1, duel.scores[0] + duel.scores[1]);
        press(FIRE, FIRE, FIRE);
        assertEquals(wins + 1, ((DuelScreen) top()).scores[0] + ((DuelScreen) top()).scores[1]);
    }

    @Test
    public void twoPlayersTakeTurnsUntilAHitWins() throws Exception
    {
        // The second entry of Play gives a mode 2 duel. After one UP and one LEFT, seat 0 stands
        // at angle 8 and power 19. Power 1 is used as a throw that does not win, so the turn
        // passes to seat 1 with no winner, and seat 1's hit then wins.
        menu();
        press(FIRE, DOWN, FIRE, FIRE);
        final DuelScreen duel = (DuelScreen) top();
        assertEquals(2, duel.mode);
        final int wins = duel.scores[1];
        press(UP, LEFT);
        assertEquals(8, duel.angle[0]);
        assertEquals(19, duel.power[0]);
        duel.power[0] = 1;
        press(FIRE);
        await(() -> duel.turn == 1);
        assertEquals(-1, duel.winner);
        duel.power[1] = hittingPower(duel, 1);
        press(FIRE);
        await(() -> duel.winner == 1);
        assertEquals(wins + 1, duel.scores[1]);
    }

    @Test
    public void encodingKeepsEveryKindOfValue() throws Exception
    {
        // Round-trips a byte array, a non-ASCII string and a Vector holding a String, an Integer
        // and an InputField. For example, -3 + 6 == 3 checks that the byte's sign survives.
        final Vector vector = new Vector();
        vector.addElement("a");
        vector.addElement(new Integer(-7));
        vector.addElement(new InputField("name", "3 wins", 0));
        final Hashtable table = new Hashtable();
        table.put(new Integer(1), new byte[]{1, 2, -3});
        table.put(new Integer(2), "\u00e9t\u00e9");
        table.put(new Integer(22), vector);
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        NetRequest.write(new DataOutputStream(bytes), table);
        final Hashtable back = (Hashtable) NetRequest.read(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, ((byte[]) back.get(new Integer(1)))[2] + 6);
        assertEquals("\u00e9t\u00e9", back.get(new Integer(2)));
        final Vector v = (Vector) back.get(new Integer(22));
        assertEquals("a", v.elementAt(0));
        assertEquals(new Integer(-7), v.elementAt(1));
        assertEquals("3 wins", ((InputField) v.elementAt(2)).getValue());
    }

    @Test
    public void highScoresAskForNetworkThenOpen() throws Exception
    {
        // Item 2 first asks to go online, and NO returns to the menu. Accepting makes the server
        // create an account, so the title shows "Player 1". ask(1) then makes the second account
        // "Player 2", which appears as the list's second entry.
        menu();
        press(DOWN, DOWN, FIRE);
        assertEquals("Go online", title());
        press(NO);
        Thread.sleep(1000);
        assertEquals("Main menu", title());
        press(FIRE, LEFT);
        await(() -> "Player 1".equals(title()));
        ask(1);
        press(NO, DOWN, DOWN, DOWN, FIRE);
        await(() -> "High scores".equals(title()));
        press(DOWN, FIRE);
        assertEquals("Player 2", title());
    }

    /**
     * FIRE opens a TextBox. Its text is set directly, and the item's commandAction is called with
     * nulls to accept it.
     */
    void type(final int item, final String text) throws InterruptedException
    {
        press(FIRE);
        ((TextBox) Display.getDisplay(game.midlet).getCurrent()).setString(text);
        ((MenuScreen) top()).getItem(item).commandAction(null, null);
    }

    @Test
    public void profileIsKeptRenamedAndShifted() throws Exception
    {
        // The first profile visit stores the server key in record "8172". A new MainScreen on the
        // same MIDlet then shows a menu with 7 items.
        menu();
        press(DOWN, DOWN, FIRE, FIRE);
        await(() -> "Player 1".equals(title()));
        assertNotNull(game.loadRecord("8172"));
        game.exitGame();
        Display.getDisplay(game.midlet).setCurrent(new MainScreen(game.midlet));
        game = (MainScreen) AppScreen.instance;
        menu();
        assertEquals(7, ((MenuScreen) top()).items.size());
        press(DOWN, DOWN, FIRE, FIRE);
        await(() -> "Change profile".equals(title()));
        press(FIRE, DOWN, DOWN, FIRE);
        // The server's refusal of this submit is shown as the "Network error!" box, which NO
        // closes.
        await(() -> "Network error!".equals(title()));
        press(NO, UP, UP);
        type(0, "alice");
        press(DOWN, DOWN, FIRE);
        await(() -> "Main menu".equals(title()));
        // As a second phone, ask(1) gets a new account and sees "alice" as the first high-score
        // label. The ask(3) call then renames that phone's account to bob with password pw.
        final Hashtable bob = ask(1);
        assertEquals("alice", ((InputField) ((Vector) bob.get(new Integer(22))).elementAt(0)).label);
        ask(3, new Integer(0), bob.get(new Integer(0)), new Integer(1), new Integer(0), new Integer(2), "bob", new Integer(3), "pw");
        press(FIRE);
        await(() -> "Change profile".equals(title()));
        // RIGHT picks signing in as another account. A first submit with only the name is refused,
        // and adding the password succeeds. The stored key must then equal bob's key, field 20
        // from the server.
        press(RIGHT, FIRE);
        type(0, "bob");
        press(DOWN, DOWN, FIRE);
        await(() -> "Network error!".equals(title()));
        press(NO, UP);
        type(1, "pw");
        press(DOWN, FIRE);
        await(() -> "Main menu".equals(title()));
        assertEquals(new String((byte[]) bob.get(new Integer(20))), new String(game.loadRecord("8172")));
    }

    @Test
    public void onlinePlayPairsTwoPhones() throws Exception
    {
        // Play online is declined once and then accepted. While waiting for an opponent the game
        // runs a mode 0 practice duel, whose win does not change the scores.
        menu();
        press(DOWN, FIRE, LEFT);
        await(() -> "Play online".equals(title()));
        press(NO);
        await(() -> "Main menu".equals(title()));
        press(DOWN, FIRE);
        await(() -> "Play online".equals(title()));
        press(FIRE, FIRE);
        final DuelScreen practice = (DuelScreen) top();
        assertEquals(0, practice.mode);
        final int wins = practice.scores[0] + practice.scores[1];
        practice.power[0] = hittingPower(practice, 0);
        press(FIRE);
        await(() -> practice.winner == 0);
        assertEquals(wins, practice.scores[0] + practice.scores[1]);
        press(FIRE, FIRE);
        // The second phone's request returns subType 1, meaning the two phones were paired. The
        // game ends practice and opens a mode 3 duel in which it holds seat 0, since it waited
        // first.
        final Hashtable match = ask(4);
        assertEquals(1, match.get("subType"));
        await(() -> "Practice ended".equals(title()));
        await(() -> top() instanceof DuelScreen);
        final DuelScreen duel = (DuelScreen) top();
        assertEquals(3, duel.mode);
        assertEquals(0, duel.local);
        duel.power[0] = 1;
        press(FIRE);
        final Object session = match.get(new Integer(0));
        await(() -> duel.turn == 1);
        // Reading move 0 confirms that the game sent power 1. The reply to the next ask then
        // carries seat 1's hitting throw, so the game sees seat 1 win. The top high score then
        // shows "1 wins", so the result reached the server.
        final Hashtable move = ask(5, new Integer(0), session, new Integer(30), new Integer(0));
        assertEquals(new Integer(1), move.get(new Integer(32)));
        final int power = hittingPower(duel, 1);
        ask(5, new Integer(0), session, new Integer(30), new Integer(1), new Integer(31), new Integer(duel.angle[1]), new Integer(32), new Integer(power));
        await(() -> duel.winner == 1);
        assertEquals(1, duel.scores[1]);
        final InputField best = (InputField) ((Vector) ask(1, new Integer(0), session).get(new Integer(22))).elementAt(0);
        assertEquals("1 wins", best.getValue());
    }

    @Test
    public void withoutServerNetworkErrorShowsAndGameGoesOn() throws Exception
    {
        // With the server stopped, Play online ends on the "Network error!" box, and NO returns to
        // a working menu.
        server.destroy();
        server.waitFor();
        menu();
        press(DOWN, FIRE, FIRE);
        await(() -> "Network error!".equals(title()));
        press(NO);
        assertEquals("Main menu", title());
    }
}
