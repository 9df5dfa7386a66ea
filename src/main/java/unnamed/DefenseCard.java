package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DefenseCard extends Actor {
    byte defaultSpeedLevel;

    public DefenseCard(DataInputStream stream, boolean preloaded) throws IOException {
        super(stream, (byte) 0, preloaded);
    }

    /**
     * statRanges needs at least one byte. Index 0 sets the rank and the last byte names the
     * learned skill, so a one-byte array uses the same value for both.
     */
    public DefenseCard(byte id, String name, byte spriteId, byte[] statRanges, boolean preloaded) {
        super(id, name, spriteId, (byte) 0, (byte) 0, (byte) 0, (byte) 0, preloaded);
        
        // Set initial level and rank from the first stat range value
        this.level = 1;
        this.rank = statRanges[0];
        
        // Initialize the skill list and the skill levels
        this.skills = new byte[10];
        // skills and skillLevels are sized differently, 10 and 8 entries.
        this.skillLevels = new byte[8];
        
        // Learn the skill given by the last stat range byte
        byte lastStat = statRanges[statRanges.length - 1];
        learnSkill(lastStat);
        
        // Apply base stats from the stat ranges array
        applyStatBonus(statRanges);
    }

    public final void loadExtra(DataInputStream stream) throws IOException {
        // Delegate all field reading to parent
        super.readFields(stream);
    }
}
