/*
 * Runs one battle level as a state machine with four states: load, map scroll, plant selection and
 * battle. setLevelType enters ST_LOAD, and update counts frames while the loading popup is up. At
 * frame 5 it builds the PlantDefenseGame and MapScene, and at frame 8 it loads the script and
 * starts scrolling. When the scroll stops, the screen moves on to selection or battle, and leaving
 * selection scrolls back before the battle starts. paintContent, onKey and update each switch on
 * screenState, and an open pause menu takes over painting and keys. The screen shares the static
 * GameState.phase, PlantDefenseGame.energy and PopupQueue.instance with the game and popups.
 */
package com.client.siege;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ActorSprite;
import unnamed.BattleEffect;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.ScreenSize;
import unnamed.TileSprite;
import unnamed.WaveSpawner;

public final class BattleScreen extends BaseScreen {

	private static final int ST_WAIT = 1;
	private static final int ST_SCROLL = 4;
	private static final int ST_BATTLE = 5;
	private static final int ST_SELECT = 6;
	private static final int ST_LOAD = 15;

	/**
	 * Current state, always one of the ST_ constants; change it through setState so each
	 * transition's setup runs.
	 */
	private int screenState = ST_WAIT;
	private MapScene board;
	private PlantDefenseGame battle;

	/**
	 * Sign of each 10-pixel scroll step: 1 on the way out after loading, -1 on the way back, which
	 * ends in ST_BATTLE.
	 */
	private byte scrollDirection = 1;

	/**
	 * Cursor cell. In battle selRow toggles between 0 and 1 and selCol wraps over 0..4, giving
	 * hand index selRow*5+selCol. On the select screen the grid is 6 by 6: rows 0-3 by columns 0-4
	 * are plant types, rows 4-5 are hand slots, and column 5 holds the zombie previews, then start
	 * and clear.
	 */
	private int selRow = 0;
	private int selCol = 0;

	/**
	 * Plant carried by the placement cursor; while it is non-null, keys move the board cursor
	 * instead of the hand selection.
	 */
	private TileSprite pickedPlant = null;

	private GameScreenController owner;

	/**
	 * Value latched from battle.collectReward; update polls only while it is zero or below, so it
	 * stays set until ST_LOAD resets it to 0.
	 */
	private int reward = 0;

	/**
	 * Next tutorial tip number; each showTip(tipStep++, 2) advances it, and the key handlers check
	 * it to show tips 1 through 4 in order.
	 */
	private int tipStep = 0;
	private int levelType = 0;
	/**
	 * Frames counted while loading; the level is built at 5 and the script loaded at 8.
	 */
	private int timer = 0;
	private int pendingStep = 0;

	/**
	 * Preview zombies for the coming step, built in setState(ST_SCROLL) and listed in column 5 of
	 * the select screen.
	 */
	private ActorSprite[] comingZombies = null;

	private int menuIndex = 0;
	private boolean menuOpen = false;

	/**
	 * Energy icon animation counter, wrapping from 100 to 0; its value mod 3 picks one of three
	 * 24-pixel frames.
	 */
	private int animTick = 0;

	// detail popups of the selection screen
	private ActorSprite popupZombie = null;
	private TileSprite popupCard = null;

	public BattleScreen(GameScreenController owner) {
		this.owner = owner;
	}

	public final void setLevelType(int type) {
		levelType = type;
		// Going through setState also clears the image cache and shows the loading popup that
		// update waits for.
		setState((byte) ST_LOAD);
	}

	public final void paintContent(Graphics g) {
		switch (screenState) {
			case ST_SCROLL:
				if (board == null) {
					return;
				}
				board.paint(g, 1, 1);
				// While battle.phase is 2, the scroll view is covered with six 36-pixel strips of
				// tmbg, from y 0 to 180, inside a 210-pixel-high clip.
				if (battle.phase == 2) {
					g.setClip(0, 0, ScreenSize.screenWidth, 210);
					for (int i = 0; i < 6; i++) {
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tmbg.png"), 0, i * 36, 0);
					}
					g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
				}
				drawHand(g, -1);
				drawEnergy(g, ScreenSize.screenWidth - 50, ScreenSize.screenHeight - 100);
				return;

			case ST_BATTLE:
				if (menuOpen) {
					drawMenu(g);
					return;
				}

				g.setColor(0);
				g.fillRect(1, 1, ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2);
				board.paint(g, 1, 1);
				MapScene.paintGrid(g, battle.grid);
				MapScene.paintEffects(g, PlantDefenseGame.projectiles);
				// Highlight the hovered hand card only when nothing is picked, e.g. row 1, column
				// 2 gives slot 7.
				drawHand(g, pickedPlant == null ? selRow * 5 + selCol : -1);
				drawEnergy(g, ScreenSize.screenWidth - 50, ScreenSize.screenHeight - 100);

				if (pickedPlant == null) {
					// The scroll arrows blink with a 600 ms period, moving 3 pixels inward for
					// half of it. Each is drawn only when the map can scroll that way.
					if (System.currentTimeMillis() % 600 > 300) {
						if (MapScene.canScrollLeft()) {
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 0, 0, 20, 17, Sprite.TRANS_NONE, 20, 5, 0);
						}
						if (MapScene.canScrollRight()) {
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 20, 0, 20, 17, Sprite.TRANS_NONE, ScreenSize.screenWidth - 20, 5, Graphics.RIGHT | Graphics.TOP);
						}
					} else {
						if (MapScene.canScrollLeft()) {
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 0, 0, 20, 17, Sprite.TRANS_NONE, 23, 5, 0);
						}
						if (MapScene.canScrollRight()) {
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 20, 0, 20, 17, Sprite.TRANS_NONE, ScreenSize.screenWidth - 23, 5, Graphics.RIGHT | Graphics.TOP);
						}
					}
				} else {
					board.paintCursor(g, pickedPlant);
				}

				MapScene.paintZombies(g, battle.zombies);
				drawBackdrop(g);

				// Phases 3 and 4 draw the same panel with a different 24-pixel row of result.png,
				// 0 or 48.
				switch (GameState.phase) {
					case 3:
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), (ScreenSize.screenWidth >> 1), 100, Graphics.HCENTER | Graphics.TOP);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/result.png"), 0, 0, 100, 24, Sprite.TRANS_NONE, (ScreenSize.screenWidth >> 1), 120, Graphics.HCENTER | Graphics.TOP);
						break;
					case 4:
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), (ScreenSize.screenWidth >> 1), 100, Graphics.HCENTER | Graphics.TOP);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/result.png"), 0, 48, 100, 24, Sprite.TRANS_NONE, (ScreenSize.screenWidth >> 1), 120, Graphics.HCENTER | Graphics.TOP);
						break;
				}

				if (PopupQueue.instance != null) {
					PopupQueue.instance.paint(g);
				}

				// Reward panel: only after a reward other than 100 has moved GameState.phase to 2,
				// and only once no popup is on screen.
				if (reward > 0 && reward != 100 && GameState.phase == 2) {
					if (PopupQueue.instance == null) {
						ExtraMenu.paintBackdrop(g);
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), (ScreenSize.screenWidth >> 1), 100, Graphics.HCENTER | Graphics.TOP);
						if (System.currentTimeMillis() % 600 > 200) {
							GfxUtil.drawImage(g, GfxUtil.loadImage("/5.png"), (ScreenSize.screenWidth >> 1), 170, Graphics.HCENTER | Graphics.BOTTOM);
						}
						// Level type 1 shows text only; other levels also show the reward plant's
						// card and its 15-pixel name row from arm0.png.
						if (levelType == 1) {
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/word1.png"), 0, 680, 208, 40, Sprite.TRANS_NONE, (ScreenSize.screenWidth >> 1), 105, Graphics.HCENTER | Graphics.TOP);
							return;
						}
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/word1.png"), 0, 720, 208, 40, Sprite.TRANS_NONE, (ScreenSize.screenWidth >> 1), 105, Graphics.HCENTER | Graphics.TOP);
						battle.plantTypes[battle.rewardPlant].paintCell(g, ScreenSize.screenWidth - 55, 105);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/arm0.png"), 0, 15 * battle.rewardPlant, 74, 15, Sprite.TRANS_NONE, ScreenSize.screenWidth - 55 + 20, 150, Graphics.HCENTER | Graphics.TOP);
					}
				}
				break;

			case ST_SELECT:
				if (menuOpen) {
					drawMenu(g);
					break;
				}
				board.paint(g, 1, 1);
				MapScene.paintSlots(g, comingZombies, selCol == 5 && selRow < 4 ? selRow : -1);
				drawBackdrop(g);
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_bg.png"), 1, 1, 0);

				// Plant rows give indices 0..19, and hand rows give 20..29, which drawHand gets as
				// slots 0..9 after subtracting 20. For example, row 4, column 2 gives 22, which is
				// slot 2.
				int hoverIdx = selCol < 5 ? selRow * 5 + selCol : -1;
				battle.drawPlantBar(g, 10, 30, hoverIdx);

				drawHand(g, selCol == 5 ? -1 : hoverIdx - 20);

				drawButton(g, 0, 187, 227, selRow == 4 && selCol == 5);
				drawButton(g, 2, 187, 265, selRow == 5 && selCol == 5);

				if (popupCard != null) {
					GfxUtil.drawImage(g, GfxUtil.loadImage("/s_sm.png"), 1, 100, 0);
					PlantDefenseGame.drawPlant(g, 10, 120, popupCard);
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/word.png"), 0, 28, 26, 14, Sprite.TRANS_NONE, ScreenSize.screenWidth - 15, 220, Graphics.RIGHT | Graphics.BOTTOM);
					break;
				}
				if (popupZombie != null) {
					GfxUtil.drawImage(g, GfxUtil.loadImage("/s_sm.png"), 1, 100, 0);
					PlantDefenseGame.drawZombie(g, 10, 120, popupZombie);
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/word.png"), 0, 28, 26, 14, Sprite.TRANS_NONE, ScreenSize.screenWidth - 15, 220, Graphics.RIGHT | Graphics.BOTTOM);
				}
				return;

			case ST_LOAD:
				// During loading only the loading popup is painted; anything else leaves the frame
				// as it was.
				if (PopupQueue.instance != null && PopupQueue.instance.isLoading(2)) {
					PopupQueue.instance.paint(g);
					return;
				}
				break;
		}
	}

	// pause menu overlay
	private void drawMenu(Graphics g) {
		// drawHand calls this every frame, so the guard keeps the menu from drawing while it is
		// closed.
		if (!menuOpen) {
			return;
		}
		if (showBackPrompt) {
			paintBackPrompt(g);
			return;
		}
		ExtraMenu.paintPanel(g, 0);
		g.setColor(0);
		g.setFont(GfxUtil.font);
		int x = ScreenSize.screenWidth >> 1;
		// Six entries 25 pixels apart from y 70, each a 16-pixel row of sytemw.png. The selected
		// one comes from the 76-pixel column at x 71, and entry 3 swaps to row 112 while sound is
		// off.
		for (int i = 0; i < 6; i++) {
			if (menuIndex == i) {
				if (menuIndex == 3 && !soundOn) {
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 71, 112, 76, 16, Sprite.TRANS_NONE, x - 4, 70 + 25 * menuIndex, Graphics.HCENTER | Graphics.TOP);
				} else {
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 71, 16 * menuIndex, 76, 16, Sprite.TRANS_NONE, x - 4, 70 + 25 * menuIndex, Graphics.HCENTER | Graphics.TOP);
				}
			} else if (i == 3 && !soundOn) {
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 0, 112, 71, 16, Sprite.TRANS_NONE, x, 70 + i * 25, Graphics.HCENTER | Graphics.TOP);
			} else {
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 0, i * 16, 71, 16, Sprite.TRANS_NONE, x, 70 + i * 25, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// Flags beside the selected entry blink by shifting 3 pixels every 300 ms.
		if (System.currentTimeMillis() % 600 > 300) {
			GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 50, 74 + 25 * menuIndex, 0);
			GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 50, 74 + 25 * menuIndex, Graphics.TOP | Graphics.RIGHT);
		} else {
			GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 53, 74 + 25 * menuIndex, 0);
			GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 53, 74 + 25 * menuIndex, Graphics.TOP | Graphics.RIGHT);
		}

		ExtraMenu.paintFrame(g, 3, 2);
	}

	private void drawEnergy(Graphics g, int x, int y) {
		if (PopupQueue.instance == null) {
			// The icon animates only while no popup is shown.
			animTick = (animTick == 100) ? 0 : animTick + 1;
		}
		GfxUtil.drawRegion(g, GfxUtil.loadImage("/ls.png"), (animTick % 3) * 24, 0, 24, 24, Sprite.TRANS_NONE, x + 10, y, Graphics.LEFT | Graphics.TOP);
		int energy = PlantDefenseGame.energy;
		int baseY = y + 43;
		int cx = x - 2;
		// Digits are drawn from the right. cx starts at x+33 and each digit steps 6 pixels left,
		// so 125 puts 5, 2, 1 at x+27, x+21 and x+15. Zero draws one 0 glyph at x+27, and a
		// negative energy draws no number.
		if (energy >= 0) {
			if (PlantDefenseGame.energy > 9999) {
				PlantDefenseGame.energy = 9999;
			}
			GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), 0, 90, 43, 16, Sprite.TRANS_NONE, cx, baseY, Graphics.LEFT | Graphics.TOP);
			cx += 35;
			if (energy == 0) {
				cx -= 6;
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/number.png"), 0, 0, 6, 7, Sprite.TRANS_NONE, cx, baseY + 5, 0);
			}
			while (energy != 0) {
				int digit = energy % 10;
				energy /= 10;
				cx -= 6;
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/number.png"), digit * 6, 0, 6, 7, Sprite.TRANS_NONE, cx, baseY + 5, 0);
			}
		}
		GameScreenController.paintScore(g, x, y + 60, levelType, battle.phase, battle.step);
	}

	private void drawHand(Graphics g, int hovered) {
		GfxUtil.drawImage(g, GfxUtil.loadImage("/d_d.png"), 1, ScreenSize.screenHeight - 19, Graphics.LEFT | Graphics.BOTTOM);
		int count = (battle.hand == null) ? 0 : battle.hand.size();
		int x = 11;
		int y = 215;
		// Ten slots in two rows of five, 35 pixels apart, starting at (11, 215). After slot 4 the
		// row drops 42 pixels, so slot 7 sits at (81, 257).
		for (int i = 0; i < 10; i++) {
			if (count > i) {
				TileSprite card = (TileSprite) battle.hand.elementAt(i);
				card.paintCell(g, x, y);
				// A card is framed as unavailable when in battle its cost exceeds the current
				// energy, or when it is restricted and the reduced backdrop is off.
				if ((screenState == ST_BATTLE && card.model.cost > PlantDefenseGame.energy)
					|| (!BattleEffect.reduced && card.model.restricted == 1)) {
					TileSprite.paintFrame(g, x, y);
				}
			}
			if (hovered == i) {
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_szk.png"), x - 3, y - 1, 0);
			}
			x += 35;
			if (i == 4) {
				y += 42;
				x = 11;
			}
		}
		ExtraMenu.paintFrame(g, screenState == ST_SELECT ? 0 : 3, 1);
		drawMenu(g);
	}

	private static void drawButton(Graphics g, int index, int x, int y, boolean active) {
		GfxUtil.drawImage(g, GfxUtil.loadImage("/n_ks.png"), x, y, 0);
		// kssd.png holds 14-pixel rows; the active variant of button index is the next row down,
		// so button 0 uses rows 0 and 1 and button 2 uses rows 2 and 3.
		GfxUtil.drawRegion(g, GfxUtil.loadImage("/kssd.png"), 0, (index + (active ? 1 : 0)) * 14, 30, 14, Sprite.TRANS_NONE, x + 6, y + 7, 0);
		if (active) {
			GfxUtil.drawImage(g, GfxUtil.loadImage("/sbutton.png"), x - 1, y - 2, 0);
		}
	}

	public final void setState(byte state) {
		// Every transition drops cached images and requests collection before loading the next
		// state's art.
		GfxUtil.clearImageCache();
		System.gc();
		switch (state) {
			case ST_LOAD:
				timer = 0;
				reward = 0;
				pendingStep = 0;
				GameState.phase = 0;
				// A new level starts with 100 energy and empty popups. The loading popup shown
				// here is what update's ST_LOAD case waits for.
				PlantDefenseGame.energy = 100;
				if (PopupQueue.instance != null) {
					PopupQueue.instance.clear();
				}
				GameState.phase = 2;
				PopupQueue.showLoading();
				screenState = state;
				break;

			case ST_BATTLE:
				// tutorial hints on the first stages
				if (levelType == 0) {
					// Tutorial tips are only for level type 0. In phase 0, step 0 starts the tip
					// chain and later steps show tip 21. In later phases, step 0 shows tip 11 +
					// 2*(phase-1) with argument 2*phase-1, so phase 2 gives tip 13 with 3.
					if (battle.phase == 0) {
						if (battle.step == 0) {
							tipStep = 0;
							PopupQueue.showTip(tipStep++, 2);
						} else {
							PopupQueue.showTip(21, 2);
						}
					} else if (battle.step == 0) {
						PopupQueue.showTip(11 + (battle.phase - 1 << 1), (battle.phase << 1) - 1);
					}
				}
				selRow = 0;
				selCol = 1;
				battle.reset();
				break;

			case ST_SCROLL:
				// Coming from selection scrolls back toward the battle. Otherwise the scroll goes
				// out and the background music starts.
				if (screenState == ST_SELECT) {
					scrollDirection = -1;
				} else {
					scrollDirection = 1;
					playSound("mid/bg1.mid", -1);
				}
				// Level type 1 takes row 3 of stepZombies, wrapping the step every 5. Other levels
				// use row phase-1, so phase 0 builds no preview.
				if (levelType == 1) {
					int n = ActorSprite.stepZombies[3][battle.step % 5].length;
					comingZombies = new ActorSprite[n];
					for (int i = 0; i < n; i++) {
						ActorSprite z = battle.createZombie(ActorSprite.stepZombies[3][battle.step % 5][i]);
						z.posX = WaveSpawner.randomEntryX();
						z.posY = WaveSpawner.rowY(i);
						comingZombies[i] = z;
					}
				} else if (battle.phase >= 1) {
					int n = ActorSprite.stepZombies[battle.phase - 1][battle.step].length;
					comingZombies = new ActorSprite[n];
					for (int i = 0; i < n; i++) {
						ActorSprite z = battle.createZombie(ActorSprite.stepZombies[battle.phase - 1][battle.step][i]);
						z.posX = WaveSpawner.randomEntryX();
						z.posY = WaveSpawner.rowY(i);
						comingZombies[i] = z;
					}
				}
				break;

			case ST_SELECT:
				selRow = 0;
				selCol = 1;
				pickedPlant = null;
				selRow = 0;
				selCol = 2;
				// Selection starts with the cursor on row 0, column 2 and no plant carried.
				battle.plantTypes[0].initIdleFrames();
				break;
		}
		screenState = state;
	}

	public final void onKey(int keys) {
		switch (screenState) {
			case ST_BATTLE:
				if (menuOpen) {
					handleMenuKey(keys);
					return;
				}
				if (PopupQueue.instance != null) {
					PopupQueue.instance.handleKey(keys);
					return;
				}
				// In phase 3 or 4 any key releases the cached art and returns to the owner screen.
				if (GameState.phase == 3) {
					releaseMemory();
					GameCanvas.setScreen(owner);
					return;
				}
				if (GameState.phase == 4) {
					releaseMemory();
					GameCanvas.setScreen(owner);
					return;
				}

				// While the reward panel is up, only key mask 16416 is acted on, and it loads the
				// next level.
				if (reward > 0 && GameState.phase == 2) {
					if (hasFlag(keys, 16416)) {
						setState((byte) ST_LOAD);
					}
					return;
				}

				if (pickedPlant != null) {
					board.handleKey(keys);
					// Cancelling drops the carried plant and recentres the board cursor at row 2,
					// column 3, which is also where picking starts.
					if (hasFlag(keys, 524288)) {
						pickedPlant = null;
						board.row = 2;
						board.column = 3;
					}
				} else {
					if (hasFlag(keys, 4112)) {
						selCol = (selCol == 0) ? 4 : selCol - 1;
					} else if (hasFlag(keys, 8256)) {
						selCol = (selCol == 4) ? 0 : selCol + 1;
					} else if (hasFlag(keys, 3332)) {
						selRow = (selRow == 1) ? 0 : 1;
					} else if (hasFlag(keys, 8)) {
						MapScene.scroll(30);
					} else if (hasFlag(keys, 2)) {
						MapScene.scroll(-30);
					}

					// Tutorial chain: on the first step, moving to cell 0,0 shows tips 1 and 2 in
					// turn and swallows the rest of this key.
					if (levelType == 0 && battle.phase == 0 && battle.step == 0 && selRow == 0 && selCol == 0
						&& (tipStep == 1 || tipStep == 2)) {
						PopupQueue.showTip(tipStep++, 2);
						return;
					}
				}

				if (hasFlag(keys, 49184)) {
					if (pickedPlant != null) {
						// The plant is released only when placePlant accepts the cell; on refusal
						// it stays picked for another try.
						if (battle.placePlant(pickedPlant, board.row, board.column)) {
							pickedPlant = null;
							if (levelType == 0 && battle.phase == 0 && battle.step == 0 && selRow == 0 && selCol == 0 && tipStep == 4) {
								PopupQueue.showTip(tipStep++, 2);
								return;
							}
						}
					} else {
						board.row = 2;
						board.column = 3;
						int idx = selRow * 5 + selCol;
						if (idx < battle.hand.size()) {
							// selectCard maps the hand index to a plant type, or returns a
							// negative value to refuse, for example when the card can't be used.
							idx = battle.selectCard(idx);
							if (idx >= 0) {
								if (levelType == 0 && battle.phase == 0 && tipStep == 3) {
									PopupQueue.showTip(tipStep++, 2);
								}
								pickedPlant = battle.createPlant(idx);
								pickedPlant.initIdleFrames();
							}
						}
					}
				} else if (keys == 65536) {
					menuOpen = true;
					menuIndex = 0;
					sound.reset();
					if (GameState.phase == 0) {
						GameState.paused = true;
					}
				}
				break;

			case ST_SELECT:
				if (menuOpen) {
					handleMenuKey(keys);
					return;
				}

				// Key 32768 opens a detail popup for the cell under the cursor. A zombie row past
				// the preview count shows the last preview zombie.
				if (popupCard == null && popupZombie == null) {
					if (keys == 32768) {
						if (selCol == 5 && selRow < 4) {
							if (selRow < comingZombies.length) {
								popupZombie = battle.createZombieCopy(comingZombies[selRow].prop.id);
							} else {
								popupZombie = battle.createZombieCopy(comingZombies[comingZombies.length - 1].prop.id);
							}
						} else if (selCol < 5) {
							if (selRow < 4) {
								popupCard = battle.createPlantCopy(selRow * 5 + selCol);
							} else {
								int idx = (selRow - 4) * 5 + selCol;
								if (battle.hand != null && idx < battle.hand.size()) {
									popupCard = battle.createPlantCopy(((TileSprite) battle.hand.elementAt(idx)).model.id);
								}
							}
						}
					}
				} else if (keys == 65536) {
					popupCard = null;
					popupZombie = null;
					return;
				}

				if (popupCard == null && popupZombie == null) {
					if (hasFlag(keys, 1028)) {
						selRow = (selRow == 0) ? 5 : selRow - 1;
					} else if (hasFlag(keys, 2304)) {
						selRow = (selRow == 5) ? 0 : selRow + 1;
					} else if (hasFlag(keys, 4112)) {
						selCol = (selCol == 0) ? 5 : selCol - 1;
					} else if (hasFlag(keys, 8256)) {
						selCol = (selCol == 5) ? 0 : selCol + 1;
					}
					if (hasFlag(keys, 16416)) {
						// Confirm adds a plant type unless its state is 2, removes the hand card
						// under the cursor, starts the scroll back if the hand is not empty, or
						// empties the hand by removing slot 0 until that fails.
						if (selRow < 4 && selCol < 5) {
							int idx = selRow * 5 + selCol;
							if (battle.plantTypes[idx].state != 2) {
								battle.addToHand(selRow * 5 + selCol);
							}
						} else if (selRow >= 4 && selCol < 5) {
							int idx = (selRow - 4) * 5 + selCol;
							battle.removeFromHand(idx);
						} else if (selCol == 5 && selRow == 4) {
							if (battle != null && battle.hand != null && battle.hand.size() > 0) {
								setState((byte) ST_SCROLL);
							}
						} else if (selCol == 5 && selRow == 5) {
							while (battle.removeFromHand(0)) {
							}
						}
					} else if (keys == 65536) {
						menuOpen = true;
						menuIndex = 0;
						sound.reset();
					}
					return;
				}
				break;
		}
	}

	private static void releaseMemory() {
		GfxUtil.clearImageCache();
		// Resetting the phase keeps result phases 3 and 4 from carrying into the next time this
		// screen is used.
		GameState.phase = 0;
		System.gc();
	}

	private void handleMenuKey(int keys) {
		if (showBackPrompt) {
			// Confirming the back prompt sends the owner to state 1 and clears the popup queue so
			// nothing from this battle stays queued.
			if (hasFlag(keys, 32768)) {
				owner.setState((byte) 1);
				GameCanvas.setScreen(owner);
				menuOpen = false;
				GameState.paused = false;
				if (PopupQueue.instance != null) {
					PopupQueue.instance.clear();
					PopupQueue.instance = null;
				}
				showBackPrompt = false;
				return;
			}
			if (hasFlag(keys, 65536)) {
				showBackPrompt = false;
			}
			return;
		}
		if (hasFlag(keys, 1028)) {
			menuIndex = (menuIndex == 0) ? 5 : menuIndex - 1;
			return;
		}
		if (hasFlag(keys, 2304)) {
			menuIndex = (menuIndex == 5) ? 0 : menuIndex + 1;
			return;
		}
		if (hasFlag(keys, 49184)) {
			// Entry 0 resumes, 1 restarts the level, 2 and 4 open help and about through a shared
			// ExtraMenu, 3 toggles sound and 5 asks before leaving. Resume restarts bg1 in both
			// branches, since phase 2 reaches the playSound at the end.
			switch (menuIndex) {
				case 0:
					menuOpen = false;
					GameState.paused = false;
					if (battle.phase != 2) {
						playSound("mid/bg1.mid", -1);
						return;
					}
					break;
				case 1:
					menuOpen = false;
					setState((byte) ST_LOAD);
					GameState.paused = false;
					return;
				case 2:
					if (owner.extraMenu == null) {
						owner.extraMenu = new ExtraMenu();
					}
					owner.extraMenu.showHelp(this);
					return;
				case 3:
					soundOn = !soundOn;
					return;
				case 4:
					if (owner.extraMenu == null) {
						owner.extraMenu = new ExtraMenu();
					}
					owner.extraMenu.showAbout(this);
					return;
				case 5:
					showBackPrompt = true;
					return;
				default:
					return;
			}
		} else {
			if (keys != 65536) {
				return;
			}
			menuOpen = false;
			GameState.paused = false;
		}
		playSound("mid/bg1.mid", -1);
	}

	private static void drawBackdrop(Graphics g) {
		// The reduced backdrop covers a 238x210 area with tmbg strips at y 0, 36, …, 180.
		if (BattleEffect.reduced) {
			g.setClip(0, 0, 238, 210);
			for (int i = 0; i <= 210; i += 36) {
				GfxUtil.drawImage(g, GfxUtil.loadImage("/tmbg.png"), 0, i, 0);
			}
			g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
		}
	}

	public final void update() {
		// An open pause menu freezes loading, scrolling and combat alike.
		if (menuOpen) {
			return;
		}
		switch (screenState) {
			case ST_LOAD:
				if (PopupQueue.instance == null || !PopupQueue.instance.isLoading(2)) {
					break;
				}
				timer++;
				if (timer == 5) {
					// Built on first use only and then reused. clearWave and setPhase ready it for
					// the level taken from save slots 9-11 for type 1, or from getProgress
					// otherwise.
					if (battle == null) {
						battle = new PlantDefenseGame();
						battle.setListener(this);
					}
					battle.clearWave();
					BattleEffect.reduced = false;
					GameState.phase = 0;
					if (levelType == 1) {
						BattleEffect.reduced = false;
						battle.setPhase(levelType, GameState.saveData.values[9], GameState.saveData.values[10], GameState.saveData.values[11]);
					} else {
						int[] info = GameState.saveData.getProgress();
						battle.setPhase(levelType, info[0], info[1], info[2]);
						// Progress group 2 turns on the reduced backdrop and the restricted-card
						// frame in drawHand.
						if (info[0] == 2) {
							BattleEffect.reduced = true;
						}
					}
					pickedPlant = null;
					if (board == null) {
						board = new MapScene(battle);
					}
					board.redrawBuffer();
					pendingStep = 0;
				} else if (timer == 8) {
					battle.loadScript();
					timer = 0;
					PopupQueue.dismiss();
					setState((byte) ST_SCROLL);
				}
				break;

			case ST_SCROLL:
				// scroll returns false once the map reaches its end, which ends this state.
				boolean moving = MapScene.scroll(scrollDirection * 10);
				if (!moving) {
					if (scrollDirection == -1) {
						setState((byte) ST_BATTLE);
					} else {
						// The first tutorial phase skips selection: it deals card 0, plus card 1
						// on step 1, and scrolls straight back into battle.
						if (levelType == 0 && battle.phase == 0) {
							battle.addToHand(0);
							if (battle.step == 1) {
								battle.addToHand(1);
							}
						} else {
							setState((byte) ST_SELECT);
						}
						scrollDirection = -1;
					}
				}
				break;

			case ST_BATTLE:
				// Combat runs each frame until collectReward reports a result. Reward 100 sets
				// phase 4, while 1 and 2 show tips 19 and 20. Every result advances the step,
				// plays the win tune and, unless phase 4 was set, moves to phase 2.
				if (reward <= 0) {
					reward = battle.collectReward();
					if (reward > 0 && GameState.phase == 0) {
						if (reward == 100) {
							GameState.phase = 4;
						} else if (reward == 1) {
							PopupQueue.showTip(19, 2);
						} else if (reward == 2) {
							PopupQueue.showTip(20, 2);
						}
						if (battle.step == 4 && battle.phase < 4) {
							PopupQueue.showTip((battle.phase - 1 << 1) + 12, battle.phase << 1);
						}
						battle.nextStep();
						if (GameState.phase == 0) {
							GameState.phase = 2;
						}
						playSound("mid/win.mid", 1);
					} else if (battle != null) {
						battle.resolveCombat();
						battle.tick();
					}
				}
				break;

			case ST_SELECT:
				return;
		}
	}
}
