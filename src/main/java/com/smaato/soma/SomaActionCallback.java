/*
 * The host MIDlet's side of the ad library: it opens a URL, ends the application and supplies the
 * Display that banners are shown on.
 */
package com.smaato.soma;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public interface SomaActionCallback {
    boolean platformRequest(String url) throws ConnectionNotFoundException;

    void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    Display getDisplay();
}
