/*
 * Serializes a group, a name and an integer code, to and from the bytes of one record store
 * record. fromBytes reads in the order toBytes writes (UTF name, then a 4-byte int), so the two
 * methods must change together.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Group
{
    public String name;
    public int code;

    /**
     * Returns null when writing fails, for instance when the name encodes to more than 65535 UTF-8
     * bytes.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeUTF( this.name );
            dos.writeInt( this.code );
            dos.close();
            return baos.toByteArray();
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    /**
     * Short or malformed input gives false, but any field read before the failure stays
     * overwritten; an empty array fails at once.
     */
    public final boolean fromBytes( byte[] bytes )
    {
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
        try
        {
            this.name = dis.readUTF();
            this.code = dis.readInt();
            dis.close();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }
}
