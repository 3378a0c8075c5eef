/*
 * Hosts the game's MIDlet and the shared static helpers the rest of the program uses: it fixes the
 * screen size, then creates the GameScreen and shows it. readChunk reads packed resources. It
 * keeps one stream and its chunk offset table open between calls, so a later chunk of the same
 * file is reached by skipping forward. The decode, string, image and sound loaders all get their
 * bytes through it, directly or through one another. loadImages rebuilds PNG files from stored
 * chunks and can swap palette colors. Sound state lives in the players array plus playingSound and
 * queuedSound: requestSound (by priority) and queueSound choose the next sound, and playSound
 * starts a given one.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainMIDlet extends MIDlet
{
    GameScreen screen;
    
    /**
     * Index into screenWidths and screenHeights; the constructor sets it once.
     */
    static int sizeIndex;

    // Starts at the third splash with the title menu already active.
    static boolean skipLogo = false;
    // The trial build starts at the third splash, lists at most four chapters and ends at trialEndEvent.
    static boolean isTrial = true;
    static int trialEndEvent = 31;

    static final byte SOUND_0 = 0;
    static final byte SOUND_1 = 1;
    static final byte SOUND_2 = 2;
    static final byte SOUND_3 = 3;
    static final byte SOUND_4 = 4;
    static final byte SOUND_5 = 5;
    static final byte SOUND_6 = 6;
    static final byte SOUND_7 = 7;
    static final byte SOUND_8 = 8;
    static final byte SOUND_9 = 9;

    /**
     * When true, playSound rewinds a player to time 0 before starting it, so a replayed sound
     * begins from its start rather than where it last stopped.
     */
    static boolean rewindOnStart;
    static boolean paused;
    static int soundCounter;
    
    static boolean soundOn;

    //Graphics
    static short screenWidth;
    static short screenHeight;
    /**
     * Paired by index with screenHeights; entry i is one screen size, for example index 4 gives
     * 176 by 220.
     */
    static final short screenWidths[] = { 240, 176, 128, 128, 176, 128, 176, 176, 128, 240};
    static final short screenHeights[] = { 320, 208, 128, 128, 220, 160, 204, 204, 120, 320};

    /**
     * Selects size entry 1, which is 176 by 208, and turns rewinding on, then creates the screen
     * and shows it.
     */
    public MainMIDlet()
    {
        sizeIndex = 1;
        rewindOnStart = true;
        screenWidth = screenWidths[sizeIndex];
        screenHeight = screenHeights[sizeIndex];
        screen = new GameScreen(this);
        // The display is set here; startApp is empty, so resuming sets nothing.
        Display.getDisplay(this).setCurrent(screen);
    }
    
    protected void startApp() throws MIDletStateChangeException
    {
    }

    protected void pauseApp()
    {
        // Pausing is handed to the screen through its hideNotify method; nothing else is released
        // here.
        screen.hideNotify();
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {        
    }
    
    public final void exit()
    {
        try
        {
            // destroyApp is empty, so this only reports the MIDlet as destroyed; the catch covers
            // the checked exception destroyApp declares.
            destroyApp(false);
            notifyDestroyed();
        }
        catch(MIDletStateChangeException ex) { }
    }    
    
    /**
     * Palette remap tables indexed by the chunk number passed to loadImages. Each holds a count k
     * at [0], then entries of a 3-byte source RGB followed by k replacement RGB triples, one per
     * map number. These tables must be assigned before loadImages is called with mapNum above 0.
     */
    static byte[][] colorTables;
    
    /**
     * Byte strings used to rebuild PNG files: [0] is the 8-byte PNG signature, [1] to [4] are the
     * chunk type names picked by each stored chunk's type byte, and [5] is a complete zero-length
     * IEND chunk with its CRC, appended unchanged.
     */
    static byte[][] pngChunkTags = new byte[][]{ {(byte)0x89,(byte)'P',(byte)'N',(byte)'G',(byte)'\r',(byte)'\n',26,(byte)'\n'},
            {'I','H','D','R'},
            {'P','L','T','E'},
            {'t','R','N','S'},
            {'I','D','A','T'},
            {0,0,0,0,'I','E','N','D',(byte)0xAE,'B','`',(byte)0x82} };
    
    // our properties
    static InputStream resourceStream=null;
    /**
     * Name of the resource whose table is held in offsets; it is kept after the stream closes, so
     * reopening the same file skips the table instead of parsing it again.
     */
    static String currentResource="";
    /**
     * Chunk number last read from currentResource; -1 means none yet, so a first read never takes
     * the skip-forward path.
     */
    static int lastIndex =-1;
    // our offset array
    static int[] offsets=null;
    
    /**
     * The last chunk readChunk returned; asking again for the same chunk of the open file returns
     * this same array.
     */
    static byte[] cachedData;
    
    static byte[] scratch=new byte[4];
    
    // total bytes we've read so far
    public static int bytesRead=0;
    
    //Globals
    static final byte       MINUS_ONE               = -1;
    static final byte       MINUS_TWO               = -2;
    static final byte       MINUS_THREE             = -3;
    static final byte       MINUS_FOUR              = -4;
    static final byte       MINUS_FIVE              = -5;
    static final byte       MINUS_SIX               = -6;
    static final byte       MINUS_SEVEN             = -7;
    
    //Music
    protected static Player[] players;
    
    /**
     * Level given to each VolumeControl when a player is created. Values below 1 turn playback
     * off: playSound returns early, and requestSound and queueSound clear both sound indexes.
     */
    static int volume;

    /**
     * Index of the sound last started by playSound, or -1; requestSound and queueSound reset it to
     * -1 once that player is no longer STARTED.
     */
    static int playingSound = -1;
    /**
     * Sound chosen to play next, or -1; playSound and stopAll clear it.
     */
    static int queuedSound = -1;
       
    /**
     * Holds the control of the most recently created player only; each load replaces it after
     * setting that player's level.
     */
    static VolumeControl volumeControl;

    //Contains player, priority and loopCount information
    static int[][] soundInfo =
    {
        //Player, Priority, Loop count
        {0, 9, 1},
        {1, 10, 1},
        {2, 11, MINUS_ONE},
        {3, 2, 1},
        {4, 3, 1},
        {5, 4, 1},
        {6, 5, 1},
        {7, 6, 1},
        {8, 11, MINUS_ONE},
        {8, 11, MINUS_ONE}
    };
    
    /**
     * Stores aData as record 1 of the named store, creating the store if needed; later calls
     * replace that record instead of adding another. Any failure is swallowed.
     */
    static void writeRecord(byte[] aData, String aRecordName)
    {
        RecordStore rms1=null;

        try
        {
            rms1= RecordStore.openRecordStore(aRecordName, true);

            // addRecord in an empty store yields ID 1, which is why later writes can use
            // setRecord(1).
            if(rms1.getNumRecords() == 0)
                rms1.addRecord(aData, 0, aData.length);
            else
                rms1.setRecord(1, aData, 0, aData.length);

            rms1.closeRecordStore();
            rms1=null;
        }
        catch(Exception e){ }
    }
    
    /**
     * Returns record 1 of the named store, or null when the store has no records or any step
     * fails. Because it opens with create set to true, reading a missing name creates an empty
     * store.
     */
    static byte[] readRecord(String aRecordName)
    {
        byte[] record=null;

        RecordStore rms= null;

        try
        {
            rms= RecordStore.openRecordStore(aRecordName, true);
            if(rms.getNumRecords() == 0)
            {
                record= null;
            }
            else
            {
                record= rms.getRecord(1);
            }
            rms.closeRecordStore();
        }
        catch(Exception e)
        {
        }

        return record;
    }
    
	public static String[][][] parseStringTable(String table, int maxWidth)
    {
        String[][][] initString = null;
        
        int placeCheck = 0;
        
        try
        {
            try { if(table.charAt(0) == '@') table = table.substring(1);}
            catch (Exception e) {System.out.println(table); e.printStackTrace();}
            
            placeCheck = 101;
            
            // The group count is one more than the separators left after the leading '@' is
            // removed.
            int locLength = MainMIDlet.countChar(table, '@') + 1;
            
            placeCheck = 102;
            
            initString = new String[locLength][][];
            
            String remString = "";
            
            placeCheck = 1;
            
            for (int map = 0; map < locLength; map++)
            {
                int locDiv = table.indexOf('@');
                
                remString = "";
                String locString = "";
                
                if (locDiv != -1)
                {
                    placeCheck = 2;
                    remString = table.substring(table.charAt(0) == '@'? 1 : 0, locDiv);
                }
                else
                {
                    placeCheck = 3;
                    remString = table.substring(table.charAt(0) == '@'? 1 : 0);
                }
                
                // A leading '$' is dropped so it is not counted as an extra empty frame.
                if (remString.charAt(0) == '$') remString = remString.substring(1);
                
                int frameLength = MainMIDlet.countChar(remString, '$') + 1;
                
                int frameDiv;
                
                initString[map] = new String[frameLength][];
                
                placeCheck = 4;
                
                for (int frame = 0; frame < frameLength; frame++)
                {
                    frameDiv = remString.indexOf('$');
                    
                    locString = "";
                    
                    if (frameDiv != -1)
                    {
                        placeCheck = 5;
                        locString = remString.substring(remString.charAt(0) == '$'? 1 : 0, frameDiv);
                    }
                    else
                    {
                        placeCheck = 6;
                        locString = remString.substring(remString.charAt(0) == '$'? 1 : 0);
                    }
                    
                    // Offset 1 makes wrapText leave each frame's first character out of the width
                    // of its first line.
                    initString[map][frame] = wrapText(locString, maxWidth, 1, GameScreen.smallFont);
                    
                    // Advance past the consumed '$' so the next indexOf finds the following frame.
                    if (frameDiv != -1) remString = remString.substring(frameDiv + 1);
                }
                
                if (locDiv != -1)
                {
                    placeCheck = 7;
                    // Advance past the consumed '@' to the next group.
                    table = table.substring(locDiv + 1);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("initString:" + String.valueOf(placeCheck));
        }
        
        return initString;
    }
    
    /**
     * Breaks narrText into lines at '/' markers, and also wherever the text measured from the line
     * start would grow wider than maxWidth in the given font. The first offset characters are
     * copied into the first line but left out of its width; later lines have no offset. A leading
     * and a trailing '/' are dropped first, so narrText must hold at least one character, because
     * an empty string throws before the try. An exception ends wrapping, and the lines found so
     * far are returned.
     */
    public static String[] wrapText(String narrText, int maxWidth, int offset, Font font)
    {
        if (narrText.charAt(0) == '/') narrText = narrText.substring(1);
        if (narrText.charAt(narrText.length() - 1) == '/') narrText = narrText.substring(0, narrText.length() - 1);
        
        int narrLength = narrText.length();
        String[] wrappedText = new String[200];
        String[] trimmedText;
        
        int narrPos = offset;
        int wordDiv = narrText.indexOf('/');
        
        int wordLength = 0;
        int wrapNo = 0;
        
        try
        {
            // The wrapNo == 0 test forces one pass even when the offset already reaches the end:
            // "x" with offset 1 still yields the single line "x".
            while (narrPos < narrLength || wrapNo == 0)
            {
                // Reached the next '/': if the span fits, it becomes a line and scanning resumes
                // after the marker, so each '/' ends a line.
                if (narrPos + wordLength == wordDiv)
                {
                    if (font.substringWidth(narrText, narrPos, wordLength) > maxWidth)
                    {
                        //If the word length is too long, then just jet it in the initString and line wrap at 0
                        wrappedText[wrapNo++] = narrText.substring(narrPos - offset, narrPos + wordLength - 1);
                        // Measuring restarts at the character that caused the overflow, which was
                        // left off the emitted line.
                        narrPos += wordLength - 1;
                        wordLength = 0;
                        offset = 0;
                    }
                    else
                    {
                        wrappedText[wrapNo++] = narrText.substring(narrPos - offset, narrPos + wordLength);
                        narrPos = wordDiv + 1;
                        wordDiv = narrText.indexOf('/', narrPos);
                        wordLength = 0;
                        offset = 0;
                    }
                }
                else if (narrPos + wordLength == narrLength)
                {
                    if (font.substringWidth(narrText, narrPos, wordLength) > maxWidth)
                    {
                        //If the word length is too long, then just jet it in the initString and line wrap at 0
                        wrappedText[wrapNo++] = narrText.substring(narrPos - offset, narrPos + wordLength - 1);
                        narrPos += wordLength - 1;
                        wordLength = 0;
                        offset = 0;
                    }
                    else
                    {
                        wrappedText[wrapNo++] = narrText.substring(narrPos - offset);
                        break;
                    }
                }
                else
                {
                    // The measured span grows one character at a time; when it first exceeds
                    // maxWidth, the line is cut just before the last added character. With room
                    // for three characters, "abcde" gives "abc" and then "de".
                    if (font.substringWidth(narrText, narrPos, wordLength) > maxWidth)
                    {
                        wrappedText[wrapNo++] = narrText.substring(narrPos - offset, narrPos + wordLength - 1);
                        narrPos += wordLength - 1;
                        wordLength = 0;
                        offset = 0;
                    }
                    else
                    {
                        wordLength++;
                    }
                }
            }
        }
        catch(Exception e)
        {}
        
        // Copying into an exact-length array lets callers use length as the line count.
        trimmedText = new String[wrapNo];
        System.arraycopy(wrappedText, 0, trimmedText, 0, wrapNo);
        
        wrappedText = null; narrText =null;
        
        return trimmedText;
    }

    /**
     * Counts occurrences by repeated indexOf; for example "a@b@c" with '@' gives 2.
     */
    static int countChar(String string, char searchChar)
    {
        int length = 0;
        int charDiv = 0;
        
        while ((charDiv = string.indexOf(searchChar)) != -1)
        {
            length++;
            string = string.substring(charDiv + 1);
        }
        
        return length;
    }
    
    /**
     * Loads a resource relative to the jar root; an IOException yields null, so callers must check
     * the result.
     */
    static Image loadImage(String filename)
    {
        Image i = null;
        try
        {
            i = Image.createImage("/" + filename);
        }
        catch(IOException e) {}
        
        return i;
    }
    
    /**
     * The image is shifted so its pixel (minX, minY) lands at (drawX, drawY).
     * The clip stays set for the caller to reset.
     */
    public static void drawImageClipped(Graphics scr, Image imgToClip, int drawX, int drawY, int minX, int minY, int batchWidth, int batchHeight)
    {
        scr.setClip(drawX, drawY, batchWidth, batchHeight);
        scr.drawImage(imgToClip, drawX - minX, drawY - minY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the text in outlineColor at offsets set by outlineType, then draws it in textColor on
     * top. Type 0 is a shadow one pixel down and right, 1 is a one-pixel outline in four
     * directions, and 2 is one copy a pixel right; other types draw only the text. The color is
     * left at textColor.
     */
    public static void drawOutlinedString(Graphics scr, String text, int textColor, int outlineColor, int locX, int locY, int anchor, int outlineType)
    {
        //Draw outlined string
        scr.setColor(outlineColor);
        
        if (outlineType == 0)
            scr.drawString(text, locX + 1, locY + 1, anchor);
        else if (outlineType == 1)
        {
            scr.drawString(text, locX + 1, locY, anchor);
            scr.drawString(text, locX - 1, locY, anchor);
            scr.drawString(text, locX, locY - 1, anchor);
            scr.drawString(text, locX, locY + 1, anchor);
        }
        else if (outlineType == 2)
            scr.drawString(text, locX + 1, locY, anchor);
        
        //Draw inner text
        scr.setColor(textColor);
        scr.drawString(text, locX, locY, anchor);
    }
        
	/**
	 * Reads count bytes at offset as a little-endian signed integer, walking from the highest
	 * address down. Only the top byte escapes the 0xFF mask, so {0x10,0,0} gives 16 and {0,0,0xFF}
	 * gives -65536.
	 */
	public static final int readLittleEndianInt(byte[] b, int offset, int count)
	{
        final int stop = count;
        int val        = 0;
        // the most significant byte keeps its sign
        while( --count >= 0 )
            val = (val << 8) | (b[count+offset] & (count==(stop-1) ? -1 : 0xff));

        return val;
     }
    
    /**
     * Returns chunk chunkNum of a packed resource. The resource starts with a 3-byte little-endian
     * entry count and that many 3-byte offsets measured from the end of the table. Chunk k spans
     * offsets[k] to offsets[k+1], so the last entry only marks the end. A later chunk of the open
     * file is reached by skipping forward, while an earlier chunk or another file closes and
     * reopens the stream. A negative chunkNum closes any open stream and returns null; an
     * IOException gives null.
     */
    private static final byte[] readChunk( String fileName, int chunkNum )
    {
        int readSize=0;

        try{

            boolean isSameResource= fileName.equals( currentResource );
            // did we have a resource already open
            if( resourceStream != null ) {
                // if the same resource is open, just skip ahead to the next chunk
                // all we need to worry about is the offsets of the chunks
                if( isSameResource && chunkNum > lastIndex ) {
                    // skip to our position
                    readSize=offsets[chunkNum]-offsets[lastIndex+1];
                } else if( isSameResource && chunkNum == lastIndex && cachedData != null ) {
                    // Already have this cached.
                    return cachedData;
                } else {
                    // close the current resource
                    resourceStream.close();
                    resourceStream=null;
                    cachedData=null;
                }
            }
            if( chunkNum < 0 )
                return null;
            // We opened a new file
            if( resourceStream == null ) {
                // get our resource stream
                resourceStream=fileName.getClass().getResourceAsStream( fileName );
                // offsets still holds this file's table, so it is not parsed again.
                if( isSameResource ) {
                    // fast forward past the length table
                    bytesRead += resourceStream.skip( (offsets.length+1) * 3 );
                } else {
                    // read the # of chunks
                    byte[] count = new byte[3];
                    bytesRead+=resourceStream.read( count );
                    // For example, count bytes {5,0,0} give 5 entries, describing 4 chunks.
                    int totalChunks = readLittleEndianInt( count, 0, 3 );
                    // read the offset of each chunk
                    byte[] table    = new byte[ 3*totalChunks ];
                    offsets         = new int[ totalChunks ];
                    bytesRead+=resourceStream.read( table );
                    for( int j = 0; j < totalChunks; ++j ) {
                        offsets[j] = readLittleEndianInt( table, j*3, 3 );
                    }
                    currentResource=fileName;
                }
                // skip ahead to our target chunk
                readSize = offsets[chunkNum];
            }

            // read the chunk length
            int chunkLength = offsets[chunkNum+1] - offsets[chunkNum];
            // Recorded so the next call can skip forward from offsets[lastIndex+1], the position
            // just past this chunk.
            lastIndex=chunkNum;
            // skip to our chunk
            cachedData=new byte[ chunkLength ];
            bytesRead+=resourceStream.skip( readSize );
            // read it into the buffer now
            bytesRead+=resourceStream.read( cachedData );
            return cachedData;
        }
        catch( IOException e ) {
            return null;
        }
    }

	/**
	 * Decodes chunk ret[0] into shorts. The 4-byte big-endian header gives x in its top 16 bits
	 * and y in its low 15. With bit 15 clear there are x*y values; with it set there are x row
	 * lengths followed by y values. Results go back as ret[1] to ret[4]: x, y, n and 1 for the
	 * row-length form. Returns null, leaving ret untouched, if the chunk cannot be read.
	 */
	public static final short[] decodeShorts( String fileName, int[] ret )
    {
        short[] val = null;
        byte[] vals = null;
        boolean is2d=false;
        int ptr=0, x=0, y=0, ob=0, n=0, code=0;
        // ret[0] is input only; ret needs at least 5 slots.
        int chunkNum = ret[0];

        if( (vals = readChunk( fileName, chunkNum)) != null )	{
        	
            for( int j=0; j < 4; ++j ) {
                ob = (ob << 8) | (vals[ptr++] & 0xFF);
            }
            // Example: header bytes 00 03 80 04 give x=3 and y=4 with bit 15 set, so n becomes 7.
            n=(x=(ob>>>16))*(y=(ob&0x7FFF)) ;
            if((ob&(1<<15))>0) { // rows of varying length: x row lengths followed by y values
            	n = x + y;
                is2d=true;
            }

            val = new short[n];

            int i=0;

            while( i<n ) {

                // A byte other than -128 is a literal, sign-extended value; -128 introduces a
                // 2-byte run code. For example -128, 0x20, 0x05, 7 writes five 7s.
                if( (code=vals[ptr++]) != -128 ) {
                    val[i++] = (short)code;
                }
                else {
                    code = (vals[ptr++]<<8)|(vals[ptr++] & 0xFF); // top 4 bits select the run type

                    int end  = i+(code&0xFFF);   // run length
                    int x1;

                    // A code with its high bit set shifts to a negative type and falls into the
                    // default case.
                    switch(code>>12) {

                        case 2:// 8-bit value repeated
                                x1 = vals[ptr++];
                                break;
                        // Each value in this run is read as its own 2 bytes; continue skips the
                        // fill loop below.
                        case 1:while( i++ < end ) {// run of separate 16-bit values
                                    val[i-1] = (short)(vals[ptr++]<<8);
                                    val[i-1] |=   (vals[ptr++] & 0xFF);
                                }
                                continue;
                        default:// 16-bit value repeated
                                x1 = (vals[ptr++]<<8)|(vals[ptr++] & 0xFF);
                                break;

                    }

                    while( i++ < end ) {
                        val[i-1] = (short)x1;
                    }
                }
            }

            ret[1]=x;
            ret[2]=y;
            ret[3]=n;
            ret[4]= (is2d ? 1 : 0);
        }

        return val;
     }
	
	/**
	 * Splits the decodeShorts output into rows. In the row-length form there are x rows whose
	 * lengths are the first x values, with the data after them; otherwise there are x rows of y
	 * values each. For example, values [1,2,a,b,c] with x=2 give row 1 = [b,c], then row 0 = [a].
	 * Returns null if the chunk cannot be read.
	 */
	public static final short[][] decodeShortRows( String fileName, int chunkNum )
    {
        int ln           = 0;
        int x            = 0;
        short[][] res     = null;
        short[] val       = null;
        final int[] retval= new int[5];
        retval[0]       = chunkNum;

        if( (val= decodeShorts( fileName, retval )) != null ) {
            ln=retval[1];                               // row count
            x=retval[2];                                // row length when all rows are equal
            int n = retval[3];
            boolean is2d= (retval[4]==1);

            int i          = n;
            int end        = (is2d ? ln : 0 );          // leading row lengths are not copied
            int rowLen     = 0;

            res = new short[ln][];
            while( i > end ) {                          // fill the rows from the last one backwards
                if( rowLen == 0 ) {
                    ln--;
                    // A stored length of zero creates an empty row, and the next pass moves on to
                    // the row before it.
                    rowLen = (is2d ? (int)val[ln] : x);
                    res[ln] = new short[rowLen];
                }

                if( rowLen > 0 ) {
                    res[ln][--rowLen] = val[--i];
                }
            }
            while( ln > 0 ) {                           // rows without data get empty arrays
                res[--ln] = new short[0];
            }
        }

        return res;
    }

	/**
	 * Gives the same rows as decodeShortRows, with each value narrowed to a byte that keeps its
	 * low 8 bits.
	 */
	public static final byte[][] decodeByteRows( String fileName, int chunkNum )
    {
        final short[][] shorts      = decodeShortRows( fileName, chunkNum );
        byte[][] res                = null;

        if( shorts != null ) {
            int i=shorts.length;
            int x=shorts[0].length;
            res = new byte[i][];
            while( --i >= 0 ) {
                int m =shorts[i].length;
                res[i]=new byte[m];
                while( --m >= 0 ) {
                    res[i][m] = (byte)shorts[i][m];
                }
            }
        }

        return res;
    }

    /**
     * Reads a chunk as 16-bit little-endian units, skips the first unit and turns each remaining
     * one into a char by XOR with 43690. A chunk of 2n bytes gives n-1 characters. Returns null if
     * the chunk cannot be read.
     */
    public static final String readString( String fileName, int chunkNum )
    {
        String ret = null;
        byte[] vals= readChunk( fileName, chunkNum );
        if( vals != null )	 {

            char[] buff = new char[ vals.length/2 - 1 ];

            for( int i = 1; i < vals.length/2; ++i ){
                buff[i-1] = (char)( readLittleEndianInt(vals, i<<1, 2) ^ 43690 );
            }
            ret=new String( buff );
        }
        return ret;
    }

    /**
     * Expects a string of the form count|item|item; for example "3|ab|c|d" gives {"ab","c","d"}.
     * The last item may omit a trailing '|'. An unreadable chunk or a non-numeric count throws
     * instead of returning null.
     */
    public static final String[] readStringArray( String fileName, int chunkNum )
    {
        String s    = readString(fileName, chunkNum );
        int pos     = 0;
        int len     = 0;

        pos   = s.indexOf( "|", pos );
        len   = Integer.parseInt( s.substring(0, pos) );
        String []ret= new String[len];
        pos++;

        for( int i=0; i<len; ++i ) {
            int oldpos =pos;
            if( (pos   = s.indexOf( "|", pos) ) > 0 ) {
                ret[i] = s.substring(oldpos, pos);
            } else {
                ret[i] = s.substring(oldpos);
            }
            pos++;
        }

        return ret;
    }

    /**
     * Rebuilds the PNG images stored in one chunk. The chunk starts with an image count. Each
     * image has a chunk count, then for each PNG chunk a 2-byte big-endian length, a type byte
     * indexing pngChunkTags, the data and its 4-byte CRC. Each image gets the signature in front
     * and IEND behind before Image.createImage. With mapNum above 0, palette colors are remapped
     * and the PLTE CRC is recomputed. An exception stops loading and returns what was built so
     * far.
     */
    public static final Image[] loadImages( String fileName, int chunkNum, int mapNum )
    {
        Image[] ret = null;
        try   {
            byte[] b=readChunk( fileName, chunkNum );
            if( b != null ) {
                int pos = 0;
                int chunks=0;
                byte[][] fullPng  = null;
                int chunkPtr=0;
                int chunkLen=0;
                int x=0;
                int mapTotal=0;
                int imageTotal=b[pos++]&255;
                ret = new Image[imageTotal];
                for( int imageNo=0; imageNo < imageTotal; ++imageNo ) {
                    chunks= b[pos++];
                    fullPng=new byte[chunks+2][0];
                    fullPng[0]=pngChunkTags[0];
                    fullPng[chunks+1]=pngChunkTags[5];
                    for( int chunkNo=1; chunkNo <= chunks; ++chunkNo ) {
                        // read length
                        chunkLen=(((b[pos++]&255)<<8)|(b[pos++]&255));
                        // read type into byte-array
                        if( (x=b[pos++]) == 2 ) {
                            chunkPtr=chunkNo;
                        }
                        // Each rebuilt chunk is 4 length bytes, 4 type bytes, the data and 4 CRC
                        // bytes; only the low two length bytes are written, matching the 2-byte
                        // stored length.
                        fullPng[chunkNo] = new byte[chunkLen+12];// allocate buffer

                        fullPng[chunkNo][2]|= chunkLen>>>8; // write length (MSB)
                        fullPng[chunkNo][3]|=chunkLen&255; // (LSB)
                        // write tag
                        System.arraycopy( pngChunkTags[x], 0, fullPng[chunkNo], 4, 4 );
                        // Copies the data together with its stored CRC, which is why the count is
                        // chunkLen+4.
                        System.arraycopy( b, pos, fullPng[chunkNo], 8, chunkLen+4 );
                        pos +=  chunkLen+4;
                    }
                    if( mapNum > 0 && colorTables[chunkNum].length > 7 ) {
                        byte[] colorTable=colorTables[chunkNum];
                        x=chunkPtr;
                        byte[] tmpBuff        = null;
                        // o stops before the CRC, so i walks only the palette's RGB triples,
                        // starting at byte 8 after the length and type.
                        int o                 = (tmpBuff= fullPng[x]).length-4;
                        int i                 = 8;
                        int length            = colorTable[0];              // replacement colors per entry
                        int color             = -1269336406;                // CRC register after the PLTE tag
                        for( ; i < o; ) {                                   // for each palette color
                            for( int j=1; j<colorTable.length;  ) {         // for each entry in table given

                                // The non-short-circuit & moves j past all three source bytes even
                                // on a mismatch, so adding length*3 lands on the next entry. On a
                                // match, j points at the first replacement and mapNum picks the
                                // triple; mapNum 2 copies bytes j+3 to j+5.
                                if( (tmpBuff[i] == colorTable[j++]) &
                                    (tmpBuff[i+1] == colorTable[j++]) &
                                    (tmpBuff[i+2] == colorTable[j++])) {
                                    // matching color: copy over the replacement for this map
                                    System.arraycopy( colorTable, j+(mapNum-1)*3, tmpBuff, i , 3 );
                                    break;
                                }
                                j+=length*3; // skip to next entry
                            }
                            x=3;
                            // Every palette byte, replaced or not, is fed to the CRC in order, so
                            // the checksum matches the bytes as written.
                            while( x-- > 0 ) {
                                color = crcUpdate( tmpBuff[i++], color );
                            }
                        }
                        // PNG's CRC-32 is the register inverted at the end; it is stored
                        // big-endian over the old CRC, where i now points.
                        x=~color;   // get correct checksum

                        // write checksum after the palette data
                        for( int shift=24; shift >= 0; shift-=8 ) {
                            tmpBuff[i++] = (byte)(x>>shift);
                        }
                        ++mapTotal;

                    }
                    // calculate length of image
                    x=0;        for( int i=0; i < chunks+2; ++i ) {
                        x+=fullPng[i].length;
                    }
                    byte[] png=new byte[x];
                    chunkPtr=0;
                    for( int i=0; i < chunks+2; ++i ) {
                        System.arraycopy( fullPng[i], 0, png, chunkPtr, fullPng[i].length );
                        chunkPtr+=fullPng[i].length;
                    }
                    ret[imageNo]= Image.createImage( png, 0, x );
                }
            }
        }catch(Exception e)  {
        }
        return ret;
    }
    /**
     * One byte step of the reflected CRC-32 with polynomial 0xEDB88320 that PNG uses; the caller
     * supplies the starting register and inverts the final value.
     */
    static int crcUpdate(byte aData, int crc) {
        crc = crc ^ (aData & 255);
        for (int i = 0; i < 8; ++ i) {
            if ((crc & 1) != 0)
                crc = (crc >>> 1) ^ 0xedb88320;
            else
                crc = crc >>> 1;
        }

        return crc;
    }

    /**
     * Closes and clears one player, or every player when pNum is negative; a null array or an
     * empty slot is skipped.
     */
    static void closePlayer(int pNum)
    {
        if (players == null) return;
        
        int p = pNum < 0? players.length : 1 + pNum;
        int m = pNum < 0? 0 : pNum;
        for (int ii = m; ii < p; ii++) if (players[ii] != null){ players[ii].close(); players[ii] = null;}
    }
    
    /**
     * Starts sound _idx at once, first stopping the sound marked as playing, and clears the queue.
     * The loop count comes from soundInfo column 2, where -1 repeats until stopped. Nothing plays
     * for index -1 or a volume below 1; errors are printed, and playingSound keeps its old value.
     */
    public static void playSound(int _idx)
    {
        queuedSound = -1;
        if (_idx == -1) return;
        if (volume < 1) return; //return if volume level is bellow 1;

        try
        {
            if (playingSound != -1 && players[playingSound].getState() == Player.STARTED) players[playingSound].stop();
            
            if (rewindOnStart) players[_idx].setMediaTime(0);
            
            players[_idx].setLoopCount(soundInfo[_idx][2]);
            players[_idx].start(); 
            playingSound = _idx;
        }
        catch (Exception e)
        {
            System.out.println("soundInfo[_idx][2]:" + String.valueOf(soundInfo[_idx][2]));
            System.out.println("soundPlayErro:" + e.toString());
        }
    }
    
    /**
     * Stops every started player without closing it, so each can be started again, and clears both
     * sound indexes.
     */
    public static void stopAll()
    {
        playingSound = -1;
        queuedSound = -1;
        try
        {
            for (int ii = players.length; --ii >= 0;) if (players[ii] != null) if (players[ii].getState() == Player.STARTED) players[ii].stop();
        }
        catch(Exception e) { }
    }
        
    /**
     * Loads players startNo to endNo inclusive from consecutive chunks starting at firstSoundNo;
     * for example (path, 3, 0, 2) fills players 0, 1 and 2 from chunks 3, 4 and 5.
     */
    protected void loadSounds(String path, int firstSoundNo, int startNo, int endNo)
    {
        for (int playerNo = startNo; playerNo <= endNo; playerNo++) loadSound(path, playerNo, firstSoundNo++);
    }
    
    /**
     * Replaces player playerNo with one built from chunk soundNo of the packed file and prefetches
     * it at the current volume. Chunk 2 and chunks above 7 are treated as MIDI, the rest as WAV.
     * If the chunk cannot be read, the slot ends up null.
     */
    void loadSound(String path, int playerNo, int soundNo)
    {
        ByteArrayInputStream bais;
        
        try
        {
            if (players[playerNo] != null) closePlayer(playerNo);
            
            //Load sound data
            byte[] b = MainMIDlet.readChunk(path, soundNo);
            
            if (b != null)
            {
                bais = new ByteArrayInputStream(b);
                
                if (soundNo == 2 || soundNo > 7)
                    players[playerNo] = Manager.createPlayer(bais,"audio/midi");
                else
                    players[playerNo] = Manager.createPlayer(bais,"audio/x-wav");
                
                players[playerNo].realize();
                players[playerNo].prefetch();

                volumeControl = (VolumeControl)((Controllable)players[playerNo]).getControl("VolumeControl");
                volumeControl.setLevel(volume);

                bais.close();
                b = null;
                bais = null;
            }
        }
        catch (IOException ioe) { System.out.println("IOException"); }
        catch (MediaException me) { System.out.println("MediaException" + me.toString()); }
    }
    
    /**
     * Builds a looping MIDI player from the jar resource named by id plus ".mid", replacing
     * whatever was in the slot; failures only print a message.
     */
    void createMidiPlayer(int playerNo, int id)
    {
        closePlayer(playerNo);
        try
        {
            players[playerNo] = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"),"audio/midi");
            players[playerNo].realize();
            players[playerNo].prefetch();
            players[playerNo].setLoopCount(-1);

            volumeControl = (VolumeControl)((Controllable)players[playerNo]).getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
        catch (Exception e) { System.out.println("initSoundErro"); }
    }
    
    /**
     * Sets queuedSound by priority but never starts a player. A sound replaces the choice only if
     * its priority in soundInfo column 1 beats both the playing and the queued sound, or ties with
     * them at 11. For example, with sound 3 (priority 2) playing and nothing queued, sound 0
     * (priority 9) is queued, while a request for sound 3 during sound 0 is ignored.
     */
    static void requestSound(int index)
    {
        try
        {
            //If sound is disabled.
            //Sound priority system
            if (volume < 1) { playingSound = -1; queuedSound = -1; return; }

            //If nothing needs to be done (already in queue).
            if (index == queuedSound) return;

            //If volume is not zero check if sound is actually playing.
            if (playingSound != -1) if (players[playingSound].getState() != Player.STARTED) playingSound = -1;

            //If nothing needs to be done (already playing).
            if (index == playingSound) return;

            //If no sounds are playing.
            if (playingSound == -1 && queuedSound == -1) { queuedSound = index; return; }
            
            //Only a higher priority replaces the playing and queued sounds; two priority 11 sounds replace each other
            if ((playingSound == -1 || soundInfo[index][1] > soundInfo[playingSound][1]
                    || (soundInfo[index][1] == 11 && soundInfo[playingSound][1] == 11))
                && (queuedSound == -1 || soundInfo[index][1] > soundInfo[queuedSound][1]
                    || (soundInfo[index][1] == 11 && soundInfo[queuedSound][1] == 11)))
                queuedSound = index;
        }
        catch (Exception e) { System.out.println("setSoundID:" + e.toString());}
    }
    
    /**
     * Applies the same checks as requestSound up to the idle case, then queues index whatever its
     * priority, so the latest call wins.
     */
    static void queueSound(int index)
    {
        try
        {
            //If sound is disabled.
            //Sound priority system
            if (volume < 1) { playingSound = -1; queuedSound = -1; return; }

            //If nothing needs to be done (already in queue).
            if (index == queuedSound) return;

            //If volume is not zero check if sound is actually playing.
            if (playingSound != -1) if (players[playingSound].getState() != Player.STARTED) playingSound = -1;

            //If nothing needs to be done (already playing).
            if (index == playingSound) return;

            //If no sounds are playing.
            if (playingSound == -1 && queuedSound == -1) { queuedSound = index; return; }
            
            queuedSound = index;
        }
        catch (Exception e) { System.out.println("setSoundID:");}
    }
}
