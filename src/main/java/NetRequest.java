/*
 * A request is also a Screen, so a foreground one can sit on the stack showing "Connecting..."
 * while its own thread talks to the server. Callers fill the request table with put*, then call
 * send, which starts a thread running run. run posts the type byte and the table, reads the answer
 * table, records subType and any session it carries, then sets done, pops itself and calls
 * onNetResponse with the scene and any error. Values travel in a tagged format that write produces
 * and read decodes in the same order. The session is static and shared by every request.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * One request to the game server: keyed values, one HTTP POST to the address in the JAD attribute Game-Server.
 * Sent: the type (a byte) and the fields; answered: the subType (an int), then the fields, or -1 and the reason
 * of a refusal. Field 0 carries the session that the server hands out, so that it knows who asks.
 */
public class NetRequest extends Screen implements Runnable
{

    /**
     * 0 means no session yet; after that it is taken from field 0 of each answer that has one.
     */
    private static int session;
    public final int type;
    public int subType;
    public final boolean background;
    /** Set once the answer, or the error, is in. */
    public boolean done;
    /**
     * The screen passed on to onNetResponse and showError, not necessarily the one on top.
     */
    private final Screen scene;
    private final Hashtable request = new Hashtable();
    /**
     * Empty until an answer arrives, so the getters give their default or null before then and
     * after a failure.
     */
    private Hashtable answer = new Hashtable();

    public NetRequest(final int type, final Screen scene)
    {
        this(type, scene, false);
    }

    public NetRequest(final int type, final Screen scene, final boolean background)
    {
        super(10);
        this.type = type;
        this.scene = scene;
        this.background = background;
    }

    public final void putInt(final int key, final int value)
    {
        // write sends each key as a single byte, and read turns it back into a signed byte.
        request.put(new Integer(key), new Integer(value));
    }

    public final void putString(final int key, final String value)
    {
        request.put(new Integer(key), value);
    }

    public final void putBytes(final int key, final byte[] value)
    {
        request.put(new Integer(key), value);
    }

    public final int getInt(final int key, final int defaultValue)
    {
        final Object value = answer.get(new Integer(key));
        // A missing field or one that is not an int gives defaultValue.
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public final String getString(final int key)
    {
        return (String) answer.get(new Integer(key));
    }

    public final byte[] getBytes(final int key)
    {
        return (byte[]) answer.get(new Integer(key));
    }

    public final Vector getVector(final int key)
    {
        return (Vector) answer.get(new Integer(key));
    }

    public final void send()
    {
        // send returns at once; the exchange and the callback run on the new thread.
        new Thread(this).start();
    }

    public final void run()
    {
        Throwable error = null;
        try
        {
            // The address comes from the MIDlet's Game-Server application property.
            final HttpConnection connection = (HttpConnection) Connector.open(AppScreen.instance.midlet.getAppProperty("Game-Server"));
            try
            {
                connection.setRequestMethod(HttpConnection.POST);
                if (session != 0)
                {
                    // Stored in the request table before it is written, so the session travels as
                    // field 0 of every request once one is known.
                    putInt(0, session);
                }
                final DataOutputStream out = connection.openDataOutputStream();
                out.writeByte(type);
                write(out, request);
                out.close();
                // getResponseCode finishes sending the request and reads the status; anything but
                // 200 becomes an error.
                if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                final DataInputStream in = connection.openDataInputStream();
                final int code = in.readInt();
                // A negative code means a refusal: its UTF reason becomes the exception message
                // and reaches onNetResponse as the error.
                if (code < 0)
                {
                    throw new RuntimeException(in.readUTF());
                }
                // The answer must be a Hashtable at top level; subType is set only after it has
                // been read, so it stays 0 on any failure.
                answer = (Hashtable) read(in);
                subType = code;
                // Keeps the old session when the answer has no field 0.
                session = getInt(0, session);
                in.close();
            }
            finally
            {
                connection.close();
            }
        }
        catch (final Throwable ex)
        {
            // Any failure, including a refusal or a bad cast, is handed on as error rather than
            // thrown out of the thread.
            error = ex;
        }
        // Set before the pop and the callback, so both see the request as finished.
        done = true;
        // A background request was never pushed, and popScreen ignores a screen that is not on the
        // stack.
        AppScreen.instance.popScreen(this);
        try
        {
            AppScreen.instance.onNetResponse(scene, this, error);
        }
        catch (final Exception ex)
        {
            // A failing callback is reported as e.g. "net(5)" for type 5.
            AppScreen.instance.showError("net(" + type + ")", scene, null, ex, false);
        }
    }

    /** Writes a value with its kind: an int, a String, bytes, an InputField, a Vector or a Hashtable keyed by ints. */
    static void write(final DataOutputStream out, final Object value) throws IOException
    {
        if (value instanceof Integer)
        {
            out.writeByte('I');
            out.writeInt(((Integer) value).intValue());
        }
        else if (value instanceof String)
        {
            out.writeByte('S');
            // writeUTF adds a 2-byte length and writes modified UTF-8, which read's readUTF
            // decodes.
            out.writeUTF((String) value);
        }
        else if (value instanceof byte[])
        {
            out.writeByte('B');
            // The length is sent as a short, and read reads it back with readShort.
            out.writeShort(((byte[]) value).length);
            out.write((byte[]) value);
        }
        else if (value instanceof InputField)
        {
            out.writeByte('F');
            out.writeUTF(((InputField) value).label);
            out.writeUTF(((InputField) value).value);
            out.writeInt(((InputField) value).maxLength);
        }
        else if (value instanceof Vector)
        {
            out.writeByte('V');
            out.writeShort(((Vector) value).size());
            for (int i = 0; i < ((Vector) value).size(); ++i)
            {
                write(out, ((Vector) value).elementAt(i));
            }
        }
        else
        {
            // Any other value is cast to Hashtable; each key is written as one byte followed by
            // its tagged value.
            out.writeByte('H');
            out.writeShort(((Hashtable) value).size());
            for (final Enumeration keys = ((Hashtable) value).keys(); keys.hasMoreElements();)
            {
                final Object key = keys.nextElement();
                // writeByte keeps only the low 8 bits, e.g. a key of 200 is sent as 0xC8.
                out.writeByte(((Integer) key).intValue());
                write(out, ((Hashtable) value).get(key));
            }
        }
    }

    static Object read(final DataInputStream in) throws IOException
    {
        // The tag comes back as a signed byte; the ASCII letters compare equal to the char
        // constants.
        final int kind = in.readByte();
        if (kind == 'I')
        {
            return new Integer(in.readInt());
        }
        if (kind == 'S')
        {
            return in.readUTF();
        }
        if (kind == 'B')
        {
            final byte[] bytes = new byte[in.readShort()];
            in.readFully(bytes);
            return bytes;
        }
        if (kind == 'F')
        {
            // Label, value and maxLength are read in the same order write uses.
            return new InputField(in.readUTF(), in.readUTF(), in.readInt());
        }
        // Every tag other than I, S, B and F reads a size here, and anything except V is then
        // decoded as a Hashtable.
        final int size = in.readShort();
        if (kind == 'V')
        {
            final Vector vector = new Vector(size);
            for (int i = 0; i < size; ++i)
            {
                vector.addElement(read(in));
            }
            return vector;
        }
        final Hashtable table = new Hashtable(size);
        for (int i = 0; i < size; ++i)
        {
            // Keys come back signed, so 200 (0xC8) returns as -56.
            table.put(new Integer(in.readByte()), read(in));
        }
        return table;
    }

    /** While it waits in front of the screen that sent it. */
    public void render(final Graphics graphics, final boolean active)
    {
        graphics.setColor(0x000000);
        // A black bar one font height plus 2 px tall along the bottom of the 128x160 area, with
        // the text's bottom edge at y = 159.
        graphics.fillRect(0, 160 - Screen.fontHeight - 2, 128, Screen.fontHeight + 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Connecting...", 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
