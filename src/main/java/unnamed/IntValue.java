/*
 * Holds an int as a Result that cannot change after construction.
 */
package unnamed;

public final class IntValue extends Result {
    private final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public final int intValue() {
        return value;
    }
}
