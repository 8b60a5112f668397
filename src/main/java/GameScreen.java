/*
 * Runs the game loop on its own thread, started once by showNotify: every 80 ms it takes the last
 * key pressed under the object's lock, passes it through tick to the screen that screenState
 * names, then repaints, with paint switching on the same state. The main menu opens the card game,
 * the forum view or the fight. A fight loads tile rows and characters from map.txt into the shared
 * sprites vector; each tick then applies player input, lets monsters act, lands blows where boxes
 * overlap, ages effects and recentres the camera. Most state is static and reached through static
 * helpers, and run creates the player that every fight needs.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main screen: runs the loop, hands the keys to the screen in front and paints it by screenState.
public final class GameScreen extends GameCanvas implements Runnable
{
    public static final int MENU_STATE = 38;
    static final int DDZ_STATE = 41;
    static final int BBS_STATE = 42;
    static final int FIGHT_STATE = 43;
    static final int PAUSE_STATE = 44;
    static final int OVER_STATE = 45;
    // the screens of the main menu's entries, 退出 last
    private static final int[] MENU_SCREENS = {FIGHT_STATE, DDZ_STATE, BBS_STATE};
    private static final byte[] BOSS_MOVES = {2, 5, 9, 10, 11};

    static int screenState = MENU_STATE;
    /**
     * Polled by tick after the card game runs; MENU_STATE there releases the card game and is
     * reset to 0, so the check fires once.
     */
    static int nextState;
    static boolean pendingExit;
    static int mode;
    static int currentState;

    static ResourceArchive resources;
    static ResourceArchive mapLoader;
    static ResourceArchive auPack;
    /**
     * Keyed by resource path and filled on first request by loadCachedImage and loadCachedData, so
     * later requests for a path reuse the same object.
     */
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable dataCache = new Hashtable();
    static byte[] gameData = {1};

    static byte[] configData;
    static int currentMapId;
    static String[] imageNames;
    static String[] infoTexts;
    static String[] hitImageNames;
    static String[] attackImageNames;
    static String[] animationFiles;

    static Image[] frameImages;
    static Image[] cellFrameImages;
    static Image tipImage;
    static Image levelBadge;
    static Image eliteBadge;
    static Image[] levelDigits;
    static Image[] eliteLevelDigits;
    static Image[] digitImages;
    static Image[] commandIcons;
    static Image[] overlayImages;
    static Image[] bangImages;

    static Character player;
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    static int offsetX;
    static int offsetY;
    /**
     * True while the last direction pressed is held; tickFight walks the player on each tick it is
     * set.
     */
    static boolean downPressed;
    static boolean paused;
    static boolean isDraw;
    static boolean guardHeld;
    static boolean hasPendingAction;
    static boolean busy;
    static boolean fromMenu;
    static boolean debugMode;
    static int delayTicks;
    static int messageState;
    static int gameState;
    static boolean altKeyMode;
    static boolean compactLayout = true;
    private static int shakeStrength;
    private static int shakeTicks;

    /**
     * Side of a square tile in pixels, from the first line of map.txt.
     */
    int tileWidth;
    private String[] mapRows;
    private Image[] tileImages;
    int gaugeScale = 20;
    /**
     * The player's gauge when run starts, used as the refill ceiling and the value each fight
     * resets to.
     */
    private int gaugeMax;
    /**
     * Starts at 1 on an attack from stateKind 0 and grows with each further action press during
     * moves 2 to 5.
     */
    int comboCount;
    boolean mounted;
    boolean specialActive;
    boolean bossMoveDone;
    boolean speedLocked;
    boolean levelUp;
    private int levelUpTicks;
    boolean showLevels;
    int displayedNumber;
    int targetSlot;
    int playerClass = 1;
    int[] slotIds = new int[5];
    int highlightedDamage;
    boolean showDamagePopups = true;

    GridMenu menu;
    GridMenu bottomMenu;
    int counter;
    DoudizhuCanvas doudizhu;
    BbsPageView bbs;
    /**
     * Written by the event thread and taken by the loop under the lock; only the last key pressed
     * in one 80 ms frame reaches tick.
     */
    private int pendingKey;
    private int heldDirection;

    public GameScreen()
    {
        resources = new ResourceArchive("/main.pak");
        mapLoader = new ResourceArchive("/map.pak");
        auPack = new ResourceArchive("/au.pak");
        frameImages = splitImage(resources.getImage("/frame.png"), 8, 8);
        configData = resources.getBytes("/role.dat");
        // Big-endian 16-bit value from the first two bytes; masking with 0xff stops a byte above
        // 127 going negative, so 0x01 and 0x90 give 256 + 144 = 400.
        currentMapId = (configData[0] & 0xff) << 8 | configData[1] & 0xff;
        // Trimmed first so a final newline adds no empty row; each row needs at least five
        // ';'-separated fields, taken in order into the five parallel arrays.
        String[] rows = splitString(resources.getString("/role.txt").trim(), '\n');
        imageNames = new String[rows.length];
        infoTexts = new String[rows.length];
        hitImageNames = new String[rows.length];
        attackImageNames = new String[rows.length];
        animationFiles = new String[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            String[] fields = splitString(rows[i].trim(), ';');
            imageNames[i] = fields[0];
            infoTexts[i] = fields[1];
            hitImageNames[i] = fields[2];
            attackImageNames[i] = fields[3];
            animationFiles[i] = fields[4];
        }
        music = new SoundPlayer("/music.mid", "audio/midi");
        menu = new GridMenu(null, new String[] {"开始游戏", "斗地主", "论坛", "退出"}, 0, 0, 4, 1, 10);
        menu.centerVertically();
    }

    protected void showNotify()
    {
        // The guard keeps a later showNotify, after the screen was hidden and shown again, from
        // starting a second loop thread.
        if (!running)
        {
            running = true;
            new Thread(this).start();
        }
    }

    public void run()
    {
        // Built here rather than in the constructor and kept between fights; startFight resets
        // only its health, gauge and action.
        player = new Character(0, 0, 1);
        player.side = 1;
        gaugeMax = player.attackGauge;
        SoundPlayer.play(-1);
        while (running)
        {
            long start = System.currentTimeMillis();
            // The lock keeps keyPressed from overwriting the key mid-read, and since paint is
            // synchronized on the same object, no frame is painted during a tick.
            synchronized (this)
            {
                int key = pendingKey;
                pendingKey = 0;
                tick(key);
            }
            repaint();
            serviceRepaints();
            // Pads each pass to 80 ms: a 30 ms tick sleeps 50, while a 95 ms tick gives -15 and
            // sleeps 1 so the thread still yields.
            long rest = 80 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        synchronized (this)
        {
            pendingKey = keyCode;
        }
        int direction = directionOf(mapKey(keyCode));
        if (direction != 0)
        {
            heldDirection = direction;
            downPressed = true;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Releasing an earlier direction does not stop walking: press left, then right, then
        // release left, and the player keeps walking right.
        if (directionOf(mapKey(keyCode)) == heldDirection)
        {
            downPressed = false;
        }
    }

    // the mapped arrow and 2/4/6/8 keys as directions: 1 up, 2 right, 3 down, 4 left
    private static int directionOf(int key)
    {
        switch (key)
        {
        case 1:
        case 50:
            return 1;
        case 4:
        case 54:
            return 2;
        case 2:
        case 56:
            return 3;
        case 3:
        case 52:
            return 4;
        }
        return 0;
    }

    private void tick(int keyCode)
    {
        // Every screen gets the mapped key except the card game, which takes the raw key code.
        int key = mapKey(keyCode);
        switch (screenState)
        {
        case MENU_STATE:
            menu.handleKey(key);
            break;

        case DDZ_STATE:
            doudizhu.applyPendingState();
            doudizhu.keyPressed(keyCode);
            doudizhu.tick();
            if (nextState == MENU_STATE)
            {
                nextState = 0;
                doudizhu.releaseResources();
                doudizhu = null;
                screenState = MENU_STATE;
            }
            break;

        case BBS_STATE:
            bbs.handleKey(key);
            // bbs is checked again because runCommand sets it to null while opening another
            // screen.
            if (bbs != null && bbs.state == 4)
            {
                bbs = null;
                screenState = MENU_STATE;
            }
            break;

        case FIGHT_STATE:
            tickFight(key);
            break;

        case PAUSE_STATE:
            if (key != 0)
            {
                resume();
            }
            break;

        case OVER_STATE:
            if (key != 0)
            {
                screenState = MENU_STATE;
            }
            break;
        }
    }

    public final void onMenuEvent(GridMenu source, int event, int index)
    {
        if (event != 0)
        {
            return;
        }
        // Index 3, one past the screen table, stops the loop and quits; 0, 1 and 2 open the fight,
        // card game and forum.
        if (index == MENU_SCREENS.length)
        {
            running = false;
            AppMidlet.quit();
            return;
        }
        openScreen(MENU_SCREENS[index]);
    }

    private void openScreen(int state)
    {
        switch (state)
        {
        case DDZ_STATE:
            doudizhu = new DoudizhuCanvas();
            doudizhu.startNewRound();
            break;

        case BBS_STATE:
            bbs = new BbsPageView(mediumFont, 0, 0, screenWidth, screenHeight, null, 0);
            bbs.load("");
            break;

        case FIGHT_STATE:
            startFight();
            break;
        }
        screenState = state;
    }

    // a 6# forum link: the forum closes and the screen of that state number opens
    public final void runCommand(String cmd)
    {
        bbs = null;
        openScreen(parseInt(cmd));
    }

    static void resume()
    {
        if (screenState == PAUSE_STATE)
        {
            screenState = currentState;
            SoundPlayer.play(-1);
        }
    }

    public static void stopMusic()
    {
        SoundPlayer.stop();
    }

    public synchronized void paint(Graphics g)
    {
        g.setFont(mediumFont);
        switch (screenState)
        {
        case MENU_STATE:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            menu.paint(g);
            break;

        case DDZ_STATE:
            doudizhu.paint(g);
            break;

        case BBS_STATE:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            bbs.paint(g);
            break;

        case FIGHT_STATE:
            paintFight(g);
            break;

        case PAUSE_STATE:
        case OVER_STATE:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Both lines are centred by half the leftover width, e.g. a 48-pixel title on a
            // 240-pixel screen starts at x 96, 20 pixels above the middle.
            String title = screenState == PAUSE_STATE ? "暂停" : "游戏结束";
            drawOutlinedText(g, title, (screenWidth - mediumFont.stringWidth(title)) / 2, screenHeight / 2 - 20, 0);
            drawOutlinedText(g, "按任意键继续", (screenWidth - mediumFont.stringWidth("按任意键继续")) / 2, screenHeight / 2, 0);
            break;
        }
    }

    /////////// The fight ///////////

    private void startFight()
    {
        String[] lines = splitString(mapLoader.getString("/map.txt").trim(), '\n');
        tileWidth = parseInt(lines[0]);
        tileImages = loadImageSet(mapLoader, "/tiles.png", tileWidth, tileWidth, false, false);
        Attack.images[0] = splitImage(resources.getImage("/shot.png"), 16, 7);
        Attack.images[1] = splitImage(resources.getImage("/skill.png"), 33, 43);
        Attack.images[2] = splitImage(resources.getImage("/fall.png"), 36, 26);
        Attack.images[3] = splitImage(resources.getImage("/burn.png"), 30, 22);
        digitImages = splitImage(resources.getImage("/digit.png"), 6, 8);
        bangImages = splitImage(resources.getImage("/bang.png"), 24, 16);
        sprites.removeAllElements();
        effects.removeAllElements();
        Vector rows = new Vector();
        // after the tile width: rows of tiles, then "id,x,y,targetId" for each character, the player (id 0) first
        for (int i = 1; i < lines.length; i++)
        {
            if (lines[i].indexOf(',') < 0)
            {
                rows.addElement(lines[i].trim());
                continue;
            }
            String[] fields = splitString(lines[i].trim(), ',');
            int id = parseInt(fields[0]);
            // Id 0 reuses the existing player with its level and experience; every other line
            // makes a new character, passed the index it will take in sprites. The player must
            // come first, because the player's strike loop and removeCharacter skip index 0.
            Character c = id == 0 ? player : new Character(id, sprites.size(), 1);
            c.x = c.spawnPosX = parseInt(fields[1]);
            c.y = c.spawnPosY = parseInt(fields[2]);
            c.targetId = parseInt(fields[3]);
            if (c.typeId == 9)
            {
                c.setActionType(5);
            }
            sprites.addElement(c);
        }
        mapRows = new String[rows.size()];
        rows.copyInto(mapRows);
        player.health = player.maxHealth;
        player.nextAction = 0;
        player.isAnimating = false;
        player.adjustSpeed(-1);
        player.attackGauge = gaugeMax;
        comboCount = 0;
        levelUp = false;
        downPressed = false;
        // 5 is the fight in progress, which input, act, strike and applyCharge require; the
        // player's death sets 0.
        gameState = 5;
    }

    private void tickFight(int key)
    {
        // Mapped key 6 abandons the fight at once and returns to the menu.
        if (key == 6)
        {
            gameState = 0;
            sprites.removeAllElements();
            effects.removeAllElements();
            screenState = MENU_STATE;
            return;
        }
        // Input counts only while the fight runs and no forced action, such as the hit reaction
        // chooseAction queues, is pending.
        if (gameState == 5 && player.nextAction == 0)
        {
            if (isActionKey(key))
            {
                // From stateKind 0 the action key starts move 2 and resets the combo; during moves
                // 2 to 5 further presses only add, so three presses give 3.
                if (player.stateKind == 0)
                {
                    comboCount = 1;
                    player.startAction((byte)2);
                } else
                if (player.currentMove >= 2 && player.currentMove <= 5)
                {
                    comboCount++;
                }
            } else
            if (key == Canvas.KEY_NUM1)
            {
                player.startAction((byte)10);
            } else
            if (downPressed && player.stateKind == 0)
            {
                player.setFacing(heldDirection);
                player.startAction((byte)1);
                if (canMove(player))
                {
                    moveInDirection(heldDirection);
                }
            }
        }
        // Counting down keeps the loop correct if the visited character is removed during its
        // turn; only monsters act before ticking.
        for (int i = sprites.size() - 1; i >= 0; i--)
        {
            Character c = (Character)sprites.elementAt(i);
            if (c != player)
            {
                act(c);
            }
            c.tick();
        }
        // Stops as soon as a blow ends the fight, so nothing lands after the player dies.
        for (int i = 0; i < sprites.size() && gameState == 5; i++)
        {
            Character attacker = (Character)sprites.elementAt(i);
            if (attacker.stateKind == 1 && attacker.nextAction == 0 && attacker.frame != null && attacker.frame.active)
            {
                if (attacker == player)
                {
                    // The player can hit every other character; monsters hit only the player,
                    // never each other.
                    for (int j = sprites.size() - 1; j > 0; j--)
                    {
                        strike(player, (Character)sprites.elementAt(j));
                    }
                } else
                {
                    strike(attacker, player);
                }
            }
        }
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            Attack effect = (Attack)effects.elementAt(i);
            effect.update();
            if (effect.done)
            {
                effects.removeElementAt(i);
            }
        }
        if (player.nextAction == 0)
        {
            player.isAnimating = false;
        }
        // Refills one point per tick up to gaugeMax; with gaugeScale 20 a spent skill returns in
        // 20 ticks, 1.6 seconds.
        if (player.attackGauge < gaugeMax)
        {
            player.attackGauge++;
        }
        if (levelUp && --levelUpTicks <= 0)
        {
            levelUp = false;
        }
        if (shakeTicks > 0)
        {
            shakeTicks--;
        }
        // Centres the player, then clamps at the map edges: on a 240-wide screen over a 480-pixel
        // map, player x 100 gives 20, clamped to 0, and x 400 gives -280, clamped to -240. A map
        // narrower than the screen sits against the right or bottom.
        offsetX = Math.max(Math.min(screenWidth / 2 - player.x, 0), screenWidth - mapRows[0].length() * tileWidth);
        offsetY = Math.max(Math.min(screenHeight / 2 - player.y, 0), screenHeight - mapRows.length * tileWidth);
    }

    // a monster's turn: it comes at the player in sight, and attacks in reach once it has waited maxIdle ticks
    private void act(Character m)
    {
        // Counts every tick, even while the monster is busy, so it may be ready as soon as it is
        // free.
        m.alertTicks++;
        if (gameState != 5 || m.initialState == 0 || m.nextAction != 0 || m.stateKind != 0)
        {
            return;
        }
        int dx = player.x - m.x;
        int dy = player.y - m.y;
        boolean ready = m.alertTicks >= m.maxIdle;
        // Sight is dx plus dy: at sightRange 100, a player 60 across and 50 down is out of sight.
        // A type 9 monster also idles until ready.
        if (Math.abs(dx) + Math.abs(dy) > m.sightRange || m.typeId == 9 && !ready)
        {
            m.startAction((byte)0);
            return;
        }
        if (m.typeId == 9)
        {
            m.alertTicks = 0;
            m.startAction(BOSS_MOVES[randomRange(0, BOSS_MOVES.length - 1)]);
            m.deferAction();
            return;
        }
        // A ready type 8 monster within 8 pixels vertically sets up a charge, queued as forced
        // action 54, with restAction keeping what to return to.
        if (m.typeId == 8 && ready && Math.abs(dy) <= 8)
        {
            m.alertTicks = 0;
            m.restAction = m.currentAction;
            m.skillAction = (byte)Character.oppositeDirection(dx > 0 ? 2 : 4);
            m.chargeKnockback = 32;
            m.chargeTimer = 10;
            m.nextAction = 54;
            return;
        }
        // Most monsters strike within 20 pixels across; targetId 20 or monsterId 46 reach 96. Both
        // also need to be within 8 pixels vertically.
        int reach = m.targetId == 20 || m.monsterId == 46 ? 96 : 20;
        if (Math.abs(dx) <= reach && Math.abs(dy) <= 8)
        {
            // In reach, the monster turns to the player and attacks only when ready, otherwise
            // idling; monsterId 46 uses move 3, others move 2.
            m.setFacing(dx > 0 ? 2 : 4);
            if (ready)
            {
                m.alertTicks = 0;
                m.startAction(m.monsterId == 46 ? (byte)3 : (byte)2);
            } else
            {
                m.startAction((byte)0);
            }
            return;
        }
        // A vertical gap over 8 pixels is closed first: dx 50 with dy -20 goes up, dx 50 with dy 5
        // goes right.
        int direction = Math.abs(dy) > 8 ? (dy > 0 ? 3 : 1) : (dx > 0 ? 2 : 4);
        m.setFacing(direction);
        m.startAction((byte)1);
        if (canMove(m))
        {
            m.moveByDirection(direction, m.speed);
        }
    }

    // a blow of the attacker's active frame lands where it overlaps the target's hit box
    private void strike(Character attacker, Character target)
    {
        if (target.initialState == 0 || target.nextAction != 0 || target.invulnTimer != 0 || target.frame == null)
        {
            return;
        }
        SlotTable a = attacker.frame;
        SlotTable t = target.frame;
        if (isRectOverlap(attacker.x + a.bounds.x, attacker.y + a.bounds.y, a.bounds.width, a.bounds.height, target.x + t.hitBox.x, target.y + t.hitBox.y, t.hitBox.width, t.hitBox.height))
        {
            // Eight invulnerable ticks stop one active frame landing every tick; the player's
            // blows have power 24 and monsters' 50, knockbacks 6 and 12.
            target.invulnTimer = 8;
            hit(attacker, target, attacker == player ? 24 : 50);
        }
    }

    private void hit(Character attacker, Character target, int power)
    {
        // The roll runs 0 to 100 inclusive; from 90 up, 11 of 101 values, the damage doubles.
        int dealt = computeDamage(attacker, target, randomRange(0, 100));
        target.health -= dealt;
        target.resetIdleTimer();
        if (showDamagePopups)
        {
            effects.addElement(new Attack(this, (byte)2, -2, dealt, target.x, target.y - 30));
        }
        if (target.health <= 0)
        {
            resolveAttack(target, attacker);
        } else
        {
            chooseAction(target, attacker, power);
        }
    }

    public final int computeDamage(Character attacker, Character target, int roll)
    {
        // Defence becomes a percentage that never reaches 100 for non-negative stats: defence 100
        // at level 4 gives 10000 / 620 = 16, so attack 50 deals 50 * 84 / 100 = 42, or 84 on a
        // critical.
        int defence = target.defence * 100 / (target.defence + 5 * target.level + 500);
        int damage = attacker.attackPower * (100 - defence) / 100;
        if (damage <= 0)
        {
            damage = 1;
        }
        if (roll >= 90)
        {
            damage <<= 1;
            highlightedDamage = damage;
        }
        return damage;
    }

    // the hit reaction that Character.tick plays: knocked away from the attacker, then back to what it did
    public final void chooseAction(Character target, Character attacker, int power)
    {
        if (target.nextAction == 53)
        {
            return;
        }
        int dx = target.x - attacker.x;
        int dy = target.y - attacker.y;
        // Knocked along the axis with the larger gap, away from the attacker; a tie counts as
        // horizontal and zero gap goes right.
        if (Math.abs(dx) >= Math.abs(dy))
        {
            target.hitAction = (byte)(dx >= 0 ? 2 : 4);
        } else
        {
            target.hitAction = (byte)(dy >= 0 ? 3 : 1);
        }
        target.restAction = target.currentAction;
        // Knockback is a quarter of the power.
        target.knockback = (byte)(power / 4);
        target.attackTimer = 4;
        target.nextAction = 50;
    }

    // health gone: the target dies; a monster pays the player experience, the player's death ends the fight
    public final void resolveAttack(Character target, Character attacker)
    {
        // Runs the hit reaction for its knockback direction, then sets 53; the order matters
        // because chooseAction returns early once 53 is set.
        chooseAction(target, attacker, 50);
        target.nextAction = 53;
        if (target == player)
        {
            gameState = 0;
            return;
        }
        // Experience is cumulative: a level 3 monster gives 70. The loop allows several levels at
        // once; level 1 at 90 plus 70 reaches 160, past 100, so level 2, then stops below 400.
        player.chips += target.level * 20 + 10;
        while (player.chips >= getLevelExp())
        {
            player.level++;
            levelUp = true;
            levelUpTicks = 25;
        }
    }

    public final void checkPlayerDeath()
    {
        if (player.health <= 0 && gameState == 5)
        {
            // The player is its own attacker, so dx and dy are 0 and the knockback goes right.
            resolveAttack(player, player);
        }
    }

    public final void onHurtFinished()
    {
        screenState = OVER_STATE;
    }

    public final void applyCharge(Character charger, Character target)
    {
        if (gameState == 5 && target.nextAction == 0 && Math.abs(charger.x - target.x) <= 24 && Math.abs(charger.y - target.y) <= 16)
        {
            hit(charger, target, 50);
        }
    }

    public final void removeCharacter(int slot)
    {
        // Stops before index 0 so the player is never removed, and removes every other character
        // with that slot.
        for (int i = sprites.size() - 1; i > 0; i--)
        {
            if (((Character)sprites.elementAt(i)).slot == slot)
            {
                sprites.removeElementAt(i);
            }
        }
    }

    public static int getLevelExp()
    {
        // Experience for the next level: 100 at level 1, 400 at level 2, 900 at level 3.
        return player.level * player.level * 100;
    }

    // the skill (move 10) takes one gaugeScale from the gauge; every other move is free
    public static boolean canUseSkill(Character c, int skill)
    {
        if (c.currentMove != 10)
        {
            return true;
        }
        if (c.attackGauge < AppMidlet.mainScreen.gaugeScale)
        {
            return false;
        }
        // The gauge is paid during the check: gauge 35 with scale 20 passes and leaves 15, and the
        // next check for move 10 fails.
        c.attackGauge -= AppMidlet.mainScreen.gaugeScale;
        return true;
    }

    public static void queueSceneChange(int strength, int ticks)
    {
        shakeStrength = strength;
        shakeTicks = ticks;
    }

    public final int getTileAt(int x, int y)
    {
        // Out-of-map points give -1, which isOpenTile rejects; width comes from the first row, so
        // rows must be equally long.
        if (x < 0 || y < 0 || y / tileWidth >= mapRows.length || x / tileWidth >= mapRows[0].length())
        {
            return -1;
        }
        // With tileWidth 16, point (40, 20) is column 2 of row 1, and the digit there is the tile
        // index.
        return mapRows[y / tileWidth].charAt(x / tileWidth) - '0';
    }

    public final boolean isOpenTile(int tile)
    {
        return tile == 0;
    }

    // the next step, away from where the character faces as tick moves it, stays on open tiles
    public final boolean canMove(Character c)
    {
        int x = c.x;
        int y = c.y;
        // Only the anchor point one speed step ahead is tested, not the character's whole box.
        switch (Character.oppositeDirection(c.currentAction))
        {
        case 1:
            y -= c.speed;
            break;
        case 2:
            x += c.speed;
            break;
        case 3:
            y += c.speed;
            break;
        case 4:
            x -= c.speed;
            break;
        }
        return isOpenTile(getTileAt(x, y));
    }

    public final void moveInDirection(int direction)
    {
        player.moveByDirection(direction, player.speed);
    }

    public static boolean isOnScreen(Character c)
    {
        int x = c.x + offsetX;
        int y = c.y + offsetY;
        return x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight;
    }

    public static boolean isRectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Strict comparisons: boxes that only touch, as x 0 width 10 against x 10, do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    private void paintFight(Graphics g)
    {
        int x = offsetX;
        int y = offsetY;
        if (shakeTicks > 0)
        {
            x += randomRange(-shakeStrength, shakeStrength);
            y += randomRange(-shakeStrength, shakeStrength);
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < mapRows.length; row++)
        {
            for (int col = 0; col < mapRows[row].length(); col++)
            {
                drawImage(g, tileImages[mapRows[row].charAt(col) - '0'], col * tileWidth + x, row * tileWidth + y);
            }
        }
        for (int i = 0; i < sprites.size(); i++)
        {
            ((Character)sprites.elementAt(i)).draw(g, x, y);
        }
        for (int i = 0; i < effects.size(); i++)
        {
            ((Attack)effects.elementAt(i)).paint(g, x, y);
        }
        // The skill count is whole skills in the gauge, e.g. 45 / 20 shows 2.
        drawOutlinedText(g, "Lv" + player.level + " HP" + player.health + "/" + player.maxHealth + " 技" + player.attackGauge / gaugeScale, 2, 2, 0);
        drawOutlinedText(g, "经验" + player.chips + "/" + getLevelExp(), 2, 16, 0);
    }

    /////////// Drawing ///////////

    public static boolean isActionKey(int key)
    {
        return key == 5 || key == Canvas.KEY_NUM5;
    }

    public static void drawImage(Graphics g, Image image, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
    {
        // Four black copies one pixel off each way make the outline; the yellow copy goes on top
        // and leaves the colour yellow.
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xffff00);
        g.drawString(text, x, y, anchor);
    }

    public final void drawDigits(Graphics g, int number, int x, int y, Image[] digits)
    {
        String text = String.valueOf(number);
        for (int i = 0; i < text.length(); i++)
        {
            // Each digit's image is picked by its value and advanced by the width of digits[0], so
            // all should share that width.
            drawImage(g, digits[text.charAt(i) - '0'], x + i * digits[0].getWidth(), y);
        }
    }

    // the eight frame images (corners and edges, from the top left) around a box filled with the colour
    public final void drawFrame(Graphics g, Image[] images, int colour, int x, int y, int w, int h)
    {
        if (colour != 0xFFFFFFFF)
        {
            g.setColor(colour);
            g.fillRect(x, y, w, h);
        }
        int size = images[0].getWidth();
        // Edges tile between the corners: w 40 with size 8 puts top pieces at 8, 16 and 24 and
        // corners at 0 and 32. Pieces are taken as square.
        for (int i = size; i < w - size; i += size)
        {
            drawImage(g, images[1], x + i, y);
            drawImage(g, images[6], x + i, y + h - size);
        }
        for (int i = size; i < h - size; i += size)
        {
            drawImage(g, images[3], x, y + i);
            drawImage(g, images[4], x + w - size, y + i);
        }
        drawImage(g, images[0], x, y);
        drawImage(g, images[2], x + w - size, y);
        drawImage(g, images[5], x, y + h - size);
        drawImage(g, images[7], x + w - size, y + h - size);
    }

    /////////// Text and numbers ///////////

    public static String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        // A newline ends a line and is dropped; otherwise a line breaks before the character that
        // would pass width.
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
            } else
            if (lineWidth + mediumFont.charWidth(c) > width && i > start)
            {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = mediumFont.charWidth(c);
            } else
            {
                lineWidth += mediumFont.charWidth(c);
            }
        }
        // The remainder always becomes the last line, so empty text gives one empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] splitString(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty pieces are kept: "a;;b" gives a, empty, b, and n separators give n + 1 parts.
        while ((end = text.indexOf(separator, start)) >= 0)
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int parseInt(String text)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static int randomRange(int min, int max)
    {
        // Both ends are included: the remainder lies within ±(n - 1) for n = max - min + 1, its
        // absolute value is 0 to n - 1, so (-3, 3) gives -3 to 3.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /////////// Loading ///////////

    public static Image loadImage(String path)
    {
        return resources.getImage(path);
    }

    public static Image loadCachedImage(String path)
    {
        Image image = (Image)imageCache.get(path);
        if (image == null)
        {
            image = loadImage(path);
            imageCache.put(path, image);
        }
        return image;
    }

    public static AnimationData loadData(String path)
    {
        return new AnimationData(resources.getBytes(path));
    }

    public static AnimationData loadCachedData(String path)
    {
        AnimationData data = (AnimationData)dataCache.get(path);
        if (data == null)
        {
            data = loadData(path);
            dataCache.put(path, data);
        }
        return data;
    }

    public static Image[] loadImageSet(ResourceArchive pak, String path, int width, int height, boolean unused1, boolean unused2)
    {
        return splitImage(pak.getImage(path), width, height);
    }

    public static Image createImageSafe(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
