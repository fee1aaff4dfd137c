import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
    private MainScreen gameCarousel;

    @Override
    public final void startApp() throws MIDletStateChangeException
    {
        try
        {
            if (gameCarousel == null)
            {
                gameCarousel = new MainScreen(this);
            }
            Display.getDisplay(this).setCurrent(gameCarousel);
        }
        catch (final Throwable ex)
        {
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
        if (gameCarousel != null)
        {
            gameCarousel.exitGame();
        }
    }
}
