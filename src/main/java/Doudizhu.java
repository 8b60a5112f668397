/**
 * Runs one game of three-player Doudizhu in which each hand, each play and the bottom deck is a
 * 54-bit mask: bits 0-51 hold four suit bits per rank nibble, with nibble 0 lowest, and bits 52
 * and 53 hold the two jokers. reset and deal fill the hands, and chooseLeader must run before
 * giveDeckToLeader, which adds the three leftover deck cards to the winning bidder. fillCardCodes
 * turns player 0's hand into byte codes whose bit 7 marks a selected card, and decodeCardCodes
 * copies the selected cards into combos[0]. canBeat checks that play against the last computer
 * play, and playTurn moves player 1 or 2 by classifying the play it must answer and calling the
 * find methods. updateScores settles the shared static score table, scaled by the bomb multiplier.
 */
public final class Doudizhu {

    /**
     * Index 0 is the hand handled through cardCodes and canBeat; indices 1 and 2 are moved by
     * playTurn.
     */
    private static final int NUM_PLAYERS = 3;

    private static final int NUM_JOKER = 2;
    /**
     * The same value is also the bit index of the small joker; the big joker sits at bit 53.
     */
    private static final int NUM_CARDS_LOW_BIT = 52;// 除开大小王一共52张
    /**
     * Sizes cardCodes, lastCardCodes and order: 17 dealt cards plus the three deck cards.
     */
    private static final int NUM_CARDS_IN_HAND_FINAL = 20;// 最终手牌数

    /**
     * Card bit is 4 * n + s for suit s of rank nibble n, so subtracting a played mask that is a
     * subset of the hand clears exactly those cards.
     */
    public long[] hands;// 三个玩家的手牌分布，可计算三家手牌
    /**
     * combos[t] is the mask t last put down, or 0 for a pass or no play yet; playTurn reads the
     * other two entries to decide whether t leads.
     */
    public long[] combos; // 三个玩家当前出牌表示
    /**
     * Starts with all 54 bits set; dealCards clears each dealt bit, leaving three cards for
     * giveDeckToLeader.
     */
    public long deck; // 叫地主的牌底

    /**
     * Filled in descending bit order by fillCardCodes, so slot 0 holds player 0's highest card; a
     * selected card has bit 7 set, which makes the byte negative.
     */
    public byte[] cardCodes; // 剩余手牌的压缩表示，0000的为空，最高位标志是否有高位牌
    /**
     * Snapshot that shuffleCards takes just before it zeroes cardCodes.
     */
    public byte[] lastCardCodes;// 上一次的手牌编码

    /**
     * A permutation of the slot indices 0-19, built by shuffleCards.
     */
    public byte[] order; // 卡牌排序序列

    // 本局博弈相关
    public byte[] weights; // 三个玩家的叫地主倍数
    /**
     * Per-player change from the last updateScores call; the three values sum to zero.
     */
    public int[] deltas; // 包括叫地主的得分变化值最终得分变化
    /**
     * Set by chooseLeader; updateScores returns early and giveDeckToLeader cannot index hands
     * while this is -1.
     */
    public byte leader; // 地主玩家，-1表示无

    /**
     * Static, so every instance shares one table; each constructor call resets it to 10 per
     * player.
     */
    public static int[] scores; // 三个玩家得分
    /**
     * Grows by pointValue times player 0's delta on each settled game.
     */
    public static int totalScore; // 玩家总得分

    public byte[] comboSizes; // 所出牌组大小
    /**
     * playTurn decrements a computer player's count once per card it plays; player 0's count
     * bounds the slots compactCardCodes examines.
     */
    public byte[] cardCounts; // 三个玩家当前手牌数.
    /**
     * chooseLeader scans bids starting from this player, and reset advances it modulo 3.
     */
    public byte round; // 叫地主的起始玩家

    /**
     * Doubled for each bomb or joker bomb found in playTurn or accepted by canBeat; for example,
     * two bombs make it 4, and every score delta is multiplied by it.
     */
    private byte multiplier; // 炸弹倍数，每出一个炸弹翻倍，对局开始置1
    private static int roundCount; // 对局计数
    /**
     * deal only hands out cards when mode is 0, 1 or 3; modes 1 and 3 also take 2 from player 0's
     * score first.
     */
    public static int mode;
    public static int bidPhase;

    // 策略相关
    private int leadCount;
    /**
     * Counts player 2's one-card feeds, but rises only when comboSizes[0] is 1, so otherwise the
     * feed can repeat.
     */
    private int followCount;
    /**
     * Player 0's card count, taken at the start of playTurn; values 1 and 2 change how player 2
     * plays singles and pairs.
     */
    private byte firstHandSize;
    /**
     * playTurn sets this to 1 at the start of every call.
     */
    private byte singleMode = 0; // 单牌策略开关
    /**
     * Number of rank nibbles, counted from nibble 0, that the restricted search may take a lone
     * card from; 13 covers every non-joker rank.
     */
    private byte singleMax = 10; // 单牌搜索的点数范围
    /**
     * Pair counterparts of singleMode and singleMax; when pairMax is 13 the pair search takes
     * pairs from the whole hand instead of only from ranks holding exactly two cards.
     */
    private byte pairMode = 0;
    private byte pairMax = 10;

    /**
     * Chip scale applied to totalScore, recomputed by updateScores and never left below 1.
     */
    private int pointValue = 0;

    /**
     * Allocates the per-player arrays and resets the shared static scores to 10 each. The reset
     * call moves round from 0 to 1, and round is then forced to 2, so the next reset yields 0.
     */
    public Doudizhu() {
        int[] scoreTmp = {
            1, 2, 3, 4 };
        hands = new long[NUM_PLAYERS];
        combos = new long[NUM_PLAYERS];
        cardCodes = new byte[NUM_CARDS_IN_HAND_FINAL];
        lastCardCodes = new byte[NUM_CARDS_IN_HAND_FINAL];
        order = new byte[NUM_CARDS_IN_HAND_FINAL];
        weights = new byte[NUM_PLAYERS];
        deltas = new int[NUM_PLAYERS];
        comboSizes = new byte[NUM_PLAYERS];
        cardCounts = new byte[NUM_PLAYERS];

        scores = new int[NUM_PLAYERS];
        scores[2] = 10;
        scores[1] = 10;
        scores[0] = 10;
        totalScore = 0;

        reset();
        round = 2;
    }

    /**
     * Prepares a new game: 17 cards per player, no leader, multiplier 1, and all masks, codes and
     * order slots cleared. It does not refill deck; deal does that.
     */
    public final void reset() {
        leader = -1;
        comboSizes[0] = comboSizes[1] = comboSizes[2] = 0;
        cardCounts[0] = cardCounts[1] = cardCounts[2] = 17; // 起始手牌数
        // The byte increment followed by modulo 3 rotates the first bidder, so 2 becomes 0.
        round++;
        round = (byte) (round % 3);
        multiplier = 1;

        leadCount = 0;
        followCount = 0;
        for (byte i = 0; i < NUM_PLAYERS; i++) {
            hands[i] = 0;
        }
        clearCombos();
        clearCardCodes();

        for (int i = 0; i < NUM_CARDS_IN_HAND_FINAL; i++) {
            lastCardCodes[i] = 0;
            order[i] = 0;
        }
        // 消耗一次随机数
        randomMask();
    }

    /**
     * Zeroing all three combos makes the next player to move lead a new trick.
     */
    private void clearCombos() {
        for (byte i = 0; i < NUM_PLAYERS; i++) {
            combos[i] = 0;
        }
    }

    /**
     * Counts the game, refills deck with every card and, in modes 0, 1 and 3, deals 17 cards to
     * each player, then logs both computer hands bit by bit.
     */
    public final void deal() {
        roundCount++;
        // 0x3FFFFFFFFFFFFF has bits 0-53 set: the 52 ranked cards and both jokers.
        deck = 0x3FFFFFFFFFFFFFL;
        if (Doudizhu.mode == 0) {
            dealCards();
        }
        if (Doudizhu.mode == 1) {
            scores[0] -= 2;
            dealCards();
        }
        if (Doudizhu.mode == 3) {
            scores[0] -= 2;
            dealCards();
        }

        System.out.println("电脑1的牌型:_________" + hands[1]);
        // Prints the 54 bits in rows of four, one row per rank nibble; the last, shorter row holds
        // the two joker bits.
        for (int i = 0; i < 54; i++) {
            System.out.print(((hands[1] >> i) & 1) + ",");
            if ((i + 1) % 4 == 0) {
                System.out.println(" ");
            }
        }

        System.out.println("电脑2的牌型:________" + hands[2]);
        for (int i = 0; i < 54; i++) {
            System.out.print(((hands[2] >> i) & 1) + ",");
            if ((i + 1) % 4 == 0) {
                System.out.println(" ");
            }
        }
    }

    /**
     * Deals 51 cards round-robin, starting with player 0. Each 64-bit random mask offers its set
     * bits in ascending order, and an offered bit still in deck goes to the current player. Bits
     * already dealt are skipped, so one mask may deal only a few cards and the loop draws another.
     * Three cards remain in deck when it ends.
     */
    private void dealCards() {
        int index = 0; // 当前发牌的玩家
        int counter = 0; // 已发完的轮数
        while (counter < 17) {
            // randomMask returns 64 bits, but only bits 0-53 are examined.
            long dealMask = randomMask();
            for (int i = 0; i < NUM_CARDS_LOW_BIT + NUM_JOKER; i++) {
                if (((dealMask >> i) & 1) > 0) {
                    if (((deck >> i) & 1) > 0) {
                        // 如果dealMask第i位为1且deck第i张未发，则发给当前玩家并清相应的位
                        deck &= ~(1L << i);
                        hands[index] |= 1L << i;
                        index++;
                        // A round is complete once player 2 has received its card.
                        if (index == NUM_PLAYERS) {
                            // 本回合发完3张牌，index置0
                            index = 0;
                            counter++;
                            // The break stops scanning this mask part-way; counter is now 17, so
                            // the while loop ends too.
                            if (counter > 16) // 每人发满17张
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds cardCodes from hands[0], scanning from bit 54 downward so codes come out highest
     * card first. Each code holds the rank nibble plus one in bits 3-6 and the suit in bits 0-2,
     * with bit 7 clear, so no card starts out selected.
     */
    public final void fillCardCodes() {

        clearCardCodes();

        int index = 0;
        for (int i = NUM_CARDS_LOW_BIT + NUM_JOKER; i >= 0; i--) {
            if (((hands[0] >> i) & 1) > 0) {
                // Small joker: 0x74 has rank field 14 and suit field 4, which decodeCardCodes maps
                // back to bit 52.
                if (i == NUM_CARDS_LOW_BIT) {
                    cardCodes[index] |= 0x74;
                    index++;
                } else if (i == NUM_CARDS_LOW_BIT + 1) {
                    // (1 << 7) - 3 is 125, which has rank field 15 and suit field 5 and is mapped
                    // back to bit 53.
                    cardCodes[index] |= (1 << 7) - 3;
                    index++;
                } else {
                    // Example: bit 37 is rank nibble 9, suit 1, giving (10 << 3) | 1 = 81.
                    cardCodes[index] |= i % 4;
                    cardCodes[index] |= (i / 4 + 1) << 3;
                    index++;
                }
            }
        }
    }

    /**
     * Rebuilds combos[0] from the selected codes only, those with bit 7 set, reversing the layout
     * fillCardCodes writes; empty slots hold 0, are never negative and are skipped.
     */
    public final void decodeCardCodes() {
        combos[0] = 0;
        for (int i = 0; i < cardCodes.length; i++) {
            if (cardCodes[i] < 0) // 最高位为1
            {
                if ((cardCodes[i] & 0x07) == 0x04) {
                    combos[0] |= 1L << (NUM_CARDS_LOW_BIT);
                } else if ((cardCodes[i] & 0x07) == 0x05) {
                    combos[0] |= 1L << (NUM_CARDS_LOW_BIT + 1);
                } else {
                    // Example: code 81 with bit 7 set is the byte -47; the shift plus the mask 0xF
                    // still yields rank field 10 and suit 1, so the card is bit ((10 - 1) << 2) +
                    // 1 = 37.
                    combos[0] |= 1L << (((((cardCodes[i] >> 3) & 0xF) - 1) << 2) + (cardCodes[i] & 0x03));
                }
            }
        }
    }

    /**
     * Moves computer player t, 1 or 2. If both other players' combos are zero, t leads a new
     * trick; otherwise it answers the chosen combo with the lowest higher match a finder returns,
     * or passes. The result is stored in combos[t] and comboSizes[t], removed from hands[t] and
     * counted off cardCounts[t].
     */
    public final void playTurn(byte t) {
        // Reset on every call: the single and pair searches are restricted to nibbles 0-9 and to
        // ranks holding exactly one or two cards, unless a branch below widens the range to 13.
        singleMode = 1;
        singleMax = 10;
        pairMode = 1;
        pairMax = 10;
        firstHandSize = countBits(hands[0]);
        // (t + 2) % 3 is the player who moved just before t and (t + 1) % 3 the one before that;
        // both being zero means the other two have passed.
        if (combos[(t + 2) % 3] == 0 && combos[(t + 1) % 3] == 0) {
            clearCombos();
            if (t == 1) {
                byte lastSize = countBits(hands[2]);
                // When player 0 is the leader and player 2 holds one card, player 1 plays its
                // lowest card instead of a full combo, once per game.
                if (lastSize == 1 && leadCount == 0 && leader == 0) {
                    leadCount++;
                    playSingle(t);
                } else {
                    findCombo(t);
                }
            }
            if (t == 2) {
                byte lastSize = countBits(hands[1]);
                byte playerComboSize = comboSizes[0];
                // The same one-card feed for player 2 toward player 1; it is skipped when player 0
                // also holds exactly one card.
                if (lastSize == 1 && firstHandSize != 1 && followCount == 0 && leader == 0) {
                    playSingle(t);
                    if (playerComboSize == 1) {
                        followCount++;
                    }
                } else {
                    findCombo(t);
                }
            }

        } else {
            // Defaults to the previous player's combo; the branches below widen the search ranges
            // and, for player 1, switch to combos[2] when player 0 passed.
            long cand = combos[(t + 2) % 3];
            if (t == 1) {
                // Player 0 played, so player 1 answers it with singles and pairs allowed from all
                // 13 ranks.
                if (combos[0] != 0) {
                    singleMax = 13;
                    pairMax = 13;
                    cand = combos[0];
                } else if (combos[2] != 0) {
                    // Player 0 passed, so player 2's play stands; the range is widened only when
                    // the leader is not player 0.
                    if (leader == 2 || leader == 1) {
                        singleMax = 13;
                        pairMax = 13;
                    }
                    cand = combos[2];
                }

            }
            if (t == 2) {
                // Player 1's play is answered, and the range is widened only when the leader is 1
                // or 2; otherwise cand keeps combos[1] with the narrow range.
                if (combos[1] != 0) {
                    if (leader == 1 || leader == 2) {
                        singleMax = 13;
                        pairMax = 13;
                        cand = combos[1];
                    }
                } else if (combos[0] != 0) {
                    singleMax = 13;
                    pairMax = 13;
                    cand = combos[0];
                }

            }

            // If classify rejects the combo it returns -1, whose low nibble 15 matches no case;
            // mask then stays 0 and t records an empty play with its hand unchanged.
            int candType = classify(cand);

            long mask = 0;
            // The low nibble selects the finder. The point field in bits 4-7, plus 2, becomes the
            // rank argument, which starts the search one nibble above the played combo. Example: a
            // single at bit 8 (nibble 2) has point 3, hence rank 5, and the search starts at bit
            // 12.
            switch (candType & 0x0F) {
                case 1: // single
                    // When player 0 is down to one card, player 2 answers a single with its
                    // highest card above it.
                    if (firstHandSize == 1 && t == 2) {
                        mask = findHighestCard(t, (candType >> 4 & 0x0F) + 2);
                        break;
                    }
                    if (singleMode == 1) {
                        byte highCount = singleMax;
                        int rank = (candType >> 4 & 0x0F) + 2;

                        byte num;
                        long possiblePart = 0;
                        // 只保留范围内只有一张的点数
                        for (byte i = 0; i < highCount; i++) {
                            num = (byte) ((hands[t] >> (i << 2)) & 0x0F);
                            // Nibble values 1, 2, 4 and 8 are those with exactly one bit set;
                            // adding the shifted nibbles equals OR-ing them because each lands in
                            // its own four bits.
                            if ((num == 1) || (num == 2) || (num == 4) || (num == 8)) {
                                possiblePart += ((long) num) << (i << 2);
                            }

                        }

                        // The start bit follows findLowestCard: (rank - 2) << 2 for ranks below
                        // 16, or rank + 37 for the big joker (16 gives 53). possiblePart never
                        // holds joker bits, so only the fallback below can pick a joker.
                        for (int i = (rank < 16 ? (rank - 2) << 2 : rank + 37); i < 54; i++) {
                            if (((possiblePart >> i) & 1) > 0) {
                                mask = 1L << i;
                                break;
                            }
                        }

                        // 没有合适的单张时，在全部手牌中找
                        if (highCount == 13 && mask == 0) {
                            for (int i = (rank < 16 ? (rank - 2) << 2 : rank + 37); i < 54; i++) {
                                if (((hands[t] >> i) & 1) > 0) {
                                    mask = 1L << i;
                                    break;
                                }
                            }
                        }
                    } else {
                        mask = findLowestCard(t, (candType >> 4 & 0x0F) + 2);
                    }
                    break;
                case 2: // pair
                    if (pairMode == 1) {
                        byte highCount = pairMax;
                        int rank = (candType >> 4 & 0x0F) + 2;

                        // 只保留范围内有两张的点数
                        byte num;
                        long possiblePart = 0;
                        for (byte i = 0; i < highCount; i++) {
                            num = (byte) ((hands[t] >> (i << 2)) & 0x0F);
                            // These six nibble values are exactly those with two bits set.
                            if ((num == 3) || (num == 5) || (num == 6) || (num == 9) || (num == 10) || (num == 12)) {
                                possiblePart += ((long) num) << (i << 2);
                            }

                        }

                        // 开始寻找
                        long cards = 0;
                        // With the range widened, cards is the full hand, so a pair may be taken
                        // from a triple or a bomb.
                        if (highCount == 13) {
                            cards = hands[t];
                        } else {
                            cards = possiblePart;
                        }
                        // 变形
                        long compressed = compress(cards);
                        long part = 0;
                        long toBeat = 0;
                        if (rank > 2) {
                            // toBeat is a compressed pair at the played rank's nibble (rank - 3),
                            // so only pairs in higher nibbles compare greater.
                            toBeat = (long) 3 << ((rank - 3) << 2);
                        }
                        // Each pass takes the lowest compressed pair. Subtracting it and
                        // compressing again empties that nibble or, for a four-card nibble, leaves
                        // a pair there to be found again; the card count falls by two each pass,
                        // so the loop ends with -1.
                        while ((part = findGroup(2, 1, compressed)) > -1) {
                            if (part > toBeat) {
                                long pairMask = 0;
                                // Takes the two lowest suit bits of the pair's nibble from cards.
                                // The scan stops below bit 52, so a joker pair reported in nibble
                                // 13 matches nothing and is dropped by the subtraction below.
                                for (int i = 0; i < NUM_CARDS_LOW_BIT; i += 4) {
                                    if (((part >> i) & 1) > 0) {
                                        // 该4位编码有对子
                                        int actualCount = 0;
                                        for (int j = i; j < i + 4; j++) {
                                            if ((cards >> j & 1) > 0) {
                                                actualCount++;
                                                pairMask |= 1L << j;
                                                if (actualCount == 2) {
                                                    if (i == NUM_CARDS_LOW_BIT) {
                                                        multiplier <<= 1;
                                                    }
                                                    mask = pairMask;
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            compressed = compress(compressed - part);
                            if (mask != 0) {
                                break;
                            }
                        }

                    } else {
                        mask = findPair(t, (candType >> 4 & 0x0F) + 2);
                    }
                    break;
                case 3: // three
                    // The remaining types delegate to finders that return the lowest matching
                    // combo above the rank, or -1.
                    mask = findTriple(t, (candType >> 4 & 0x0F) + 2);
                    break;
                case 4: // three with 1
                    // t is player id
                    mask = findTripleWithSingle(t, (candType >> 4 & 0x0F) + 2);
                    break;
                case 5: // three with 2
                    // t is player id
                    mask = findTripleWithPair(t, (candType >> 4 & 0x0F) + 2);
                    break;
                case 6: // single straight
                    mask = findSingleStraight(t, (candType >> 4 & 0x0F) + 2, (candType >> 8 & 0x0F));
                    break;
                case 7: // pair straight
                    mask = findPairStraight(t, (candType >> 4 & 0x0F) + 2, (candType >> 8 & 0x0F));
                    break;
                case 8: // triple straight
                    mask = findTripleStraight(t, (candType >> 4 & 0x0F) + 2, (candType >> 8 & 0x0F));
                    break;
                case 9: // triple straight with singles
                    // 牌型点数为较高的三张，故三顺从低一点起比
                    mask = findTripleStraightWithSingles(t, (candType >> 4 & 0x0F) + 1, 2);
                    break;
                case 10: // triple straight with pairs
                    mask = findTripleStraightWithPairs(t, (candType >> 4 & 0x0F) + 1, 2);
                    break;
                case 11: // bomb with pair
                    mask = findBombWithPair(t, (candType >> 4 & 0x0F) + 2);
                    break;
                case 12: // bomb with two singles
                    mask = findBombWithTwoSingles(t, (candType >> 4 & 0x0F) + 2);
                    break;
                case 13: // single bomb
                    // Unlike the other finders, a bomb found here doubles multiplier inside
                    // playTurn itself.
                    mask = findBomb(t, (candType >> 4 & 0x0F) + 2);
                    if (mask != -1) {
                        multiplier <<= 1;
                    }
                    break;
                case 14: // joker bomb
                    // findJokerBomb doubles multiplier itself when it succeeds.
                    mask = findJokerBomb(t);
                    break;
            }

            // Zero in combos[t] and comboSizes[t] marks a pass, which the next player's lead test
            // reads.
            if (mask == -1) { // 没有应该出的牌
                comboSizes[t] = 0;
                combos[t] = 0;
            } else {
                byte size = 0;
                for (byte i = 0; i < 54; i++) {
                    if (((mask >> i) & 1) > 0) {
                        size++;
                    }
                }
                comboSizes[t] = size;
                combos[t] = mask;
                // Subtracting clears exactly the played bits, because every finder builds its mask
                // from bits present in hands[t].
                hands[t] -= mask;
            }
        }
        // Runs after both the lead and the answer paths, so cardCounts[t] drops by the size of
        // whatever combos[t] now holds, and by nothing on a pass.
        for (byte i = 0; i < 54; i++) {
            if (((combos[t] >> i) & 1) > 0) {
                cardCounts[t]--;
            }
        }

    }

    /**
     * Chooses t's lead by trying types 12 down to 1 with base rank 2, so any combo qualifies, and
     * the first type found wins, beginning with bombs that carry extra cards. Plain bombs (13) and
     * the joker bomb (14) are never tried. Writes hands, combos and comboSizes the same way
     * playTurn does.
     */
    private void findCombo(byte t) {
        long mask = 0;
        int comboType = 0;
        // 从复杂牌型到单张依次尝试
        for (int i = 11; i >= 0; i--) {
            // 玩家只剩1张或2张牌时，电脑2改变出牌方式
            if (t == 2 && firstHandSize == 1) {
                comboType = 1;
            }
            if (t == 2 && firstHandSize == 2) {
                comboType = 2;
            }
            // Example: if player 0 holds two cards and player 2 has no combo of types 12 to 3, it
            // reaches type 2 with style 2 and plays its lowest single instead of a pair.
            mask = findByType(t, i + 1, comboType);
            if (mask != -1) {
                break;
            }
        }
        hands[t] -= mask;
        combos[t] = mask;
        byte size = 0;
        for (int i = 0; i < 54; i++) {
            if (((mask >> i) & 1) > 0) {
                size++;
            }
        }
        comboSizes[t] = size;
    }

    /**
     * Leads t's lowest card of any rank; this is the one-card feed playTurn uses.
     */
    private void playSingle(byte t) {
        long mask = 0;
        mask = findByType(t, 1, 0);
        hands[t] -= mask;
        combos[t] = mask;
        byte size = 0;
        for (int i = 0; i < 54; i++) {
            if (((mask >> i) & 1) > 0) {
                size++;
            }
        }
        comboSizes[t] = size;
    }

    /**
     * Maps a type code to its finder with base rank 2, which leaves toBeat at 0, so the lowest
     * combo of that shape is returned. Straights default to 5 singles, 3 pairs or 2 triples, and
     * style switches types 1 and 2 as findCombo needs. Unknown types return 0.
     */
    private long findByType(byte t, int type, int style) {
        long mask = 0;
        switch (type) {
            case 1:
                if (style == 1) {
                    mask = findHighestCard(t, 2);
                    break;
                }
                mask = findLowestCard(t, 2);
                break;
            case 2:
                if (style == 2) {
                    mask = findLowestCard(t, 2);
                    break;
                }
                mask = findPair(t, 2);
                break;
            case 3:
                mask = findTriple(t, 2);
                break;
            case 4:
                mask = findTripleWithSingle(t, 2);
                break;
            case 5:
                mask = findTripleWithPair(t, 2);
                break;
            case 6:
                mask = findSingleStraight(t, 2, 5);
                break;
            case 7:
                mask = findPairStraight(t, 2, 3);
                break;
            case 8:
                mask = findTripleStraight(t, 2, 2);
                break;
            case 9:
                mask = findTripleStraightWithSingles(t, 2, 2);
                break;
            case 10:
                mask = findTripleStraightWithPairs(t, 2, 2);
                break;
            case 11:
                mask = findBombWithPair(t, 2);
                break;
            case 12:
                mask = findBombWithTwoSingles(t, 2);
                break;
            case 13:
                mask = findBomb(t, 2);
                break;
            case 14:
                mask = findJokerBomb(t);
                break;
        }
        return mask;
    }

    // 识别牌型：低4位为牌型，4~7位为点数，8~11位为连续的长度
    private int classify(long cards) {
        long handsTmp = 0;

        // Classification works on the compressed set, so suits no longer matter, only how many
        // cards each rank nibble holds.
        handsTmp = compress(cards);

        // Dispatch is by card count: 0-4 cards are decided directly, and 5-20 cards list candidate
        // types in tryType that are tried in order until one returns something other than -1.
        byte num = countBits(handsTmp);
        int[] tryType = new int[8];
        for (byte i = 0; i < tryType.length; i++) {
            tryType[i] = 0;
        }

        switch (num) {
            case 0:
                return -1;
            case 1:
                return encodeType(handsTmp, 1);
            case 2: {
                // 如果大小王同时存在则是双王炸弹
                if (((handsTmp >> (Doudizhu.NUM_CARDS_LOW_BIT)) & 3) == 3) {
                    // 14 carries no point field; canBeat and playTurn both match it as the whole
                    // type.
                    return 14;
                }
                long pair = handsTmp;
                // Two cards of different ranks contain no pair and are rejected.
                if ((pair = findGroup(2, 1, pair)) == -1) {
                    return -1;
                }
                return encodeType(pair, 2);
            }
            case 3: {
                long triple = handsTmp;
                if ((triple = findGroup(3, 1, triple)) == -1) {
                    return -1;
                }
                return encodeType(triple, 3);
            }
            case 4: {
                // 三带一或炸弹
                long max = handsTmp;
                // Four cards with no triple, such as two pairs, are rejected. With a triple, a
                // full four-card group makes a bomb; otherwise the set is a triple plus one,
                // ranked by the triple.
                if ((max = findGroup(3, 1, max)) == -1) {
                    return -1;
                }
                long four = handsTmp;
                if ((four = findGroup(4, 1, four)) == -1) {
                    System.out.println("3带1");
                    return encodeType(max, 4);
                } else {
                    System.out.println("4个炸弹");
                    return encodeType(four, 13);
                }

            }
            case 5:
                tryType[0] = 5;
                tryType[1] = 6;
                break;
            case 6:
                tryType[0] = 6;
                tryType[1] = 7;
                tryType[2] = 8;
                tryType[3] = 11;
                tryType[4] = 13;
                break;
            case 7:
                tryType[0] = 6;
                tryType[1] = 9;
                break;
            case 8:
                tryType[0] = 6;
                tryType[1] = 7;
                tryType[2] = 10;
                tryType[3] = 12;
                tryType[4] = 9;
                tryType[5] = 14;
                break;
            case 9:
                tryType[0] = 6;
                tryType[1] = 8;
                break;
            case 10:
                tryType[0] = 6;
                tryType[1] = 7;
                tryType[2] = 9;
                break;
            case 11:
                tryType[0] = 6;
                tryType[1] = 10;
                break;
            case 12:
                tryType[0] = 6;
                tryType[1] = 7;
                tryType[2] = 8;
                break;
            case 13:
                tryType[0] = 9;
                break;
            case 14:
                tryType[0] = 7;
                tryType[1] = 10;
                break;
            case 15:
                tryType[0] = 8;
                break;
            case 16:
                tryType[0] = 7;
                tryType[1] = 9;
                break;
            case 17:
                tryType[0] = 10;
                break;
            case 18:
                tryType[0] = 7;
                tryType[1] = 8;
                break;
            case 19:
                tryType[0] = 9;
                break;
            case 20:
                tryType[0] = 7;
                tryType[1] = 10;
                break;
        }

        // Example: 8 cards try straight, pair straight, type 10, type 12, type 9 and type 14 in
        // that order. A run of four pairs fails classifyStraight, and classifyPairStraight then
        // returns type 7 with length 4 in bits 8-11.
        for (byte i = 0; i < 8; i++) {
            if (tryType[i] != 0) {
                int candType = 1;
                // Each classifier is called twice: the first call only decides whether to log, and
                // the second result is the one kept.
                switch (tryType[i]) {
                    case 5:
                        if ((candType = classifyTriplePair(handsTmp)) > 0) {
                            System.out.println("你出的是3代2");
                        }
                        candType = classifyTriplePair(handsTmp);
                        break;
                    case 6:
                        if ((candType = classifyStraight(handsTmp)) > 0) {
                            System.out.println("你出的是5张或以上的顺子");
                        }
                        candType = classifyStraight(handsTmp);
                        break;
                    case 7:
                        if ((candType = classifyPairStraight(handsTmp)) > 0) {
                            System.out.println("你出的是3个2连对");
                        }
                        candType = classifyPairStraight(handsTmp);
                        break;
                    case 8:
                        if ((candType = classifyTripleStraight(handsTmp)) > 0) {
                            System.out.println("你出的是2个3拖相同的");
                        }
                        candType = classifyTripleStraight(handsTmp);
                        break;

                    case 9:
                        if ((candType = classifyTwoTriples(handsTmp)) > 0) {
                            System.out.println("开放9999999");
                        }
                        candType = classifyTwoTriples(handsTmp);
                        break;
                    case 10:
                        if ((candType = classifyTripleStraightWithPairs(handsTmp)) > 0) {
                            System.out.println("开放10101010101010");
                        }
                        candType = classifyTripleStraightWithPairs(handsTmp);
                        break;
                    case 11:
                        if ((candType = classifyBombWithPair(handsTmp)) > 0) {
                            System.out.println("4个炸弹带1对");
                        }
                        candType = classifyBombWithPair(handsTmp);
                        break;
                    case 12:
                        if ((candType = classifyBombWithTwoPairs(handsTmp)) > 0) {
                            System.out.println("开放121212121212121");
                        }
                        candType = classifyBombWithTwoPairs(handsTmp);
                        break;
                    case 13:
                        if ((candType = classifyBombWithTwoSingles(handsTmp)) > 0) {
                            System.out.println("4个炸弹带2个单牌");
                        }
                        candType = classifyBombWithTwoSingles(handsTmp);
                        break;
                    // Inline check for two triples plus a pair among the rest, encoded as type 10
                    // at the higher triple's point with no length field.
                    case 14: {
                        long pairTmp = handsTmp;

                        long firstTriple, secondTriple;
                        candType = -1;
                        if ((firstTriple = findGroup(3, 1, pairTmp)) == -1) {
                            break;
                        }
                        if ((secondTriple = findGroup(3, 1, pairTmp - firstTriple)) == -1) {
                            break;
                        }
                        pairTmp -= firstTriple + secondTriple;
                        pairTmp = compress(pairTmp);

                        long pair;
                        if (!((pair = findGroup(2, 1, pairTmp)) == -1)) {
                            candType = encodeType(secondTriple, 10);
                        }
                        break;
                    }
                    default:
                        candType = 1;
                        break;
                }
                if (candType != -1) {
                    return candType;
                }
            }
        }
        return -1;
    }

    /**
     * Accepts a bomb whose remaining cards hold no pair, encoded as type 12; the remaining cards
     * are not counted here, and classify only reaches this check with 6 cards.
     */
    private int classifyBombWithTwoSingles(long cards) {
        long bomb = 0;
        if ((bomb = findGroup(4, 1, cards)) == -1) {
            return -1;
        }
        long pair = 0;
        if ((pair = findGroup(2, 1, compress(cards - bomb))) == -1) {
            return encodeType(bomb, 12);
        } else {
            return -1;
        }
    }

    /**
     * A triple plus one pair that uses every remaining card, ranked by the triple.
     */
    private int classifyTriplePair(long cards) {
        long triple = 0;
        if ((triple = findGroup(3, 1, cards)) == -1) {
            return -1;
        }
        long rest = compress(cards - triple);
        long pair = 0;
        if ((pair = findGroup(2, 1, rest)) == -1) {
            return -1;
        }
        if (rest - pair == 0) {
            return encodeType(triple, 5);
        } else {
            return -1;
        }
    }

    /**
     * Tries run lengths from 12 down to 5; the first run found must cover every card, otherwise
     * the set is rejected without trying shorter runs. The length goes into bits 8-11.
     */
    private int classifyStraight(long cards) {
        long straight = 0;
        for (int i = 12; i >= 5; i--) {
            if ((straight = findGroup(1, i, cards)) != -1) {
                if ((cards - straight) == 0) {
                    return encodeType(straight, 6) | i << 8;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Runs of 10 down to 3 pairs, with the same all-cards rule and length field.
     */
    private int classifyPairStraight(long cards) {
        long straight = 0;
        for (int i = 10; i >= 3; i--) {
            if ((straight = findGroup(2, i, cards)) != -1) {
                if ((cards - straight) == 0) {
                    return encodeType(straight, 7) | i << 8;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Runs of 6 down to 2 triples, with the same all-cards rule and length field.
     */
    private int classifyTripleStraight(long cards) {
        long straight = 0;
        for (int i = 6; i >= 2; i--) {
            if ((straight = findGroup(3, i, cards)) != -1) {
                if ((cards - straight) == 0) {
                    return encodeType(straight, 8) | i << 8;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Two triples of any ranks, adjacent or not, with no pair among the rest; encoded as type 9 at
     * the higher triple's point, since findGroup finds the lower triple first.
     */
    private int classifyTwoTriples(long cards) {
        long firstTriple, secondTriple;
        if ((firstTriple = findGroup(3, 1, cards)) == -1) {
            return -1;
        }
        if ((secondTriple = findGroup(3, 1, cards - firstTriple)) == -1) {
            return -1;
        }
        long rest = cards - firstTriple - secondTriple;
        rest = compress(rest);
        if ((findGroup(2, 1, rest)) == -1) {
            return encodeType(secondTriple, 9);
        } else {
            return -1;
        }
    }

    /**
     * Takes the longest run of triples, from 6 down to 1, then peels one pair per triple from the
     * compressed rest. It succeeds only if those pairs use up every remaining card; the loop
     * subtracts each pair before looking for the next, and the final check subtracts the last one.
     */
    private int classifyTripleStraightWithPairs(long cards) {
        long triple;
        for (int i = 6; i >= 1; i--) {
            if ((triple = findGroup(3, i, cards)) != -1) {
                if ((cards - triple) != 0) {
                    long pair = triple;
                    for (int j = i; j >= 1; j--) {
                        cards = compress(cards - pair);
                        if ((pair = findGroup(2, 1, cards)) != -1) {
                            continue;
                        } else {
                            return -1;
                        }
                    }
                    if ((cards - pair) == 0) {
                        return encodeType(triple, 10) | i << 8;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * A bomb plus exactly one pair and nothing else, encoded as type 11.
     */
    private int classifyBombWithPair(long cards) {
        long bomb = 0;
        if ((bomb = findGroup(4, 1, cards)) == -1) {
            return -1;
        }
        long rest = compress(cards - bomb);
        long pair = 0;
        if ((pair = findGroup(2, 1, rest)) == -1) {
            return -1;
        }
        if ((rest - pair) == 0) {
            return encodeType(bomb, 11);
        } else {
            return -1;
        }
    }

    /**
     * A bomb plus two pairs that use every remaining card, encoded as type 12, the same code as a
     * bomb with two singles.
     */
    private int classifyBombWithTwoPairs(long cards) {
        long bomb;
        if ((bomb = findGroup(4, 1, cards)) != -1) {
            if ((cards - bomb) != 0) {
                long pair = bomb;
                for (byte i = 0; i < 2; i++) {
                    cards = compress(cards - pair);
                    if ((pair = findGroup(2, 1, cards)) != -1) {
                        continue;
                    } else {
                        return -1;
                    }
                }
                if ((cards - pair) == 0) {
                    return encodeType(bomb, 12);
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The point field is the lowest low card's nibble plus one (1-13). With no low card, the small
     * joker gives 14 and the big joker 15, and an empty mask gives -1. Example: a triple at bits
     * 20-22 (nibble 5) with type 3 encodes (6 << 4) | 3 = 99.
     */
    private static int encodeType(long mask, int type) {
        for (byte i = 0; i < 52; i++) {
            if (((mask >> i) & 1) > 0) {
                return ((i / 4) + 1) << 4 | type;
            }
        }
        if (((mask >> 52) & 1) > 0) // 判断52位的王
        {
            return (14 << 4) | type;
        } else if (((mask >> 53) & 1) > 0) {
            return (15 << 4) | type;// 判断53位的王
        }
        return -1;
    }

    /**
     * Returns the lowest window of count adjacent rank nibbles that each contain the low times
     * bits, or -1; on compressed masks that means at least times cards per rank. Single groups
     * slide over 14 nibbles, reaching joker nibble 13, while runs slide 13 - count positions, so
     * their top nibble is 11. Example: times 2, count 3 builds 0x333 and tests nibbles 0-2 up to
     * 9-11.
     */
    private static long findGroup(int times, int count, long cards) {
        long mask = 0;
        byte rankBits = 0;
        for (byte i = 0; i < times; i++) {
            rankBits <<= 1;
            rankBits |= 1;// times张即低位times个1
        }
        for (byte i = 0; i < count; i++) {
            mask = mask << 4;
            mask = mask | rankBits; // 连续count个点数
        }
        byte run;
        if (count == 1) {
            run = 14;
        } else {
            run = (byte) (13 - count);
        }
        for (byte i = 0; i < run; i++) {
            if ((mask & cards) == mask) {
                return mask;
            }
            mask <<= 4;
        }
        return -1;
    }

    /**
     * Returns the lowest card of hands[t] at or above rank's first bit, or -1; rank 2 covers the
     * whole hand.
     */
    private long findLowestCard(byte t, int rank) {
        rank = (rank < 16 ? (rank - 2) << 2 : rank + 37);// 每个点数占4位，小王第52位，大王第53位
        for (int i = rank; i < NUM_CARDS_LOW_BIT + NUM_JOKER; i++) // 遍历每一牌
        {
            if (((hands[t] >> i) & 1) > 0) {
                return 1L << i;
            }
        }
        return -1;
    }

    /**
     * Scans down from bit 54 to rank's first bit using the same mapping as findLowestCard, and
     * returns -1 when no card qualifies.
     */
    private long findHighestCard(byte t, int rank) {
        rank = (rank < 16 ? (rank - 2) << 2 : rank + 37);// 每个点数占4位，小王第52位，大王第53位
        for (int i = NUM_CARDS_LOW_BIT + NUM_JOKER; i >= rank; i--) {
            if (((hands[t] >> i) & 1) > 0) {
                return 1L << i;
            }
        }
        return -1;
    }

    /**
     * Returns the two lowest suit bits of the lowest pair strictly above rank's nibble, taken from
     * the whole hand, so triples and bombs can be split.
     */
    private long findPair(byte t, int rank) {
        long compressed = compress(hands[t]);

        long cards = hands[t];
        long part = 0;
        long toBeat = 0;
        // Rank 2 leaves toBeat at 0, so any pair beats it.
        if (rank > 2) {
            toBeat = (long) 3 << ((rank - 3) << 2);
        }
        while ((part = findGroup(2, 1, compressed)) > -1) {
            if (part > toBeat) {
                long pairMask = 0;
                // Stops below bit 52: a joker pair found in nibble 13 matches no i here and is
                // removed by the subtraction, so jokers never form a pair in this method.
                for (int i = 0; i < NUM_CARDS_LOW_BIT; i += 4) {
                    if (((part >> i) & 1) > 0) {
                        // 该4位编码有对子
                        int actualCount = 0;
                        for (int j = i; j < i + 4; j++) {
                            if ((cards >> j & 1) > 0) {
                                actualCount++;
                                pairMask |= 1L << j;
                                if (actualCount == 2) {
                                    if (i == NUM_CARDS_LOW_BIT) {
                                        multiplier <<= 1;
                                    }
                                    return pairMask;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            compressed = compress(compressed - part);
        }
        return -1;
    }

    /**
     * Same scheme as findPair with the compressed triple pattern 7, returning the three lowest
     * suit bits of the lowest qualifying nibble.
     */
    private long findTriple(byte t, int rank) {
        long compressed = compress(hands[t]);

        long cards = hands[t];
        long part = 0;
        long toBeat = 0;
        if (rank > 2) {
            toBeat = (long) 7 << ((rank - 3) << 2);
        }
        while ((part = findGroup(3, 1, compressed)) > -1) {
            if (part > toBeat) {
                long tripleMask = 0;
                for (int i = 0; i < NUM_CARDS_LOW_BIT; i += 4) {
                    if (((part >> i) & 1) > 0) {
                        long actualCount = 0;
                        for (int j = i; j < i + 4; j++) {
                            if ((cards >> j & 1) > 0) {
                                actualCount++;
                                tripleMask |= 1L << j;
                                if (actualCount == 3) {
                                    return tripleMask;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // A four-card nibble (15) minus 7 leaves 8, which compress turns into 1, so each
            // nibble yields at most one triple.
            compressed = compress(compressed - part);
        }
        return -1;
    }

    // 三带一：最小的三张带最小的一张
    private long findTripleWithSingle(byte t, int rank) {
        long threeMask = 0;
        if ((threeMask = findTriple(t, rank)) == -1) {
            return -1;
        }

        // The attached card may be any remaining card, including the fourth card of the triple's
        // rank or a joker, since the scan covers bits 0-53.
        long surplus = hands[t] - threeMask;
        for (int j = 0; j < NUM_CARDS_LOW_BIT + NUM_JOKER; j++) {
            if (((surplus >> j) & 1) > 0) {
                threeMask += 1L << j;
                return threeMask;
            }
        }
        return -1;
    }

    // 三带一对：最小的三张带最小的一对
    private long findTripleWithPair(byte t, int rank) {
        long threeMask = 0;
        if ((threeMask = findTriple(t, rank)) == -1) {
            return threeMask;
        }
        long pMask = 0;
        // 这里找带的牌
        long z = 0;

        z = hands[t] - threeMask;

        long y = -1;
        // Finds the lowest pair among the remaining cards by compressed nibble, then adds that
        // nibble's two lowest suit bits from z; the scan runs up to bit 52, so both jokers can be
        // attached when no lower pair exists.
        pMask = findGroup(2, 1, compress(z));
        if (pMask > 0) {
            long pairMask = 0;
            for (int i = 0; i < (NUM_CARDS_LOW_BIT + NUM_JOKER); i += 4) {
                if (((pMask >> i) & 1) > 0) {
                    // 该4位编码有对子
                    int actualCount = 0;
                    for (int j = i; j < i + 4; j++) {
                        if ((z >> j & 1) > 0) {
                            actualCount++;
                            pairMask |= 1L << j;
                            if (actualCount == 2) {
                                y = pairMask;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        if (y == -1) {
            return y;
        }
        threeMask += y;
        return threeMask;
    }

    /**
     * The lowest bomb above rank plus the lowest pair of the remaining cards, built the same way
     * as findTripleWithPair.
     */
    private long findBombWithPair(byte t, int rank) {
        long bombMask = 0;
        if ((bombMask = findBomb(t, rank)) == -1) {
            return bombMask;
        }
        long pMask = 0;
        // 这里找带的牌
        long z = 0;

        z = hands[t] - bombMask;

        long y = -1;
        pMask = findGroup(2, 1, compress(z));
        if (pMask > 0) {
            long pairMask = 0;
            for (int i = 0; i < (NUM_CARDS_LOW_BIT + NUM_JOKER); i += 4) {
                if (((pMask >> i) & 1) > 0) {
                    // 该4位编码有对子
                    int actualCount = 0;
                    for (int j = i; j < i + 4; j++) {
                        if ((z >> j & 1) > 0) {
                            actualCount++;
                            pairMask |= 1L << j;
                            if (actualCount == 2) {
                                y = pairMask;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        if (y == -1) {
            return y;
        }
        bombMask += y;
        return bombMask;
    }

    /**
     * Adds the first two rank nibbles (0-12) of the remainder that hold exactly one card; ranks
     * with two or more cards and the jokers are never split off.
     */
    private long findBombWithTwoSingles(byte t, int rank) {
        long bombMask = 0;
        if ((bombMask = findBomb(t, rank)) == -1) {
            return bombMask;
        }
        long surplus = (hands[t] - bombMask);
        byte isExistCount = 0;
        for (byte type = 0; type < 13; type++) {
            byte singleType;
            singleType = (byte) ((surplus >> (type << 2)) & 15);
            if (singleType == 1 || singleType == 2 || singleType == 4 || singleType == 8) {
                isExistCount++;
                bombMask += (long) singleType << (type << 2);
                if (isExistCount == 2) {
                    return bombMask;
                }
            }
        }
        return -1;
    }

    /**
     * Returns all four suit bits, 15L << i, of the lowest rank holding four cards strictly above
     * rank's nibble; toBeat is 15 at that nibble.
     */
    private long findBomb(byte t, int rank) {
        long mask = compress(hands[t]);

        long toBeat = 0;
        if (rank > 2) {
            toBeat = (long) (15) << ((rank - 3) << 2);
        }
        long groupMask = 0; // 组里面最小的4张的4位编码
        // findGroup may test nibble 13, but only bits 52 and 53 can be set there, so a four-card
        // group never matches it.
        while ((groupMask = findGroup(4, 1, mask)) > -1) {
            if (groupMask > toBeat) {
                long bombMask = 0;
                for (int i = 0; i < (NUM_CARDS_LOW_BIT + NUM_JOKER); i += 4) {
                    if (((groupMask >> i) & 1) > 0) {
                        // 该4位编码为炸弹
                        bombMask |= 15L << i;
                        return bombMask;
                    }
                }
            }
            mask -= groupMask;
            mask = compress(mask);
        }
        return -1;
    }

    /**
     * Succeeds only when hands[t] holds both joker bits, and doubles multiplier before returning
     * them.
     */
    private long findJokerBomb(byte t) {
        if (((hands[t] >> (Doudizhu.NUM_CARDS_LOW_BIT)) & 3) == 3) {
            multiplier <<= 1;
            return 3L << (Doudizhu.NUM_CARDS_LOW_BIT);
        }
        return -1;
    }

    /**
     * Returns the lowest run of length consecutive ranks that starts above rank's nibble, taking
     * the lowest suit of each rank. toBeat is the same-length run starting at the played
     * straight's first nibble, and a run starting higher is numerically larger. Example: rank 5,
     * length 5 sets nibbles 2-6 in toBeat, and a run at nibbles 3-7 exceeds it.
     */
    private long findSingleStraight(byte t, int rank, int length) {
        long cards = compress(hands[t]);

        long toBeat = 0;
        if (rank > 2) {
            for (int i = 0; i < length; i++) {
                toBeat |= 1L << ((rank - 3 + i) << 2);
            }
        }
        long group;
        while ((group = findGroup(1, length, cards)) > -1) {
            if (group > toBeat) {
                byte count = 0;
                long mask = 0;
                for (int i = 0; i < 48; i += 4) {
                    if (((group >> i) & 1) > 0) {
                        for (int j = i; j < i + 4; j++) {
                            if (((hands[t] >> j) & 1) > 0) {
                                mask |= 1L << j;
                                break;
                            }
                        }
                        if (++count == length) {
                            return mask;
                        }
                    }
                }
            }
            // 去掉该组最低的点数后继续找
            for (int i = 0; i < 54; i++) {
                if (((group >> i) & 1) > 0) {
                    // Clearing the bottom rank of a failed run lets findGroup move to the next
                    // window; the loop ends when no run of this length remains.
                    cards &= ~(15L << i);
                    break;
                }
            }
            cards = compress(cards);
        }
        return -1;
    }

    /**
     * Same search over runs of pairs, taking the two lowest suits of each rank; toBeat uses
     * pattern 3 per nibble.
     */
    private long findPairStraight(byte t, int rank, int length) {
        long cards = compress(hands[t]);

        long toBeat = 0;
        if (rank > 2) {
            for (int i = 0; i < length; i++) {
                toBeat |= 3L << ((rank - 3 + i) << 2);
            }
        }
        long group;
        while ((group = findGroup(2, length, cards)) > -1) {
            if (group > toBeat) {
                byte count = 0;
                long mask = 0;
                for (int i = 0; i < 48; i += 4) {
                    if (((group >> i) & 1) > 0) {
                        byte cardCount = 0;
                        for (int j = i; j < i + 4; j++) {
                            if (((hands[t] >> j) & 1) > 0) {
                                cardCount++;
                                mask |= 1L << j;
                                if (cardCount == 2) {
                                    break;
                                }
                            }
                        }
                        if (++count == length) {
                            return mask;
                        }
                    }
                }
            }
            // 去掉该组最低的点数后继续找
            for (int i = 0; i < 54; i++) {
                if (((group >> i) & 1) > 0) {
                    cards &= ~(15L << i);
                    break;
                }
            }
            cards = compress(cards);
        }
        return -1;
    }

    /**
     * Same search over runs of triples, taking the three lowest suits of each rank; toBeat uses
     * pattern 7 per nibble.
     */
    private long findTripleStraight(byte t, int rank, int length) {
        long cards = compress(hands[t]);

        long toBeat = 0;
        if (rank > 2) {
            for (int i = 0; i < length; i++) {
                toBeat |= 7L << ((rank - 3 + i) << 2);
            }
        }
        long group;
        while ((group = findGroup(3, length, cards)) > -1) {
            if (group > toBeat) {
                byte count = 0;
                long mask = 0;
                for (int i = 0; i < 48; i += 4) {
                    if (((group >> i) & 1) > 0) {
                        byte cardCount = 0;
                        for (int j = i; j < i + 4; j++) {
                            if (((hands[t] >> j) & 1) > 0) {
                                cardCount++;
                                mask |= 1L << j;
                                if (cardCount == 3) {
                                    break;
                                }
                            }
                        }
                        if (++count == length) {
                            return mask;
                        }
                    }
                }
            }
            // 去掉该组最低的点数后继续找
            for (int i = 0; i < 54; i++) {
                if (((group >> i) & 1) > 0) {
                    cards &= ~(15L << i);
                    break;
                }
            }
            cards = compress(cards);
        }
        return -1;
    }

    /**
     * Takes the lowest two-triple run above rank, whatever length says, and adds the first two
     * remaining rank nibbles (0-12) that hold exactly one card; returns -1 if either part is
     * missing.
     */
    private long findTripleStraightWithSingles(byte t, int rank, int length) {
        long triples;
        if ((triples = findTripleStraight(t, rank, 2)) == -1) {
            return -1;
        }
        long rest = hands[t] - triples;
        byte count = 0;
        for (byte i = 0; i < 13; i++) {
            byte singleType = (byte) (rest >> (i << 2) & 0x0F);
            if (singleType == 1 || singleType == 2 || singleType == 4 || singleType == 8) {
                count++;
                triples += (long) singleType << (i << 2);
                if (count == 2) {
                    return triples;
                }
            }
        }
        return -1;
    }

    /**
     * Takes a two-triple run, whatever length says, and adds the whole first remaining rank nibble
     * that holds exactly two cards, or returns -1.
     */
    private long findTripleStraightWithPairs(byte t, int rank, int length) {
        long triples;
        if ((triples = findTripleStraight(t, rank, 2)) == -1) {
            return -1;
        }
        long rest = hands[t] - triples;
        for (byte i = 0; i < 13; i++) {
            byte doubleType = (byte) (rest >> (i << 2) & 0x0F);
            if (doubleType == 3 || doubleType == 5 || doubleType == 6 || doubleType == 9 || doubleType == 10 || doubleType == 12) {
                return triples + ((long) doubleType << (i << 2));
            }
        }
        return -1;
    }

    // 把每个点数4位中的牌整理为从低位起连续的1，保留张数
    private static long compress(long hands) {
        // Only nibbles 0-12 are rewritten, so the joker bits 52-53 pass through unchanged.
        // Example: nibble 0b1010 (two cards) becomes 0b0011 and 0b1011 becomes 0b0111, so a
        // compressed value of 3 means exactly two cards.
        for (byte i = 0; i < 13; i++) {
            long data1 = 0;
            int countByte = 0;
            countByte = (int) ((hands >> (i << 2)) & 0x0F);
            switch (countByte) {
                case 1:
                case 2:
                case 4:
                case 8:
                    data1 = 1;
                    break;
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                case 12:
                    data1 = 3;
                    break;
                case 7:
                case 11:
                case 13:
                case 14:
                    data1 = 7;
                    break;
                case 15:
                    data1 = 15;
                    break;
            }
            hands &= ~(0x0FL << (i << 2));
            hands |= data1 << (i << 2);
        }
        return hands;
    }

    /**
     * Shifts codes left over empty (zero) slots within player 0's first cardCounts[0] entries,
     * keeping their order. It returns as soon as a gap has no later non-empty code, since
     * everything after it is empty.
     */
    public final void compactCardCodes() {
        for (int i = 0; i < cardCounts[0]; i++) {
            if (cardCodes[i] == 0) {
                for (int j = i + 1; j < cardCounts[0]; j++) {
                    if (cardCodes[j] != 0) {
                        cardCodes[i] = cardCodes[j];
                        cardCodes[j] = 0;
                        break;
                    }
                    if (j == cardCounts[0] - 1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when neither computer player has a combo on the table, the case in which canBeat lets
     * player 0 play any valid shape.
     */
    public final boolean othersPassed() {
        if (combos[2] == 0 && combos[1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether combos[0] is a legal play. Against the last non-empty computer combo, it
     * accepts a higher four-of-a-kind, a joker bomb, a bomb over a non-bomb, or the same type and
     * length with a higher point. With nothing to answer, any shape classify accepts is legal.
     * Accepted bombs double multiplier here.
     */
    public final boolean canBeat() {
        if (combos[2] != 0 || combos[1] != 0) {
            // Player 2 moves just before player 0, so its play takes precedence over player 1's.
            long lastCombo = combos[2];
            if (lastCombo == 0) {
                lastCombo = combos[1];
            }
            long lastType = classify(lastCombo);
            long currentType = classify(combos[0]);

            long currentHands = compress(combos[0]);
            byte currentHandsCount = countBits(currentHands);

            long lastComboL = compress(lastCombo);
            byte lastComboLCount = countBits(lastComboL);

            byte currentRank = 0;
            byte lastRank = 0;
            byte currentRankCount = 0;
            byte lastRankCount = 0;

            // Two bombs are ordered here by rank nibble: the first set bit's i / 4 gives the rank,
            // and a set counts as a bomb when all four bits share it.
            if (currentHandsCount == 4 && lastComboLCount == 4) {
                // 判断是否为四张同点的炸弹
                for (int i = 0; i < 54; i++) {
                    if (((lastCombo >> i) & 1) > 0) {
                        if (lastRankCount == 0) {
                            lastRank = (byte) (i / 4);
                        }
                        if (i / 4 == lastRank) {
                            lastRankCount++;
                        }
                    }

                    if (((combos[0] >> i) & 1) > 0) {
                        if (currentRankCount == 0) {
                            currentRank = (byte) (i / 4);
                        }
                        if (i / 4 == currentRank) {
                            currentRankCount++;
                        }
                    }

                }

                if ((lastRankCount == 4) && (currentRankCount == 4)) {
                    if (currentRank > lastRank) {
                        multiplier <<= 1;
                        return true;
                    }
                }
            }

            // 大小王炸弹
            if ((currentType & 0x0f) == 14) {
                System.out.println("双王的炸弹");
                multiplier <<= 1;
                return true;
            }

            // Nothing beats a joker bomb.
            if ((lastType & 0x0f) == 14) {
                return false;
            }

            // 炸弹
            if ((currentType & 0x0f) == 13) {

                // A bomb beats any play that is not itself a bomb or joker bomb.
                if (!((lastType & 0x0f) >= 13)) {

                    multiplier <<= 1;
                    System.out.println("炸弹");
                    return true;
                }
                if ((((currentType & 0x0f) >> 4) & 0x0f) > (((lastType & 0x0f) >> 4) & 0x0f)) {
                    multiplier <<= 1;
                    return true;
                } else {
                    return false;
                }
            }

            // 普通游戏规则
            if (((lastType & 0x0f) == (currentType & 0x0f))) {
                // Bits 8-11 must match, so straights answer only straights of the same length, and
                // the point field then decides. Example: a pair at nibble 4 (point 5) beats a pair
                // at nibble 2 (point 3).
                if (((currentType >> 8) & 0x0f) == ((lastType >> 8) & 0x0f) && (((currentType >> 4) & 0x0f) > ((lastType >> 4) & 0x0f))) {
                    return true;
                }
            }
            return false;
        }
        // Free lead: any shape with a positive type is legal, while an empty selection or an
        // unrecognised set classifies as -1 and is refused.
        int type = classify(combos[0]);
        if (type > 0) {
            if (type == 14 || (type & 0x0f) == 13) {
                multiplier <<= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Counts bits 0-53, the card bits; on a compressed mask this still equals the number of cards.
     */
    private static byte countBits(long data) {
        byte count = 0;
        for (byte i = 0; i < 54; i++) {
            if (((data >> i) & 1) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the selection mark (bit 7) from a card code, keeping its rank and suit.
     */
    public static byte clearHighBit(byte data) {
        data &= 0x7F;
        return data;
    }

    /**
     * Sets bit 7, marking the code as selected for decodeCardCodes and hasHighBitCard; as a byte
     * the result is negative.
     */
    public static byte setHighBit(byte data) {
        data |= (1 << 7);
        return data;
    }

    /**
     * Saves cardCodes into lastCardCodes and empties cardCodes, then builds order as a permutation
     * of slots 0-19: indices whose bit is set in a random int come first and the rest follow, each
     * group ascending. Example: with only bits 1 and 4 set among bits 0-19, order starts 1, 4, 0,
     * 2, 3, 5.
     */
    public final void shuffleCards() {
        for (byte i = 0; i < NUM_CARDS_IN_HAND_FINAL; i++) {
            lastCardCodes[i] = cardCodes[i];
            cardCodes[i] = 0;
        }

        int mask = DoudizhuCanvas.nextRandom();
        int index = 0;
        for (byte i = 0; i < NUM_CARDS_IN_HAND_FINAL; i++) {
            if ((mask >> i & 1) > 0) {
                order[index++] = i;
            }
        }

        // The complement selects exactly the indices the first loop skipped, so index ends at 20
        // with no slot repeated.
        mask = ~mask;

        for (byte i = 0; i < NUM_CARDS_IN_HAND_FINAL; i++) {
            if ((mask >> i & 1) > 0) {
                order[index++] = i;
            }
        }
    }

    /**
     * Empty slots are 0, which decodeCardCodes skips and compactCardCodes fills.
     */
    private void clearCardCodes() {
        for (int i = 0; i < NUM_CARDS_IN_HAND_FINAL; i++) {
            cardCodes[i] = 0;
        }
    }

    /**
     * Adds the three deck cards to the leader's hand; deck bits are disjoint from every dealt
     * hand, so the addition acts as OR. For player 0 it also rebuilds cardCodes, which drops any
     * selection marks. leader must already be 0-2, because -1 as an array index throws.
     */
    public final void giveDeckToLeader() {
        hands[leader] += deck;
        if (leader == 0) {
            clearCardCodes();
            fillCardCodes();
            cardCounts[0] = 20;
        } else {
            cardCounts[leader] = 20;
        }

    }

    /**
     * True when any slot holds a code with bit 7 set, meaning player 0 has selected at least one
     * card.
     */
    public final boolean hasHighBitCard() {
        for (int i = NUM_CARDS_IN_HAND_FINAL - 1; i >= 0; i--) {
            if (cardCodes[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins two nextRandom values into 64 bits; masking the low value with 0xFFFFFFFFL stops its
     * sign extension from filling the high half with ones.
     */
    private static long randomMask() {
        return ((long) DoudizhuCanvas.nextRandom() << 32)
            | (DoudizhuCanvas.nextRandom() & 0xFFFFFFFFL);
    }

    /**
     * Bits 0-2 of a card code: suit 0-3, or 4 and 5 for the small and big joker as fillCardCodes
     * writes them.
     */
    public static int getSuit(byte code) {
        return code & 7;
    }

    /**
     * Bits 3-6 of a card code: rank nibble plus one, or 14 and 15 for the jokers; the mask drops
     * bit 7 and any sign extension.
     */
    public static int getRank(byte code) {
        return code >> 3 & 15;
    }

    /**
     * Picks the highest bid in bidding order starting from round; the strict comparison gives ties
     * to the earlier bidder, and if every weight is 0, leader keeps its current value. Example:
     * round 1 with weights {2, 3, 3} checks player 1 first, and player 1 keeps the tie with player
     * 2.
     */
    public final void chooseLeader() {
        byte maxWeight = 0;
        for (byte i = 0; i < NUM_PLAYERS; i++) {
            if (maxWeight < weights[(round + i) % 3]) {
                maxWeight = weights[(round + i) % 3];
                leader = (byte) ((round + i) % 3);
            }
        }
    }

    /**
     * Sets the bids of players 1 and 2 from DoudizhuCanvas.randomBetween(1, 3); player 0's bid is
     * left untouched.
     */
    public final void rollWeights() {
        for (byte i = 1; i < NUM_PLAYERS; i++) {
            weights[i] = (byte) DoudizhuCanvas.randomBetween(1, 3);
        }
    }

    /**
     * Settles the game: the leader gains or loses twice its bid times multiplier, and each other
     * player gets the opposite single share, so the deltas sum to zero. Example: bid 3 with one
     * bomb (multiplier 2) and a leader win gives the leader +12 and the others -6 each. totalScore
     * then adds pointValue times player 0's delta.
     */
    public final void updateScores(byte winner) {
        if (leader == -1) {
            return;
        }

        if (leader == 0) {
            // pointValue scales with the gap between GameScreen.getLevelExp() and the player's
            // chips: integer division by 300 when player 0 leads and wins, by 600 otherwise, then
            // raised to 1 if not positive. Example: a gap of 1200 gives 4 or 2.
            pointValue = (GameScreen.getLevelExp() - GameScreen.player.chips) / 50 / 6;
            if (winner != 0) {
                // 你输了。
                pointValue = (GameScreen.getLevelExp() - GameScreen.player.chips) / 100 / 6;
            }
        } else {
            if (leader != 0) {
                pointValue = (GameScreen.getLevelExp() - GameScreen.player.chips) / 100 / 6;
            }
        }

        if (pointValue <= 0) {
            pointValue = 1;
        }
        if (winner == leader) {
            for (byte i = 0; i < NUM_PLAYERS; i++) {
                if (i == leader) {
                    scores[i] += 2 * weights[leader] * multiplier;
                    deltas[i] = 2 * weights[leader] * multiplier;
                } else {
                    scores[i] -= weights[leader] * multiplier;
                    deltas[i] = -weights[leader] * multiplier;
                }
            }
        } else {

            for (byte i = 0; i < NUM_PLAYERS; i++) {
                if (i == leader) {
                    scores[i] -= 2 * weights[leader] * multiplier;
                    deltas[i] = -2 * weights[leader] * multiplier;
                } else {
                    scores[i] += weights[leader] * multiplier;
                    deltas[i] = weights[leader] * multiplier;
                }
            }
        }
        totalScore += pointValue * deltas[0];
    }
}
