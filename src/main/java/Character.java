/*
 * Builds and drives one game actor. The constructor reads the actor's stat record from the shared
 * config bytes through a moving read cursor, and resolves its image, hit, attack and effect paths
 * from GameScreen's per-id tables. It then loads either a frame strip (kinds 0 and 1) or an
 * animation file (kind 2). Each tick() advances the timed reactions chosen by nextAction, fires
 * scripted effects at set sequence steps, steps the inherited sequence player, and loops or ends
 * the move when the sequence runs out. draw() renders the body, badges, damage digits, overlay and
 * health bar at a camera offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on AnimatedSprite fields and methods used here: layerCount, parts, frames, sequences,
 * sequenceIndex, sequenceStep, sequenceLength, ticksPerStep, paused, frame, update, paint and
 * loadFromFile. When side is 1, branches move the actor through the main screen and use its combo,
 * mount and input state, instead of changing x and y directly.
 */
public final class Character extends AnimatedSprite {

    /**
     * Read cursor into GameScreen.configData. loadStats sets it, readByte advances it by one and
     * readShort by two, so the order of reads fixes the record layout.
     */
    private int dataOffset;
    /**
     * Archive the frame strip is loaded from. It is the map loader when that archive lists the
     * image path, otherwise the general resources.
     */
    private ResourceArchive resourcePool;
    int level;
    int flags;
    int sightRange = 300;
    int health;
    int maxHealth;
    int moveDelay = 100;
    int hitCount;
    int attackPower;
    int defence;
    int speed;
    int baseSpeed;
    int hitChance = 70;
    int spawnX;
    int spawnY;
    int frameWidth;
    int frameHeight;
    int eliteFlag;
    int hitboxWidth;
    int hitboxHeight;
    int auxTimerA;
    int auxTimerB;
    int auxValueA;
    int auxValueB;
    int auxValueC;
    int auxValueD;
    int targetId;
    /**
     * Grows by 80 each tick. draw shows the health bar only while the value is in 0..999, so after
     * resetIdleTimer the bar stays visible for the 13 values 0 through 960. The starting value of
     * 2000 keeps the bar hidden until the first reset.
     */
    private int idleTimer = 2000;
    int kind; // 0 = static image, 1 = animated, 2 = sprite
    /**
     * typeId 7, 8 and 9 select special handling in the reactions, finishAction, badge drawing and
     * health bars. defaultTypeId keeps the value as it was read from the data.
     */
    byte typeId;
    byte defaultTypeId;
    int hasBody;
    int slot;
    int monsterId;
    String imagePath;
    String hitImagePath;
    String attackImagePath;
    String effectPath;
    String extraPath;
    /**
     * Message state: showMessage fills the wrapped lines, and tick adds 80 per tick to
     * messageTimer until it passes messageDuration.
     */
    private boolean showingMessage;
    private int messageDuration;
    private int messageTimer;
    private String[] messageLines;
    /**
     * currentAction holds a direction or pose value, 1 to 5. A value of 5 makes tick use
     * currentMove directly as the sequence index.
     */
    byte currentAction;
    byte restAction; // action to return to after hit recovery
    byte hitAction;
    byte skillAction;
    byte specialAction;
    byte lastAction;
    byte bodyFlag;
    int knockbackY;
    int knockbackX;
    int x;
    int y;
    int wanderX;
    int wanderY;
    int spawnPosX;
    int spawnPosY;
    int side;
    /**
     * nextAction holds the pending reaction code, 50 to 55, that tick runs each tick until the
     * reaction clears it back to 0.
     */
    public byte nextAction;
    /**
     * stateKind 0 marks a looping move whose sequence restarts at its end. stateKind 1 marks a
     * one-shot move that is held on its last step and then finished.
     */
    public byte stateKind;
    public byte currentMove;
    public byte queuedMove;
    boolean hasQueuedMove;
    boolean animLoops;
    private boolean queuedLoops;
    /**
     * Counts ticks since the current move started. startAction and forceAction accept a new move
     * only once this reaches cooldownLimit, so one-shot moves, which set a huge limit, cannot be
     * replaced until their end releases them.
     */
    private int cooldownTimer;
    int cooldownLimit;
    /**
     * Frames for kinds 0 and 1, cut from the image at imagePath using frameWidth by frameHeight.
     */
    Image[] imageFrames;
    private int frameTick;
    int frameIndex;
    boolean isAnimating;
    byte animCounter;
    /**
     * The speed and level-up icons are loaded lazily in draw and dropped again when they are no
     * longer shown.
     */
    private Image speedIcon;
    private Image[] speedIconFrames;
    private Image levelUpIcon;
    boolean flashing = false;
    int tempX;
    int randomX;
    int randomY;
    int alertTicks;
    byte initialState;
    byte pendingAction;
    byte pendingState;
    byte pendingMove;
    byte minIdle = 1;
    byte maxIdle = 20;
    byte knockbackStep = 2;
    byte idleRange = 50;
    /**
     * Default is gaugeScale times 3. Sprite-kind records overwrite the multiplier in loadStats.
     */
    int attackGauge = AppMidlet.mainScreen.gaugeScale * 3;
    /**
     * Pairs of numbers parsed from the info text for kind 2. The field stays null when that text
     * is "0".
     */
    byte[][] hitboxTable;
    byte[][] hitboxTable2;
    byte moveType;
    static Vector actorList = new Vector();
    /**
     * Length, in ticks, of the stun reactions 51 and 52. stunTicks counts up to it.
     */
    byte stunDuration;
    private byte stunTicks;
    byte invulnTimer;
    byte skillTimer;
    byte knockback; // nominal knockback force when hit
    /**
     * Ticks remaining in the knockback reaction 50. It is also mirrored into animCounter.
     */
    byte attackTimer;
    byte chargeKnockback;
    byte chargeTimer;
    byte shotPower;
    /**
     * Set once the knockback push of reaction 53 has decayed. While it is set, hurtTimer counts
     * about 11 ticks and draw blinks the sprite.
     */
    private boolean playingHurt;
    private byte hurtTimer;
    /**
     * Index into a four-step overlay animation that draw advances by one per call.
     */
    int overlayFrame;
    byte overlayKind; // 1 = drawn with a transform, otherwise drawn as a plain image
    boolean showOverlay = false;
    int overlayX;
    int overlayY;
    byte overlayType;
    /**
     * When set, draw returns at once without drawing anything. Reaction 53 sets it for actors with
     * a nonzero respawnFlag, after moving them to their spawn position.
     */
    boolean exiting;
    int respawnFlag;
    boolean flagA;
    byte spareByte;
    byte direction;
    int chips;
    int userId;

    /**
     * loadStats must run first, because the kind, frameWidth and frameHeight it reads decide which
     * paths are built and how the images load.
     */
    public Character(int id, int slotIndex, int startState) {
        initialState = (byte)startState;
        monsterId = id;
        slot = slotIndex;
        loadStats(id);
        imagePath = GameScreen.imageNames[id];
        // For static and strip kinds, the info text is an effect image path. The path "/0" means
        // there is no effect.
        if (kind != 2) {
            imagePath = (new StringBuffer()).append("/").append(imagePath).toString();
            effectPath = (new StringBuffer()).append("/").append(GameScreen.infoTexts[id]).toString();
            if (effectPath.compareTo("/0") == 0)
                effectPath = null;
        } else
        {
            String infoText;
            // For sprites, the info text holds comma-separated number pairs instead. For example
            // "3,4,5,6" becomes the rows {3,4} and {5,6}, and an odd trailing value is dropped by
            // the integer halving.
            if ((infoText = GameScreen.infoTexts[id]).compareTo("0") == 0)
            {
                hitboxTable = null;
            } else
            {
                String values[];
                hitboxTable = new byte[(values = GameScreen.splitString(infoText, ',')).length / 2][2];
                for (int i = 0; i < values.length / 2; i++)
                {
                    hitboxTable[i][0] = (byte)GameScreen.parseInt(values[i << 1]);
                    hitboxTable[i][1] = (byte)GameScreen.parseInt(values[(i << 1) + 1]);
                }

            }
        }
        hitImagePath = (new StringBuffer()).append("/").append(GameScreen.hitImageNames[id]).toString();
        attackImagePath = (new StringBuffer()).append("/").append(GameScreen.attackImageNames[id]).toString();
        // A table entry of "0" becomes "/0" once the slash is prepended, so these paths are
        // compared against "/0" to mean none.
        if (hitImagePath.compareTo("/0") == 0)
            hitImagePath = null;
        if (attackImagePath.compareTo("/0") == 0)
            attackImagePath = null;
        if (kind != 2)
        {
            if (GameScreen.mapLoader.indexOf(imagePath) >= 0)
                resourcePool = GameScreen.mapLoader;
            else
                resourcePool = GameScreen.resources;
            imageFrames = GameScreen.loadImageSet(resourcePool, imagePath, frameWidth, frameHeight, false, false);
        } else
        {
            // Sprites load their parts, frames and sequences from the animation file named for
            // this monster id, together with the image path.
            loadFromFile((new StringBuffer()).append("/").append(GameScreen.animationFiles[monsterId]).toString(), imagePath);
        }
        randomX = GameScreen.randomRange(10, 20);
        randomY = GameScreen.randomRange(8, 11);
        // resetMotion also requests move 0. On a fresh actor cooldownTimer and cooldownLimit are
        // both 0, so that request is accepted.
        resetMotion();
    }

    /**
     * An amount of 0 stops the actor and -1 restores baseSpeed. Any other amount is an offset from
     * baseSpeed: with baseSpeed 3, an amount of 2 gives 5 and an amount of -2 gives 1, so an
     * offset of exactly -1 cannot be expressed.
     */
    public final void adjustSpeed(int amount)
    {
        if (amount == 0)
        {
            speed = amount;
            return;
        }
        if (amount == -1)
        {
            speed = baseSpeed;
            return;
        } else
        {
            speed = baseSpeed + amount;
            return;
        }
    }

    /**
     * Reads, in order: a skipped short, the kind byte and the level short. Sprites then read
     * maxIdle, a skipped byte and the gauge multiplier; other kinds read frame width, frame height
     * and a skipped byte. Then come hasBody, speed, typeId, eliteFlag, a skipped byte, and the
     * hitbox width and height. Derived stats are computed from the level as the reads go.
     */
    public final void loadStats(int id)
    {
        // The record start is 2 header bytes plus id times GameScreen.currentMapId. For example,
        // id 4 with a currentMapId of 16 starts at byte 66.
        dataOffset = 2 + id * GameScreen.currentMapId;
        readShort();
        kind = readByte();
        level = readShort();
        // Division happens before the shift. Level 10 gives 60*60 = 3600, then /4 = 900, then <<1
        // = 1800 health.
        health = maxHealth = (level * 3 + 30) * (level * 3 + 30) / 4 << 1;
        attackPower = level * 5;
        defence = 10 + level * 20;
        // Levels 1 to 13 lose 20 defence. Level 1 goes from 30 to 10.
        if (level > 0 && level <= 13)
            defence -= 20;
        if (kind == 2)
        {
            maxIdle = readByte();
            readByte();
            attackGauge = AppMidlet.mainScreen.gaugeScale * readByte();
        } else
        {
            frameWidth = readByte();
            frameHeight = readByte();
            readByte();
        }
        hasBody = readByte();
        if (hasBody == 1)
            bodyFlag = 1;
        speed = readByte();
        baseSpeed = speed;
        typeId = readByte();
        defaultTypeId = typeId;
        if (typeId == 8)
            attackPower = level << 1;
        eliteFlag = readByte();
        readByte();
        hitboxWidth = readByte();
        hitboxHeight = readByte();
        // Elite stats replace the ones computed above. Level 10 gets 60*60<<3 = 28800 health,
        // monster 93 gets ten times the squared value, and levels above 50 get three times it.
        if (eliteFlag == 1)
        {
            maxIdle = 50;
            knockbackStep = 20;
            idleRange = 80;
            attackPower = level * 12;
            defence = 10 + level * 25;
            if (monsterId == 93)
            {
                health = maxHealth = (level * 3 + 30) * (level * 3 + 30) * 10;
            } else
            if (level > 50)
            {
                health = maxHealth = (level * 3 + 30) * (level * 3 + 30) * 3;
            } else
            {
                health = maxHealth = (level * 3 + 30) * (level * 3 + 30) << 3;
            }
            // This check runs after the elite health is set, so level 15 ends with 75*75*5 = 28125
            // health, whichever branch ran before.
            if (level == 15)
            {
                knockbackStep = 10;
                defence -= 20;
                health = maxHealth = (level * 3 + 30) * (level * 3 + 30) * 5;
            }
        }
        // Monster id 0 ignores its record and gets fixed stats, overriding everything read above.
        if (monsterId == 0)
        {
            maxHealth = 200;
            health = 200;
            moveDelay = 0;
            attackPower = 100;
            defence = 100;
            speed = 4;
            hitCount = 5;
            hitChance = 70;
        }
    }

    /**
     * Copies the tables of an already loaded AnimationData into the inherited fields by reference,
     * so several actors can share one set. A null argument leaves the current data in place.
     */
    public final void applyData(AnimationData animationdata)
    {
        if (animationdata == null)
        {
            return;
        } else
        {
            layerCount = animationdata.bankCount;
            partCounts = animationdata.partCounts;
            parts = animationdata.parts;
            frames = animationdata.frames;
            sequences = animationdata.sequences;
            return;
        }
    }

    private byte readByte()
    {
        // No bounds check is made here. The record offset from loadStats must leave room for every
        // read.
        byte value = GameScreen.configData[dataOffset];
        dataOffset++;
        return value;
    }

    // big-endian unsigned 16-bit value
    private int readShort()
    {
        byte high = GameScreen.configData[dataOffset];
        dataOffset++;
        byte low = GameScreen.configData[dataOffset];
        dataOffset++;
        // The masks stop sign extension. Bytes 0x01 and 0xF4 give 256 + 244 = 500.
        return (high & 0xff) << 8 | low & 0xff;
    }

    /**
     * Clears the knockback accumulators and puts the actor at the local origin. The move-0 request
     * that follows only takes effect if the cooldown allows it.
     */
    public final void resetMotion()
    {
        knockbackX = 0;
        knockbackY = 0;
        y = 0;
        x = 0;
        startAction((byte)0);
    }

    public final void resetIdleTimer()
    {
        idleTimer = 0;
    }

    public final void showMessage(String s, int i)
    {
        // Wraps the text to two thirds of the screen width. The message then lasts until tick has
        // added more than 500 in steps of 80, which is 7 ticks.
        messageLines = GameScreen.wrapText(s, 2 * GameCanvas.screenWidth / 3);
        messageDuration = 500;
        showingMessage = true;
    }

    public final boolean isShowingMessage()
    {
        return showingMessage;
    }

    /**
     * Moves 0, 1 and 11 are looping states and leave the cooldown untouched. Any other move
     * becomes a one-shot that restarts its sequence at step 0 and locks out further moves behind a
     * limit of 99999.
     */
    public final boolean startAction(byte move)
    {
        if (cooldownTimer >= cooldownLimit)
        {
            currentMove = move;
            switch (move)
            {
            case 0:
            case 1:
            case 11:
                stateKind = 0;
                break;

            default:
                // For the side-1 actor with a target, GameScreen.canUseSkill can refuse the move.
                // currentMove has already been changed when this returns false.
                if (side == 1 && targetId > 0 && !GameScreen.canUseSkill(this, targetId))
                    return false;
                cooldownLimit = 99999;
                stateKind = 1;
                cooldownTimer = 0;
                sequenceStep = 0;
                break;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Unlike startAction, accepts any move as a one-shot without the skill check. It also resets
     * frameTick and plays the sequence at one tick per step.
     */
    public final boolean forceAction(byte move)
    {
        if (cooldownTimer >= cooldownLimit)
        {
            cooldownTimer = 0;
            cooldownLimit = 999999;
            sequenceStep = 0;
            frameTick = 0;
            currentMove = move;
            ticksPerStep = 1;
            stateKind = 1;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Called from tick when a one-shot or non-looping move reaches its end. The switch decides
     * whether to chain into a follow-up move, which returns early so that move keeps playing, or
     * to fall through to the reset at the bottom.
     */
    public final void finishAction()
    {
        switch (currentMove)
        {
        case 2: // '\002'
            // Player combo chain: moves 2, 3 and 4 continue into 3, 4 and 5 while comboCount
            // exceeds 1, 2 and 3. With comboCount 3, move 3 chains into 4, and move 4 then resets
            // the count to 1.
            if (side == 1)
            {
                if (AppMidlet.mainScreen.comboCount > 1)
                {
                    forceAction((byte)3);
                    return;
                } else
                {
                    AppMidlet.mainScreen.comboCount = 1;
                }
            }
            break;

        case 3: // '\003'
            if (side == 1)
            {
                if (AppMidlet.mainScreen.comboCount > 2)
                {
                    forceAction((byte)4);
                    return;
                } else
                {
                    AppMidlet.mainScreen.comboCount = 1;
                }
            }
            break;

        case 4: // '\004'
            // Move 4 never chains while mounted, and it leaves comboCount as it is.
            if (AppMidlet.mainScreen.mounted)
            {
                break;
            }
            if (side == 1)
            {
                if (AppMidlet.mainScreen.comboCount > 3)
                {
                    forceAction((byte)5);
                    return;
                } else
                {
                    AppMidlet.mainScreen.comboCount = 1;
                }
            }
            break;

        case 7: // '\007'
            AppMidlet.mainScreen.specialActive = false;
            break;

        // Every move other than 2, 3, 4 and 7 clears GameScreen.busy when it ends.
        default:
            GameScreen.busy = false;
            break;
        }
        // typeId 9 stays on action 5. It either returns to looping or resumes the move saved by
        // deferAction, and it always signals the main screen through bossMoveDone.
        if (typeId == 9)
        {
            currentAction = 5;
            if (!hasQueuedMove)
            {
                stateKind = 0;
            } else
            {
                hasQueuedMove = false;
                currentMove = queuedMove;
                animLoops = queuedLoops;
            }
            AppMidlet.mainScreen.bossMoveDone = true;
            return;
        }
        // Other actors fall back to move 0 in the looping state. The unmounted side-1 actor that
        // is already looping keeps its currentMove.
        if (side != 1 || AppMidlet.mainScreen.mounted || stateKind != 0)
        {
            currentMove = 0;
            stateKind = 0;
        }
    }

    private void resetCooldown()
    {
        sequenceStep = 0;
        cooldownTimer = 0;
    }

    public final void tick()
    {
        // Advances every tick, whatever the kind, so a move's cooldown keeps running even for
        // non-sprite actors.
        cooldownTimer++;
        if (invulnTimer != 0)
        {
            invulnTimer--;
            if (invulnTimer <= 0)
                invulnTimer = 0;
        }
        // Only sprites with loaded sequences run the animation and reaction logic. Static and
        // strip actors get only the cooldown, message and idle timers.
        if (kind == 2 && sequences != null)
        {
            int facingOffset;
            // A lastAction of 2 selects the odd sequence of each move's pair, and every other
            // value selects the even one. Move 3 facing 2 plays sequence 7.
            switch (lastAction)
            {
            case 2: // '\002'
                facingOffset = 1;
                break;

            case 4: // '\004'
                facingOffset = 0;
                break;

            default:
                facingOffset = 0;
                break;
            }
            // The unmounted side-1 actor asks for move 0 every tick unless an input, a pause, the
            // draw flag, screen state 35 or a shot reaction holds it. The request only succeeds
            // once the cooldown allows, so one-shot moves finish first.
            if (side == 1 && !AppMidlet.mainScreen.mounted && !GameScreen.downPressed && !GameScreen.paused && !GameScreen.isDraw && !GameScreen.guardHeld && GameScreen.screenState != 35 && nextAction != 55)
                startAction((byte)0);
            if (currentAction == 5)
                sequenceIndex = currentMove;
            else
                sequenceIndex = (byte)((currentMove << 1) + facingOffset);
            switch (nextAction)
            {
            // Knockback reaction: frameTick advances in draw, so the force halves on even drawn
            // frames. For example 8, 4, 2, 1, 0. The actor faces away from hitAction while it is
            // pushed. Non-side-1 actors that are blocked reverse hitAction and bounce the other
            // way.
            case 50:
                if (frameTick % 2 == 0)
                    knockback /= 2;
                attackTimer--;
                isAnimating = true;
                animCounter = attackTimer;
                if (typeId != 9)
                {
                    currentAction = (byte)oppositeDirection(hitAction);
                    speed = knockback;
                    if (side == 1)
                    {
                        setFacing(currentAction);
                        currentAction = (byte)oppositeDirection(hitAction);
                        if (AppMidlet.mainScreen.canMove(this))
                            AppMidlet.mainScreen.moveInDirection(hitAction);
                    } else
                    if (AppMidlet.mainScreen.canMove(this))
                        moveByDirection(hitAction, knockback);
                    else
                        hitAction = (byte)oppositeDirection(hitAction);
                }
                // When the timer runs out, the saved speed, restAction and the reaction slot are
                // restored together.
                if (attackTimer <= 0)
                {
                    adjustSpeed(-1);
                    currentAction = restAction;
                    attackTimer = 0;
                    nextAction = 0;
                }
                break;

            // Stun reactions 51 and 52 behave identically. They freeze the inherited player
            // through paused for stunDuration ticks and then clear themselves.
            case 51:
                paused = true;
                stunTicks++;
                if (stunTicks >= stunDuration)
                {
                    stunDuration = 0;
                    stunTicks = 0;
                    paused = false;
                    nextAction = 0;
                }
                break;

            case 52:
                paused = true;
                stunTicks++;
                if (stunTicks >= stunDuration)
                {
                    stunDuration = 0;
                    stunTicks = 0;
                    paused = false;
                    nextAction = 0;
                }
                break;

            // Reaction 53 ends with most actors leaving play. typeId 7 is removed at once, typeId
            // 8 first plays move 3, and typeId 9 switches to a follow-up move instead.
            case 53:
                switch (typeId)
                {
                case 7: // '\007'
                    GameScreen.delayTicks = 0;
                    AppMidlet.mainScreen.removeCharacter(slot);
                    break;

                case 8: // '\b'
                    // This repeats every tick, but only the first call succeeds, because
                    // forceAction raises cooldownLimit. The sequence then runs until it is pinned
                    // at sequenceLength.
                    forceAction((byte)3);
                    if (sequenceStep >= sequenceLength)
                    {
                        nextAction = 0;
                        sequenceStep = 0;
                        // Actors with a respawnFlag are hidden through exiting and parked at their
                        // spawn position instead of being removed.
                        if (respawnFlag != 0)
                        {
                            exiting = true;
                            x = spawnPosX;
                            y = spawnPosY;
                        } else
                        {
                            GameScreen.delayTicks = 0;
                            AppMidlet.mainScreen.removeCharacter(slot);
                        }
                    }
                    break;

                case 9: // '\t'
                    // The queued move is offset by 11, so a queued 2 plays move 13. Clearing
                    // initialState hides the level badge, and deferAction then saves this new move
                    // so finishAction resumes it.
                    currentMove = (byte)(queuedMove + 11);
                    forceAction(currentMove);
                    initialState = 0;
                    deferAction();
                    nextAction = 0;
                    break;

                default:
                    // First phase: the actor is pushed away from the hit while the knockback
                    // decays. The side-1 actor halves it on every seventh drawn frame at three
                    // ticks per step, and others halve it on every second frame.
                    if (!playingHurt)
                    {
                        currentAction = (byte)oppositeDirection(hitAction);
                        if (side == 1)
                        {
                            if (frameTick % 7 == 0)
                                knockback /= 2;
                            speed = knockback;
                            ticksPerStep = 3;
                            setFacing(currentAction);
                            currentAction = (byte)oppositeDirection(hitAction);
                            if (AppMidlet.mainScreen.canMove(this))
                                AppMidlet.mainScreen.moveInDirection(hitAction);
                        } else
                        {
                            if (frameTick % 2 == 0)
                                knockback /= 2;
                            speed = knockback;
                            if (AppMidlet.mainScreen.canMove(this))
                                moveByDirection(hitAction, knockback);
                            else
                                hitAction = (byte)oppositeDirection(hitAction);
                        }
                        // When the push has fully decayed, pinning sequenceStep at sequenceLength
                        // marks the sequence as finished and the hurt wait begins.
                        if (knockback <= 0)
                        {
                            adjustSpeed(-1);
                            currentAction = restAction;
                            attackTimer = 0;
                            sequenceStep = 0;
                            playingHurt = true;
                            sequenceStep = sequenceLength;
                        }
                        break;
                    }
                    // hurt animation is playing: wait a few ticks before leaving
                    hurtTimer++;
                    // The wait ends after 11 ticks. The side-1 actor then hands back to the main
                    // screen, and others are hidden at spawn or removed.
                    if (hurtTimer > 10)
                    {
                        playingHurt = false;
                        hurtTimer = 0;
                        nextAction = 0;
                        if (side == 1)
                        {
                            AppMidlet.mainScreen.onHurtFinished();
                        } else
                        if (respawnFlag != 0)
                        {
                            exiting = true;
                            x = spawnPosX;
                            y = spawnPosY;
                        } else
                        {
                            GameScreen.delayTicks = 0;
                            AppMidlet.mainScreen.removeCharacter(slot);
                        }
                    }
                    break;
                }
                break;

            // Charge reaction: moves along skillAction with a force that halves on even frames.
            // When blocked with a force of 8 or less it reverses. typeId 8 keeps idleTimer at 0,
            // so its health bar stays visible during the charge.
            case 54:
                chargeTimer--;
                if (frameTick % 2 == 0)
                    chargeKnockback /= 2;
                if (typeId == 8)
                    idleTimer = 0;
                speed = chargeKnockback;
                currentAction = skillAction;
                if (AppMidlet.mainScreen.canMove(this))
                    moveBy(skillAction, chargeKnockback);
                else
                if (chargeKnockback <= 8)
                    skillAction = (byte)oppositeDirection(skillAction);
                if (chargeTimer <= 0)
                {
                    currentAction = restAction;
                    adjustSpeed(-1);
                    chargeTimer = 0;
                    GameScreen.hasPendingAction = false;
                    nextAction = 0;
                    switch (typeId)
                    {
                    case 8: // '\b'
                        // Only typeId 8 applies the charge result against the player when the
                        // charge ends.
                        AppMidlet.mainScreen.applyCharge(this, GameScreen.player);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 55:
                // The mounted side-1 actor halves shotPower on every sixth frame but never lets it
                // drop below 1. Unmounted it halves on every second frame. Other actors keep a
                // constant power.
                if (side == 1)
                {
                    if (AppMidlet.mainScreen.mounted)
                    {
                        if (frameTick % 6 == 0)
                            shotPower /= 2;
                        if (shotPower <= 0)
                            shotPower = 1;
                    } else
                    if (frameTick % 2 == 0)
                        shotPower /= 2;
                }
                speed = shotPower;
                skillTimer--;
                currentAction = specialAction;
                if (AppMidlet.mainScreen.canMove(this))
                    if (side == 1)
                        AppMidlet.mainScreen.moveInDirection(oppositeDirection(specialAction));
                    else
                        moveBy(specialAction, shotPower);
                if (skillTimer <= 0)
                {
                    skillTimer = 0;
                    nextAction = 0;
                    adjustSpeed(-1);
                }
                break;

            default:
                break;
            }
            // Looping moves drop the limit to 0 so any new move is accepted next tick. They play
            // at two ticks per step, or one for the mounted side-1 actor while input, pause, guard
            // or draw is active, and for its move 11.
            switch (stateKind)
            {
            case 0:
                cooldownLimit = 0;
                ticksPerStep = 2;
                if (side == 1 && AppMidlet.mainScreen.mounted && (GameScreen.downPressed || GameScreen.paused || GameScreen.guardHeld || GameScreen.isDraw))
                    ticksPerStep = 1;
                if (side == 1 && currentMove == 11)
                    ticksPerStep = 1;
                break;

            case 1:
                cooldownLimit = 999999;
                break;

            default:
                break;
            }
            // Scripted side-1 events are keyed to a move and sequence step. They are checked
            // before update(), so they fire while the sequence sits on that step.
            if (side == 1)
            {
                switch (currentMove)
                {
                case 5: // '\005'
                    if (AppMidlet.mainScreen.mounted)
                        ticksPerStep = 2;
                    break;

                case 8: // '\b'
                    if (sequenceStep == 3)
                        GameScreen.queueSceneChange(10, 3);
                    break;

                case 9: // '\t'
                    if (sequenceStep == 4)
                        GameScreen.hasPendingAction = true;
                    break;

                case 10: // '\n'
                    if (sequenceStep == 2)
                    {
                        // The effect is created at this actor's own position and aimed at
                        // targetId.
                        Attack attack = new Attack((byte)1, this, targetId, AppMidlet.mainScreen, x, y);
                        GameScreen.effects.addElement(attack);
                    }
                    break;

                case 13: // '\r'
                    if (sequenceStep == 3)
                        GameScreen.queueSceneChange(2, 1);
                    break;

                default:
                    break;
                }
            } else
            {
                // Scripted events for other actors. Monster 46's move 3 spawns a skill effect at
                // the player, using a different variant for player class 1 and class 2. typeId 9
                // moves spawn effects 10 pixels below the player.
                switch (currentMove)
                {
                case 2: // '\002'
                    if (sequenceStep == 1 && targetId == 20)
                    {
                        Attack attack1 = new Attack((byte)0, this, targetId, AppMidlet.mainScreen, x, y);
                        GameScreen.effects.addElement(attack1);
                    }
                    break;

                case 3: // '\003'
                    if (monsterId == 46 && sequenceStep == 4)
                    {
                        if (AppMidlet.mainScreen.playerClass == 1)
                        {
                            Attack attack2 = new Attack(AppMidlet.mainScreen, (byte)4, this, "/skill.crd", "r81", 0, GameScreen.player.x, GameScreen.player.y, 16, false);
                            GameScreen.effects.addElement(attack2);
                        } else
                        if (AppMidlet.mainScreen.playerClass == 2)
                        {
                            Attack attack3 = new Attack(AppMidlet.mainScreen, (byte)4, this, "/skill.crd", "r81", 1, GameScreen.player.x, GameScreen.player.y, 13, false);
                            GameScreen.effects.addElement(attack3);
                        }
                    }
                    break;

                case 4: // '\004'
                    if (monsterId == 41 && sequenceStep == 3)
                        GameScreen.queueSceneChange(3, 2);
                    break;

                case 5: // '\005'
                    if (typeId == 9 && sequenceStep == 17)
                    {
                        Attack attack4 = new Attack(AppMidlet.mainScreen, (byte)3, this, "/skill2.crd", "bs3,bs4,bs5", 0, GameScreen.player.x, GameScreen.player.y + 10, 20, false);
                        GameScreen.effects.addElement(attack4);
                    }
                    break;

                case 9: // '\t'
                    if (typeId == 9 && sequenceStep == 12)
                    {
                        GameScreen.queueSceneChange(5, 3);
                        Attack attack5 = new Attack(AppMidlet.mainScreen, (byte)6, this, "/skill2.crd", "bs3,bs4,bs5", 1, GameScreen.player.x, GameScreen.player.y + 10, 20, true);
                        GameScreen.effects.addElement(attack5);
                    }
                    break;

                case 10: // '\n'
                    if (typeId == 9)
                    {
                        // typeId 9 move 10 queues the same scene change at three separate steps of
                        // its sequence.
                        switch (sequenceStep)
                        {
                        case 12: // '\f'
                        case 17: // '\021'
                        case 22: // '\026'
                            GameScreen.queueSceneChange(5, 3);
                            break;

                        default:
                            break;
                        }
                    }
                    break;

                case 11: // '\013'
                    if (typeId == 9 && sequenceStep == 25)
                    {
                        GameScreen.queueSceneChange(5, 3);
                        Attack attack6 = new Attack(AppMidlet.mainScreen, (byte)6, this, "/long.crd", "bs0,bs1,bs2,bs3,bs4,bs5", 16, GameScreen.player.x, GameScreen.player.y + 10, 20, false);
                        GameScreen.effects.addElement(attack6);
                    }
                    break;

                default:
                    break;
                }
            }
            // Advances the inherited sequence player. The end-of-sequence check below must run
            // after it.
            update();
            // At the end of a sequence, looping moves restart from step 0. One-shot moves stay
            // pinned on their last step, and only when no reaction is pending is the cooldown
            // released so the move can loop or finish.
            if (sequenceStep >= sequenceLength)
            {
                switch (stateKind)
                {
                case 0:
                    resetCooldown();
                    break;

                case 1:
                    sequenceStep = sequenceLength;
                    if (nextAction == 0)
                        cooldownTimer = cooldownLimit;
                    break;

                default:
                    break;
                }
                if (cooldownTimer >= cooldownLimit)
                {
                    if (animLoops)
                        resetCooldown();
                    else
                        finishAction();
                }
            }
        }
        if (showingMessage)
        {
            // With a duration of 500, the message clears on the seventh tick, since 6*80 = 480 and
            // 7*80 = 560. Clearing it also sets GameScreen.messageState to 3.
            messageTimer += 80;
            if (messageTimer > messageDuration)
            {
                showingMessage = false;
                GameScreen.messageState = 3;
                messageLines = null;
                messageTimer = 0;
            }
        }
        idleTimer += 80;
    }

    /**
     * Saves the current move and its looping flag for finishAction to resume, and marks the move
     * as one-shot at two ticks per step.
     */
    public final void deferAction()
    {
        ticksPerStep = 2;
        hasQueuedMove = true;
        queuedMove = currentMove;
        queuedLoops = animLoops;
        stateKind = 1;
    }

    public final void drawMessage(Graphics graphics)
    {
        if (!showingMessage)
        {
            return;
        }
        // Lines are stacked upward from the actor's y, 15 pixels per line, and drawn 14 pixels
        // apart.
        int lineCount = messageLines.length;
        int top = y + GameScreen.offsetY - lineCount * 15;
        graphics.setColor(0);
        for (int line = 0; line < lineCount; line++)
            GameScreen.drawOutlinedText(graphics, messageLines[line], (GameCanvas.screenWidth - GameCanvas.mediumFont.stringWidth(messageLines[line])) / 2 + (GameScreen.offsetX + x + frameWidth / 2 - GameCanvas.screenWidth / 2) / 2, top + line * 14, 0);

    }

    public final void draw(Graphics graphics, int offsetX, int offsetY)
    {
        if (exiting)
            return;
        // frameTick advances per draw call, not per tick. The reaction halving and the hurt
        // blinking therefore follow the draw rate.
        frameTick++;
        int screenX = x + offsetX;
        int screenY = y + offsetY;
        if (this == GameScreen.player)
        {
            // The speed icon is shown only for the player when fromMenu is set. It is drawn 20
            // pixels higher when mounted, and the split frames cycle through the first three.
            if (GameScreen.fromMenu)
            {
                if (speedIcon == null)
                    speedIcon = GameScreen.resources.getImage("/speed.png");
                if (speedIconFrames == null)
                    speedIconFrames = GameCanvas.splitImage(GameScreen.resources.getImage("/speedet.png"), 60, 49);
                if (AppMidlet.mainScreen.mounted)
                {
                    graphics.drawImage(speedIcon, screenX, screenY - 50 - 20, 0);
                } else
                {
                    graphics.drawImage(speedIcon, screenX, screenY - 50, 0);
                }
                graphics.drawImage(speedIconFrames[frameTick % 3], screenX - 25, screenY - 35, 0);
            } else
            {
                if (speedIcon != null)
                    speedIcon = null;
                if (speedIconFrames != null)
                    speedIconFrames = null;
            }
        }
        // Level badges need debugMode, a nonzero initialState and a nonzero level. The typeId test
        // passes for every typeId except 9.
        if (GameScreen.debugMode && initialState != 0 && (typeId == 0 || typeId == 7 || typeId == 8 || typeId != 9) && level != 0)
        {
            switch (typeId)
            {
            case 7: // '\007'
            case 8: // '\b'
                if (AppMidlet.mainScreen.showLevels)
                {
                    GameScreen.drawImage(graphics, GameScreen.levelBadge, screenX, screenY - 16);
                    AppMidlet.mainScreen.drawDigits(graphics, level, screenX + 10, screenY - 16, GameScreen.levelDigits);
                }
                break;

            default:
                // Elites draw their own badge above the frame bounds and skip the normal badge.
                // Monster 41 uses no extra offset, monster 48 uses -10, and all others use 12.
                if (eliteFlag == 1)
                {
                    int badgeX = screenX - 5;
                    int badgeY = screenY - 38;
                    if (GameScreen.eliteBadge != null && frame != null)
                    {
                        int offset = 0;
                        switch (monsterId)
                        {
                        case 41: // ')'
                            break;

                        case 48: // '0'
                            offset = -10;
                            break;

                        default:
                            offset = 12;
                            break;
                        }
                        GameScreen.drawImage(graphics, GameScreen.eliteBadge, badgeX, badgeY - frame.bounds.height + offset);
                        AppMidlet.mainScreen.drawDigits(graphics, level, badgeX + GameScreen.eliteBadge.getWidth(), badgeY - frame.bounds.height + 1 + offset, GameScreen.eliteLevelDigits);
                    }
                    break;
                }
                if (AppMidlet.mainScreen.showLevels)
                {
                    GameScreen.drawImage(graphics, GameScreen.levelBadge, screenX, screenY - 40);
                    AppMidlet.mainScreen.drawDigits(graphics, level, screenX + 10, screenY - 40, GameScreen.levelDigits);
                }
                break;
            }
        }
        if (side == 1)
        {
            if (AppMidlet.mainScreen.levelUp)
            {
                if (levelUpIcon == null)
                    levelUpIcon = GameScreen.resources.getImage("/levelup.png");
                if (frameTick % 2 == 0)
                {
                    if (AppMidlet.mainScreen.mounted)
                    {
                        graphics.drawImage(levelUpIcon, screenX, screenY - 50 - 20, 0);
                    } else
                    {
                        graphics.drawImage(levelUpIcon, screenX, screenY - 50, 0);
                    }
                }
            } else
            {
                levelUpIcon = null;
            }
        }
        // Shows the main screen's displayed number over the targeted slot. Each digit d is drawn
        // with commandIcons[d-1], and values up to 13 use the single icon number-1.
        if (GameScreen.screenState == 71 && AppMidlet.mainScreen.displayedNumber != 0 && slot == AppMidlet.mainScreen.targetSlot)
        {
            int digitX = screenX;
            int number = AppMidlet.mainScreen.displayedNumber;
            int digitWidth = GameScreen.commandIcons[0].getWidth();
            int digits[] = null;
            // Numbers above 13 are split into decimal digits and shifted left by a third of their
            // total width. For 125 the icons are 0, 1 and 4, moved left by one digit width.
            if (number > 13)
            {
                if (number > 99)
                {
                    digits = new int[3];
                    digits[0] = number / 100 - 1;
                    digits[1] = number % 100 / 10 - 1;
                    digits[2] = number % 10 - 1;
                } else
                {
                    digits = new int[2];
                    digits[0] = number / 10 - 1;
                    digits[1] = number % 10 - 1;
                }
                digitX -= digits.length * digitWidth / 3;
            } else
            if (number >= 0)
            {
                digits = new int[1];
                digits[0] = number - 1;
            }
            for (int i = 0; i < digits.length; i++)
                if (GameScreen.commandIcons[digits[i]] != null)
                    switch (kind)
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                        graphics.drawImage(GameScreen.commandIcons[digits[i]], digitX + i * digitWidth, screenY - 16, 0);
                        break;

                    // Sprites draw the digits higher, 80 pixels up, for the mounted slot-0 actor
                    // and for monster 39 in moves 0 and 1. Otherwise they are drawn 48 pixels up.
                    case 2: // '\002'
                        if (AppMidlet.mainScreen.mounted && slot == 0)
                        {
                            graphics.drawImage(GameScreen.commandIcons[digits[i]], digitX + i * digitWidth, screenY - 80, 0);
                        } else
                        if (monsterId == 39 && currentMove <= 1)
                        {
                            graphics.drawImage(GameScreen.commandIcons[digits[i]], digitX + i * digitWidth, screenY - 80, 0);
                        } else
                        {
                            graphics.drawImage(GameScreen.commandIcons[digits[i]], digitX + i * digitWidth, screenY - 48, 0);
                        }
                        break;

                    default:
                        break;
                    }

        }
        switch (kind)
        {
        case 0: // '\0'
            GameScreen.drawImage(graphics, imageFrames[0], screenX, screenY);
            break;

        // Strip actors advance one frame per draw while animLoops is set and wrap to frame 0 at
        // the end.
        case 1: // '\001'
            if (imageFrames[frameIndex] != null && frameIndex < imageFrames.length)
                GameScreen.drawImage(graphics, imageFrames[frameIndex], screenX, screenY);
            if (animLoops)
            {
                frameIndex++;
                if (frameIndex >= imageFrames.length)
                    frameIndex = 0;
            }
            break;

        case 2: // '\002'
            if (playingHurt)
            {
                // blink while the hurt animation plays
                if (frameTick % 2 == 0)
                    paint(graphics, screenX, screenY);
            } else
            {
                paint(graphics, screenX, screenY);
            }
            break;

        default:
            break;
        }
        // The overlay plays four frames and then hides itself. Plain images use the reversed order
        // 3, 2, 1, 0.
        if (showOverlay)
        {
            int frameOrder[] = {
                3, 2, 1, 0
            };
            int iconWidth = GameScreen.overlayImages[0].getWidth();
            int iconHeight = GameScreen.overlayImages[0].getHeight();
            if (overlayFrame >= frameOrder.length)
            {
                overlayFrame = 0;
                showOverlay = false;
            } else
            {
                // overlayKind 1 switches to the forward order 0 to 3, with a transform value
                // chosen from the player's current move. Overlay type 2 and type 4 pick opposite
                // values, and monster 93 is anchored at its frame's top centre.
                if (overlayKind == 1)
                {
                    for (int i = 0; i < frameOrder.length; i++)
                        frameOrder[i] = i;

                    switch (overlayType)
                    {
                    case 2: // '\002'
                        int rotation;
                        if (GameScreen.player.currentMove != 6 && GameScreen.player.currentMove != 7)
                            rotation = 6;
                        else
                            rotation = 5;
                        if (monsterId == 93)
                        {
                            GameCanvas.drawRegionClipped(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], 0, 0, iconWidth, iconHeight, rotation, overlayX + frame.bounds.x + frame.bounds.width / 2, overlayY + frame.bounds.y);
                            break;
                        }
                        GameCanvas.drawRegionClipped(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], 0, 0, iconWidth, iconHeight, rotation, overlayX + frame.bounds.x + frame.bounds.width / 2 - iconHeight / 2, overlayY - frame.bounds.height / 2);
                        break;

                    case 4: // '\004'
                        int reverseRotation;
                        if (GameScreen.player.currentMove != 6 && GameScreen.player.currentMove != 7)
                            reverseRotation = 5;
                        else
                            reverseRotation = 6;
                        if (monsterId == 93)
                        {
                            GameCanvas.drawRegionClipped(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], 0, 0, iconWidth, iconHeight, reverseRotation, overlayX + frame.bounds.x + frame.bounds.width / 2, overlayY + frame.bounds.y);
                            break;
                        }
                        GameCanvas.drawRegionClipped(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], 0, 0, iconWidth, iconHeight, reverseRotation, overlayX + frame.bounds.x + frame.bounds.width / 2 - iconHeight / 2, overlayY - frame.bounds.height / 2 - 10);
                        break;

                    default:
                        break;
                    }
                } else
                if (GameScreen.overlayImages[frameOrder[overlayFrame]] != null)
                {
                    // Plain overlays for slot 0 sit two frame heights up, monster 93 sits at its
                    // frame centre, and all others sit four frame heights up.
                    if (slot == 0)
                    {
                        GameScreen.drawImage(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], overlayX, overlayY - (frame.bounds.height << 1));
                    } else
                    if (monsterId == 93)
                    {
                        GameScreen.drawImage(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], overlayX + frame.bounds.x + frame.bounds.width / 2, (overlayY + frame.bounds.y) - (frame.bounds.height << 1));
                    } else
                    {
                        GameScreen.drawImage(graphics, GameScreen.overlayImages[frameOrder[overlayFrame]], overlayX, overlayY - (frame.bounds.height << 2));
                    }
                }
                overlayFrame++;
            }
        }
        // The bar width scales health to the bar length. 450 of 1800 health on a 40 pixel bar
        // fills 10 pixels. Each branch returns after drawing, so elites draw only their own styled
        // bar.
        if (idleTimer >= 0 && idleTimer < 1000)
        {
            graphics.setColor(0xff0000);
            if (eliteFlag == 1)
            {
                switch (typeId)
                {
                case 9: // '\t'
                    graphics.fillRect(screenX + frame.bounds.x + 5, screenY + frame.bounds.y + frame.bounds.height + 11, (health * 20) / maxHealth, 3);
                    graphics.setColor(0);
                    graphics.drawRect(screenX + frame.bounds.x + 4, screenY + frame.bounds.y + frame.bounds.height + 10, 21, 4);
                    return;

                default:
                    graphics.fillRect(screenX - 15, screenY + 11, (health * 40) / maxHealth, 3);
                    graphics.setColor(0);
                    graphics.drawRect(screenX - 16, screenY + 10, 42, 4);
                    graphics.setColor(0xffff00);
                    graphics.drawRect(screenX - 17, screenY + 9, 44, 6);
                    return;
                }
            }
            switch (typeId)
            {
            case 7: // '\007'
                graphics.fillRect(screenX + 1, screenY + frame.bounds.height + 11, (health * 20) / maxHealth, 3);
                graphics.setColor(0);
                graphics.drawRect(screenX, screenY + frame.bounds.height + 10, 21, 4);
                return;

            default:
                graphics.fillRect(screenX - 5, screenY + 11, (health * 20) / maxHealth, 3);
                graphics.setColor(0);
                graphics.drawRect(screenX - 6, screenY + 10, 21, 4);
                break;
            }
        }
    }

    /**
     * Moves in direction i only while the matching accumulator is inside its bound: 1 while
     * knockbackX > 0, 2 while knockbackY < l, 3 while knockbackX < i1, and 4 while knockbackY > 0.
     * The accumulator changes by j1, which is 4 when speed is locked, and the move itself uses
     * speed.
     */
    public final void stepMove(int i, int j, int k, int l, int i1)
    {
        int j1 = speed;
        if (AppMidlet.mainScreen.speedLocked)
            j1 = 4;
        switch (i)
        {
        case 1: // '\001'
            if (knockbackX > 0)
            {
                knockbackX -= j1;
                moveByDirection(i, speed);
                return;
            }
            break;

        case 2: // '\002'
            if (knockbackY < l)
            {
                knockbackY += j1;
                moveByDirection(i, speed);
            }
            break;

        case 3: // '\003'
            if (knockbackX < i1)
            {
                knockbackX += j1;
                moveByDirection(i, speed);
                return;
            }
            break;

        case 4: // '\004'
            if (knockbackY > 0)
            {
                knockbackY -= j1;
                moveByDirection(i, speed);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Direction 1 is up (y decreases), 2 is right, 3 is down and 4 is left. A locked speed forces
     * 4 pixel steps, and any other direction leaves the position unchanged.
     */
    public final void moveByDirection(int direction, int distance)
    {
        int step = distance;
        if (AppMidlet.mainScreen.speedLocked)
            step = 4;
        switch (direction)
        {
        case 1: // '\001'
            y -= step;
            return;

        case 2: // '\002'
            x += step;
            break;

        case 3: // '\003'
            y += step;
            return;

        case 4: // '\004'
            x -= step;
            return;

        default:
            break;
        }
    }

    /**
     * Uses the reverse sign of moveByDirection for every direction, with no speed lock. moveBy(1,
     * 5) raises y by 5 where moveByDirection(1, 5) lowers it.
     */
    private void moveBy(int i, int j)
    {
        switch (i)
        {
        case 1: // '\001'
            y += j;
            return;

        case 2: // '\002'
            x -= j;
            break;

        case 3: // '\003'
            y -= j;
            return;

        case 4: // '\004'
            x += j;
            return;

        default:
            break;
        }
    }

    /**
     * Only puts the actor back at its spawn position. The animation sequence state is left as it
     * is.
     */
    public final void resetSequence()
    {
        x = spawnPosX;
        y = spawnPosY;
    }

    /**
     * Moves along the stored direction field with the same reversed signs as moveBy.
     */
    public final void moveByStoredDirection(int i)
    {
        switch (direction)
        {
        case 1: // '\001'
            y += i;
            return;

        case 2: // '\002'
            x -= i;
            return;

        case 3: // '\003'
            y -= i;
            return;

        case 4: // '\004'
            x += i;
            break;

        default:
            break;
        }
    }

    public final boolean containsPoint(int px, int py)
    {
        // The box is inclusive on both edges. With x 10 and hitboxWidth 20, px values 10 through
        // 30 are inside.
        int left = x;
        int top = y;
        return px >= left && py >= top && px <= left + hitboxWidth && py <= top + hitboxHeight;
    }

    /**
     * Only actions 2 and 4 are also stored in lastAction, which tick uses to pick the facing half
     * of each sequence pair.
     */
    public final void setActionType(int i)
    {
        switch (i)
        {
        case 1: // '\001'
            currentAction = 1;
            return;

        case 2: // '\002'
            currentAction = 2;
            lastAction = 2;
            return;

        case 3: // '\003'
            currentAction = 3;
            return;

        case 4: // '\004'
            currentAction = 4;
            lastAction = 4;
            return;

        case 5: // '\005'
            currentAction = 5;
            break;

        default:
            break;
        }
    }

    /**
     * Sets the action type opposite to the given direction. Direction 1 gives 3, 2 gives 4, 3
     * gives 1 and 4 gives 2.
     */
    public final void setFacing(int i)
    {
        switch (i)
        {
        case 1: // '\001'
            setActionType(3);
            return;

        case 2: // '\002'
            setActionType(4);
            return;

        case 3: // '\003'
            setActionType(1);
            return;

        case 4: // '\004'
            setActionType(2);
            break;

        default:
            break;
        }
    }

    // returns the opposite direction (1 <-> 3, 2 <-> 4), 0 for anything else
    public static int oppositeDirection(int direction)
    {
        int opposite = 0;
        switch (direction)
        {
        case 1: // '\001'
            opposite = 3;
            break;

        case 2: // '\002'
            opposite = 4;
            break;

        case 3: // '\003'
            opposite = 1;
            break;

        case 4: // '\004'
            opposite = 2;
            break;

        default:
            break;
        }
        return opposite;
    }

    /**
     * Kinds 0 and 1 must not be drawn after this, because draw indexes imageFrames for those
     * kinds.
     */
    public final void clearImages()
    {
        imageFrames = null;
    }
}
