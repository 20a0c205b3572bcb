package app.host;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of text lines read from a bank entry: an unsigned short line count, then each line
 * as DataInputStream.readUTF reads it (unsigned short byte length, then modified UTF-8).
 */
public class SpriteSheet {
    public int lineCount;
    private String[] lines;

    public SpriteSheet(DataInputStream in) throws IOException {
        lineCount = in.readUnsignedShort();
        lines = new String[lineCount];

        for (int i = 0; i < lineCount; i++) {
            lines[i] = in.readUTF();
        }
    }

    public String lineAt(int i) {
        return lines[i];
    }

    /**
     * Splits text into lines no wider than width pixels in DisplayHost.font. Each line is at
     * least minChars long and grows one character at a time while it still fits; the rest of
     * the text is the last line. Returns {line count, length of line 1, length of line 2, ...}.
     */
    public static byte[] wrapText(String text, int width, int minChars) {
        int length = text.length();
        int span = minChars;
        int start = 0;
        int count = 0;
        byte[] lengths = new byte[length / minChars + 2];

        while (length > start + span) {
            if (DisplayHost.font.substringWidth(text, start, span + 1) > width) {
                count++;
                lengths[count] = (byte) span;
                start += span;
                span = minChars;
            } else {
                span++;
            }
        }
        count++;
        lengths[count] = (byte) (length - start);
        lengths[0] = (byte) count;
        return lengths;
    }
}
