/*
 * Drives the game's rules on a small world that world() rebuilds before each test. That world has
 * an empty 20x20 tile map, tile masks with only raw ids 1 and 50 solid, room for two nodes and one
 * balloon, and state 3. It also sets a spawn at cell (2, 2) and puts the player at pixel (40, 40).
 * Player positions are stored shifted left by 5, so one pixel is 32 units. Tests call
 * Player.update, PathMover.update and ForceZone.apply directly and read the fields those calls
 * change.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import morpheme.balloonmaze.Phone;

/**
 * The rules of play: the player's collisions and pickups, the balloons' paths and the force zones,
 * on a small world built here.
 */
public class PlayTest {
    private Game game;
    private Player player;

    /** The emulator's device must exist before any image or canvas; the strings before the menus. */
    static void device() throws Exception {
        // Runs only while the string table is unset, so each test class can call this and the
        // emulator starts once per JVM.
        if (StringTable.strings == null) {
            Phone.start();
            // Text.dat holds a string count followed by that many writeUTF strings, the format
            // MakeResources.writeText produces.
            DataInputStream in = new DataInputStream(PlayTest.class.getResourceAsStream("/Text.dat"));
            StringTable.strings = new String[in.readInt()];
            for (int i = 0; i < StringTable.strings.length; i++) {
                StringTable.strings[i] = in.readUTF();
            }
        }
    }

    @Before
    public void world() throws Exception {
        device();
        GameCanvas canvas = new GameCanvas(null);
        this.game = new Game(null, canvas);
        this.game.musicOn = false;
        // Eight mask bytes per raw tile id from 0 to 60. Bytes 8-15 belong to id 1 and bytes
        // 400-407 to id 50, so those two ids are the only solid ones.
        canvas.tileMasks = new byte[61 * 8];
        for (int row = 0; row < 8; row++) {
            canvas.tileMasks[8 + row] = (byte) 0xFF;
            canvas.tileMasks[50 * 8 + row] = (byte) 0xFF;
        }
        canvas.playerSprite = new Sprite(new Image[7], 16, 16);
        this.game.tileMap = new byte[20][20];
        // node() fills nodes from nodeCount, so adding a third node needs nodeCount reset first.
        this.game.nodes = new Animator[2];
        this.game.balloons = new PathMover[1];
        this.game.state = 3;
        this.game.spawnX = 2;
        this.game.spawnY = 2;
        this.player = this.game.player;
        this.player.reset();
        // At (40, 40) the probes reach cells 5 and 6 on each axis.
        this.player.pixelX = 40 << 5;
        this.player.pixelY = 40 << 5;
    }

    /**
     * Cell coordinates become pixels by shifting left 3, at 8 pixels a cell. The boolean is true
     * only for type 2, which the goal test uses.
     */
    private Animator node(int type, int x, int y) {
        Animator node = new Animator(this.game, x << 3, new Image[2], (byte) 16, this.game.getAnimTable(type, -1, -1), type == 2, x << 3,
                y << 3, (byte) type);
        this.game.nodes[this.game.nodeCount++] = node;
        return node;
    }

    @Test
    public void wallsPopTheBalloonAndItStartsAgainAtTheSpawn() {
        this.player.update();
        assertFalse("floor is clear", this.player.popping);
        // Raw id 50 is solid in the masks above, yet the player must not pop on it.
        this.game.tileMap[6][5] = 50;
        this.player.update();
        assertFalse("tile 50 is never tested", this.player.popping);
        this.game.tileMap[6][5] = 1;
        this.player.update();
        assertTrue(this.player.popping);
        // Twelve ticks is the most the test allows the pop to last before it expects the player
        // back at the spawn.
        for (int i = 0; i < 12 && this.player.popping; i++) {
            this.player.update();
        }
        assertFalse(this.player.popping);
        // Spawn cell 2 times 8 pixels gives 16.
        assertEquals(2 << 3, this.player.getTileX());
        assertEquals(2 << 3, this.player.getTileY());
    }

    @Test
    public void checkpointBecomesTheSpawnAndGoalEndsTheLevel() {
        Animator checkpoint = node(1, 6, 5);
        // A wall tile under the checkpoint must not pop the player while the node is touched.
        this.game.tileMap[6][5] = 1;
        this.player.update();
        assertTrue(checkpoint.active);
        assertFalse("no wall test while on a checkpoint", this.player.popping);
        assertEquals(6, this.game.spawnX);
        assertEquals(5, this.game.spawnY);
        // Emptying the node list lets the goal take slot 0 and removes the checkpoint.
        this.game.nodeCount = 0;
        this.game.tileMap[6][5] = 0;
        node(2, 6, 5);
        this.player.popping = true;
        this.player.update();
        assertEquals("no pickup while popping", 3, this.game.state);
        this.player.popping = false;
        this.player.update();
        // Touching the goal while not popping moves the game from state 3 to state 16.
        assertEquals(16, this.game.state);
    }

    @Test
    public void onlyLoopingBalloonsPop() {
        byte[] masks = new byte[5 * 32];
        java.util.Arrays.fill(masks, (byte) 0xFF);
        // Runs for types 0 and 5 only, since 5 plus 5 passes 6. The masks are fully solid, so any
        // overlap would count.
        for (int type = 0; type <= 6; type += 5) {
            // The balloon sits at (44, 44) on a path of zero steps, overlapping the player at (40,
            // 40).
            this.game.balloons[0] = new PathMover(this.game, new Image[5], masks, (byte) 16, (byte) type, new int[][] { { 0, 0 }, { 0, 0 } },
                    44, 44, true, 10);
            // The balloon is updated before balloonCount and hasBalloons make it visible to the
            // player's update.
            this.game.balloons[0].update();
            this.game.balloonCount = 1;
            this.game.hasBalloons = true;
            this.player.update();
            assertEquals("type " + type, type == 5, this.player.popping);
        }
    }

    @Test
    public void speedCapsAndFrictionStops() {
        for (int i = 0; i < 5; i++) {
            this.player.setDirection(1, 5);
            this.player.update();
        }
        // After five pushes the speed is expected to be at its cap, so one more tick moves exactly
        // 60 shifted units, just under two pixels.
        int x = this.player.pixelX;
        this.player.setDirection(1, 5);
        this.player.update();
        assertEquals("at most 60 a tick", 60, this.player.pixelX - x);
        // Six ticks without input are expected to bring the speed to zero.
        for (int i = 0; i < 6; i++) {
            this.player.update();
        }
        x = this.player.pixelX;
        this.player.update();
        assertEquals(x, this.player.pixelX);
    }

    @Test
    public void pingPongPathGoesOutAndBack() {
        PathMover mover = new PathMover(this.game, new Image[5], null, (byte) 16, (byte) 0, new int[][] { { 10, 0 }, { 0, 0 } }, 100, 0, true,
                20);
        // Length 10 at speed 20 takes 10 * (1000 / 20) / 50 = 10 ticks out; the 0,0 step is a pause.
        int out = -1;
        int back = -1;
        // Stops once the mover is back. Because i counts from 0, out = 9 means the tenth update
        // reached 110.
        for (int i = 0; i < 40 && back < 0; i++) {
            mover.update();
            assertTrue(mover.posX >= 100 && mover.posX <= 110);
            assertEquals(mover.posX, mover.sprite.x);
            if (mover.posX == 110 && out < 0) {
                out = i;
            } else if (mover.posX == 100 && out >= 0) {
                back = i;
            }
        }
        assertEquals(9, out);
        assertEquals("back after the pause", 21, back);
    }

    @Test
    public void loopingPathComesRoundToItsStart() {
        PathMover mover = new PathMover(this.game, new Image[5], null, (byte) 16, (byte) 5, new int[][] { { 8, 0 }, { 0, 8 }, { -8, 0 },
            { 0, -8 }, { 0, 0 } }, 50, 50, false, 25);
        int corners = 0;
        for (int i = 0; i < 60; i++) {
            mover.update();
            assertTrue(mover.posX >= 50 && mover.posX <= 58 && mover.posY >= 50 && mover.posY <= 58);
            if ((mover.posX == 58 || mover.posX == 50) && (mover.posY == 58 || mover.posY == 50)) {
                // Each corner sets one bit, with x adding 0 or 1 and y adding 0 or 2. So (50,50)
                // sets bit 0, (58,50) bit 1, (50,58) bit 2 and (58,58) bit 3.
                corners |= 1 << ((mover.posX - 50) / 8 + (mover.posY - 50) / 4);
            }
        }
        assertEquals("every corner of the square", 15, corners);
        assertTrue(mover.loop);
        // Speed -1 moves a whole segment a tick after starting it, and the last entry is walked too.
        mover = new PathMover(this.game, new Image[5], null, (byte) 16, (byte) 5, new int[][] { { 8, 0 }, { 0, 8 } }, 50, 50, false, -1);
        for (int i = 0; i < 4; i++) {
            mover.update();
        }
        assertEquals(58, mover.posX);
        assertEquals(58, mover.posY);
        // Game.sqrt is expected to round down, so 15 gives 3.
        assertEquals(3, Game.sqrt(15));
        assertEquals(4, Game.sqrt(16));
    }

    @Test
    public void zonesPushOnlyInsideTheirStrip() {
        int[][] inside = { { 102, 100 }, { 98, 100 }, { 100, 98 }, { 100, 102 } };
        int[][] push = { { 1, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int dir = 0; dir < 4; dir++) {
            // For each direction, the point inside[dir] must move 36 shifted units along
            // push[dir]. The next direction's point lies outside this zone's strip and must stay
            // put.
            ForceZone zone = new ForceZone(this.game, 104, 104, 90, (byte) dir, (byte) 1);
            this.player.pixelX = inside[dir][0] << 5;
            this.player.pixelY = inside[dir][1] << 5;
            zone.apply();
            // Distance 2 gives 90 / (2 * 2 + 1) = 18, doubled.
            assertEquals("direction " + dir, (inside[dir][0] << 5) + 36 * push[dir][0], this.player.pixelX);
            assertEquals("direction " + dir, (inside[dir][1] << 5) + 36 * push[dir][1], this.player.pixelY);
            this.player.pixelX = inside[(dir + 1) % 4][0] << 5;
            this.player.pixelY = inside[(dir + 1) % 4][1] << 5;
            zone.apply();
            assertEquals(inside[(dir + 1) % 4][0] << 5, this.player.pixelX);
            assertEquals(inside[(dir + 1) % 4][1] << 5, this.player.pixelY);
        }
        // Variant 0 moves the player against direction 0 by the same 36 units.
        ForceZone pull = new ForceZone(this.game, 104, 104, 90, (byte) 0, (byte) 0);
        this.player.pixelX = 102 << 5;
        this.player.pixelY = 100 << 5;
        pull.apply();
        assertEquals("variant 0 pulls back", (102 << 5) - 36, this.player.pixelX);
    }
}
