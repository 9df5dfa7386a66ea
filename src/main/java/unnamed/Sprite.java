/*
 * Loads sprite definitions from resource files and draws their frames. load reads /sprite/name.dat
 * once, and readSprites builds the image sheets, a per-sheet table of 4-byte source rectangles, a
 * pool of frames and the named sprites that index into that pool. Each sprite goes into
 * spriteStore unless a target table is given. Sprites from one file share sheets, rectangle tables
 * and frame arrays, and copyOrGet returns either the stored instance or a shallow copy with its
 * own frame cursor. Painting walks the parts of the current frame, looks up each rectangle and
 * draws it transformed through GameScreen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Names of .dat files already read into spriteStore; only the keys matter, the values are
     * empty strings.
     */
    public static Hashtable spriteCache = new Hashtable();
    private Image[] images = null;
    /**
     * Maps a sprite name to its loaded instance; a later file that defines the same name replaces
     * the earlier entry.
     */
    public static Hashtable spriteStore = new Hashtable();
    private byte[][] parts;
    private static Hashtable pendingSprites = new Hashtable();
    /**
     * frames[f][p] is a 6-byte part: sheet index, rectangle offset low and high byte, x offset, y
     * offset and transform.
     */
    private byte[][][] frames;
    /**
     * Per frame, 1 when the frame header's second and fourth bytes were both zero, else 0.
     */
    public byte[] frameFlags;

    public static Hashtable animationCache = new Hashtable();
    public boolean active = false;
    public byte currentFrame;
    public byte frameCount;
    private static Hashtable imageCache = new Hashtable();

    Sprite()
    {
    }

    private Sprite(String name, byte count)
    {
        this.frameCount = count;
        this.frames = new byte[count][][];
        this.frameFlags = new byte[count];
    }

    /**
     * With copy false the stored instance itself comes back, so every holder sees its frame
     * changes. With copy true a new Sprite shares the arrays but keeps its own currentFrame and
     * active state. An unknown name gives null either way.
     */
    public static Sprite copyOrGet(String name, boolean copy)
    {
        Sprite stored = (Sprite)spriteStore.get(name);
        if (copy) {
            if (stored == null) {
                return null;
            }

            Sprite duplicate;
            (duplicate = new Sprite()).images = stored.images;
            duplicate.parts = stored.parts;
            duplicate.frames = stored.frames;
            duplicate.frameFlags = stored.frameFlags;
            duplicate.frameCount = stored.frameCount;
            return duplicate;
        }
        return stored;
    }

    public static Sprite load(String name, Hashtable target, boolean copy, byte type)
    {
        try
        {
            // A file name is cached only when loading into spriteStore. With a target table the
            // file is read again on each call, and the return value still comes from spriteStore.
            // Any failure prints and returns null.
            if (spriteCache.containsKey(name)) {
                return copyOrGet(name, copy);
            }
            // The absolute resource path /sprite/name.dat is resolved through the Hashtable class,
            // and the finally closes the stream even when reading throws.
            DataInputStream in = new DataInputStream(spriteCache.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(name).append(".dat").toString()));
            try {
                readSprites(in, target);
            } finally {
                in.close();
            }
            if (target == null) {
                spriteCache.put(name, "");
            }
            return copyOrGet(name, copy);
        }
        catch (Exception e) {
            e.printStackTrace();
        }return null;
    }

    /**
     * The arrays of every stored sprite are nulled before the tables are cleared. Instances handed
     * out with copy false become empty, while copies made earlier keep their own array references.
     */
    public static void clearAll()
    {
        spriteCache.clear();
        pendingSprites.clear();
        imageCache.clear();

        Enumeration elements = spriteStore.elements();
        while (elements.hasMoreElements()) {
            Sprite sprite;
            (sprite = (Sprite)elements.nextElement()).parts = null;
            sprite.frameFlags = null;
            sprite.images = null;
            sprite.frames = null;
        }

        spriteStore.clear();
        System.gc();
    }

    public final void setFrame(byte frame)
    {
        this.currentFrame = frame;
    }

    /**
     * Wraps to 0 after the last frame: with frameCount 4, frame 3 advances to 0.
     */
    public final void nextFrame()
    {
        this.currentFrame = ((byte)(this.currentFrame + 1)); this.currentFrame = (this.currentFrame == this.frameCount ? 0 : this.currentFrame);
    }

    /**
     * Unlike nextFrame this does not wrap, so currentFrame can reach frameCount.
     */
    public final void advanceFrame()
    {
        this.currentFrame = ((byte)(this.currentFrame + 1));
    }

    public final byte getFrame()
    {
        return this.currentFrame;
    }

    /**
     * For each part, bytes 1-2 give the offset of a 4-byte record in the sheet's table: height,
     * width, source x, source y. A stored offset byte of 3 becomes 12, so bytes 12-15 are read.
     * Source x and y are read unsigned (0-255), and the part's x and y offsets are added to the
     * given position.
     */
    public final void paintFrame(int x, int y, Graphics g)
    {
        try
        {
            byte[][] frame;
            int count = (frame = this.frames[this.currentFrame]).length;

            try
            {
                for (int j = 0; j < count; j++)
                {
                    byte imageIndex = frame[j][0];

                    int offset = frame[j][1] & 0xFF | (frame[j][2] & 0xFF) << 8;
                    byte[] part;
                    byte partHeight = (part = this.parts[imageIndex])[offset++];
                    byte partWidth = part[offset++];

                    int srcX = toUnsigned(part[offset++]);

                    int srcY = toUnsigned(part[offset]);

                    int drawX = frame[j][3] + x;
                    int drawY = frame[j][4] + y;

                    GameScreen.drawTransformedRegion(this.images[imageIndex], srcX, srcY, partWidth, partHeight, frame[j][5], false, drawX, drawY, g);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paintFrameCopy(int x, int y, Graphics g)
    {
        try
        {
            byte[][] frame;
            int count = (frame = this.frames[this.currentFrame]).length;
            try
            {
                for (int j = 0; j < count; j++)
                {
                    byte imageIndex = frame[j][0];

                    int offset = frame[j][1] & 0xFF | (frame[j][2] & 0xFF) << 8;
                    byte[] part;
                    byte partHeight = (part = this.parts[imageIndex])[offset++];
                    byte partWidth = part[offset++];

                    int srcX = toUnsigned(part[offset++]);

                    int srcY = toUnsigned(part[offset]);

                    int drawX = frame[j][3] + x;
                    int drawY = frame[j][4] + y;

                    GameScreen.drawTransformedRegion(this.images[imageIndex], srcX, srcY, partWidth, partHeight, frame[j][5], false, drawX, drawY, g);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each part overwrites image, so the result is the crop of the frame's last part, or null for
     * a frame with no parts or on error.
     */
    public final Image createImage()
    {
        Image image = null;
        try
        {
            byte[][] frame;
            int count = (frame = this.frames[this.currentFrame]).length;
            for (int j = 0; j < count; j++)
            {
                byte imageIndex = frame[j][0];

                int offset = frame[j][1] & 0xFF | (frame[j][2] & 0xFF) << 8;
                byte[] part;
                byte partHeight = (part = this.parts[imageIndex])[offset++];
                byte partWidth = part[offset++];

                int srcX = toUnsigned(part[offset++]);

                int srcY = toUnsigned(part[offset]);

                image = GameScreen.createTransformedImage(this.images[imageIndex], srcX, srcY, partWidth, partHeight, frame[j][5], false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns the whole sheet behind the first part, not a cropped region, and null for a frame
     * with no parts.
     */
    public final Image getFirstImage()
    {
        byte[][] frame;
        if ((frame = this.frames[this.currentFrame]).length > 0) {
            byte imageIndex = frame[0][0];
            return this.images[imageIndex];
        }
        return null;
    }

    /**
     * Maps a signed byte to 0-255; for example, -1 becomes 255.
     */
    private static int toUnsigned(int value)
    {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }

    /**
     * The file holds an image count, then for each image its slot index and a UTF name for
     * /sprite/name.bin. Next comes an unsigned frame count with the frames, then the named
     * sprites, each listing frame indices into the pool.
     */
    private static void readSprites(DataInputStream in, Hashtable target) throws Exception
    {
        try
        {
            byte imageCount;
            Image[] images = new Image[imageCount = in.readByte()];
            byte[][] parts = new byte[imageCount][];
            for (int i = 0; i < imageCount; i++)
            {
                byte index = in.readByte();
                String fileName = in.readUTF();
                // Each .bin file starts with the rectangle table, and everything after the table
                // is the image data passed to Image.createImage.
                DataInputStream partStream = new DataInputStream(in.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(fileName).append(".bin").toString()));
                parts[index] = readPartData(partStream);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                for (int n; (n = partStream.read(buffer)) != -1; ) {
                    png.write(buffer, 0, n);
                }
                byte[] imageData = png.toByteArray();
                partStream.close();
                images[index] = Image.createImage(imageData, 0, imageData.length);
            }

            int frameTotal;
            byte[][][] frames = new byte[frameTotal = toUnsigned(in.readByte())][][];
            byte[] flags = new byte[frameTotal];
            // Each frame is stored at the index read from the file, so file order need not match.
            // Of the four header bytes, only the second and fourth are used, to set the flag.
            for (int i = 0; i < frameTotal; i++) {
                int frameIndex = toUnsigned(in.readByte());
                in.readByte();
                byte secondByte = in.readByte();
                in.readByte();
                byte fourthByte = in.readByte();
                if ((secondByte == 0) && (fourthByte == 0))
                    flags[frameIndex] = 1;
                else {
                    flags[frameIndex] = 0;
                }
                int partCount = toUnsigned(in.readByte());
                frames[frameIndex] = new byte[partCount][6];
                for (int j = 0; j < partCount; j++) {
                    frames[frameIndex][j][0] = in.readByte();

                    // part offset is stored in units of four bytes, split into low and high byte
                    short offset = (short)(in.readByte() << 2);
                    frames[frameIndex][j][1] = (byte)offset;
                    frames[frameIndex][j][2] = (byte)(offset >> 8);

                    frames[frameIndex][j][3] = in.readByte();
                    frames[frameIndex][j][4] = in.readByte();
                    frames[frameIndex][j][5] = in.readByte();
                }
            }

            byte spriteCount = in.readByte();
            // Each sprite's frame slots point into the shared frame pool, so sprites that reuse a
            // frame share the same array.
            for (int i = 0; i < spriteCount; i++) {
                String name = in.readUTF();
                byte count = in.readByte();
                Sprite sprite = new Sprite(name, count);
                for (int j = 0; j < count; j++) {
                    int frameIndex = toUnsigned(in.readByte());
                    sprite.frames[j] = frames[frameIndex];
                    sprite.frameFlags[j] = flags[frameIndex];
                }
                sprite.images = images;
                sprite.parts = parts;
                if (target == null) {
                    spriteStore.put(name, sprite);
                }
                else {
                    target.put(name, sprite);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A nonzero count gives that many records of one skipped byte followed by four kept bytes, so
     * count 2 reads 10 bytes and returns 8. A zero count means a single 4-byte record with no
     * skipped byte.
     */
    private static byte[] readPartData(DataInputStream in)
        throws IOException
    {
        byte count;
        byte[] data;
        if ((count = in.readByte()) != 0) {
            data = new byte[count << 2];
            for (int i = 0; i < count; i++) {
                int start = i << 2;
                in.readByte(); for (int j = start; j < start + 4; j++)
                    data[j] = in.readByte();
            }
        } else {
            data = new byte[4];
            for (int k = 0; k < 4; k++) {
                data[k] = in.readByte();
            }
        }
        return data;
    }
}
