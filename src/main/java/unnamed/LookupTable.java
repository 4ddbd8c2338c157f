package unnamed;

import java.util.Hashtable;

public final class LookupTable {

   /**
    * Hashtable accepts no null keys or values.
    */
   public Hashtable entries = new Hashtable();

   public LookupTable() {
   }

   /** The price of the ItemDefinition keyed by typeId, or 0 when the table has none. */
   public int priceOf(int typeId) {
      ItemDefinition d = (ItemDefinition) this.entries.get(String.valueOf(typeId));
      return d == null ? 0 : d.price;
   }
}
