package unnamed;

import javax.microedition.lcdui.Graphics;

// A scene that GameScreen runs: the title screen or the game world
public interface Backdrop {

    void init(GameScreen screen);

    void start();

    void update(int keyState);

    void paint(Graphics g);

    void release();

    boolean onPointerEvent(int x, int y);

    void resume();

    void pause();

    void onShow();

}
