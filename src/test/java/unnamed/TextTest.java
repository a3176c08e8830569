/*
 * Checks text handling with the 8x8 font that MakeResources writes, loaded once after the emulator
 * starts. It covers line wrapping, paging with its scroll limits, token substitution in the string
 * table and the three-row window of a list menu. The menu's scroll offset is read through
 * reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text on screen: wrapping, pages, string tokens and the menus' selection.
 */
public class TextTest {
    private static BitmapFont font;

    @BeforeClass
    public static void font() throws Exception {
        PlayTest.device();
        font = new BitmapFont("/Morpheme_8x8_black.font");
    }

    @Test
    public void wrapBreaksAtSpacesNewlinesAndCommands() {
        // Wrapping counts the one-pixel gap after every glyph, the last one too.
        int two = font.getStringWidth("aa") + 1;
        // The extra pixel covers the gap after the final glyph, so "aa" fits exactly and a
        // following space does not.
        assertEquals(font.getCharWidth('a') * 2 + 2, two);
        assertArrayEquals(new String[] { "aa", "bb" }, font.wrapText("aa bb", two));
        assertArrayEquals(new String[] { "aa bb" }, font.wrapText("aa bb", 96));
        assertArrayEquals(new String[] { "aa", "bb" }, font.wrapText("aa\nbb", 96));
        // A \p command becomes a line of its own even when the line has room to spare.
        assertArrayEquals(new String[] { "aa", "\\p", "bb" }, font.wrapText("aa\\pbb", 96));
        assertEquals("\\i00", font.wrapText("aa\\i00bb", 96)[1]);
        // A single word wider than the line is broken by width alone.
        assertArrayEquals("a word too long is cut", new String[] { "aaa", "aa" }, font.wrapText("aaaaa", font.getStringWidth("aaa") + 1));
        // The font holds only characters 33 to 126, and a character outside them is expected to
        // have width 0.
        assertEquals(0, font.getCharWidth('\u25b2'));
    }

    @Test
    public void pagesBreakAtCommandsAndHeight() {
        PagedText text = new PagedText("one\\ptwo", null, 76, 48, font);
        // pageCount holds the index of the last page: the \p makes two pages, so it is 1.
        assertEquals(1, text.pageCount);
        // The scroll state reads 2 on the first page and 1 on the last.
        assertEquals(2, text.getScrollState());
        text.scroll(2);
        text.scroll(2);
        assertEquals("no page past the last", 1, text.pageIndex);
        assertEquals(1, text.getScrollState());
        text.scroll(1);
        text.scroll(1);
        assertEquals(0, text.pageIndex);
        text.setText("a\nb\nc\nd\ne");
        // At 16 pixels, two 8-pixel lines fit on a page: a b, c d, e. That makes the last page
        // index 2.
        text.height = 16;
        text.layoutPages();
        assertEquals("two lines a page", 2, text.pageCount);
        text.scroll(2);
        text.rewind();
        assertEquals(0, text.pageIndex);
    }

    @Test
    public void tokensReplaceTheirFirstPlace() {
        // Tokens come as name-value pairs, and each %name% is replaced at its first place only.
        assertEquals("a1b%x%", StringTable.replaceTokens("a%x%b%x%", new String[] { "x", "1" }));
        assertEquals("Time up! 20 s", StringTable.lookup(13, new String[] { "duration", "20" }));
        assertEquals(": 45 s", StringTable.lookup(31, new String[] { "engine.levelTime[node]", "45" }));
        // A null text gives null, and an empty token or a null value leaves the text unchanged.
        assertNull(StringTable.replaceFirst(null, "%x%", "1"));
        assertEquals("a%x%", StringTable.replaceFirst("a%x%", "", "1"));
        assertEquals("a%x%", StringTable.replaceFirst("a%x%", "%x%", null));
    }

    private static int scrollOffset(ListMenu menu) throws Exception {
        Field f = ListMenu.class.getDeclaredField("scrollOffset");
        f.setAccessible(true);
        return (Byte) f.get(menu);
    }

    @Test
    public void menuSelectionStaysInItsThreeRowWindow() throws Exception {
        ListMenu menu = new ListMenu((short) 86, (short) 55, font);
        // Five items in three visible rows. The offset keeps the selection within rows offset to
        // offset + 2.
        menu.setTitleAndItems("Menu", new String[] { "a", "b", "c", "d", "e" });
        // Moving up from the first item stays at 0 and does not wrap round.
        menu.selectPrevious();
        assertEquals(0, menu.selectedIndex);
        menu.selectNext();
        menu.selectNext();
        assertEquals(0, scrollOffset(menu));
        menu.selectNext();
        assertEquals(1, scrollOffset(menu));
        menu.selectNext();
        menu.selectNext();
        assertEquals(4, menu.selectedIndex);
        assertEquals(2, scrollOffset(menu));
        assertEquals("e", menu.getSelectedItem());
        menu.selectPrevious();
        menu.selectPrevious();
        assertEquals(2, scrollOffset(menu));
        // Moving up to item 1 leaves the window's top row, so the offset follows it down to 1.
        menu.selectPrevious();
        assertEquals(1, scrollOffset(menu));
        menu.resetSelection();
        assertEquals(0, scrollOffset(menu));
        menu.selectItem("e");
        assertEquals(4, menu.selectedIndex);
        assertEquals("the window follows a selection by text", 2, scrollOffset(menu));
        menu.selectItem("a");
        assertEquals(0, scrollOffset(menu));
    }
}
