/**
 * Holds a public text label paired with an integer value.
 */
public final class LabeledValue {
    public String label;
    public int value;
}
