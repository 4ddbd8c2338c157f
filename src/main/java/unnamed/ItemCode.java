/*
 * Holds an item's image code as either a short itemId or a byte array, and toCode turns the array
 * back into a digit string.
 */
package unnamed;

public final class ItemCode {

    public short itemId;
    public byte[] data;

    public ItemCode(ActionItem actionitem) {
        itemId = -1;
    }

    /**
     * Every byte but the last two gives three digits, the second-last three more, and the last
     * byte becomes "000"; e.g. {12, 5, 7} gives "012005000".
     */
    public final String toCode() {
        if (data != null) {
            String s = "";

            for (int j = 0; j < data.length - 2; j++) {
                s = s + data[j] / 100;
                s = s + data[j] % 100 / 10;
                s = s + data[j] % 10;
            }

            s = s + data[data.length - 2] % 10000 / 100;
            s = s + data[data.length - 2] % 10000 % 100 / 10;
            s = s + data[data.length - 2] % 10000 % 10;
            s = s + "000";
            return s;
        } else {
            return null;
        }
    }
}
