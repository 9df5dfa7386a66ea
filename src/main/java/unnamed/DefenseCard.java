package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DefenseCard extends Actor {
    byte defaultSpeedLevel;

    public DefenseCard(DataInputStream stream, boolean special) throws IOException {
        super(stream, (byte) 0, special);
    }

    public DefenseCard(byte elementCode, String name, byte tier, byte[] statRanges, boolean special) {
        super(elementCode, name, tier, (byte) 0, (byte) 0, (byte) 0, (byte) 0, special);
        
        // Set initial level and rank from the first stat range value
        this.level = 1;
        this.rank = statRanges[0];
        
        // Initialize equipment arrays
        this.equipSlots = new byte[10];
        this.equipFlags = new byte[8];
        
        // Equip the item given by the last stat range byte
        byte lastStat = statRanges[statRanges.length - 1];
        equip(lastStat);
        
        // Apply base stats from the stat ranges array
        applyStatBonus(statRanges);
    }

    public final void loadExtra(DataInputStream stream) throws IOException {
        // Delegate all field reading to parent
        super.readFields(stream);
    }
}
