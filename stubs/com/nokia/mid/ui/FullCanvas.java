/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a Canvas that takes
 * the whole screen, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
