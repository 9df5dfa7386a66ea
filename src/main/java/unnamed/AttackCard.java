/*
 * Defines an actor built from an explicit id, name, sprite and grid position; the constructor
 * stores the given active flag and a step of 2, and loadExtra reads nothing.
 */
package unnamed;

import java.io.DataInputStream;

public final class AttackCard extends Actor {
    int dirBeforeTalk;
    int frameBeforeTalk;
    int currentFrameBeforeTalk;
    boolean activeBeforeTalk;
    byte stateBeforeTalk;

    public AttackCard(String name, int id, byte spriteId, byte col, byte row, byte dir, boolean active, boolean preloaded) {
        super(id, name, spriteId, col, row, dir, (byte) 1, true);
        this.active = active;
        this.step = 2;
    }

    public final void loadExtra(DataInputStream stream) {
    }
}
