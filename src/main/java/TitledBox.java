/*
 * Describes a bordered box with an optional green title strip and an optional footer separation
 * line, centred in a 128 by 160 area. Callers set the text and minimum width, which fix the width
 * and horizontal position. They then call layout with the body and footer heights, which fixes the
 * height and top, and finally call draw. headerHeight is fixed at construction by whether the text
 * was null, so later text changes never add or remove the title row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitledBox extends Screen 
{

    public int left;
    public int top;
    public int width;
    public int height;
    public String text;
    public int footerHeight;
    public final int headerHeight;
    private int offset;
    private int boundary;
    private int minWidth;
    public static Image ammoImage;
    public static byte[] ammoBytes;

    public TitledBox(final int state, final String text)
    {
        super(state);
        this.text = text;
        headerHeight = text == null ? 0 : Screen.padding + 1;
    }

    public final void setMinWidth(final int minWidth)
    {
        this.minWidth = minWidth;
        // Recomputes the width from the current text so the new minimum takes effect before
        // centring.
        setText(text);
        // Shift binds looser than minus, so the whole difference is halved; for example width 100
        // gives (128-100)>>1 = 14, and a box wider than 128 is clamped to 0.
        left = Math.max(0, 128 - width >> 1);
    }

    public final void setText(final String text)
    {
        this.text = text;
        if (text != null)
        {
            width = Math.max(minWidth, Screen.font.stringWidth(text) + 1);
        }
        else
        {
            width = minWidth;
        }
    }

    public final void layout(final int height, final int footerHeight)
    {
        // The stored footer height includes one extra row for its separation line; zero means no
        // footer.
        this.footerHeight = footerHeight == 0 ? 0 : footerHeight + 1;
        this.height = Math.min(160 - headerHeight - footerHeight - 2, height);
        if (offset != 0)
        {
            this.height = Math.min(this.height, boundary - offset - headerHeight - 2);
            top = (boundary - offset - this.height - headerHeight >> 1) + headerHeight + offset;
        }
        else
        {
            // Centres header, body and footer together; for example header 5, footer 0 and height
            // 100 give top = (55>>1)+5 = 32.
            top = (160 - this.height - headerHeight - footerHeight >> 1) + headerHeight;
        }
    }

    public final void draw(final Graphics graphics)
    {
        graphics.setFont(Screen.font);
        graphics.setClip(0, 0, 128, 160);
        //Outer border.
        graphics.setColor(0xF7CE00);
        // Top and height are measured for the body alone, so the borders extend upward by the
        // header height and downward by the footer.
        graphics.drawRect(left - 2, top - headerHeight - 1 - 1, width + 2 + 1, height + 1 + 2 + headerHeight + footerHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(left - 1, top - headerHeight - 1, width + 1, (height - 1) + 2 + headerHeight + footerHeight);
        if (headerHeight > 0)
        {
            graphics.setColor(0x00CD00);
            graphics.fillRect(left, top - headerHeight, width, headerHeight);
            graphics.setColor(0x000000);
            graphics.drawString(text, left + (width - 1 >> 1) + 1, -1 + top - headerHeight, Graphics.TOP | Graphics.HCENTER);
            //Separation line.
            graphics.setColor(0x000000);
            graphics.drawLine(left, top - 1, left + width, top - 1);
        }
        if (footerHeight > 0)
        {
            //Separation line.
            graphics.setColor(0x000000);
            graphics.drawLine(left, top + height, left + width, top + height);
        }
    }
    
    public static void loadAssets()
    {
        // Loads only once; later calls reuse the static image shared by every box.
        if(ammoImage == null)
        {
            ammoImage = Screen.loadImage("/ammo.png");
            ammoBytes = Screen.loadBytes("");
        }
    }
}
