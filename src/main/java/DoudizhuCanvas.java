/*
 * Runs a three-seat landlord card game screen as a state machine held in state. setState only
 * records pendingState, and applyPendingState commits it and runs setup for the new state.
 * keyPressed advances each state (dealing one card per call, bidding, turns by seat, pass
 * confirmation, menu, help and results), tick rotates the hint text in message, and paint draws
 * the committed state. Rules and card data live in the shared Doudizhu object, read here through
 * its bitmask fields hands, combos and deck and through the 20-slot cardCodes array, whose
 * negative entries mark selected cards. Layout values are static and fixed by the constructor from
 * the screen size, and releaseResources drops the images and the game.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas for the Doudizhu card game.
public final class DoudizhuCanvas extends GameCanvas {
	/**
	 * Row 0 is assigned the portraits array itself by the constructor, rows 1 and 2 get split
	 * frames, and row 3 is left null.
	 */
	private Image[][] portraitFrames = new Image[4][9]; // 座位头像帧 [座位][帧]

	/**
	 * Both are chosen from the screen size in the constructor; cardStyle picks the row of seatX
	 * and seatY used for every seat position.
	 */
	private static int cardStyle, cardWidth; // 布局样式，牌间距

	/**
	 * Counts calls within a state: revealed slots in state 12, delay calls in states 14 and 15;
	 * keyPressed resets it on most state changes.
	 */
	private int stepCounter; // 步骤计数器

	private Doudizhu game; // 游戏逻辑对象

	/**
	 * Seat 0 is the local player; nextTurn cycles it 0, 1, 2, 0.
	 */
	private byte currentSeat; // 当前出牌座位

	/**
	 * Set by keyPressed and consumed by tick, which shows the matching warning for 20 calls and
	 * then clears the flag.
	 */
	private boolean invalidSel, invalidPass; // 无效出牌/无效过牌标志

	/**
	 * Not bounded in keyPressed; paint wraps it into the range 0 to cardCounts[0] - 1.
	 */
	private int cardIndex; // 手牌光标位置

	private String message; // 状态栏文字

	private static Font font;

	/**
	 * Starts at -1, which matches no paint case, so nothing is drawn until a pending state is
	 * committed.
	 */
	private int state; // 当前状态
	private int pendingState; // 待切换状态

	/**
	 * Each hint message stays for 20 tick calls before hintStep advances.
	 */
	private int hintTimer; // 提示倒计时
	private int hintStep; // 提示步骤

	private long tick; // 帧计数
	private int menuSelection;
	private int returnState; // 返回状态
	private static Random cardRandom; // 随机数生成器

	private Graphics graphics; // 图形上下文

	private DigitSprite cardSheet; // 牌图片Sheet
	private DigitSprite numberSheet; // 数字Sheet
	private DigitSprite arrowSheet; // 箭头Sheet

	/**
	 * Used as the arrow sprite pair index, not a seat: setHighlight receives 0 for a pass and 1 to
	 * 4 after a turn.
	 */
	private int highlightSeat; // 高亮序号
	private int highlightTimer; // 高亮倒计时器

	private int bottomBarY; // 底栏Y坐标
	private int bottomBarHeight; // 底栏高度
	private boolean showingScore; // 是否显示得分画面
	private ResourceArchive pak; // 资源包

	private String[] menuItems; // 菜单项数组
	private static int layoutWidth; // 屏幕宽度
	private static int layoutHeight; // 屏幕高度（按布局取整）

	private Image arrowRight; // 右箭头图片
	private Image cardBack; // 牌背面图片
	private Image cursor; // 光标图片

	private Image[] portraits; // 座位头像图片
	private String[] helpLines; // 帮助文本行数组
	private int helpPage;
	private int helpPageCount;
	private int linesPerPage;
	private int helpLineCount;
	private int roundPhase = 0; // 结算页：0 本轮，1 总分

	private int bidXStart; // 叫分框X起始
	private int bidY; // 叫分框Y坐标
	/**
	 * Values 0 to 3 stand for the boxes 1, 2, 3 points and pass, in that order.
	 */
	private int bidSelection = 0; // 当前叫分选择
	private int totalScore = 0;
	private int posiCount = 0; // 得分局数
	private int negaCount = 0; // 失分局数

	private static boolean debugMode;
	/**
	 * Stays 5 only when the layout height is 140 or less, pushing the hand 5 pixels lower.
	 */
	private int controlYOffset = 5; // 手牌Y偏移
	private int cursorLift = 0; // 光标上移量
	private int spare2 = 60;
	private boolean spare3 = false;
	private Image landlordMark; // 地主标记图片
	private int smallCardWidth = 14; // 小卡片宽度
	private int cardHeight = 25; // 卡片高度
	private int[] sparkleX; // 粒子X数组
	private int[] sparkleY; // 粒子Y数组
	private static int[][] seatX; // 座位X坐标
	private static int[][] seatY; // 座位Y坐标
	private long spare12 = 0L;
	private int bidLevel = 0;
	int gan = 0;

	static {
		String[] playerNames = { "老千手", "果  盘", "猪  头" };
		cardStyle = 0; // 默认样式
		cardWidth = 10; // 默认牌间距（像素）

		// Seeded from the clock, so each run deals and rolls differently.
		cardRandom = new Random(System.currentTimeMillis());

		debugMode = false;

		// Rows are indexed by cardStyle 0 to 4, columns by seat 0, 1, 2.
		seatX = new int[][] { { 49, 5, 93 }, { 72, 5, 139 }, { 104, 5, 203 }, { 160, 5, 310 }, { 49, 5, 93 } }; // 座位X坐标
		seatY = new int[][] { { 70, 5, 5 }, { 120, 25, 25 }, { 230, 30, 30 }, { 230, 30, 30 }, { 90, 5, 5 } }; // 座位Y坐标
	}

	/* 构造函数 */
	public DoudizhuCanvas() {
		// The reported height is snapped to a layout height: 144 becomes 208, 178 to 205 becomes
		// 204, 129 to 149 becomes 149, below 128 becomes 116 and 251 to 329 becomes 320; values
		// such as 128 or 160 pass through. The 144 check runs first, so its result 208 is not
		// touched by the later ranges.
		layoutWidth = GameCanvas.screenWidth;
		layoutHeight = GameCanvas.screenHeight;

		if (layoutHeight == 144) {
			layoutHeight = 208;
		}

		if ((layoutHeight >= 178) && (layoutHeight <= 205)) {
			layoutHeight = 204;
		}

		if ((layoutHeight > 128) && (layoutHeight < 150)) {
			layoutHeight = 149;
		}

		if (layoutHeight < 128) {
			layoutHeight = 116;
		}

		if ((layoutHeight > 250) && (layoutHeight < 330)) {
			layoutHeight = 320;
		}

		// On taller layouts the hand is not pushed down and the selection cursor is drawn 5 pixels
		// higher.
		if (layoutHeight > 140) {
			controlYOffset = 0;
			this.cursorLift = 5;
		}

		message = "";

		Font font = Font.getFont(0, 0, 8);

		DoudizhuCanvas.font = font;

		int fontHeight = font.getHeight();

		pendingState = -1;

		// Help lines are spaced at 1.1 font heights; for a font height of 12 the step is 13, so a
		// 208 layout gives 208 / 13 - 1 = 15 lines per page, leaving one line free.
		linesPerPage = ((layoutHeight / (fontHeight * 11 / 10)) - 1);

		pak = new ResourceArchive("/co_DDZ.pak");

		menuItems = new String[] { "继续游戏", "游戏说明", "退出游戏" };
		// The bottom bar sits 6 pixels above the screen bottom and is 4 pixels taller than the
		// font.
		bottomBarY = ((layoutHeight - font.getHeight()) - 6);
		bottomBarHeight = (font.getHeight() + 4);
		state = -1;

		// Width sets style and card spacing: 176 gives style 1 and 10, 240 gives 2 and 13, 320
		// gives 3 and 16, 128 gives 0 and 7, 208 gives 3 and 12. A height of 160 forces style 4
		// unless the width is 208, since that check runs later; 128x160 ends with style 4 and
		// spacing 7.
		if (layoutWidth == 176) {
			cardStyle = 1;
			cardWidth = 10;
		}

		if (layoutWidth == 240) {
			cardStyle = 2;
			cardWidth = 13;
		}

		if (layoutWidth == 320) {
			cardStyle = 3;
			cardWidth = 16;
		}

		if (layoutWidth == 128) {
			cardStyle = 0;
			cardWidth = 7;
		}

		if (layoutHeight == 160) {
			cardStyle = 4;
		}

		if (layoutWidth == 208) {
			cardStyle = 3;
			cardWidth = 12;
		}

		game = new Doudizhu();
		cardBack = pak.getImage("/cardBack.png");
		arrowRight = pak.getImage("/adr.png");
		numberSheet = new DigitSprite(pak.getImage("/num.png"), 7, 10);
		arrowSheet = new DigitSprite(pak.getImage("/brow.png"), 19, 19);

		// The 128-wide layout takes smaller 11x17 card cells from the shared GameScreen resources
		// instead of the pack.
		if (layoutWidth != 128) {
			cardSheet = new DigitSprite(pak.getImage("/card.png"), 14, 25);
		} else {
			cardSheet = new DigitSprite(GameScreen.resources.getImage("/card.png"), 11, 17);
		}

		cursor = pak.getImage("/adu.png");
		landlordMark = pak.getImage("/boss.png");

		// 加载座位头像并切分成帧
		portraits = new Image[3];

		// Starts at 1, so only seats 1 and 2 load a portrait; seat 0 is later drawn from
		// portraitFrames[0][1], which is portraits[1].
		for (int i = 1; i < portraits.length; i++) {
			portraits[i] = GameScreen.createImageSafe("/b" + i + "0.png");

			int imgWidth = portraits[i].getWidth();
			int imgHeight = portraits[i].getHeight();

			portraitFrames[i] = GameCanvas.splitImage(portraits[i], imgWidth, imgHeight);
		}

		portraitFrames[0] = portraits;

		font.getHeight();
	}

	/**
	 * Returns 1 when max is 1; otherwise the absolute random value modulo max plus 1, so
	 * randomBetween(1, 4) yields 1 to 4.
	 */
	public static int randomBetween(int min, int max) {
		if (1 == max) {
			return 1;
		}

		int rand = Math.abs(cardRandom.nextInt());

		return ((rand % (max - 1 + 1)) + 1);
	}

	public static int nextRandom() {
		return cardRandom.nextInt();
	}

	/**
	 * Updates the status text once per call; in states 13 and 14 the messages rotate, each shown
	 * for 20 calls.
	 */
	public final void tick() {
		tick += 1L;

		switch (state) {
		case 9:
			message = ("三家分数:" + Doudizhu.scores[0] + " " + Doudizhu.scores[1] + " " + Doudizhu.scores[2] + "下一轮..");

			break;

		case 12:
			message = "发牌中...";

			return;

		case 13:
			// With round 0 the bid prompt stays; otherwise step 1 announces seat 1's bid (only
			// when round is 1), step 2 seat 2's bid, and step 3 returns to the prompt and restarts
			// the cycle.
			if (game.round == 0) {
				message = "请选择分数";

				return;
			}

			if (hintTimer != 0) {
				hintTimer -= 1;
				break;
			}

			hintStep += 1;

			switch (hintStep) {
			case 1:
				if (game.round == 1) {
					message = ("下家给" + game.weights[1] + "分");

					// A bid of 3 ends bidding at once: that seat becomes leader and state 16
					// follows.
					if (game.weights[1] == 3) {
						setState(16);
						game.leader = 1;
					}
				}

				break;

			case 2:
				message = ("上家给" + game.weights[2] + "分");

				if (game.weights[2] == 3) {
					setState(16);
					game.leader = 2;
				}

				break;

			case 3:
				message = "请选择分数";

				hintStep = 0;

				break;
			}

			hintTimer = 20;

			break;

		case 14:
			// While another seat moves, the hint cycle is reset so the player's first hint is
			// always "your turn".
			if (currentSeat != 0) {
				message = "请稍候...";
				hintTimer = 0;
				hintStep = 0;

				return;
			}

			if (hintTimer != 0) {
				hintTimer -= 1;
				break;
			}

			// Warnings take priority over the cycle and reset hintStep, so the cycle restarts
			// after the warning's 20 calls.
			if (invalidSel) {
				message = "不能出此牌";
				hintTimer = 20;
				hintStep = 0;
				invalidSel = false;
				break;
			}

			if (invalidPass) {
				message = "现在不能pass";
				hintTimer = 20;
				hintStep = 0;
				invalidPass = false;

				break;
			}

			hintStep += 1;

			// With game.hasHighBitCard() true the cycle has six messages, including a cancel hint;
			// otherwise five, including a pass hint.
			if (game.hasHighBitCard()) {
				switch (hintStep) {
				case 1:
					message = "该你出牌了";

					break;

				case 2:
					message = "2键选择牌";

					break;

				case 3:
					message = "8键取消牌";

					break;

				case 4:
					message = "4/6键移动";

					break;

				case 5:
					message = "5键出牌";

					break;

				case 6:
					message = "左软键菜单";

					hintStep = 0;

					break;
				}
			} else {
				switch (hintStep) {
				case 1:
					message = "该你出牌了";

					break;

				case 2:
					message = "5键过牌";

					break;

				case 3:
					message = "2键选择牌";

					break;

				case 4:
					message = "4/6键移动";

					break;

				case 5:
					message = "左软键菜单";

					hintStep = 0;

					break;
				}
			}

			hintTimer = 20;

			break;

		case 15:
			message = ("三家给分:" + game.weights[0] + " " + game.weights[1] + " " + game.weights[2]);

			return;
		}
	}

	/**
	 * Commits a state stored by setState; -1 means nothing is pending. Hint counters reset so
	 * every state starts its message cycle fresh.
	 */
	public final void applyPendingState() {
		if (pendingState < 0) {
			return;
		}

		state = pendingState;
		pendingState = -1;
		hintTimer = 0;
		hintStep = 0;

		switch (state) {
		case 4:
			// Text is wrapped to the width minus 20 and the page count is rounded up: 40 lines at
			// 15 per page gives 2 pages plus 1 for the remainder, so 3.
			helpLines = GameScreen.wrapText(pak.getString("/help.txt"), layoutWidth - 20);
			helpLineCount = helpLines.length;
			helpPageCount = (helpLineCount / linesPerPage);

			if (helpLineCount % linesPerPage != 0) {
				helpPageCount += 1;
			}

			helpPage = 0;

			break;

		case 9:
			roundPhase = 0;

			break;

		case 19:
			menuSelection = 0;

			break;
		}
	}

	// 设置下一帧切换的状态
	private void setState(int nextState) {
		// The change is deferred; state keeps its old value until applyPendingState runs.
		pendingState = nextState;

		if (9 == nextState) {
			showingScore = false;
		}

		if (13 == nextState) {
			System.gc();
		}
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Several states advance on any key, treating each call as one timing step; only the help,
	 * play, bidding, pass, menu and result states look at the key value.
	 */
	public final void keyPressed(int keyCode) {
		int key = GameCanvas.mapKey(keyCode);

		switch (state) {
		// Four codes page forward and four page back, both clamped to the valid pages; code 7
		// drops the help text and returns to returnState.
		case 4:
			switch (key) {
			case 2:
			case 4:
			case 54:
			case 56:
				helpPage += 1;

				if (helpPage >= helpPageCount) {
					helpPage = (helpPageCount - 1);
				}

				break;

			case 1:
			case 3:
			case 50:
			case 52:
				helpPage -= 1;

				if (helpPage < 0) {
					helpPage = 0;
				}

				break;

			case 7:
				helpLines = null;

				setState(returnState);

				break;
			}

			return;

		case 7:
			// After the bottom cards go to the leader, play starts with the leader's seat.
			game.giveDeckToLeader();
			setState(14);

			currentSeat = game.leader;
			stepCounter = 0;

			return;

		case 14:
			// Computer turn: the first call plays and sets a 10-call delay, then nextTurn runs
			// when the counter reaches 0. An empty combo after playTurn counts as a pass and shows
			// arrow pair 0.
			if (currentSeat != 0) {
				// 电脑出牌
				if (stepCounter == 0) {
					game.playTurn(currentSeat);

					if (game.combos[currentSeat] == 0L) {
						setHighlight(0);
					}

					stepCounter = 10;
				} else {
					stepCounter -= 1;

					if (stepCounter == 0) {
						nextTurn();
					}
				}

				break;
			}

			if (stepCounter == 0) {
				// 玩家操作
				game.combos[0] = 0L;

				switch (key) {
				case 3:
				case 52:
					cardIndex -= 1;

					break;

				case 4:
				case 54:
					cardIndex += 1;

					break;

				case 5:
				case 53:
					// trigger play
					game.decodeCardCodes();

					// After decodeCardCodes, a zero combos[0] is treated as a pass request,
					// handled in the branches below.
					if (game.combos[0] != 0L) {
						// not empty
						if (game.canBeat()) {
							// 出牌合法
							for (int i = 0; i < 20; i++) {
								// Selected cards are stored as negative codes; zeroing them
								// removes the played cards from the hand before compactCardCodes
								// runs.
								if (game.cardCodes[i] < 0) {
									game.cardCodes[i] = 0;
								}
							}

							// check bomb
							int[] cards = new int[25];
							int length = 0;

							for (int i = 0; i < 54; i++) {
								if ((game.combos[0] >> i & 1) == 1L) {
									cards[length] = i;
									length += 1;
								}
							}

							if (length == 4) {
								int amount = 0;

								for (int i = 0; i < 4; i++) {
									if (cards[i] / 4 == cards[0] / 4) {
										amount += 1;
									}
								}

								if (amount == 4) {
									initDeal(0);
								}
							}

							if (length > 8) {
								initDeal(1);
							}

							game.compactCardCodes();
							game.hands[0] -= game.combos[0];

							// stepCounter becoming 1 moves the player's turn into the counting
							// branch, which calls nextTurn when it reaches 12.
							stepCounter += 1;

							byte x = 0;
							byte y = 0;

							// Recounts the set bits of the hand and the shown combo into the
							// counts used for layout and cursor wrapping.
							for (byte i = 0; i < 54; i = (byte) (i + 1)) {
								if ((game.hands[currentSeat] >> i & 1) > 0L) {
									x = (byte) (x + 1);
								}

								if ((game.combos[currentSeat] >> i & 1) > 0L) {
									y = (byte) (y + 1);
								}
							}

							game.cardCounts[0] = x;
							game.comboSizes[0] = y;
						} else {
							// show message: can't beat
							invalidSel = true;
							hintTimer = 0;
							game.combos[0] = 0L;
						}
					} else if ((game.leader == 0) && (game.cardCounts[0] == 20)) {
						// invalid: cannot pass
						invalidPass = true;
						hintTimer = 0;
						game.combos[0] = 0L;
					} else if (game.othersPassed()) {
						// invalid: cannot pass
						invalidPass = true;
						hintTimer = 0;
						game.combos[0] = 0L;
					} else {
						// 弹出过牌确认
						setState(21);
					}

					break;

				case 7:
					// Key 7 has an effect only when Doudizhu.bidPhase is 3.
					if (Doudizhu.bidPhase == 3) {
						setState(28);
					}

					break;

				case 6:
					setState(19);

					break;

				case 1:
				case 50:
					// 选中牌
					if (game.cardCodes[cardIndex] >= 0) {
						game.cardCodes[cardIndex] = Doudizhu.setHighBit(game.cardCodes[cardIndex]);
					}

					break;

				case 2:
				case 56:
					// 取消选中
					if (game.cardCodes[cardIndex] < 0) {
						game.cardCodes[cardIndex] = Doudizhu.clearHighBit(game.cardCodes[cardIndex]);
					}

					break;

				default:
					break;
				}
			} else {
				// Counts down the player's own delay after a play or pass, then hands the turn on.
				stepCounter += 1;

				if (stepCounter == 12) {
					nextTurn();
					stepCounter = 0;
				}
			}

			break;

		case 13:
			// Left and right wrap the selection through the four boxes. Confirming maps box 0 to 2
			// to bids 1 to 3 and box 3 to 0; codes 48 to 51 bid 0 to 3 directly. A bid of 3 skips
			// the 15 display and goes to state 16.
			switch (key) {
			case 3:
			case 52:
				bidSelection -= 1;

				if (bidSelection < 0) {
					bidSelection = 3;
				}

				break;

			case 4:
			case 54:
				bidSelection += 1;

				if (bidSelection > 3) {
					bidSelection = 0;
				}

				break;

			case 5:
			case 53:
				if (bidSelection == 0) {
					game.weights[0] = 1;
					setState(15);

					break;
				}

				if (bidSelection == 1) {
					game.weights[0] = 2;
					setState(15);

					break;
				}

				if (bidSelection == 2) {
					game.weights[0] = 3;
					setState(16);

					break;
				}

				if (bidSelection == 3) {
					game.weights[0] = 0;
					setState(15);
				}

				break;

			case 48:
				game.weights[0] = 0;
				setState(15);

				break;

			case 49:
				game.weights[0] = 1;
				setState(15);

				break;

			case 50:
				game.weights[0] = 2;
				setState(15);

				break;

			case 51:
				game.weights[0] = 3;
				setState(16);

				break;
			}

			break;

		case 16:
			// chooseLeader runs only when no bid of 3 already set a leader; if it still yields -1
			// nobody leads and the round goes straight to results.
			if (game.leader == -1) {
				game.chooseLeader();
			}

			// 无人叫地主
			if (game.leader == -1) {
				setState(9);
				stepCounter = 0;
			} else {
				setState(7);
				stepCounter = 0;
			}

			break;

		case 15:
			// Shows the three bids for 10 calls, then moves on with the hint cycle reset.
			if (stepCounter == 10) {
				setState(16);

				stepCounter = 0;
				hintTimer = 0;
				hintStep = 0;
			} else {
				stepCounter += 1;
			}

			return;

		case 21:
			// Cancel returns to play with the selection kept; confirm passes with arrow pair 0 and
			// bumps stepCounter so the turn ends through the counting branch.
			switch (key) {
			case 7:
				setState(14);

				break;

			case 5:
			case 6:
			case 53:
				setState(14);
				setHighlight(0);
				stepCounter += 1;

				return;
			}

			break;

		case 22:
			game.rollWeights();
			setState(13);

			return;

		case 12:
			// Reveals one hand slot per call in game.order, copying it from lastCardCodes; after
			// 20 slots bidding begins through state 22.
			if (stepCounter <= 19) {
				game.cardCodes[game.order[stepCounter]] = game.lastCardCodes[game.order[stepCounter]];
				stepCounter += 1;
			} else {
				setState(22);
				stepCounter = 0;
			}

			break;

		case 19:
			// Up and down wrap through the three items; confirm continues, opens help with
			// returnState 14 or exits through saveScore.
			switch (key) {
			case 2:
			case 56:
				menuSelection += 1;

				if (menuSelection >= menuItems.length) {
					menuSelection = 0;
				}

				break;

			case 1:
			case 50:
				menuSelection -= 1;

				if (menuSelection < 0) {
					menuSelection = (menuItems.length - 1);
				}

				break;

			case 5:
			case 6:
			case 53:
				switch (menuSelection) {
				case 0:
					setState(14);

					break;

				case 1:
					returnState = 14;

					setState(4);

					break;

				case 2:
					saveScore();

					break;
				}

				break;

			case 7:
				setState(14);

				break;
			}

			return;

		case 9:
			// While the score overlay is up, the first confirm or back key only hides it.
			if (showingScore) {
				switch (key) {
				case 5:
				case 6:
				case 7:
					showingScore = false;

					return;
				}

				return;
			}

			switch (key) {
			case 2:
			case 48:
				break;

			case 5:
			case 6:
			case 53:
				// 持续或退出
				if (roundPhase == 0) {
					if (game.deltas[0] > 0) {
						initDeal(2);
						posiCount += 1;
					} else if (game.deltas[0] < 0) {
						negaCount += 1;
					}

					roundPhase = 1;
					showingScore = true;

					int totalPlayed = posiCount + negaCount;

					// bidLevel by games played: 1 gives 0, 2 gives 2, 3 gives 1, 4 gives 3, 5 to
					// 20 gives 3 on a random hit, 21 gives 3. Any case still -1 is rolled below
					// and falls back to 0.
					bidLevel = -1;

					if (totalPlayed == 1) {
						bidLevel = 0;
					} else if (totalPlayed == 2) {
						bidLevel = 2;
					} else if (totalPlayed == 3) {
						bidLevel = 1;
					} else if (totalPlayed == 4) {
						bidLevel = 3;
					} else if (totalPlayed < 21) {
						// Java's % keeps the sign of the dividend, so only a positive odd draw
						// gives 1.
						if (cardRandom.nextInt() % 2 == 1) {
							bidLevel = 3;
						}
					} else if (totalPlayed == 21) {
						bidLevel = 3;
					}

					if (bidLevel == -1) {
						// Each nextInt() call draws a fresh value, so the two tests use different
						// numbers.
						if (cardRandom.nextInt() % 20 == 2) {
							bidLevel = 2;
						} else if (cardRandom.nextInt() % 20 == 3) {
							bidLevel = 4;
						}

						if (bidLevel == -1) {
							bidLevel = 0;
						}
					}

					break;
				}

				startNewRound();

				roundPhase = 0;

				break;

			case 7:
				saveScore();

				break;
			}

			break;

		case 11:
			// State 11 drops the game and the card sheet; later painting in a game state would
			// find them null.
			game = null;
			cardSheet = null;

			return;

		default:
			break;
		}
	}

	// 在裁剪区域内绘制图片的一部分
	public static void drawImagePart(Graphics g, Image image, int x,
		int y, int srcX, int srcY, int width, int height
	) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 20);
		g.setClip(0, 0, layoutWidth, layoutHeight);
	}

	/**
	 * Fills the box and draws an outer border plus a second border one pixel inside it.
	 */
	private static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(12467123);
		g.fillRect(x, y, w, h);

		g.setColor(7806576);
		g.drawRect(x, y, w - 1, h - 1);

		g.setColor(15759590);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * Effect 0 places 20 points at random in 0 to layoutWidth - 41 across and 0 to layoutHeight -
	 * 51 down.
	 */
	private void initDeal(int effect) {
		switch (effect) {
		case 0:
			sparkleX = new int[20];
			sparkleY = new int[20];

			for (int i = 0; i < 20; i++) {
				sparkleX[i] = (Math.abs(cardRandom.nextInt()) %
					(layoutWidth - 40));

				sparkleY[i] = (Math.abs(cardRandom.nextInt()) %
					(layoutHeight - 50));
			}

			break;
		}
	}

	/**
	 * Draws only the committed state; the first Graphics received is kept in graphics.
	 */
	public final void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
		}

		g.setFont(font);

		switch (state) {
		case 4:
			g.setColor(12467123);
			g.fillRect(0, 0, layoutWidth, layoutHeight);
			g.setColor(7806576);
			g.drawRect(1, 1, layoutWidth - 3, layoutHeight - 3);
			g.setColor(15759590);
			g.drawRect(2, 2, layoutWidth - 5, layoutHeight - 5);
			g.setColor(16776960);

			// helpLines is nulled when help closes, so the check avoids drawing from a released
			// array.
			if (helpLines != null) {
				for (int i = 0; i < linesPerPage; i++) {
					int first = helpPage * linesPerPage;

					if (first + i >= helpLineCount) {
						break;
					}

					g.drawString(helpLines[(first + i)], 5,
						5 + (font.getHeight() * 11 / 10 * i), 20
					);
				}
			}

			if (helpPage != 0) {
				// 镜像绘制箭头（左箭头）
				GameCanvas.drawRegionClipped(g, arrowRight, 0, 0,
					arrowRight.getWidth(), arrowRight.getHeight(), 2, 0, 0
				);
			}

			if (helpPage != (helpPageCount - 1)) {
				g.drawImage(arrowRight,
					layoutWidth - arrowRight.getWidth(), 0, 20
				);
			}

			return;

		case 9: {
			drawBackground(g);

			if (showingScore) {
				// 开启分数窗口
				g.setColor(0);
				g.fillRect(0, 0, layoutWidth, layoutHeight);
				g.setColor(16776960);
				spare12 += 1L;

				g.drawString("您的分数:" + game.deltas[0],
					(layoutWidth - font.stringWidth("您的分数:" +
						game.deltas[0]) >> 1), layoutHeight / 2 - 30, 0
				);

				g.drawString("总共获得的经验：",
					(layoutWidth - font.stringWidth("总共获得的经验：") >> 1),
					layoutHeight / 2 - 10, 0
				);

				g.drawString("" + Doudizhu.totalScore,
					(layoutWidth - font.stringWidth("" +
						Doudizhu.totalScore) >> 1), layoutHeight / 2 + 10,
					0
				);

				return;
			}

			int height = font.getHeight();
			int panelWidth = 120;
			// Holds four font heights plus three 1.1-height steps and 6 pixels: for height 12, 48
			// + 39 + 6 = 93.
			int panelHeight = (height << 2) + (height * 11 / 10 * 3 + 6);
			int panelX = (layoutWidth >> 1) - (panelWidth >> 1);
			int panelY = 10;

			drawPanel(g, panelX, panelY, panelWidth, panelHeight);

			String title;

			// The last seat to move is the one whose empty hand ended the round in nextTurn, so
			// matching the leader means the leader won.
			if (currentSeat == game.leader) {
				title = "地主胜利";
			} else {
				title = "地主失败";
			}

			g.setColor(16776960);

			g.drawString(title,
				(layoutWidth - font.stringWidth(title) >> 1), panelY + 3, 20
			);

			g.setColor(16777215);

			g.drawLine((layoutWidth >> 1) - 50,
				panelY + 3 + font.getHeight() + 1,
				(layoutWidth >> 1) + 50,
				panelY + 3 + font.getHeight() + 1
			);

			if (roundPhase == 0) {
				// 显示本轮得分
				int lineY = panelY + 3 + font.getHeight() * 11 / 10;
				String scoreText = "本家 本轮" + game.deltas[0] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				lineY += font.getHeight() * 11 / 10;

				scoreText = "下家 本轮" + game.deltas[1] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				lineY += font.getHeight() * 11 / 10;

				scoreText = "上家 本轮" + game.deltas[2] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				lineY += font.getHeight() * 11 / 10 + 5;

				g.setColor(16776960);

				// The count adds 1 because the win and loss tallies update only when this page is
				// confirmed.
				String playedText = "已玩:" +
					(posiCount + negaCount + 1) + "局";

				g.drawString(playedText,
					(layoutWidth - font.stringWidth(playedText) >> 1),
					lineY, 20
				);

				drawPanel(g, 0, bottomBarY, layoutWidth, bottomBarHeight);

				drawSoftKeys(g, "下一页", "", 16777215);
			} else {
				// 显示总分
				int lineY = panelY + 3 + font.getHeight() * 11 / 10;
				String scoreText = "本家 总" + Doudizhu.scores[0] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				lineY += font.getHeight() * 11 / 10;

				scoreText = "下家 总" + Doudizhu.scores[1] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				lineY += font.getHeight() * 11 / 10;

				scoreText = "上家 总" + Doudizhu.scores[2] + "分";

				g.drawString(scoreText,
					(layoutWidth - font.stringWidth(scoreText) >> 1),
					lineY, 20
				);

				drawPanel(g, 0, bottomBarY, layoutWidth, bottomBarHeight);

				drawSoftKeys(g, "继续", "退出游戏", 16777215);
			}

			if (Doudizhu.scores[0] > totalScore) {
				totalScore = game.deltas[0];
			}

			return;
		}

		case 23: {
			drawBackground(g);
			drawPanel(g, (layoutWidth >> 1) - 60, 10, 120, 80);

			String title = "游戏结束";

			g.setColor(16776960);

			g.drawString(title,
				(layoutWidth - font.stringWidth(title) >> 1), 16, 20);

			g.drawLine((layoutWidth >> 1) - 50, 33,
				(layoutWidth >> 1) + 50, 33);
			g.setColor(16777215);

			String scoreText = "退出游戏";

			g.drawString(scoreText,
				(layoutWidth - font.stringWidth(scoreText) >> 1), 39, 20);

			drawPanel(g, 0, bottomBarY, layoutWidth, bottomBarHeight);
			drawSoftKeys(g, "确定", "", 16777215);

			return;
		}

		case 12:
			drawBackground(g);
			drawHand(g);
			drawStatusBar(g);

			return;

		case 15:
			drawStatusBar(g);

			return;

		case 14:
			drawBackground(g);

			// Each seat puts the landlord mark in a different place: above the player's portrait,
			// right of seat 1's portrait, left of seat 2's.
			if (game.leader == 0) {
				// 画地主标记
				g.drawImage(landlordMark,
					seatX[cardStyle][game.leader] +
					(landlordMark.getWidth() >> 1),
					seatY[cardStyle][game.leader] -
					landlordMark.getHeight(),
					0
				);
			}

			if (game.leader == 1) {
				// 画地主标记
				g.drawImage(landlordMark,
					seatX[cardStyle][game.leader] +
					portraitFrames[1][0].getHeight(),
					seatY[cardStyle][game.leader], 0
				);
			}

			if (game.leader == 2) {
				// 画地主标记
				g.drawImage(landlordMark,
					seatX[cardStyle][game.leader] -
					landlordMark.getWidth(),
					seatY[cardStyle][game.leader], 0
				);
			}

			drawHand(g);
			drawPlayedCards(1, g);
			drawPlayedCards(2, g);
			drawPlayedCards(0, g);
			drawStatusBar(g);

			// Wraps the cursor: moving left from 0 gives -1, which becomes the last card, and
			// moving past the end returns to 0.
			if (cardIndex >= game.cardCounts[0]) {
				cardIndex = 0;
			}

			if (cardIndex < 0) {
				cardIndex = (game.cardCounts[0] - 1);
			}

			// Row one steps by cardWidth: index 3 with spacing 10 gives x = 32. Indexes above 16
			// use the right-aligned second row that drawHand lays out, one card height plus 4
			// higher.
			int x = cardIndex * cardWidth + 2;
			int y = layoutHeight - 26 + 5;

			if (cardIndex > 16) {
				x = layoutWidth -
					(game.cardCounts[0] - 17) *
					(smallCardWidth - 3) +
					(cardIndex - 17) * cardWidth + 2;

				y -= cardHeight + 4;
			}

			g.drawImage(cursor, x,
				y - cardHeight - cursorLift, 20);

			// 画底牌
			x = layoutWidth / 2 - 10;
			y = 6;

			for (int i = 0; i < 54; i++) {
				if ((game.deck >> i & 1) > 0L) {
					if (i == 52) {
						cardSheet.drawCell(g, x, y, 1, 13);
						x += cardWidth;
					} else if (i == 53) {
						cardSheet.drawCell(g, x, y, 0, 13);
						x += cardWidth;
					} else {
						cardSheet.drawCell(g, x, y, i & 3, i / 4);
						x += cardWidth;
					}
				}
			}

			if ((highlightSeat >= 0) && (highlightTimer > 0)) {
				// The frame is twice the pair index plus (10 - timer) / 5: pair 2 shows cell 4 for
				// timer 10 to 6 and cell 5 for 5 to 1.
				arrowSheet.drawCell(g,
					seatX[cardStyle][currentSeat] + 5,
					seatY[cardStyle][currentSeat] - 7,
					(highlightSeat << 1) + (10 - highlightTimer) / 5, 0
				);

				highlightTimer -= 1;
			}

			return;

		case 21:
			drawBackground(g);

			String question = "要过牌吗？";

			int qWidth = font.stringWidth(question) + 10;
			int qHeight = font.getHeight() + 4;
			int qX = (layoutWidth - qWidth >> 1);

			drawPanel(g, qX, 50, qWidth, qHeight);
			g.setColor(16776960);

			g.drawString(question, qX + 5, 50 + 2, 20);

			drawPanel(g, 0, bottomBarY, layoutWidth, bottomBarHeight);
			drawSoftKeys(g, "确定", "取消", 16777215);

			return;

		case 13:
			drawBackground(g);
			drawHand(g);
			drawStatusBar(g);

			// Four 35-pixel boxes step by 38 from 70 left of center; a 240 layout puts them at 50,
			// 88, 126 and 164.
			bidXStart = layoutWidth / 2 - 70;

			bidY = (layoutHeight / 2);

			for (int i = 0; i < 4; i++) {
				g.setColor(13792575);

				g.fillRect(bidXStart + i * 38, bidY - 3, 35, 35);

				g.setColor(16750635);

				g.drawRect(bidXStart + i * 38 + 1, bidY - 3 + 1, 32, 32);
			}

			g.setColor(16776960);

			g.drawRoundRect(bidXStart - 2 + bidSelection * 38, bidY - 4, 35,
				35, 6, 6
			);

			String[] labels = new String[] { "1分", "2分", "3分", "弃" };

			for (int i = 0; i < 4; i++) {
				GameScreen.drawOutlinedText(g, labels[i], 3 + bidXStart + i * 38,
					2 + bidY, 0
				);
			}

			return;

		case 19:
			drawBackground(g);

			// The menu width comes from the third item's text plus 10 pixels.
			int menuWidth = font.stringWidth(menuItems[2]) + 10;
			int menuHeight = font.getHeight() * menuItems.length +
				font.getHeight() / 10 * (menuItems.length - 1) + 6;

			int menuX = (layoutWidth - menuWidth >> 1);
			int menuY = (layoutHeight - menuHeight >> 1);

			g.setColor(12467123);

			g.fillRect(menuX, menuY, menuWidth, menuHeight);
			g.setColor(7806576);

			g.drawRect(menuX + 1, menuY + 1, menuWidth - 3,
				menuHeight - 3
			);

			g.setColor(15759590);

			g.drawRect(menuX + 2, menuY + 2, menuWidth - 5,
				menuHeight - 5
			);

			for (int i = 0; i < menuItems.length; i++) {
				String item = menuItems[i];

				if (i == menuSelection) {
					g.setColor(16776960);
				} else {
					g.setColor(16777215);
				}

				g.drawString(item, menuX + 5,
					menuY + 3 + font.getHeight() * 11 / 10 * i, 20
				);
			}

			return;
		}
	}

	/**
	 * Left text uses anchor 20 (TOP|LEFT), right text anchor 24 (TOP|RIGHT), both 6 pixels in from
	 * the edges.
	 */
	private static void drawSoftKeys(Graphics g, String leftText,
		String rightText, int color
	) {
		g.setColor(color);

		g.setClip(6, layoutHeight - font.getHeight() - 3, layoutWidth,
			layoutHeight - font.getHeight() - 3
		);

		g.drawString(leftText, 6,
			layoutHeight - font.getHeight() - 3, 20);

		g.drawString(rightText, layoutWidth - 6,
			layoutHeight - font.getHeight() - 3, 24);
	}

	/**
	 * An empty hand bitmask ends the round with scoring for that seat; otherwise the seat advances
	 * modulo 3, so 2 becomes 0, and a random arrow pair 1 to 4 is shown.
	 */
	private void nextTurn() {
		if (game.hands[currentSeat] <= 0L) {
			game.updateScores(currentSeat);
			setState(9);
		} else {
			currentSeat += 1;
			currentSeat %= 3;
			setHighlight(randomBetween(1, 4));
		}
	}

	/**
	 * Draws the table, the three portraits and the card backs with remaining card counts for seats
	 * 1 and 2.
	 */
	private void drawBackground(Graphics g) {
		// 画背景 (牌桌)
		g.setColor(11904363);
		g.fillRect(0, 0, layoutWidth, layoutHeight);

		g.setColor(8669836);
		g.drawRect(0, 0, layoutWidth, layoutHeight);
		g.drawRect(1, 1, layoutWidth - 2, layoutHeight - 2);
		g.drawRect(2, 2, layoutWidth - 4, layoutHeight - 4);

		// 画圆角矩形
		g.setColor(9206618);

		g.fillRoundRect(10, 10, layoutWidth - 20, layoutHeight - 20,
			150, 150
		);

		g.setColor(8088378);

		g.fillRoundRect(30, 30, layoutWidth - 60, layoutHeight - 60,
			150, 150
		);

		for (int i = 0; i < 3; i++) {
			// 画头像
			if (i == 0) {
				g.drawImage(portraitFrames[0][1], seatX[cardStyle][0],
					seatY[cardStyle][0], 20
				);
			} else {
				g.drawImage(portraitFrames[i][0], seatX[cardStyle][i],
					seatY[cardStyle][i], 20
				);
			}

			if (i == 1) {
				// 画牌背 (左边)
				g.drawImage(cardBack, 5, 9, 20);

				numberSheet.drawNumber(g, game.cardCounts[1], 2, 10, 10,
					20, true, -1
				);
			} else if (i == 2) {
				// 画牌背 (右边)
				int backX = layoutWidth - portraitFrames[2][0].getWidth() - 5;

				g.drawImage(cardBack, backX, 9, 20);

				numberSheet.drawNumber(g, game.cardCounts[2], 2, backX,
					10, 20, true, -1
				);
			}
		}
	}

	/**
	 * Because count stays 17 across empty slots, index17 ends at the last slot before the 18th
	 * card. A hand over 17 cards puts the rest in a second, right-aligned row: 20 cards on a 176
	 * layout start it at 176 - 3 * 11 = 143.
	 */
	private void drawHand(Graphics g) {
		int y = layoutHeight - cardHeight - 18 + controlYOffset;
		int count = 0;
		int index17 = 0;

		for (int i = 0; i < 20; i++) {
			if (game.cardCodes[i] != 0) {
				count += 1;
			}

			if (count == 17) {
				index17 = i;
			}
		}

		// 超过17张时分两行绘制
		if (count > 17) {
			drawCards(g, 0, index17 + 1, 0, y);
			drawCards(g, index17 + 1, 20, layoutWidth -
				(count - 17) * (smallCardWidth - 3), y - cardHeight - 4
			);
		} else {
			drawCards(g, 0, 20, 0, y);
		}
	}

	/**
	 * Empty slots take no space; suits 0 to 3 use their own column, suits 4 and 5 use the joker
	 * cells, and selected cards are drawn 5 pixels higher.
	 */
	private void drawCards(Graphics g, int start, int end, int x, int y
	) {
		for (int i = start; i < end; i++) {
			if (game.cardCodes[i] == 0) {
				continue;
			}

			if (Doudizhu.getSuit(game.cardCodes[i]) < 4) {
				if (game.cardCodes[i] < 0) {
					cardSheet.drawCell(g, x, y - 5,
						Doudizhu.getSuit(game.cardCodes[i]),
						Doudizhu.getRank(game.cardCodes[i]) - 1
					);
				} else {
					cardSheet.drawCell(g, x, y,
						Doudizhu.getSuit(game.cardCodes[i]),
						Doudizhu.getRank(game.cardCodes[i]) - 1
					);
				}

				x += cardWidth;
			} else {
				switch (Doudizhu.getSuit(game.cardCodes[i])) {
				case 4:
					if (game.cardCodes[i] < 0) {
						cardSheet.drawCell(g, x, y - 5, 1, 13);
					} else {
						cardSheet.drawCell(g, x, y, 1, 13);
					}

					x += cardWidth;

					break;

				case 5:
					if (game.cardCodes[i] < 0) {
						cardSheet.drawCell(g, x, y - 5, 0, 13);
					} else {
						cardSheet.drawCell(g, x, y, 0, 13);
					}

					x += cardWidth;

					break;
				}
			}
		}
	}

	/**
	 * Centers each seat's play around its anchor: for seat 0, 4 cards at spacing 10 on a 176
	 * layout start at 88 - 20 = 68.
	 */
	private void drawPlayedCards(int seat, Graphics g) {
		int x = 0;
		int y = 0;

		switch (seat) {
		case 0:
			x = (layoutWidth / 2) -
				(cardWidth * (game.comboSizes[0] >> 1));

			y = 60;

			if (layoutWidth == 176) {
				y = 90;
			}

			if (layoutWidth == 240) {
				y = 127;
			}

			if (layoutHeight == 160) {
				y = 65;
			}

			break;

		case 1:
			x = 40 - (cardWidth * (game.comboSizes[1] >> 1));
			y = 60;

			if (layoutWidth == 128) {
				y = 40;
			}

			break;

		case 2:
			x = layoutWidth - 45 -
				(cardWidth * (game.comboSizes[2] >> 1));

			y = 60;

			if (layoutWidth == 128) {
				y = 40;
			}

			break;
		}

		if (game.combos[seat] != 0L) {
			for (int i = 0; i < 54; i++) {
				if ((game.combos[seat] >> i & 1) > 0L) {
					if (i == 52) {
						cardSheet.drawCell(g, x, y, 1, 13);
						x += cardWidth;
					} else if (i == 53) {
						cardSheet.drawCell(g, x, y, 0, 13);
						x += cardWidth;
					} else {
						cardSheet.drawCell(g, x, y, i & 3, i / 4);
						x += cardWidth;
					}
				}
			}
		}
	}

	/**
	 * The message is centered in the bar using the font's string width.
	 */
	private void drawStatusBar(Graphics g) {
		int height = font.getHeight();

		g.setColor(12467123);

		g.fillRect(0, layoutHeight - height - 2, layoutWidth,
			height + 2
		);

		g.setColor(7806576);

		g.drawRect(0, layoutHeight - height - 2, layoutWidth - 1,
			height + 1
		);

		g.setColor(15759590);

		g.drawRect(1, layoutHeight - height - 1, layoutWidth - 3,
			height - 1
		);

		g.setColor(16777215);
		g.drawString(message, layoutWidth - font.stringWidth(message) >>
			1, layoutHeight - height - 1, 20);
	}

	/**
	 * Paint counts highlightTimer down from 10, so the arrow shows for 10 frames.
	 */
	private void setHighlight(int seat) {
		highlightSeat = seat;
		highlightTimer = 10;
	}

	public final void startNewRound() {
		// Reset, deal, fillCardCodes and shuffleCards must come before state 12, which reads
		// game.order and game.lastCardCodes.
		game.reset();

		setHighlight(-1);

		stepCounter = 0;
		currentSeat = 0;

		game.deal();
		game.fillCardCodes();
		game.shuffleCards();

		setState(12);

		return;
	}

	/**
	 * Adds the game's total score to the player's chips, clamps them at 0, then asks GameScreen to
	 * return to the menu.
	 */
	private void saveScore() {
		GameScreen.player.chips += Doudizhu.totalScore;

		if (GameScreen.player.chips <= 0) {
			GameScreen.player.chips = 0;
		}

		GameScreen.pendingExit = false;
		GameScreen.nextState = GameScreen.MENU_STATE;
	}

	/**
	 * Drops every image, sprite sheet, the pack and the game, then requests a garbage collection.
	 */
	public final void releaseResources() {
		cardBack = null;
		cursor = null;
		arrowRight = null;
		numberSheet = null;
		arrowSheet = null;
		cardSheet = null;
		landlordMark = null;
		portraits = null;
		portraitFrames = null;
		pak = null;
		game = null;

		System.gc();
	}
}
