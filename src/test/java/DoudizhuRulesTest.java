/*
 * Tests the card rules on a new game object for each test. Hands and plays are bit masks built by
 * cards, and the private classify and randomMask are reached by reflection. Plays are written into
 * combos before canBeat, playTurn or updateScores reads them. Tests that score or draw start the
 * emulator first, because they use the player state or the images it provides.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class DoudizhuRulesTest
{
    private final Doudizhu game = new Doudizhu();

    // cards by rank, 3456789TJQKA2, x the small and X the big joker; a repeated rank takes the next suit
    static long cards(String text)
    {
        long mask = 0;
        for (char c : text.replace(" ", "").toCharArray())
        {
            int rank = "3456789TJQKA2xX".indexOf(c);
            int bit = rank < 13 ? rank * 4 : 39 + rank;
            // Spaces are dropped. The first '5' takes bit 8; a second '5' finds that bit set and
            // moves to bit 9. x and X take bits 52 and 53.
            while ((mask >> bit & 1) != 0)
            {
                bit++;
            }
            mask |= 1L << bit;
        }
        return mask;
    }

    private int classify(String text) throws Exception
    {
        Method classify = Doudizhu.class.getDeclaredMethod("classify", long.class);
        classify.setAccessible(true);
        return (Integer) classify.invoke(game, cards(text));
    }

    // whether the play may follow the last one, played by seat 2, or by seat 1 when seat 2 passed
    private boolean beats(String play, int seat, String last)
    {
        game.combos[0] = cards(play);
        game.combos[1] = 0;
        game.combos[2] = 0;
        // Both other seats are cleared first, so canBeat sees only one play. An empty last leaves
        // all three zero, so seat 0 leads.
        game.combos[seat] = cards(last);
        return game.canBeat();
    }

    @Test
    void classifiesEachCombinationByTypeRankAndLengthAndRefusesTheRest() throws Exception
    {
        // the type in the low 4 bits, the rank above it (1 is '3', 13 is '2', 14 and 15 the jokers), a run's length above that
        String[] combinations = {"3", "2", "X", "33", "333", "3444", "33344", "34567", "3456789TJQKA", "QQKKAA", "333444",
            "KKKAAA 3Q", "3333", "xX"};
        // '34567' gives 0x516: type 6, rank 1, five cards. 'QQKKAA' gives 0x3a7: rank 10, three
        // pairs. '3444' and 'KKKAAA 3Q' take the ranks of their triples, 2 and 12, and the latter
        // has no length.
        int[] types = {0x11, 0xd1, 0xf1, 0x12, 0x13, 0x24, 0x15, 0x516, 0xc16, 0x3a7, 0x218, 0xc9, 0x1d, 0x0e};
        for (int i = 0; i < combinations.length; i++)
        {
            assertEquals(types[i], classify(combinations[i]), combinations[i]);
        }
        // Among these, a run of singles under five cards, a run of pairs under three pairs and any
        // run reaching the '2' are refused.
        for (String none : new String[] {"", "34", "3x", "3344", "3456", "JQKA2", "KKAA22", "AAA222", "333444 5556"})
        {
            assertEquals(-1, classify(none), none);
        }
    }

    @Test
    void aPlayFollowsOnlyAHigherPlayOfTheSameTypeAndLengthButBombsBeatAnyPlayAndTheJokersAnyBomb()
    {
        String[][] beating = {{"4", "3"}, {"X", "x"}, {"x", "2"}, {"44", "33"}, {"444", "333"}, {"4443", "3335"},
            {"44433", "33355"}, {"45678", "34567"}, {"445566", "334455"}, {"444555", "333444"}, {"444555 36", "333444 78"},
            {"4444", "3333"}, {"3333", "2"}, {"3333", "KKAA QQ"}, {"xX", "2222"}};
        for (String[] plays : beating)
        {
            assertTrue(beats(plays[0], 2, plays[1]), plays[0] + " over " + plays[1]);
        }
        String[][] refused = {{"3", "3"}, {"3", "4"}, {"44", "55"}, {"33", "2"}, {"2", "22"}, {"4445", "333"},
            {"456789", "34567"}, {"3333", "4444"}, {"2222", "xX"}};
        for (String[] plays : refused)
        {
            assertFalse(beats(plays[0], 2, plays[1]), plays[0] + " over " + plays[1]);
        }
        // When seat 2 has passed, seat 1's play is the one followed. When nobody has played, a
        // valid combination may lead but an invalid one may not.
        assertTrue(beats("6", 1, "5"));
        assertFalse(beats("4", 1, "5"));
        assertTrue(beats("3", 1, ""));
        assertFalse(beats("34", 1, ""));
    }

    @Test
    void theLandlordWinsTwiceItsBidFromEachFarmerOrPaysItAndThePlayerEarnsItsDeltaTimesAStep() throws Exception
    {
        Emulator.start();
        GameScreen.player.level = 4;
        GameScreen.player.chips = 100;
        // 1500 short of the next level: a step of 1500 / 50 / 6 = 5 when the player wins as landlord, else 1500 / 100 / 6 = 2
        game.weights[0] = 3;
        game.weights[1] = 2;
        game.leader = 0;
        // The argument is the winning seat, here the leader. Seat 0 takes 2 × 3 and each farmer
        // pays 3, so the scores go 10 + 6 = 16 and 10 - 3 = 7, and the total adds 6 × 5 = 30.
        game.updateScores((byte) 0);
        assertArrayEquals(new int[] {6, -3, -3}, game.deltas);
        assertArrayEquals(new int[] {16, 7, 7}, Doudizhu.scores);
        assertEquals(30, Doudizhu.totalScore);

        // Seat 2 wins, so the landlord loses 6, and the player earns at the lower step of 2: 30 -
        // 6 × 2 = 18.
        game.updateScores((byte) 2);
        assertArrayEquals(new int[] {-6, 3, 3}, game.deltas);
        assertArrayEquals(new int[] {10, 10, 10}, Doudizhu.scores);
        assertEquals(30 - 12, Doudizhu.totalScore);

        game.leader = 1;
        game.updateScores((byte) 1);
        assertArrayEquals(new int[] {-2, 4, -2}, game.deltas);
        assertArrayEquals(new int[] {8, 14, 8}, Doudizhu.scores);
        assertEquals(18 - 4, Doudizhu.totalScore);
    }

    @Test
    void eachBombPlayedDoublesTheScoresOfTheRound() throws Exception
    {
        Emulator.start();
        game.weights[1] = 2;
        game.leader = 1;
        // canBeat counts the two bombs it accepts on this game. The losing leader therefore pays 2
        // × 2 doubled twice, 16, and each farmer gains 8.
        assertTrue(beats("3333", 2, "5"));
        assertTrue(beats("xX", 2, "3333"));
        game.updateScores((byte) 0);
        assertArrayEquals(new int[] {8, -16, 8}, game.deltas);
    }

    @Test
    void aDealMaskKeepsItsHighHalfWhenItsLowHalfIsNegative() throws Exception
    {
        Field random = DoudizhuCanvas.class.getDeclaredField("cardRandom");
        random.setAccessible(true);
        Object saved = random.get(null);
        // nextInt alternates the two values, so the first call gives the high half and the second
        // the low half. A -1 sign-extended into a long would turn the high half to ones, which the
        // expected mask rules out.
        int[] next = {0x12345678, -1};
        random.set(null, new Random()
        {
            private int calls;

            public int nextInt()
            {
                return next[calls++ % 2];
            }
        });
        try
        {
            Method randomMask = Doudizhu.class.getDeclaredMethod("randomMask");
            randomMask.setAccessible(true);
            assertEquals(0x12345678FFFFFFFFL, randomMask.invoke(null));
        }
        finally
        {
            random.set(null, saved);
        }
    }

    @Test
    void aNumberIsDrawnAtTheHeightAskedFor() throws Exception
    {
        Emulator.start();
        Image digits = Image.createImage(7, 100);
        Graphics g = digits.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 7, 100);
        Image screen = Image.createImage(30, 40);
        // A new mutable image is white and the strip is black, so the column at x 6 must be black
        // in rows 25 to 34 only: one digit height of 10, starting at the 25 passed in.
        new DigitSprite(digits, 7, 10).drawNumber(screen.getGraphics(), 17, 2, 0, 25, 20, true, -1);
        int[] column = new int[40];
        screen.getRGB(column, 0, 1, 6, 0, 1, 40);
        for (int y = 0; y < 40; y++)
        {
            assertEquals(y >= 25 && y < 35, (column[y] & 0xFFFFFF) == 0, "row " + y);
        }
    }

    @Test
    void aComputerAnswersTheSmallJokerWithTheBigOneAndTwoTriplesWithKickersWithHigherTriples()
    {
        game.leader = 0;
        game.hands[1] = cards("4 X");
        game.combos[0] = cards("x");
        game.playTurn((byte) 1);
        assertEquals(cards("X"), game.combos[1]);

        game.hands[1] = cards("444555 78 QQQKKK");
        game.combos[0] = cards("TTTJJJ 3 6");
        game.playTurn((byte) 1);
        // Against the triples of 10 and J it plays the higher triples with its two singles as
        // kickers; 444555 is too low to answer.
        assertEquals(cards("QQQKKK 78"), game.combos[1]);
    }

    @Test
    void aComputerAnswersASingleWithItsLowestHigherLoneCardAndAPairWithItsLowestHigherPairOrPasses()
    {
        game.leader = 0;
        game.hands[0] = cards("3456");
        game.hands[1] = cards("4 66 7 99 K");
        game.combos[0] = cards("5");
        game.playTurn((byte) 1);
        // The 6 is above 5 but belongs to the pair 66, so the lone 7 is played and the count falls
        // by one.
        assertEquals(cards("7"), game.combos[1]);
        assertEquals(cards("4 66 99 K"), game.hands[1]);
        assertEquals(16, game.cardCounts[1]);

        game.hands[2] = cards("44 66 888 JJ");
        game.combos[0] = cards("55");
        game.combos[1] = 0;
        game.playTurn((byte) 2);
        assertEquals(cards("66"), game.combos[2]);
        assertEquals(cards("44 888 JJ"), game.hands[2]);
        assertEquals(15, game.cardCounts[2]);

        game.combos[0] = cards("22");
        game.playTurn((byte) 2);
        // With no pair above the 2s, seat 2 passes: its combo returns to 0, and its hand and count
        // stay as they were.
        assertEquals(0, game.combos[2]);
        assertEquals(cards("44 888 JJ"), game.hands[2]);
        assertEquals(15, game.cardCounts[2]);
    }

    @Test
    void aComputerLeadsItsHighestCardWhenThePlayerHasOneLeftEvenIfThatIsTheLowestThree()
    {
        game.leader = 0;
        game.hands[0] = cards("5");
        game.hands[1] = cards("44");
        game.hands[2] = cards("3");
        // All combos are zero, so seat 2 leads. With the player down to one card, it plays its
        // highest card, here its only card, the 3.
        game.playTurn((byte) 2);
        assertEquals(cards("3"), game.combos[2]);
        assertEquals(0, game.hands[2]);
        assertEquals(16, game.cardCounts[2]);
    }
}
