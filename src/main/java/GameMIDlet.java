import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public Game canvas;
    private Display display;
    private Thread thread;

    public GameMIDlet() {
        instance = this;
        canvas = new Game();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public final void startApp() {
        // Game is run as a Runnable on its own thread, so startApp returns without blocking the
        // lifecycle call. The thread is started once: a resume after pauseApp calls startApp again.
        if (thread == null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    public final void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp() {
        notifyPaused();
    }
}
