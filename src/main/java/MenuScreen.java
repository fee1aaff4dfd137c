/*
 * Shows a titled list of items, each a plain String or an InputField drawn as "label: value", with
 * the selected row highlighted in yellow. render sizes the box to the widest line (at most 124 px)
 * and the number of rows, then scrolls so the selected row stays in view. Up and down move the
 * selection with wrap-around, and fire either opens the field's editor or passes the choice to
 * AppScreen.onMenuAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A box of items (Strings or InputFields): up and down move, fire chooses or edits. */
public class MenuScreen extends TitledBox
{

    public final Vector items;
    private int selected;

    public MenuScreen(final int state, final String title, final Vector items)
    {
        super(state, title);
        this.items = items;
    }

    public final InputField getItem(final int i)
    {
        return (InputField) items.elementAt(i);
    }

    private String line(final int i)
    {
        final Object item = items.elementAt(i);
        // Any item that is not an InputField is cast to String.
        return item instanceof InputField ? ((InputField) item).label + ": " + ((InputField) item).value : (String) item;
    }

    public void render(final Graphics graphics, final boolean active)
    {
        int lineWidth = 0;
        for (int i = 0; i < items.size(); ++i)
        {
            lineWidth = Math.max(lineWidth, Screen.font.stringWidth(line(i)) + 4);
        }
        setMinWidth(Math.min(lineWidth, 124));
        layout(items.size() * Screen.fontHeight, 0);
        draw(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(left, top, width, height);
        graphics.setClip(left, top, width, height);
        // Keeps the selected row as the last visible one, e.g. room for 5 rows with selected 7
        // gives first = 3, showing rows 3 to 7.
        final int first = Math.max(0, selected - height / Screen.fontHeight + 1);
        for (int i = first; i < items.size(); ++i)
        {
            final int y = top + (i - first) * Screen.fontHeight;
            if (i == selected)
            {
                graphics.setColor(0xF7CE00);
                graphics.fillRect(left, y, width, Screen.fontHeight);
            }
            graphics.setColor(0x000000);
            graphics.drawString(line(i), left + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean keyPressed(final int key) throws Exception
    {
        if (key == Canvas.UP || key == Canvas.DOWN)
        {
            // Adding size - 1 steps back one with wrap-around: with 4 items, UP from 0 gives 3.
            selected = (selected + (key == Canvas.UP ? items.size() - 1 : 1)) % items.size();
            return true;
        }
        if (key != Canvas.FIRE)
        {
            return false;
        }
        final Object item = items.elementAt(selected);
        // A read-only field (maxLength 0) is not edited and goes to onMenuAction like a String
        // item.
        if (item instanceof InputField && ((InputField) item).maxLength > 0)
        {
            ((InputField) item).edit();
        }
        else
        {
            AppScreen.instance.onMenuAction(this, selected, item);
        }
        return true;
    }
}
