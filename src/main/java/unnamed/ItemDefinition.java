/*
 * Plain record of an item's slot, category, level bounds, texts, stats, flags, rarity and price;
 * the constructor ignores its table argument and only sets level to 9.
 */
package unnamed;

public final class ItemDefinition {
   public byte slot;
   public byte category;
   public byte minLevel;
   public byte maxLevel;
   public String iconName;
   public String name;
   public short level;
   public String[] options;
   public String description;
   public short attack;
   public short defense;
   public short health;   
   public byte flags;
   public byte rarity;
   public short price;

   public ItemDefinition(LookupTable table) {
      super();
      level = 9;
   }
}
