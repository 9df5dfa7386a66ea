package unnamed;

import java.io.DataInputStream;

public final class AttackCard extends Actor {
    int savedDir;
    int savedFrame;
    int savedCurrentFrame;
    boolean savedActive;
    byte savedState;

    public AttackCard(String name, int id, byte spriteId, byte col, byte row, byte dir, boolean active, boolean preloaded) {
        super(id, name, spriteId, col, row, dir, (byte) 1, true);
        this.active = active;
        this.step = 2;
    }

    public final void loadExtra(DataInputStream stream) {
    }
}
