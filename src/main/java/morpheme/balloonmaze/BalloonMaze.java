/*
 * Runs the game as a MIDlet. The constructor loads the string table before it builds the canvas
 * and engine, because the canvas builds its menus from those strings. The lifecycle callbacks show
 * and repaint the canvas, start or pause the engine, and close its record store on exit.
 */
package morpheme.balloonmaze;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.StringTable;
import unnamed.GameCanvas;

public class BalloonMaze extends MIDlet
{
  private Game engine;
  private GameCanvas canvas;
  private Display display;
  private boolean loaded = false;

  public BalloonMaze()
  {
    StringTable.loadStrings("/Text.dat");
    this.display = Display.getDisplay(this);
    this.canvas = new GameCanvas(this);
    this.engine = new Game(this, this.canvas);
  }

  public void startApp() {
    this.display.setCurrent(this.canvas);
    startGameIfReady();
    this.canvas.repaint();
    this.canvas.serviceRepaints();
  }

  public void startGameIfReady() {
    if ((!this.loaded) && (this.engine.ready))
      this.engine.start();
  }

  public void pauseApp()
  {
    // A running level (state 3) drops to state 8, the level menu that the repaint below draws.
    if (this.engine.state == 3)
      this.engine.state = 8;
    this.canvas.repaint();
    this.canvas.serviceRepaints();
  }

  public void destroyApp(boolean unconditional)
  {
    try {
      // Errors from closing or pausing are ignored, so shutdown still runs.
      this.engine.recordStore.closeRecordStore();
      this.engine.pause();
    } catch (Exception ex) {
    }
    this.engine.shutdown();
  }
}
