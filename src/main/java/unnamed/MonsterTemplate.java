package unnamed;

import java.io.DataInputStream;

/* MonsterTemplate.class
 * Holds base stats parsed from a record of the monster data table
 */

public final class MonsterTemplate extends Actor {
   
    byte[] bonusValues; // Three bonus values (record fields 11-13)
    
    // Data table loaded from m.dat
    static DataReader dataTable;

    public MonsterTemplate(byte id, byte monsterType, String[] statsData, byte extra1, byte extra2, boolean unused3) {
        super(id, statsData[0], Byte.parseByte(statsData[1]), extra1, extra2, (byte)0, (byte)2, false);
        itemKind = monsterType;
        rank = Byte.parseByte(statsData[2]);
        hp = Short.parseShort(statsData[3]);
        baseMaxHp = Short.parseShort(statsData[3]);
        mp = Short.parseShort(statsData[4]);
        baseAttack = Short.parseShort(statsData[5]);
        baseSpeed = Short.parseShort(statsData[6]);
        baseDefense = Short.parseShort(statsData[7]);
        baseLuck = Short.parseShort(statsData[8]);
        exp = Short.parseShort(statsData[9]);
        baseRegen = Short.parseShort(statsData[10]);
        
        bonusValues = new byte[3];
        bonusValues[0] = Byte.parseByte(statsData[11]);
        bonusValues[1] = Byte.parseByte(statsData[12]);
        bonusValues[2] = Byte.parseByte(statsData[13]);
        
        equipSlots = new byte[3];
        equipSlots[0] = Byte.parseByte(statsData[14]);
        equipSlots[1] = Byte.parseByte(statsData[15]);
        equipSlots[2] = Byte.parseByte(statsData[16]);
    }


    // Stub/empty - nothing loaded
    public final void loadExtra(DataInputStream unused) {
        // Empty
    }

    // Loads the monster data table from m.dat
    static void loadData() {
        try {
            dataTable = null;
            dataTable = new DataReader("/m.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks up a record of the data table by its numeric key
    static String[] canMoveTo(int areaId) {
        return dataTable.lookup("" + areaId);
    }
}
