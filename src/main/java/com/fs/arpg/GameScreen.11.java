package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
	private Image backgroundImage;
	private byte[] rawData;
	Scene scene;
	private int[] valueBuffer = new int[100];
	public String[] textLines;
	private Image iconImage;
	private Image barImage2;
	private Image frameImage;
	public ScriptRunner player;
	private int tableIndex;
	private int rowOffset;
	private int columnOffset;
	private int[] tableValues = DataStore.getInstance().getIntArray(tableIndex);
	private boolean firstFrame = true;
	int state;
	private boolean paused;
	private boolean finished;
	Entity entity;
	private int[] glowPixels;
	private Image background2;
	private Image barImageU;
	private Image barImageW;
	private Image barImageX;
	TextRenderer textRenderer;
	private StringTable stringTable;
	private int cursorOffset;
	DialogBox dialogBox;
	private Image cursorImage;
	Image cellImage;
	private Image axeImage;
	private Image bandBgImage;
	
	private boolean confirmed;
	
	private boolean active;
	
	private static final int M7_TOOLBAR_HINTS = 7;
	private static final int M8_ITEM_PANEL = 8;
	private static final int M9_SELL_MODE = 9;
	private int menuMode;
	
	private Buff selectedItem;
	boolean inMenu;
	
	private boolean refreshed;
	private short[] itemIds;
	private short[] allItemIds;
	
	private boolean sellMode;
	
	private char[] labelUse;
	private char[] labelUseAlt;
	private char[] labelEquip;
	private char[] labelEquipAlt;
	private char[] labelSell;
	
	private int expMultiplier;
	private int buyLimit;
	private int priceWidth;
	private boolean countChanged;
	private boolean arrowFlag;
	
	private int firstPage;
	private int cursorIndex;
	private Buff selectedEntry;
	private short selectedRecipe;
	private char[] descriptionText;
	private char[] descriptionBytes;
	private int priceCost;
	
	private boolean forgeMode;
	
	private int mode2;
	private Buff currentTask;
	private Buff forgeResult;
	private short[] costIds;
	private short[] costNeeded;
	private short[] costHave;
	private int forgeCost;
	private int taskReward;
	
	private short[][] recipeGrid;
	private int forgeCol;
	private int forgeRow;
	
	private boolean hasAllMaterials;
	private boolean hasPartialMaterials;
	private String missingItemName;
	
	private boolean pressing;
	
	private int lastTapTime;
	private int tapCount;
	private int bestTapCount;
	
	private int clickState;
	
	private int frameCounter;
		
	private boolean resetPending;
	
	private Image starImage;
	private Image barImage;
	private Image headImage;
	private Image gaugeImage;
	private Image rowImage;
	private Image badgeImage;
	private Image ribbonImage;
	private Image rankImage;
	private Image digitImage2;
	private Image colonImage;
	
	public int level;
	private int elapsedSeconds;
	private int startTime;
	public boolean isTrialMode;
	public int killCount;
	private int rankIndex;
	private int animStep2;
	
	private boolean scriptActive;
	private ByteReader scriptReader;
	private int textLength;
	private int actionCounter;
	private int blinkX;
	private int blinkY;
	private int blinkW;
	private int blinkH;
	private boolean blinking;
	private int blinkFrame;
		
	private void drawPanel(Graphics g) {
		drawBackdrop(g, menuMode);
		int iconRegionW = axeImage.getWidth();
		int iconRegionH = axeImage.getHeight() / 10;
		if (menuMode == M8_ITEM_PANEL) {
			DrawUtil.drawClipped(g, bandBgImage, 22, 22, 0, 0, bandBgImage.getWidth(), bandBgImage.getHeight()>>1);
			DrawUtil.drawAligned(g, bandBgImage, 0, bandBgImage.getHeight()>>1, bandBgImage.getWidth(), bandBgImage.getHeight()>>1, 2, 218, 22, 24);
			DrawUtil.drawClipped(g, axeImage, 39, 31, 0, iconRegionH * 3, iconRegionW, iconRegionH);
			DrawUtil.drawClipped(g, axeImage,  174, 31, 0, iconRegionH * 9, iconRegionW, iconRegionH);
		} else{
	      DrawUtil.drawClipped(g, bandBgImage, 22, 22, 0, bandBgImage.getHeight()>>1, bandBgImage.getWidth(), bandBgImage.getHeight()>>1);
	      DrawUtil.drawAligned(g, bandBgImage, 0, 0, bandBgImage.getWidth(), bandBgImage.getHeight()>>1, 2, 218, 22, 24);
	      DrawUtil.drawClipped(g, axeImage, 39, 31, 0, iconRegionH << 3, iconRegionW, iconRegionH);
	      DrawUtil.drawClipped(g, axeImage, 174, 31, 0, iconRegionH << 2, iconRegionW, iconRegionH);
		}
		g.setColor(0x998e4e);
		g.drawRect(22, 51, 198, 132);
		g.drawRect(22, 207, 198, 85);
		
		int cellX = 33;
		int cellY = 59;
		int colIdx = 0;
		textRenderer.drawScrollBarColored(g, 208, 59, 118, cursorIndex, itemIds.length);
		
		for (int i = firstPage * 6; i < firstPage * 6 + 24; i += 1) {
			g.drawImage(cellImage, cellX, cellY, 0);
			if (i < itemIds.length) {
				GameState.getItem(itemIds[i]).draw(g, cellX + 1, cellY + 1);
			}
			
			if (active && cursorIndex == i) {
				g.setColor(0xffffff);
				g.drawImage(cursorImage, cellX + 15, cellY + 15, 0);
			}

			cellX += 30;
			colIdx += 1;
			if (colIdx < 6)
				continue;
			colIdx = 0;
			cellX = 33;
			cellY += 32;
		}
		
		if (descriptionBytes != null) {
			g.setColor(0xa25dda);
			textRenderer.drawTextAt(g, descriptionBytes, 27, 209);
			textRenderer.drawTextAt(g, labelSell, 158, 209);
			textRenderer.drawNumber(g,priceCost,190,209);
			
		}
		
		if (descriptionText != null) {
			g.setColor(0xe57704);
			TextRenderer.drawWrappedText(g, descriptionText, 27, 227, 188);
			
		}
		
		
		if (sellMode) {
			DialogBox.drawFrame(g, 17, 144, 200, 33);

			g.setColor(0x403744);
			char[] useLabel = labelUse;
			if (menuMode == M9_SELL_MODE) {
				useLabel = labelUseAlt;
			}
			textRenderer.drawCenteredLine(g, useLabel, 148);
			char[] equipLabel = labelEquip;
			if (menuMode == M9_SELL_MODE) {
				equipLabel = labelEquipAlt;
			}
			textRenderer.drawTextAt(g, equipLabel, 42, 160);

			int numberX = 112;
			if (countChanged) {
				if (arrowFlag) {
					numberX -= 3;
					countChanged = false;
				}
			}
			TextRenderer.drawChar(g, '<', numberX, 160);
			textRenderer.drawNumber(g, expMultiplier, 122, 160);
			numberX = 122 + priceWidth + 2;
			if (countChanged) {
				if (!arrowFlag) {
					numberX += 3;
					countChanged = false;
				}
			}
			TextRenderer.drawChar(g, '>', numberX, 160);
		}
		
		paintFooter(g);
		
		drawHint(g, true);
	}

	private void computeTextWidth() {
		priceWidth = DrawUtil.digitCount(expMultiplier) * (textRenderer.digitOffset + 2);
	}
	

	private void showNotEnoughMoney(){
		if( GameState.slot == 2 && !Platform.paymentEnabled){
			dialogBox.show("Ti\u1ec1n kh\u00f4ng \u0111\u1ee7");
			return;
		}
		
		dialogBox.pendingAction = 8;
		dialogBox.showOptions("Ti\u1ec1n kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mua kh\u00f4ng Kim ti\u1ec1n?".toCharArray());
	}
	
	

	private void collectMaterials() {
		menuMode = M9_SELL_MODE;
		int total = 0;
		int i = GameState.player.getInventorySize();
		
		for (int line = 0; line < i; line++) {
			byte tier; 
			
			 if ((tier = ((Buff)GameState.player.items.get(line)).template.tier) == 9
					||  tier == 0
					|| tier == 8 )
			{
					total++;
			}
		}
		
		i = total;
		itemIds = new short[i];
		
		i = 0;
		int k = GameState.player.getInventorySize();
		for (int j = 0; j < k; j++) {
			byte tier;
			if (  (tier = ((Buff)GameState.player.items.get(j)).template.tier) == 9
					||  tier == 0
					|| tier == 8 )
			{
				itemIds[i++] = ((Buff)GameState.player.items.get(j)).template.typeId;
			}
		}
	}
	

	public final void setItems(short[] _itemIds) {
		
		menuMode = M8_ITEM_PANEL;
		refreshed = true;
		this.itemIds = _itemIds;
		allItemIds = _itemIds;
		cursorIndex = 0;
		firstPage = 0;

		// item 115 is never shown in the list
		boolean sachThanThanh = false;
		int len1 = this.itemIds.length;
		for (int z = 0; z < len1; z++){
			if ( this.itemIds[z] == 115 ) 
				sachThanThanh = true;
		}
		if(sachThanThanh){
			short [] _itemIds3 = new short[this.itemIds.length - 1];
			int index = 0;
			int len = this.itemIds.length;
			for (int z = 0; z < len; z++){
				if ( this.itemIds[z] != 115 )
					_itemIds3[index++] = this.itemIds[z] ;

			}
			this.itemIds = _itemIds3;
			refreshSelection();
		}
		
		
		if (labelUse == null) {
			labelUse = stringTable.getChars((short) 77);
			labelEquip = stringTable.getChars((short) 78);
			
			labelUseAlt = stringTable.getChars((short) 79);
			labelEquipAlt = stringTable.getChars((short) 80);
			labelSell = stringTable.getChars((short) 32);
		}
		
		descriptionText = null;
		descriptionBytes = null;
		refreshSelection();
	}

	private final boolean  refreshSelection() {
		
		
		if (menuMode == GameScreen.M8_ITEM_PANEL) {
			if (cursorIndex >= itemIds.length) {
				descriptionText = null;
				descriptionBytes = null;
				return false;
			}
					
			 Item item = GameState.getItem(itemIds[cursorIndex]);
			 Buff tmpBuff;
			 (tmpBuff = Buff.shared).template = item;
				
			if (item.tier == 9
					|| item.tier == 0
					|| item.tier == 8
					|| item.typeId == 165
					|| item.typeId == 152) 
			{
				descriptionText = item.description;

			} else{
				StringBuffer sb = new StringBuffer();
				sb.append(item.description);
				
				sb.append(tmpBuff.describeEffects())
				.append(tmpBuff.template.type != 0? new StringBuffer( "( nh\u00e2n v\u1eadt").append(tmpBuff.template.type).append("C\u1ea5p c\u00f3 th\u1ec3 d\u00f9ng )").toString() : "");
			
			
				descriptionText = sb.toString().toCharArray();
			}
			descriptionBytes  =   item.name;
			selectedRecipe = item.typeId;
			priceCost = item.getPrice();
		} else {

			collectMaterials();
			
			if (itemIds.length == 0) {
				selectedEntry = null;
				return true;
			}
			if (cursorIndex >= itemIds.length) {
				cursorIndex -= 1;
				int index = 6 * firstPage;
				
				if (cursorIndex < index) {
					firstPage -= 1;
				}
			}
		
			selectedEntry = GameState.player.findItem(itemIds[cursorIndex]);
			if (selectedEntry.template.tier == 9
					|| selectedEntry.template.tier == 0
					|| selectedEntry.template.tier == 8
					|| selectedEntry.template.typeId == 165
					|| selectedEntry.template.typeId == 152
					) {
				descriptionText = selectedEntry.template.description;
	
			} else
			{
				StringBuffer sb = new StringBuffer();
				sb.append(selectedEntry.template.description);
				
				sb.append(selectedEntry.describeEffects())
				.append(selectedEntry.template.type != 0
						?  new StringBuffer( "( nh\u00e2n v\u1eadt").append(selectedEntry.template.type).append("C\u1ea5p c\u00f3 th\u1ec3 d\u00f9ng )").toString() : "");
				descriptionText = sb.toString().toCharArray();
			} 
			descriptionBytes  = selectedEntry.template.name;
			priceCost = selectedEntry.template.getPrice() >> 2 ;
		}
		return true;
	}

	public final void initGrid(int mode)
	{
		 short [] _finalItem = {600, 604, 601, 602, 603};
		
		forgeRow = forgeCol = 0; 
		forgeMode =true;
		
		mode2 	= mode;
		recipeGrid = new short[5][];
		int i3 = 500 + mode2 * 20;
		// four rows of four recipes, the last row starts with the mode's final item
		for(int n =0 ; n < 20; n+=4){
			if(n/4 != 4){
				recipeGrid[n/4] = new short[4];
				recipeGrid[n/4][0] = (short) i3++;
				recipeGrid[n/4][1] = (short) i3++;
				recipeGrid[n/4][2] = (short) i3++;
				recipeGrid[n/4][3] = (short) i3++;
			}else{
				recipeGrid[n/4] = new short[5];
				recipeGrid[n/4][0] = _finalItem[ mode ];
				recipeGrid[n/4][1] = (short) i3++;
				recipeGrid[n/4][2] = (short) i3++;
				recipeGrid[n/4][3] = (short) i3++;
				recipeGrid[n/4][4] = (short) i3++;
			}
		}	
		loadTask(new Buff(recipeGrid[forgeRow][forgeCol] ));
	}
	
	private void loadTask(Buff task)
	{
		missingItemName = null;
		currentTask = task;
		hasAllMaterials  = true;
		hasPartialMaterials = true;
		
		// recipe text: result, reward, cost, material count, then id/amount pairs
		String _describeEffects = task.describeEffects();
		String parts[] = DrawUtil.split(_describeEffects, ' ');
				
		int index = 0;
		forgeResult = new Buff((short) Integer.parseInt( parts[index++] ));
		taskReward = Integer.parseInt(parts[index++]);
		forgeCost = Integer.parseInt(parts[index++]);
		int materialTypes = Integer.parseInt(parts[index++]);
		
		costIds = new short[materialTypes];
		costNeeded = new short[materialTypes];
		costHave = new short[materialTypes]; 

		int materialIndex = 0;
		while (materialIndex < materialTypes) 
		{
			
			costIds[materialIndex] = (short) Integer.parseInt( parts[index++] );
			costNeeded[materialIndex] = (short) Integer.parseInt( parts[index++] );
			
			if (GameState.player.countItem(costIds[materialIndex]) < costNeeded[materialIndex]) 
			{
				hasAllMaterials = false;
				Item item = GameState.getItem(costIds[materialIndex]);
				if(materialIndex == materialTypes -1)
				{
					missingItemName = item.tier != 9
							? new String(item.name) : null;
					hasPartialMaterials = false;
				}
			}
			costHave[materialIndex] = (short) GameState.player.countItem(costIds[materialIndex]);
			materialIndex += 1;
		}
		
		if (!hasAllMaterials && task.template.typeId >= 600  ) {
			hasPartialMaterials = false;
		}
		if (GameState.player.gold < forgeCost) 
		{
			hasAllMaterials = false;
		}
	}


	public final void updateCombo() 
	{
		if (lastTapTime == 0) 
		{
			lastTapTime = GameCanvas.spawnCount;
			tapCount += 1;
			bestTapCount = bestTapCount > tapCount  ? bestTapCount :tapCount;

			pressing = true;
			frameCounter = 0;
		}
		else if (pressing)
		{
			if(GameCanvas.spawnCount - lastTapTime < 20){
				lastTapTime = GameCanvas.spawnCount;
				tapCount += 1;
				bestTapCount = bestTapCount > tapCount  ? bestTapCount :tapCount;
				pressing = true;
				if(frameCounter == 4  )
					frameCounter = 0;
			}
		}
		
		if (!pressing ) {
			lastTapTime = GameCanvas.spawnCount;
			tapCount += 1;
			bestTapCount =  bestTapCount > tapCount  ? bestTapCount :tapCount;
			pressing = true;
			frameCounter = 0;
		}
	}
	
	public final void resetCombo() 
	{
		clickState = 1;
		tapCount = 0;
		pressing = false;
	}
	

	public final void computeRank()
	{
		glowPixels = new int[60 * 160 * 2];
		for (int k = 0, len = glowPixels.length; k < len; k++) {
			glowPixels[k] = 0xb21d3065;
		}

		elapsedSeconds = (GameCanvas.spawnCount  - startTime) / 10;
		
		int elapsedScore = 300 - elapsedSeconds > 0 ? 300 - elapsedSeconds : 0;
		int speedScore = bestTapCount * 10;
		int killScore = killCount * 500;
		
		
		int totalScore = (level * 800 + elapsedScore +  speedScore + killScore)  * ( GameState.player.hp )
				/ GameState.player.maxHp;
		
		
		int scoreCutoffs[] = { 3500, 3000, 2500, 2000, 1500, 1000, 0 };
		for (int i4 = 0; i4 < scoreCutoffs.length - 0; i4 += 1) 
		{
			if (totalScore >= scoreCutoffs[i4]) 
			{
				rankIndex = scoreCutoffs.length - i4 - 1;
				break;
			}
		}
		isTrialMode = false;
		resetPending = true;
		animStep2 = 0;
	}

	private void drawResults(Graphics g) 
	{
		DrawUtil.drawPixels2(g, glowPixels, 120, 0,0, 120,160);
		DrawUtil.drawPixels2(g, glowPixels, 120, 0,160, 120,160);
		DrawUtil.drawPixels2(g, glowPixels, 120, 120,0, 120,160);
		DrawUtil.drawPixels2(g, glowPixels, 120, 120,160, 120,160);
		g.setColor(0x957053);
		g.fillRect(5, 0, 75, 320);

		g.setColor(0xcf0a01);
		g.fillRect(0, 25, 240, 15);
		
		g.setColor(0);
		g.drawLine(0, 25, 240, 25);
		g.drawLine(0, 40, 240, 40);
		
		int num3 = barImage.getHeight() / 5;
		for (int i4 = 0; i4 < 5; i4 += 1) 
		{
			g.setColor(i4 % 2 == 0 ? 0x4b1c14 : 0x5d2318);
			g.fillRect(5, 73 + i4 * 31, 75, rowImage.getHeight());

			DrawUtil.drawClipped(g, barImage, 11, 73 + i4 * 31 + 2, 0, num3 * i4, barImage.getWidth(), num3);
			if (i4 == 0)
				g.drawImage(headImage, 83, 69, 0);
			else
				g.drawImage(rowImage, 83, 73 + i4 * 31, 0);
		}
		int h2 = gaugeImage.getHeight() / 4;
		DrawUtil.drawClipped(g, gaugeImage, 95, 76, 0, h2 * (4 - level -1) , gaugeImage.getWidth(), h2);
		g.setColor(0xfed9ac);
		textRenderer.drawAlignedText(g, "Nh\u1ea5n n\u00fat t\u00f9y \u00fd \u0111\u1ec3 ti\u1ebfp t\u1ee5c".toCharArray(), 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
		// results are revealed step by step as animStep2 advances each frame
		animStep2 += 1;
		if (animStep2 > 1) {
			int i5 = 3;
			
			if (animStep2 == 2) {
				i5 = 52; 
			} else if (animStep2 == 3) {
				i5 = 0;
			}
				
			g.drawImage(starImage, i5, 1, 0);
		}
		if (animStep2 < 5) {
			return;
		}
		int digitW2 = digitImage2.getWidth() / 10;
		int minutes  = elapsedSeconds / 60;
		int seconds = elapsedSeconds % 60;
		drawDigits(g, minutes, digitImage2, digitW2, 1, 106, 110);
		drawDigits(g, seconds, digitImage2, digitW2, 1, 128, 110);
		DrawUtil.drawClipped(g, colonImage, 108, 110, 16, 0, 2, colonImage.getHeight());
		
		if (minutes < 10) {
			drawDigits(g, 0, digitImage2, digitW2, 1, 106 - digitW2 - 1, 110);
		}
		if (seconds < 10) {
			drawDigits(g, 0, digitImage2, digitW2, 1, 128 - digitW2 - 1, 110);
		}
		if (animStep2 < 5) {
			return;
		}
		drawDigitsRight(g, bestTapCount, digitImage2, digitW2, 1, 92, 141) ;
		if (animStep2 < 6) {
			return;
		}
		drawDigitsRight(g, GameState.player.hp * 100 / GameState.player.maxHp , digitImage2, digitW2, 1, 92, 172);
		DrawUtil.drawClipped(g, colonImage, 92 + (digitW2 + 1) * 3 + 2, 172, 0, 0, 12, colonImage.getHeight());
		
		if (animStep2 < 7) {
			return;
		}
		drawDigitsRight(g, killCount, digitImage2, digitW2, 1, 92, 203);
		if (animStep2 < 9) {
			return;
		}
		int x2 = 140;
		int y2 = 217;
		
		if (animStep2 == 9) {
			x2 += 54;
			y2 -= 50;
		} else if (animStep2 == 10) {
			x2 -= 5; 
			y2 += 10;
		}

		g.drawImage(badgeImage, x2, y2, 0);
		if (animStep2 < 12) {
			return;
		}
		
		x2 += 26;
		y2 -= 10;

		g.drawImage(ribbonImage, x2, y2, 0);
		if (animStep2 < 13) {
			return;
		}

		x2 = 162; 
		y2 = 243; 
		
		if (animStep2 == 13) {
			x2 += 66;
			y2 -= 56;
		} else if (animStep2 == 14) {
			x2 -= 10; 
			y2 += 10;
		}
		int h3 = rankImage.getHeight() / 5;

		if (rankIndex == 5) {
			x2 -= 22;
			DrawUtil.drawClipped(g, rankImage, x2, y2, 0, h3 << 2, rankImage.getWidth(), h3);
			DrawUtil.drawClipped(g, rankImage, x2 + 40, y2, 0, h3 << 2, rankImage.getWidth(), h3);
		} else if (rankIndex > 5) {
			x2 -= 12;
			DrawUtil.drawClipped(g, rankImage, x2, y2, 0, h3 << 2, rankImage.getWidth(), h3);
			DrawUtil.drawClipped(g, rankImage, x2 - 40, y2, 0, h3 << 2, rankImage.getWidth(), h3);
			DrawUtil.drawClipped(g, rankImage, x2 + 40, y2, 0, h3 << 2, rankImage.getWidth(), h3);
		} else {
			DrawUtil.drawClipped(g, rankImage, x2, y2, 0, h3 * rankIndex, rankImage.getWidth(), h3);
		}
	}

	public final void startTimer() 
	{
		isTrialMode = true;
		bestTapCount = 0;
		killCount = 0;
		startTime = GameCanvas.spawnCount;
	}
	
	public final void loadResource(String filename) 
	{
		scriptActive = true;
		byte[] data = DrawUtil.loadResource("/" + filename);
		scriptReader = new ByteReader(data);
		textLength = scriptReader.readShort();
		actionCounter = 0;
	}
		
	private final void drawBlink(Graphics g){
		if( blinking){
			 
			g.setColor(0xff0000);
			
			g.drawRect(blinkX + blinkFrame
				   ,      blinkY + blinkFrame
			 	   ,      blinkW  - (blinkFrame<<1)
			 	   ,      blinkH  - ( blinkFrame<<1 ));
			
			g.drawRect(blinkX + blinkFrame + 1
				   ,      blinkY + blinkFrame + 1
			 	   ,      blinkW  - (blinkFrame<<1) -2
			 	   ,      blinkH  - ( blinkFrame<<1 ) -2);
			
			if(++blinkFrame > 3)
				blinkFrame = 0;
			
		}
	}

	final void selectItem(  short itemIndex )
	{
		if (GameState.hud.getEnchantItems(false) == null || GameState.hud.getEnchantItems(false).length == 0) {
			dialogBox.show("Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m Ph\u1ee5 Ma, kh\u00f4ng th\u1ec3 Ph\u1ee5 Ma");
			return;
		}
		 
		confirmed = false;
		
		selectedItem = GameState.player.findItem(itemIndex);

		inMenu = true;
		active = true;
		menuMode = M7_TOOLBAR_HINTS;
	}
}
