/*
 * Each test drives the running MIDlet through Phone's helpers by pressing keys and waiting for
 * engine state numbers. Fields are read or set by name to check screens, progress and saved
 * records. toTitle restarts the MIDlet with the in-memory records kept, so values checked after it
 * come from what the engine saved. setLevelsDone writes progress straight into the live engine
 * without saving it.
 */
package morpheme.balloonmaze;

import static morpheme.balloonmaze.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The player's jobs, each run through the MIDlet as MicroEmulator starts it, with keys pressed on
 * its canvas.
 */
public class BalloonMazeTest {

    /** Progress as the engine reads it from the records at the start. */
    private static void setLevelsDone(int maxLevel) throws Exception {
        set(engine(), "maxLevel", maxLevel);
        set(engine(), "currentLevel", Math.max(1, maxLevel));
    }

    /** From the title menu: Play, and the map comes up on the next level. */
    private static void toMap() throws Exception {
        // Play is the title menu's first item. It leads to the map only when maxLevel is at least
        // 1; with 0 it would go to the intro instead.
        key(SELECT);
        waitFor(4, 2000);
    }

    /** From the map: select the level under the cursor, which has no hint screen. */
    private static void playLevel() throws Exception {
        key(SELECT);
        waitFor(3, 2000);
    }

    @Test
    public void startsThroughSplashAndInstructionsToTitle() throws Exception {
        start();
        // The engine passes through splash state 1 to the instructions (state 2); DOWN and UP then
        // move between pages.
        waitFor(1, 5000);
        waitFor(2, 5000);
        key(DOWN);
        assertEquals(1, number(canvas(), "introText.pageIndex"));
        key(UP);
        assertEquals(0, number(canvas(), "introText.pageIndex"));
        // The keypad's 8, 2 and 5 work as down, up and select.
        key('8');
        assertEquals(1, number(canvas(), "introText.pageIndex"));
        key('2');
        assertEquals(0, number(canvas(), "introText.pageIndex"));
        // With no menu opened yet, the instructions return to the title (state 7).
        key('5');
        waitFor(7, 1000);
    }

    @Test
    public void optionsToggleSoundAndGoBack() throws Exception {
        toTitle();
        // The current value is read first, since earlier tests in the same run may have toggled
        // and saved it.
        boolean sound = (Boolean) get(engine(), "musicOn");
        key(DOWN);
        key(SELECT);
        waitFor(12, 1000);
        // Item 1 of options toggles the sound and stays on the options screen.
        key(DOWN);
        key(SELECT);
        assertEquals(!sound, get(engine(), "musicOn"));
        // One more DOWN reaches Back, which returns to the title.
        key(DOWN);
        key(SELECT);
        waitFor(7, 1000);
        // Instructions go back to the menu they came from.
        key(DOWN);
        key(SELECT);
        waitFor(2, 1000);
        key(SELECT);
        waitFor(7, 1000);
        toTitle();
        // After the restart the value comes from record 1, proving the toggle was saved.
        assertEquals("the sound setting is kept", !sound, get(engine(), "musicOn"));
    }

    @Test
    public void clearRecordsAsksFirst() throws Exception {
        toTitle();
        setLevelsDone(5);
        key(DOWN);
        // Options, then its first item, opens the clear confirmation (state 18).
        key(SELECT);
        key(SELECT);
        waitFor(18, 1000);
        // Any item other than 0 cancels, so maxLevel stays 5.
        key(DOWN);
        key(SELECT);
        waitFor(12, 1000);
        assertEquals(5, number(engine(), "maxLevel"));
        key(SELECT);
        waitFor(18, 1000);
        // UP reaches item 0, which clears progress.
        key(UP);
        key(SELECT);
        waitFor(12, 1000);
        assertEquals(0, number(engine(), "maxLevel"));
        toTitle();
        // The cleared progress was also saved, since it still reads 0 after the restart.
        assertEquals(0, number(engine(), "maxLevel"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        toTitle();
        Object game = midlet();
        // Three DOWNs from Play reach Exit, the fourth title item.
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitFor(13, 1000);
        key(DOWN);
        key(SELECT);
        waitFor(7, 1000);
        key(SELECT);
        waitFor(13, 1000);
        // Confirming destroys the MIDlet: a different one is current afterwards, and the old
        // engine's loop has stopped for good.
        key(UP);
        key(SELECT);
        Thread.sleep(500);
        assertNotSame(game, midlet());
        assertTrue((Boolean) get(get(game, "engine"), "stopped"));
    }

    @Test
    public void firstPlayShowsIntroAndPractice() throws Exception {
        toTitle();
        // With nothing finished, Play goes to the intro (15), and any key starts practice (11).
        setLevelsDone(0);
        key(SELECT);
        waitFor(15, 1000);
        key(SELECT);
        waitFor(11, 1000);
        int x = number(engine(), "player.pixelX");
        // Half a second of RIGHT is about 10 ticks of flight.
        hold(RIGHT, 500);
        assertTrue("the arrows fly the balloon", number(engine(), "player.pixelX") > x);
        // The tutorial appears after the 100-tick practice flight.
        waitForFlag("showingTutorial", 10000);
        key(SELECT);
        waitFor(4, 1000);
        assertEquals(1, number(engine(), "currentLevel"));
    }

    @Test
    public void mapBrowsesOpenLevelsAndShowsHints() throws Exception {
        toTitle();
        // Progress 2 opens level 3, so the map starts there and RIGHT cannot go further.
        setLevelsDone(2);
        toMap();
        assertEquals(3, number(engine(), "currentLevel"));
        key(RIGHT);
        assertEquals("level 4 is not open", 3, number(engine(), "currentLevel"));
        // Two LEFTs reach level 1; the third is ignored there.
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(1, number(engine(), "currentLevel"));
        assertTrue((Boolean) get(engine(), "levelChanged"));
        key(SELECT);
        waitFor(14, 1000);
        key(DOWN);
        assertEquals(1, number(canvas(), "levelText.pageIndex"));
        key(SELECT);
        waitFor(3, 1000);
    }

    @Test
    public void levelOneToItsGoalSavesTheBestTime() throws Exception {
        toTitle();
        // After the last level the map wraps to level 1.
        setLevelsDone(24);
        toMap();
        assertEquals(1, number(engine(), "currentLevel"));
        key(SELECT);
        waitFor(14, 1000);
        playLevel();
        // RIGHT is pressed and released separately so it stays held until the goal's results state
        // (16) appears.
        display().keyPressed(RIGHT);
        waitFor(16, 15000);
        display().keyReleased(RIGHT);
        assertFalse((Boolean) get(engine(), "levelFailed"));
        int best = ((int[]) get(engine(), "bestTimes"))[1];
        assertTrue(best > 0);
        waitForFlag("showResults", 10000);
        // The results screen is painted into a 96x65 image, and one pixel of the prompt box is
        // compared with its expected colour.
        Image screen = Image.createImage(96, 65);
        canvas().getClass().getMethod("paint", Graphics.class).invoke(canvas(), screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 48, 47, 1, 1);
        assertEquals("the prompt's box is on the screen", 13209, rgb[0] & 0xFFFFFF);
        key(SELECT);
        waitFor(4, 1000);
        assertEquals("on to the next level", 2, number(engine(), "currentLevel"));
        toTitle();
        assertEquals(best, ((int[]) get(engine(), "bestTimes"))[1]);
    }

    /** Level 1 from the map, through its hint screen. */
    private static void startLevelOne() throws Exception {
        toTitle();
        setLevelsDone(24);
        toMap();
        key(SELECT);
        waitFor(14, 1000);
        playLevel();
    }

    @Test
    public void popReturnsTheBalloonToTheCheckpoint() throws Exception {
        startLevelOne();
        display().keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 15000;
        // RIGHT stays held until touching the checkpoint moves spawnX to cell 9 or beyond.
        while (number(engine(), "spawnX") < 9 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        display().keyReleased(RIGHT);
        assertTrue("the checkpoint is the new start", number(engine(), "spawnX") >= 9);
        // Flying UP into the wall starts the pop; the test then waits for it to finish.
        display().keyPressed(UP);
        while (!(Boolean) get(engine(), "player.popping") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        display().keyReleased(UP);
        assertTrue("the wall pops the balloon", (Boolean) get(engine(), "player.popping"));
        while ((Boolean) get(engine(), "player.popping") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(3, state());
        // After the pop, play is still running (state 3). The position shifted right by 8 is
        // within one of cell 9, the checkpoint.
        assertEquals(9, number(engine(), "player.pixelX") >> 8, 1);
        assertEquals(9, number(engine(), "player.pixelY") >> 8, 1);
    }

    @Test
    public void timeLimitRunsOut() throws Exception {
        toTitle();
        setLevelsDone(1);
        toMap();
        assertEquals(2, number(engine(), "currentLevel"));
        playLevel();
        // Level 2 has a 20-second limit, so the time-up screen (state 5) comes once 400 ticks have
        // passed.
        waitFor(5, 40000);
        assertEquals(20, number(engine(), "elapsedSecs"));
        // Select counts only after the canvas has set durationShown.
        assertTrue((Boolean) get(canvas(), "durationShown"));
        key(SELECT);
        waitFor(16, 1000);
        assertTrue((Boolean) get(engine(), "levelFailed"));
        waitForFlag("showResults", 10000);
        key(SELECT);
        waitFor(4, 1000);
        assertEquals("the same level again", 2, number(engine(), "currentLevel"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        startLevelOne();
        // The soft key opens the in-game menu, and Continue returns to play.
        key(SOFT);
        waitFor(8, 1000);
        key(SELECT);
        waitFor(3, 1000);
        Object game = engine();
        // Another screen in front of the game, as for a phone call.
        Display screen = display().getDisplay();
        Displayable canvas = screen.getCurrent();
        // A Form in front hides the canvas. The engine then sits in the menu (8) with its thread
        // cleared; showing the canvas again starts a new loop.
        screen.setCurrent(new Form("call"));
        Thread.sleep(300);
        assertEquals(8, state());
        assertNull("the loop stops while hidden", get(game, "thread"));
        screen.setCurrent(canvas);
        Thread.sleep(300);
        assertNotNull(get(game, "thread"));
        key(SELECT);
        waitFor(3, 1000);
    }
}
