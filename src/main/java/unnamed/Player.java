/*
 * Moves the player with fixed-point position, velocity and a decaying wobble, then tests its
 * outline against the tile map, moving balloons and Game animators. Positions are in 1/32-pixel
 * units: getTileX/getTileY shift right by 5 to give pixels, and probe pixels shifted by 3 give
 * 8-pixel cells. update is the per-frame entry, and callers set a direction through setDirection
 * before each call, because update resets both directions to idle (5) at its end. reset must run
 * before the first update, since it builds the frame tables and places the player at the Game
 * spawn cell. A pop swaps in a short animation and informs the Game through triggerEvent and
 * onPopEnd.
 */
package unnamed;

/**
 * Personagem controlável pelo jogador
 *
 */
public class Player {
    public int x;
    public int y;
    private int facing;
    private int speed = 2;
    public Game world;
    public int pixelX;
    public int pixelY;
    public int gridX;
    public int gridY;
    public boolean popping;
    private int maxVelX = 60;
    private int maxVelY = 60;
    private int velX;
    private int velY;
    public int dirX;
    public int dirY;
    private int accelX;
    private int accelY;
    private int frictionX;
    private int frictionY;
    private int wobbleX;
    private int wobbleY;
    private int[] frameSeq;
    private int[] frameTimings;
    private int seqIndex;
    private int frameTimer;
    public int frame;
    /**
     * Per-facing drift added each update; facing is only ever set to 0, by reset, so the drift is
     * {0, speed}, two units down per update.
     */
    private int[][] offsets = {new int[]{0, this.speed}, new int[]{0, -this.speed}, new int[]{-this.speed, 0}, new int[]{this.speed, 0}, new int[]{0, 0}};

    /**
     * Eight probe points per animation frame, relative to the getTileX/getTileY position. Frames 5
     * and 6, used only while popping, have no probes, so no collisions or pickups are tested then.
     */
    private byte[][][] probeOffsets = {
            {{8,  4 }, { 10, 5 }, {  11, 8 }, { 10, 10 }, { 8, 11 }, { 5, 10 }, { 4, 8 }, { 5, 5 }},
            {{8,  2 }, { 9,  3 }, {  10, 8 }, { 9,  11 }, { 8, 13 }, { 6, 11 }, { 5, 8 }, { 6, 3 }},
            {{8,  1 }, { 9,  3 }, {  10, 7 }, { 9,  12 }, { 8, 14 }, { 6, 12 }, { 5, 7 }, { 6, 3 }},
            {{8,  5 }, { 11, 6 }, {  13, 7 }, { 11, 9  }, { 8, 10 }, { 3, 10 }, { 2, 7 }, { 3, 7 }},
            {{8,  4 }, { 12, 6 }, {  14, 7 }, { 12, 9  }, { 7, 10 }, { 3, 9  }, { 1, 7 }, { 3, 6 }},
            {},
            {}
    };

    public Player(Game world) {
        this.world = world;
        this.x = 0;
        this.y = 0;
    }

    public void reset() {
        this.popping = false;
        this.frame = 0;
        this.seqIndex = 0;
        this.initFrames();
        this.initTimings();
        this.dirX = 5;
        this.dirY = 5;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 25;
        this.accelY = 25;
        this.frictionX = 12;
        this.frictionY = 12;
        this.setDirection(5, 5);
        // The spawn is a cell index; shifting left by 8 gives 1/32-pixel units, so cell 3 becomes
        // 768, which is pixel 24.
        this.pixelX = this.world.spawnX << 8;
        this.pixelY = this.world.spawnY << 8;
        this.wobbleX = 0;
        this.wobbleY = 0;
        this.facing = 0;
    }

    private void initTimings() {
        // Each value is how many extra updates a step holds, because frameTimer must exceed it; 8
        // holds a frame for 9 updates.
        this.frameTimings = new int[]{1, 2, 8, 2, 3, 2, 10, 2};
    }

    public void initFrames() {
        this.frameSeq = new int[]{0, 1, 2, 1, 0, 3, 4, 3};
    }

    public void setDirection(int dx, int dy) {
        this.dirX = dx;
        this.dirY = dy;
    }

    public int getTileX() {
        return pixelX >> 5;
    }

    public int getTileY() {
        return pixelY >> 5;
    }

    private void checkTileCollision() {
        byte[][] probes = this.probeOffsets[this.frame];
        int px = 0;
        int py = 0;
        int baseX = this.getTileX();
        int baseY = this.getTileY();

        for(int i = 0; i < probes.length; ++i) {
            px = baseX + probes[i][0];
            py = baseY + probes[i][1];
            // Each probe is a pixel point. Its cell's tile mask holds 8 bytes, one per pixel row,
            // with bit 7 as the leftmost pixel, so px 13 reads bit 128 >> 5 of row py & 7. Tile 50
            // never collides, and any set bit pops the player.
            byte tileIdx = this.world.tileMap[px >> 3][py >> 3];
            if(tileIdx != 50 && (this.world.canvas.tileMasks[(tileIdx << 3) + (py & 7)] & 128 >> (px & 7)) != 0) {
                this.pop();
            }
        }

    }

    private void checkSpriteCollision() {
        byte[][] probes = this.probeOffsets[this.frame];
        int px = 0;
        int py = 0;

        for(int i = 0; i < probes.length; ++i) {
            byte dx = probes[i][0];
            byte dy = probes[i][1];
            px = this.getTileX() + dx;
            py = this.getTileY() + dy;

            // Only the highest-indexed looping balloon whose sprite contains the probe is tested,
            // and the method returns after it whether or not its mask bit is set.
            for(int v = this.world.balloonCount - 1; v > -1; --v) {
                PathMover s = this.world.balloons[v];
                if(s.loop && s.sprite.contains(px, py)) {
                    int localX = px - s.posX;
                    int localY = py - s.posY;
                    int tileBlockSize = s.size * s.size;
                    int rowSize = s.size >> 3;
                    // Mask bytes are stored per frame, size*size/8 bytes each, then size/8 bytes
                    // per row. Size 16, frame 1 and local (9, 3) give byte 32 + 6 + 1 = 39, bit
                    // 128 >> 1.
                    int physIdx = s.frame * (tileBlockSize >> 3) + rowSize * localY + (localX >> 3);
                    if((s.data[physIdx] & 128 >> (localX & 7)) != 0) {
                        this.pop();
                    }

                    return;
                }
            }
        }

    }

    private boolean checkInteraction() {
        byte[][] probes = this.probeOffsets[this.frame];
        int baseX = this.getTileX();
        int baseY = this.getTileY();

        for(int i = 0; i < probes.length; ++i) {
            int px = baseX + probes[i][0];
            int py = baseY + probes[i][1];
            int cellX = px >> 3;
            int cellY = py >> 3;
            // The first probe cell holding a kind-1 animator becomes the new spawn cell; a true
            // result makes update skip the tile test this frame.
            Animator animator = this.world.findAnimator((byte)1, cellX, cellY);
            if(animator != null) {
                this.world.spawnX = cellX;
                this.world.spawnY = cellY;
                this.world.activate(animator);
                return true;
            }
        }

        return false;
    }

    private void checkPickup() {
        if(!this.popping) {
            byte[][] probes = this.probeOffsets[this.frame];
            int baseX = this.getTileX();
            int baseY = this.getTileY();

            for(int i = 0; i < probes.length; ++i) {
                int px = baseX + probes[i][0];
                int py = baseY + probes[i][1];
                // Any probe over a kind-2 animator sets the world state to 16; later probes can
                // only set the same value.
                if(this.world.findAnimator((byte)2, px >> 3, py >> 3) != null) {
                    // Pickups are checked only while not popping.
                    this.world.state = 16;
                }
            }
        }
    }

    private void updateWobble() {
        // Wobble decays by 15 units per update toward zero without crossing it, so 40 becomes 25,
        // then 10, then 0.
        if(this.wobbleX > 0) {
            this.wobbleX -= 15;
            if(this.wobbleX < 0) {
                this.wobbleX = 0;
            }
        } else {
            this.wobbleX += 15;
            if(this.wobbleX > 0) {
                this.wobbleX = 0;
            }
        }

        if(this.wobbleY > 0) {
            this.wobbleY -= 15;
            if(this.wobbleY < 0) {
                this.wobbleY = 0;
            }
        } else {
            this.wobbleY += 15;
            if(this.wobbleY > 0) {
                this.wobbleY = 0;
            }
        }

    }

    private void clampPosition() {
        // Hitting an edge reflects only the wobble; velocity keeps its sign and pushes into the
        // edge again on the next update.
        if(this.pixelX < 0) {
            this.pixelX = 0;
            this.wobbleX = -this.wobbleX;
        }

        if(this.pixelY < 0) {
            this.pixelY = 0;
            this.wobbleY = -this.wobbleY;
        }

        // 4608 units is 144 pixels, the largest coordinate allowed on either axis.
        if(this.pixelX > 4608) {
            this.pixelX = 4608;
            this.wobbleX = -this.wobbleX;
        }

        if(this.pixelY > 4608) {
            this.pixelY = 4608;
            this.wobbleY = -this.wobbleY;
        }

    }

    public void update() {
        // dirX 0 and 1 accelerate left and right, dirY 2 and 3 up and down, 5 applies friction,
        // and other values leave velocity unchanged. Holding right from rest gives 25, 50, then 60
        // at the cap. Releasing then gives 48, 36, 24, 12, 0, since a speed no greater than the
        // friction snaps to 0.
        switch(this.dirX) {
            case 0:
                this.velX -= this.accelX;
                break;
            case 1:
                this.velX += this.accelX;
                break;
            case 5:
                if(this.velX > this.frictionX) {
                    this.velX -= this.frictionX;
                } else if(this.velX < -this.frictionX) {
                    this.velX += this.frictionX;
                } else {
                    this.velX = 0;
                }
            case 2:
        }

        switch(this.dirY) {
            case 2:
                this.velY -= this.accelY;
                break;
            case 3:
                this.velY += this.accelY;
                break;
            case 5:
                if(this.velY > this.frictionY) {
                    this.velY -= this.frictionY;
                } else if(this.velY < -this.frictionY) {
                    this.velY += this.frictionY;
                } else {
                    this.velY = 0;
                }
            case 4:
        }

        if(this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }

        if(this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }

        if(this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }

        if(this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }

        // Movement sums velocity, wobble and facing drift; the wobble decays and the position is
        // clamped only after all three are added.
        this.pixelX += this.velX;
        this.pixelY += this.velY;
        this.pixelX += this.wobbleX;
        this.pixelY += this.wobbleY;
        this.pixelX += this.offsets[this.facing][0];
        this.pixelY += this.offsets[this.facing][1];
        this.updateWobble();
        this.clampPosition();

        this.checkInteraction();
        if(!this.checkInteraction()) {
            this.checkTileCollision();
        }

        if(this.world.hasBalloons) {
            this.checkSpriteCollision();
        }

        // Collision runs first, so a pop started this update blocks a pickup.
        if(!this.popping) {
            this.checkPickup();
        }

        this.gridX = this.getTileX();
        this.gridY = this.getTileY();
        ++this.frameTimer;
        // When a step's timing is exceeded, the next frame is chosen and copied to the canvas
        // sprite; the sprite position is set on every update.
        if(this.frameTimer > this.frameTimings[this.seqIndex]) {
            this.frameTimer = 0;
            this.advanceFrame();
            this.world.canvas.playerSprite.frame = this.frame;
        }

        this.world.canvas.playerSprite.setPosition(this.gridX, this.gridY);
        // Stays idle until the next setDirection, so a held direction must be set again each
        // frame.
        this.dirX = 5;
        this.dirY = 5;
    }

    private void advanceFrame() {
        ++this.seqIndex;
        if(!this.popping) {
            // The normal cycle has 8 steps and wraps to the start.
            if(this.seqIndex == 8) {
                this.seqIndex = 0;
            }

            this.frame = this.frameSeq[this.seqIndex];
        } else {
            // While popping, the three-frame sequence plays once, then onPopEnd is called and
            // the sequence restarts.
            if(this.seqIndex > 2) {
                this.seqIndex = 0;
                this.world.onPopEnd();
            }

            this.frame = this.frameSeq[this.seqIndex];
        }

    }

    private void pop() {
        if(!this.popping) {
            // A second hit while popping does nothing, so the event fires once per pop, and
            // popping stays true until reset.
            this.popping = true;
            this.seqIndex = 0;
            // Frames 5, 5 and 6 have no probes, so collisions, interactions and pickups stop while
            // the pop plays.
            this.frameSeq = new int[]{5, 5, 6};
            this.frameTimings = new int[]{2, 2, 2};
            this.world.triggerEvent(1);
        }
    }
}
