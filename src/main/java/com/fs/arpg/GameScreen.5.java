package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
	private int clearedFlag;
	private Image background;
	private byte[] dataBytes;
	private Sprite activeMap;
	private boolean dirty;
	private int cameraX;
	private int cameraTargetX;

	private int[] slotIds = new int[100];

	public String[] labels;

	private Image arrowImage;
	private Image frameImage;
	private Image barImage2;
	private Image iconImage2;
	private Image iconImage;
	private Image arrowUpImage;
	private Image arrowDownImage;
	private Image barImage3;
	private Image barEndImage;
	private Image portraitImage;
	private Image bgImage;
	public ScriptRunner player;

	private int[] classList = Hero.getInstance().getValues(this.classIndex);
	private boolean running = true;

	// Camera offset X/Y
	int cameraX2;
	int cameraY;

	private boolean hasSelection;

	private boolean paused;

	private boolean dialogDone;

	private Image iconQ;

	private char[] dialogText;

	private boolean battleActive;
	private Image fadeImage;
	private int[] overlayPixels;
	private boolean overlayEnabled;
	/** 渐变总步数 */
	private int fadeSteps = 34;
	public Sprite dialogPanel;
	public boolean effectActive;
	int mode3 = 0;
	public long lastSaveTime;
	boolean menuOpen;
	private Image background2;
	Image avatarImage;
	char[] chatBuffer;
	private Image barImageU;
	private Image detailPanel;
	private Image barImageW;
	private Image barImageX;
	private Image arrowImage3;
	private Image applyChoice;
	private Sprite mapSprite;
	private Sprite optionSpriteH;
	private Sprite nextMap;
	ScriptRunner callback;
	TextRenderer textRenderer;
	int scrollY;
	private Sprite hudSprite;
	private Image footerImage;
	private Image iconZ;
	private Image iconD;
	private Image iconF;
	private Image iconG;
	long cooldownTime;
	private boolean tipActive;
	// 提示信息缓冲 100条滚动
	private char[][] messageBuffers = new char[100][];
	private int messageIndex = 0;
	private int messageHead = 0;
	private int messageCount = 0;
	private int messageSlide;
	GameMap2 world;
	private ImageCache imageBank;
	private int fadeValue;
	private boolean fadeIn;
	public boolean solidBackdrop;
	private int fadeStep;
	private boolean gameOver;
	private int shakeStep = 0;
	private int frameCount;
	public boolean lightActive;
	private int glowTimer;
	private Platform audioPlayer;
	DialogBox dialogBox;
	boolean introActive;
	char[] introChars;
	int introOffset;
	// 光柱各层的宽度与内缩
	private int[] lightOffsets = {40, 2, 3, 5, 7};
	boolean inputLocked;
	private int phase; // 0=MOVING_IN, 1=ACTIVE, 2=MOVING_OUT
	private int phaseTimer; // Y offset for curtain
	boolean fadingOut;
	int captionColor;
	private char[] titleChars;
	private char[] subtitleChars;
	boolean captionVisible;
	char[] captionText;
	private boolean minimapVisible;
	char[] minimapLabel;
	private int minimapPan;
	private int minimapPanY;
	private int minimapPanX;
	private Image detailBgImage;
	private Image slotFrame;
	Image cellImage;
	private boolean active;
	boolean inMenu;
	private char[] hintText;
	private char[] footerText2;
	private char[] footerText1;
	private int animTick2;
	private boolean refreshed;
	private boolean forgeMode;
	private int mode2;
	private Buff forgeResult;
	private short[] costIds;
	private short[] costNeeded;
	private short[] costHave;
	private int forgeCost;
	private int taskReward;
	private boolean forgeRowChanged;
	private boolean forgeColChanged;

	private short[][] recipeGrid;
	private int forgeCol;
	private int forgeRow;
	private boolean pressing;
	private int lastTapTime;
	private int tapCount;
	private int clickState;
	/**
	 * pressing animation frame counter （0-3 按下 4 抬起）
	 */
	private int frameCounter;
	private boolean resetPending;
	public boolean isTrialMode;
	private boolean confirmForge;

	String[] descriptions;
	int scrollIndex;
	int scrollX;
	int scrollWidth;

	public final void render(Graphics g) {
		switch (mode3) {
			case 2:
			case 4:
				if (fadeIn) {
					shakeView(g);
					g.setColor(fadeValue);
					g.fillRect(0, 0, 240, 320);
					this.drawSprites(g);
					if (fadingOut) {
						this.drawCaption(g);
					} else {
						this.drawHud(g);
						g.translate(-g.getTranslateX(), -g.getTranslateY());
						if (dialogBox.isActive()) {
							dialogBox.render(g);
						}
					}
					return;
				}
				if (this.paused && this.dialogDone) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xFFFFFF);
					int lineOffset = this.textRenderer.measureWrappedHeight(this.dialogText, 200) >> 1; // 多行文本垂直居中
					TextRenderer textRenderer = this.textRenderer;
					TextRenderer.drawWrappedText(g, this.dialogText, 20, 160 - lineOffset, 200);
					this.textRenderer.drawAlignedString(g, "Trở lại menu chính", 240, 320, 40);
					return;
				}
				if (this.fadingOut) {
					this.drawCaption(g);
					return;
				}
				// 锻造界面
				if (forgeMode) {
					this.drawTopLayer(g);
					drawBackdrop(g, 0x0A);
					g.setColor(12051967);
					DrawUtil.drawAligned(g, detailBgImage, 0, 78, detailBgImage.getWidth(), detailBgImage.getHeight() - 78, 1, 0, 184, 0);
					DrawUtil.drawAligned(g, detailBgImage, 0, 78, detailBgImage.getWidth(), detailBgImage.getHeight() - 78, 3, 120, 184, 0);
					g.fillRect(0, 184, 240, 1);
					g.drawImage(bgImage, 0, 200, 0);
					g.setColor(1452623);
					g.fillRect(80, 193, 153, 17);
					g.setColor(16313003);
					g.fillRect(80, 210, 153, 83);
					this.drawPanelFrame(g, 80, 193, 153, 100);
					this.drawPanel(g, 4, 50, 128, 128, 16313003);
					this.drawPanelItem(g, this.forgeResult, 138, 50, 100, 128);
					g.fillRect(0, 20, 240, 1);
					// 价格与概率: 图标分三帧
					int priceIconW = this.iconImage2.getWidth();
					int frameH = this.iconImage2.getHeight() / 3;
					DrawUtil.drawClipped(g, this.iconImage2, 128, 23, 0, frameH, priceIconW, frameH);
					g.setColor(15386675);
					this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.forgeCost).toString(),
							128 + (priceIconW >> 1), frameH + 23 + 2, 17);
					DrawUtil.drawClipped(g, this.iconImage2, 195, 23, 0, frameH << 1, priceIconW, frameH);
					this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.taskReward).append("%").toString(), 195 + (priceIconW >> 1), frameH + 23 + 2, 17);
					g.drawImage(this.cellImage, 4, 23, 0);
					g.setColor(Buff.getColor(this.forgeResult.template.rarity)); // 武器 名字 颜色
					this.textRenderer.drawTextAt(g, this.forgeResult.template.name, 27, 29); // 武器 名字
					this.forgeResult.template.drawIcon(g, 6, 25); // 武器 图标
					g.setColor(15179265);
					g.fillRect(22, 2, 56, 16);
					g.setColor(0);
					g.fillRect(23, 3, 54, 14);
					// 当前配方行 / 总行数
					StringBuffer forgeRowDisplay;
					(forgeRowDisplay = new StringBuffer()).append(this.forgeRow + 1).append("/").append(this.recipeGrid.length);
					g.setColor(16777215);
					this.textRenderer.drawAlignedString(g, forgeRowDisplay.toString(), 50, 4, 17);
					int shiftX = this.forgeRowChanged ? 2 : 0;
					int shiftY = this.forgeColChanged ? 2 : 0;
					g.drawImage(this.iconImage, 17 - shiftX, 2, 24);
					DrawUtil.drawAligned(g, this.iconImage, 0, 0, this.iconImage.getWidth(), this.iconImage.getHeight(), 2, 83 + shiftY, 2, 0);
					this.forgeRowChanged = false;
					this.forgeColChanged = false;

					int arrowW = this.barImage2.getWidth();
					int arrowIndex = this.barImage2.getHeight() / 5;
					DrawUtil.drawClipped(g, this.barImage2, 240 - arrowW, 0, 0, arrowIndex * this.mode2, arrowW, arrowIndex);
					g.drawImage(this.frameImage, 81, 193, 0);
					this.paintFooter(g);

					g.drawImage(this.slotFrame, 5, 51, 0);
					DrawUtil.drawClipped(g, this.iconImage2, 39, 56, 0, 0, priceIconW, frameH);
					g.setColor(4137752);
					int rowHeight = 25;
					if (this.recipeGrid[this.forgeRow].length == 5) {
						rowHeight = 20;
					}
					for (int row = 0; row < this.recipeGrid[this.forgeRow].length; row++) {
						Item item = GameState.getItem(this.recipeGrid[this.forgeRow][row]);
						if (row == this.forgeCol) {
							this.drawPanelBox(g, 5, 77 + row * rowHeight - 6, 126, 24);
						} else {
							g.setColor(4137752);
						}
						this.textRenderer.drawTextAt(g, item.name, 14, 77 + row * rowHeight);
					}
					// 锻造材料
					g.setColor(1907219);
					int rowY = 218;
					g.setColor(1518416);
					g.drawRect(175, 195, 1, 96); // x, y, w, h
					g.drawRect(203, 195, 1, 96);
					int length = this.costIds.length;
					for (int index = 0; index < length; index++) {
						g.setColor(1907219);
						Item item = GameState.getItem(this.costIds[index]);
						this.textRenderer.drawAlignedText(g, item.name, 125, rowY, 17); // 材料名字
						this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.costNeeded[index]).toString(), 189, rowY, 17); // 需求
						if (this.costHave[index] < this.costNeeded[index]) { // 持有 不足时颜色变红
							g.setColor(16711680);
						}
						this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.costHave[index]).toString(), 218, rowY, 17); // 持有
						rowY += 18;
					}
					if (this.mode2 == 0) {
						if (this.forgeRow < 4) {
							this.optionSpriteH.sequenceId = (short) (this.forgeRow * 3 + ((this.forgeCol >> 1) + 1));
							this.optionSpriteH.posX = 40;
							this.optionSpriteH.posY = 276;
							this.optionSpriteH.draw(g, 0, 0);
							this.optionSpriteH.update();
							if (this.forgeCol >= 3) {
								this.nextMap.sequenceId = 1;
								this.nextMap.posX = 40;
								this.nextMap.posY = 252;
								this.nextMap.draw(g, 0, 0);
								this.nextMap.update();
							} else if (this.forgeCol == 1) {
								this.nextMap.sequenceId = 0;
								this.nextMap.posX = 40;
								this.nextMap.posY = 252;
								this.nextMap.draw(g, 0, 0);
								this.nextMap.update();
							}
						} else {
							this.optionSpriteH.sequenceId = (short) (this.forgeRow * 3 + (this.forgeCol + 1 >> 1));
							this.optionSpriteH.posX = 40;
							this.optionSpriteH.posY = 276;
							this.optionSpriteH.draw(g, 0, 0);
							this.optionSpriteH.update();
							if (this.forgeCol >= 4) {
								this.nextMap.sequenceId = 1;
								this.nextMap.posX = 40;
								this.nextMap.posY = 252;
								this.nextMap.draw(g, 0, 0);
								this.nextMap.update();
							} else if (this.forgeCol == 2) {
								this.nextMap.sequenceId = 0;
								this.nextMap.posX = 40;
								this.nextMap.posY = 252;
								this.nextMap.draw(g, 0, 0);
								this.nextMap.update();
							}
						}
						if (this.optionSpriteH.sequenceId >= 15) {
							this.optionSpriteH.sequenceId = 14;
						}
					} else {
						if (this.mode2 == 1) {
							short itemId = (short) (119 + this.forgeRow);
							if (GameState.player.parts[0] != this.imageBank.lookup(itemId)) {
								GameState.player.parts[0] = this.imageBank.lookup(itemId);
							}
						}
						if (this.mode2 == 2) {
							short itemId = (short) (124 + this.forgeRow);
							if (GameState.player.parts[1] != this.imageBank.lookup(itemId)) {
								GameState.player.parts[1] = this.imageBank.lookup(itemId);
							}
						}
						// 绘制玩家角色
						GameState.player.animator.drawFrame(g, 1, (this.animTick2 >> 1) % 4, 40, 268, GameState.player);
						this.animTick2++;
					}
					this.drawMessages(g, this.footerText1, this.footerText2);
					if (this.confirmForge) {
						this.drawBlink(g);
					}
					if (this.dialogBox.isActive() && !this.audioPlayer.isShowing()) {
						this.dialogBox.render(g);
					}
					if (this.audioPlayer.isShowing()) {
						this.audioPlayer.render(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						this.drawTopLayer(g);
						break;
					} else {
						return;
					}
				}

				if (battleActive && fadeStep > fadeSteps >> 1) {
					++fadeStep;
					g.setColor(0);
					if (this.fadeImage != null) {
						g.drawImage(this.fadeImage, 0, 0, 0);
						this.mapSprite.draw(g, this.mapSprite.posX - 120, 0);
						this.mapSprite.update();
					}
					this.drawBattleTransition(g);
				} else {
					if (this.introActive) {
						DrawUtil.fillScreen(g, 0); // 黑色

						// 文本向上滚动, 滚完后结束
						g.setClip(20, 20, 200, 280);
						int introX = 20 - this.introOffset;
						int textEnd = this.textRenderer.drawWrappedColored(g, this.introChars, 170, 20, introX, 0xFFFFFF, 0xFF0000, -1);
						this.introOffset += 3; // 滚动速度
						if (this.introOffset >= textEnd) {
							this.introActive = false;
							this.introOffset = 0;
							this.callback.resumeChain();
						}

						g.setClip(0, 0, 240, 320);
						g.setColor(0xffffff);
						this.textRenderer.drawAlignedString(g, "bỏ qua", 240, 320, 40);
						return;
					}
					if (this.inMenu && this.active) {
						paintPanel(g);

						if (this.confirmForge) {
							this.drawBlink(g);
						}

						try {
							if (this.dialogBox.isActive() && !this.audioPlayer.isShowing()) {
								this.dialogBox.render(g);
							}
							if (this.audioPlayer.isShowing()) {
								this.audioPlayer.render(g);
								if (this.dialogBox.isActive()) {
									this.dialogBox.render(g);
								}
								this.drawTopLayer(g);
								break;
							} else {
								this.drawTopLayer(g);
								break;
							}
						} catch (Exception ex) {
						}
					}
					if (this.refreshed) {
						this.drawRefreshedScreen(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						if (this.audioPlayer.isShowing()) {
							this.audioPlayer.render(g);
							this.drawTopLayer(g);
							break;
						} else {
							this.drawTopLayer(g);
							break;
						}
					}
					shakeView(g);
					// 受击时画面上下偏移
					if (!this.gameOver) {
						if (this.shakeStep == 1) {
							g.translate(0, -2);
							++this.shakeStep;
						}
					} else {
						this.gameOver = false;
						g.translate(0, 2);
						++this.shakeStep;
					}
					g.translate(0, 39);

					int viewX = this.cameraX2;
					int viewY = this.cameraY;
					int bgX = viewX;
					// 背景绘制
					if (this.solidBackdrop) {
						g.setColor(this.fadeStep);
						g.fillRect(-20, -20, 280, 360);
					} else {
						GameState.tileMap.drawBackground(g, bgX, viewY);
					}
					System.currentTimeMillis();
					GameState.activeTask.draw(g, viewX, viewY);
					this.drawEvents(g);
					this.paintRays(g);
					this.paintBars(g);
					GameState.effectLayer.draw(g, cameraX2, cameraY);
					this.paintEffects(g);
					if (this.hasSelection) {
						final Rect selectionRect = new Rect();
						final int beamX = GameState.player.posX - viewX;
						final int beamY = GameState.player.posY - viewY;
						GameState.player.queryTo(selectionRect);

						final int[] beamWidths = {34, 32, 28, 24};
						switch (GameState.player.direction) {
							case 0: // up
								final int upX = beamX - 20;
								final int upHeight = beamY - 50;
								g.setColor(46577);
								g.fillRect(upX, 0, beamWidths[0], upHeight);
								g.setColor(978167);
								g.fillRect(upX + 1, 0, beamWidths[1], upHeight);
								g.setColor(13892349);
								g.fillRect(upX + 2, 0, beamWidths[2], upHeight);
								g.setColor(16777215);
								g.fillRect(upX + 5, 0, beamWidths[3], upHeight);
								break;
							case 1: // down
								final int downX = beamX - 15;
								final int downY = beamY + 10;
								g.setColor(46577);
								g.fillRect(downX, downY, beamWidths[0], 320);
								g.setColor(978167);
								g.fillRect(downX + 1, downY, beamWidths[1], 320);
								g.setColor(13892349);
								g.fillRect(downX + 2, downY, beamWidths[2], 320);
								g.setColor(16777215);
								g.fillRect(downX + 5, downY, beamWidths[3], 320);
								break;
							case 2: // left
								final int leftWidth = beamX - 30;
								final int leftY = beamY - 40;
								g.setColor(46577);
								g.fillRect(0, leftY, leftWidth, beamWidths[0]);
								g.setColor(978167);
								g.fillRect(0, leftY + 1, leftWidth, beamWidths[1]);
								g.setColor(13892349);
								g.fillRect(0, leftY + 2, leftWidth, beamWidths[2]);
								g.setColor(16777215);
								g.fillRect(0, leftY + 5, leftWidth, beamWidths[3]);
								break;
							case 3: // right
								final int rightX = beamX + 30;
								final int rightY = beamY - 40;
								final int rightWidth = 240 - rightX;
								g.setColor(46577);
								g.fillRect(rightX, rightY, rightWidth, beamWidths[0]);
								g.setColor(978167);
								g.fillRect(rightX, rightY + 1, rightWidth, beamWidths[1]);
								g.setColor(13892349);
								g.fillRect(rightX, rightY + 2, rightWidth, beamWidths[2]);
								g.setColor(16777215);
								g.fillRect(rightX, rightY + 5, rightWidth, beamWidths[3]);
								break;
						}
						this.hasSelection = false;
					}
					this.drawTriangles(g);
					GameState.tileMap.drawMiddle(g, cameraX2, cameraY);
					GameState.tileMap.drawForeground(g, cameraX2, cameraY);
					GameState.objectLayer.draw(g, cameraX2, cameraY);
					this.drawSprites(g);
					if (this.dirty && this.activeMap != null) {
						if (this.cameraX != this.cameraTargetX) {
							this.activeMap.setScroll(this.cameraX);
						}
						this.activeMap.draw(g, cameraX2, cameraY);
						if (this.activeMap.isLastFrame()) {
							this.activeMap.resetFrame();
						} else {
							this.activeMap.advanceFrame();
						}
						// 每帧移动 6, 到达目标后通知回调
						if (this.cameraX != this.cameraTargetX) {
							if (this.cameraX < this.cameraTargetX) {
								this.cameraX += 6;
								if (this.cameraX >= this.cameraTargetX) {
									this.cameraX = this.cameraTargetX;
									if (this.callback != null) {
										this.callback.onEvent(0, null);
										this.callback = null;
									}
								}
							} else {
								this.cameraX -= 6;
								if (this.cameraX <= this.cameraTargetX) {
									this.cameraX = this.cameraTargetX;
									if (this.callback != null) {
										this.callback.onEvent(0, null);
										this.callback = null;
									}
								}
							}
						}
					}

					if (this.lightActive && this.world.target != null) {
						final int lightX = this.world.target.posX - viewX;
						final int lightY = this.world.target.posY - 40 - viewY;
						final int lightWidth = this.lightOffsets[0];
						g.setColor(22949);
						g.fillRect(lightX - (lightWidth >> 1), lightY, lightWidth, 320);
						g.setColor(1617041);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[1], lightY, lightWidth - (this.lightOffsets[1] << 1), 320);
						g.setColor(3211134);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[2], lightY, lightWidth - (this.lightOffsets[2] << 1), 320);
						g.setColor(10026943);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[3], lightY, lightWidth - (this.lightOffsets[3] << 1), 320);
						g.setColor(16777215);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[4], lightY, lightWidth - (this.lightOffsets[4] << 1), 320);
						// 玩家处于光柱范围内
						if (lightX - (lightWidth >> 1) <= GameState.player.posX - viewX && lightX - (lightWidth >> 1) + this.lightOffsets[0] >= GameState.player.posX - viewX) {
							GameState.player.onHit(this.world.target);
						}
						this.glowTimer++;
						if (this.glowTimer >= 7) {
							this.lightActive = false;
						}
					}

					this.drawDigitsColumn(g);
					if (this.minimapVisible) { // 区域名
						g.setColor(16777215);
						final int minimapW = this.textRenderer.textWidth(this.minimapLabel);
						final int lineWidth = minimapW + 4;
						final int minimapX = 240 - lineWidth >> 1;
						g.drawLine(minimapX, 100, minimapX + lineWidth, 100);
						g.drawLine(minimapX, 101, minimapX + lineWidth, 101);
						final int textX = 240 - minimapW >> 1;
						g.setClip(textX, 100 - this.minimapPanX, minimapW, this.minimapPanX);
						this.textRenderer.drawShadowedText(g, this.minimapLabel, textX, 100 - this.minimapPanX, 16777215, 0);
						g.setClip(0, 0, 240, 320);
						switch (this.minimapPan) {
							case 0: {
								++this.minimapPanX;
								if (this.minimapPanX >= 16) {
									this.minimapPanX = 16;
									this.minimapPan = 1;
								}
								break;
							}
							case 1: {
								++this.minimapPanY;
								if (this.minimapPanY >= 10) {
									this.minimapPan = 2;
									break;
								}
								break;
							}
							case 2: {
								--this.minimapPanX;
								if (this.minimapPanX <= 0) {
									this.minimapVisible = false;
									break;
								}
								break;
							}
						}
					}
					if (!this.menuOpen) {
						if (this.tipActive) {
							final char[] tipText = this.messageBuffers[this.messageIndex];
							final int tipWidth = this.textRenderer.textWidth(tipText);
							final int tipInnerWidth = tipWidth + 4;
							final int boxWidth = tipInnerWidth + 10;
							g.setColor(16766827);
							g.fillRect(3, 240 - this.messageSlide, boxWidth, 25);
							g.setColor(531216);
							g.fillRect(5, 240 - this.messageSlide + 2, boxWidth - 4, 21);
							g.setColor(16777215);
							this.textRenderer.drawCharsAt(g, tipText, 10, 247 - this.messageSlide);
							if (this.messageSlide < 25) {
								this.messageSlide += 3;
								if (this.messageSlide >= 25) {
									this.messageSlide = 0;
									++this.messageIndex;
									if (this.messageIndex >= 100) {
										this.messageIndex = 0;
									}
									--this.messageCount;
									if (this.messageCount == 0) {
										this.tipActive = false;
										this.messageIndex = 0;
										this.messageHead = 0;
									}
								}
							}
						}
					}
					this.drawParticles(g);
					g.translate(0, -39);
					g.setClip(0, 0, 240, 320);
					if (!this.inputLocked || this.phase != 1) {
						this.drawStatusBar(g, 0);
					}
					this.drawMessage(g);
					if (this.effectActive) {
						this.dialogPanel.posX = GameState.player.posX;
						this.dialogPanel.posY = GameState.player.posY + 40;
						this.dialogPanel.draw(g, cameraX2, cameraY);
						this.dialogPanel.advanceFrame();
						if (this.dialogPanel.isLastFrame()) {
							this.effectActive = false;
						}
					}
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					if (this.captionVisible) {
						this.captionColor = 16776960;
						this.drawText(g, this.captionText, 5, 30);
					}
					g.setClip(0, 0, 240, 320);
					this.drawDialogLayer(g);
					// 上下黑边: 0 展开, 2 收起
					if (this.inputLocked) {
						if (this.phaseTimer > 0) {
							g.setColor(0);
							g.fillRect(0, 0, 240, this.phaseTimer);
							g.fillRect(0, 320 - this.phaseTimer, 240, this.phaseTimer);
						}
						if (this.phase == 0) {
							if (this.phaseTimer < 40) {
								this.phaseTimer += 2;
							}
							if (this.phaseTimer >= 40) {
								this.phaseTimer = 40;
								this.phase = 1;
								this.callback.onEvent(0, null);
							}
						} else if (this.phase == 2) {
							this.phaseTimer -= 2;
							if (this.phaseTimer <= 0) {
								this.phaseTimer = 0;
								this.inputLocked = false;
								this.callback.onEvent(0, null);
							}
						}
					}
					this.drawTransition(g);
					this.drawResults2(g);
					if ((GameState.menu == null || !this.paused && GameState.menu != null && GameState.menu.isDone()) && !this.audioPlayer.isShowing() && !this.inMenu) {
						this.drawMessages(g, this.titleChars, this.subtitleChars);
						if (this.isTrialMode) {
							g.setColor(16711680); // 红色
							this.textRenderer.drawAlignedString(g, "Nhấn nút 0 rời khỏi chiến trường", 120, 317, 33);
						}
					}

					// 目标血条
					Actor actor = this.world.target;
					if (!this.paused && (GameState.menu == null || GameState.menu.isDone()) && actor != null && actor.visible && actor.friendly) {
						final int height = this.arrowDownImage.getHeight();
						final int width1 = this.arrowDownImage.getWidth();
						g.drawImage(this.arrowUpImage, 120, 290, 17);
						DrawUtil.drawClipped(g, this.arrowDownImage, (240 >> 1) - (width1 >> 1), 295, 0, 0, width1 * actor.hpPercent / 100, height);
					}

					this.drawHud(g);

					if (this.overlayEnabled) {
						DrawUtil.drawPixels2(g, this.overlayPixels, 120, 0, 0, 120, 160);
						DrawUtil.drawPixels2(g, this.overlayPixels, 120, 0, 160, 120, 160);
						DrawUtil.drawPixels2(g, this.overlayPixels, 120, 120, 0, 120, 160);
						DrawUtil.drawPixels2(g, this.overlayPixels, 120, 120, 160, 120, 160);
						g.setClip(0, 0, 240, 320);
					}

					if (this.pressing) {
						int digitW = this.iconZ.getWidth() / 10;
						int iconW = this.iconG.getWidth() / 10;
						if (this.frameCounter == 0) {
							this.drawDigits(g, this.clickState, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.clickState, this.iconZ, digitW, 0, 166, 79);
						}
						if (this.frameCounter == 1) {
							this.drawDigits(g, this.clickState, this.iconG, iconW, 0, 172, 71);
						}
						if (this.frameCounter == 2) {
							this.clickState = this.tapCount;
							if (this.clickState >= 10) {
								this.drawDigits(g, this.clickState / 10, this.iconZ, digitW, 0, 166 - digitW, 79);
							}
							this.drawDigits(g, this.clickState % 10, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.clickState % 10, this.iconF, digitW, 0, 166, 79);
						}
						if (this.frameCounter == 3) {
							this.drawDigits(g, this.clickState, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.clickState, this.iconZ, digitW, 0, 166, 79);
						}
						if (this.frameCounter >= 0 && this.frameCounter < 4) {
							this.hudSprite.posX = 204;
							this.hudSprite.posY = 105;
							this.hudSprite.sequenceId = 0;
							this.hudSprite.frameNum = (byte) this.frameCounter;
							this.hudSprite.draw(g, 0, 0);
							++this.frameCounter;
						} else if (frameCounter == 4) {
							this.drawDigits(g, this.clickState, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.clickState, this.iconZ, digitW, 0, 166, 79);
							this.hudSprite.posX = 204;
							this.hudSprite.posY = 105;
							this.hudSprite.sequenceId = 1;
							this.hudSprite.frameNum = 0;
							this.hudSprite.draw(g, 0, 0);
							if (GameCanvas.spawnCount - this.lastTapTime >= 20) {
								this.clickState = 1;
								this.tapCount = 0;
								this.pressing = false;
							}
						}
					}
					short skillSlot;
					if ((GameState.menu == null || GameState.menu.isDone() || !this.inputLocked && !this.menuOpen) && (skillSlot
							= GameState.player.skillSlot) >= 0) {
						g.drawImage(this.barImageU, 204, 240, 0);
						int iconX = 0;
						if (skillSlot != 6 && skillSlot != 8 && skillSlot != 0) {
							int iconWidth = 0;
							switch (skillSlot) {
								case 1: {
									iconX = 0;
									iconWidth = 20;
									break;
								}
								case 2: {
									iconX = 20;
									iconWidth = 26;
									break;
								}
								case 3: {
									iconX = 46;
									iconWidth = 26;
									break;
								}
								case 4: {
									iconX = 72;
									iconWidth = 28;
									break;
								}
								case 5: {
									iconX = 100;
									iconWidth = 25;
									break;
								}
								case 7: {
									iconX = 125;
									iconWidth = 26;
									break;
								}
							}
							DrawUtil.drawClipped(g, this.barImageW, 208, 247, iconX, 0, iconWidth, this.barImageW.getHeight());
						} else {
							final int frameWidth = this.barImageX.getWidth() / 3;
							switch (skillSlot) {
								case 0: {
									iconX = frameWidth;
									break;
								}
								case 6: {
									iconX = frameWidth << 1;
									break;
								}
							}
							DrawUtil.drawClipped(g, this.barImageX, 210, 243, iconX, 0, frameWidth, this.barImageX.getHeight());
						}
						if (GameState.player.cooldown != 0) { // 右下角冷却效果
							final int cooldownOffset = (GameState.player.cooldownMax - GameState.player.cooldown) * this.barImageU.getHeight() / GameState.player.cooldownMax;
							DrawUtil.drawClipped(g, this.detailPanel, 204, cooldownOffset + 240, 0, 0, this.barImageU.getWidth(), this.barImageU.getHeight() - cooldownOffset);
						}
						g.drawImage(this.arrowImage3, 214, 240 - arrowImage3.getHeight() - 1, 0);

						if (GameState.getStat("Đạt được thẻ võ tướng") > 1) {
							g.drawImage(this.applyChoice, 204, 240 + this.barImageU.getHeight(), 0);
						}
					}
					if (this.inMenu && !this.active) {
						this.paintPanel(g);
						if (this.confirmForge) {
							this.drawBlink(g);
						}
						this.drawMessages(g, this.hintText, this.footerText2);
						return;
					}
					if (this.audioPlayer.isShowing()) {
						this.audioPlayer.render(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						this.drawTopLayer(g);
						return;
					}
					if (this.dialogBox.isActive()) {
						this.dialogBox.render(g);
					}
					if (this.battleActive && this.fadeStep <= this.fadeSteps >> 1) {
						++this.fadeStep;
						this.drawBattleTransition(g);
						return;
					}
					this.drawTopLayer(g);
					if (this.resetPending) {
						this.drawPendingReset(g);
					}
					// 底部滚动文字
					if (this.scrollIndex >= 0) {
						g.setColor(3086097);
						g.fillRect(0, 280, 240, 16);
						g.setColor(4849460);
						this.textRenderer.drawAlignedString(g, this.descriptions[this.scrollIndex], this.scrollX, 282, 0);
						this.scrollX -= 3;
						if (this.scrollX < -this.scrollWidth) {
							this.scrollX = 240;
						}
					}
					this.drawNotices(g);
					if (this.clearedFlag != 0) {
						int digitW = this.footerImage.getWidth() / 10;
						g.setColor(16711680);
						this.drawDigits(g, this.clearedFlag / 10, this.footerImage, digitW, 0, 230, 44);
						// 边框隔帧闪烁
						if ((GameCanvas.spawnCount & 1) == 0) {
							g.drawRect(0, 39, 239, 280);
						} else {
							g.drawRect(1, 40, 237, 278);
							g.drawRect(2, 41, 235, 276);
							g.drawRect(3, 42, 233, 274);
						}
					}
					GameCanvas.spawnCount++;
				}
				break;
			default:
				break;
		}
	}
}
