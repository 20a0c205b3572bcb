package app.host;

import javax.microedition.lcdui.Image;

/**
 * One recolouring style for SpriteBank.getImage(frame, style). A style made from two colour
 * lists (kind 1) swaps each colour of the first list for the colour at the same place in the
 * second; its pairs are kept in one shared table, from start, count pairs long (size holds the
 * same count). A style made from one colour (kind 2) paints every visible pixel in that colour,
 * held in size.
 */
public class ImageDecoder {
    public int kind;
    public int size;
    public int start;
    public int count;

    // colour pairs of every kind 1 style, in the order they were made
    private static int[] fromColors = new int[0];
    private static int[] toColors = new int[0];

    public ImageDecoder(int[] from, int[] to) {
        kind = 1;
        start = fromColors.length;
        count = from.length;
        size = from.length;

        int[] newFrom = new int[start + count];
        int[] newTo = new int[start + count];
        System.arraycopy(fromColors, 0, newFrom, 0, start);
        System.arraycopy(toColors, 0, newTo, 0, start);
        System.arraycopy(from, 0, newFrom, start, count);
        System.arraycopy(to, 0, newTo, start, count);
        fromColors = newFrom;
        toColors = newTo;
    }

    public ImageDecoder(int rgb) {
        kind = 2;
        size = rgb;
    }

    private static int[] pixelsOf(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * The PNG in grey: each pixel turned to the grey of its brightness, its alpha kept.
     */
    public static Image decode(byte[] data) {
        Image image = Image.createImage(data, 0, data.length);
        int[] rgb = pixelsOf(image);

        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int grey = (((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 151 + (p & 0xff) * 28) >> 8;
            rgb[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /**
     * The PNG with the colours of the shared pairs start .. start + count - 1 swapped.
     */
    public static Image decode(byte[] data, int start, int count) {
        Image image = Image.createImage(data, 0, data.length);
        int[] rgb = pixelsOf(image);

        for (int i = 0; i < rgb.length; i++) {
            int color = rgb[i] & 0xffffff;

            for (int j = start; j < start + count; j++) {
                if (color == fromColors[j]) {
                    rgb[i] = (rgb[i] & 0xff000000) | toColors[j];
                    break;
                }
            }
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /**
     * The PNG's shape filled with one colour: every pixel keeps its alpha and takes color.
     */
    public static Image decode(byte[] data, int color) {
        Image image = Image.createImage(data, 0, data.length);
        int[] rgb = pixelsOf(image);

        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (rgb[i] & 0xff000000) | (color & 0xffffff);
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }
}
