/*
 * Wraps a String as a Result whose text setString can replace after construction.
 */
package unnamed;

public final class StringValue extends Result {
    private String value;

    public StringValue(String value) {
        this.value = value;
    }

    public final String getString() {
        return value;
    }

    public final void setString(String value) {
        this.value = value;
    }
}
