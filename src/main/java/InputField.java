import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** A labelled value in a menu; a maxLength of 0 makes it read-only. */
public class InputField implements CommandListener
{

    public final String label;
    public String value;
    public final int maxLength;
    private TextBox editor;

    public InputField(final String label, final String value, final int maxLength)
    {
        this.label = label;
        // Null becomes "", so menus and the wire format never see a null value.
        this.value = value == null ? "" : value;
        this.maxLength = maxLength;
    }

    public final String getValue()
    {
        return value;
    }

    /** Edits the value in a MIDP TextBox, then goes back to the game. */
    public final void edit()
    {
        // MIDP refuses a maxLength of 0 or a value longer than it, so only fields with maxLength >
        // 0 come here.
        editor = new TextBox(label, value, maxLength, TextField.ANY);
        editor.addCommand(new Command("OK", Command.OK, 1));
        editor.setCommandListener(this);
        Screen.display.setCurrent(editor);
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
        // OK is the only command, so every command takes the text.
        value = editor.getString();
        Screen.display.setCurrent(AppScreen.instance);
    }
}
