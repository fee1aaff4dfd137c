/*
 * Runs the game on one Canvas, using a Vector as a stack of Screen objects whose last element is
 * the one that is ticked, painted and given keys. showNotify starts a single loop thread. Each
 * pass calls tickScreen on the top screen, then repaints and sleeps for the pause it returns. Key
 * codes become soft-key numbers or game actions and go first to the top screen, then to handleKey,
 * with any exception passed to showError. The constructor sets instance and Screen.display, which
 * the other classes read, and small byte records are kept in RMS as record 1 of a store named by
 * the key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The Canvas that runs the game: a stack of screens, the game loop, keys and RMS. */
public abstract class AppScreen extends Canvas implements Runnable
{

    /**
     * Set by the constructor; other screens and NetRequest reach the game through it, so a second
     * AppScreen would take its place.
     */
    public static AppScreen instance;
    public MIDlet midlet;
    /** Time of the current frame, ms. */
    public long clock;
    /**
     * Element 0 is the bottom of the stack; none of the methods here leaves it empty, which
     * currentScreen relies on.
     */
    private final Vector screens = new Vector();
    /**
     * run keeps looping only while this field points at the running thread, so setting it to null
     * ends the loop after the current pass.
     */
    private Thread loop;

    public AppScreen(final MIDlet midlet, final Screen first)
    {
        this.midlet = midlet;
        instance = this;
        Screen.display = Display.getDisplay(midlet);
        screens.addElement(first);
    }

    public abstract void paintScreen(Graphics graphics, Screen scene);

    /** Returns the pause before the next frame, ms. */
    public abstract int tickScreen(Screen scene);

    /** Gets 3 for the left soft key, 4 for the right one, else the game action. */
    public abstract void handleKey(int key, Screen scene) throws Exception;

    public abstract void onMenuAction(Screen scene, int command, Object value) throws Exception;

    public abstract void onNetResponse(Screen scene, NetRequest request, Throwable error) throws Exception;

    public abstract void showError(String message, Screen s, String title, Throwable error, boolean force);

    public final Screen currentScreen()
    {
        // lastElement throws on an empty Vector, so this depends on the stack always keeping a
        // screen.
        return (Screen) screens.lastElement();
    }

    /** Shows screen on top; replace takes parent away. */
    public final void showScreen(final Screen parent, final Screen screen, final boolean replace)
    {
        // The new screen is added before parent is removed, so the stack never passes through an
        // empty state.
        screens.addElement(screen);
        if (replace)
        {
            screens.removeElement(parent);
        }
    }

    /** Takes s away; the last screen stays. */
    public final void popScreen(final Screen s)
    {
        synchronized (screens)
        {
            // The only remaining screen is never removed; otherwise s is removed wherever it sits,
            // not just from the top.
            if (screens.size() > 1)
            {
                screens.removeElement(s);
            }
        }
    }

    public final void replaceScreen(final Screen old, final Screen screen)
    {
        synchronized (screens)
        {
            final int i = screens.indexOf(old);
            if (i >= 0)
            {
                // The new screen takes the old one's position; an old screen that is not on the
                // stack is ignored.
                screens.setElementAt(screen, i);
            }
        }
    }

    /** Takes away every screen above s. */
    public final void removeScreen(final Screen s)
    {
        synchronized (screens)
        {
            final int i = screens.indexOf(s);
            if (i >= 0)
            {
                // Cuts the Vector right after s, e.g. [A, B, C] with s = A gives i = 0 and size 1,
                // leaving [A].
                screens.setSize(i + 1);
            }
        }
    }

    /** The screen beneath s, or null. */
    public final Screen nextScreen(final Screen s)
    {
        synchronized (screens)
        {
            final int i = screens.indexOf(s);
            // An index of 0 (the bottom) and -1 (absent) both give null.
            return i > 0 ? (Screen) screens.elementAt(i - 1) : null;
        }
    }

    public final void sendRequest(final Screen scene, final NetRequest request)
    {
        if (!request.background)
        {
            // A foreground request goes on top so its "Connecting..." bar shows; NetRequest.run
            // pops it when the answer or error is in.
            showScreen(scene, request, false);
        }
        request.send();
    }

    protected final void showNotify()
    {
        // showNotify can come each time the Canvas is shown again, and this check keeps a second
        // loop thread from starting.
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void run()
    {
        while (loop == Thread.currentThread())
        {
            clock = System.currentTimeMillis();
            final int pause = tickScreen(currentScreen());
            // A positive pause repaints and sleeps; zero or less skips the repaint and only yields
            // before the next tick.
            if (pause > 0)
            {
                repaint();
                try
                {
                    Thread.sleep(pause);
                }
                catch (final InterruptedException ex)
                {
                }
            }
            else
            {
                Thread.yield();
            }
        }
    }

    protected final void paint(final Graphics graphics)
    {
        paintScreen(graphics, currentScreen());
    }

    protected final void keyPressed(final int keyCode)
    {
        // For example, key code -6 becomes 3 and -7 becomes 4; any other code starts as 0 and is
        // looked up as a game action.
        int key = keyCode == -6 ? 3 : keyCode == -7 ? 4 : 0;
        if (key == 0)
        {
            try
            {
                // getGameAction throws IllegalArgumentException for a code that is not valid,
                // which leaves key at 0.
                key = getGameAction(keyCode);
            }
            catch (final IllegalArgumentException ex)
            {
            }
        }
        final Screen scene = currentScreen();
        try
        {
            if (!scene.keyPressed(key))
            {
                handleKey(key, scene);
            }
        }
        catch (final Exception ex)
        {
            // The message names the key, e.g. "key(3)" for the left soft key.
            showError("key(" + key + ")", scene, null, ex, false);
        }
    }

    /** Stops the game loop. */
    public final void exitGame()
    {
        loop = null;
    }

    public void quit()
    {
        exitGame();
        midlet.notifyDestroyed();
    }

    public final void reset()
    {
        System.gc();
    }

    /** The record stored under key, or null. */
    public final byte[] loadRecord(final String key)
    {
        try
        {
            // With false no store is created, so a missing key ends in a RecordStoreException and
            // a null result.
            final RecordStore store = RecordStore.openRecordStore(key, false);
            try
            {
                return store.getRecord(1);
            }
            finally
            {
                // Runs even when getRecord fails, so the store is never left open.
                store.closeRecordStore();
            }
        }
        catch (final RecordStoreException ex)
        {
            return null;
        }
    }

    public final void saveRecord(final String key, final byte[] data) throws RecordStoreException
    {
        final RecordStore store = RecordStore.openRecordStore(key, true);
        try
        {
            // In a new, empty store addRecord creates record 1, the same id that setRecord and
            // loadRecord use afterwards.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
