/*
 * Provides a full-screen game canvas that runs its own loop thread, turns key events into per-tick
 * bit masks, reads resources out of packed resource files, rebuilds sprite frame tables and
 * compressed animation streams, loads UTF-8 text and keeps three settings flags in a RecordStore.
 * showNotify starts the thread on run(). Each iteration of run() takes posted system events,
 * measures the clamped elapsed time, calls the subclass tickGameLogic and then repaints, and the
 * repaint reaches paintGameView through paint and paintFrame. Resource ids carry a pack number
 * above bit 10 and an index in the low 10 bits, and every resource getter first calls
 * activateResourcePack. Animations must be loaded with loadResourceAnimations and started with
 * initializeAnimation before updateAnimation, getAnimationBounds or paintAnimation use them, and
 * all of these share the stream cursor that selectAnimationStream sets.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply paintGameView and tickGameLogic. The class is itself the Runnable that
 * showNotify starts, so one instance drives one loop thread.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Indexes into the ten-value frame array built by getResourceGobs. mergeImagesInNew rewrites
     * entries 2 and 3 with a frame's new placement and reads entries 4 and 5 as its width and
     * height.
     */
    private static final int OFFSET_X_INDEX   = 2;
    private static final int OFFSET_Y_INDEX   = 3;
    private static final int FRG_W_INDEX      = 4;
    private static final int FRG_H_INDEX      = 5;
    
    /**
     * Packing area passed to mergeImagesInNew; the width limits how far each row can extend.
     */
    private static final int NEW_IMAGE_W = 120;
    private static final int NEW_IMAGE_H = 135;
    
    
    /**
     * Scratch state that exists only while getResourceGobs loads resource 0x802. fragmentsUsed
     * marks frames already placed or kept fixed, and mainMenuFragmentsInfo holds the offset arrays
     * of the frames still to be packed. Both are set back to null at the end of that load.
     */
    private boolean[] fragmentsUsed;
    private short[][] mainMenuFragmentsInfo;
    
    /**
     * findFitFragment sets this to false on every call.
     */
    public static boolean first = true;
    /**
     * Number of frames of resource 0x802 that keep their stored placement. It is reset whenever
     * the repack state is created and counted up while frames are decoded.
     */
    public static int fixedFrgs = 0;

    /**
     * Movement produced by the latest updateAnimation call, computed as the new position minus the
     * position stored before the call. Both are zero when the animation's loop count is already
     * zero.
     */
    public int             animationDeltaX;

    public int             animationDeltaY;
    /**
     * Time at which the current tick started. run() measures the next tick's elapsed time from it.
     */
    private long           lastTickTime;

    /**
     * Used to end the application on exit and to forward platformRequest calls.
     */
    public MIDlet          midlet;

    /**
     * Optional hook that run() calls after tickGameLogic on every tick.
     */
    public Runnable        tickRunnable;

    /**
     * settingsLoaded makes persistSettings read the store only once. The three options are saved
     * as one byte each in the store named "-9".
     */
    private boolean        settingsLoaded;
    public boolean         optionOne;
    private boolean        optionTwo;
    private boolean        optionThree;

    /**
     * Pack number whose data is held in resData. The value -1 means none is loaded;
     * activateResourcePackStream sets it to 0, and activateResourcePack then overwrites that with
     * the real pack number.
     */
    private int            targetResourcePack    = -1;

    /**
     * Byte length of each resource in the active pack. A resource's offset in resData is the sum
     * of the lengths before it.
     */
    private int[]          packResourceLengths;

    /**
     * Metadata block read from the pack header; its length equals the resource count.
     */
    public byte[]          resourcePackMetaData;

    /**
     * All resource bytes of the active pack, stored back to back in index order.
     */
    private byte[]         resData;

    /**
     * UTF-8 bytes of every text entry, concatenated. Entry i spans mTextStartIdx[i] up to
     * mTextStartIdx[i + 1], so the index array has one more element than there are entries.
     */
    private byte[]         mTextData;

    private short[]        mTextStartIdx;
    private SpriteFrame[]     spSystemFont;
    private char[]         tmpTextCharArr;
    private Font           font                  = Font.getFont(0, 0, 0);
    private int            fontExtraSpace        = 1;
    private SpriteFrame[]     spriteFrames          = new SpriteFrame[0];
    private short[]        tempAnimLengths       = new short[0];
    private short[]        preRevLengths         = new short[0];
    private byte[]         tempAnimations        = new byte[0];
    /**
     * Eight shorts per animated object, addressed by object number times 8: 0 time within the
     * current key, 1 key index, 2 remaining loop count, 3 and 4 position, 5 frame number, 6 offset
     * of the key list in partData0, 7 animation index.
     */
    public short[]         animation;
    /**
     * Animasyon id lerinin tutulduğu dizi.
     */
    private short[]        animationIds;
    /**
     * Animasyonların başlangıç indisinin tutulduğu dizi.
     */
    private short[]        animationStartIdx;
    /**
     * spriteFrame startidx lerinin tutulduğu dizi.
     */
    public short[]         animationFrameStartIdx;
    /**
     * Yüklenmiş animasyon sayısı.
     */
    private int            animationCount;
    /**
     * Offset into partData0 where each key list begins, for every loaded animation one after
     * another. The length field is the count in use, because the array is grown with spare room.
     */
    private short[]        keyListStarts;
    private int            keyListStartsLength;
    /**
     * Offset into partData1 where each frame record begins, with the same growth rule as
     * keyListStarts.
     */
    public short[]         frameStarts;
    private int            frameStartsLength;
    /**
     * Decoded byte streams. partData0 holds key lists (parts 0 to 6) and partData1 holds frame
     * records (parts 7 to 10). Each length is the number of bytes written so far.
     */
    private byte[]         partData0;
    private int            partDataLength0;
    private byte[]         partData1;
    private int            partDataLength1;
    /**
     * The eleven re-encoded parts of the animation being loaded and the read position within each
     * part. They exist only during loadResourceAnimations.
     */
    private byte[][]       animationParts;
    private int[]          partReadOffsets;
    /**
     * Read state shared by selectAnimationStream and readAnimationValue. Any call that selects a
     * stream moves the cursor for every other caller.
     */
    private byte[]         currentPartData;
    private int            streamStart;
    private int            cursorValueIdx;
    private int            cursor;
    /**
     * 255 after readAnimationValue returns a one-byte value, 65535 after it returns an escaped
     * two-byte value. Callers mask durations with it so one-byte durations read as unsigned.
     */
    private int            valueMask;
    /**
     * Index i holds the device key code that sets key bit i. setKeyState starts its search at
     * index 1, so index 0 never matches, and unset entries stay zero, which setKeyState also
     * ignores.
     */
    public static final byte[] keyBitMap             = new byte[32];
    /**
     * Key masks with one bit per keyBitMap index. Event threads write only the pending and
     * persistent masks, under the object lock. updateKeyStates copies them into pressedKeyBits,
     * justPressedKeyBits and justReleasedKeyBits, which the game reads.
     */
    private volatile int   pressedKeyBits;
    private volatile int   justPressedKeyBits;
    private volatile int   justReleasedKeyBits;
    private volatile int   pendingPressedKeyBits;
    private volatile int   persistentPressedKeyBits;
    private volatile int   pendingReleasedKeyBits;
    /**
     * Elapsed time reported for the current tick, kept between minMillisPerTick and
     * maxMillisPerTick by run().
     */
    private int            elapsedMillisSinceLastTick = 10;
    private int            minMillisPerTick      = 10;
    private int            maxMillisPerTick      = 100;
    /**
     * When set, the next tick reports minMillisPerTick instead of the measured time, so a pause or
     * a start does not appear as a long tick.
     */
    private boolean        resetTickTimer;
    /**
     * setFullRepaint and system events set repaintRequested. paintFrame moves it into repaintAll
     * for the duration of one paint, so isFullRepaint is true only during the paint that follows a
     * request.
     */
    private boolean        repaintRequested;
    private boolean        repaintAll;
    /**
     * shouldRun makes showNotify start the loop thread once. isRunning becomes true when run()
     * begins, and stopRequested ends the loop.
     */
    private boolean        shouldRun;
    private boolean        isRunning;
    private boolean        stopRequested;
    /**
     * The single pending system event. postSystemEvent writes it and consumeEvent clears it to -1
     * when it takes the matching code.
     */
    private volatile int   signalCode;
    /**
     * Game area size, set on the first paint or by setGameSize. A zero width tells paintFrame the
     * size has not been set yet.
     */
    public static int      canvasW;
    public static int      canvasH;
    private int            halfWidth;
    private int            halfHeight;
    /**
     * Codes passed to onSystemEvent and postSystemEvent.
     */
    public static final int SYSTEM_EVENT_START = 0;
    public static final int SYSTEM_EVENT_INTERRUPT = 1;
    public static final int SYSTEM_EVENT_RESUME = 2;
    public static final int SYSTEM_EVENT_EXIT = 3;

    /**
     * Each constant is the bit whose index in keyBitMap holds the device key code. For example
     * JG_KEYBIT_NUM2 is bit 18, which the static block maps to the character code of '2'.
     */
    public static final int JG_KEYBIT_UP           = 1 << 1;

    public static final int JG_KEYBIT_LEFT         = 1 << 2;
    public static final int JG_KEYBIT_POUND        = 1 << 3;
    public static final int JG_KEYBIT_RIGHT        = 1 << 5;
    public static final int JG_KEYBIT_DOWN         = 1 << 6;
    public static final int JG_KEYBIT_SELECT       = 1 << 8;
    public static final int JG_KEYBIT_SEND         = 1 << 9;
    public static final int JG_KEYBIT_STAR         = 1 << 10;
    public static final int JG_KEYBIT_NUM0         = 1 << 16;
    public static final int JG_KEYBIT_NUM1         = 1 << 17;
    public static final int JG_KEYBIT_NUM2         = 1 << 18;
    public static final int JG_KEYBIT_NUM3         = 1 << 19;
    public static final int JG_KEYBIT_NUM4         = 1 << 20;
    public static final int JG_KEYBIT_NUM5         = 1 << 21;
    public static final int JG_KEYBIT_NUM6         = 1 << 22;
    public static final int JG_KEYBIT_NUM7         = 1 << 23;
    public static final int JG_KEYBIT_NUM8         = 1 << 24;
    public static final int JG_KEYBIT_NUM9         = 1 << 25;
    public static final int JG_KEYBIT_STOP         = 1 << 26;

    public static final int JG_KEYBIT_BACK         = 1 << 27;
    public static final int JG_KEYBIT_SOFTKEY_RIGHT = 1 << 29;
    public static final int JG_KEYBIT_SOFTKEY_LEFT = 1 << 31;

    /**
     * Bit numbers rather than masks, meant for isKeyPressed, which shifts 1 by the given number;
     * JG_KEY_NUM2 = 18 tests the same bit as JG_KEYBIT_NUM2.
     */
    public static final byte JG_KEY_NUM2 = 18;

    public static final byte JG_KEY_NUM8 = 24;

    public static final byte JG_KEY_DOWN = 6;

    public static final byte JG_KEY_UP = 1;

    
    public static Image    logoD;
    public static Image    logoKim;
    public static int      titleIndex;
    public static boolean  titleOnScreen;
    public static boolean  paintLokalizedLogo;

    public static final int GAME_TICK = 10;

    /**
     * Fills keyBitMap once, when the class is loaded.
     */
    static
    {
        // Tuş biti indisinden cihaz tuş koduna eşleme.
        keyBitMap[1] = -1;
        keyBitMap[2] = -3;
        keyBitMap[3] = 35;
        keyBitMap[4] = -7;
        keyBitMap[5] = -4;
        keyBitMap[6] = -2;
        keyBitMap[8] = -5;
        keyBitMap[10] = 42;
        keyBitMap[11] = -13;
        keyBitMap[12] = -14;
        keyBitMap[15] = -11;
        // Bits 16 to 25 map to the character codes of the digits '0' to '9'.
        for (int i = 0; i < 10; i++)
        {
            keyBitMap[16 + i] = (byte) ('0' + i);
        }
        keyBitMap[27] = -6;
        keyBitMap[29] = -7;
    }

    /**
     * Oyun çizim aşamasında çizilecek olanlar burada çizilir.
     * 
     * @param g
     */
    public abstract void paintGameView(Graphics g);

    /**
     * Oyun süreci burada işlenir.
     */
    public abstract void tickGameLogic();

    /**
     * Opens the store named by the decimal form of index without creating it and concatenates all
     * its records. It returns null when the store is missing or any read fails. The store is
     * closed on both the success path and the failure path.
     */
    public byte[] loadFromPersistentStore(int index)
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            String idString = String.valueOf(index);
            rs = RecordStore.openRecordStore(idString, false);
            int recordCount = rs.getNumRecords();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads record ids 1 through getNumRecords in order, matching the chunks that
            // saveToPersistentStore adds to a freshly recreated store.
            for (int i = 1; i <= recordCount; i++)
            {
                baos.write(rs.getRecord(i));
            }
            // rs is cleared right after closing, so the close below runs only when an exception
            // skipped this one.
            rs.closeRecordStore();
            rs = null;
            data = baos.toByteArray();
        }
        catch (Throwable e)
        {
        }
        // Reached only when the try block failed after the store was opened.
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Throwable e)
            {
            }
        }
        return data;
    }

    /**
     * Replaces the whole store: it deletes it first and then writes data as records of at most 768
     * KiB each. With null data the store is only deleted and the method returns true. It returns
     * false if opening or adding a record throws.
     */
    public boolean saveToPersistentStore(int index, byte[] data)
    {
        String idString = String.valueOf(index);
        try
        {
            // Deleting first means no record of a longer previous save can remain. A missing store
            // makes deleteRecordStore throw, and that is ignored.
            RecordStore.deleteRecordStore(idString);
        }
        catch (Throwable e)
        {
        }
        boolean done = true;
        if (data != null)
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore(idString, true);
                int MAX_LENGTH = 768 * 1024;
                int numChunks;
                // Ceiling division. For 1,000,000 bytes, (1,000,000 + 786,431) / 786,432 = 2
                // chunks, of 786,432 and 213,568 bytes. An empty array gives 0 chunks and leaves
                // an empty store, which loadFromPersistentStore then reads back as an empty array.
                numChunks = (data.length + MAX_LENGTH - 1) / MAX_LENGTH;
                int offset = 0;
                for (int i = 1; i <= numChunks; i++)
                {
                    int chunkLength = data.length - offset;
                    if (chunkLength > MAX_LENGTH)
                    {
                        chunkLength = MAX_LENGTH;
                    }
                    rs.addRecord(data, offset, chunkLength);
                    offset += chunkLength;
                }
            }
            catch (Throwable e)
            {
                done = false;
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                }
            }
        }
        return done;
    }

    /**
     * Dùng để lưu hoặc gọi lên dữ liệu tùy chọn đã lưu ở trong game
     * @param save = true, lưu dữ liệu mới vào game
     * @param save = false, gọi lên dữ liệu đã lưu - loadData
     */
    public final synchronized void persistSettings(boolean save)
    {
        // A save always writes. A load happens only on the first call without save; later loads
        // are skipped.
        if (save || !settingsLoaded)
        {
            if (save)
            {
                byte[] data = new byte[3];
                data[0] = (byte) (optionOne ? 1 : 0);
                data[1] = (byte) (optionTwo ? 1 : 0);
                data[2] = (byte) (optionThree ? 1 : 0);
                saveToPersistentStore(-9, data);
            }
            else
            {
                // Set before reading, so a failed read is not retried on the next call.
                settingsLoaded = true;
                byte[] data = loadFromPersistentStore(-9);
                // A missing store or a wrong length is replaced with three -1 bytes and saved.
                // Since any nonzero byte reads as true, all three options then start as true.
                if (data == null || data.length != 3)
                {
                    data = new byte[] { -1, -1, -1 };
                    saveToPersistentStore(-9, data);
                }
                optionOne = data[0] != 0;
                optionTwo = data[1] != 0;
                optionThree = data[2] != 0;
            }
        }
    }

    public final SpriteFrame[] getResourceGobs(int resId)
    {
        return getResourceGobs(resId, null);
    }

    /**
     * Builds the sprite frames of a resource. The header holds a char image resource id, one
     * skipped byte, a short length that counts the next four bytes plus the data, a char flags
     * word and a char frame count. The data stores ten fields as columns: each field's values for
     * all frames lie together, one or two bytes wide, or the field is absent. Read errors are
     * swallowed.
     */
    public final SpriteFrame[] getResourceGobs(int resId, byte[] imageKey)
    {
        char imageResId = 0;
        byte[] data = null;
        int flags = 0;
        char spriteFrameCount = 0;
        try
        {
            DataInputStream dis = getResourceStream(resId);
            imageResId = dis.readChar();
            dis.readByte();
            int dataLength = dis.readShort();
            data = new byte[dataLength - 4];
            flags = dis.readChar();
            spriteFrameCount = dis.readChar();
            dis.readFully(data);
        }
        catch (Exception e)
        {
        }
        // A flag bit that is clear reads as true here. Bits 0 to 2 enable the field groups, and
        // bits 5 upward pick the width of each field in the enabled groups.
        boolean[] flagBits = new boolean[16];
        for (int i = 0; i < 16; ++i)
        {
            flagBits[i] = 0 == ((flags >> i) & 1);
        }
        int offsetCount = 0;
        // Group 0 has two fields and groups 1 and 2 have four each, ten in all. In an enabled
        // group each field takes the next width flag: true gives selector 2 (two bytes), false
        // gives 1 (one byte). A disabled group gives 0, so its fields are absent and read as 0.
        // With flags 0 every field is two bytes wide.
        int flagIndex = 5;
        int[] offsetSelectors = new int[2 + 4 + 4];
        for (int resourceType = 0; resourceType < 3; ++resourceType)
        {
            boolean isExtendedType = resourceType != 0;
            int loopCount = isExtendedType ? 4 : 2;
            for (int i = 0; i < loopCount; ++i)
            {
                int offsetSelector = 0;
                if (flagBits[resourceType])
                {
                    offsetSelector = flagBits[flagIndex++] ? 2 : 1;
                }
                offsetSelectors[offsetCount++] = offsetSelector;
            }
        }
        Image image = getResourceImage(imageResId, imageKey);
        SpriteFrame[] gobs = new SpriteFrame[spriteFrameCount];

        // Resource 0x802 gets its frames repacked, so the tracking arrays are sized to its frame
        // count before any frame is decoded.
        if (resId == 0x802)
        {
            if (fragmentsUsed == null)
            {
                fixedFrgs = 0;
                fragmentsUsed = new boolean[spriteFrameCount];
                mainMenuFragmentsInfo = new short[spriteFrameCount][];
            }
        }

        // offset points at the start of the current field's column. Each present field reads at
        // offset + gobIndex shifted by the width exponent and then moves offset past the whole
        // column.
        for (int gobIndex = 0; gobIndex < spriteFrameCount; ++gobIndex)
        {
            short[] offsetData = null;
            gobs[gobIndex] = new SpriteFrame(image);
            int offset = 0;
            offsetData = new short[offsetSelectors.length];
            for (int offsetType = 0; offsetType < offsetData.length; ++offsetType)
            {
                int value = 0;
                int offsetSizeIndex = offsetSelectors[offsetType] - 1;
                if (offsetSizeIndex >= 0)
                {
                    int dataIndex = offset + (gobIndex << offsetSizeIndex);
                    if (offsetSizeIndex == 0)
                    {
                        value = data[dataIndex];
                        // One-byte values of fields 0, 1, 6 and 7 stay signed (-128 to 127). All
                        // other one-byte fields are masked to 0 to 255.
                        if (offsetType > 1 && offsetType != 6 && offsetType != 7)
                        {
                            value &= 0xFF;
                        }
                    }
                    else
                    {
                        // Two-byte values are big-endian. Storing them as short makes values above
                        // 32767 negative.
                        value = ((data[dataIndex] & 0xFF) << 8) | (data[dataIndex + 1] & 0xFF);
                    }
                    offset = dataIndex + ((spriteFrameCount - gobIndex) << offsetSizeIndex);
                }
                offsetData[offsetType] = (short) value;
            }

            // For resource 0x802 this same array is also kept in mainMenuFragmentsInfo,
            // repositioned in place by mergeImagesInNew and passed to setFrame again afterwards.
            gobs[gobIndex].setFrame(offsetData);

            if (resId == 0x802)
            {
                // Frames in this list keep their stored placement and only count toward fixedFrgs.
                // Every other frame is queued for packing.
                if (gobIndex <= 17 || gobIndex == 35 || gobIndex == 32 || gobIndex == 30 || gobIndex == 38 || gobIndex == 37 || gobIndex == 39 || gobIndex == 36 || gobIndex == 29
                        || gobIndex == 33 || gobIndex == 31)
                {
                    fixedFrgs++;
                    fragmentsUsed[gobIndex] = true;
                }
                else
                {
                    // kullanýlacak framelere ait offsetleri tuttuk.
                    mainMenuFragmentsInfo[gobIndex] = offsetData;
                }
            }
        }

        // Packing runs after all frames are decoded, because it needs the sizes of every queued
        // frame. Each repositioned array is then applied to its frame again.
        if (resId == 0x802)
        {
            mergeImagesInNew(NEW_IMAGE_W, NEW_IMAGE_H);
            for (int i = 0; i < spriteFrameCount; i++)
            {
                if (mainMenuFragmentsInfo[i] != null)
                {
                    gobs[i].setFrame(mainMenuFragmentsInfo[i]);
                }
            }
            // Clearing the state makes the next load of this resource build it again from scratch.
            fragmentsUsed = null;
            mainMenuFragmentsInfo = null;
        }
        return gobs;
    }

    /**
     * Menüdeki fragmentleri bir imaj içerisinde birleştiriyoruz. Burada bin packing algoritması kullanılıyor.
     * 
     * @param wData
     * @param hData
     */
    private final void mergeImagesInNew(int wData, int hData)
    {
        // Shelf packing. Each row starts with the height of the tallest unplaced frame. The row is
        // filled left to right with the fitting frame that leaves the least vertical slack, and
        // when nothing fits the remaining width a new row starts below. With width 120 and frames
        // of 50x20, 50x18 and 30x10, the first two go at x 0 and x 50 in row 0; the 20 pixels left
        // are too narrow, so the 30x10 frame starts row y 20.
        int rowY = 0;
        int rowHeight = getHighestFrg();
        int rowX = 0;
        // The loop runs until every frame that is not fixed has been placed.
        for (int remaining = fragmentsUsed.length - fixedFrgs; remaining > 0;)
        {
            int idx = -1;
            if ((idx = findFitFragment(wData - rowX, rowHeight)) != -1)
            {
                mainMenuFragmentsInfo[idx][OFFSET_X_INDEX] = (short) rowX;
                mainMenuFragmentsInfo[idx][OFFSET_Y_INDEX] = (short) rowY;
                rowX += mainMenuFragmentsInfo[idx][FRG_W_INDEX];
                if (rowHeight < mainMenuFragmentsInfo[idx][FRG_H_INDEX])
                {
                    rowHeight = mainMenuFragmentsInfo[idx][FRG_H_INDEX];
                }
                fragmentsUsed[idx] = true;
                --remaining;
            }
            else
            {
                // Moves down by the full row height; the next row takes its height from the frames
                // still unplaced.
                rowX = 0;
                rowY += rowHeight;
                rowHeight = getHighestFrg();
            }
        }
    }

    /**
     * Kullanılmamış fragmentlerin en yüksek boyunu bulur.
     * 
     * @return
     */
    private final int getHighestFrg()
    {
        // Returns 0 when every frame is used. Fixed frames have no stored array but are marked
        // used, so they are never read here.
        short maxHeight = 0;
        for (int i = 0; i < mainMenuFragmentsInfo.length; i++)
        {
            if (!fragmentsUsed[i])
            {
                short height = mainMenuFragmentsInfo[i][FRG_H_INDEX];
                if (maxHeight < height)
                {
                    maxHeight = height;
                }
            }
        }

        return maxHeight;
    }

    /**
     * Eğer bulunursa, uygun fragmentin indexini, bulunamazsa -1 döndürüyoruz.
     * 
     * @param w
     * @param h
     * @return
     */
    private final int findFitFragment(int w, int h)
    {
        // kalan alanlarý hesapladýk.
        int[] distances = new int[mainMenuFragmentsInfo.length];
        // A frame's distance is the height it leaves unused in the row. Used frames and frames
        // that do not fit in both width and height get Integer.MAX_VALUE.
        for (int i = 0; i < mainMenuFragmentsInfo.length; i++)
        {
            if (!fragmentsUsed[i])
            {
                short w2 = mainMenuFragmentsInfo[i][FRG_W_INDEX];
                short h2 = mainMenuFragmentsInfo[i][FRG_H_INDEX];
                if (w2 <= w && h2 <= h)
                {
                    distances[i] = h - h2;
                }
                else
                {
                    distances[i] = Integer.MAX_VALUE;
                }
            }
            else
            {
                distances[i] = Integer.MAX_VALUE;
            }
        }

        first = false;

        // The strict comparison keeps the lowest index on ties and never picks a MAX_VALUE entry,
        // so the result is -1 when no frame fits.
        int index = -1, minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < distances.length; i++)
        {
            if (minDistance > distances[i])
            {
                minDistance = distances[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * Kaynak paketindeki görseli, verilen anahtarla geçici olarak çözüp oluşturur.
     * 
     * @param resId
     * @param imageKey
     * @return
     */
    public final Image getResourceImage(int resId, byte[] imageKey)
    {
        // The image bytes are taken from resData in place. With a key, its bytes are swapped in
        // before decoding and swapped back afterwards, so resData and the key array both end up as
        // they started.
        activateResourcePack(resId);
        int imageResId = resId & 0x3FF;
        int offset = getResourceOffset(imageResId);
        reverseSwapBytes(resData, offset, imageKey);
        Image image = Image.createImage(resData, offset, packResourceLengths[imageResId]);
        reverseSwapBytes(resData, offset, imageKey);
        return image;
    }

    /**
     * Verilen baytları veriyle yer değiştirir; iki kez çağrılınca veri eski haline döner.
     * 
     * @param filePart
     * @param offset
     * @param options
     */
    private static void reverseSwapBytes(byte[] filePart, int offset, byte[] options)
    {
        // A null key leaves the data unchanged. Otherwise the key's bytes trade places with the
        // bytes starting 41 positions after offset, walking backwards. With offset 100 and a
        // 3-byte key, key[2] swaps with position 143, key[1] with 142 and key[0] with 141. Between
        // two calls the key array holds the displaced resource bytes.
        if (options != null)
        {
            int optionIndex = options.length - 1;
            offset += optionIndex + 41;
            for (; optionIndex >= 0; --optionIndex)
            {
                byte temp = filePart[offset];
                filePart[offset--] = options[optionIndex];
                options[optionIndex] = temp;
            }
        }
    }

    /**
     * Returns a copy, so callers may change it without touching resData.
     */
    public final byte[] getResourceBytes(int resId)
    {
        activateResourcePack(resId);
        int resourceId = resId & 0x3FF;
        byte[] data = new byte[packResourceLengths[resourceId]];
        System.arraycopy(resData, getResourceOffset(resourceId), data, 0, data.length);
        return data;
    }

    /**
     * The stream reads directly from the resData array of the pack that was active at the time of
     * the call.
     */
    public final DataInputStream getResourceStream(int resId)
    {
        activateResourcePack(resId);
        int resourceId = resId & 0x3FF;
        return new DataInputStream(new ByteArrayInputStream(resData, getResourceOffset(resourceId), packResourceLengths[resourceId]));
    }

    /**
     * Sums the lengths of all earlier resources. With lengths 10, 20 and 5, index 3 starts at 35.
     * The cost grows with the index.
     */
    private int getResourceOffset(int resId)
    {
        int offset = 0;
        while (--resId >= 0)
        {
            offset += packResourceLengths[resId];
        }
        return offset;
    }

    private void activateResourcePack(int resourceId)
    {
        // The pack number is the id shifted right by 10; 0xC05 gives pack 3, whose index is 5.
        // Pack 0 keeps whatever pack is loaded, and a repeated request for the active pack does
        // nothing.
        int resId = resourceId >> 10;
        if (resId != 0 && resId != targetResourcePack)
        {
            // A positive pack is read from the resource "/RP" followed by the number. A negative
            // one unloads the active pack.
            if (resId > 0)
            {
                try
                {
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/RP" + resId));
                    activateResourcePackStream(dis);
                    dis.close();
                }
                catch (Throwable e)
                {
                }
            }
            else
            {
                activateResourcePackStream(null);
            }
            // Recorded even if loading threw, so a failed pack is not reloaded on later calls.
            targetResourcePack = resId;
        }
    }

    public boolean activateResourcePackStream(DataInputStream dis)
    {
        // Always drops the old pack first, so after a failed read the arrays are null or only
        // partly filled.
        packResourceLengths = null;
        resourcePackMetaData = null;
        resData = null;
        if (dis == null)
        {
            targetResourcePack = -1;
            return false;
        }
        // 0 marks that a pack stream has been read; activateResourcePack then replaces it with the
        // real pack number.
        targetResourcePack = 0;
        int metaLength = 0;
        try
        {
            // Layout: one skipped byte, a char resource count, one short length per resource, a
            // metadata block of the same count of bytes, an int data length and the data itself.
            dis.read();
            metaLength = dis.readChar();
            packResourceLengths = new int[metaLength];
            for (int i = 0; i < packResourceLengths.length; ++i)
            {
                packResourceLengths[i] = dis.readShort();
            }
        }
        catch (Exception e)
        {
        }
        // Allocated even when the length table failed to read. In that case metaLength may still
        // be 0.
        resourcePackMetaData = new byte[metaLength];
        try
        {
            dis.readFully(resourcePackMetaData);
            int length = dis.readInt();
            resData = new byte[length];
            dis.readFully(resData);
        }
        catch (Exception e)
        {
        }
        // Returns true for any non-null stream, whether or not every read succeeded.
        return true;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into a char array as long as the byte
     * count, which is always enough because each char uses at least one byte. For bytes C3 A7:
     * (0x03 << 6) | 0x27 = 0xE7.
     */
    private static String decodeUtf8(byte[] data, int start, int length)
    {
        int count = 0;
        int i = 0;

        char[] result = new char[length];
        int c1;
        int c2;
        int c3;
        // Leading bytes below 128 are copied straight across until the first multibyte lead byte.
        while (i < length)
        {
            if ((c1 = (data[start + i] & 0xFF)) > 127)
            {
                break;
            }
            i++;
            result[count++] = (char) c1;
        }
        while (i < length)
        {
            switch ((c1 = (data[start + i] & 0xFF)) >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    result[count++] = (char) c1;
                    break;
                // Lead bytes 0xC0 to 0xDF start two-byte sequences, which carry 5 + 6 payload
                // bits.
                case 12:
                case 13:
                    i += 2;
                    c2 = data[start + i - 1];
                    result[count++] = (char) (((c1 & 0x1F) << 6) | ((c2 & 0x3F) << 0));
                    break;
                // Lead bytes 0xE0 to 0xEF start three-byte sequences, which carry 4 + 6 + 6 bits.
                case 14:
                    i += 3;
                    c2 = data[start + i - 2];
                    c3 = data[start + i - 1];
                    result[count++] = (char) (((c1 & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                    break;
            }

        }

        return new String(result, 0, count);
    }

    /**
     * Requires a prior activateUtfTextsResource. Entry textId spans from its own start index to
     * the next one.
     */
    public final String getUtfText(int textId)
    {
        int start = mTextStartIdx[textId];
        int end = mTextStartIdx[textId + 1];
        return decodeUtf8(mTextData, start, end - start);
    }

    /**
     * -1 unloads the texts. Any other value loads the file for BitmapFont.currentLangIndex,
     * because the argument is not used to pick the file. Errors leave the arrays partly filled,
     * and the stream is closed in every case.
     */
    public final void activateUtfTextsResource(int languageIndex)
    {
        if (languageIndex == -1)
        {
            mTextData = null;
            mTextStartIdx = null;
            return;
        }
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/text__" + BitmapFont.languageCodes[BitmapFont.currentLangIndex] + ".txt"));
            int dataSize = dis.readShort();
            // The file starts with a short total size and a short entry count. One extra slot
            // holds the end offset of the last entry.
            mTextStartIdx = new short[dis.readShort() + 1];
            // The byte array gets the total size minus two bytes per index slot. With 2 entries
            // there are 3 slots, so it is total size - 6.
            mTextData = new byte[dataSize - 2 * mTextStartIdx.length];
            int dataIndex = 0;
            int length;
            int i = 0;
            // Each entry is a short length followed by that many bytes. A zero or negative length
            // reads nothing and leaves the entry empty.
            for (; i < mTextStartIdx.length - 1; ++i)
            {
                mTextStartIdx[i] = (short) dataIndex;
                length = dis.readShort();
                if (length > 0)
                {
                    dis.readFully(mTextData, dataIndex, length);
                }
                dataIndex += length;
            }
            // The final slot marks the end of the last entry, so getUtfText works for the last id
            // as well.
            mTextStartIdx[i] = (short) dataIndex;
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Draws with the font currently selected in BitmapFont.
     */
    public void fontDrawString(Graphics g, String text, int x, int y, int anchor)
    {
        BitmapFont.drawString(g, BitmapFont.currentFont, text, x, y, anchor);
    }

    public int fontStringWidth(String text)
    {
        return BitmapFont.stringWidth(BitmapFont.currentFont, text);
    }

    /**
     * Measures a single character by wrapping it in a one-element array.
     */
    public int fontCharWidth(char character)
    {
        return BitmapFont.charsWidth(BitmapFont.currentFont, new char[] { character }, 1);
    }

    /**
     * Appends one animation to the shared tables. It records the id and where its key lists and
     * frame records begin. It decodes eleven delta-coded parts and then interleaves them into
     * partData0 (key lists) and partData1 (frame records). Exceptions are swallowed, so a failed
     * load can leave the animation registered with partial data.
     */
    public void loadResourceAnimations(int animResId)
    {
        try
        {
            int keyListCount;
            byte[] partData;
            int value;
            int partIndex;
            boolean useShortValues;
            int partLength;
            int frameCount;
            int storedLength;
            DataInputStream dis = getResourceStream(animResId);
            // The id tables grow by one entry per load. initializeAnimation later searches
            // animationIds for the id.
            this.animationIds = reallocShorts(this.animationIds, this.animationCount + 1);
            this.animationStartIdx = reallocShorts(this.animationStartIdx, this.animationCount + 1);
            this.animationFrameStartIdx = reallocShorts(this.animationFrameStartIdx, this.animationCount + 1);
            this.animationIds[this.animationCount] = (short) animResId;
            this.animationStartIdx[this.animationCount] = (short) this.keyListStartsLength;
            this.animationFrameStartIdx[this.animationCount] = (short) this.frameStartsLength;
            ++this.animationCount;
            // The top bit of the key list count is masked off.
            keyListCount = dis.readChar() & 0x7FFF;
            frameCount = dis.readChar();
            this.keyListStarts = reallocShorts(this.keyListStarts, this.keyListStartsLength + keyListCount);
            this.frameStarts = reallocShorts(this.frameStarts, this.frameStartsLength + frameCount);
            // The two chars give how many more bytes the key list and frame streams need.
            // Reserving them up front lets decodeAnimationValue write without bounds growth.
            this.partData0 = reallocBytes(this.partData0, this.partDataLength0 + dis.readChar());
            this.partData1 = reallocBytes(this.partData1, this.partDataLength1 + dis.readChar());
            int info0Count = 0;
            int info1Count = 0;
            // Size of the scratch buffer that each part is re-encoded into before being copied
            // out.
            partLength = dis.readChar();
            partData = new byte[partLength];
            this.animationParts = new byte[11][];
            for (partIndex = 0; partIndex < 11; partIndex++)
            {
                // Part 8 holds plain signed bytes: -128 is not an escape and values are not
                // accumulated. Every other part is delta-coded, and -128 there introduces a
                // two-byte short.
                useShortValues = partIndex != 8;
                // Parts 2, 6 and 7 are read back masked to 0 to 255, so one-byte values up to 255
                // are allowed.
                boolean unsigned = partIndex == 2 || partIndex == 6 || partIndex == 7;
                // Parts 0 and 1 have one value per key list. Parts 2 to 6 have one per key, and
                // the key total is the sum of part 1. Part 7 has one per frame, and parts 8 to 10
                // have one per sprite, and the sprite total is the sum of part 7.
                storedLength = keyListCount;
                if (partIndex > 1)
                {
                    storedLength = info0Count;
                }
                if (partIndex > 6)
                {
                    storedLength = frameCount;
                }
                if (partIndex > 7)
                {
                    storedLength = info1Count;
                }
                // The stored value is the difference from the previous one. Raw values 5, 3 and -2
                // decode to 5, 8 and 6.
                int accum = 0;
                for (int i = 0; i < storedLength; i++)
                {
                    value = dis.readByte();
                    // Only parts with escapes read a -128 byte as a following two-byte value.
                    if ((value == -128) && (useShortValues))
                    {
                        value = dis.readShort();
                    }
                    // Değerler bir önceki değere göre fark olarak saklanır.
                    int current = accum + value;

                    // Totals of the count parts, which give the value counts of the later parts.
                    if (partIndex == 1)
                    {
                        info0Count += current;
                    }
                    if (partIndex == 7)
                    {
                        info1Count += current;
                    }

                    boolean needsEscape;
                    if (unsigned)
                    {
                        // An unsigned value above 255 or equal to 128 is escaped. 128 would be
                        // stored as byte -128 and be mistaken for an escape, so it is written as
                        // -128, 0, 128.
                        needsEscape = (current > 255) || (current == 128);
                    }
                    else
                    {
                        // A signed value outside -127 to 127 is escaped. -128 itself is excluded
                        // so it never collides with the escape byte.
                        needsEscape = (current < -127) || (current > 127);
                    }

                    if (needsEscape)
                    {
                        // i also serves as the write position. An escape writes three bytes and
                        // raises storedLength by 2, so the number of values read stays at the
                        // original count.
                        partData[i] = -128;
                        i++;
                        partData[i] = (byte) (current >> 8);
                        i++;
                        partData[i] = (byte) (current & 0xFF);
                        storedLength += 2;
                    }
                    else
                    {
                        partData[i] = (byte) current;
                    }
                    // Delta accumulation happens only in parts with escapes, which means every
                    // part except 8.
                    if (useShortValues)
                    {
                        accum = current;
                    }
                }
                // storedLength is now the byte size of the re-encoded part, escapes included.
                this.animationParts[partIndex] = new byte[storedLength];
                System.arraycopy(partData, 0, this.animationParts[partIndex], 0, this.animationParts[partIndex].length);
            }
            this.partReadOffsets = new int[11];
            // Each key list in partData0 holds the part 0 value, a key count n, then n groups of
            // parts 2 to 6. keyListStarts records where each list starts, as shorts.
            for (int i = 0; i < keyListCount; i++)
            {
                // Each list in partData0 stores its loop count, key count n and then n groups of
                // five key values: duration, x, y, properties and frame number.
                this.keyListStarts[(this.keyListStartsLength++)] = (short) this.partDataLength0;
                decodeAnimationValue(0);
                // The key count is masked to 0 to 255, the same way readers mask it.
                value = decodeAnimationValue(1) & 0xFF;
                while (value-- > 0)
                {
                    for (int j = 0; j < 5; j++)
                    {
                        decodeAnimationValue(2 + j);
                    }
                }
            }
            // Each frame record in partData1 stores a sprite count n and then n triples of sprite
            // index, x offset and y offset.
            for (int i = 0; i < frameCount; i++)
            {
                // Record start offsets are what getAnimationBounds and paintAnimation look up by
                // frame number.
                this.frameStarts[(this.frameStartsLength++)] = (short) this.partDataLength1;
                value = decodeAnimationValue(7) & 0xFF;
                while (value-- > 0)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        decodeAnimationValue(8 + j);
                    }
                }
            }
            // The parts are released because the decoded streams now hold all their data.
            this.animationParts = null;
            this.partReadOffsets = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts object personId on key list number frameStartIdx of the animation loaded under
     * animResId; the list number is relative to that animation. The descriptor array grows to fit
     * the object, and time, key index and position all start at zero.
     */
    public void initializeAnimation(int personId, int animResId, int frameStartIdx)
    {
        int animIdx = 0;
        for (; animIdx < animationCount; animIdx++)
        {
            if (animResId == animationIds[animIdx])
            {
                break;
            }
        }
        // Turns the list number within the animation into a global index into keyListStarts.
        frameStartIdx = animationStartIdx[animIdx] + frameStartIdx;
        int descriptorIndex = personId * 8;
        animation = reallocShorts(animation, descriptorIndex + 8);
        short startPartIndex = keyListStarts[frameStartIdx];
        selectAnimationStream(true, startPartIndex);
        animation[(descriptorIndex + 0)] = 0;
        animation[(descriptorIndex + 1)] = 0;
        // Value 0 of the key list is its loop count. Zero means the animation does not run, a
        // positive count plays the list that many times and a negative one repeats forever.
        animation[(descriptorIndex + 2)] = (short) readAnimationValue(0);
        animation[(descriptorIndex + 3)] = 0;
        animation[(descriptorIndex + 4)] = 0;
        // Value 6 is the frame number of key 0 (position 2 + 0 * 5 + 4), so the first paint shows
        // the first key's frame.
        animation[(descriptorIndex + 5)] = (short) (readAnimationValue(6) & 0xFF);
        animation[(descriptorIndex + 6)] = startPartIndex;
        animation[(descriptorIndex + 7)] = (short) animIdx;
    }

    /**
     * Copies the next encoded value of the given part, one byte or an escape plus two bytes, to
     * the end of partData0 for parts 0 to 6 or partData1 for parts 7 to 10. It advances both read
     * and write positions. Callers use the return value for counts.
     */
    private int decodeAnimationValue(int partIndex)
    {
        byte[] outBuf = this.partData0;
        int outOffset = this.partDataLength0;
        if (partIndex > 6)
        {
            outBuf = this.partData1;
            outOffset = this.partDataLength1;
        }
        byte[] inData = this.animationParts[partIndex];
        int inOffset = this.partReadOffsets[partIndex];
        // Copying the encoded bytes unchanged keeps the escape format that readAnimationValue
        // expects.
        int value = inData[(inOffset++)];
        outBuf[(outOffset++)] = ((byte) value);
        if (value == -128)
        {
            byte v1 = inData[(inOffset++)];
            byte v2 = inData[(inOffset++)];
            outBuf[(outOffset++)] = v1;
            outBuf[(outOffset++)] = v2;
            value = v1 << 8 | v2;
        }
        this.partReadOffsets[partIndex] = inOffset;
        if (partIndex > 6)
        {
            this.partDataLength1 = outOffset;
        }
        else
        {
            this.partDataLength0 = outOffset;
        }
        return value;
    }

    /**
     * cursor is the byte position and cursorValueIdx is the index of the value under it.
     */
    public void selectAnimationStream(boolean partSelector0, int startOffset)
    {
        // true selects the key list stream and false the frame record stream.
        this.currentPartData = this.partData1;
        if (partSelector0)
        {
            this.currentPartData = this.partData0;
        }
        this.cursor = startOffset;
        this.streamStart = startOffset;
        this.cursorValueIdx = 0;
    }

    /**
     * Seçili akıştan valueIdx. değeri okur; -128 ile başlayan değerler iki baytlıktır.
     * 
     * @param valueIdx
     * @return
     */
    public int readAnimationValue(int valueIdx)
    {
        // Values are 1 or 3 bytes long, so the cursor can only walk forward. Asking for an earlier
        // value restarts the walk from the stream start. With bytes 5, -128, 1, 44, 7, value 0 is
        // 5, value 1 is 300 and value 2 is 7.
        if (valueIdx < this.cursorValueIdx)
        {
            this.cursorValueIdx = 0;
            this.cursor = this.streamStart;
        }
        while (valueIdx > this.cursorValueIdx)
        {
            if (this.currentPartData[(this.cursor++)] == -128)
            {
                this.cursor += 2;
            }
            this.cursorValueIdx += 1;
        }
        // A single byte is returned sign-extended; callers that want 0 to 255 mask with valueMask
        // or 0xFF.
        short value = this.currentPartData[this.cursor];
        this.valueMask = 255;
        if (value == -128)
        {
            value = (short) (this.currentPartData[this.cursor + 1] << 8 | this.currentPartData[this.cursor + 2] & 0xFF);
            this.valueMask = 65535;
        }
        return value;
    }

    /**
     * Advances object person by deltaTimeTicks through its key list and stores the new state. Keys
     * are five values each, and a key is left once time passes its duration. Among the keys
     * entered in this call, the one with the highest importance (ties go to the later key)
     * supplies the frame. When no key boundary is crossed, the current key's frame is used. It
     * returns true while the loop count stays nonzero.
     */
    public boolean updateAnimation(int person, int deltaTimeTicks)
    {
        int descriptorIndex = person * 8;
        /* Loop var */
        int loopCount = 0;
        // A finished or empty animation reports no movement and leaves the descriptor untouched.
        if ((loopCount = (this.animation[(descriptorIndex + 2)])) == 0)
        {
            this.animationDeltaX = 0;
            this.animationDeltaY = 0;
            return false;
        }
        // Time is stored in a short and read back as unsigned, so up to 65535 ticks fit.
        int time = (this.animation[(descriptorIndex + 0)] & 0xFFFF) + deltaTimeTicks;
        int keyIdx = this.animation[(descriptorIndex + 1)];
        int lastX = this.animation[(descriptorIndex + 3)];
        int lastY = this.animation[(descriptorIndex + 4)];
        // Every read below uses the key list this object was started on.
        selectAnimationStream(true, this.animation[(descriptorIndex + 6)]);
        int keyCount = readAnimationValue(0x1) & 0xFF;
        int maxImportance = 0;
        int mostImportantKeyIdx = keyIdx;
        // Subtracting each passed key's duration carries any remainder into the next key, so a
        // large delta can skip several keys in one call.
        while (time > (this.readAnimationValue(2 + keyIdx * 5 + 0) & valueMask))
        {
            time -= this.readAnimationValue(2 + keyIdx * 5 + 0) & this.valueMask;
            keyIdx++;
            // Reaching the end of the list counts one loop. A negative count is never decremented
            // and therefore repeats forever.
            if (keyIdx == keyCount)
            {
                if (loopCount > 0)
                {
                    loopCount--;
                    // When the last loop ends, the object stays on the last key with its full
                    // duration, which pins the position to that key's end.
                    if (loopCount == 0)
                    {
                        keyIdx--;
                        time = (this.readAnimationValue(2 + keyIdx * 5 + 0) & valueMask);
                        break;
                    }
                }
                keyIdx = 0;
                // Wrapping restarts positions from the first key, so the last key's position is
                // subtracted from the previous one to keep the delta continuous. The read just
                // before leaves cursorValueIdx on the last key's x, so cursorValueIdx + 1 is its y.
                lastX -= this.readAnimationValue(2 + (keyCount - 1) * 5 + 1);
                // lastY follows the same adjustment as lastX.
                lastY -= this.readAnimationValue(this.cursorValueIdx + 1);
            }
            // The low six bits of the properties value are the key's importance and the bits above
            // are its motion type.
            int importance = this.readAnimationValue(2 + keyIdx * 5 + 3) & 0x3F;
            if (importance >= maxImportance)
            {
                maxImportance = importance;
                mostImportantKeyIdx = keyIdx;
            }
        }
        int frameNumber = (readAnimationValue(2 + mostImportantKeyIdx * 5 + 4) & 0xFF);
        // The position comes from the key the object ended on, even when the frame came from a
        // more important key.
        int baseOffset = 2 + keyIdx * 5;
        /* Animasyon dosyalarından alınan değerler. */
        int posX = readAnimationValue(baseOffset + 1);
        int posY = readAnimationValue(baseOffset + 2);
        int props = readAnimationValue(baseOffset + 3);
        int type = props >> 6;
        // A nonzero motion type interpolates from the previous key's position, or from 0,0 for key
        // 0, toward this key's position.
        if (type > 0)
        {
            baseOffset -= 5;
            int x1 = 0;
            int y1 = 0;
            if (keyIdx != 0)
            {
                x1 = readAnimationValue(baseOffset + 1);
                y1 = readAnimationValue(baseOffset + 2);
            }
            int x0 = posX;
            int y0 = posY;
            // The ratio is 12-bit fixed point, and the duration is kept at least 1. Going from x
            // 10 to x 30 at time 5 of 20: ratio = 5 * 4096 / 20 = 1024 and x = 10 + (20 * 1024 >>
            // 12) = 15.
            int ratio = (time << 12) / Math.max(0x1, readAnimationValue(2 + keyIdx * 5 + 0) & valueMask);
            posX = x1 + ((x0 - x1) * ratio >> 12);
            posY = y1 + ((y0 - y1) * ratio >> 12);
        }
        // Values are narrowed to short, the storage size of the descriptor.
        this.animation[(descriptorIndex + 0)] = (short) time;
        this.animation[(descriptorIndex + 1)] = (short) keyIdx;
        this.animation[(descriptorIndex + 2)] = (short) loopCount;
        this.animation[(descriptorIndex + 3)] = (short) posX;
        this.animation[(descriptorIndex + 4)] = (short) posY;
        this.animation[(descriptorIndex + 5)] = (short) frameNumber;
        // The delta is against the previous position, adjusted above for every wrap of the list.
        this.animationDeltaX = (posX - lastX);
        this.animationDeltaY = (posY - lastY);
        return loopCount != 0;
    }

    /**
     * Writes into outBox the x, y, width and height of the rectangle around every sprite of the
     * object's current frame, relative to refX and refY. Bit 2 of flip mirrors sprites
     * horizontally and bit 1 vertically. Mirroring sprite x 2, width 10 and offset 3 gives dx -15,
     * so it spans -15 to -5.
     */
    public void getAnimationBounds(SpriteFrame[] gobs, int person, int refX, int refY, int flip, int[] outBox)
    {
        int left = 0x7FFFFFFF;
        int top = 0x7FFFFFFF;
        int right = 0x80000000;
        int bottom = 0x80000000;
        int valueIdx = 0;
        // The frame record is found from the animation index (descriptor slot 7) and the current
        // frame number (slot 5).
        int startOffset = frameStarts[this.animationFrameStartIdx[this.animation[(person * 8 + 7)]] + this.animation[(person * 8 + 5)]];
        selectAnimationStream(false, startOffset);
        // Value 0 is the sprite count, so per-sprite values start at index 1.
        valueIdx++;
        SpriteFrame gob;
        int frameIndex;
        int x;
        int y;
        int dx;
        int dy;
        int frameCount = readAnimationValue(0) & 0xFF;
        while (frameCount-- > 0)
        {
            frameIndex = readAnimationValue(valueIdx++) & 0xFF;
            x = readAnimationValue(valueIdx++);
            y = readAnimationValue(valueIdx++);
            gob = gobs[frameIndex];
            dx = gob.x + x;
            dy = gob.y + y;
            if ((flip & 0x2) != 0)
            {
                dx = -dx - gob.width;
            }
            if ((flip & 0x1) != 0)
            {
                dy = -dy - gob.height;
            }
            left = Math.min(left, dx);
            top = Math.min(top, dy);
            right = Math.max(right, dx + gob.width);
            bottom = Math.max(bottom, dy + gob.height);
        }
        // The box is expressed as origin plus size rather than as corners.
        outBox[0] = (refX + left);
        outBox[1] = (refY + top);
        outBox[2] = (right - left);
        outBox[3] = (bottom - top);
    }

    /**
     * Draws every sprite of the object's current frame at x, y, passing transform through to
     * SpriteFrame.draw.
     */
    public void paintAnimation(Graphics g, SpriteFrame[] gobs, int person, int x, int y, int transform)
    {
        int valueIdx = 0;
        // The record lookup is the same as in getAnimationBounds.
        int startOffset = frameStarts[this.animationFrameStartIdx[this.animation[(person * 8 + 7)]] + this.animation[(person * 8 + 5)]];
        selectAnimationStream(false, startOffset);
        valueIdx++;
        int spriteIdx;
        int deltaX;
        int deltaY;
        int sequenceCount = readAnimationValue(0) & 0xFF;
        for (; sequenceCount-- > 0;)
        {
            spriteIdx = readAnimationValue(valueIdx++) & 0xFF;
            deltaX = readAnimationValue(valueIdx++);
            deltaY = readAnimationValue(valueIdx++);
            SpriteFrame gob = gobs[spriteIdx];
            // The frame's offsets are added to the shared SpriteFrame only for the draw and then
            // removed, so the frame array is unchanged for other callers.
            gob.x += deltaX;
            gob.y += deltaY;
            gob.draw(g, x, y, transform);
            gob.x -= deltaX;
            gob.y -= deltaY;
        }
    }

    /**
     * Diziyi gerekirse büyütür; yeterince büyükse aynı diziyi döndürür.
     * 
     * @param a
     * @param length
     * @return
     */
    private static short[] reallocShorts(short[] a, int length)
    {
        // A null array gets twice the length plus 16. An array that is already long enough is
        // returned as is. Otherwise a copy of about 9/8 of the length plus 8 is made; a request
        // for 100 gives 112 + 8 = 120.
        if (a == null)
        {
            return new short[(length << 1) + 16];
        }
        if (a.length >= length)
        {
            return a;
        }
        short[] array = new short[(length * 9 >> 3) + 8];
        System.arraycopy(a, 0, array, 0, a.length);
        return array;
    }

    /**
     * Same growth rule as reallocShorts without the extra 8, so a request for 100 gives 112.
     */
    private static byte[] reallocBytes(byte[] a, int length)
    {
        if (a == null)
        {
            return new byte[(length << 1) + 16];
        }
        if (a.length >= length)
        {
            return a;
        }
        byte[] array = new byte[length * 9 >> 3];
        System.arraycopy(a, 0, array, 0, a.length);
        return array;
    }

    /**
     * Kontrol edilen tuşun basılıp basılmadığı kontrol edilir.
     * 
     * @param ks
     * @return
     */
    public boolean isKeyPressed(byte ks)
    {
        // ks is a bit number such as JG_KEY_NUM2, not a mask.
        return (this.pressedKeyBits & 1 << ks) != 0;
    }

    /**
     * Bir tuşun basıldığını kontrol ediyoruz.
     * 
     * @return
     */
    public boolean isAnyKeyTyped()
    {
        return this.justPressedKeyBits != 0;
    }

    /**
     * Mevcut tuşu temizler.
     */
    public synchronized void resetKeyStates()
    {
        // Keys held now are queued as released, so the next updateKeyStates reports them once in
        // justReleasedKeyBits.
        this.pendingPressedKeyBits = 0;
        this.persistentPressedKeyBits = 0;
        this.pendingReleasedKeyBits |= this.pressedKeyBits;
        this.justPressedKeyBits = 0;
        this.pressedKeyBits = 0;
        this.justReleasedKeyBits = 0;
    }

    public int getKeyPressedStates()
    {
        return this.pressedKeyBits;
    }

    public int getKeyReleasedStates()
    {
        return this.justReleasedKeyBits;
    }

    /**
     * Bu tikte yeni basılan tuşların bitlerini döndürür.
     * 
     * @return
     */
    public int getKeyTypedStates()
    {
        return this.justPressedKeyBits;
    }

    /**
     * updateKey metodu yeni gelen tuşları kaydediyor ve uygun parametreler içersinde kaydediyor.
     */
    public synchronized void updateKeyStates()
    {
        // Turns the events collected since the previous call into the masks the game reads during
        // this tick. A key pressed and released between two calls shows as pressed, just pressed
        // and just released in the same tick, so a quick tap is not lost. run() does not call this
        // method.
        this.justPressedKeyBits = this.pendingPressedKeyBits;
        this.pendingPressedKeyBits = 0;
        // Releases clear held keys only here, after the presses above have been taken.
        this.persistentPressedKeyBits &= ~this.pendingReleasedKeyBits;
        this.pressedKeyBits = (this.justPressedKeyBits | this.persistentPressedKeyBits);
        this.justReleasedKeyBits = this.pendingReleasedKeyBits;
        this.pendingReleasedKeyBits = 0;
    }

    /**
     * Every keyBitMap index whose code matches gets its bit, so a code listed at several indexes
     * sets several bits. Code 0 is ignored because unset table entries are zero.
     */
    private void setKeyState(int keyCode, boolean isPressed)
    {
        if (keyCode == 0)
        {
            return;
        }
        synchronized (this)
        {
            for (int i = 1; i < keyBitMap.length; i++)
            {
                if (keyBitMap[i] == keyCode)
                {
                    int bit = 1 << i;
                    if (isPressed)
                    {
                        this.pendingPressedKeyBits |= bit;
                        this.persistentPressedKeyBits |= bit;
                        // A new press cancels a release still pending for the same bit.
                        this.pendingReleasedKeyBits &= ~bit;
                    }
                    else
                    {
                        this.pendingReleasedKeyBits |= bit;
                    }
                }
            }
        }
    }

    /**
     * Bir tuşa basıldığında çalışır. Basılan tuş kodunu argument olarak alır.
     */
    public void keyPressed(int code)
    {
        // Records the key and also passes the event on to FullCanvas.
        setKeyState(code, true);
        super.keyPressed(code);
    }

    /**
     * Bir tuş bırakıldığında çalışır.
     */
    public void keyReleased(int code)
    {
        setKeyState(code, false);
        super.keyReleased(code);
    }

    /**
     * Tekrar eden tuş olayları burada işlenmez.
     */
    public void keyRepeated(int code)
    {
        super.keyRepeated(code);
    }

    /**
     * Tik başına hesaba katılan en fazla süre.
     * 
     * @param maxMilliseconds
     */
    public void setMaxMillisPerTick(int maxMilliseconds)
    {
        this.maxMillisPerTick = maxMilliseconds;
    }

    /**
     * Tik başına en az süre.
     * 
     * @param minMilliseconds
     */
    public void setMinMillisPerTick(int minMilliseconds)
    {
        this.minMillisPerTick = minMilliseconds;
    }

    /**
     * Value computed by run() for the current tick, already clamped to the min and max limits.
     */
    public int getElapsedMillisSinceLastTick()
    {
        return this.elapsedMillisSinceLastTick;
    }

    public void paint(Graphics g)
    {
        paintFrame(g);
    }

    /**
     * Called only from paint. A null Graphics is ignored. The first paint sets the game size to
     * the full canvas while the width is still 0.
     */
    private void paintFrame(Graphics g)
    {
        if (g == null)
        {
            return;
        }
        // The full-repaint request is consumed by this paint; isFullRepaint stays true until the
        // next paint.
        this.repaintAll = this.repaintRequested;
        this.repaintRequested = false;
        if (canvasW == 0)
        {
            setGameSize(getWidth(), getHeight());
        }
        // The clip is reset to the game area before the subclass paints.
        resetGameClip(g);
        paintGameView(g);
    }

    /**
     * Values that are not positive or larger than the canvas fall back to the full canvas size;
     * setGameSize(0, 400) on a 176x208 canvas gives 176x208. The change also requests a full
     * repaint.
     */
    public void setGameSize(int w, int h)
    {
        this.repaintRequested = true;
        if (w <= 0 || w > getWidth())
        {
            w = getWidth();
        }
        if (h <= 0 || h > getHeight())
        {
            h = getHeight();
        }
        canvasW = w;
        canvasH = h;
        this.halfWidth = (canvasW >> 1);
        this.halfHeight = (canvasH >> 1);
    }

    public void resetGameClip(Graphics g)
    {
        g.setClip(0, 0, canvasW, canvasH);
    }

    /**
     * Once a game size is set, the clip is trimmed to it. x -5 with width 20 becomes x 0 with
     * width 15, and an area running past canvasW loses the excess.
     */
    public void setGameClip(Graphics g, int x, int y, int width, int height)
    {
        if ((this.halfWidth | this.halfHeight) != 0)
        {
            if (x < 0)
            {
                width += x;
                x = 0;
            }
            int offset = x + width - canvasW;
            if (offset > 0)
            {
                width -= offset;
            }
            if (y < 0)
            {
                height += y;
                y = 0;
            }
            offset = y + height - canvasH;
            if (offset > 0)
            {
                height -= offset;
            }
        }
        g.setClip(x, y, width, height);
    }

    public boolean isFullRepaint()
    {
        return this.repaintAll;
    }

    public void setFullRepaint()
    {
        this.repaintRequested = true;
    }

    /**
     * Exit stops the loop and ends the MIDlet. Code 4 does nothing. Start, interrupt, resume and
     * any other code request a full repaint, make the next tick report minimum time and clear all
     * key states.
     */
    public void onSystemEvent(int eventCode)
    {
        switch (eventCode)
        {
            case SYSTEM_EVENT_EXIT:
                this.stopRequested = true;
                this.midlet.notifyDestroyed();
                break;
            case 4:
                break;
            default:
                this.repaintRequested = true;
                this.resetTickTimer = true;
                resetKeyStates();
        }
    }

    /**
     * Posts an interrupt only while the loop runs; run() handles it on the loop thread.
     */
    public final void hideNotify()
    {
        if (this.isRunning)
        {
            postSystemEvent(SYSTEM_EVENT_INTERRUPT);
        }
    }

    /**
     * When the loop already runs, this waits two seconds on the calling thread before posting
     * resume. The first call starts the loop thread, and shouldRun keeps later calls from starting
     * another.
     */
    public final void showNotify()
    {
        if (this.isRunning)
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch (InterruptedException e)
            {
            }
            postSystemEvent(SYSTEM_EVENT_RESUME);
        }
        if (!this.shouldRun)
        {
            this.shouldRun = true;
            new Thread(this).start();
        }
    }

    /**
     * Çıkış olayı bekliyorsa başka bir olay onun yerine geçmez.
     * 
     * @param eventCode
     */
    public synchronized void postSystemEvent(int eventCode)
    {
        // Once exit is posted it stays, and later events do not overwrite it.
        if (this.signalCode != SYSTEM_EVENT_EXIT)
        {
            this.signalCode = eventCode;
        }
    }

    /**
     * The check and the reset share the lock with postSystemEvent, so a posted event is taken at
     * most once.
     */
    private synchronized boolean consumeEvent(int eventCode)
    {
        boolean pending;
        if (pending = this.signalCode == eventCode)
        {
            this.signalCode = -1;
        }
        return pending;
    }

    /**
     * When the MIDlet reports that it must exit before the request can be served, the canvas
     * handles it as an exit. The method returns true in every case.
     */
    public boolean platformRequest(String uri)
    {
        try
        {
            if (this.midlet.platformRequest(uri))
            {
                onSystemEvent(SYSTEM_EVENT_EXIT);
            }
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * Game loop. It starts by handling the start event, then repeats: take an interrupt, time the
     * tick, take a resume, run the logic, and repaint synchronously while shown. It ends when
     * stopRequested is set.
     */
    public final void run()
    {
        // The start event resets the tick timer, so the first tick reports the minimum instead of
        // a time measured from 0.
        onSystemEvent(SYSTEM_EVENT_START);
        this.isRunning = true;
        while (!this.stopRequested)
        {
            // Interrupts are handled even while the canvas is hidden.
            if (consumeEvent(SYSTEM_EVENT_INTERRUPT))
            {
                onSystemEvent(SYSTEM_EVENT_INTERRUPT);
            }
            if (isShown())
            {
                long currentTime = System.currentTimeMillis();
                if (this.resetTickTimer)
                {
                    this.resetTickTimer = false;
                    this.elapsedMillisSinceLastTick = this.minMillisPerTick;
                }
                else
                {
                    // A gap of more than 4 seconds is handled like a hide and show. That posts
                    // interrupt and then resume, and showNotify sleeps two seconds on this thread
                    // first.
                    this.elapsedMillisSinceLastTick = (int) (currentTime - this.lastTickTime);
                    if (this.elapsedMillisSinceLastTick > 4000)
                    {
                        try
                        {
                            Thread.sleep(50L);
                            hideNotify();
                            Thread.sleep(50L);
                            showNotify();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    // A long tick, or a negative one after a clock change, reports the maximum.
                    // With a max of 100 ms, a measured 250 ms is reported as 100.
                    if (this.elapsedMillisSinceLastTick > this.maxMillisPerTick || this.elapsedMillisSinceLastTick < 0)
                    {
                        this.elapsedMillisSinceLastTick = this.maxMillisPerTick;
                    }
                    if (this.elapsedMillisSinceLastTick < this.minMillisPerTick)
                    {
                        // A tick that is too short sleeps the remainder, at least 10 ms, and
                        // reports the minimum. With a minimum of 10 and 4 ms elapsed, it sleeps 10
                        // ms and reports 10. The next tick is timed from the end of the sleep.
                        int sleepMillis = this.minMillisPerTick - this.elapsedMillisSinceLastTick;
                        if (sleepMillis < 10)
                        {
                            sleepMillis = 10;
                        }
                        this.elapsedMillisSinceLastTick = this.minMillisPerTick;
                        try
                        {
                            Thread.sleep(sleepMillis);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        currentTime = System.currentTimeMillis();
                    }
                }
                // Marks the start of this tick, after any sleep above.
                this.lastTickTime = currentTime;
                // A resume is handled after timing and before the logic, so the resumed tick
                // reports the minimum time.
                if (consumeEvent(SYSTEM_EVENT_RESUME))
                {
                    onSystemEvent(SYSTEM_EVENT_RESUME);
                }
                tickGameLogic();
                if (this.tickRunnable != null)
                {
                    this.tickRunnable.run();
                }
                // Leaves at once after an exit requested during the tick, so no further paint
                // happens.
                if (this.stopRequested)
                {
                    break;
                }
                if (isShown())
                {
                    // serviceRepaints waits for the paint to finish, so painting never overlaps
                    // the next tick's logic.
                    repaint();
                    serviceRepaints();
                }
            }
            else
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e)
                {
                }
                // Time spent hidden is not counted in the next tick.
                this.resetTickTimer = true;
            }
            // Gives other threads, such as key event delivery, a chance to run between ticks.
            Thread.yield();
        }
    }

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Reads the resource "/" + resource_name as a short length followed by that many image bytes.
     * It returns null on any failure and closes the stream in every case.
     */
    public final Image getImage(String resource_name)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/" + resource_name));
            int imageDataLength = dis.readShort();
            byte[] imageData = new byte[imageDataLength];
            dis.readFully(imageData);
            return Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
