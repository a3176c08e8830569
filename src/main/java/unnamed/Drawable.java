/*
 * Base drawable: visible starts true, and draw here paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Drawable {
    public boolean visible = true;

    public void draw(Graphics g, int x, int y) {
    }
}
