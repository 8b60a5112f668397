/*
 * Runs one attack effect as an array of Shot records, each with its own position, velocity,
 * gravity, remaining life and start delay. One of three constructors fills the array: a typed
 * projectile pattern through initShots and createShot, a set of AnimatedSprite shots through
 * initAnimated, or a single floating damage number. Each update call moves the shots, tests them
 * against the player or against on-screen characters, applies damage and adds popup Attacks to
 * GameScreen.effects. paint draws only shots that update has released from their delay and that
 * still have life. done becomes true once every slot has expired and been nulled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Attack {
    /**
     * Character that fired the attack. Its position anchors createShot, its lastAction gives
     * direction, and its attackPower sets damage to the player. The damage-popup constructor never
     * sets it.
     */
    private Character owner;
    private GameScreen game;
    /**
     * Direction codes in the createShot scheme for the type 11 burst. Shot i takes frameOrder[i]
     * and delay i, so the sixteen shots start moving one per tick in this order.
     */
    private byte[] frameOrder = {4, 12, 8, 16, 1, 9, 7, 13, 2, 10, 5, 14, 3, 11, 6, 15, 4};
    /**
     * Indexed by tick % 12. The type 4 spiral subtracts cosTable[k] / 50 from posY each tick, so
     * one step moves at most 1000 / 50 = 20 pixels. paint also maps some of these values to frame
     * numbers.
     */
    private int[] cosTable = {1000, 965, 866, 707, 500, 258, 0, -258, -500, -707, -866, -965};
    /**
     * Paired with cosTable under the same index. The type 4 spiral subtracts sinTable[k] / 50 from
     * posX each tick.
     */
    private int[] sinTable = {0, 258, 500, 707, 866, 965, 1000, 965, 866, 707, 500, 258};
    /**
     * Frame sets shared by every Attack. The constructor takes row 0 for mode 0, and row 1 or 2
     * for mode 1. update switches type 4 to row 3. Each row starts with a single null entry.
     */
    public static Image[][] images = new Image[4][1];
    private int type;
    /**
     * Hit box sizes read in mode 1, paired with hitHeights. Type 2 uses entry 1 (33 by 43) and
     * type 9 uses entry 3 (30 by 22).
     */
    static int[] hitWidths = {7, 33, 36, 30};
    static int[] hitHeights = {16, 43, 26, 22};
    /**
     * Set by update once deadCount reaches shots.length. paint draws nothing after that.
     */
    boolean done;
    /**
     * Picks the update branch. In mode 0, types 11 and 20 can hurt the player. Mode 1 shots hit
     * characters in GameScreen.sprites. Modes 2 and 7 float upward like damage numbers. Any other
     * mode relies only on the sprite branch.
     */
    private byte mode;
    /**
     * Counts update calls. It drives the type 4 spiral phase and its switch at tick 12, the
     * halving of popup gravity on even ticks, and paint's frame choice. paint resets it to 0 for
     * type 9.
     */
    private int tick;
    /**
     * Also counts update calls, but an ordinary mode 1 hit resets it to 0. Type 9 subtracts health
     * only when timer % 5 == 0, so a target inside it loses health at most every fifth tick.
     */
    private int timer;
    /**
     * Slots are set to null as shots expire. update and paint both skip null slots and a null
     * array.
     */
    private Shot[] shots;
    private Image[] frames;
    /**
     * Copied from owner.lastAction when the shots are built. Codes 1 to 16 pick the velocity in
     * createShot and the facing in paint. paint forces it to 0 for type 4.
     */
    private byte direction;
    /**
     * Number drawn by a popup. paint compares it with game.highlightedDamage to decide whether to
     * add a bang image.
     */
    private int damage;
    /**
     * Counts expired shots. Each shot is counted once, because its slot is nulled in the same
     * step.
     */
    private int deadCount = 0;
    /**
     * Scratch rectangle for the current target's hit box in screen space: world position plus
     * GameScreen.offsetX and offsetY. Every collision test in update overwrites it.
     */
    private int targetX = 0;
    private int targetY = 0;
    private int targetWidth = 0;
    private int targetHeight = 0;
    /**
     * Scratch rectangle for the current shot's box in the same screen space, compared with the
     * target rectangle by GameScreen.isRectOverlap.
     */
    private int shotX = 0;
    private int shotY = 0;
    private int shotWidth = 0;
    private int shotHeight = 0;

    /**
     * Builds a typed projectile. It picks the frame set from mode and type, then builds the shots.
     * In mode 0 every type gets images[0]. In mode 1, type 2 gets images[1], type 4 gets
     * images[2], any other type except -1 gets images[1], and type -1 gets no frames because paint
     * draws its particles as rectangles.
     */
    public Attack(byte mode, Character owner, int type, GameScreen game, int x, int y) {
        this.mode = mode;
        this.owner = owner;
        this.game = game;
        this.done = false;
        this.type = type;
        switch(this.mode) {
            case 0:
                switch(this.type) {
                    case 5:
                        this.frames = images[0];
                        break;
                    case 10:
                    case 11:
                        this.frames = images[0];
                        break;
                    default:
                        this.frames = images[0];
                }
                break;
            case 1:
                switch(this.type) {
                    case -1:
                        break;
                    case 2:
                        this.frames = images[this.type - 1];
                        break;
                    case 4:
                        this.frames = images[this.type - 2];
                        break;
                    default:
                        this.frames = images[1];
                }
        }

        // initShots reads owner.lastAction, owner.x and owner.y, so owner must not be null here.
        this.initShots(x, y);
    }

    /**
     * Builds sprite-based shots. mode is assigned before initAnimated, which reads it to size and
     * place the shots. type stays 0, so the typed branches in update and paint never match these
     * shots.
     */
    public Attack(GameScreen game, byte mode, Character owner, String imagePath, String dataPath, int sequence, int x, int y, int life, boolean loop) {
        this.mode = mode;
        this.game = game;
        this.owner = owner;
        this.initAnimated(imagePath, dataPath, sequence, x, y, life, loop);
    }

    // Floating damage number; the mode and type arguments are ignored.
    public Attack(GameScreen game, byte mode, int type, int damage, int x, int y) {
        this.mode = 2;
        this.game = game;
        this.damage = damage;
        // Type -2 matches no typed case in update or paint, so only the mode 2 float logic and the
        // digit drawing apply.
        this.type = -2;
        this.shots = new Shot[1];
        this.shots[0] = new Shot();
        this.shots[0].posX = x;
        this.shots[0].posY = y;
        // The first update takes delay to -1, so the number moves and shows from the first tick.
        this.shots[0].delay = 0;
        // The remainder keeps the sign of nextInt(), so the sideways drift lies in -3..3.
        this.shots[0].velX = GameCanvas.random.nextInt() % 4;
        // Serves as the upward speed. update halves it on even ticks (16, 8, 4, 2, 1, 0) and then
        // holds it at 1.
        this.shots[0].gravity = 16;
        this.shots[0].life = 15;
    }

    /**
     * Builds one shot leaving the owner in direction code dir. Codes 1 to 4 move along an axis at
     * speed * 2. Codes 5 to 8 move diagonally at speed * 7 / 5 on both axes. Codes 9 to 16 use
     * components speed * 9 / 5 and speed * 4 / 5. With speed 4: code 2 gives velX -8, code 5 gives
     * -5 and -5, code 9 gives velX -16 / 5 = -3 and velY 36 / 5 = 7. Any other code leaves the
     * shot at rest.
     */
    private Shot createShot(int dir, int speed, int offsetX, int offsetY, int delay) {
        int velX = 0;
        int velY = 0;
        Shot shot = new Shot();
        switch(dir) {
            case 1:
                velX = 0;
                velY = speed << 1;
                offsetY -= 5;
                break;
            case 2:
                // Unary minus binds before the shift, so this is (-speed) * 2, for example -8 for
                // speed 4.
                velX = -speed << 1;
                velY = 0;
                // Codes 2, 4, 5, 8, 9, 11, 13 and 15 discard the caller's offsetX. Only codes 1,
                // 3, 6, 7, 10, 12, 14 and 16 keep it.
                offsetX = 0;
                // Types 20 and 2 shift the start point for each direction. For example, type 2
                // with code 2 starts 15 pixels left of and 30 pixels above the owner's position.
                if(this.type == 20) {
                    offsetY -= 15;
                    offsetX -= 15;
                }

                if(this.type == 2) {
                    offsetY -= 30;
                    offsetX -= 15;
                }
                break;
            case 3:
                velX = 0;
                velY = -speed << 1;
                if(this.type == 20) {
                    offsetY -= 35;
                }
                break;
            case 4:
                velX = speed << 1;
                velY = 0;
                offsetX = 0;
                if(this.type == 20) {
                    offsetY -= 15;
                }

                if(this.type == 2) {
                    offsetY -= 30;
                }
                break;
            case 5:
                velX = -speed * 7 / 5;
                velY = -speed * 7 / 5;
                offsetX = 0;
                break;
            case 6:
                velX = speed * 7 / 5;
                velY = -speed * 7 / 5;
                break;
            case 7:
                velX = -speed * 7 / 5;
                velY = speed * 7 / 5;
                break;
            case 8:
                velX = speed * 7 / 5;
                velY = speed * 7 / 5;
                offsetX = 0;
                break;
            case 9:
                velX = (-speed << 2) / 5;
                velY = speed * 9 / 5;
                offsetX = 0;
                break;
            case 10:
                velX = -speed * 9 / 5;
                velY = (-speed << 2) / 5;
                if(this.type == 2) {
                    offsetY -= 35;
                }
                break;
            case 11:
                velX = (speed << 2) / 5;
                velY = -speed * 9 / 5;
                offsetX = 0;
                if(this.type == 2) {
                    offsetY -= 35;
                }
                break;
            case 12:
                velX = speed * 9 / 5;
                velY = (speed << 2) / 5;
                break;
            case 13:
                velX = -speed * 9 / 5;
                velY = (speed << 2) / 5;
                offsetX = 0;
                break;
            case 14:
                velX = (-speed << 2) / 5;
                velY = -speed * 9 / 5;
                if(this.type == 2) {
                    offsetY -= 35;
                }
                break;
            case 15:
                velX = speed * 9 / 5;
                velY = (-speed << 2) / 5;
                offsetX = 0;
                if(this.type == 2) {
                    offsetY -= 35;
                }
                break;
            case 16:
                velX = (speed << 2) / 5;
                velY = speed * 9 / 5;
        }

        // Starts at the owner's position plus the adjusted offsets. Life defaults to 10 and
        // callers may overwrite it, as type 11 does with 30.
        shot.posX = this.owner.x + offsetX;
        shot.posY = this.owner.y + offsetY;
        shot.velX = velX;
        shot.velY = velY;
        shot.gravity = 0;
        shot.life = 10;
        // update decrements delay before testing it, so a delay of n holds the shot still and
        // hidden for n calls.
        shot.delay = delay;
        shot.size = 0;
        return shot;
    }

    /**
     * Creates one shot for most modes, or three for mode 4. Each shot gets its own AnimatedSprite
     * built from the same image and data paths, starting at the given sequence, with the given
     * life and loop flag. Positions and delays depend on mode.
     */
    private void initAnimated(String imagePath, String dataPath, int sequence, int x, int y, int life, boolean loop) {
        this.direction = this.owner.lastAction;
        switch(this.mode) {
            case 4:
                this.shots = new Shot[3];
                break;
            default:
                this.shots = new Shot[1];
        }

        for(int i = 0; i < this.shots.length; ++i) {
            this.shots[i] = new Shot();
            // A new sprite per shot, so each animation advances through its own update call.
            this.shots[i].sprite = new AnimatedSprite(imagePath, dataPath, true);
            this.shots[i].sprite.sequenceIndex = (byte)sequence;
            this.shots[i].life = life;
            // Default delay 1 means the shot first moves and shows on the second update.
            this.shots[i].delay = 1;
            switch(this.mode) {
                case 4:
                    // nextInt() % 32 spreads the shots -31..31 around x. Math.abs keeps the
                    // vertical spread at 0..31 below y. Delays 0, 5 and 10 stagger their start.
                    this.shots[i].posX = x + GameCanvas.random.nextInt() % 32;
                    this.shots[i].posY = y + Math.abs(GameCanvas.random.nextInt() % 32);
                    this.shots[i].delay = i * 5;
                    break;
                case 6:
                    this.shots[i].posX = x;
                    this.shots[i].posY = y;
                    // Mode 6 has a single shot, so i * 5 is 0 and it starts on the first update.
                    this.shots[i].delay = i * 5;
                    break;
                default:
                    this.shots[i].posX = x;
                    this.shots[i].posY = y;
            }

            this.shots[i].sprite.loop = loop;
        }

    }

    /**
     * Builds the shot array for this.type. Types without a case, including -2, leave shots null,
     * and update and paint both treat that as having nothing to do.
     */
    private void initShots(int x, int y) {
        // Stored so paint can choose the facing; type 4 reads owner.lastAction directly below.
        this.direction = this.owner.lastAction;
        switch(this.type) {
            case -1:
                // Type -1 is a burst of ten short-lived particles drawn as red squares.
                this.shots = new Shot[10];

                for(int i = 0; i < 10; ++i) {
                    this.shots[i] = new Shot();
                    // Each particle starts within -4..4 pixels of x and y.
                    this.shots[i].posX = GameCanvas.random.nextInt() % 5 + x;
                    this.shots[i].posY = GameCanvas.random.nextInt() % 5 + y;
                    // Velocities are multiples of 200 in -1200..1200. update moves by vel / 200,
                    // so each particle drifts -6..6 pixels per tick at first.
                    this.shots[i].velX = GameCanvas.random.nextInt() % 7 * 200;
                    this.shots[i].velY = GameCanvas.random.nextInt() % 7 * 200;
                    // Downward pull in the same 1/200-pixel units. update divides it by a random
                    // 1..19 each tick.
                    this.shots[i].gravity = 100;
                    this.shots[i].life = 7;
                    // Side length 0..3 of the square paint fills.
                    this.shots[i].size = Math.abs(GameCanvas.random.nextInt()) % 4;
                    this.shots[i].delay = 0;
                }

                return;
            case 2:
                this.shots = new Shot[1];
                // One straight shot at speed 6, so 12 pixels per tick along an axis.
                this.shots[0] = this.createShot(this.direction, 6, 0, 0, 0);
                return;
            case 4:
                // Type 4 builds five shots, later moved in a spiral and then switched to type 9.
                this.shots = new Shot[5];

                for(int i = 0; i < 5; ++i) {
                    Shot shot = new Shot();
                    switch(this.owner.lastAction) {
                        case 2:
                            // Facing code 2 places each shot two thirds of a screen width right of
                            // owner.x, less GameScreen.randomRange(10, 40). Code 4 adds
                            // randomRange(50, 80) instead. Any other facing leaves the position
                            // unset here.
                            shot.posX = this.owner.x + (GameCanvas.screenWidth << 1) / 3 - GameScreen.randomRange(10, 40);
                            // Vertical start is owner.y - 10 plus a random -39..39.
                            shot.posY = this.owner.y - 10 + GameCanvas.random.nextInt() % 40;
                            break;
                        case 4:
                            shot.posX = this.owner.x + (GameCanvas.screenWidth << 1) / 3 + GameScreen.randomRange(50, 80);
                            shot.posY = this.owner.y - 10 + GameCanvas.random.nextInt() % 40;
                            break;
                        default:
                            break;
                    }
                    shot.gravity = 2;
                    shot.size = 0;
                    shot.delay = 0;
                    // Life is 31..49, because the remainder can be negative.
                    shot.life = GameCanvas.random.nextInt() % 10 + 40;
                    this.shots[i] = shot;
                }

                return;
            case 11:
                this.shots = new Shot[16];

                for(int i = 0; i < 16; ++i) {
                    // Shot i takes direction frameOrder[i] at speed 4 with delay i, so it first
                    // moves on update i + 1. Life 30 replaces createShot's default of 10.
                    this.shots[i] = this.createShot(this.frameOrder[i], 4, 0, 0, i);
                    this.shots[i].life = 30;
                }
                break;
            case 20:
                this.shots = new Shot[1];
                // One straight shot at speed 4, so 8 pixels per tick along an axis.
                this.shots[0] = this.createShot(this.direction, 4, 0, 0, 0);
                return;
            default:
                return;
        }

    }

    /**
     * Advances every shot once. Each call decrements a shot's delay, and the shot acts only once
     * delay is below zero. While life is positive it moves and runs its hit tests. When life runs
     * out its slot is nulled and counted, and done is set once all are counted. Several branches
     * return from the whole method, so shots at later indices are skipped on that call.
     */
    public final void update() {
        // Both counters rise before any shot is handled, so tick is 1 on the first call and the
        // type 4 spiral starts at table index 1.
        ++this.tick;
        ++this.timer;
        int count;
        if(this.shots != null && (count = this.shots.length) > 0) {
            for(int index = 0; index < count; ++index) {
                if(this.shots[index] != null) {
                    // Pre-decrement: a delay of 0 acts on the first call and a delay of n on call
                    // n + 1. The value keeps falling afterwards, which paint relies on.
                    if(--this.shots[index].delay < 0) {
                        if(this.shots[index].life > 0) {
                            // Sprite shots move by their velocity and step their animation. While
                            // the current frame is active, they hurt the player on overlap.
                            // Nothing here stops the shot after a hit, so each tick of overlap
                            // costs health again.
                            if(this.shots[index].sprite != null) {
                                --this.shots[index].life;
                                this.shots[index].posX += this.shots[index].velX;
                                this.shots[index].posY += this.shots[index].velY;
                                this.shots[index].sprite.update();
                                // Once the sequence has run past its length, the shot skips hit
                                // tests and the mode branch, and only its life keeps counting
                                // down.
                                if(this.shots[index].sprite.sequenceStep > this.shots[index].sprite.sequenceLength) {
                                    continue;
                                }

                                // While the player is animating, update returns here, so no later
                                // shot is handled this call.
                                if(GameScreen.player.isAnimating) {
                                    return;
                                }

                                if(this.shots[index].sprite.frame.active) {
                                    // The sprite frame's bounds are offset by the shot position
                                    // and the view offset. The player's hitBox is offset the same
                                    // way.
                                    this.shotX = this.shots[index].sprite.frame.bounds.x + this.shots[index].posX + GameScreen.offsetX;
                                    this.shotY = this.shots[index].sprite.frame.bounds.y + this.shots[index].posY + GameScreen.offsetY;
                                    this.shotWidth = this.shots[index].sprite.frame.bounds.width;
                                    this.shotHeight = this.shots[index].sprite.frame.bounds.height;
                                    this.targetX = GameScreen.player.x + GameScreen.offsetX + GameScreen.player.frame.hitBox.x;
                                    this.targetY = GameScreen.player.y + GameScreen.offsetY + GameScreen.player.frame.hitBox.y;
                                    this.targetWidth = GameScreen.player.frame.hitBox.width;
                                    this.targetHeight = GameScreen.player.frame.hitBox.height;
                                    if(GameScreen.isRectOverlap(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.targetX, this.targetY, this.targetWidth, this.targetHeight)) {
                                        GameScreen.downPressed = false;
                                        // percentage of the hit absorbed by the player's defence
                                        int defence = (GameScreen.player.defence + (AppMidlet.mainScreen.slotIds[4] << 1)) * 100
                                                / (GameScreen.player.defence + (AppMidlet.mainScreen.slotIds[4] << 1) + 5 * GameScreen.player.level + 500);
                                        // Example: defence 100 plus slotIds[4] = 10 doubled gives
                                        // 120. At level 10 the reduction is 12000 / 670 = 17
                                        // percent, so attackPower 30 deals 30 * 83 / 100 = 24. A
                                        // result of 0 or less becomes 1, so every hit costs at
                                        // least one point.
                                        int hit;
                                        if((hit = this.owner.attackPower * (100 - defence) / 100) <= 0) {
                                            hit = 1;
                                        }

                                        GameScreen.player.health -= hit;
                                        // resolveAttack handles death only in gameState 5. In
                                        // other states health can fall to zero or below, and the
                                        // code goes on to the popup and chooseAction.
                                        if(GameScreen.player.health <= 0 && GameScreen.gameState == 5) {
                                            AppMidlet.mainScreen.resolveAttack(GameScreen.player, this.owner);
                                            return;
                                        }

                                        if(this.game.showDamagePopups && GameScreen.player != null && GameScreen.player.frame != null) {
                                            // The popup is centred on the player's hit box, 5
                                            // pixels above its top edge.
                                            Attack popup = new Attack(this.game, (byte)2, -2, hit, GameScreen.player.x + GameScreen.player.frame.hitBox.x + GameScreen.player.frame.hitBox.width / 2, GameScreen.player.y + GameScreen.player.frame.hitBox.y - 5);
                                            GameScreen.effects.addElement(popup);
                                        }

                                        AppMidlet.mainScreen.chooseAction(GameScreen.player, this.owner, 50);
                                    }
                                }
                            }

                            // Every shot that reaches here, sprite or not, also runs its mode
                            // branch. Animated-constructor shots have type 0, so in modes 0 and 1
                            // they hit the default cases and do nothing more.
                            switch(this.mode) {
                                case 0:
                                    switch(this.type) {
                                        case -1: {
                                            // Integer division truncates toward zero, so velY must
                                            // reach 200 before a particle moves down a pixel.
                                            this.shots[index].posX += this.shots[index].velX / 200;
                                            this.shots[index].posY += this.shots[index].velY / 200;
                                            int divisor;
                                            // The divisor lies in 1..19, and a zero remainder is
                                            // mapped to 1 to avoid dividing by zero. A divisor of
                                            // 1 adds 100 (half a pixel per tick); a divisor of 19
                                            // adds 100 / 19 = 5.
                                            if((divisor = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20) == 0) {
                                                divisor = 1;
                                            }

                                            this.shots[index].velY += this.shots[index].gravity / divisor;
                                            --this.shots[index].life;
                                            continue;
                                        }
                                        case 11: {
                                            // Type 11 moves by its velocity and tests a 20 by 20
                                            // box at the shot's top-left against the player.
                                            this.shots[index].posX += this.shots[index].velX;
                                            this.shots[index].posY += this.shots[index].velY;
                                            --this.shots[index].life;
                                            this.shotX = this.shots[index].posX + GameScreen.offsetX;
                                            this.shotY = this.shots[index].posY + GameScreen.offsetY;
                                            this.shotWidth = 20;
                                            this.shotHeight = 20;
                                            this.targetX = GameScreen.player.x + GameScreen.offsetX + GameScreen.player.frame.hitBox.x;
                                            this.targetY = GameScreen.player.y + GameScreen.offsetY + GameScreen.player.frame.hitBox.y;
                                            this.targetWidth = GameScreen.player.frame.hitBox.width;
                                            this.targetHeight = GameScreen.player.frame.hitBox.height;
                                            // A hit costs a fifth of maxHealth (20 of 100) with no
                                            // defence reduction. The shot keeps flying, so each
                                            // tick of overlap costs another fifth before
                                            // checkPlayerDeath runs.
                                            int hit = GameScreen.player.maxHealth * 20 / 100;
                                            if(GameScreen.isRectOverlap(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.targetX, this.targetY, this.targetWidth, this.targetHeight)) {
                                                GameScreen.player.health -= hit;
                                                this.game.checkPlayerDeath();
                                            }

                                            // A shot over a tile that isOpenTile rejects gets life
                                            // 0, and its slot is freed on a later call.
                                            int tile = this.game.getTileAt(this.shots[index].posX, this.shots[index].posY);
                                            if(!this.game.isOpenTile(tile)) {
                                                this.shots[index].life = 0;
                                            }
                                            continue;
                                        }
                                        // Type 20 is a straight bolt with a 16 by 7 box that stops
                                        // at its first hit on the player.
                                        case 20:
                                            --this.shots[index].life;
                                            this.shots[index].posX += this.shots[index].velX;
                                            this.shots[index].posY += this.shots[index].velY;
                                            this.shotX = this.shots[index].posX + GameScreen.offsetX;
                                            this.shotY = this.shots[index].posY + GameScreen.offsetY;
                                            this.shotWidth = 16;
                                            this.shotHeight = 7;
                                            this.targetX = GameScreen.player.x + GameScreen.offsetX + GameScreen.player.frame.hitBox.x;
                                            this.targetY = GameScreen.player.y + GameScreen.offsetY + GameScreen.player.frame.hitBox.y;
                                            this.targetWidth = GameScreen.player.frame.hitBox.width;
                                            this.targetHeight = GameScreen.player.frame.hitBox.height;
                                            if(GameScreen.player.isAnimating) {
                                                return;
                                            }

                                            // The shot can hit only when player and owner rows
                                            // differ by at most half a tile width. Otherwise
                                            // update returns, skipping any remaining shots this
                                            // call.
                                            if(Math.abs(GameScreen.player.y - this.owner.y) > AppMidlet.mainScreen.tileWidth / 2) {
                                                return;
                                            }

                                            if(GameScreen.isRectOverlap(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.targetX, this.targetY, this.targetWidth, this.targetHeight)) {
                                                // Setting life to 0 ends the shot after one hit.
                                                this.shots[index].life = 0;
                                                // Same reduction as the sprite branch but without
                                                // the slotIds[4] bonus. Defence 100 at level 10
                                                // gives 10000 / 650 = 15 percent, so attackPower 30
                                                // deals 30 * 85 / 100 = 25, with a floor of 1.
                                                int defence = GameScreen.player.defence * 100 / (GameScreen.player.defence + 5 * GameScreen.player.level + 500);
                                                int hit;
                                                if((hit = this.owner.attackPower * (100 - defence) / 100) <= 0) {
                                                    hit = 1;
                                                }

                                                GameScreen.player.health -= hit;
                                                // Here the popup is added before the death check,
                                                // whereas the sprite branch checks death first.
                                                if(this.game.showDamagePopups && GameScreen.player != null && GameScreen.player.frame != null) {
                                                    Attack popup = new Attack(this.game, (byte)2, -2, hit, GameScreen.player.x + GameScreen.player.frame.hitBox.x + GameScreen.player.frame.hitBox.width / 2, GameScreen.player.y + GameScreen.player.frame.hitBox.y - 5);
                                                    GameScreen.effects.addElement(popup);
                                                }

                                                if(GameScreen.player.health <= 0 && GameScreen.gameState == 5) {
                                                    AppMidlet.mainScreen.resolveAttack(GameScreen.player, this.owner);
                                                    return;
                                                }

                                                AppMidlet.mainScreen.chooseAction(GameScreen.player, this.owner, 50);
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 1:
                                    switch(this.type) {
                                        case -1: {
                                            this.shots[index].posX += this.shots[index].velX / 200;
                                            this.shots[index].posY += this.shots[index].velY / 200;
                                            int divisor;
                                            if((divisor = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20) == 0) {
                                                divisor = 1;
                                            }

                                            this.shots[index].velY += this.shots[index].gravity / divisor;
                                            --this.shots[index].life;
                                            continue;
                                        }
                                        case 2:
                                        case 4:
                                        case 9: {
                                            // Types 2, 4 and 9 lose one life per tick here. Their
                                            // movement and hit box then depend on the current
                                            // type.
                                            --this.shots[index].life;
                                            switch(this.type) {
                                                case 4:
                                                    // tick belongs to the whole attack. At tick 12,
                                                    // handling the first live shot turns type 4 into
                                                    // type 9, swaps in images[3] and gives every
                                                    // remaining shot 15 more life. That shot does not
                                                    // move on this call, and later shots on the same
                                                    // call take the type 9 path.
                                                    if(this.tick == 12) {
                                                        this.frames = images[3];
                                                        this.type = 9;

                                                        for(int i = 0; i < count; ++i) {
                                                            if(this.shots[i] != null) {
                                                                this.shots[i].life += 15;
                                                            }
                                                        }
                                                        break;
                                                    }

                                                    // Spiral step. At tick 1 it is -258 / 50 = -5 in x
                                                    // and -965 / 50 = -19 in y. The step turns as tick
                                                    // advances through the tables.
                                                    this.shots[index].posX += -this.sinTable[this.tick % 12] / 50;
                                                    this.shots[index].posY += -this.cosTable[this.tick % 12] / 50;
                                                    break;
                                                case 9:
                                                    // Type 9 stays in place and tests a 30 by 22 box.
                                                    this.shotWidth = hitWidths[3];
                                                    this.shotHeight = hitHeights[3];
                                                    break;
                                                default:
                                                    // Type 2 moves by its velocity and tests a 33 by 43
                                                    // box.
                                                    this.shots[index].posX += this.shots[index].velX;
                                                    this.shots[index].posY += this.shots[index].velY;
                                                    this.shotWidth = hitWidths[1];
                                                    this.shotHeight = hitHeights[1];
                                                    break;
                                            }

                                            this.shotX = this.shots[index].posX + GameScreen.offsetX;
                                            this.shotY = this.shots[index].posY + GameScreen.offsetY;
                                            // The scan starts at index 1, so element 0 of
                                            // GameScreen.sprites is never tested. Every element is
                                            // cast to Character.
                                            int spriteCount = GameScreen.sprites.size();

                                            for(int i = 1; i < spriteCount; ++i) {
                                                Character target;
                                                // Skips targets that are exiting, have initialState
                                                // 0, have nextAction 50 or 53, or fail
                                                // GameScreen.isOnScreen.
                                                if(!(target = (Character)GameScreen.sprites.elementAt(i)).exiting && target.initialState != 0 && target.nextAction != 50 && target.nextAction != 53 && GameScreen.isOnScreen(target)) {
                                                    // The target box is refreshed only when a frame
                                                    // exists, and the overlap test also requires one, so
                                                    // stale scratch values are never used for a
                                                    // frameless target.
                                                    if(target.frame != null) {
                                                        this.targetX = target.x + GameScreen.offsetX + target.frame.hitBox.x;
                                                        this.targetY = target.y + GameScreen.offsetY + target.frame.hitBox.y;
                                                        this.targetWidth = target.frame.hitBox.width;
                                                        this.targetHeight = target.frame.hitBox.height;
                                                    }

                                                    if(target.frame != null && GameScreen.isRectOverlap(this.shotX, this.shotY, this.shotWidth, this.shotHeight, this.targetX, this.targetY, this.targetWidth, this.targetHeight)) {
                                                        // Targets with attack power have their idle timer
                                                        // reset when struck.
                                                        if(target.attackPower > 0) {
                                                            target.resetIdleTimer();
                                                        }

                                                        // typeId 7 and 8 take no damage, but they still end
                                                        // the scan below.
                                                        switch(target.typeId) {
                                                            case 7:
                                                            case 8:
                                                                break;
                                                            default:
                                                                // The roll lies in 1..100, so hitChance 75 hits on
                                                                // rolls 1..75 and hitChance 100 always hits.
                                                                if(Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= GameScreen.player.hitChance) {
                                                                    int roll = GameScreen.randomRange(0, 100);
                                                                    int dealt = this.game.computeDamage(GameScreen.player, target, roll);
                                                                    // lingering shots only deal damage every fifth tick
                                                                    if(this.type == 9) {
                                                                        if(this.timer % 5 == 0) {
                                                                            target.health -= dealt;
                                                                        }
                                                                    } else {
                                                                        // Resetting timer makes the popup check below see
                                                                        // timer % 5 == 0, so every ordinary hit shows its
                                                                        // number.
                                                                        this.timer = 0;
                                                                        target.health -= dealt;
                                                                    }

                                                                    // A kill goes to game.resolveAttack, and the return
                                                                    // ends this update call.
                                                                    if(target.health <= 0) {
                                                                        this.game.resolveAttack(target, GameScreen.player);
                                                                        return;
                                                                    }

                                                                    AppMidlet.mainScreen.chooseAction(target, GameScreen.player, 24);
                                                                    // For type 9 this uses the same timer test as the
                                                                    // damage, so popups appear only on ticks that
                                                                    // actually subtract health.
                                                                    if(this.game.showDamagePopups && this.timer % 5 == 0 && target != null && target.frame != null) {
                                                                        Attack popup = new Attack(this.game, (byte)2, -2, dealt, target.x + target.frame.hitBox.x + target.frame.hitBox.width / 2, target.y + target.frame.hitBox.y - 5);
                                                                        GameScreen.effects.addElement(popup);
                                                                    }
                                                                }
                                                                break;
                                                        }
                                                        // The scan stops after the first overlapping target,
                                                        // so one shot hits at most one character per call.
                                                        break;
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                        default:
                                            continue;
                                    }
                                case 2:
                                case 7:
                                    // Floating number: gravity halves on even ticks and is used as
                                    // the upward speed. Once it reaches 0, velX becomes +1 if it
                                    // was positive, otherwise -1 (including 0), and gravity stays
                                    // at 1. From then on the number drifts one pixel sideways and
                                    // one up per tick until its 15 ticks of life end.
                                    if(this.tick % 2 == 0) {
                                        this.shots[index].gravity /= 2;
                                    }

                                    if(this.shots[index].gravity <= 0) {
                                        if(this.shots[index].velX > 0) {
                                            this.shots[index].velX = 1;
                                        } else {
                                            this.shots[index].velX = -1;
                                        }

                                        this.shots[index].gravity = 1;
                                    }

                                    this.shots[index].posX += this.shots[index].velX;
                                    this.shots[index].posY -= this.shots[index].gravity;
                                    --this.shots[index].life;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Expired shot: it is counted and its slot nulled, so it is never
                            // counted twice. When the count reaches the array length, done is set,
                            // the counter is reset, and System.gc() requests a collection.
                            ++this.deadCount;
                            this.shots[index] = null;
                            if(this.deadCount >= this.shots.length) {
                                this.done = true;
                                this.deadCount = 0;
                                System.gc();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each shot whose delay has passed and whose life remains, offset by dx and dy. Sprite
     * shots draw themselves, mode 2 draws the damage number, type -1 fills a red square, and
     * positive types draw one image from frames chosen by direction and type. Any exception thrown
     * while drawing ends this call's drawing.
     */
    public final void paint(Graphics graphics, int dx, int dy) {
        if(this.shots != null) {
            if(!this.done) {
                try {
                    int count;
                    if((count = this.shots.length) > 0) {
                        for(int i = 0; i < count; ++i) {
                            if(this.shots[i] != null) {
                                // Same gate as update, so a shot is drawn only after update has
                                // released it.
                                if(this.shots[i].delay < 0 && this.shots[i].life > 0) {
                                    if(this.shots[i].sprite != null) {
                                        this.shots[i].sprite.paint(graphics, this.shots[i].posX + dx, this.shots[i].posY + dy);
                                    } else if(this.mode == 2) {
                                        // When the game highlights a value equal to this number, a
                                        // bang image is drawn behind it: image 0 for values below
                                        // 100, image 1 otherwise, each shifted left by part of its
                                        // width and drawn 7 pixels higher.
                                        if(this.game.highlightedDamage != 0 && this.game.highlightedDamage == this.damage) {
                                            if(this.game.highlightedDamage < 100) {
                                                GameScreen.drawImage(graphics, GameScreen.bangImages[0], this.shots[i].posX - GameScreen.bangImages[0].getWidth() / 3 + dx, this.shots[i].posY + dy - 7);
                                            } else {
                                                GameScreen.drawImage(graphics, GameScreen.bangImages[1], this.shots[i].posX - GameScreen.bangImages[1].getWidth() / 5 + dx, this.shots[i].posY + dy - 7);
                                            }
                                        }

                                        // The digits are drawn at the shot position after the
                                        // optional bang image, so they appear on top.
                                        this.game.drawDigits(graphics, this.damage, this.shots[i].posX + dx, this.shots[i].posY + dy, GameScreen.digitImages);
                                    } else if(this.type == -1) {
                                        // 16711680 is 0xFF0000, pure red in RGB.
                                        graphics.setColor(16711680);
                                        graphics.fillRect(this.shots[i].posX + dx, this.shots[i].posY + dy, this.shots[i].size, this.shots[i].size);
                                    } else if(this.type >= 1) {
                                        // Direction 0 matches no case below, so angle stays 0 and
                                        // type 4 always draws from the first block.
                                        if(this.type == 4) {
                                            this.direction = 0;
                                        }

                                        // Maps direction codes to four facings. Type 2 uses 180
                                        // for code 2 and 0 for code 4 in place of 90 and 270.
                                        int angle = 0;
                                        int frameIndex = 0;
                                        switch(this.direction) {
                                            case 1:
                                                angle = 180;
                                                break;
                                            case 2:
                                                angle = 90;
                                                if(this.type == 2) {
                                                    angle = 180;
                                                }
                                                break;
                                            case 3:
                                                angle = 0;
                                                break;
                                            case 4:
                                                angle = 270;
                                                if(this.type == 2) {
                                                    angle = 0;
                                                }
                                                break;
                                            case 5:
                                                angle = 90;
                                                break;
                                            case 6:
                                                angle = 0;
                                                break;
                                            case 7:
                                                angle = 180;
                                                break;
                                            case 8:
                                                angle = 270;
                                                break;
                                            case 9:
                                                angle = 180;
                                                break;
                                            case 10:
                                                angle = 90;
                                                break;
                                            case 11:
                                                angle = 0;
                                                break;
                                            case 12:
                                                angle = 270;
                                                break;
                                            case 13:
                                                angle = 180;
                                                break;
                                            case 14:
                                                angle = 90;
                                                break;
                                            case 15:
                                                angle = 0;
                                                break;
                                            case 16:
                                                angle = 270;
                                        }

                                        switch(this.type) {
                                            case 2:
                                            case 20:
                                                frameIndex = 0;
                                                break;
                                            case 4:
                                                // Six table values select frames 5 down to 0. The
                                                // other six (1000, 866, 500, 0, -500, -866) leave
                                                // frameIndex at 0. Example: tick 13 gives index 1,
                                                // value 965, frame 5.
                                                if(this.cosTable[this.tick % 12] == 965) {
                                                    frameIndex = 5;
                                                } else if(this.cosTable[this.tick % 12] == 707) {
                                                    frameIndex = 4;
                                                } else if(this.cosTable[this.tick % 12] == 258) {
                                                    frameIndex = 3;
                                                } else if(this.cosTable[this.tick % 12] == -258) {
                                                    frameIndex = 2;
                                                } else if(this.cosTable[this.tick % 12] == -707) {
                                                    frameIndex = 1;
                                                } else if(this.cosTable[this.tick % 12] == -965) {
                                                    frameIndex = 0;
                                                }
                                                break;
                                            case 9:
                                                // Resets tick, the counter update also uses, once it
                                                // reaches frames.length. frameIndex then cycles
                                                // 0..3.
                                                if(this.tick >= this.frames.length) {
                                                    this.tick = 0;
                                                }

                                                frameIndex = this.tick % 4;
                                                break;
                                            default:
                                                frameIndex = 0;
                                                break;
                                        }

                                        // frames are stored as four blocks, one per facing
                                        switch(angle) {
                                            // With 16 frames the blocks start at 0, 4, 8 and 12
                                            // for angles 0, 90, 180 and 270. In frames.length / 4
                                            // << 1 the division runs before the shift, giving 8.
                                            case 90:
                                                frameIndex += this.frames.length / 4;
                                                break;
                                            case 180:
                                                frameIndex += this.frames.length / 4 << 1;
                                                break;
                                            case 270:
                                                frameIndex += this.frames.length / 4 * 3;
                                        }

                                        GameScreen.drawImage(graphics, this.frames[frameIndex], this.shots[i].posX + dx, this.shots[i].posY + dy);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        }
    }
}
