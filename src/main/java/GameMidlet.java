import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet implements CommandListener
{
    public GameCanvas screen;
    public Display display;

    /** Name of the main "save game" record store */

    public final String saveStoreName = "savegame";

    /** Name of the auto-save record store */

    public final String autoSaveStoreName = "autosave";


    // ---- Resource access declarations ----

    // loadPage( <kind>, <page> ) reads a page's data into this.pageBuffers[<kind>].

    /** The storage used by the loadPage() method */
    public final byte[][] pageBuffers = new byte[3][];

    /** # of bytes in each page's buffer */
    public final int[] pageLengths = new int[3];

    /** # of pages of each kind */
    public final short[] pageCounts = new short[3];

    /** offsets of the pages inside the page files */
    public final short[][] pageOffsets = new short[3][];

    /** page indices at which each page file starts */
    public final short[][] pageBoundaries = new short[3][];


    /** Resource file name prefixes, one per kind: 0 story text, 1 pictures */
    public final String[] resourcePrefixes = new String[] { "text", "pics" };


    // ---- Dialog declarations ----

    public Command okCommand = new Command( "OK",     Command.OK,     1 );
    public Command sendCommand = new Command( "Send",  Command.OK, 1 );
    public Command cancelCommand = new Command( "Cancel", Command.BACK, 2 );


    // ---- Main ----

    byte[][] savedBytes;

    public void startApp()
    {
        System.gc();

        // A non-null display means startApp already ran once. Resuming after pauseApp must not
        // create a second canvas or game thread.
        if ( this.display != null )
            return;

        this.screen = new GameCanvas( this );
        this.savedBytes = this.screen.gameStateArrays;

        this.display = Display.getDisplay( this );
        this.display.setCurrent( this.screen );

        System.gc();

        this.screen.loadResources();
        System.gc();
        this.gameThread = new Thread( this.screen );
        this.gameThread.start();

    }

    public void pauseApp()
    {
        this.notifyPaused();
    }


    public void destroyApp( boolean unconditional )
    {
        this.gameThread = null;
        this.screen = null;
        System.gc();
        this.notifyDestroyed();
    }


    public Thread gameThread;

    /**
     * Runs on the UI thread. It records the command and wakes the thread blocked in waitForInput,
     * and both methods sync on this MIDlet.
     */
    public synchronized void commandAction( Command aCommand, Displayable screen )
    {
        this.pressedCommand = aCommand;
        this.notify();
    }

    Command pressedCommand;

    public synchronized void waitForInput()
    {
        try
        {
            // Blocks until commandAction calls notify. An interrupt simply returns, with
            // pressedCommand unchanged.
            this.wait();
        }
        catch ( Exception ex )
        {
        }
    }

    void writeRecordStore( String name, byte[] data )
    {
        // The store is deleted first, so it always holds at most the one record added here.
        clearRecordStore( name );
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore( name, true );
            store.addRecord( data, 0, data.length );
        }
        catch ( Exception ex )
        {
            // showError waits for input, so a failed save blocks the calling thread until a
            // command arrives.
            showError( ex.toString() );
        }

        try { store.closeRecordStore(); }
        catch ( Exception ex ) { }
    }

    byte[] readRecordStore( String name )
    {
        byte[] data = null;
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        try
        {
            // No store means null is returned. Only the first enumerated record is read, matching
            // the single record writeRecordStore keeps.
            store = RecordStore.openRecordStore( name, false );
            enumeration = store.enumerateRecords( null, null, false );
            data = store.getRecord( enumeration.nextRecordId() );
        }
        catch ( Exception ex ) { }

        if ( enumeration != null )
            enumeration.destroy();

        try { store.closeRecordStore(); }
        catch ( Exception ex ) { }

        return data;
    }

    void clearRecordStore( String name )
    {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        // Delete all the records

        try
        {
            store = RecordStore.openRecordStore( name, false );
            enumeration = store.enumerateRecords( null, null, false );

            while ( enumeration.hasNextElement() )
                store.deleteRecord( enumeration.nextRecordId() );
        }
        catch ( Exception ex ) { }

        if ( enumeration != null )
            enumeration.destroy();

        try { store.closeRecordStore(); }
        catch ( Exception ex ) { }


        // Delete the actual store

        try { RecordStore.deleteRecordStore( name ); }
        catch ( Exception ex ) { }
    }


    /**
     * Characters whose charToCode byte is negative (255, the space code) are dropped. If none
     * remain, null is returned rather than an empty array.
     */
    public byte[] encodeString( String aString )
    {
        // Scan through the string, to get the length
        int length = 0;

        // The first pass only counts codes, so the result array can be allocated at its exact
        // size.
        for ( int charPos = 0; charPos < aString.length(); charPos++ )
            if ( (byte)this.screen.charToCode( aString.charAt( charPos ) ) >= 0 )
                length++;

        if ( length > 0 )
        {
            int pos = 0;
            byte[] result = new byte[ length ];

            // Keep only the characters that can be encoded
            for ( int charPos = 0; charPos < aString.length(); charPos++ )
            {
                byte code = (byte)this.screen.charToCode( aString.charAt( charPos ) );

                if ( code >= 0 )
                    result[ pos++ ] = code;
            }

            return result;
        }

        return null;
    }

    byte[] promptName()
    {
        byte[] result = null;
        boolean sendData;

        // Names are limited to 12 characters, which also limits the encoded result to at most 12
        // bytes.
        TextBox textbox = new TextBox( "Name", "", 12, TextField.EMAILADDR );
        textbox.setCommandListener( this );

        textbox.addCommand( this.okCommand );
        textbox.addCommand( this.cancelCommand );

        this.display.setCurrent( textbox );

        // Wait until the user cancels or confirms a name that can be encoded
        do
        {
            this.waitForInput();
            sendData = ( this.pressedCommand == this.okCommand );
            result = this.encodeString( textbox.getString() );
        }
        while ( sendData && result == null );

        this.display.setCurrent( this.screen );
        return sendData ? result : null;
    }

    void clearAllStores()
    {
        clearRecordStore( this.saveStoreName );
        clearRecordStore( this.autoSaveStoreName );
    }

    boolean loadAutoSave()
    {
        byte[] data = readRecordStore( this.autoSaveStoreName );

        if ( data != null )
        {
            // The canvas is reset before loading, so no state from the current game mixes into the
            // loaded one.
            this.screen.initState();
            this.screen.loadState( data, 0, false );
            return true;
        }

        return false;
    }

    public int recordSize;

    void saveSlot( int slot )
    {
        byte[] slotArray = readRecordStore( this.saveStoreName );

        if ( slotArray == null )
        {
            slotArray = new byte[ this.slotCount * this.recordSize ];
        }

        // Get state and date
        byte[] autoSaveArray = readRecordStore( this.autoSaveStoreName );
        long curTimeMillis = System.currentTimeMillis();

        // The auto-save record starts with the 2-byte event and the 8-byte seed, then the name,
        // whose length sits in byte 10 and which is skipped along with that byte and the character
        // index. For example, if byte 10 holds 5, the state starts at offset 10 + 2 + 5 = 17.
        int offsetWithinAutosave = 2 + 8; // 2-byte event, 8-byte seed
        offsetWithinAutosave += 2 + autoSaveArray [ 2 + 8 ]; // Skip the length-prefixed block

        // Only the state after the skipped block is copied, so a slot holds the event, the save
        // time and the state, but not the block.
        int stateLength = autoSaveArray.length - offsetWithinAutosave;


        // Copy the 2-byte event
        int offsetWithinSaveSlot = slot * this.recordSize;
        System.arraycopy( autoSaveArray, 0, slotArray, offsetWithinSaveSlot, 2 );

        // Write date (big-endian, bytes 2 to 9)
        for ( int i = 0; i < 8; i++ )
        {
            // Fills the date from byte 9 back to byte 2, lowest byte first, giving big-endian
            // order. A time of 0x0102 puts 0x02 at byte 9 and 0x01 at byte 8.
            slotArray [ offsetWithinSaveSlot + 9 - i ] = (byte)curTimeMillis;
            curTimeMillis >>= 8;
        }

        // The whole slot array is rewritten, so every other slot is kept as it was read.
        System.arraycopy( autoSaveArray, offsetWithinAutosave, slotArray, offsetWithinSaveSlot + 10, stateLength );

        // Write data
        writeRecordStore( this.saveStoreName, slotArray );
        autoSaveArray = null;
        System.gc();

    }

    /** Number of save slots */
    public int slotCount;

    /** Save timestamps used for sorting the possibly-empty slots */
    long[] slotScores;

    /** Slot indices ordered by timestamp, newest first */
    byte[] slotOrder;

    boolean loadTopSlot()
    {
        if ( this.slotScores == null )
            this.slotScores = new long[ this.slotCount ];

        if ( this.slotOrder == null )
            this.slotOrder = new byte[ this.slotCount ];

        try
        {
            byte[] slotArray = readRecordStore( this.saveStoreName );

            // With no save store yet, all slots read as zeros. Empty slots then get timestamp 0
            // and sort after every real save.
            if ( slotArray == null )
                slotArray = new byte[ this.slotCount * this.recordSize ];

            // Find the order of the saved slots, based on the record's timestamp

            for ( int i = 0, offset = 0; i < this.slotCount; i++, offset += this.recordSize )
            {
                long score = 0;

                // Get the 8-byte timestamp stored in bytes [ 2, 9 ]
                for ( int j = 2; j < 10; j++ )
                    score = ( score << 8 ) | ( slotArray[ offset + j ] & 0xff );

                this.slotOrder[ i ] = (byte)i;
                this.slotScores[ i ] = score;
            }

            // Sort (selection sort, descending)

            for ( int rootPos = 0; rootPos < this.slotCount; rootPos++ )
            {
                int maxIndex = rootPos;

                for ( int i = rootPos + 1; i < this.slotCount; i++ )
                    if ( this.slotScores[ i ] > this.slotScores[ maxIndex ] )
                        maxIndex = i;

                if ( maxIndex != rootPos )
                {
                    byte tmpSlotIndex = this.slotOrder[ rootPos ];
                    this.slotOrder[ rootPos ] = this.slotOrder[ maxIndex ];
                    this.slotOrder[ maxIndex ] = tmpSlotIndex;
                    long tmpSlotScore = this.slotScores[ rootPos ];
                    this.slotScores[ rootPos ] = this.slotScores[ maxIndex ];
                    this.slotScores[ maxIndex ] = tmpSlotScore;
                }
            }

            // Let the player choose a slot, then load it
            int slot = this.screen.runMenu( 14, -1, this.slotCount, true );

            if ( slot >= 0 )
            {
                this.screen.loadState( slotArray, this.slotOrder[ slot ] * this.recordSize, true );

                return true;
            }
        }
        catch ( Exception ex )
        {
        }

        return false;
    }


    // ---- String/bitmap resource access ----

    /**
    * Returns the byte offset of the indicated page within its page file
    * @param kind page kind: 0 story text, 1 pictures, 2 script
    * @param page page index, >= 0
    */
    public int getPageOffset( int kind, int page )
    {
        if ( page > 0 )
        {
            // A page begins where the previous page ends, because pageOffsets holds end
            // offsets. If pageOffsets is {100, 250}, page 1 starts at byte 100.
            int result = this.pageOffsets[ kind ][ page - 1];

            // A page that begins a new page file starts at byte 0 of that file instead.
            for ( int i = 0; i < this.pageBoundaries[ kind ].length; i++ )
                if ( this.pageBoundaries[ kind ][ i ] == page )
                    result = 0;

            return result;
        }
        else
            return 0;
    }


    /**
    * Reads the specified page into the internal buffer.
    * @param kind page kind, corresponding to the file name prefixes
    * @param page page index, >= 0
    * @return true if read succeeded
    */
    boolean loadPage( int kind, int page )
    {
        System.gc();

        int file = 0;

        // Counts the boundaries at or below the page, minus one. With boundaries {0, 10}, page
        // 12 is in file 1 and page 3 is in file 0.
        while ( file < this.pageBoundaries[ kind ].length && page >= this.pageBoundaries[ kind ][ file ] )
            file++;

        file--;

        int pageOffset = this.getPageOffset( kind, page );

        // Open file "/<prefix><file>.dat"
        DataInputStream input = null;
        String fileTail = this.resourcePrefixes[ kind ] + file;
        String fullName = "/" + fileTail + ".dat";
        InputStream stream = this.getClass().getResourceAsStream( fullName );

        if ( stream == null )
        {
            this.showError( fileTail + " could not be opened. Program will be terminated." );
            // destroyApp clears the game thread and screen reference and notifies the platform.
            // The read below then fails and returns false.
            this.destroyApp( false );
        }
        else
            input = new DataInputStream( stream );

        // Seek to the page
        try
        {
            input.skipBytes( pageOffset );

            // Load the corresponding number of bytes
            this.pageLengths[ kind ] = (short)( this.pageOffsets[ kind ][ page ] - pageOffset );
            input.readFully( this.pageBuffers[ kind ], 0, this.pageLengths[ kind ] );
            input.close();
            input = null;
        }
        catch ( Exception ex )
        {
            return false;
        }

        System.gc();
        // A zero-length page is reported as a failed read.
        return this.pageLengths[ kind ] != 0;
    }


    // ---- Error reporting ----

    void showError( String errorMessage )
    {
        Alert alert = new Alert( "Error", errorMessage, null, null );
        alert.setTimeout( Alert.FOREVER );
        // The alert stays up until dismissed, and the screen is shown again afterwards. The caller
        // is blocked until a command arrives.
        this.display.setCurrent( alert, this.screen );
        this.waitForInput();
    }
}
