/*
 * Holds either a message or a currency in shared fields and serializes each in its own record
 * layout. A mail record is title, text and an int flag; a currency record is an int flag, title,
 * text and a double rate. Each from-method reads exactly in the order of its to-method, so a
 * record must be read with the layout it was written in. The flag of a currency record is what a
 * currency filter compares with the current operator's currency id.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Message
{
    public String title;
    public String text;
    public int flag;
    public double rate;

    /**
     * This is -1 until the object is tied to a stored record; record store ids start at 1.
     */
    public int recordId = -1;

    /**
     * Returns null when writing fails, for example when the title or text exceeds 65535 UTF-8
     * bytes. The rate is not part of this layout.
     */
    public final byte[] toMailBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeUTF( this.title );
            dos.writeUTF( this.text );
            dos.writeInt( this.flag );
            dos.close();
            return baos.toByteArray();
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    /**
     * Short or malformed input gives false, with the fields read so far left overwritten.
     */
    public final boolean fromMailBytes( byte[] bytes )
    {
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
        try
        {
            this.title = dis.readUTF();
            this.text = dis.readUTF();
            this.flag = dis.readInt();
            dis.close();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /**
     * The flag is written first as 4 bytes, and the rate last as an 8-byte double after the two
     * strings.
     */
    public final byte[] toCurrencyBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeInt( this.flag );
            dos.writeUTF( this.title );
            dos.writeUTF( this.text );
            dos.writeDouble( this.rate );
            dos.close();
            return baos.toByteArray();
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    /**
     * This must read a currency-layout record. A mail record parses its title bytes as the flag
     * and then usually fails.
     */
    public final boolean fromCurrencyBytes( byte[] bytes )
    {
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
        try
        {
            this.flag = dis.readInt();
            this.title = dis.readUTF();
            this.text = dis.readUTF();
            this.rate = dis.readDouble();
            dis.close();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }
}
