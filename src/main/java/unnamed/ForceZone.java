/*
 * Pushes the player while it stands in a strip beside a point. The strip runs 24 units from the
 * center in one direction (0 right, 1 left, 2 up, 3 down) and 12 either side across it. apply
 * checks the player's tile position with isTouching, then adds twice computeForce to pixelY for
 * directions 2 and 3 or to pixelX otherwise. The force falls off with the square of the distance
 * along the strip.
 */
package unnamed;

public class ForceZone {

    public int centerX;
    public int centerY;
    private int width = 24;
    private int height = 24;
    public byte variant;
    private int strength;
    public byte direction;
    public Game game;

    public ForceZone(Game game, int x, int y, int str, byte dir, byte variant) {
        this.game = game;

        // The stored center sits 4 units up and left of the given point: x 100 gives centerX 96.
        this.centerX = adjust(x);
        this.centerY = adjust(y);
        this.strength = str;
        this.direction = dir;
        this.variant = variant;
    }

    private int adjust(int pos) {
        return pos - 4;
    }

    public boolean isTouching() {
        int farEdge = 0;
        int nearEdge = 0;
        int top = this.centerY - (this.height >> 1);
        int bottom = this.centerY + (this.height >> 1);
        int left = this.centerX - (this.width >> 1);
        int right = this.centerX + (this.width >> 1);

        // All tests are strict, so a player exactly on an edge is outside. With centerX 96 and
        // direction 0, tileX 97 to 119 counts, and tileY must lie strictly within 12 of centerY.
        if (this.direction == 0) // right
        {
            farEdge = this.centerX + this.width;
            nearEdge = this.centerX;
            if ((this.game.player.getTileY() > top)
                    && (this.game.player.getTileY() < bottom)
                    && (this.game.player.getTileX() < farEdge)
                    && (this.game.player.getTileX() > nearEdge)) {
                return true;
            }
        } else if (this.direction == 1) // left
        {
            farEdge = this.centerX - this.width;
            nearEdge = this.centerX;
            if ((this.game.player.getTileY() > top)
                    && (this.game.player.getTileY() < bottom)
                    && (this.game.player.getTileX() > farEdge)
                    && (this.game.player.getTileX() < nearEdge)) {
                return true;
            }
        } else if (this.direction == 2) // up
        {
            farEdge = this.centerY - this.height;
            nearEdge = this.centerY;

            if ((this.game.player.getTileX() > left)
                    && (this.game.player.getTileX() < right)
                    && (this.game.player.getTileY() > farEdge)
                    && (this.game.player.getTileY() < nearEdge)) {
                return true;
            }
        } else if (this.direction == 3) // down
        {
            farEdge = this.centerY + this.height;
            nearEdge = this.centerY;
            if ((this.game.player.getTileX() > left)
                    && (this.game.player.getTileX() < right)
                    && (this.game.player.getTileY() < farEdge)
                    && (this.game.player.getTileY() > nearEdge)) {
                return true;
            }
        }
        return false;
    }

    private int computeForce() {
        int dist = 0;
        if ((this.direction == 1) || (this.direction == 0)) {
            dist = Math.abs(this.game.player.getTileX() - this.centerX);
        } else {
            dist = Math.abs(this.game.player.getTileY() - this.centerY);
        }
        // Adding 1 keeps the divisor above zero at distance 0, where the full strength comes back.
        // Strength 100 at distance 3 gives 100 / 10 = 10, which apply doubles to 20.
        int force = this.strength / (dist * dist + 1);

        // Variant 0 is positive on the up and left strips, where the player's tile coordinate is
        // below the center's, and negative on the right and down strips, so its sign points from
        // the strip toward the center. Variant 1 flips each sign, and any other variant gives 0.
        if (((this.variant == 0) && (this.direction == 2))
                || ((this.variant == 1) && (this.direction == 3))
                || ((this.variant == 0) && (this.direction == 1))
                || ((this.variant == 1) && (this.direction == 0))) {
            return force;
        }
        if (((this.variant == 0) && (this.direction == 3))
                || ((this.variant == 1) && (this.direction == 2))
                || ((this.variant == 0) && (this.direction == 0))
                || ((this.variant == 1) && (this.direction == 1))) {
            return -force;
        }
        if (this.variant == 2) {
            return 0;
        }
        return 0;
    }

    public void apply() {
        if (isTouching()) {
            if ((this.direction == 2) || (this.direction == 3)) {
                this.game.player.pixelY += computeForce() << 1;
            } else {
                this.game.player.pixelX += computeForce() << 1;
            }
        }
    }
}
