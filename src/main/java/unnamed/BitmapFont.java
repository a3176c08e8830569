/*
 * Renders text from one glyph-sheet image loaded from a binary resource, and wraps text into lines
 * that fit a pixel width. The constructor lays the glyphs out on a fixed grid and builds a
 * 16-bucket lookup from character to glyph index. findGlyph serves that lookup to the width,
 * wrapping and drawing methods. wrapText also splits backslash commands onto lines of their own.
 * Drawing narrows the clip to one glyph cell at a time and then restores the caller's clip, and
 * the static charOffsets array, when set, applies to every font instance.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private Image glyphImage;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidths;
    /**
     * Sixteen buckets keyed by the low four bits of a character, each holding flat (character,
     * glyph index) pairs, so 'A' (65) lands in bucket 1.
     */
    private int[][] charIndex = new int[16][];
    public final int charHeight;
    public final int spaceWidth;
    /**
     * The anchor bits that shift the text. TOP and LEFT need no shift, so for them the string is
     * never measured.
     */
    private static int alignMask = Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER;
    /**
     * Per-position vertical offsets added to each drawn glyph; when non-null it must be at least
     * as long as the drawn text.
     */
    public static int[] charOffsets = null;

    public BitmapFont(String resourcePath) {
        int i;
        try {
            // Resource layout: one ignored byte, grid columns, cell width, cell height, the
            // character list as UTF, one width byte per character, then an int length followed by
            // that many bytes of image data.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            in.readByte();
            byte columns = in.readByte();
            byte cellWidth = in.readByte();
            byte cellHeight = in.readByte();
            this.charHeight = cellHeight;
            // Spaces are half a cell wide, so a cell width of 8 gives 4.
            this.spaceWidth = cellWidth >> 1;

            char[] chars = in.readUTF().toCharArray();
            int count = chars.length;

            this.glyphX = new short[count];
            this.glyphY = new short[count];

            int[] buckets = new int[16];
            for (i = 0; i < count; ++i) {
                char ch = chars[i];
                int bucket = ch & 15;
                ++buckets[bucket];
            }

            // Each bucket is sized to two ints per character, so the fill pass below never
            // outgrows it.
            for (int b = buckets.length; --b >= 0;) {
                this.charIndex[b] = new int[buckets[b] << 1];
            }

            int[] bucketFill = new int[buckets.length];
            for (i = 0; i < count; ++i) {
                char ch = chars[i];
                // Glyph i sits at column i % columns and row i / columns; with 16 columns and 8x10
                // cells, glyph 18 is at (16, 10).
                this.glyphX[i] = (short)(i % columns * cellWidth);
                this.glyphY[i] = (short)(i / columns * cellHeight);
                int key = ch & 15;
                int[] bucketArr = this.charIndex[key];
                int pos = bucketFill[key];
                bucketArr[pos] = ch;
                bucketArr[pos + 1] = i;
                bucketFill[key] += 2;
            }

            this.glyphWidths = new byte[count];
            in.readFully(this.glyphWidths);

            byte[] imgData = new byte[in.readInt()];
            in.readFully(imgData);
            this.glyphImage = Image.createImage(imgData, 0, imgData.length);

            in.close();
        }
        catch (Exception ex) {
            // Any read or decode failure surfaces as IllegalArgumentException after the stack
            // trace is printed.
            ex.printStackTrace();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each pass reads one character and may close a line ending at endIdx, while startIdx marks
     * where the next line begins. A line closes at the last space once the running width passes
     * maxWidth, at a newline, or around a backslash command. The command then becomes a line of
     * its own, such as "\i03", so a reader can recognise it by its first two characters.
     */
    public String[] wrapText(String text, int maxWidth) {
        String[] lines = new String[10];
        int lineCount = 0;
        int lineCap = 10;
        char[] chars = text.toCharArray();

        boolean done = false;
        boolean lineEnd = false;
        boolean escaped = false;
        // set when an escape command (other than \n) closes the line by itself
        boolean commandBreak = false;
        int startIdx = 0;
        int endIdx = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int idx = 0;

        while (!done) {
            // The end of the text flushes whatever remains as the last line.
            if (idx == chars.length) {
                endIdx = idx;
                lineEnd = true;
                done = true;
                if (startIdx > idx) continue;
            } else {
                char ch = chars[idx];
                if (escaped) {
                    if (ch == 'n') {
                        // "\n" only moves the start past the 'n'; the line itself was already
                        // closed at the backslash.
                        startIdx = idx + 1;
                    } else {
                        lineEnd = true;
                        commandBreak = true;
                        if (ch == 'i' || ch == 'g') {
                            // Example: a backslash at 0 and 'i' at 1 give the line "\i03",
                            // spanning 0 to 4.
                            endIdx = idx + 3;
                            startIdx = idx - 1;
                            // The two argument characters are part of the command, not text.
                            idx += 2;
                        } else {
                            endIdx = idx + 1;
                            startIdx = idx - 1;
                        }
                        wordWidth = 0;
                    }
                    escaped = false;
                } else if (ch == '\n') {
                    lineEnd = true;
                    endIdx = idx;
                    wordWidth = 0;
                } else if (ch == '\\') {
                    escaped = true;
                    // Text gathered before the backslash, or a following 'n', closes the current
                    // line at the backslash, so a command never joins ordinary text.
                    if (startIdx < idx || chars[idx + 1] == 'n') {
                        lineEnd = true;
                        endIdx = idx;
                        wordWidth = 0;
                    }
                } else if (ch == ' ') {
                    lineWidth += this.spaceWidth;
                    // A space is the latest break point, and the word after it starts from zero
                    // width.
                    endIdx = idx;
                    wordWidth = 0;
                } else {
                    // One extra pixel per character for the gap drawn after each glyph.
                    int w = this.getCharWidth(ch) + 1;
                    wordWidth += w;
                    lineWidth += w;
                    if (lineWidth > maxWidth) {
                        lineEnd = true;
                    }
                }
            }

            if (lineEnd) {
                // The array grows by five slots whenever it is full.
                if (lineCount >= lineCap) {
                    lineCap += 5;
                    String[] newLines = new String[lineCap];
                    for (int i = lines.length; --i >= 0;) {
                        newLines[i] = lines[i];
                    }
                    lines = newLines;
                }

                // With no space since the line start, the word alone is too wide, so it is cut at
                // the current character.
                boolean wordTooLong = endIdx <= startIdx;
                if (wordTooLong) {
                    endIdx = idx;
                }
                lines[lineCount] = new String(chars, startIdx, endIdx - startIdx);

                // After a break at a space, the next line starts past the space and already
                // carries the width of the word typed since then.
                if (!wordTooLong && !commandBreak) {
                    startIdx = endIdx + 1;
                    lineWidth = wordWidth;
                } else {
                    startIdx = endIdx;
                    lineWidth = 0;
                }
                lineEnd = false;
                commandBreak = false;
                ++lineCount;
            }
            ++idx;
        }
        String[] result = new String[lineCount];
        for (int i = lineCount; --i >= 0;) {
            result[i] = lines[i];
        }
        return result;
    }

    public int getStringWidth(String text) {
        return this.getCharsWidth(text.toCharArray(), 0, text.length());
    }

    public int getCharsWidth(char[] chars, int offset, int length) {
        char ch;
        int width = 0;
        // A one-pixel gap follows each non-space character except the last, so widths 3 and 4 give
        // 3 + 1 + 4 = 8.
        for (int i = length; --i >= 0; offset++) {
            ch = chars[offset];
            width += this.getCharWidth(ch);
            if (ch == ' ') continue;
            if (i != 0) {
                ++width;
            }
        }
        return width;
    }

    public int getCharWidth(char ch) {
        if (ch == ' ') {
            return this.spaceWidth;
        }
        int index = this.findGlyph(ch);
        // Characters missing from the font measure 0.
        return index == -1 ? 0 : this.glyphWidths[index];
    }

    private int findGlyph(int ch) {
        int[] bucket = this.charIndex[ch & 15];
        int result = -1;
        // Scans the pairs from the end of the bucket, stepping by two; -1 means the character has
        // no glyph.
        for (int i = bucket.length - 2; i >= 0; i -= 2) {
            if (bucket[i] != ch) continue;
            result = bucket[i + 1];
            break;
        }
        return result;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        this.drawChars(g, text.toCharArray(), x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        // Example: width 40 with HCENTER at x 100 draws from x 80; BOTTOM moves the text up by a
        // full charHeight.
        if ((anchor & alignMask) > 0) {
            int width = this.getCharsWidth(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= width / 2;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= this.charHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= this.charHeight / 2;
            }
        }
        this.drawGlyphs(g, chars, x, y);
    }

    private void drawGlyphs(Graphics g, char[] chars, int x, int y) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int count = chars.length;
        int baselineOffset = 0;
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

        for (int idx = 0; idx < count; ++idx) {
            char ch = chars[idx];
            if (charOffsets != null) {
                baselineOffset = charOffsets[idx];
            }

            if (ch == ' ') {
                x += this.spaceWidth;
                continue;
            }

            int glyphIdx = this.findGlyph(ch);
            // Characters without a glyph are skipped and take no space.
            if (glyphIdx == -1) continue;

            int w = this.glyphWidths[glyphIdx];
            int drawY = y + baselineOffset;
            // Narrows the clip to this glyph's cell and draws the whole sheet offset so that only
            // this glyph falls inside it; the saved clip is restored before the next glyph.
            g.clipRect(x, drawY, w, this.charHeight);
            g.drawImage(this.glyphImage, x - this.glyphX[glyphIdx], drawY - this.glyphY[glyphIdx], Graphics.TOP | Graphics.LEFT);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            // Advances by the glyph width plus the one-pixel gap that getCharsWidth also counts.
            x += w + 1;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
