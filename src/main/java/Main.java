/*
 * Starts the MIDlet by creating one MainScreen on first start and showing it; later starts reuse
 * the same screen. Any throwable raised while doing so is shown as text on an error form. On
 * destroy, exitGame is called only if a screen was created.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
    private MainScreen mainScreen;

    @Override
    public final void startApp() throws MIDletStateChangeException
    {
        try
        {
            if (mainScreen == null)
            {
                mainScreen = new MainScreen(this);
            }
            Display.getDisplay(this).setCurrent(mainScreen);
        }
        catch (final Throwable ex)
        {
            // The form shows the exception's string so a startup failure is visible on the device.
            final Form errorForm = new Form("Error");
            errorForm.append(ex.toString());
            Display.getDisplay(this).setCurrent(errorForm);
        }
    }

    @Override
    public final void pauseApp()
    {
    }

    @Override
    public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException
    {
        if (mainScreen != null)
        {
            mainScreen.exitGame();
        }
    }
}
