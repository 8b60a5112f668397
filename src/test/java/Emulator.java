/*
 * Every test goes through start first. start launches the emulator only once per JVM and waits
 * until the player exists and the main screen shows. The helpers then drive that one shared
 * display, so state left by one test carries into the next.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator, headless, with its classes in the test's class loader, and presses its keys.
final class Emulator
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static GameScreen start() throws Exception
    {
        if (AppMidlet.mainScreen == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "AppMidlet", "--propertiesjad", "doudizhu.jad"});
        }
        waitFor(() -> GameScreen.player != null && display().getCurrent() == AppMidlet.mainScreen);
        return AppMidlet.mainScreen;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a key pressed and released on the phone, then two ticks of the game
    static void press(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void hold(int keyCode, int millis) throws Exception
    {
        // Unlike press, the key stays down for the given time, and nothing waits after the
        // release.
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    /**
     * Polls every 20 ms and fails with an AssertionError after 20 s. An exception thrown by the
     * condition ends the wait at once.
     */
    static void waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The index counts DOWN presses from wherever the menu selection currently is, then the 5 key
     * selects.
     */
    static void toMenuEntry(int index) throws Exception
    {
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(Canvas.KEY_NUM5);
    }
}
