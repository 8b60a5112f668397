/**
 * Holds an int array of a size fixed at construction, plus a dirty flag that starts false.
 */
public final class IntBuffer {
    int size;
    int[] values;
    boolean dirty;
    
    public IntBuffer(int size) {
        this.size = size;
        this.values = new int[this.size];
        dirty = false;
    }
}
