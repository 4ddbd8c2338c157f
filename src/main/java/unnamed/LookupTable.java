package unnamed;

import java.util.Hashtable;

public final class LookupTable {

   /**
    * Hashtable accepts no null keys or values.
    */
   public Hashtable entries = new Hashtable();

   public LookupTable() {
   }
}
