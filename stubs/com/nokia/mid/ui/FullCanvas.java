// Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.FullCanvas): no registry serves it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
