/*
 * Moves a sprite along a chain of relative displacements, one segment at a time, while cycling its
 * frames. Each update calls step. When the step counter equals steps, a new segment starts, with
 * its displacement taken from path and its tick count from updateSpeed; otherwise the position is
 * interpolated from where the segment began. Without ping-pong the chain repeats from the start
 * position, and with ping-pong the mover turns back at the last segment.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PathMover {
    public int posX;
    public int posY;
    public byte frame;
    public byte size;
    public byte stride;
    public byte[] data;
    public boolean loop;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int stepX;
    private int stepY;
    private int fromX;
    private int fromY;
    private int steps;
    private int step;
    private int segmentDist;
    private int speed;
    private byte seqIndex;
    private byte tick;
    private byte segment;
    private byte[][] animTable;
    private int[] segmentLengths;
    public byte type;
    private int baseDelay = 1000;
    private int scale = 50;
    private int[][] path;
    private boolean pingPong;
    private boolean backward;
    public Game game;
    public Sprite sprite;

    public PathMover(Game game, Image[] frames, byte[] data, byte size, byte type, int[][] path, int x, int y, boolean pingPong, int speed) {
        this.game = game;
        this.type = type;
        this.data = data;
        this.size = size;
        this.path = path;
        this.posX = x;
        this.posY = y;
        this.pingPong = pingPong;
        this.speed = speed;
        if (this.size == 12) {
            this.stride = 16;
        }
        this.segmentLengths = new int[this.path.length];
        // computeLengths has to fill segmentLengths before updateSpeed reads the length of segment
        // 0.
        computeLengths();
        updateSpeed();

        // Types 0, 1, 5 and 6 each choose frame numbers (row 0) and per-entry delays in ticks (row
        // 1) for the cycle run in step.
        if (this.type == 0) {
            this.loop = false;
            this.animTable = new byte[][]{
                {
                    0, 
                    1
                }, 
                {
                    5, 
                    5
                }
            };
        }
        if (this.type == 1) {
            this.loop = false;
            this.animTable = new byte[][]{
                {
                    2, 
                    3
                }, 
                {
                    5, 
                    5
                }
            };
        }
        if (this.type == 5) {
            this.loop = true;
            this.animTable = new byte[][]{
                {
                    0, 
                    1, 
                    2, 
                    3
                }, 
                {
                    10, 
                    10, 
                    10, 
                    10
                }
            };
        }
        if (this.type == 6) {
            this.loop = false;
            this.animTable = new byte[][]{
                {
                    0, 
                    1, 
                    2, 
                    1, 
                    0, 
                    3, 
                    4, 
                    3
                }, 
                {
                    2, 
                    1, 
                    18, 
                    1, 
                    2, 
                    1, 
                    18, 
                    1
                }
            };
        }
        try {
            this.sprite = new Sprite(frames, this.size, this.size);
        } catch (Exception ex) {
        }
        reset();
    }

    /**
     * Setting step to steps makes the next step call begin segment 0 from the current position,
     * which becomes the start that restart returns to.
     */
    public void reset() {
        this.sprite.visible = true;
        this.step = this.steps;
        this.frame = 0;
        this.seqIndex = 0;
        this.startX = this.posX;
        this.startY = this.posY;
        this.backward = false;
        this.segment = 0;
        this.fromX = this.posX;
        this.fromY = this.posY;
    }

    private void nextFrame() {
        this.seqIndex = (byte)(this.seqIndex + 1);
        if (this.seqIndex >= this.animTable[0].length) {
            this.seqIndex = 0;
        }
        this.frame = this.animTable[0][this.seqIndex];
    }

    public void restart() {
        this.segment = 0;
        this.backward = false;
        this.posX = this.startX;
        this.posY = this.startY;
        this.sprite.setPosition(this.posX, this.posY);
        updateSpeed();
        if (this.step != this.steps) {
            this.step = this.steps;
        }
    }

    /**
     * endX and endY hold where the last finished segment ended, so this puts the mover there with
     * segment on the last index.
     */
    private void jumpToEnd() {
        this.segment = (byte)(this.path.length - 1);
        this.posX = this.endX;
        this.posY = this.endY;
    }

    private void updateSpeed() {
        // Speed -1 crosses a segment in one move after the tick that starts it, any other value
        // below 1 takes baseDelay (1000) ticks, and a positive speed scales with segment length, at
        // least 2 ticks.
        this.segmentDist = this.segmentLengths[this.segment];
        if (this.speed == -1) {
            this.steps = 2;
        } else if (this.speed < 1) {
            this.steps = this.baseDelay;
        } else if (this.speed >= 1) {
            this.steps = ticksFor(this.segmentDist);
            if (this.steps < 2) {
                this.steps = 2;
            }
        }
    }

    /**
     * Speed 10 over length 50 gives 50 * (1000 / 10) / 50 = 100 ticks. 1000 / speed truncates
     * first, so speed 3 uses 333.
     */
    private int ticksFor(int distance) {
        return distance * (this.baseDelay / this.speed) / this.scale;
    }

    private void computeLengths() {
        for (int i = 0; i < this.path.length; i++) {
            this.segmentLengths[i] = Game.sqrt(this.path[i][0] * this.path[i][0] + this.path[i][1] * this.path[i][1]);
        }
    }

    private void step() {
        // On the boundary call the mover does not move, so a segment of steps ticks makes steps -
        // 1 moves. With steps at 1 the segment would end where it began, which is why updateSpeed
        // keeps steps at 2 or more.
        if (this.step == this.steps) {
            if (!this.pingPong) {
                // Without ping-pong, segment equals path.length after the last segment, and
                // restart returns to the start position before segment 0 runs again.
                if (this.segment >= this.path.length) {
                    this.backward = false;
                    restart();
                }
            } else if (this.segment >= this.path.length - 1) {
                this.tick = 0;
                this.backward = true;
                jumpToEnd();
            } else if (this.segment < 0) {
                this.tick = 0;
                this.backward = false;
                restart();
            }
            this.fromX = this.posX;
            this.fromY = this.posY;
            this.stepX = this.path[this.segment][0];
            this.stepY = this.path[this.segment][1];
            // updateSpeed runs before segment moves on, so steps is set from the segment being
            // started.
            updateSpeed();
            if (!this.backward) {
                this.segment = (byte)(this.segment + 1);
            } else {
                this.segment = (byte)(this.segment - 1);
            }
            this.step = 0;
        } else if (!this.backward) {
            // Multiplying before dividing makes the last move exact: stepX 10 over 4 steps gives
            // 5, 7 and then 10 on the calls with step 1, 2 and 3.
            this.posX = (this.fromX + this.stepX * (this.step + 1) / this.steps);
            this.posY = (this.fromY + this.stepY * (this.step + 1) / this.steps);
        } else {
            this.posX = (this.fromX - this.stepX * (this.step + 1) / this.steps);
            this.posY = (this.fromY - this.stepY * (this.step + 1) / this.steps);
        }
        // An entry with delay 18 stays up for 19 calls, unless a ping-pong turn resets tick.
        this.tick = (byte)(this.tick + 1);
        if (this.tick > this.animTable[1][this.seqIndex]) {
            this.tick = 0;
            nextFrame();
            this.sprite.frame = this.frame;
        }
        this.sprite.setPosition(this.posX, this.posY);
        this.step += 1;
        if (this.step == this.steps) {
            this.endX = this.posX;
            this.endY = this.posY;
        }
    }

    public void update() {
        step();
    }
}
