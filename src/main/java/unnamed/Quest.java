package unnamed;

import java.util.Hashtable;

// The text of a quest in the quest log, read from /q.dat ("id|text")
public final class Quest {
    static Hashtable cache;
    String text;

    Quest(byte id, String[] fields) {
        this.text = fields[0];
    }

    static DataReader create() {
        try {
            return new DataReader("/q.dat");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
