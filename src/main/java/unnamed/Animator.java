/*
 * Steps a Sprite through a frame sequence as update is called repeatedly. Row 0 of the animation
 * table holds frame numbers and row 1 holds each entry's delay in ticks. update counts ticks, and
 * when the delay runs out nextFrame advances the index, wrapping to 0, and the new frame is copied
 * into the sprite. Both constructors end in reset, which needs the sprite to exist.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Animator {
    public Game game;
    private byte cellSize;
    public boolean active;
    public int posX;
    public int offsetX;
    public int offsetY;
    private int tick;
    private int frameIndex;
    private byte frame;
    private byte[][] animTable;
    public byte type;
    public Sprite sprite;

    public Animator(Game game, int x, Image[] images, byte size, byte[][] anim, boolean active, int offsetX, int offsetY, byte type) {
        this.game = game;
        this.posX = x;
        this.cellSize = size;
        this.animTable = anim;
        this.active = active;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.type = type;
        try {
            this.sprite = new Sprite(images, this.cellSize, this.cellSize);

        } catch (Exception ex) {
        }
        reset();
    }

    public Animator(Game game, Sprite sprite, byte[][] anim) {
        this.game = game;
        this.sprite = sprite;
        this.animTable = anim;
        reset();
    }

    private void reset() {
        this.sprite.visible = true;
        this.frame = 0;
        this.frameIndex = 0;
    }

    public boolean isActive() {
        if (this.active) {
            return true;
        }
        return false;
    }

    private void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.animTable[0].length) {
            this.frameIndex = 0;
        }
        this.frame = this.animTable[0][this.frameIndex];
    }

    public void update() {
        if (this.animTable == null) {
            return;
        }
        this.tick++;
        // The delay of the entry now showing is used. With delay 5, tick reaches 6 on the sixth
        // update, so each frame lasts delay + 1 updates.
        if (this.tick > this.animTable[1][this.frameIndex]) {
            this.tick = 0;
            nextFrame();
            this.sprite.frame = this.frame;
        }
    }
}
