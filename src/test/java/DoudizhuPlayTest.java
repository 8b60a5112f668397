/*
 * Plays one whole round through the emulator's keys as seat 0, which leads with 20 cards once the
 * 3 key is pressed, while seats 1 and 2 play by themselves. Canvas state is read by reflection.
 * The loop acts only when myTurn holds, and then it passes, leads its lowest card, or tries that
 * card against a play it cannot beat to see it refused. Afterwards it checks the score, steps
 * through the score pages and quits, which pays the score into the chips.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class DoudizhuPlayTest
{
    private DoudizhuCanvas canvas;

    private Object field(String name) throws Exception
    {
        Field field = DoudizhuCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private int number(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    private boolean myTurn() throws Exception
    {
        // All four must hold at once before the round loop presses a key.
        return number("state") == 14 && number("currentSeat") == 0 && number("stepCounter") == 0 && number("pendingState") == -1;
    }

    private static int rank(long card)
    {
        // Bits 0 to 51 hold four cards per rank, so bit 9 gives rank 2, the '5'. Bits 52 and 53
        // give 13 and 14, the jokers.
        int bit = Long.numberOfTrailingZeros(card);
        return bit < 52 ? bit / 4 : bit - 39;
    }

    // the key does nothing but show the message: still the player's turn with the same hand
    private void assertRefused(int key, String message, Doudizhu game) throws Exception
    {
        long hand = game.hands[0];
        Emulator.press(key);
        assertTrue(myTurn());
        assertEquals(message, field("message"));
        assertEquals(hand, game.hands[0]);
    }

    @Test
    void theLandlordPlaysARoundWithTheKeysAndQuittingFromTheScorePagesPaysTheScoreIntoTheChips() throws Exception
    {
        GameScreen screen = Emulator.start();
        // the keys reach the screen once it is current, which may come just after its loop started
        Emulator.waitFor(() -> Emulator.display().getCurrent() == screen);
        GameScreen.player.chips = 3;
        Emulator.toMenuEntry(1);
        assertEquals(GameScreen.DDZ_STATE, GameScreen.screenState);
        canvas = screen.doudizhu;
        Doudizhu game = (Doudizhu) field("game");
        Emulator.waitFor(() -> number("state") == 13);
        Emulator.press(Canvas.KEY_NUM3);
        Emulator.waitFor(this::myTurn);
        assertEquals(0, game.leader);
        assertEquals(20, game.cardCounts[0]);

        boolean playRefused = false;
        long end = System.currentTimeMillis() + 180000;
        while (number("state") != 9)
        {
            assertTrue(System.currentTimeMillis() < end, "the round goes on");
            if (!myTurn())
            {
                Thread.sleep(20);
                continue;
            }
            long hand = game.hands[0];
            long lowest = Long.lowestOneBit(hand);
            // The play to follow is seat 2's, or seat 1's when seat 2 passed; both zero means seat
            // 0 leads.
            long last = game.combos[2] != 0 ? game.combos[2] : game.combos[1];
            boolean leading = last == 0;
            // Passes once a refusal has been seen, or when the last play is a single below the
            // lowest card, because trying that card would then be accepted and the refusal check
            // below would fail.
            if (!leading && (playRefused || Long.bitCount(last) == 1 && rank(lowest) > rank(last)))
            {
                // With nothing selected, the first FIRE moves to state 21 and the second ends the
                // turn.
                Emulator.press(Emulator.FIRE);
                assertEquals(21, number("state"));
                Emulator.press(Emulator.FIRE);
                assertFalse(myTurn());
                continue;
            }
            if (leading)
            {
                assertRefused(Emulator.FIRE, "现在不能pass", game);
            }
            // the cursor to the last card of the hand, the lowest
            int index = game.cardCounts[0] - 1;
            // Cards fill slots 0 to count minus one, so this slot holds a card and the next slot,
            // if there is one, is empty.
            assertTrue(game.cardCodes[index] != 0 && (index == 19 || game.cardCodes[index + 1] == 0));
            for (int i = 0; i < 20 && number("cardIndex") != index; i++)
            {
                Emulator.press(number("cardIndex") == 0 ? Emulator.LEFT : Emulator.RIGHT);
            }
            Emulator.press(Emulator.UP);
            // A selected card has a negative code; DOWN below makes it positive again.
            assertTrue(game.cardCodes[index] < 0);
            if (leading)
            {
                Emulator.press(Emulator.FIRE);
                assertFalse(myTurn());
                assertEquals(lowest, game.combos[0]);
                assertEquals(hand - lowest, game.hands[0]);
            }
            else
            {
                assertRefused(Emulator.FIRE, "不能出此牌", game);
                Emulator.press(Emulator.DOWN);
                assertTrue(game.cardCodes[index] > 0);
                playRefused = true;
            }
        }
        assertTrue(playRefused);
        assertEquals(0, game.hands[number("currentSeat")]);
        // 6 is what a weight of 3 gives the landlord in the scoring rules test, 2 × 3, whether won
        // or lost.
        assertEquals(6, Math.abs(game.deltas[0]));
        assertEquals(game.deltas[0], Doudizhu.totalScore);

        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) field("showingScore"));
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) field("showingScore"));
        assertEquals(9, number("state"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameScreen.screenState == GameScreen.MENU_STATE);
        assertNull(screen.doudizhu);
        // The total is added to the 3 chips set at the start and floored at 0: a total of -6
        // leaves 0, and a total of 6 leaves 9.
        assertEquals(Math.max(0, 3 + Doudizhu.totalScore), GameScreen.player.chips);
    }
}
