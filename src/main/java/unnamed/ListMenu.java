/*
 * Draws a framed pop-up menu with a centred title and a window of three item rows, and tracks the
 * selected item. setTitleAndItems must run before paint, because it copies the items and derives
 * row height, item box width and position from the font. selectNext and selectPrevious move the
 * selection one step and slide the three-row window along with it. selectItem jumps to an item by
 * reference and adjusts the window the same way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ListMenu {
    public int delay = 40;
    private BitmapFont font;
    private String title;
    private String[] items;
    private byte paddingX = 2;
    private byte paddingY = 2;
    /**
     * Index of the first of the three visible rows.
     */
    private byte scrollOffset;
    public byte selectedIndex;
    private byte itemCount;
    private short width;
    private short height;
    private short itemWidth;
    private short rowHeight;
    private short itemX;
    private short itemY;
    public static final String arrowUp = new String(new char[]{9650});
    public static final String arrowDown = new String(new char[]{9660});
    public static final String arrowLeft = new String(new char[]{9668});
    public static final String arrowRight = new String(new char[]{9658});

    public ListMenu(short width, short height, BitmapFont font) {
        this.font = font;
        this.width = width;
        this.height = height;
    }

    public void paint(Graphics g) {
        int x = 5;
        int y = 5;
        int centerX = x + (this.width >> 1);
        // The panel spans width+10 by height+10 from (x-5, y-5); the black fill, offset by ten
        // pixels inside the wider clip, shows as a five-pixel shadow at the right and bottom.
        g.setClip(x - 5, y - 5, this.width + 15, this.height + 15);
        g.setColor(0);
        g.fillRect(x + 5, y + 5, this.width + 15, this.height + 15);
        g.setColor(16751103);
        g.fillRect(x - 5, y - 5, this.width + 10, this.height + 10);
        drawItemBox(g, x, y, this.width - 2, this.height - 1, 13421823, false);
        y += 5;
        int titleBottom = y + this.font.charHeight;
        // Subtraction binds before >>, so this centres the text: width 100 and text 40 give 30.
        this.font.drawString(g, this.title, x + (this.width - this.font.getStringWidth(this.title) >> 1), y, Graphics.TOP | Graphics.LEFT);

        // Three rows are always drawn. The index wraps with % itemCount, so with fewer than three
        // items some are drawn again. Row r sits at r*(rowHeight+3)+itemY+titleBottom.
        for(int i = this.scrollOffset; i < this.scrollOffset + 3; ++i) {
            String item = this.items[i % this.itemCount];
            if(i % this.itemCount == this.selectedIndex) {
                drawItemBox(g, x + this.itemX, (i - this.scrollOffset) % this.itemCount * (this.rowHeight + 3) + this.itemY + titleBottom, this.itemWidth, this.rowHeight, 13421823, true);
            } else {
                drawItemBox(g, x + this.itemX, (i - this.scrollOffset) % this.itemCount * (this.rowHeight + 3) + this.itemY + titleBottom, this.itemWidth, this.rowHeight, 13421823, false);
            }

            this.font.drawString(g, item, x + (this.width - this.font.getStringWidth(item) >> 1), (i - this.scrollOffset) % this.itemCount * (this.rowHeight + 3) + this.itemY + 1 + titleBottom, Graphics.TOP | Graphics.LEFT);
        }

        // The arrows beside the item column show that items exist before or after the selection;
        // the font must hold glyphs for these characters, or they are skipped.
        if(this.selectedIndex > 0) {
            this.font.drawString(g, arrowUp, x + this.itemX + this.itemWidth + 4, this.itemY + titleBottom, Graphics.TOP | Graphics.LEFT);
        }

        if(this.selectedIndex < this.itemCount - 1) {
            this.font.drawString(g, arrowDown, x + this.itemX + this.itemWidth + 4, this.itemY + this.rowHeight * 3 - 4 + titleBottom, Graphics.TOP | Graphics.LEFT);
        }

    }

    public void setTitleAndItems(String title, String[] items) {
        this.itemCount = (byte)items.length;
        this.title = title;
        this.items = new String[this.itemCount];
        this.rowHeight = (short)(this.font.charHeight + 1);
        this.itemWidth = 0;

        int i;
        for(i = 0; i < this.itemCount; ++i) {
            this.items[i] = items[i];
            int w = this.font.getStringWidth(this.items[i]);
            // The item box is the widest item plus 6 pixels, and itemX centres it: width 100 and
            // box 40 give 30.
            if(this.itemWidth < w + 6) {
                this.itemWidth = (short)(w + 6);
            }
        }

        this.itemX = (short)(this.width - this.itemWidth >> 1);
        // Example: height 80 and charHeight 8 give itemY 80 - 56 + 5 = 29.
        this.itemY = (short)(this.height - 7 * this.font.charHeight + 5);
    }

    public byte selectNext() {
        if(this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
            // The window slides down when the selection passes its third row: with offset 0,
            // moving the index from 2 to 3 makes the offset 1.
            if(this.selectedIndex >= 3) {
                if(this.selectedIndex - this.scrollOffset >= 3) {
                    ++this.scrollOffset;
                }
            }
        }

        return this.selectedIndex;
    }

    public byte selectPrevious() {
        if(this.selectedIndex > 0) {
            --this.selectedIndex;
            // The window slides up when the selection moves above its first visible row.
            if(this.selectedIndex < this.itemCount - 3) {
                if(this.selectedIndex - this.scrollOffset < 0) {
                    --this.scrollOffset;
                }
            }
        }

        return this.selectedIndex;
    }

    /**
     * Draws a one-pixel two-colour edge around a w by h fill; active swaps the two edge colours,
     * so the selected row's edges are reversed. A color of -1 skips the fill.
     */
    public static void drawItemBox(Graphics g, int x, int y, int w, int h, int color, boolean active) {
        if(color != -1) {
            g.setColor(color);
            g.fillRect(x + 1, y, w, h);
        }

        if(active) {
            g.setColor(16773365);
            g.fillRect(x, y + h, w + 2, 1);
            g.fillRect(x + w + 1, y, 1, h);
            g.setColor(13382655);
            g.fillRect(x, y, w + 2, 1);
            g.fillRect(x, y, 1, h);
        } else {
            g.setColor(13382655);
            g.fillRect(x, y + h, w + 2, 1);
            g.fillRect(x + w + 1, y, 1, h);
            g.setColor(16773365);
            g.fillRect(x, y, w + 2, 1);
            g.fillRect(x, y, 1, h);
        }

    }

    public String getSelectedItem() {
        return this.items[this.selectedIndex];
    }

    public void selectItem(String text) {
        // Compares references, not contents, and the last match wins. With no match the selection
        // stays where it was, but the window is still adjusted to it.
        for(byte i = 0; i < this.items.length; ++i) {
            if(this.items[i] == text) {
                this.selectedIndex = i;
            }
        }
        // Scrolls the three-row window just far enough to show the selection.
        if(this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        } else if(this.selectedIndex - this.scrollOffset >= 3) {
            this.scrollOffset = (byte)(this.selectedIndex - 2);
        }

    }

    public void resetSelection() {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }
}
