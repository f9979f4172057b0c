/*
 * Entry point that shows a GameCanvas as soon as the MIDlet is constructed; the canvas is built
 * during field initialisation, and pausing forwards to its hideNotify.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private GameCanvas canvas = new GameCanvas(this);

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
