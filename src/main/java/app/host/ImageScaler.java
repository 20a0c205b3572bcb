package app.host;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScaler {
    // shared pixel buffer for the images built here, one screen (240x320) large
    private static int[] pixels;

    public static void reset() {
        pixels = null;
        System.gc();
    }

    public static void init() {
        pixels = new int[240 * 320];
    }

    private static int[] buffer(int size) {
        if (pixels != null && pixels.length >= size) {
            return pixels;
        }
        return new int[size];
    }

    // blends a toward b by step/steps, per colour channel
    private static int blend(int a, int b, int step, int steps) {
        if (steps <= 0) {
            return a;
        }
        int r = ((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * step / steps;
        int g = ((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * step / steps;
        int bl = (a & 0xff) + ((b & 0xff) - (a & 0xff)) * step / steps;
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * A width x height image running from rgbTop in the first row to rgbBottom in the last row.
     * alpha is the opacity in percent (100 = opaque); processAlpha is handed to createRGBImage,
     * so with false the image is opaque whatever alpha says. Equal colours give a plain tile.
     */
    public static Image createBanner(int width, int height, int rgbTop, int rgbBottom, int alpha, boolean processAlpha) {
        int[] rgb = buffer(width * height);
        int a = (alpha * 255 / 100) << 24;

        for (int y = 0; y < height; y++) {
            int color = a | blend(rgbTop, rgbBottom, y, height - 1);

            for (int x = 0; x < width; x++) {
                rgb[y * width + x] = color;
            }
        }
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * A width x height image holding one slanted band of the colour rgb, bandWidth wide, leaning
     * from the bottom left to the top right corner. Across the band the alpha (0-255) rises from
     * edgeAlpha at its sides to peakAlpha at its middle; outside the band the image is clear.
     */
    public static Image createHighlight(int bandWidth, int height, int width, int rgb, int edgeAlpha, int peakAlpha) {
        int[] pixel = buffer(width * height);
        int half = bandWidth / 2;

        for (int y = 0; y < height; y++) {
            int left = height > 1 ? (width - bandWidth) * (height - 1 - y) / (height - 1) : 0;

            for (int x = 0; x < width; x++) {
                int d = x - left;

                if (d < 0 || d >= bandWidth) {
                    pixel[y * width + x] = 0;
                } else {
                    int dist = d < half ? half - d : d - half;
                    int a = half > 0 ? peakAlpha - (peakAlpha - edgeAlpha) * dist / half : peakAlpha;
                    pixel[y * width + x] = (a << 24) | (rgb & 0xffffff);
                }
            }
        }
        return Image.createRGBImage(pixel, width, height, true);
    }

    /**
     * The image resized to percent of its size (nearest pixel), keeping its alpha.
     */
    public static Image scale(Image image, int percent) {
        int w = image.getWidth();
        int h = image.getHeight();
        int sw = w * percent / 100;
        int sh = h * percent / 100;

        if (sw < 1) sw = 1;
        if (sh < 1) sh = 1;

        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = buffer(sw * sh);

        for (int y = 0; y < sh; y++) {
            int row = (y * h / sh) * w;

            for (int x = 0; x < sw; x++) {
                dst[y * sw + x] = src[row + x * w / sw];
            }
        }
        return Image.createRGBImage(dst, sw, sh, true);
    }

    /**
     * Draws the frame of a three-axis chart in the box: the triangle from the top middle to the
     * two bottom corners, and the three axes from the middle of the box to those corners.
     */
    public static void draw(int x, int y, int w, int h) {
        Graphics g = DisplayHost.graphics;
        int cx = x + w / 2;
        int cy = y + h / 2;

        g.setColor(0xFFFFFF);
        g.drawLine(cx, y, x, y + h);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w, y + h, cx, y);
        g.drawLine(cx, cy, cx, y);
        g.drawLine(cx, cy, x, y + h);
        g.drawLine(cx, cy, x + w, y + h);
    }

    /**
     * Draws the w x h region at (srcX, srcY) of the image with its top left at (x, y), turned by
     * transform (a Sprite transform). mirror 2 (Sprite.TRANS_MIRROR) also mirrors it left to
     * right within the same box, so a figure faces the other way; 0 leaves it.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int x, int y, int w, int h, int transform, int mirror) {
        if ((mirror & 2) != 0) {
            // with the axes swapped (transform value 4) a left-right turn of the result is an
            // up-down turn of the source
            transform ^= (transform & 4) != 0 ? 1 : 2;
        }
        DisplayHost.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w x h region at (srcX, srcY) of the image with its top left at (x, y), turned by
     * transform (a Sprite transform).
     */
    public static void drawScaled(Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        drawRegion(image, srcX, srcY, x, y, w, h, transform, 0);
    }
}
