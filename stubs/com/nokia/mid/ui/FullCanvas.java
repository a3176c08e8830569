/*
 * Stand-in for the Nokia UI API's FullCanvas, which only the phone provides: a Canvas that
 * takes the whole screen. It puts itself in MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
