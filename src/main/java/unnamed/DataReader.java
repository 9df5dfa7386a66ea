package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/* A text table read from the class path: UTF-8, one record a line, "key|field0|field1|...".
 * Blank lines and lines starting with '#' are skipped. */
public final class DataReader {
    private Hashtable records = new Hashtable();

    public DataReader(String path) throws IOException {
        InputStream in = DataReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector fields = new Vector();
            int from = 0;
            int bar;
            while ((bar = line.indexOf('|', from)) >= 0) {
                fields.addElement(line.substring(from, bar));
                from = bar + 1;
            }
            fields.addElement(line.substring(from));
            String[] record = new String[fields.size() - 1];
            for (int i = 0; i < record.length; i++) {
                record[i] = (String) fields.elementAt(i + 1);
            }
            this.records.put(fields.elementAt(0), record);
        }
    }

    // The fields of the record with this key, or {""} when there is none
    final String[] lookup(String key) {
        String[] record = (String[]) this.records.get(key);
        return record != null ? record : new String[]{""};
    }

    // Packs a map coordinate or count into one byte of an int
    static int encode(int value) {
        return value & 0xFF;
    }

    // Reads back a packed byte (also a signed byte) as 0..255
    static int decode(int value) {
        return value & 0xFF;
    }
}
