/*
 * Keeps Drawables in insertion order and draws each with the same offset. add and draw lock the
 * same Vector, so an add made during a draw waits until the draw ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DrawableList {
    private Vector items = new Vector();

    public void add(Drawable d) {
        synchronized (this.items) {
            this.items.addElement(d);
        }
    }

    public void draw(Graphics g, int x, int y) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                ((Drawable)this.items.elementAt(i)).draw(g, x, y);
            }
        }
    }
}
