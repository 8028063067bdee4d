/*
 * Keeps the application's working state (settings, the chosen operator, payment, message or
 * currency, and cached arrays) in the single static instance, and saves it in MIDP record stores:
 * DBsettings, DBpayments, DBmail, DBcurrency, DBoperator and DBgroup. Most methods open a store
 * into the shared store field, read or write it, then close it. Record encoding helpers work on
 * the current* fields, so a caller sets currentPayment, currentMail or currentOperator before
 * saving or updating. Loaders turn records into objects, add labels to LCDUI lists, and delete
 * records that fail to decode. reloadOperators fills the operators cache that selectOperator
 * searches by number prefix.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordDatabase
{
    /**
     * Shared by every method that uses openStore and closeStore. Only one such store is tracked at
     * a time.
     */
    private RecordStore store;
    /**
     * Created by the static initialiser when the class loads. Code in this class also reaches the
     * shared state through it.
     */
    public static RecordDatabase instance;

    /** operators main table */
    private Operator[] operators;

    public Operator currentOperator;
    public Transaction currentPayment;

    private Group currentGroup;
    private Image cachedImage;
    /**
     * Holds either a mail message or a currency record. setPaymentAmount reads its rate.
     */
    public Message currentMail;

    public Message[] mails;

    public int terminalId;
    public String login;
    public String password;
    public long trafficIn;
    public long trafficOut;
    /**
     * Starts as "-1" until loadSettings replaces it with the stored value.
     */
    public String pin;
    public String mailCount;

    /**
     * Counts the objects loaded by the most recent loadPayments or loadMails. It can be smaller
     * than the array those methods allocate.
     */
    public int recordCount;
    
    
    
    /**
     * Upper limit on records in DBpayments, enforced by savePayment. It is saved and loaded with
     * the settings.
     */
    public int maxSavedPayments;
    public int pageSize;

    public long totalSpent;
    /**
     * Maps each label shown by loadOperators to that operator's code as a string.
     * selectOperatorByName depends on it.
     */
    private Hashtable operatorLookup;

    static
    {
        instance = new RecordDatabase();
    }

    public RecordDatabase()
    {
        this.operators = null;
        this.currentOperator = null;
        this.currentPayment = null;
        this.login = null;
        this.password = null;
        this.pin = "-1";
        this.maxSavedPayments = 100;
        this.pageSize = 100;
        this.mailCount = "0";
        this.totalSpent = 0;
        return;
    }

    /**
     * The unit is chosen from the absolute size, but the signed value is divided. For example,
     * 1536 gives "1.5 kb" and -2048 gives "-2.0 kb". From 1 TB upward no branch matches, so the
     * raw number is shown with an empty unit.
     */
    public final String formatBytes( long size )
    {
        double n = size;
        long s = Math.abs( size );
        String unit = "";
        if ( s < 1024 ) /* 1024 = 1kb */
        {
            unit = "b";
        }
        else if ( s < 1048576 ) /* 1048576 = 1mb */
        {
            n = n / 1024.0;
            unit = "kb";
        }
        else if ( s < 1073741824 ) /* 1073741824 = 1gb */
        {
            n = n / 1048576.0;
            unit = "mb";
        }
        else if ( s < 1099511627776L ) /* 1099511627776 = 1tb */
        {
            n = n / 1073741824.0;
            unit = "gb";
        }
        return new StringBuffer( String.valueOf( roundTwoDecimals( n, 2 ) ) ).append( " " ).append( unit ).toString();
    }

    /**
     * Settings live in record 1 of DBsettings. An empty store returns false so the caller can keep
     * the constructor defaults. Any exception also returns false.
     */
    public final boolean loadSettings()
    {
        try
        {
            openStore( "DBsettings" );
            if ( this.store.getNumRecords() <= 0 )
            {
                closeStore();
                return false;
            }
            settingsFromBytes( this.store.getRecord( 1 ) );
            closeStore();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Errors on close are ignored so that callers can always call this as their last step.
     */
    private void closeStore()
    {
        try
        {
            this.store.closeRecordStore();
        }
        catch ( RecordStoreException recordstoreexception )
        {
        }
    }

    /**
     * Overwrites record 1 when the store already has a record. Otherwise it adds the first record,
     * which RMS numbers 1, so loadSettings finds it at the same id.
     */
    public final void saveSettings()
    {
        try
        {
            openStore( "DBsettings" );
            byte[] settings = settingsToBytes();
            if ( this.store.getNumRecords() > 0 )
            {
                this.store.setRecord( 1, settings, 0, settings.length );
            }
            else
            {
                this.store.addRecord( settings, 0, settings.length );
            }
            closeStore();
        }
        catch ( Exception e )
        {
            e.toString();
        }
        return;
    }

    /**
     * The field order here must match settingsFromBytes. The fixed "-1" string fills the third
     * slot, which the reader skips. A null login or password makes writeUTF throw, and the method
     * then returns null.
     */
    private byte[] settingsToBytes()
    {
        byte[] result = null;

        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;

        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream( byteArrayOutputStream );

        try
        {
            dataOutputStream.writeUTF( this.login );
            dataOutputStream.writeUTF( this.password );
            dataOutputStream.writeUTF( "-1" );
            dataOutputStream.writeUTF( this.mailCount );
            dataOutputStream.writeUTF( this.pin );
            dataOutputStream.writeInt( this.terminalId );
            dataOutputStream.writeInt( this.maxSavedPayments );
            dataOutputStream.writeInt( this.pageSize );
            dataOutputStream.writeLong( this.totalSpent );
            dataOutputStream.writeLong( this.trafficIn );
            dataOutputStream.writeLong( this.trafficOut );

            result = byteArrayOutputStream.toByteArray();
        }
        catch ( Exception exception )
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns false when the data ends early or is malformed. Fields read before the failure keep
     * their new values.
     */
    private boolean settingsFromBytes( byte[] data )
    {
        boolean result = true;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;

        byteArrayInputStream = new ByteArrayInputStream( data );
        dataInputStream = new DataInputStream( byteArrayInputStream );

        try
        {
            this.login = dataInputStream.readUTF();
            this.password = dataInputStream.readUTF();       
            dataInputStream.readUTF(); 
            this.mailCount = dataInputStream.readUTF();
            this.pin = dataInputStream.readUTF();
            this.terminalId = dataInputStream.readInt();
            this.maxSavedPayments = dataInputStream.readInt();
            this.pageSize = dataInputStream.readInt();
            this.totalSpent = dataInputStream.readLong();
            this.trafficIn = dataInputStream.readLong();
            this.trafficOut = dataInputStream.readLong();
        }
        catch ( Exception exception )
        {
            result = false;
        }
        return result;
    }

    /**
     * Sized to the record count by loadPayments. Slots after the last decoded payment stay null,
     * which is why getPaymentIds and markPayments check each entry for null.
     */
    Transaction[] payments;

    /**
     * Decodes each DBpayments record through currentPayment and keeps the payments that decode.
     * Each one is shown as "transactionId  [amountNet]", with an icon chosen by its status.
     * Records that do not decode are deleted. Without a comparator, RMS does not fix the order of
     * the enumeration.
     */
    public final void loadPayments( List mList )
    {
        try
        {
            this.recordCount = 0;
            openStore( "DBpayments" );

            RecordEnumeration re = this.store.enumerateRecords( null, null, true );
            this.payments = new Transaction[ this.store.getNumRecords() ];

            while ( re.hasNextElement() )
            {
                int recordId = re.nextRecordId();
                byte[] data = this.store.getRecord( recordId );

                this.currentPayment = new Transaction();

                if ( paymentFromBytes( data ) )
                {
                    this.currentPayment.recordId = recordId;
                    
                    payments[ this.recordCount ] = this.currentPayment;
                    mList.append( new StringBuffer( this.currentPayment.transactionId ).append( "  [" ).append(
                        this.currentPayment.amountNet ).append( "]" ).toString(), loadIcon( this.currentPayment.status ) );

                    ++this.recordCount;
                }
                else
                {
                    // Deleting while the enumeration is live works because keepUpdated is true, so
                    // the enumeration follows the store's changes.
                    this.store.deleteRecord( recordId );
                }
            }
            this.currentPayment = null;
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Every newly saved payment starts at status 0, which is one of the two statuses that
     * getPaymentIds and markPayments pick up. After the add, the oldest entries are trimmed. For
     * example, with a limit of 100, the 101st record causes one deletion.
     */
    public final void savePayment()
    {
        this.currentPayment.status = 0;

        byte[] paymentBytes = paymentToBytes();

        try
        {
            openStore( "DBpayments" );
            this.store.addRecord( paymentBytes, 0, paymentBytes.length );

            if ( this.store.getNumRecords() > this.maxSavedPayments )
            {
                RecordEnumeration re = this.store.enumerateRecords( null, null, true );
                int needToAlloc = this.store.getNumRecords() - this.maxSavedPayments;

                // Walks backwards from the end of the enumeration's order and deletes until the
                // count is back to maxSavedPayments.
                while ( re.hasPreviousElement() && needToAlloc != 0 )
                {
                    int pnum = re.previousRecordId();

                    this.store.deleteRecord( pnum );

                    needToAlloc--;
                }
            }
            this.currentPayment = null;
            closeStore();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds the current message and records its new id so that updateMail can rewrite it later.
     * Above 50 records, it deletes the surplus while walking forward through the enumeration.
     */
    public final void saveMail()
    {
        byte[] buf = this.currentMail.toMailBytes();

        try
        {
            openStore( "DBmail" );

            int recordId = this.store.addRecord( buf, 0, buf.length );
            this.currentMail.recordId = recordId;

            if ( this.store.getNumRecords() > 50 )
            {
                RecordEnumeration re = this.store.enumerateRecords( null, null, true );
                int needToAlloc = this.store.getNumRecords() - 50;

                while ( re.hasNextElement() && needToAlloc != 0 )
                {
                    int pnum = re.nextRecordId();

                    this.store.deleteRecord( pnum );

                    needToAlloc--;
                }
            }
            closeStore();
        }
        catch ( Exception localException )
        {
        }
    }

    /**
     * Loads DBmail into mails. Each title gets the icon /img/m<flag>.png. Records that fail
     * fromMailBytes are deleted. An icon that cannot be loaded throws into the outer catch, which
     * ends loading early.
     */
    public final void loadMails( List mList )
    {
        try
        {
            this.recordCount = 0;
            openStore( "DBmail" );

            RecordEnumeration re = this.store.enumerateRecords( null, null, true );
            this.mails = new Message[ this.store.getNumRecords() ];

            while ( re.hasNextElement() )
            {
                int recordId = re.nextRecordId();
                byte[] data = this.store.getRecord( recordId );

                this.currentMail = new Message();

                if ( this.currentMail.fromMailBytes( data ) )
                {
                    this.currentMail.recordId = recordId;
                    this.mails[ this.recordCount ] = this.currentMail;
                    this.recordCount++;

                    mList.append( this.currentMail.title, Image.createImage( new StringBuffer( "/img/m" ).append(
                        this.currentMail.flag ).append( ".png" ).toString() ) );
                }
                else
                {
                    this.store.deleteRecord( recordId );
                }
                this.currentMail = null;
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Creates the store if it is missing. A failure is swallowed and leaves store holding its
     * previous value, or null, for the calls that follow.
     */
    private void openStore( String name )
    {
        try
        {
            this.store = RecordStore.openRecordStore( name, true );
        }
        catch ( RecordStoreException recordstoreexception )
        {
        }
    }

    /**
     * Lists every currency record on the form as "title:" followed by its rate. currentMail serves
     * only as a scratch decoder here and is cleared after each record.
     */
    public final void showCurrencies( Form form )
    {
        byte[] data;
        try
        {
            openStore( "DBcurrency" );
            RecordEnumeration re = this.store.enumerateRecords( null, null, true );
            while ( re.hasNextElement() )
            {
                data = re.nextRecord();
                this.currentMail = new Message();
                this.currentMail.fromCurrencyBytes( data );
                form.append( new StringItem( new StringBuffer().append( this.currentMail.title ).append( ":" ).toString(), String
                                                   .valueOf( this.currentMail.rate ) ) );
                this.currentMail = null;
            }
            closeStore();
        }
        catch ( RecordStoreException recordstoreexception )
        {
        }
    }

    /**
     * The caller fills currentMail with a currency before calling. The method adds it as a new
     * record and then clears currentMail.
     */
    public final boolean saveCurrency()
    {
        openStore( "DBcurrency" );
        byte[] box = this.currentMail.toCurrencyBytes();
        try
        {
            this.store.addRecord( box, 0, box.length );
        }
        catch ( Exception e )
        {
        }
        this.currentMail = null;
        closeStore();
        return true;
    }

    /**
     * Deletes the store only when a store with exactly that name is listed. listRecordStores
     * returns null when the suite has no stores, and that case is skipped.
     */
    public static void deleteStore( String name )
    {
        String[] stores;
        if ( ( stores = RecordStore.listRecordStores()) != null )
        {
            int i = stores.length - 1;
            while ( i >= 0 )
            {
                if ( stores[ i ].equals( name ) )
                {
                    try
                    {
                        RecordStore.deleteRecordStore( name );
                    }
                    catch ( RecordStoreException recordstoreexception )
                    {
                    }
                }
                i--;
            }
        }
        return;
    }

    /**
     * Shows operators accepted by OperatorSelectionFilter for groupCode, in OperatorComparator
     * order, reading from the last element backwards. Each label is the name, followed by "
     * (prefixList)" when the list is not empty; for example, name "Alpha" with prefixes "701,702"
     * becomes "Alpha (701,702)". The same label is the key in operatorLookup, so a label chosen
     * from the list can be mapped back to its code.
     */
    public final boolean loadOperators( List list, int groupCode )
    {
        try
        {
            // Uses a local store handle, so the shared store field is left untouched.
            RecordStore recordStore = RecordStore.openRecordStore( "DBoperator", true );

            RecordEnumeration enumeration = recordStore.enumerateRecords( new OperatorSelectionFilter( this, groupCode ), new OperatorComparator( this ), true );

            operatorLookup = new Hashtable();

            while ( enumeration.hasPreviousElement() )
            {
                int id = enumeration.previousRecordId();
                byte[] data = recordStore.getRecord( id );
                Operator currentOperator = new Operator();
                if ( currentOperator.fromBytes( data ) )
                {
                    // Two operators with the same label share one key, and the one read later
                    // replaces the earlier code.
                    operatorLookup.put( new StringBuffer().append( currentOperator.name ).append(
                        currentOperator.prefixList.length() > 0 ? new StringBuffer( " (" ).append(
                            currentOperator.prefixList ).append( ")" ).toString() : "" ).toString(), String
                                                                                                             .valueOf(
                                currentOperator.code ) );

                    currentOperator.recordId = id;

                    list.append( new StringBuffer().append( currentOperator.name ).append(
                        currentOperator.prefixList.length() > 0 ? new StringBuffer( " (" ).append(
                            currentOperator.prefixList ).append( ")" ).toString() : "" ).toString(), null );
                }
                else
                {
                    recordStore.deleteRecord( id );
                }
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * When an operator is selected, decodes each currency record that CurrencyFilter accepts into
     * a new currentMail. The last one decoded is kept and supplies the rate for setPaymentAmount.
     * If none match, currentMail keeps its previous value. With no operator selected, the currency
     * is cleared.
     */
    public final void reloadCurrencies()
    {
        if ( this.currentOperator != null )
        {
            try
            {
                openStore( "DBcurrency" );
                RecordEnumeration re = this.store
                                           .enumerateRecords( new CurrencyFilter( this ), null, true );

                while ( re.hasNextElement() )
                {
                    byte[] data = re.nextRecord();
                    this.currentMail = new Message();
                    this.currentMail.fromCurrencyBytes( data );
                }
                closeStore();
            }
            catch ( Exception e )
            {
                System.out.print( e.toString() );
            }
        }
        else
        {
            this.currentMail = null;
        }
    }

    /**
     * Lists groups in GroupComparator order. When withQuickPayment is false, the group with code 0
     * is left out. Records that do not decode are deleted.
     */
    public final void loadGroups( List list, boolean withQuickPayment )
    {
        try
        {
            openStore( "DBgroup" );
            RecordEnumeration re = this.store.enumerateRecords( null, new GroupComparator( this ), true );

            while ( re.hasNextElement() )
            {
                int recordId = re.nextRecordId();
                byte[] data = this.store.getRecord( recordId );
                this.currentGroup = new Group();

                if ( this.currentGroup.fromBytes( data ) )
                {
                    if ( withQuickPayment )
                    {
                        list.append( this.currentGroup.name, null );
                    }
                    else
                    {
                        if ( this.currentGroup.code != 0 )
                        {
                            list.append( this.currentGroup.name, null );
                        }
                    }
                }
                else
                {
                    this.store.deleteRecord( recordId );
                }
                this.currentGroup = null;
            }
            closeStore();
        }
        catch ( RecordStoreException e )
        {
        }
    }

    /**
     * c must be a decimal integer string. Otherwise parseInt throws before the try block, and the
     * exception leaves this method.
     */
    public final void addGroup( String n, String c )
    {
        openStore( "DBgroup" );

        Group g = new Group();

        g.name = n;
        g.code = Integer.parseInt( c );

        byte[] data = g.toBytes();

        try
        {
            this.store.addRecord( data, 0, data.length );
        }
        catch ( Exception localException )
        {
        }
        this.currentGroup = null;
        closeStore();
    }

    /**
     * Joins with commas the paymentIds of loaded payments whose status is 0 or 3. For example, ids
     * A, B, C with statuses 0, 1, 3 give "A,C". Returns null when no payment qualifies or nothing
     * is loaded.
     */
    public final String getPaymentIds()
    {
        String ids = null;

        if ( ( this.payments == null ) || ( this.payments.length <= 0 ) )
        {
            return ids;
        }

        for ( int i = 0; i < this.payments.length; i++ )
        {
            if ( this.payments[ i ] != null && ( ( this.payments[ i ].status == 0 ) || ( this.payments[ i ].status == 3 ) ) )
            {
                if ( ids == null )
                {
                    ids = this.payments[ i ].paymentId;
                }
                else
                {
                    ids = new StringBuffer( ids ).append( "," ).append( this.payments[ i ].paymentId ).toString();
                }
            }
        }
        return ids;
    }

    /**
     * Rewrites the record at currentPayment.recordId with the current fields, so currentPayment
     * must come from loadPayments, which sets that id.
     */
    public final void updatePayment()
    {
        try
        {
            openStore( "DBpayments" );
            byte[] data = paymentToBytes();

            this.store.setRecord( this.currentPayment.recordId, data, 0, data.length );
            closeStore();
        }
        catch ( RecordStoreException localRecordStoreException )
        {
        }
    }

    public final void updateMail()
    {
        try
        {
            openStore( "DBmail" );

            // The message is encoded twice: once for the bytes and once for their length.
            this.store.setRecord( this.currentMail.recordId, this.currentMail.toMailBytes(), 0, this.currentMail.toMailBytes().length );

            closeStore();
        }
        catch ( RecordStoreException localRecordStoreException )
        {
        }
    }

    /**
     * Rebuilds the operators cache from the records accepted by OperatorRecordFilter, reading from
     * the last element backwards. Records that do not decode are skipped, not deleted.
     * currentOperator is used as a scratch object and ends as null.
     */
    public final void reloadOperators()
    {
        try
        {
            this.operators = null;

            openStore( "DBoperator" );
            RecordEnumeration enumeration = this.store.enumerateRecords( new OperatorRecordFilter( this ), null, true );

            this.operators = new Operator[ ( enumeration.numRecords() ) ];

            int i = 0;
            while ( enumeration.hasPreviousElement() )
            {
                int id = enumeration.previousRecordId();
                byte[] data = this.store.getRecord( id );

                this.currentOperator = new Operator();

                if ( this.currentOperator.fromBytes( data ) )
                {
                    this.operators[ i ] = this.currentOperator;
                    i++;
                }
            }

            this.currentOperator = null;
            closeStore();
        }

        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public final void insertOperator()
    {
        try
        {
            openStore( "DBoperator" );

            byte[] data = this.currentOperator.toBytes();

            this.store.addRecord( data, 0, data.length );

            closeStore();
        }

        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * currentOperator.recordId must already point at its record. selectOperatorByName and
     * applyCommissionToOperators set it before calling.
     */
    public final void updateOperator()
    {
        try
        {
            openStore( "DBoperator" );

            byte[] data = this.currentOperator.toBytes();

            this.store.setRecord( this.currentOperator.recordId, data, 0, data.length );

            closeStore();
        }

        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Changes the selection only when no operator is chosen yet or the number is shorter than 4
     * characters. It then chooses the operator whose prefix is the longest match with the start of
     * mobile. For example, prefixes "70" and "701" with mobile "7011234" select the "701"
     * operator. A tie in length keeps the match found first, scanning from the last array index.
     * No match sets the selection to null. operators must already be loaded by reloadOperators.
     */
    public final void selectOperator( String mobile )
    {
        if ( this.currentOperator == null || mobile.length() < 4 )
        {
            Operator operator = null;
            String longestPrefix = null;

            int i = operators.length - 1;
            while ( i >= 0 )
            {
                if ( mobile == null )
                {
                    break;
                }

                // Null slots and operators without prefixes start j at -1, so the inner loop is
                // skipped for them.
                for ( int j = operators[ i ] == null || operators[ i ].prefixes == null ? -1 : operators[ i ].prefixes.length - 1; j >= 0; j-- )
                {

                    String prefix = operators[ i ].prefixes[ j ];

                    if ( mobile.startsWith( prefix ) )
                    {
                        if ( longestPrefix != null )
                        {
                            operator = prefix.length() > longestPrefix.length() ? operators[ i ] : operator;
                            longestPrefix = prefix.length() > longestPrefix.length() ? prefix : longestPrefix;
                        }
                        else
                        {
                            operator = operators[ i ];
                            longestPrefix = prefix;
                        }
                    }
                }

                i--;
            }
            if ( this.currentOperator != operator )
            {
                this.currentOperator = operator;
            }
            return;
        }
    }

    /**
     * Sets commission to the parsed value on every operator record that OperatorRateFilter accepts
     * for groupCode, then saves each one through updateOperator. keepUpdated is false, so these
     * rewrites do not change the enumeration while it is being walked.
     */
    public final void applyCommissionToOperators( String commission, int groupCode )
    {
        try
        {
            this.currentOperator = null;

            this.store = RecordStore.openRecordStore( "DBoperator", true );

            RecordEnumeration enumeration = this.store.enumerateRecords( new OperatorRateFilter( this, groupCode ), null, false );

            while ( enumeration.hasPreviousElement() )
            {
                int id = enumeration.previousRecordId();
                byte[] data = this.store.getRecord( id );
                this.currentOperator = null;
                this.currentOperator = new Operator();

                if ( this.currentOperator.fromBytes( data ) )
                {
                    this.currentOperator.recordId = id;
                    System.out.print( new StringBuffer().append( this.currentOperator.code )
                            .append( "\n" )
                            .toString() );
                    this.currentOperator.commission = Double.parseDouble( commission );
                    updateOperator();
                }
                else
                {
                    this.store.deleteRecord( id );
                }
            }
            this.store.closeRecordStore();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        finally
        {
            // Runs even after an error, so the operators cache always reflects the store
            // afterwards. It also leaves currentOperator null.
            reloadOperators();
        }
    }

    /**
     * statuses maps a paymentId to text whose first character is the new status digit and whose
     * remainder becomes errorText. For example, "2late" gives status 2 and errorText "late".
     * Payments with status 0 or 3 that are missing from the map become status 1. Matched keys are
     * removed, so only ids that matched no payment remain in the map. payments must already be
     * loaded.
     */
    public final void markPayments( Hashtable statuses )
    {
        for ( int i = 0; i < this.payments.length; i++ )
        {
            // Assigned to currentPayment because updatePayment encodes and saves from that field.
            this.currentPayment = this.payments[ i ];

            if ( this.currentPayment != null && ( ( this.currentPayment.status == 0 ) || ( this.currentPayment.status == 3 ) ) )
            {
                Object value = statuses.get( this.currentPayment.paymentId );
                if ( value != null )
                {
                    this.currentPayment.status = Integer.parseInt( value.toString().substring( 0, 1 ));
                    this.currentPayment.errorText = value.toString().substring( 1 );
                    statuses.remove( this.currentPayment.paymentId );
                    
                    updatePayment();
                }
                else
                {
                    this.currentPayment.status = 1;
                    updatePayment();
                }
            }
        }

        this.currentPayment = null;
    }

    /**
     * Rounds half up to two places by scaling by 100. For example, 12.3456 becomes 1234.56, then
     * 1235.06, then 1235, giving 12.35. The int cast limits results to about 21474836.47.
     */
    private static double roundTwoDecimals( double d, int decimals )
    {
        double multiplyer = 100.0;
        int intd = ( int ) ( d * multiplyer + 0.5 ); // here's the round bit
        d = ( double ) intd / multiplyer; //here's the casting bit
        return d;
    }

    /**
     * Rounds the same way, then returns the text of the result, so 5 becomes "5.0".
     */
    public static String formatRounded( double d, int decimals )
    {
        double multiplyer = 100.0;
        int intd = ( int ) ( d * multiplyer + 0.5 ); // here's the round bit
        d = ( double ) intd / multiplyer; //here's the casting bit

        return String.valueOf( d );
    }

    /**
     * The net amount is the amount minus the commission percentage. For example, 200 at 2.5% gives
     * 195.0, and a currency rate of 65 then gives 3.0. Without an operator, or with a commission
     * of zero or less, the net amount equals the amount. currency is 0 when no currency is loaded.
     * currentPayment must not be null.
     */
    public final void setPaymentAmount( double amount )
    {
        if ( ( RecordDatabase.instance.currentOperator != null )
                 && ( this.currentOperator.commission > 0.0D ) )
        {
            this.currentPayment.amount = amount;
            this.currentPayment.amountNet = roundTwoDecimals( amount - ( amount * this.currentOperator.commission / 100.0 ), 2 );
            this.currentPayment.currency = this.currentMail == null ? 0 : roundTwoDecimals( this.currentPayment.amountNet / this.currentMail.rate, 2 );
        }
        else
        {
            this.currentPayment.amount = amount;
            this.currentPayment.amountNet = amount;

            if ( this.currentMail != null )
            {
                this.currentPayment.currency = roundTwoDecimals( this.currentPayment.amountNet / this.currentMail.rate, 2 );
            }
            else
            {
                this.currentPayment.currency = 0;
            }
        }
    }

    final void selectOperatorByName( String name )
    {
        // name must be a label from the most recent loadOperators call. Otherwise the lookup
        // returns null and toString throws outside the try.
        String code = this.operatorLookup.get( name ).toString();

        try
        {
            RecordStore recordStore = RecordStore.openRecordStore( "DBoperator", true );
            RecordEnumeration enumeration = recordStore.enumerateRecords( new OperatorKeyFilter( this, code ), null, true );
            // Each record that OperatorKeyFilter accepts becomes currentOperator, together with
            // its id, and the currencies are reloaded for it. With several matches, the last one
            // read wins.
            while ( enumeration.hasPreviousElement() )
            {
                int id = enumeration.previousRecordId();
                byte[] data = recordStore.getRecord( id );

                this.currentOperator = new Operator();
                this.currentOperator.fromBytes( data );
                this.currentOperator.recordId = id;
                
                RecordDatabase.instance.reloadCurrencies();
            }
            recordStore.closeRecordStore();
        }
        catch ( Exception e )
        {
            System.out.print( e.toString() );
        }
    }

    /**
     * Encodes currentPayment in the order that paymentFromBytes reads. A null string field makes
     * writeUTF throw, and the method then returns null.
     */
    private byte[] paymentToBytes()
    {
        byte[] result = null;

        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream;

        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream( byteArrayOutputStream );

        try
        {
            dataOutputStream.writeInt( this.currentPayment.serviceId );
            dataOutputStream.writeInt( this.currentPayment.status );
            dataOutputStream.writeUTF( this.currentPayment.account );
            dataOutputStream.writeUTF( this.currentPayment.paymentId );
            dataOutputStream.writeUTF( this.currentPayment.transactionId );
            dataOutputStream.writeUTF( this.currentPayment.errorText );
            dataOutputStream.writeUTF( this.currentPayment.date );
            dataOutputStream.writeDouble( this.currentPayment.amount );
            dataOutputStream.writeDouble( this.currentPayment.amountNet );
            dataOutputStream.writeDouble( this.currentPayment.currency );

            result = byteArrayOutputStream.toByteArray();
        }
        catch ( Exception localException )
        {
        }
        return result;
    }

    /**
     * Decodes into the existing currentPayment. If it returns false, the fields read so far are
     * already changed, and loadPayments discards that object.
     */
    private boolean paymentFromBytes( byte[] bytes )
    {
        boolean result = true;
        ByteArrayInputStream inMS = null;
        DataInputStream inDS = null;

        inMS = new ByteArrayInputStream( bytes );
        inDS = new DataInputStream( inMS );

        try
        {
            this.currentPayment.serviceId = inDS.readInt();
            this.currentPayment.status = inDS.readInt();
            this.currentPayment.account = inDS.readUTF();
            this.currentPayment.paymentId = inDS.readUTF();
            this.currentPayment.transactionId = inDS.readUTF();
            this.currentPayment.errorText = inDS.readUTF();
            this.currentPayment.date = inDS.readUTF();
            this.currentPayment.amount = inDS.readDouble();
            this.currentPayment.amountNet = inDS.readDouble();
            this.currentPayment.currency = inDS.readDouble();
        }
        catch ( Exception exception )
        {
            result = false;
        }
        return result;
    }

    /**
     * Loads /img/<id>.png. If loading fails, it returns the image cached by an earlier call, or
     * null.
     */
    public final Image loadIcon( int id )
    {
        try
        {
            this.cachedImage = Image.createImage( new StringBuffer( "/img/" ).append( id ).append( ".png" ).toString() );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return this.cachedImage;
    }

    /**
     * Writes the settings to record 1 the same way saveSettings does, adding the first record when
     * the store is empty.
     */
    final void flushSettings()
    {
        try
        {
            openStore( "DBsettings" );
            byte[] settings = settingsToBytes();
            if ( this.store.getNumRecords() > 0 )
            {
                this.store.setRecord( 1, settings, 0, settings.length );
            }
            else
            {
                this.store.addRecord( settings, 0, settings.length );
            }
            closeStore();
        }
        catch ( Exception e )
        {
            e.toString();
        }
        return;
    }
}
