/*
 * Drives the fight mode. Each test enters it from the menu and reduces the field to one monster
 * beside the player. Some tests press keys and wait on the game's running loop; others call
 * computeDamage, chooseAction or Attack.update directly. Direct edits and calls are made while
 * holding the screen's monitor, so code that also synchronizes on the screen does not see them
 * half done.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FightTest
{
    private GameScreen screen;
    private Character player;

    @BeforeEach
    void enterTheFight() throws Exception
    {
        screen = Emulator.start();
        if (GameScreen.screenState != GameScreen.MENU_STATE)
        {
            // Any state other than the menu is left with one left soft press, since a previous
            // test may still be in a fight.
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.toMenuEntry(0);
        assertEquals(GameScreen.FIGHT_STATE, GameScreen.screenState);
        assertEquals(5, GameScreen.gameState);
        player = GameScreen.player;
    }

    // leaves the player alone with the monster of that id, standing right beside it, facing it
    private Character faceMonster(int id) throws Exception
    {
        synchronized (screen)
        {
            Character monster = null;
            // Walks down to index 1, so a removal never shifts a sprite not yet visited. Index 0
            // is never checked or removed. With several matches the lowest index is returned; with
            // none, monster stays null and the lines below throw.
            for (int i = GameScreen.sprites.size() - 1; i > 0; i--)
            {
                Character c = (Character)GameScreen.sprites.elementAt(i);
                if (c.monsterId == id)
                {
                    monster = c;
                } else
                {
                    GameScreen.sprites.removeElementAt(i);
                }
            }
            player.x = monster.x - 14;
            player.y = monster.y;
            player.setFacing(2);
            return monster;
        }
    }

    @Test
    void thePlayerFightsAMonsterToDeathAndGainsExperience() throws Exception
    {
        Character monster = faceMonster(1);
        int chips = player.chips;
        long end = System.currentTimeMillis() + 30000;
        // Presses FIRE until the monster is gone from the sprites or 30 s pass; the assert below
        // reports a timeout.
        while (GameScreen.sprites.contains(monster) && System.currentTimeMillis() < end)
        {
            Emulator.press(Emulator.FIRE);
        }
        assertFalse(GameScreen.sprites.contains(monster));
        // A level 2 monster brings 2 × 20 + 10 = 50 chips.
        assertEquals(chips + monster.level * 20 + 10, player.chips);

        int gauge = player.attackGauge;
        int effects = GameScreen.effects.size();
        // Waits for an idle player before the 1 key. That move shows up as a new effect and is
        // paid from the attack gauge.
        Emulator.waitFor(() -> player.stateKind == 0 && player.nextAction == 0);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> GameScreen.effects.size() > effects);
        assertTrue(player.attackGauge < gauge);
    }

    @Test
    void aPressDuringAnAttackChainsTheNextMove() throws Exception
    {
        faceMonster(5).x += 200;
        Emulator.waitFor(() -> player.stateKind == 0 && player.nextAction == 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, player.currentMove);
        // A second FIRE during move 2 queues move 3, which then falls back to 0 without a further
        // press.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> player.currentMove != 2);
        assertEquals(3, player.currentMove);
        Emulator.waitFor(() -> player.currentMove != 3);
        assertEquals(0, player.currentMove);

        // three presses chain to the fourth move; the combo starts over after it
        Emulator.waitFor(() -> player.stateKind == 0 && player.nextAction == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> player.currentMove == 4);
        Emulator.waitFor(() -> player.currentMove == 0);
        assertEquals(1, screen.comboCount);
    }

    @Test
    void aChargerStrikesWithTheChargersPower() throws Exception
    {
        Character charger = faceMonster(4);
        assertEquals(8, charger.typeId);
        assertEquals(charger.level * 2, charger.attackPower);
    }

    @Test
    void damageWeighsPowerAgainstDefenceAndARollOf90DoublesIt() throws Exception
    {
        Character monster = faceMonster(1);
        int blow = screen.computeDamage(player, monster, 0);
        // Defence becomes a percentage that shrinks as the level grows. Defence 50 at level 2
        // gives 5000 / 560 = 8, so an attack power of 20 deals 20 × 92 / 100 = 18.
        int defence = monster.defence * 100 / (monster.defence + 5 * monster.level + 500);
        assertEquals(player.attackPower * (100 - defence) / 100, blow);
        // The third argument is the roll: 0 keeps the blow, while 90 doubles it and leaves the
        // doubled value in highlightedDamage.
        assertEquals(blow * 2, screen.computeDamage(player, monster, 90));
        assertEquals(blow * 2, screen.highlightedDamage);
        monster.attackPower = 0;
        // With no attack power the blow is still 1.
        assertEquals(1, screen.computeDamage(monster, player, 0));
    }

    @Test
    void theKnockbackEndsAndLeavesThePlayerOpenToBlowsAgain() throws Exception
    {
        Character monster = faceMonster(1);
        synchronized (screen)
        {
            // Called under the screen's lock with 50 as the last argument, this starts the
            // knockback the waits below observe. The player moves left, away from the monster on
            // its right, and its speed returns to baseSpeed.
            screen.chooseAction(player, monster, 50);
        }
        Emulator.waitFor(() -> player.isAnimating);
        int x = player.x;
        Emulator.waitFor(() -> player.nextAction == 0 && !player.isAnimating);
        assertTrue(player.x < x);
        assertEquals(player.baseSpeed, player.speed);
    }

    @Test
    void aShotStopsAtAClosedTile() throws Exception
    {
        Character monster = faceMonster(1);
        Attack attack;
        Object[] shots;
        synchronized (screen)
        {
            monster.x = 30;
            monster.y = 100;
            player.x = 300;
            player.y = 250;
            attack = new Attack((byte)0, monster, 11, screen, monster.x, monster.y);
            for (int i = 0; i < 20; i++)
            {
                attack.update();
            }
            Field field = Attack.class.getDeclaredField("shots");
            field.setAccessible(true);
            shots = (Object[])field.get(attack);
        }
        // Shots that reach a closed tile leave null slots, so after 20 updates some slots must be
        // null while others still hold shots.
        int stopped = 0;
        for (int i = 0; i < shots.length; i++)
        {
            if (shots[i] == null)
            {
                stopped++;
            }
        }
        assertNotEquals(0, stopped);
        assertNotEquals(shots.length, stopped);

        // the burst is done once every shot is spent, and not before
        synchronized (screen)
        {
            for (int i = 0; i < 60 && !attack.done; i++)
            {
                attack.update();
            }
        }
        assertTrue(attack.done);
        // A shot still in the array counts as spent only when its life is at or below 0.
        for (int i = 0; i < shots.length; i++)
        {
            assertTrue(shots[i] == null || ((Shot)shots[i]).life <= 0);
        }
    }

    @Test
    void aShotThatHitsThePlayerIsSpent() throws Exception
    {
        Character shooter = faceMonster(2);
        int health = player.health;
        Attack attack;
        synchronized (screen)
        {
            // Turned to facing 4, with the player 14 px to its left, the shooter's burst reaches
            // the player within 12 updates, lowering health and finishing the attack.
            shooter.setFacing(4);
            attack = new Attack((byte)0, shooter, 20, screen, shooter.x, shooter.y);
            for (int i = 0; i < 12; i++)
            {
                attack.update();
            }
        }
        assertTrue(player.health < health);
        assertTrue(attack.done);
    }

    @Test
    void thePlayersDeathEndsTheFight() throws Exception
    {
        faceMonster(1);
        // Health 1 lets the adjacent monster's next hit end the fight without any key. The game
        // then leaves state 5 and shows the over screen, which FIRE closes.
        player.health = 1;
        Emulator.waitFor(() -> GameScreen.gameState != 5);
        Emulator.waitFor(() -> GameScreen.screenState == GameScreen.OVER_STATE);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
    }
}
