package app.host;

import java.io.DataInputStream;

/**
 * A list of frames; each frame is itself a SpriteAnimation holding its modules. A frame is a
 * width x height box whose modules are drawn last to first into it: module i takes the box-sized
 * region at (srcX[i], srcY[i]) of bank image modules[i] & 0xfff, turned by the Sprite transform
 * modules[i] >> 12 & 7 (see ImageScaler.drawRegion). pivotX/pivotY is the point of the box placed
 * at the position the caller draws at.
 */
public class SpriteAnimation {
    public SpriteAnimation frame;
    private SpriteAnimation[] frames;

    public int count;
    public short[] modules;
    public short[] srcX;
    public short[] srcY;
    public int width;
    public int height;
    private int originX;
    private int originY;

    private SpriteAnimation() {
    }

    /**
     * Loads the count frames of the resource /name. Per frame: an unsigned byte module count,
     * shorts width, height, pivot x, pivot y, then per module an unsigned short module (image index
     * | transform << 12) and shorts srcX, srcY.
     */
    public SpriteAnimation(String name, int count) {
        frames = new SpriteAnimation[count];
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/" + name));
            for (int i = 0; i < count; i++) {
                SpriteAnimation f = new SpriteAnimation();
                f.count = in.readUnsignedByte();
                f.width = in.readShort();
                f.height = in.readShort();
                f.originX = in.readShort();
                f.originY = in.readShort();
                f.modules = new short[f.count];
                f.srcX = new short[f.count];
                f.srcY = new short[f.count];

                for (int j = 0; j < f.count; j++) {
                    f.modules[j] = in.readShort();
                    f.srcX[j] = in.readShort();
                    f.srcY[j] = in.readShort();
                }
                frames[i] = f;
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    public SpriteAnimation selectFrame(int i) {
        frame = frames[i];
        return frame;
    }

    public int pivotX() {
        return frame.originX;
    }

    public int pivotY() {
        return frame.originY;
    }
}
