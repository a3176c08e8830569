package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of 8x8 tiles stored row-major in tileIds; a tile id of 0 draws nothing.
 */
public class TileMap extends Drawable {
    public byte[] tileIds;
    public int height;
    public Image[] tileImages;
    public boolean cached = false;
    public int width;
    public boolean enabled = true;
    public boolean ready;
    private Image cacheImage;
    private int offsetX;
    private int offsetY;
    private int visibleCols;
    private int visibleRows;
    public int cols;//number of cols into map
    public int rows;//number  of rows into map
    public int cellWidth;
    public int cellHeight;

    public TileMap(int cols, int rows, Image[] images, byte[] tileMap, int screenWidth, int screenHeight) {
        this.cols = cols;
        this.rows = rows;
        this.tileImages = images;
        this.tileIds = tileMap;
        this.width = screenWidth;
        this.height = screenHeight;
        this.cellWidth = 8;
        this.cellHeight = 8;
        
        // One column more than fits, plus one more if the width is not a multiple of 8, so a view
        // scrolled part way into a cell is still covered: width 176 gives 23, width 180 gives 24.
        this.visibleCols = screenWidth / this.cellWidth + 1;
        if (screenWidth % this.cellWidth != 0) {
            this.visibleCols++;
        }

        this.visibleRows = screenHeight / this.cellHeight + 1;
        if (screenHeight % this.cellHeight != 0) {
            this.visibleRows++;
        }
        this.ready = true;

        if (this.cached) {
            this.cacheImage = Image.createImage(cols * this.cellWidth, rows * this.cellHeight);
            buildCache();
        }
    }

    private void buildCache() {
        Graphics g = this.cacheImage.getGraphics();
        int x = 0;
        int y = 0;
        for (int row = 0; row < this.rows; row++) {
            x = 0;
            for (int col = 0; col < this.cols; col++) {
                // Row-major index: with 40 cols, row 2 col 3 reads entry 83.
                byte idx = this.tileIds[this.cols * row + col];
                if (idx != 0 && idx != -1) {
                    // The tile's top-left corner lands at (x, y). Ids below -1 are masked to
                    // 128-254 as in draw.
                    g.drawImage(this.tileImages[idx & 255], x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += this.cellWidth;
            }
            y += this.cellHeight;
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * The x and y arguments are not used; the position comes from setOffset.
     */
    public final void draw(Graphics g, int x, int y) //draw map
    {
        int xOff = this.offsetX;
        int yOff = this.offsetY;
        if (!this.ready) {
            return;
        }
        if (!this.cached) {
            // Offset 13 with 8-pixel cells starts at column 1, drawn at x = -5, so scrolling moves
            // smoothly within a cell.
            int colMin = xOff / this.cellWidth;//first visible col num to be drawn
            int rowMin = yOff / this.cellHeight;
            int colMax = colMin + this.visibleCols;
            int rowMax = rowMin + this.visibleRows;

            // Clamp so the last visible column or row never reads past the map.
            colMax = (colMax > this.cols) ? this.cols : colMax;
            rowMax = (rowMax > this.rows) ? this.rows : rowMax;

            int jOffset = -(xOff % this.cellWidth);//kinda like scroll x cell amount offset
            int iOffset = -(yOff % this.cellHeight);

            int x0 = jOffset;
            int y0 = iOffset;
            for (int j = colMin; j < colMax && j != this.cols; j++) //cols we're pickin up data from
            {
                for (int i = rowMin; i < rowMax && i != this.rows; i++) //rows we're pickin up data from
                {
                    int tileIdx = this.tileIds[j + i * this.cols];//get tile index out of array we created earlier
                    // Ids are signed bytes: -1 and 0 mean no tile, and values below -1 stand for
                    // ids 128 to 254, so -2 becomes 254 after masking.
                    if ((tileIdx != -1) && (tileIdx != 0)) {
                        if (tileIdx < -1) {
                            tileIdx &= 255;
                        }
                        g.drawImage(this.tileImages[tileIdx], x0, y0, Graphics.TOP | Graphics.LEFT);
                    }
                    y0 += this.cellHeight;
                }
                y0 = iOffset;
                x0 += this.cellWidth;
            }
        } else {
            // The cache holds the whole map, so scrolling only shifts one image. It is built here
            // when cached was set after the constructor.
            if (this.cacheImage == null) {
                this.cacheImage = Image.createImage(this.cols * this.cellWidth, this.rows * this.cellHeight);
                buildCache();
            }
            g.drawImage(this.cacheImage, -xOff, -yOff, Graphics.TOP | Graphics.LEFT);
        }
    }
}
