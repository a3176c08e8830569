package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedText {
    public BitmapFont font;
    public int width;
    public int height;
    public int pageIndex;
    public int pageCount;
    public int align;
    public String[] lines;
    public int[] pageStarts;
    public int contentHeight;
    public Image[] images;
    public boolean drawn;

    public PagedText(String text, Image[] images, int width, int height, BitmapFont font) {
        this.images = images;
        this.width = width;
        this.height = height;
        this.font = font;
        if (text != null) {
            this.lines = font.wrapText(text, width);
            this.layoutPages();
        }
    }

    public void setText(String text) {
        this.lines = this.font.wrapText(text, this.width);
        this.layoutPages();
    }

    public void setTextAndImages(String text, Image[] images) {
        this.lines = this.font.wrapText(text, this.width);
        this.images = images;
        this.layoutPages();
    }

    public void drawPage(Graphics g, int x, int y) {
        int currentPage = 0;
        this.drawn = true;
        int lineIdx = 0;

        while (true) {
            if (lineIdx == this.pageStarts[currentPage]) {
                ++currentPage;
                if (currentPage > this.pageIndex) break;
            }

            String line = this.lines[lineIdx];
            char cmd = 0;
            if (line.length() > 0 && line.charAt(0) == '\\') {
                cmd = line.charAt(1);
            }

            if (cmd == 'l') {
                this.align = 0;
            } else if (cmd == 'i') {
                if (currentPage == this.pageIndex) {
                    int imgIndex = Integer.parseInt(line.substring(2, 4));
                    Image img = this.images[imgIndex];
                    g.drawImage(img, x + (this.width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                    y += img.getHeight() + 0;
                }
            } else if (cmd == 'c') {
                this.align = 1;
            } else if (cmd == 'r') {
                this.align = 2;
            } else if (cmd == '\u0000' && currentPage == this.pageIndex) {
                switch (this.align) {
                    case 1: {
                        this.font.drawString(g, line, x + (this.width >> 1), y, Graphics.HCENTER);
                        break;
                    }
                    case 2: {
                        this.font.drawString(g, line, x + this.width, y, Graphics.RIGHT);
                        break;
                    }
                    default: {
                        this.font.drawString(g, line, x, y, Graphics.LEFT);
                    }
                }

                y += this.font.charHeight + 0;
            }

            ++lineIdx;
        }
    }

    public void layoutPages() {
        int lineCount = this.lines.length;
        this.pageStarts = new int[25];
        int currentHeight = 0;
        boolean forceBreak = false;
        this.contentHeight = 0;
        int page = 0;

        for (int i = 0; i < lineCount; ++i) {
            String line = this.lines[i];
            char cmd = 0;
            if (line.length() > 0 && line.charAt(0) == '\\') {
                cmd = line.charAt(1);
            }

            int lineH = 0;

            if (cmd == 'p') {
                if (currentHeight > 0) {
                    forceBreak = true;
                }
            } else if (cmd == 'i') {
                int imgIndex = Integer.parseInt(line.substring(2, 4));
                Image img = this.images[imgIndex];
                lineH = img.getHeight() + 0;
                if (lineH + currentHeight > this.height) {
                    forceBreak = true;
                }
                currentHeight += lineH;
            } else if (cmd == '\u0000') {
                lineH = this.font.charHeight + 0;
                if (lineH + currentHeight > this.height) {
                    forceBreak = true;
                }
                currentHeight += lineH;
            }

            if (forceBreak || i == lineCount - 1) {
                if (currentHeight > this.contentHeight) {
                    this.contentHeight = currentHeight;
                }
            }

            if (forceBreak) {
                this.pageStarts[page++] = i;
                currentHeight = lineH;
                forceBreak = false;
            }
        }
        this.pageCount = page;
        this.pageStarts[page] = lineCount;
    }

    public void scroll(int keyCode) {
        if (keyCode == 2) {
            if (this.pageIndex < this.pageCount) {
                ++this.pageIndex;
            }
        } else if (keyCode == 1 && this.pageIndex > 0) {
            --this.pageIndex;
        }
        this.drawn = false;
    }

    public void rewind() {
        this.pageIndex = 0;
    }

    public int getScrollState() {
        int result = 0;
        if (this.pageIndex > 0) {
            result |= 1;
        }
        if (this.pageIndex < this.pageCount) {
            result |= 2;
        }
        return result;
    }
}
