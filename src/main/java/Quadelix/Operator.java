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
    public boolean blocked;
    public String label;
    public String prefixList;
    public String[] prefixes;
    public double discountPercent;
    public int priority;
    public int networkCode;
    public String name;
    public boolean active;
    public boolean preferred;
    public int simType;
    public int regionCode;
    public int serviceLevel;
    public int planCode;
    public int flags;

    public int recordId = -1;

    public Operator()
    {
        discountPercent = 0;
    }

    public final byte[] toBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeInt( this.priority );
            dos.writeInt( this.networkCode );
            dos.writeInt( this.regionCode );
            dos.writeInt( this.simType );
            dos.writeInt( this.serviceLevel );
            dos.writeInt( this.planCode );
            dos.writeInt( this.flags );
            dos.writeUTF( this.name );
            dos.writeUTF( this.prefixList );
            dos.writeUTF( this.label );
            dos.writeBoolean( this.active );
            dos.writeBoolean( this.preferred );
            dos.writeBoolean( this.blocked );
            dos.writeDouble( this.minAmount );
            dos.writeDouble( this.maxAmount );
            dos.writeDouble( this.discountPercent );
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

    public final boolean fromBytes( byte[] bytes )
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        DataInputStream dis = new DataInputStream( bais );

        try
        {
            this.priority = dis.readInt();
            this.networkCode = dis.readInt();
            this.regionCode = dis.readInt();
            this.simType = dis.readInt();
            this.serviceLevel = dis.readInt();
            this.planCode = dis.readInt();
            this.flags = dis.readInt();
            this.name = dis.readUTF();
            this.prefixList = dis.readUTF();
            this.label = dis.readUTF();
            this.active = dis.readBoolean();
            this.preferred = dis.readBoolean();
            this.blocked = dis.readBoolean();
            this.minAmount = dis.readDouble();
            this.maxAmount = dis.readDouble();
            this.discountPercent = dis.readDouble();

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

    private static String[] splitPrefixes( String prefixes )
    {
        if ( prefixes.trim() == null || prefixes.trim().length() == 0 )
        {
            return null;
        }

        Vector vector = new Vector();

        String separator = ",";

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

    public final String getSinglePrefix()
    {
        if ( this.prefixes == null || this.prefixes.length != 1 )
        {
            return null;
        }
        return this.prefixes[ 0 ];
    }

}
