/*
 * Parses item records from the resource /i.dat into a static table keyed by item id, then answers
 * lookups, equipment checks and stat bonuses from those records. find and count return nothing
 * until loadAll has run. The private constructor reads each record in a fixed field order. For
 * kinds 1, 2, 3 and 6 it appends the level requirement and, when set, the owner to the
 * description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ItemDef {
    private static String[] ownerNames = new String[]{"全部", "朱由德", "祁西琪", "林乐凤", "剑仙", "朱由德、剑仙", "祁西琪、林乐凤"};
    // Actor ids allowed to use the item, parallel to ownerNames
    private static String[] ownerCodes = new String[]{"0123", "0", "1", "2", "3", "03", "12"};
    byte id;
    String name;
    String description;
    short price;
    /**
     * Index into ownerNames and ownerCodes, or -1 when any actor may use the item.
     */
    private byte owner;
    byte levelRequired;
    byte kind;
    byte dropRate;
    byte category;
    short intellect;
    short strength;
    private short agility;
    short constitution;
    private short attack;
    private short defense;
    private short magicAttack;
    short hpHeal;
    short mpHeal;
    byte target;
    private static Hashtable byId = new Hashtable();

    /**
     * Field order must match the file exactly. The three reads whose results are discarded skip
     * fields this class does not keep; dropping one would shift every later field.
     */
    private ItemDef(DataInputStream stream) throws IOException {
        this.id = stream.readByte();
        this.name = stream.readUTF();
        this.kind = stream.readByte();
        this.dropRate = stream.readByte();
        this.price = stream.readShort();
        this.owner = stream.readByte();
        this.levelRequired = stream.readByte();
        this.description = stream.readUTF();
        this.category = stream.readByte();
        this.hpHeal = stream.readShort();
        this.mpHeal = stream.readShort();
        this.attack = stream.readShort();
        this.magicAttack = stream.readShort();
        this.defense = stream.readShort();
        stream.readShort();
        this.strength = stream.readShort();
        this.constitution = stream.readShort();
        this.intellect = stream.readShort();
        this.agility = stream.readShort();
        stream.readByte();
        this.target = stream.readByte();
        stream.readByte();
        if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 6) {
            this.description = this.description + " 要求:" + this.levelRequired + "级";
            if (this.owner != -1) {
                this.description = this.description + " 人物:" + ownerNames[this.owner];
            }
        }

    }

    final boolean canEquip(Actor actor) {
        boolean allowed = false;
        if (actor.level >= this.levelRequired) {
            String actorCode = actor.id + "";
            // The level check runs first, so an actor below the required level fails whatever the
            // owner. The actor id as text is then searched for in the owner's code string; owner 5
            // maps to "03", so ids 0 and 3 pass and id 1 fails.
            if (this.owner == -1 || ownerCodes[this.owner].indexOf(actorCode) != -1) {
                allowed = true;
            }
        }

        return allowed;
    }

    final short getHpBonus() {
        // Each point of constitution adds 8 HP; hpHeal 10 with constitution 2 gives 10 + 16 = 26.
        // The cast to short wraps sums above 32767.
        return (short)(this.hpHeal + (this.constitution << 3));
    }

    final short getMpBonus() {
        // Each point of intellect adds 6 MP on top of mpHeal.
        return (short)(this.mpHeal + this.intellect * 6);
    }

    final short getAttackBonus() {
        // Each point of strength adds 3 attack; getMagicAttackBonus applies the same factor to
        // intellect.
        return (short)(this.attack + this.strength * 3);
    }

    final short getMagicAttackBonus() {
        return (short)(this.magicAttack + this.intellect * 3);
    }

    final short getDefenseBonus() {
        return (short)(this.defense + this.constitution);
    }

    final short getAgilityBonus() {
        return this.agility;
    }

    final String getDescription() {
        return this.description;
    }

    public static void loadAll() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/i.dat"));

        try {
            // The record count is one signed byte, so at most 127 records are read.
            byte count = stream.readByte();

            for(byte index = 0; index < count; ++index) {
                ItemDef item;
                // Keys come from GameCanvas2.byteCache, and find indexes the same array, so both
                // use the same key for an id.
                byId.put(GameCanvas2.byteCache[(item = new ItemDef(stream)).id], item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ItemDef find(byte itemId) {
        return (ItemDef)byId.get(GameCanvas2.byteCache[itemId]);
    }

    public static int count() {
        return byId.size();
    }
}
