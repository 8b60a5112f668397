/*
 * Drives GridMenu only through handleKey, and checks the selected index and the first visible row,
 * topRow, after each key sequence. It covers a one-column text menu and image grids, each with and
 * without noWrap. The assertions show what each key does: in the text menu 1 and 50 step back
 * while 2 and 56 step forward, and in a grid 2 goes down a row while 3 and 4 move one cell left
 * and right. The grid tests call reset before their first key.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GridMenuTest
{
    @BeforeAll
    static void start() throws Exception
    {
        Emulator.start();
    }

    /**
     * Passes the keys to handleKey in the order they are given.
     */
    private static void keys(GridMenu menu, int... keys)
    {
        for (int i = 0; i < keys.length; i++)
        {
            menu.handleKey(keys[i]);
        }
    }

    @Test
    void aTextMenuWrapsAtBothEndsAndScrollsItsRows()
    {
        GridMenu menu = new GridMenu(null, new String[] {"a", "b", "c", "d", "e", "f"}, 0, 0, 3, 1, 0);
        // Stepping back from index 0 wraps to the last of the six items, 5, and the view scrolls
        // so that topRow is 3.
        keys(menu, 1);
        assertEquals(5, menu.getSelectedIndex());
        assertEquals(3, menu.topRow);
        keys(menu, 2);
        assertEquals(0, menu.getSelectedIndex());
        assertEquals(0, menu.topRow);
        // Two steps forward reach index 2, where topRow is already 1. One step back to index 1
        // returns topRow to 0.
        keys(menu, 56, 56);
        assertEquals(2, menu.getSelectedIndex());
        assertEquals(1, menu.topRow);
        keys(menu, 50);
        assertEquals(1, menu.getSelectedIndex());
        assertEquals(0, menu.topRow);
    }

    @Test
    void aMenuThatDoesNotWrapStopsAtItsEdges()
    {
        GridMenu menu = new GridMenu(null, new String[] {"a", "b", "c"}, 0, 0, 3, 1, 0);
        // With noWrap set, a step back from 0 and steps forward past 2 both leave the selection
        // where it is.
        menu.noWrap = true;
        keys(menu, 1);
        assertEquals(0, menu.getSelectedIndex());
        keys(menu, 2, 2, 2);
        assertEquals(2, menu.getSelectedIndex());

        // Six cells: moving right stops at 2, the end of the first row. Moving down then reaches
        // 5, and moving left stops at 3, the start of the second row.
        GridMenu grid = new GridMenu(new Image[6], 0, 0, 2, 3);
        grid.reset();
        grid.noWrap = true;
        keys(grid, 3);
        assertEquals(0, grid.getSelectedIndex());
        keys(grid, 4, 4, 4);
        assertEquals(2, grid.getSelectedIndex());
        keys(grid, 2, 3);
        assertEquals(4, grid.getSelectedIndex());
        keys(grid, 3);
        assertEquals(3, grid.getSelectedIndex());
        keys(grid, 3);
        assertEquals(3, grid.getSelectedIndex());
    }

    @Test
    void aGridWrapsFromItsLastCellToItsFirst()
    {
        GridMenu grid = new GridMenu(new Image[6], 0, 0, 2, 3);
        grid.reset();
        // Without noWrap, left from the first cell wraps to the last one, 5, and right from 5
        // wraps back to 0.
        keys(grid, 3);
        assertEquals(5, grid.getSelectedIndex());
        keys(grid, 4);
        assertEquals(0, grid.getSelectedIndex());
        // The keys 54 and 56 land on 4: one cell right to 1, then down a row.
        keys(grid, 54, 56);
        assertEquals(4, grid.getSelectedIndex());
    }

    @Test
    void aGridShowingMoreRowsThanItHasWrapsWithoutScrolling()
    {
        // The rows shown rise from 2 to 3, so all six cells fit and no move, including the wrap to
        // 5, takes topRow off 0.
        GridMenu grid = new GridMenu(new Image[6], 0, 0, 3, 3);
        grid.reset();
        keys(grid, 1);
        assertEquals(0, grid.topRow);
        grid.reset();
        keys(grid, 3);
        assertEquals(5, grid.getSelectedIndex());
        assertEquals(0, grid.topRow);
    }
}
