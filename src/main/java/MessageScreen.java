/*
 * Shows text wrapped into lines in a titled box, with an optional row of buttons below and an
 * optional timeout that closes it. The constructor splits the text once, at newlines, form feeds
 * and the box width. render then draws the window of rows starting at scroll. Keys scroll the
 * text, move between buttons, and close the box or report the chosen button to
 * AppScreen.onMenuAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A box of wrapped text with optional buttons; with ms it closes itself after that time. */
public class MessageScreen extends TitledBox
{

    /** Without buttons, every key goes on to AppScreen.handleKey. */
    public boolean dismissable;
    /**
     * Null means no button row is drawn and fire closes the box.
     */
    private final String[] buttons;
    /**
     * 0 means the box never closes itself.
     */
    private final int ms;
    private final Vector lines = new Vector();
    private int selected;
    private int scroll;
    /**
     * The number of visible text rows, updated by each render and used by keyPressed to limit
     * scroll.
     */
    private int rows = 1;
    /**
     * Stays 0 until the first render, so the timeout counts from when the box is first drawn
     * rather than from when it is built.
     */
    private long shown;

    public MessageScreen(final int state, final String title, final String text)
    {
        this(state, title, text, null, 0);
    }

    public MessageScreen(final int state, final String title, final String text, final String[] buttons)
    {
        this(state, title, text, buttons, 0);
    }

    public MessageScreen(final int state, final String title, final String text, final String[] buttons, final int ms)
    {
        super(state, title);
        this.buttons = buttons;
        this.ms = ms;
        setMinWidth(120);
        int start = 0;
        // Index of the last space seen in the current line, or -1 if there is none.
        int space = -1;
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);
            if (c == '\n' || c == '\f')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            }
            else if (Screen.font.substringWidth(text, start, i + 1 - start) > width - 4)
            {
                final int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                start = space > start ? end + 1 : end;
                space = -1;
            }
            // Checked after a break too, so a space at i becomes the break point for the new line.
            if (c == ' ')
            {
                space = i;
            }
        }
        // The rest of the text is always added, so an empty text gives one empty line.
        lines.addElement(text.substring(start));
    }

    public void render(final Graphics graphics, final boolean active)
    {
        if (shown == 0)
        {
            shown = System.currentTimeMillis();
        }
        else if (ms > 0 && System.currentTimeMillis() - shown > ms)
        {
            // The box is popped but still drawn for this frame.
            AppScreen.instance.popScreen(this);
        }
        layout(lines.size() * Screen.fontHeight, buttons == null ? 0 : Screen.fontHeight);
        // At least one row, so scrolling and drawing work even in a very short box.
        rows = Math.max(1, height / Screen.fontHeight);
        draw(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0x000000);
        for (int i = scroll; i < lines.size() && i < scroll + rows; ++i)
        {
            graphics.drawString((String) lines.elementAt(i), left + 2, top + (i - scroll) * Screen.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (buttons != null)
        {
            // Buttons share the width evenly, e.g. a width of 120 and 3 buttons gives 40 each,
            // with labels centred at left + i*40 + 20.
            final int w = width / buttons.length;
            for (int i = 0; i < buttons.length; ++i)
            {
                graphics.setColor(i == selected ? 0xF7CE00 : 0xFFFFFF);
                graphics.fillRect(left + i * w, top + height + 1, w, Screen.fontHeight);
                graphics.setColor(0x000000);
                graphics.drawString(buttons[i], left + i * w + (w >> 1), top + height + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public boolean keyPressed(final int key) throws Exception
    {
        if (dismissable && buttons == null)
        {
            return false;
        }
        if (key == Canvas.UP || key == Canvas.DOWN)
        {
            // scroll stays within 0 to lines - rows, e.g. 10 lines and 4 rows allow 0 to 6; with
            // fewer lines than rows the upper bound is negative and max keeps scroll at 0.
            scroll = Math.max(0, Math.min(scroll + (key == Canvas.UP ? -1 : 1), lines.size() - rows));
        }
        else if (buttons != null && (key == Canvas.LEFT || key == Canvas.RIGHT))
        {
            // Adding length - 1 steps left with wrap-around, so LEFT from button 0 goes to the
            // last button.
            selected = (selected + (key == Canvas.LEFT ? buttons.length - 1 : 1)) % buttons.length;
        }
        else if (key != Canvas.FIRE)
        {
            return false;
        }
        else if (buttons == null)
        {
            AppScreen.instance.popScreen(this);
        }
        else
        {
            // Reports the selected button's index and its label.
            AppScreen.instance.onMenuAction(this, selected, buttons[selected]);
        }
        return true;
    }
}
