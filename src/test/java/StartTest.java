/*
 * Starts the game and checks the main menu: it is the current screen, in MENU_STATE, with the
 * player's monsterId at 0. Its selection wraps, going up from 0 to 3. A DOWN then FIRE opens the
 * fight, and the left soft key returns to the menu. Choosing entry 3 ends the MIDlet, which clears
 * AppMidlet.instance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void startsAtTheMainMenuWhoseChoiceOpensItsScreenAndQuitEndsTheMidlet() throws Exception
    {
        GameScreen screen = Emulator.start();
        assertSame(screen, Emulator.display().getCurrent());
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
        assertEquals(0, GameScreen.player.monsterId);

        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.menu.getSelectedIndex());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(3, screen.menu.getSelectedIndex());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.FIGHT_STATE, GameScreen.screenState);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);

        Emulator.toMenuEntry(3);
        Emulator.waitFor(() -> AppMidlet.instance == null);
        assertNull(AppMidlet.instance);
    }
}
