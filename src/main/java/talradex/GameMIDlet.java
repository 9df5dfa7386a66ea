/*
 * Entry point of the MIDlet. On first start it reads saved settings from record 1 of the store
 * named talradex01, creates the GameScreen, registers itself as that screen's scene factory and
 * queues scene 1. Later starts only resume the existing screen, and pausing hides it.
 */
package talradex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Backdrop;
import unnamed.GameScreen;
import unnamed.GameCanvas2;
import unnamed.MidiPlayer;
import unnamed.RecordStorage;
import unnamed.SceneFactory;
import unnamed.TitleScreen;

public class GameMIDlet extends MIDlet implements SceneFactory {
    private Display display;

    public static boolean exitRequested = false;

    private GameScreen gameEngine;

    protected void startApp() {
        try {
            // gameEngine doubles as the first-start marker: null means first launch; otherwise
            // startApp is a resume after pauseApp and only calls showNotify.
            if (this.gameEngine == null) {
                this.display = Display.getDisplay(this);

                // A config read failure is printed and ignored so startup continues, and the
                // finally closes the store on both paths.
                try {
                    RecordStorage.openFixedStore("talradex01", 1, null);
                    GameCanvas2.readConfig(RecordStorage.loadStream(1));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RecordStorage.closeStore();
                }

                this.gameEngine = new GameScreen(this);
                this.gameEngine.setSceneFactory(this);
                setScene((byte)1);
            } else {
                this.gameEngine.showNotify();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        this.gameEngine.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Maps scene ids to new instances: 1 gives the title screen and 4 the game canvas; 2, 3 and
     * any other id give null.
     */
    public final Backdrop createScene(byte sceneId)
    {
        switch (sceneId)
        {
        case 1:
            return new TitleScreen();
        case 4:
            return new GameCanvas2();
        case 2:
        case 3:
        }
        return null;
    }

    /**
     * Queues the scene on the engine and calls setCurrent only when the engine is not already the
     * displayed screen.
     */
    public final void setScene(byte sceneId)
    {
        this.gameEngine.queueScene(sceneId);
        if (this.display.getCurrent() != this.gameEngine)
            this.display.setCurrent(this.gameEngine);
    }

    public final void quit()
    {
        try {
            MidiPlayer.stopQuietly();
            destroyApp(false);
            notifyDestroyed();

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
