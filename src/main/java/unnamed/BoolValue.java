/*
 * Wraps a boolean as a form-script Result, fixed once constructed.
 */
package unnamed;

public final class BoolValue extends Result {
    private final boolean value;

    public BoolValue(boolean value) {
        this.value = value;
    }

    public final boolean booleanValue() {
        return value;
    }
}
