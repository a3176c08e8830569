/*
 * Generates the game's resource files with DataOutputStream, so every number is big-endian. Most
 * files are runs of blocks, each an int length followed by its bytes. An image set stores one
 * shared 33-byte PNG header in its block, then only each image's remaining bytes. Levels are
 * parsed from a text grid with one marker per cell, and each marker becomes a raw tile id. Each
 * level is checked with a search over the balloon's pixel positions before it is written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the string table, the bitmap font, the
 * placeholder images (one flat colour a set, no art) and the level data from tools/levels.txt.
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * The path is relative to the working directory, so the tool must run from the project root.
     */
    static final String OUT = "src/main/resources/";
    /**
     * A system font file. Font.createFont throws if it is absent, stopping the run after Text.dat
     * and before any image is written.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * Each string's index is its id in the table. The empty entries hold places so later ids stay
     * fixed, and %name% marks a token that StringTable.replaceTokens fills.
     */
    static final String[] TEXT = {
        "Fly the balloon with the arrow keys. Do not touch the walls!",
        "Pass a checkpoint to restart there. Reach the goal!",
        "Red balloons float along their tracks.",
        "Touch one and your balloon pops. Wait for a gap!",
        "Air currents blow in all four directions.",
        "Some push you on, some hold you back.",
        "These last mazes mix all you have met.",
        "Good luck!",
        "Air currents push your balloon along. Ride them!",
        "Other balloons drift by too. Only red ones pop you.",
        "Hazards loop round a track or swing to and fro.",
        "Guide your balloon through each maze to its goal. Walls and red balloons pop it.",
        "Arrows fly. Select chooses. A soft key pauses. Up and down turn pages.",
        "Time up! %duration% s",
        "", "",
        "Play", "Options", "Instructions", "Exit",
        "Clear records", "Back", "Continue",
        "Quit the game?", "Yes", "No", "",
        ": all done!", ": no limit", "Level ", "Level map",
        ": %engine.levelTime[node]% s",
        "New best: %engine.getBestTime(engine.currentLevel)% s",
        "Press a key",
        "Sound: on", "Sound: off",
        "Well flown! Press a key for the map.",
        "",
        "Time: %engine.totalSecs% s",
        "Clear all records?",
        "Menu",
    };

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        writeText();
        writeFont();

        ByteArrayOutputStream single = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(single);
        // The block order is fixed: two 96x65 images, the tile masks, the balloon masks, a 40x24
        // image and another 96x65 image. DataTest reads the blocks in this order.
        block(s, png(96, 65, 0x203080));
        block(s, png(96, 65, 0x308020));
        block(s, tileMasks());
        byte[] balloonMasks = new byte[5 * 32];
        java.util.Arrays.fill(balloonMasks, (byte) 0xFF);
        block(s, balloonMasks);
        block(s, png(40, 24, 0xFF8040));
        block(s, png(96, 65, 0x80C0FF));
        write("singleimageres.dat", single.toByteArray());

        ByteArrayOutputStream sprites = new ByteArrayOutputStream();
        DataOutputStream sp = new DataOutputStream(sprites);
        // Four image sets, of which DataTest expects the first to be seven 16x16 frames.
        images(sp, 16, 16, 7, 0xFF2020);
        images(sp, 16, 16, 2, 0x20C0C0);
        images(sp, 16, 16, 2, 0xFFD700);
        images(sp, 16, 16, 5, 0xC02080);
        write("sprites.bin", sprites.toByteArray());

        ByteArrayOutputStream once = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(once);
        // Eight image sets. The seventh, after 14 images in the six before it, is the 42 tiles of
        // 8x8.
        images(o, 8, 8, 2, 0xFFFFFF);
        images(o, 40, 16, 4, 0x4060C0);
        images(o, 40, 16, 4, 0x6080E0);
        images(o, 24, 24, 1, 0xE0A040);
        images(o, 24, 24, 1, 0x40A0E0);
        images(o, 80, 16, 2, 0xA040C0);
        images(o, 8, 8, 42, 0x3050A0);
        images(o, 8, 8, 4, 0x60A060);
        write("loadonce.bin", once.toByteArray());

        write("intro_scene.png", png(86, 65, 0x8080E0));
        writeLevels();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(OUT + name).toPath(), data);
    }

    /** A length-prefixed block, as ResourceReader.readByteArray and skipBlocks read it. */
    static void block(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A ResourceReader.readImages block: its own length, the image count, the header the images
     * share (the PNG signature and IHDR chunk), then each image's total length and the rest of it.
     */
    static void images(DataOutputStream out, int w, int h, int count, int rgb) throws IOException {
        byte[] img = png(w, h, rgb);
        // 33 bytes is the 8-byte PNG signature plus the IHDR chunk (4 length, 4 type, 13 data and
        // 4 CRC bytes). That chunk is identical for images of one size and colour type.
        int header = 33;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeInt(count);
        b.writeInt(header);
        b.write(img, 0, header);
        for (int i = 0; i < count; i++) {
            // The total length is stored, although only the bytes after the header follow it.
            b.writeInt(img.length);
            b.write(img, header, img.length - header);
        }
        block(out, body.toByteArray());
    }

    /** 8 bytes for each raw tile id 0-60, bit 7 the left column: wall pieces solid, the rest clear. */
    static byte[] tileMasks() {
        byte[] masks = new byte[61 * 8];
        for (int id = 1; id <= 60; id++) {
            // Ids 1-25 and 42-60 are solid, except 50. Ids 0, 26-41 and 50 stay clear, so the
            // markers S and C through d add no wall.
            if (id <= 25 || (id >= 42 && id != 50)) {
                for (int row = 0; row < 8; row++) {
                    masks[id * 8 + row] = (byte) 0xFF;
                }
            }
        }
        return masks;
    }

    static void writeText() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count comes first, then each string with writeUTF's 2-byte length prefix, which
        // limits a string to 65535 encoded bytes.
        out.writeInt(TEXT.length);
        for (String t : TEXT) {
            out.writeUTF(t);
        }
        write("Text.dat", bytes.toByteArray());
    }

    /** BitmapFont's layout: a skipped byte, columns, cell width and height, the characters, their widths, the glyph grid. */
    static void writeFont() throws Exception {
        StringBuilder chars = new StringBuilder();
        // Printable ASCII from '!' to '~' makes 94 characters, which fill 6 rows of 16 cells.
        for (char c = 33; c < 127; c++) {
            chars.append(c);
        }
        int columns = 16;
        int rows = (chars.length() + columns - 1) / columns;
        BufferedImage grid = new BufferedImage(columns * 8, rows * 8, BufferedImage.TYPE_INT_ARGB);
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(8.5f);
        byte[] widths = new byte[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage cell = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = cell.createGraphics();
            g.setFont(font);
            g.setColor(Color.BLACK);
            // Each glyph is drawn 2 pixels in on a 16-pixel-wide cell with baseline 7, so ink that
            // falls left of the usual spot or past 8 pixels is still found by the scan.
            g.drawString(String.valueOf(chars.charAt(i)), 2, 7);
            g.dispose();
            int left = 16;
            int right = -1;
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 8; y++) {
                    // Only pixels more than half opaque count as ink. left and right end up as the
                    // first and last inked columns.
                    if ((cell.getRGB(x, y) >>> 24) > 0x80) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            // A blank glyph gets width 1 and no pixels. Otherwise, ink in columns 3 to 7 gives
            // width 5, and anything wider is cut to 8.
            int w = right < left ? 1 : Math.min(8, right - left + 1);
            widths[i] = (byte) w;
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < 8; y++) {
                    if (right >= left && (cell.getRGB(left + x, y) >>> 24) > 0x80) {
                        // Glyph i goes to grid cell (i % 16, i / 16), copied from its leftmost
                        // inked column.
                        grid.setRGB(i % columns * 8 + x, i / columns * 8 + y, 0xFF000000);
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(columns);
        out.writeByte(8);
        out.writeByte(8);
        // The character list carries its own length prefix. The widths follow as one byte each
        // with no count, in the same order.
        out.writeUTF(chars.toString());
        out.write(widths);
        block(out, encode(grid));
        write("Morpheme_8x8_black.font", bytes.toByteArray());
    }

    /**
     * MARKERS and IDS are parallel arrays: a cell character's index picks its raw id. '#' gives 1,
     * 'S' gives 50, and 'C' to 'd' give 26 to 35. Indexes from 5 ('>' onwards) each need one
     * object line.
     */
    static final String MARKERS = ".#SCG><^vabhd";
    static final int[] IDS = { 0, 1, 50, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 };

    /**
     * levels.dat: block 0 the level map (brain grid, then each level's cell and time limit),
     * blocks 1-25 the levels of tools/levels.txt.
     */
    static void writeLevels() throws IOException {
        // A level begins at a line "level N ...", where N is its number and the fourth field is
        // its time limit. The next 20 lines are its rows.
        List<String> lines = Files.readAllLines(new File("tools/levels.txt").toPath());
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        int[] times = new int[25];
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.startsWith("level ")) {
                continue;
            }
            String[] head = line.split(" ");
            int number = Integer.parseInt(head[1]);
            // Times are kept only for numbers up to 24, the levels placed on the map.
            if (number <= 24) {
                times[number] = Integer.parseInt(head[3]);
            }
            char[][] grid = new char[20][];
            for (int y = 0; y < 20; y++) {
                // ++i advances the shared line index, so after the grid and object lines the outer
                // loop resumes past them.
                grid[y] = lines.get(++i).toCharArray();
                check(grid[y].length == 20, number, "row " + y + " is not 20 cells");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int objects = 0;
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    // y is the outer loop, so the 400 bytes hold the grid row by row.
                    int kind = MARKERS.indexOf(grid[y][x]);
                    check(kind >= 0, number, "unknown cell " + grid[y][x]);
                    out.writeByte(IDS[kind]);
                    if (kind >= 5) {
                        objects++;
                    }
                }
            }
            // There is one line per object marker, read in order after the grid. A zone line gives
            // a byte and a short. Any other line gives a flag (true only for "1"), a byte, a step
            // count and one x,y byte pair per step.
            for (int k = 0; k < objects; k++) {
                String[] f = lines.get(++i).split(" ");
                if (f[0].equals("zone")) {
                    out.writeByte(Integer.parseInt(f[1]));
                    out.writeShort(Integer.parseInt(f[2]));
                } else {
                    out.writeBoolean(f[1].equals("1"));
                    out.writeByte(Integer.parseInt(f[2]));
                    out.writeByte(f.length - 3);
                    for (int p = 3; p < f.length; p++) {
                        String[] step = f[p].split(",");
                        out.writeByte(Integer.parseInt(step[0]));
                        out.writeByte(Integer.parseInt(step[1]));
                    }
                }
            }
            // A level whose goal cannot be reached stops the run before its block is added. Level
            // 25 only needs room to move.
            check(canFinish(grid, number == 25), number, "the goal cannot be reached");
            // Blocks are appended in the order the levels appear in the file, not by their number.
            block(new DataOutputStream(levels), bytes.toByteArray());
        }

        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        // Tile 1 the background on every cell, 2 the path, 3 a level's cell.
        byte[][] brain = new byte[20][20];
        for (byte[] row : brain) {
            java.util.Arrays.fill(row, (byte) 1);
        }
        int[] cellX = new int[25];
        int[] cellY = new int[25];
        for (int level = 1; level <= 24; level++) {
            // Six levels to a row, snaking: even rows run left to right and odd rows right to
            // left, at x 2 + 3 * column and y 2 + 4 * row. Level 7, for example, is row 1, column
            // 0, so it sits at x 17, y 6.
            int row = (level - 1) / 6;
            int col = (level - 1) % 6;
            cellX[level] = 2 + 3 * (row % 2 == 0 ? col : 5 - col);
            cellY[level] = 2 + 4 * row;
        }
        for (int row = 0; row < 4; row++) {
            for (int x = 2; x <= 17; x++) {
                brain[2 + 4 * row][x] = 2;
            }
            // Each of the first three rows gets a vertical link down from its last cell, at x 17
            // after even rows and x 2 after odd ones, covering the three cells between row lines.
            // The last row gets none.
            for (int y = 3 + 4 * row; row < 3 && y < 6 + 4 * row; y++) {
                brain[y][row % 2 == 0 ? 17 : 2] = 2;
            }
        }
        for (int level = 1; level <= 24; level++) {
            brain[cellY[level]][cellX[level]] = 3;
        }
        for (int y = 0; y < 20; y++) {
            m.write(brain[y]);
        }
        // After the 400 grid bytes come each level's cell position and time limit, for levels 1 to
        // 24 in order.
        for (int level = 1; level <= 24; level++) {
            m.writeByte(cellX[level]);
            m.writeByte(cellY[level]);
            m.writeShort(times[level]);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        block(new DataOutputStream(all), map.toByteArray());
        // The map block leads, and the level blocks follow unchanged because they already carry
        // their lengths.
        all.write(levels.toByteArray());
        write("levels.dat", all.toByteArray());
    }

    /**
     * Stops the run with the level's number and the problem found.
     */
    static void check(boolean ok, int level, String what) {
        if (!ok) {
            throw new IllegalStateException("level " + level + ": " + what);
        }
    }

    /**
     * Whether the balloon (its probes span pixels 1-14 of its 16x16 square) can fly from the spawn
     * to the goal without touching a wall; the practice scene only needs room to fly.
     */
    static boolean canFinish(char[][] grid, boolean practice) {
        // Positions are the balloon's top-left pixel, from 0 to 144, since 144 + 16 fills the
        // 160-pixel, 20-cell grid.
        boolean[][] seen = new boolean[145][145];
        // Used as a stack, so the search is depth-first. It starts from every spawn marker's pixel
        // position.
        List<int[]> todo = new ArrayList<>();
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                if (grid[y][x] == 'S') {
                    todo.add(new int[] { x * 8, y * 8 });
                }
            }
        }
        while (!todo.isEmpty()) {
            int[] p = todo.remove(todo.size() - 1);
            // A position is marked seen only after passing the wall test. Positions touching a
            // wall are rejected on each visit without ever being marked.
            if (p[0] < 0 || p[1] < 0 || p[0] > 144 || p[1] > 144 || seen[p[0]][p[1]] || touches(grid, p, '#')) {
                continue;
            }
            // For the practice level, the first wall-free position is enough.
            if (practice || touches(grid, p, 'G')) {
                return true;
            }
            seen[p[0]][p[1]] = true;
            todo.add(new int[] { p[0] + 1, p[1] });
            todo.add(new int[] { p[0] - 1, p[1] });
            todo.add(new int[] { p[0], p[1] + 1 });
            todo.add(new int[] { p[0], p[1] - 1 });
        }
        return false;
    }

    /**
     * Only pixels 1 to 14 on each axis are probed, a 14x14 square inside the 16x16 one. At (40,
     * 40) these are pixels 41 to 54, which fall in cells 5 and 6.
     */
    static boolean touches(char[][] grid, int[] p, char what) {
        for (int y = p[1] + 1; y <= p[1] + 14; y++) {
            for (int x = p[0] + 1; x <= p[0] + 14; x++) {
                if (cellIs(grid, x >> 3, y >> 3, what)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean cellIs(char[][] grid, int x, int y, char what) {
        // Other markers match a single cell. The goal covers a 2x2 block, so a pixel in cell (5,
        // 6) hits a G at (5, 6), (4, 6), (5, 5) or (4, 5).
        if (what != 'G') {
            return grid[y][x] == what;
        }
        // The goal's marker is the top-left cell of its 16x16 square.
        return grid[y][x] == 'G' || (x > 0 && grid[y][x - 1] == 'G') || (y > 0 && grid[y - 1][x] == 'G')
                || (x > 0 && y > 0 && grid[y - 1][x - 1] == 'G');
    }
}
