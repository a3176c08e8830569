/*
 * Draws one frame of an image array at its position plus the caller's offset, and skips the draw
 * when its box lies wholly outside the clip rectangle. contains tests a point against the same
 * box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Drawable {
    public Image[] frames;
    public int frameCount;
    public int frame;
    public int width;
    public int height;
    public int x;
    public int y;

    public Sprite(Image[] frames, int width, int height) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.frameCount = this.frames.length;
        this.frame = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean contains(int x, int y) {
        // Edges are inclusive, so a 12-wide sprite at x 0 contains x 0 to 12.
        return (x >= this.x && x <= this.x + this.width && y >= this.y && y <= this.y + this.height);
    }

    final public void draw(Graphics g, int xOffset, int yOffset) {
        if (this.visible) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipRight = clipX + g.getClipWidth();
            int clipBottom = clipY + g.getClipHeight();
            int drawX = this.x + xOffset;
            int drawY = this.y + yOffset;
            // Comparisons are strict, so a box that only touches the clip edge is still drawn:
            // with clip right 176, drawX 176 draws and 177 returns.
            if ((drawX > clipRight) || (drawY > clipBottom) || (drawX + this.width < clipX) || (drawY + this.height < clipY)) {
                return;
            }
            // frame must be below frames.length.
            g.drawImage(this.frames[this.frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
