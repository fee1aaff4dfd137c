import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The duel: seat 0 on the left, seat 1 on the right of a field that the seed makes. They take turns, seat 0 first,
 * throwing the title's spinning ammo at each other (angle up and down, strength left and right, fire throws); the
 * ground ends a throw, a hit wins. Modes: 0 practice against the computer, 1 against the computer, 2 two players
 * on this phone, 3 online, the other seat's throws coming through the game server.
 */
public class DuelScreen extends Screen
{

    /** Guards the duels against the network thread. */
    public static final Object lock = new Object();
    /** sin(6 degrees * i) * 256. */
    private static final int[] SINE = {0, 27, 53, 79, 104, 128, 150, 171, 190, 207, 222, 234, 243, 250, 255, 256};
    /**
     * The centre column of each seat, within the 128-pixel field.
     */
    private static final int[] SEAT_X = {10, 117};
    /** Gravity, 1/256 pixel per step per step. */
    private static final int GRAVITY = 64;
    public final int mode;
    public final int local;
    private final String[] names;
    /**
     * Indexed by seat ^ local, so the local player's score is always at 0: with local 1, seat 1
     * scores into scores[0].
     */
    final int[] scores;
    /**
     * Ground height of each column: 140 where flat, less under the hill.
     */
    final int[] ground = new int[128];
    /**
     * Angle is an index into SINE, 0 to 15; strength runs 1 to 40.
     */
    final int[] angle = {7, 7};
    final int[] power = {20, 20};
    /** Throws so far: seat turn & 1 throws next. */
    int turn;
    int winner = -1;
    /** The ammo in flight, x, y, and their speeds, 1/256 pixel; null when none is. */
    int[] flight;
    private int kind = 1;
    private int frame;
    /**
     * The first computer or network move waits one second.
     */
    private long nextMove = System.currentTimeMillis() + 1000;
    private NetRequest poll;

    public DuelScreen(final int state, final int mode, final int seed, final int local, final String[] names, final int[] scores)
    {
        super(state);
        this.mode = mode;
        this.local = local;
        this.names = names;
        this.scores = scores;
        TitledBox.loadAssets();
        final Random field = new Random(seed);
        // Centre 50..77, half-width 15..35, height 15..64. The hill spans 15..112 at most, so both
        // seats always stand on flat ground at 140.
        final int centre = 50 + field.nextInt(28);
        final int half = 15 + field.nextInt(21);
        final int hill = 15 + field.nextInt(50);
        for (int x = 0; x < 128; ++x)
        {
            final int d = (x - centre) * (x - centre);
            // A parabola: with hill 40 and half 20, a column 10 off centre has d 100 and sinks 40
            // * 300 / 400 = 30, to 110.
            ground[x] = 140 - (d < half * half ? hill * (half * half - d) / (half * half) : 0);
        }
    }

    private boolean human(final int seat)
    {
        // In mode 2 both seats are human; otherwise only the local seat.
        return mode == 2 || seat == local;
    }

    int[] launch(final int seat, final int angle, final int power)
    {
        // Strength 20 at angle 7 gives speed 800: seat 0 moves 800*171>>8 = 534 right and 469 up
        // per step. SINE[15 - angle] serves as the cosine.
        final int speed = power * 40;
        // The subtraction binds before the shift, so the throw starts 12 pixels above the ground
        // at the seat.
        return new int[]{SEAT_X[seat] << 8, ground[SEAT_X[seat]] - 12 << 8,
                    (seat == 0 ? speed : -speed) * SINE[15 - angle] >> 8, -speed * SINE[angle] >> 8};
    }

    /** Moves a throw of seat one step: -1 while it flies, 1 when it hits the other seat, 0 when it is down. */
    int fly(final int[] f, final int seat)
    {
        // It moves first and gravity then acts, so the speed of a step is the one from before it.
        f[0] += f[2];
        f[1] += f[3];
        f[3] += GRAVITY;
        final int x = f[0] >> 8;
        final int y = f[1] >> 8;
        final int target = SEAT_X[1 - seat];
        // The hit test comes before the ground test, so a throw landing within 6 pixels of the
        // target's column counts as a hit.
        if (Math.abs(x - target) < 7 && y > ground[target] - 14)
        {
            return 1;
        }
        // Leaving either side ends the throw; the short circuit keeps ground from being read
        // outside 0..127. There is no top limit.
        return x < 0 || x > 127 || y >= ground[x] ? 0 : -1;
    }

    /** Flies a throw of seat until it is down: 1 when it hits the other seat, else 0. */
    int land(final int[] f, final int seat)
    {
        // Gravity always adds to the downward speed, so every throw comes down in the end, even at
        // angle 15 with no sideways speed.
        int result = fly(f, seat);
        while (result < 0)
        {
            result = fly(f, seat);
        }
        return result;
    }

    /** The computer: the strength that comes nearest at a random angle, misjudged by up to three steps. */
    private void aimComputer(final int seat)
    {
        // Angle 3..12.
        angle[seat] = 3 + Screen.random.nextInt(10);
        int best = 1;
        int nearest = Integer.MAX_VALUE;
        for (int p = 1; p <= 40; ++p)
        {
            final int[] f = launch(seat, angle[seat], p);
            final int distance = land(f, seat) == 1 ? 0 : Math.abs((f[0] >> 8) - SEAT_X[1 - seat]);
            // Strict less keeps the lowest strength among equally near ones; a hit counts as
            // distance 0.
            if (distance < nearest)
            {
                nearest = distance;
                best = p;
            }
        }
        // The misjudgement is -3..+3, kept within 1..40.
        power[seat] = Math.max(1, Math.min(40, best + Screen.random.nextInt(7) - 3));
    }

    private NetRequest request()
    {
        // Field 30 carries the turn, so throws and polls match up with the right turn.
        final NetRequest request = new NetRequest(5, this, true);
        request.putInt(30, turn);
        return request;
    }

    private void throwAmmo()
    {
        final int seat = turn & 1;
        // Online, only the local seat's throws go to the server.
        if (mode == 3 && seat == local)
        {
            final NetRequest request = request();
            request.putInt(31, angle[seat]);
            request.putInt(32, power[seat]);
            request.send();
        }
        flight = launch(seat, angle[seat], power[seat]);
        // Starting frame 1, 4, 7, 10 or 13 of a three-frame spin; render adds 0..2.
        kind = Screen.random.nextInt(5) * 3 + 1;
    }

    /** One frame of the game. */
    void update()
    {
        final int seat = turn & 1;
        // Two steps a frame; the check on flight stops the loop once a step ends the throw.
        for (int i = 0; i < 2 && flight != null; ++i)
        {
            final int result = fly(flight, seat);
            if (result == 1)
            {
                flight = null;
                winner = seat;
                if (mode != 0)
                {
                    // Practice (mode 0) keeps no score.
                    ++scores[seat ^ local];
                }
                if (mode == 3)
                {
                    final NetRequest request = request();
                    request.putInt(33, seat);
                    request.send();
                }
            }
            else if (result == 0)
            {
                flight = null;
                // The next seat moves, and a computer or network move waits one second first.
                ++turn;
                nextMove = System.currentTimeMillis() + 1000;
            }
        }
        // Nothing moves while a throw flies, after a win, on a human turn, or before nextMove.
        if (flight != null || winner >= 0 || human(seat) || System.currentTimeMillis() < nextMove)
        {
            return;
        }
        if (mode != 3)
        {
            aimComputer(seat);
            throwAmmo();
        }
        else if (poll != null && poll.done && poll.subType == 1 && poll.getInt(30, -1) == turn)
        {
            angle[seat] = poll.getInt(31, 0);
            power[seat] = poll.getInt(32, 0);
            poll = null;
            throwAmmo();
        }
        else if (poll == null || poll.done)
        {
            poll = request();
            poll.send();
            nextMove = System.currentTimeMillis() + 1000;
        }
    }

    public void render(final Graphics graphics, final boolean active)
    {
        // Frames and keys change the turn under the same lock, so neither sees the other's changes
        // half made.
        synchronized (lock)
        {
            if (active)
            {
                // The game only moves while the duel is the top screen.
                update();
            }
            graphics.setColor(0x6090F0);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0x208020);
            for (int x = 0; x < 128; ++x)
            {
                graphics.drawLine(x, ground[x], x, 160);
            }
            final int seat = turn & 1;
            for (int i = 0; i < 2; ++i)
            {
                graphics.setColor(i == 0 ? 0xE02020 : 0x2020E0);
                graphics.fillRect(SEAT_X[i] - 3, ground[SEAT_X[i]] - 10, 7, 10);
                graphics.setColor(i == seat && winner < 0 ? 0xF7CE00 : 0xFFFFFF);
                // Index i ^ local turns the seat back into the scores slot.
                graphics.drawString(names[i] + " " + scores[i ^ local], i == 0 ? 1 : 127, 0,
                        Graphics.TOP | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
            if (flight != null)
            {
                // The spin frame moves on every second frame.
                Screen.drawFrame(graphics, TitledBox.ammoImage, TitledBox.ammoBytes, kind + (frame++ >> 1) % 3,
                        flight[0] >> 8, flight[1] >> 8, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (winner >= 0)
            {
                graphics.drawString(names[winner] + " wins!", 64, 50, Graphics.TOP | Graphics.HCENTER);
            }
            else if (human(seat))
            {
                final int[] f = launch(seat, angle[seat], power[seat]);
                graphics.setColor(0xFFFFFF);
                // The aim line shows four steps of the starting speed, without gravity.
                graphics.drawLine(f[0] >> 8, f[1] >> 8, f[0] + (f[2] << 2) >> 8, f[1] + (f[3] << 2) >> 8);
            }
        }
    }

    public boolean keyPressed(final int key)
    {
        synchronized (lock)
        {
            final int seat = turn & 1;
            if (winner >= 0)
            {
                // After a win any key closes the duel.
                AppScreen.instance.popScreen(this);
            }
            else if (flight != null || !human(seat))
            {
                // False hands the key on to handleKey while this seat cannot act.
                return false;
            }
            else if (key == Canvas.UP || key == Canvas.DOWN)
            {
                // Up raises the angle, kept within the SINE indices 0..15.
                angle[seat] = Math.max(0, Math.min(15, angle[seat] + (key == Canvas.UP ? 1 : -1)));
            }
            else if (key == Canvas.LEFT || key == Canvas.RIGHT)
            {
                power[seat] = Math.max(1, Math.min(40, power[seat] + (key == Canvas.LEFT ? -1 : 1)));
            }
            else if (key == Canvas.FIRE)
            {
                throwAmmo();
            }
            else
            {
                return false;
            }
            return true;
        }
    }
}
