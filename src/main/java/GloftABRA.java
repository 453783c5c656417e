import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftABRA extends MIDlet {
    private static Display display = null;
    public static e screen = null;

    public static GloftABRA instance = null;

    public GloftABRA(){
        System.gc();
        instance = this;

        b.a(this);
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // Only the first start builds the screen; a resume after pauseApp reuses the existing one,
        // so the e.j() and e.c() calls stay split this way.
        if (screen == null) {
            screen = new e();
            display.setCurrent(screen);
            e.j();
        } else {
            display.setCurrent(screen);
            e.c();
        }
    }

    public final void pauseApp() {
        e.b();
    }

    public final void destroyApp(boolean unconditional) {
        // Dropping the static screen means a later startApp in this process builds a fresh one.
        if (screen != null) {
            screen = null;
        }

        notifyDestroyed();
    }
}
