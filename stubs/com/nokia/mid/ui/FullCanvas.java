// Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas that the phone provides;
// no registry serves it. It only puts the canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
