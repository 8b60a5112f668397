/**
 * Mutable rectangle of position and size, all zero when built without arguments.
 */
public final class ClipRect {
    int x;
    int y;
    int width;
    int height;

    public ClipRect() {
    }

    public ClipRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
