import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen
{

    /**
     * One small proportional font serves every screen.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    public static final int padding = fontHeight;
    /**
     * Shared randomness for moves that need not match; the duel field uses its own seeded Random,
     * so one seed makes one field.
     */
    public static final Random random = new Random();
    public static Display display;
    public final int state;

    public Screen(final int state)
    {
        this.state = state;
    }

    /** Draws the screen; active is false where it is drawn beneath another. MainScreen paints the plain ones itself. */
    public void render(final Graphics graphics, final boolean active)
    {
    }

    /** Takes a key (see AppScreen.keyPressed); false hands it on to AppScreen.handleKey. */
    public boolean keyPressed(final int key) throws Exception
    {
        return false;
    }

    /** Keeps the backlight on while the game runs. */
    public static void setBusy(final boolean busy)
    {
        if (display != null)
        {
            // The light stays on for 1000 ms per call, and 0 turns it off; before a Display is set
            // nothing happens.
            display.flashBacklight(busy ? 1000 : 0);
        }
    }

    public static Image loadImage(final String name)
    {
        try
        {
            // Any failure, a missing file too, gives null, and the drawing methods skip null
            // images.
            return Image.createImage(name);
        }
        catch (final Exception ex)
        {
            return null;
        }
    }

    public static byte[] loadBytes(final String name)
    {
        // An empty name names no file, though a class loader may answer it with its folder.
        final InputStream in = name.length() == 0 ? null : Screen.class.getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // Reads byte by byte until the end of the stream gives -1.
            for (int b = in.read(); b >= 0; b = in.read())
            {
                out.write(b);
            }
            in.close();
        }
        catch (final IOException ex)
        {
            // A failed read gives null, not part of the bytes.
            return null;
        }
        return out.toByteArray();
    }

    public static void drawStrip(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height,
            final int transform, final int dx, final int dy, final int anchor)
    {
        if (image != null)
        {
            graphics.drawRegion(image, x, y, width, height, transform, dx, dy, anchor);
        }
    }

    /** One frame of a sprite sheet: x, y, width and height a byte each in the frame table, else a row of square frames. */
    public static void drawFrame(final Graphics graphics, final Image image, final byte[] frameData, final int frame,
            final int x, final int y, final int transform, final int anchor)
    {
        if (image == null)
        {
            return;
        }
        final int size = image.getHeight();
        if (frameData == null)
        {
            // Square frames of the image's height side by side: with height 16, frame 3 starts at
            // x 48.
            graphics.drawRegion(image, frame * size, 0, size, size, transform, x, y, anchor);
        }
        else
        {
            // Four bytes a frame, each read unsigned as 0..255: frame 2 uses bytes 8 to 11.
            final int i = frame << 2;
            graphics.drawRegion(image, frameData[i] & 0xFF, frameData[i + 1] & 0xFF, frameData[i + 2] & 0xFF,
                    frameData[i + 3] & 0xFF, transform, x, y, anchor);
        }
    }
}
