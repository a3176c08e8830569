/*
 * Checks key codes mapped to slots, with one key held at a time. It also checks resource streams
 * read as length-prefixed blocks and as image sets that share one header, using both the generated
 * files and a hand-built stream that hands over one byte a call. Last, it checks a tile map drawn
 * onto a white image, read back pixel by pixel. The emulator and the string table are set up once,
 * before any image is made.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys, resource blocks and tile drawing.
 */
public class DataTest {

    @BeforeClass
    public static void device() throws Exception {
        // PlayTest.device loads only while the string table is still null, so several test classes
        // can call it and the emulator still starts once.
        PlayTest.device();
    }

    @Test
    public void keysMapToSlotsAndOneIsHeldAtATime() {
        KeyMap keys = new KeyMap();
        // Codes and slots are parallel arrays. The last pair expects key code 48 to map to no
        // slot, -1.
        int[] codes = { -3, -4, -1, -2, -6, -7, -5, 50, 53, 57, 48 };
        int[] slots = { 0, 1, 2, 3, 4, 17, 19, 7, 10, 14, -1 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], slots[i], keys.getKeyIndex(codes[i]));
        }
        keys.pressOnly(-3);
        assertTrue(keys.isPressed(0));
        keys.pressOnly(-4);
        assertFalse(keys.isPressed(0));
        assertTrue(keys.isPressed(1) && keys.anyPressed);
        keys.pressOnly(48);
        assertFalse("an unmapped key still drops the others", keys.isPressed(1));
        keys.pressOnly(-4);
        // Releasing the only held key must clear both its slot and the anyPressed flag.
        keys.releaseKey(-4);
        assertFalse(keys.isPressed(1) || keys.anyPressed);
    }

    /**
     * Names are absolute classpath paths to the files that MakeResources writes into
     * src/main/resources.
     */
    private static ResourceReader open(String name) {
        InputStream in = DataTest.class.getResourceAsStream(name);
        return new ResourceReader(in);
    }

    @Test
    public void blocksAreSkippedAndImageSetsRead() throws IOException {
        ResourceReader single = open("/singleimageres.dat");
        assertEquals(96, single.readImage().getWidth());
        // The file starts with two 96x65 images. After one is read and one is skipped, the next
        // blocks are the tile masks (61 ids of 8 rows) and then 5 frames of 32 balloon-mask bytes.
        single.skipBlocks(1);
        assertEquals("a tile mask for each raw id", 61 * 8, single.readByteArray().length);
        assertEquals("a balloon mask for each frame", 5 * 32, single.readByteArray().length);
        ResourceReader once = open("/loadonce.bin");
        // Six image sets of 2, 4, 4, 1, 1 and 2 images come first, so the seventh block holds the
        // 42 tiles of 8x8.
        once.skipBlocks(6);
        Image[] tiles = once.readImages();
        assertEquals(42, tiles.length);
        assertEquals(8, tiles[41].getHeight());
        Image[] player = open("/sprites.bin").readImages();
        assertEquals(7, player.length);
        assertEquals(16, player[0].getWidth());
    }

    private static Image flat(int w, int h, int rgb) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return img;
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void imageSetsFillFromTheLastSlot() throws Exception {
        // Two images of one size share their first 33 bytes: the PNG signature and header.
        byte[][] pngs = { png(0xFF0000), png(0x00FF00) };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A block to skip and a single image come first.
        out.writeInt(3);
        out.write(new byte[3]);
        out.writeInt(pngs[1].length);
        out.write(pngs[1]);
        // The image set's own block length is written as 0, not as its size. The asserts still
        // expect both images to read after the count 2 and the 33 header bytes taken from the red
        // image.
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(33);
        out.write(pngs[0], 0, 33);
        // Each image gets its full length and then only the bytes after the header. Red is written
        // first, yet the asserts expect green in slot 0 and red in slot 1.
        for (byte[] png : pngs) {
            out.writeInt(png.length);
            out.write(png, 33, png.length - 33);
        }
        // A slow stream hands over one byte a call.
        InputStream slow = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())) {
            // Returning at most one byte per read or skip means the reader passes only if it loops
            // until each count it asked for has arrived.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        ResourceReader reader = new ResourceReader(slow);
        // Skips the 3-byte block, leaving the length-prefixed green image next.
        reader.skipBlocks(1);
        assertEquals(0x00FF00, pixel(reader.readImage(), 0, 0));
        Image[] images = reader.readImages();
        assertEquals(0x00FF00, pixel(images[0], 0, 0));
        assertEquals(0xFF0000, pixel(images[1], 0, 0));
    }

    private static byte[] png(int rgb) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void tilesDrawRowByRowFromTheOffset() {
        Image[] images = { null, flat(8, 8, 0xFF0000), flat(8, 8, 0x0000FF) };
        // Row 0: 1 2 0, row 1: 0 0 1.
        TileMap map = new TileMap(3, 2, images, new byte[] { 1, 2, 0, 0, 0, 1 }, 16, 16);
        Image screen = flat(16, 16, 0xFFFFFF);
        // An offset of 4 puts column 0 at x -4..3, column 1 at 4..11 and column 2 at 12..19,
        // clipped at 15. Row 1 starts at y 8.
        map.setOffset(4, 0);
        map.draw(screen.getGraphics(), 99, 99);
        assertEquals(0xFF0000, pixel(screen, 3, 0));
        assertEquals(0x0000FF, pixel(screen, 4, 0));
        assertEquals("tile 0 draws nothing", 0xFFFFFF, pixel(screen, 12, 0));
        // Row 1, column 1 is tile 0, so white shows through there; row 1, column 2 is the red
        // tile.
        assertEquals(0xFFFFFF, pixel(screen, 4, 8));
        assertEquals(0xFF0000, pixel(screen, 12, 8));
        // Turning caching on only after a first draw must still give the same picture on a fresh
        // screen.
        map.cached = true;
        screen = flat(16, 16, 0xFFFFFF);
        map.draw(screen.getGraphics(), 99, 99);
        assertEquals("a cache asked for after the start", 0x0000FF, pixel(screen, 4, 0));
    }
}
