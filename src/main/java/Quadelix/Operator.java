/*
 * Describes one operator entry with its limits, amounts, commission and dialling prefixes, and
 * turns it into a byte record and back for storage. toBytes and fromBytes use DataOutputStream and
 * DataInputStream with one fixed field order: seven ints, three UTF strings, three booleans, then
 * three doubles. Both methods must change together, or stored records stop decoding. fromBytes
 * also rebuilds the prefixes array from the comma-separated prefixList, and getSinglePrefix reads
 * from that array.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class Operator
{
    public double maxAmount;
    public double minAmount;
    public boolean quickPayment;
    public String inputLabel;
    /**
     * Comma-separated source text. It is stored as written, and prefixes is derived from it on
     * decode.
     */
    public String prefixList;
    /**
     * Filled only by fromBytes. It is null when prefixList is blank.
     */
    public String[] prefixes;
    public double commission;
    public int code;
    public int groupId;
    public String name;
    public boolean numericOnly;
    public boolean balanceEnabled;
    public int minLength;
    public int maxLength;
    public int currencyId;
    public int rank;
    public int cancelMode;

    /**
     * Stays -1 until a loader copies in the record store id it read this entry from.
     */
    public int recordId = -1;

    public Operator()
    {
        commission = 0;
    }

    /**
     * A null name, prefixList or inputLabel makes writeUTF throw. The catch then prints the error
     * and the method returns null instead of bytes.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeInt( this.code );
            dos.writeInt( this.groupId );
            dos.writeInt( this.maxLength );
            dos.writeInt( this.minLength );
            dos.writeInt( this.currencyId );
            dos.writeInt( this.rank );
            dos.writeInt( this.cancelMode );
            dos.writeUTF( this.name );
            dos.writeUTF( this.prefixList );
            dos.writeUTF( this.inputLabel );
            dos.writeBoolean( this.numericOnly );
            dos.writeBoolean( this.balanceEnabled );
            dos.writeBoolean( this.quickPayment );
            dos.writeDouble( this.minAmount );
            dos.writeDouble( this.maxAmount );
            dos.writeDouble( this.commission );
            dos.close();
            baos.close();
            return baos.toByteArray();

        }
        catch ( Exception e )
        {
            System.out.print( e.toString() );
            return null;
        }


    }

    /**
     * Fields are overwritten one by one, so a record that is too short leaves the earlier fields
     * replaced and the later ones unchanged. A short record ends in EOFException and returns false
     * without printing. Other I/O errors are printed first.
     */
    public final boolean fromBytes( byte[] bytes )
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        DataInputStream dis = new DataInputStream( bais );

        try
        {
            this.code = dis.readInt();
            this.groupId = dis.readInt();
            this.maxLength = dis.readInt();
            this.minLength = dis.readInt();
            this.currencyId = dis.readInt();
            this.rank = dis.readInt();
            this.cancelMode = dis.readInt();
            this.name = dis.readUTF();
            this.prefixList = dis.readUTF();
            this.inputLabel = dis.readUTF();
            this.numericOnly = dis.readBoolean();
            this.balanceEnabled = dis.readBoolean();
            this.quickPayment = dis.readBoolean();
            this.minAmount = dis.readDouble();
            this.maxAmount = dis.readDouble();
            this.commission = dis.readDouble();

            // prefixes is not serialised, so it has to be rebuilt here from the decoded text.
            this.prefixes = Operator.splitPrefixes( this.prefixList );
            dis.close();
            bais.close();
            return true;
        }
        catch ( EOFException e )
        {
            return false;
        }
        catch ( IOException e )
        {

            System.out.print( e.toString() );
            return false;

        }
    }

    /**
     * Splits on commas without trimming the pieces. For example, "701,702" gives {"701","702"},
     * "701, 702" gives {"701"," 702"}, and "701," gives {"701",""}. Blank or whitespace-only input
     * returns null.
     */
    private static String[] splitPrefixes( String prefixes )
    {
        if ( prefixes.trim() == null || prefixes.trim().length() == 0 )
        {
            return null;
        }

        Vector vector = new Vector();

        String separator = ",";

        // Each pass keeps the text before the comma, then cuts prefixes down to the remainder
        // after it. The final remainder, or the whole string when there is no comma, is added
        // after the loop.
        for ( int separatorPos = prefixes.indexOf( separator ); separatorPos >= 0;
              separatorPos = ( prefixes = ( prefixes.substring( separatorPos + separator.length() ) ) ).indexOf(
            separator ) )
        {
            vector.addElement( prefixes.substring( 0, separatorPos ) );
        }

        vector.addElement( prefixes );

        String[] result = new String[ vector.size() ];

        if ( vector.size() > 0 )
        {
            for ( int i = vector.size() - 1; i >= 0; i-- )
            {
                result[ i ] = ( String ) vector.elementAt( i );
            }
        }
        return result;
    }

    /**
     * Returns a prefix only when there is exactly one. With none or with several, the caller gets
     * null.
     */
    public final String getSinglePrefix()
    {
        if ( this.prefixes == null || this.prefixes.length != 1 )
        {
            return null;
        }
        return this.prefixes[ 0 ];
    }

}
