package unnamed;

import javax.microedition.midlet.MIDlet;

// One-time start-up step of the title screen; the title waits while it is loading
public final class Loader implements Runnable {
    public static boolean loaded;
    public static volatile boolean loading;

    public Loader(MIDlet midlet, GameScreen canvas) {
        loading = true;
        new Thread(this).start();
    }

    public final void run() {
        loaded = true;
        loading = false;
    }
}
