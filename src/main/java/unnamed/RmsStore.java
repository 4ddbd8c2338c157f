package unnamed;

import javax.microedition.rms.RecordStore;

/** The phone's record stores. */
public final class RmsStore {

    /** Deletes the record store of that name; one that does not exist is left as it is. */
    public static void clear(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            System.out.println("clearRms " + name + ": " + e);
        }
    }
}
