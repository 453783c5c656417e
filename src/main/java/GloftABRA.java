import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftABRA extends MIDlet {
    private static Display display = null;
    public static GameState screen = null;

    public static GloftABRA instance = null;

    public GloftABRA(){
        System.gc();
        instance = this;

        AppBootstrap.start(this);
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // Only the first start builds the screen; a resume after pauseApp reuses the existing one,
        // so the GameState.start() and GameState.resume() calls stay split this way.
        if (screen == null) {
            screen = new GameState();
            display.setCurrent(screen);
            GameState.start();
        } else {
            display.setCurrent(screen);
            GameState.resume();
        }
    }

    public final void pauseApp() {
        GameState.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Dropping the static screen means a later startApp in this process builds a fresh one.
        if (screen != null) {
            screen = null;
        }

        notifyDestroyed();
    }
}
