/**
 * Stores per-slot data in parallel arrays of one fixed capacity, so index i across banks,
 * partIndexes, transforms, offsetsX and offsetsY describes one slot; bounds and hitBox start as
 * preset rectangles and active starts false.
 */
public final class SlotTable {

    int  capacity;
    int[] banks ;
    int[] partIndexes;
    int[] transforms;
    int[] offsetsX;
    int[] offsetsY;

    ClipRect    bounds;
    ClipRect    hitBox;
    boolean active;

    public SlotTable(int size){
        capacity = size;
        banks  = new int[capacity];
        partIndexes  = new int[capacity];
        transforms  = new int[capacity];
        offsetsX  = new int[capacity];
        offsetsY   = new int[capacity];

        bounds   = new ClipRect(0,-20,15,15);
        hitBox   = new ClipRect(-3, -25, 20, 20);
        active   = false;
    }


}
