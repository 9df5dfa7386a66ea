package unnamed;

import java.io.DataInputStream;

public final class AttackCard extends Actor {
    int attack;
    int defense;
    int range;
    boolean ranged;
    byte bonus;

    public AttackCard(String name, int numCode, byte tier, byte color, byte team, byte classType, boolean active, boolean special) {
        super(numCode, name, tier, color, team, classType, (byte) 1, true);
        this.active = active;
        this.step = 2;
    }

    public final void loadExtra(DataInputStream stream) {
    }
}
