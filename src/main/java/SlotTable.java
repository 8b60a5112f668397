public final class SlotTable {

    int  capacity;
    int[] xValues ;
    int[] yValues;
    int[] widths;
    int[] heights;
    int[] frames;

    ClipRect    bounds;
    ClipRect    hitBox;
    boolean active;

    public SlotTable(int size){
        capacity = size;
        xValues  = new int[capacity];
        yValues  = new int[capacity];
        widths  = new int[capacity];
        heights  = new int[capacity];
        frames   = new int[capacity];

        bounds   = new ClipRect(0,-20,15,15);
        hitBox   = new ClipRect(-3, -25, 20, 20);
        active   = false;
    }


}
