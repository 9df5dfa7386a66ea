package unnamed;

import java.io.DataInputStream;

/* MonsterTemplate.class
 * Holds base stats parsed from a record of the monster data table
 */

public final class MonsterTemplate extends Actor {
   
    byte[] drops; // Ids of the items it may drop, 0 = none (record fields 11-13)
    
    // Data table loaded from m.dat
    static DataReader dataTable;

    /**
     * statsData needs at least 17 entries. A short record throws ArrayIndexOutOfBoundsException,
     * and a non-numeric or out-of-range field throws NumberFormatException. Byte fields must lie
     * in -128..127.
     */
    public MonsterTemplate(byte id, byte monsterType, String[] statsData, byte col, byte row, boolean preloaded) {
        super(id, statsData[0], Byte.parseByte(statsData[1]), col, row, (byte)0, (byte)2, false);
        this.monsterType = monsterType;
        rank = Byte.parseByte(statsData[2]);
        hp = Short.parseShort(statsData[3]);
        // Field 3 sets both current and maximum HP, so a monster starts at full health.
        baseMaxHp = Short.parseShort(statsData[3]);
        mp = Short.parseShort(statsData[4]);
        baseAttack = Short.parseShort(statsData[5]);
        baseMagicAttack = Short.parseShort(statsData[6]);
        baseDefense = Short.parseShort(statsData[7]);
        baseLuck = Short.parseShort(statsData[8]);
        exp = Short.parseShort(statsData[9]);
        baseAgility = Short.parseShort(statsData[10]);
        
        drops = new byte[3];
        drops[0] = Byte.parseByte(statsData[11]);
        drops[1] = Byte.parseByte(statsData[12]);
        drops[2] = Byte.parseByte(statsData[13]);
        
        skills = new byte[3];
        skills[0] = Byte.parseByte(statsData[14]);
        skills[1] = Byte.parseByte(statsData[15]);
        skills[2] = Byte.parseByte(statsData[16]);
    }


    public final void loadExtra(DataInputStream stream) {
    }

    // Loads the monster data table from m.dat
    static void loadData() {
        try {
            // If loading fails, the error is only printed and dataTable stays null. lookup then
            // throws NullPointerException.
            dataTable = new DataReader("/m.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks up a record of the data table by its numeric key
    static String[] lookup(int typeId) {
        // The key is the decimal text of typeId, e.g. 7 becomes "7".
        return dataTable.lookup("" + typeId);
    }
}
