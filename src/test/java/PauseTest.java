/*
 * Calls the MIDlet's pauseApp and startApp through MIDletBridge. A pause on the main menu leaves
 * the game there. A pause in a fight sets screenState to 44, keeps FIGHT_STATE in currentState,
 * drops the music to PREFETCHED and stops the monster moving. Either startApp or the FIRE key
 * resumes both the fight and the music.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class PauseTest
{
    @Test
    void thePauseKeepsTheScreenAndTheMusicUntilTheGameIsResumed() throws Exception
    {
        Emulator.start();
        // Waits until the music is playing, so that the pause has a started player to stop.
        Emulator.waitFor(() -> SoundPlayer.player.getState() == Player.STARTED);

        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);

        Emulator.toMenuEntry(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(44, GameScreen.screenState);
        assertEquals(GameScreen.FIGHT_STATE, GameScreen.currentState);
        assertEquals(Player.PREFETCHED, SoundPlayer.player.getState());
        Character monster = (Character)GameScreen.sprites.elementAt(1);
        int x = monster.x;
        // The monster's x stays the same after 400 ms, which shows the fight does not advance
        // while paused.
        Thread.sleep(400);
        assertEquals(x, monster.x);

        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(GameScreen.FIGHT_STATE, GameScreen.screenState);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());

        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.FIGHT_STATE, GameScreen.screenState);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
    }
}
