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

    // loadPage( <lang>, <screen> ) reads a screen's data into this.pageBuffers[<lang>].

    /** The storage used by the loadPage() method */
    public final byte[][] pageBuffers = new byte[3][];

    /** # of bytes in each page's buffer */
    public final int[] pageLengths = new int[3];

    /** # of screens for each language */
    public final short[] pageCounts = new short[3];

    /** offsets of the screens inside the page files */
    public final short[][] pageOffsets = new short[3][];

    /** screen indices at which each page file starts */
    public final short[][] pageBoundaries = new short[3][];


    /** String resource file name prefixes, one per "language" */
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

        // The auto-save record starts with a 2-byte header and an 8-byte date, then a block whose
        // length sits in byte 10 and is skipped along with 2 more bytes. For example, if byte 10
        // holds 5, the state starts at offset 10 + 2 + 5 = 17.
        int offsetWithinAutosave = 2 + 8; // 2-byte header, 8-byte date
        offsetWithinAutosave += 2 + autoSaveArray [ 2 + 8 ]; // Skip the length-prefixed block

        // Only the state after the skipped block is copied, so a slot holds the header, the save
        // time and the state, but not the block.
        int stateLength = autoSaveArray.length - offsetWithinAutosave;


        // Copy the 2-byte header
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
    * Returns the byte offset of the indicated screen within its page file
    * @param language front end "language"
    * @param screen front end screen, >= 0
    */
    public int getPageOffset( int language, int screen )
    {
        if ( screen > 0 )
        {
            // A screen begins where the previous screen ends, because pageOffsets holds end
            // offsets. If pageOffsets is {100, 250}, screen 1 starts at byte 100.
            int result = this.pageOffsets[ language ][ screen - 1];

            // A screen that begins a new page file starts at byte 0 of that file instead.
            for ( int i = 0; i < this.pageBoundaries[ language ].length; i++ )
                if ( this.pageBoundaries[ language ][ i ] == screen )
                    result = 0;

            return result;
        }
        else
            return 0;
    }


    /**
    * Reads the specified screen text into the internal buffer.
    * @param language front end "language", corresponding to the file name prefixes
    * @param screen screen index, >= 0
    * @return true if read succeeded
    */
    boolean loadPage( int language, int screen )
    {
        System.gc();

        int file = 0;

        // Counts the boundaries at or below the screen, minus one. With boundaries {0, 10}, screen
        // 12 is in file 1 and screen 3 is in file 0.
        while ( file < this.pageBoundaries[ language ].length && screen >= this.pageBoundaries[ language ][ file ] )
            file++;

        file--;

        int screenOffset = this.getPageOffset( language, screen );

        // Open file "/<prefix><file>.dat"
        DataInputStream input = null;
        String fileTail = this.resourcePrefixes[ language ] + file;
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

        // Seek to screen text
        try
        {
            input.skipBytes( screenOffset );

            // Load the corresponding number of bytes
            this.pageLengths[ language ] = (short)( this.pageOffsets[ language ][ screen ] - screenOffset );
            input.readFully( this.pageBuffers[ language ], 0, this.pageLengths[ language ] );
            input.close();
            input = null;
        }
        catch ( Exception ex )
        {
            return false;
        }

        System.gc();
        // A zero-length screen is reported as a failed read.
        return this.pageLengths[ language ] != 0;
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
