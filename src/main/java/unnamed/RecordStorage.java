package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Wraps one open RMS record store held in a static field. Each opening method first closes the
 * current store, unless it already has the requested name, and the last store opened becomes
 * current. saveRecord, loadRecord and loadStream act on whatever store is current, and record ids
 * run from 1 in RMS. Errors are printed and swallowed, so callers see no failure.
 */
public final class RecordStorage {
   private static RecordStore store = null;

   /**
    * Fills a store only when it is empty, with count records each taken from records[i] or a
    * one-byte zero record; an existing store is left as is, and a non-null records must hold at
    * least count entries.
    */
   public static void openFixedStore(String name, int count, byte[][] records) {
      try {
         if (store == null || !store.getName().equals(name)) {
            closeStore();
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
               byte[] empty = new byte[]{0};

               for(int i = 0; i < count; ++i) {
                  byte[] record = records == null ? empty : records[i];
                  store.addRecord(record, 0, record.length);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Resets records 1 to count of an existing store to a single zero byte, so those ids must
    * exist; an empty store instead gets count such records.
    */
   public static void createStore(String name, int count) {
      try {
         if (store == null || !store.getName().equals(name)) {
            closeStore();
            store = RecordStore.openRecordStore(name, true);
            byte[] empty = new byte[]{0};
            if (store.getNumRecords() != 0) {
               for(int i = 0; i < count; ++i) {
                  store.setRecord(i + 1, empty, 0, empty.length);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  store.addRecord(empty, 0, empty.length);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads records 1 to n of source, closes it, then overwrites ids 1 to n in target or appends
    * them if target is empty; target stays open as the current store.
    */
   public static void copyStore(String source, String target) {
      try {
         if (store == null || !store.getName().equals(source)) {
            closeStore();
            store = RecordStore.openRecordStore(source, true);
         }
         byte[][] records = new byte[store.getNumRecords()][];

         for(int i = 0; i < records.length; ++i) {
            records[i] = store.getRecord(i + 1);
         }

         // Closing without clearing store is fine here because store is reassigned on the next
         // line.
         store.closeRecordStore();
         store = RecordStore.openRecordStore(target, true);
         if (store.getNumRecords() != 0) {
            for(int i = 0; i < records.length; ++i) {
               store.setRecord(i + 1, records[i], 0, records[i].length);
            }
         } else {
            for(int i = 0; i < records.length; ++i) {
               store.addRecord(records[i], 0, records[i].length);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * store is cleared only when the close succeeds.
    */
   public static void closeStore() {
      if (store != null) {
         try {
            store.closeRecordStore();
            store = null;
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public static void saveRecord(byte[] data, int recordId) {
      try {
         if (store == null) {
            return;
         }

         // In an empty store recordId is ignored and the data is appended under the store's next
         // id.
         if (store.getNumRecords() > 0) {
            store.setRecord(recordId, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns null when no store is open, when it is empty or when the read fails.
    */
   public static byte[] loadRecord(int recordId) {
      try {
         if (store != null && store.getNumRecords() > 0) {
            return store.getRecord(recordId);
         }
         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static DataInputStream loadStream(int recordId) {
      try {
         byte[] data = loadRecord(recordId);
         // If loadRecord returned null, the stream constructor throws NullPointerException, which
         // is caught, so null comes back.
         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
