/*
 * Reads a packed image resource: one header byte, a frame count, a table of per-frame offsets,
 * then the image bytes. The one-argument constructor loads all image bytes; the three-argument one
 * loads only the first preloadFrames frames and can keep a least-recently-used cache of decoded
 * images keyed by frame, scale flag and zoom. getImage, getScaledImage and load all go through
 * fetchImage, and decodeImage turns a frame's byte range into an Image through the platform,
 * ImageDecoder or ImageScaler. seekStream reopens the resource positioned at a frame's bytes.
 */
package app.host;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.GameCanvas;

public class SpriteBank {
    public static SpriteBank shared;
    private String name;
    private int maxFrames;
    private int preloadFrames;
    /**
     * Cache slot count; the cache arrays exist only when this and preloadFrames are both positive,
     * yet fetchImage uses them whenever this is positive.
     */
    private short maxCacheable;
    public Image currentImage;
    private int[] offsets;
    private byte[] pixelData;
    private int headerSize;
    private Image[] cache;
    private short[] cacheKeys;
    /**
     * Per-slot recency: always a permutation of 0 to maxCacheable-1, with 0 the least recently
     * used slot.
     */
    private short[] cacheAge;
    private byte[] cacheScale;
    private int[] cacheZoom;
    private DataInputStream stream;

    public SpriteBank() {
        maxFrames = 0;
        preloadFrames = 0;
        headerSize = 0;
        maxCacheable = 0;
    }

    public SpriteBank(String name, int preloadFrames, int cacheSize) throws IOException {
        maxFrames = 0;
        this.preloadFrames = 0;
        headerSize = 0;
        maxCacheable = 0;

        this.name = name;
        this.preloadFrames = preloadFrames;
        maxCacheable = (short) cacheSize;

        stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        readHeader();

        new StringBuffer()
                .append("Bin Files ")
                .append(name)
                .append(" OK")
                .toString();
    }

    public SpriteBank(String name) throws IOException {
        maxFrames = 0;
        preloadFrames = 0;
        headerSize = 0;
        maxCacheable = 0;

        this.name = name;
        preloadFrames = 0;
        maxCacheable = 0;

        stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        readHeader();

        // The last offset marks the end of the image data, so it equals the total byte count.
        pixelData = new byte[offsets[offsets.length - 1]];
        stream.readFully(pixelData);
        stream.close();

        new StringBuffer()
                .append("Bin Files ")
                .append(name)
                .append(" OK")
                .toString();
    }

    public int getOffset(int i) {
        // Returns -1 for frames outside the table.
        if (i < 0 || i >= maxFrames) {
            return -1;
        }
        return offsets[i];
    }

    public byte[] getData() {
        return pixelData;
    }

    private void readHeader() throws IOException {
        headerSize = stream.readUnsignedByte();

        int totalFrames = stream.readUnsignedShort();
        // The count is stored with the header byte added, and each offset with header times index
        // added: with header 2, stored offsets 0, 102, 254 become 0, 100, 250.
        maxFrames = totalFrames - headerSize;
        offsets = new int[maxFrames];

        for (int i = 0; i < maxFrames; i++) {
            offsets[i] = stream.readInt() - (headerSize * i);
        }

        if (preloadFrames <= 0) {
            return;
        }

        // offsets[preloadFrames] is where that frame starts, so this reads exactly frames 0 to
        // preloadFrames-1.
        pixelData = new byte[offsets[preloadFrames]];
        stream.readFully(pixelData);

        // preloaded bytes are stored shifted by the header value
        for (int i = 0; i < pixelData.length; i++) {
            pixelData[i] -= (byte) headerSize;
        }

        if (maxCacheable > 0) {
            cache = new Image[maxCacheable];
            cacheKeys = new short[maxCacheable];
            cacheAge = new short[maxCacheable];
            cacheScale = new byte[maxCacheable];
            cacheZoom = new int[maxCacheable];
            clearCache();
        }
    }

    public DataInputStream seekStream(int frame) throws IOException {
        closeStream();
        stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        // Skips 1 header byte, 2 count bytes and 4 bytes per table entry to reach the data, then
        // the frame's own offset.
        stream.skip(3 + (maxFrames << 2) + offsets[frame]);

        return stream;
    }

    public void closeStream() {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
        stream = null;
    }

    public void clearCache() {
        currentImage = null;

        for (short i = 0; i < maxCacheable; i++) {
            cacheKeys[i] = -1;
            // Ages restart as 0, 1, 2..., so slot 0 is evicted first.
            cacheAge[i] = i;
            cacheScale[i] = -1;
            cacheZoom[i] = -1;
            cache[i] = null;
        }
    }

    public Image getImage(int frame, byte scaleFlag) {
        return getScaledImage(frame, scaleFlag, 100);
    }

    public Image getScaledImage(int frame, byte scaleFlag, int zoom) {
        return fetchImage(frame, scaleFlag, zoom);
    }

    public Image load(int frame) {
        return fetchImage(frame, (byte) -1, 100);
    }

    private Image fetchImage(int frame, byte scaleFlag, int zoom) {
        currentImage = null;

        if (maxCacheable > 0) {
            short slot = 0;
            boolean found = false;

            for (short i = 0; i < maxCacheable; i++) {
                if (cacheKeys[i] == frame && cacheScale[i] == scaleFlag && cacheZoom[i] == zoom) {
                    slot = i;
                    found = true;
                    break;
                }
            }

            if (!found) {
                short minAge = 0;

                for (short i = 0; i < maxCacheable; i++) {
                    // A miss evicts the slot with age 0, the least recently used.
                    if (cacheAge[i] == 0) {
                        minAge = i;
                        break;
                    }
                }

                cache[minAge] = decodeImage(frame, scaleFlag, zoom);

                cacheKeys[minAge] = (short) frame;
                cacheScale[minAge] = scaleFlag;
                cacheZoom[minAge] = zoom;
                slot = minAge;
            }

            short cacheable = cacheAge[slot];

            // mark the slot as newest, then shift every newer slot down by one
            cacheAge[slot] = maxCacheable;

            // With three slots aged 0, 1, 2, using slot 0 sets it to 3, then the decrement gives
            // 2, 0, 1, making slot 1 the next to evict.
            for (short i = 0; i < maxCacheable; i++) {
                if (cacheAge[i] > cacheable) {
                    cacheAge[i] = (short) (cacheAge[i] - 1);
                }
            }

            currentImage = cache[slot];
        } else {
            currentImage = decodeImage(frame, scaleFlag, zoom);
        }
        return currentImage;
    }

    private Image decodeImage(int index, byte scaleByte, int zoom) {
        Image image = null;

        try {
            int offset = offsets[index];
            // Frame i spans offsets[i] to offsets[i+1], so the last table entry is an end marker
            // that cannot itself be decoded; an empty span returns null.
            int len = offsets[index + 1] - offsets[index];

            if (len == 0) return null;

            // A negative flag hands the bytes to Image.createImage; 127 uses ImageDecoder's
            // one-argument form; any other value indexes GameCanvas.decoders, whose kind picks the
            // decode overload, and an unknown kind leaves the image null.
            if (scaleByte < 0)
                image = Image.createImage(pixelData, offset, len);
            else {
                byte frameData[] = new byte[len];
                System.arraycopy(pixelData, offset, frameData, 0, len);

                if (scaleByte == 127) {
                    image = ImageDecoder.decode(frameData);
                } else {
                    switch (GameCanvas.decoders[scaleByte].kind) {
                        case 0:
                            image = ImageDecoder.decode(frameData, 0, GameCanvas.decoders[scaleByte].size);
                            break;
                        case 1:
                            image = ImageDecoder.decode(frameData, GameCanvas.decoders[scaleByte].start, GameCanvas.decoders[scaleByte].count);
                            break;
                        case 2:
                            image = ImageDecoder.decode(frameData, GameCanvas.decoders[scaleByte].size);
                            break;
                    }
                }
            }

            // A zoom of exactly 100 skips scaling.
            if (zoom != 100) {
                image = ImageScaler.scale(image, zoom);
            }
        } catch (Exception e) {
            new StringBuffer().append("ERR ").append(name).toString();
            new StringBuffer().append("createRawTemp @ ").append(index).toString();
        }

        // Null when the span was empty or any step threw, such as an index outside the table.
        return image;
    }
}
