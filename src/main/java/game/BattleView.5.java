/*
 * Drives one table screen of a mahjong-style battle. Per-frame update methods read the current key
 * through GameCanvas.identity and either change view fields or call GameCanvas.requestState to
 * move to another state. Draw methods paint the table, dice, result text and banners from the same
 * fields. Static fields such as selectedIndex, selectedMask, animPhase and dirty are shared
 * between the discard input in updateTurn and the hand drawing in drawHandTiles. Frame counters
 * such as blinkTick, rollsTaken, animStep, flashTick and timerTick trigger a state request once
 * they pass fixed limits.
 */
package game;

import app.core.gfx.ImageScaler;
import app.host.DisplayHost;
import app.host.SoundPlayer;
import app.host.SpriteSheet;
import app.core.res.Animation;
import app.core.res.TileSet;
import app.data.EncoderState;
import app.data.MahjongTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView{
	public static GameCanvas game;
	public static String[] labels2;
	private static Animation bannerAnim;
	private static Animation overlayAnim;
	public EncoderState[] slots;
	private int[] actionKinds;
	private int[] handTarget;
	private int[] cardIds;
	public static EncoderState assetLoader;
	public static int selectedIndex = 0;
	int cursor2 = -1;
	int markerIndex;
	int markerX;
	int markerY;
	boolean markerShown;
	int roundScore;
	public static int turnCount = 0;
	Image backgroundImage;
	public static Image[] iconImages = new Image[3];
	private int[] delayTable;
	private int[] columnStarts;
	int alt_x;
	int alt_y;
	boolean showHint;
	boolean showTips;
	private int messageCode;
	private int dialogY;
	public static byte gameMode;
	public int charIndex;
	private String[] characterNames;
	private int charMask;
	private boolean isRight;
	public boolean ended;
	private boolean askHelp;
	int blinkTick;
	boolean complete;
	boolean active;
	public long startTime;
	public int roundCount;
	public int rightStatus;
	public static long waitScore = -1L;
	public boolean finished2;
	public boolean winReported;
	public static boolean dirty;
	private int[] diceFaces;
	int animStep;
	private int actionCount;
	public int roundIndex;
	public int resultIndex;
	private int blinkStep2;
	private int blinkCounter;
	Image blinkImage;
	private static int idleTicks = 0;
	private String bannerText;
	static boolean gameOver;
	boolean claimed;
	int pendingColor;
	int flashTick;
	int overlayFrame;
	int timerTick;
	private int blinkTick2;
	boolean active4;
	private int waitTicks;
	private int discardCount;
	public static int animPhase = 0;
	/**
	 * Per-seat {x, y} used in place of anchorPositions while GameCanvas.altView is set; drawBoard2
	 * indexes both tables by seat 0..3.
	 */
	private static int[][] alternatePositions = {{164, 120}, {100, 208}, {32, 120}, {100, 47}};
	private boolean hasBonus;
	private static int[][] anchorPositions = {{180, 116}, {100, 170}, {17, 116}, {100, 82}};
	public boolean finished;
	private int turnMark;
	public int effectFrame;
	public int cropStep;
	int rollsTaken;
	boolean rolled;
	static int animSpeed;
	private int diceA;
	private int diceB;
	boolean scrollPending;
	private boolean dropDone;
	private int[][] cardSlots;
	public static int selectedMask = 0;
	static boolean bgmOn;
	int panelStep;
	boolean panelOpen;
	int panelTimer;
	public int panelResult;
	String[] labels;
	public String caption;

	/**
	 * Confirm keys load text 24 when isRight is false, otherwise 2 + charIndex*2 + the bit of
	 * charMask at charIndex; then state 93 is requested. Example: charIndex 6 with bit 6 set gives
	 * 2+12+1 = 15.
	 */
	public final void onKeyPressed(){
		switch(GameCanvas.identity(DisplayHost.keyCode)){
		case -7:
			GameCanvas.requestState(2);
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			if(!isRight)
				loadText(24);
			else
				loadText(2+(charIndex<<1)+(charMask>>charIndex&1));
			GameCanvas.requestState(93);
			return;
		case -4:
		case -2:
		case 54:
		case 56:
		case 98:
		case 104:
			if(isRight){
				charIndex++;
				// Wraps 9 back to 5, so charIndex stays in 5..9.
				if(charIndex>9)
					charIndex = 5;
			}
			break;
		case -3:
		case -1:
		case 50:
		case 52:
		case 102:
		case 116:
			if(isRight){
				charIndex--;
				// Wraps below 5 to 9, the mirror of the step above.
				if(charIndex<5)
					charIndex = 9;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Advances actions, then resyncs each seat whose action differs from handTarget: seats 0..1 in
	 * two-player mode, 0..3 otherwise.
	 */
	public final void updateFrame(){
		tickActions();
		for (int i = 0; i < (GameCanvas.twoPlayer?2:4); i++) {
			if (actionKinds[i] != handTarget[i])
				setAction(i, (byte) handTarget[i]);
		}
		// In the complete phase, rollsTaken falls while rolled is false. Below -5 it flips altView
		// and rolled, so it climbs again, and above 20 the phase ends. Example: starting from
		// updateRound's 20, it reaches -6 after 26 frames, flips, then climbs to 21.
		if (complete) {
			if (rolled)
				rollsTaken++;
			else
				rollsTaken--;
			if (rollsTaken < -5) {
				GameCanvas.altView = !GameCanvas.altView;
				rolled = !rolled;
				resetScroll();
			}
			if (rollsTaken > 20) {
				complete = false;
			}
			return;
		}
		if(active) {
			blinkTick++;
		}
		// blinkTick also drives the 12 px per tick row slide in drawBoard2, so state 44 is
		// requested once it passes 20, when the rows have crossed 240 px.
		if(blinkTick*12>240){
			blinkTick = 0;
			GameCanvas.requestState(44);
		}			
	}
	/**
	 * The effect tile is highlighted at the seat's anchor only for cropStep 3 or 4; in two-player
	 * mode seat 0 uses anchor 3. While active, the sliding rows are drawn; otherwise endScreen
	 * runs once slideIn reports done.
	 */
	public final void drawBoard2(Graphics g){
		drawTable2(g);
		slotImage(MahjongTable.seat);
		setScreen((byte) 8, true);
		switch (cropStep) {
		case 3:
		case 4: {
			int me = GameCanvas.twoPlayer && MahjongTable.seat == 0 ? 3 : MahjongTable.seat;
			MahjongTable.drawTileHighlighted(effectFrame, GameCanvas.altView ? alternatePositions[me][0] : anchorPositions[me][0], GameCanvas.altView ? alternatePositions[me][1] : anchorPositions[me][1]);
			break;}

		default:
			break;
		}
		if(active){
			// alternate rows scroll in from opposite sides
			int wx = GameCanvas.effectImages.image(22).getHeight();
			// Tiles cover a 240x320 grid of wx-sized cells, and image 22/23 alternates by column,
			// swapped on odd rows. Example: wx 40 gives 9 rows of 7 cells. An even row starts 240
			// px left and reaches its place when blinkTick is 20.
			for(int k=0;k<=320/wx; k++)
				for(int i=0;i<=240/wx;i++){
					if(k%2==0){
						g.drawImage(GameCanvas.effectImages.image(22+i%2), wx*i-240 + blinkTick*12, wx*k, 20);
					}
					else{
						g.drawImage(GameCanvas.effectImages.image(23-i%2), wx*i+240 - blinkTick*12, wx*k, 20);							
					}	
				}		
		}else if(game.slideIn(160,30,false))
			GameCanvas.endScreen();
		if (complete)
			drawGauge(rollsTaken * 15);
	}
	/**
	 * Ignored during the complete or active phases. Outside gameMode 2, -7 starts the complete
	 * phase with rollsTaken 20 counting down in updateFrame.
	 */
	public final void updateRound(){
		if (complete||active)
			return;

		switch(GameCanvas.identity(DisplayHost.keyCode)){
		case -7:
			if(gameMode==2)
				return;
			rolled = false;
			rollsTaken = 20;
			complete = true;
			break;
		case -6:
		case -5:
		case 53:
		case 103:
			GameCanvas.isDialogConfirmed();
			return;
		default:
			break;
		}
	}
		 
	/**
	 * In gameMode 2, -7 sends message 20 and leaves for state 2 before any other check. Nothing
	 * else runs while bgmOn is set or MahjongTable.drawMode is not 1.
	 */
	public final void updateTurn() {
		if(GameCanvas.identity(DisplayHost.keyCode)==-7&&gameMode==2){
			game.sendMessage(20);
			GameCanvas.requestState(2);
			return;
		}
		if(bgmOn){
			return;
		}	

		if(MahjongTable.drawMode!=1)
			return;

		// Once raised with finished2 clear, finished holds for 21 frames before turnMark clears
		// it; discards are refused meanwhile.
		if(!finished2&&finished){
			turnMark++;
			if(turnMark>20){
				turnMark=0;
				finished=false;
			}
		}
		switch(GameCanvas.identity(DisplayHost.keyCode)){
		// -7 and -6 do nothing once assetLoader.atEnd is set. -6 picks its next state by gameMode
		// and requests none for other modes.
		case -7:
			if (assetLoader.atEnd)						
				return;  
			GameCanvas.requestState(90);
			return;
		case -6:
			if (assetLoader.atEnd)						
				return;            
			switch(gameMode){
			case 0:
				GameCanvas.requestState(96);
				break;
			case 1:
				GameCanvas.requestState(98);
				break;
			case 2:
				GameCanvas.requestState(113);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Keys 1..14 pick hand position 0..13 directly, except while assetLoader.state is -1.
		if(assetLoader.state!=-1&&GameCanvas.identity(DisplayHost.keyCode)>=1&&GameCanvas.identity(DisplayHost.keyCode)<=14)
			selectedIndex = GameCanvas.identity(DisplayHost.keyCode)-1;      

		switch(GameCanvas.identity(DisplayHost.keyCode)){
		case -5:
		case -1:
		case 30:
		case 50:
		case 53:
		case 103:
		case 116:
			// Discards need finished and finished2 clear, animPhase at least 5, atEnd clear and a
			// drawn tile, meaning currentFrame is not 0.
			if(finished2||finished||animPhase<5)
				return;
			if (assetLoader.atEnd)						
				return;
			if (MahjongTable.currentFrame == 0)
				return;

			hasBonus = false;
			dropDone = false;
			dirty = false;
			active4 = true;

			// Choosing position dora discards the drawn tile itself. Otherwise the hand tile's bit
			// row, spare>>4, is updated with setTileBit, and the drawn tile's row gets addTileBit
			// before the hand is repacked. Example: tile 0x23 gives row 2, column 3.
			if(selectedIndex==MahjongTable.dora)
				assetLoader.spare = MahjongTable.currentFrame;
			else{
				assetLoader.spare = MahjongTable.handTiles[selectedIndex];
				assetLoader.probs[assetLoader.spare>>4] = MahjongTable.setTileBit(assetLoader.probs[assetLoader.spare>>4],assetLoader.spare);
				if(MahjongTable.currentFrame>0){
					MahjongTable.tileRow = MahjongTable.currentFrame>>4; 
					MahjongTable.tileCol = MahjongTable.currentFrame&15;
					assetLoader.probs[MahjongTable.tileRow] = MahjongTable.addTileBit(assetLoader.probs[MahjongTable.tileRow],MahjongTable.currentFrame);
				}
				MahjongTable.packHandTiles(assetLoader.probs);
			}
			// A negative state means the shape check has not run this turn. A winning shape, with
			// the flag true when opCount is 0, ends at state 10, and gameMode 2 reports it with
			// message 14. Otherwise state passes through 0 to 1.
			if (assetLoader.state<0){
				if(MahjongTable.hasWinningShape(assetLoader.probs, assetLoader.opCount==0)){
					assetLoader.atEnd = true;
					slots[1].ready=true;
					assetLoader.state = 10;
					active4 = false;
					if(gameMode==2){
						winReported=true;		
						game.sendMessage(14);						
					}
					GameCanvas.requestState(10);
					return;
				} 	
				assetLoader.state = 0;   
			}

			// Resetting waitScore to -1 makes the default branch recompute bestWaitTiles on the
			// next idle frame. selectedIndex, animPhase and waitTicks restart the selection.
			waitScore = -1L;       
			assetLoader.state = 1;   
			if (gameMode == 2){
				winReported = false;
				game.sendMessage(14);
			}
			loadText(assetLoader.spare);
			selectedIndex = -1;
			animPhase = 0;
			waitTicks = 0;
			discardCount++;
			return;
		case -4:
		case 54:
		case 104:
			// The range holds dora positions, plus one when a tile is drawn. With state -1,
			// wrapNext repeats until it reaches a position whose bit is set in selectedMask.
			if(assetLoader.state==-1){
				do {
					selectedIndex = DisplayHost.wrapNext(selectedIndex, MahjongTable.dora+(MahjongTable.currentFrame>0?1:0), true);
				} while ((selectedMask>>selectedIndex&1)==0);
				return;
			}
			selectedIndex = DisplayHost.wrapNext(selectedIndex, MahjongTable.dora+(MahjongTable.currentFrame>0?1:0), true);
			return;
		case -3:
		case 52:
		case 102:
			if(assetLoader.state==-1){
				do {
					selectedIndex = DisplayHost.wrapPrev(selectedIndex, MahjongTable.dora+(MahjongTable.currentFrame>0?1:0), true);
				} while ((selectedMask>>selectedIndex&1)==0);
				return;
			}
			selectedIndex = DisplayHost.wrapPrev(selectedIndex, MahjongTable.dora+(MahjongTable.currentFrame>0?1:0), true);
			return;
		default:
			// With atEnd set, cursor2 counts idle frames; at 20 it resets to -1 and the drawn tile
			// is discarded automatically through loadText.
			if(assetLoader.atEnd){
				cursor2++;
				if(cursor2>=20){
					cursor2 = -1;
					if(MahjongTable.currentFrame>0){
						assetLoader.spare = MahjongTable.currentFrame;
						dirty = false;
						winReported = false;
						if(gameMode==2)
							game.sendMessage(14);
						loadText(MahjongTable.currentFrame);
						return;
					}
				}
			}else{
				if(MahjongTable.currentFrame==0)
					return;
				// The drawn tile is put into its row only for the bestWaitTiles call, then the row
				// goes back through setTileBit. A result of 0 or less is recomputed on every idle
				// frame.
				if(waitScore<=0L){
					if(MahjongTable.currentFrame>0)
						assetLoader.probs[MahjongTable.tileRow] = MahjongTable.addTileBit(assetLoader.probs[MahjongTable.tileRow], MahjongTable.currentFrame);
					waitScore = MahjongTable.bestWaitTiles(assetLoader.probs, assetLoader.opCount==0);
					if(MahjongTable.currentFrame>0)
						assetLoader.probs[MahjongTable.tileRow] = MahjongTable.setTileBit(assetLoader.probs[MahjongTable.tileRow], MahjongTable.currentFrame);
				}
			}
			return;
		}
	}
		
		/**
		 * Draws on DisplayHost.graphics, not on a passed Graphics, and skips null strings.
		 */
		public static void drawText(String s, int x, int y, int anchor, int colour){
			if (s == null)
				return;
			DisplayHost.graphics.setColor(colour);
			DisplayHost.graphics.drawString(s, x, y, anchor);
		}

		/**
		 * Once slideIn is done, entries resultIndex*4, +1 and +2 give the name, wrapped
		 * description and tile layout, but only when roundIndex > 2 under luckyRule. Any other
		 * case calls endScreen.
		 */
		public final void drawResult(Graphics g) {
			drawTable2(g);
        	if (game.slideIn(160,100, false)) {
        		if ((roundIndex>2)&&GameCanvas.luckyRule) {
        			int turnNum=0;
        			// Finds the column where columnStarts[f] <= resultIndex < columnStarts[f+1].
        			// Example: starts {0,5,9} with resultIndex 6 gives delayTable[1]; turnNum
        			// stays 0 if none matches.
        			for(int f=0;f<(columnStarts.length-1);f++)
        				if(resultIndex>=columnStarts[f]&&resultIndex<columnStarts[f+1]){
        					turnNum=delayTable[f];
        					break;
        				}
        			drawText(new StringBuffer().append(
        					GameCanvas.texts.text(resultIndex<<2)).append("   ").append(turnNum).append("番").toString(), 50, 62, 20, 0xFFFFFF);
        			// lengths[0] holds the line count and lengths[1..] the characters per line,
        			// wrapped to 200 px. Lines are drawn 18 px apart from y 82.
        			String caption2;byte[] lengths = SpriteSheet.wrapLines(caption2 = GameCanvas.texts.text((resultIndex<<2)+1),200,8);
        			int segPos=0,txB=82;
        			for(int f=1;f<=lengths[0];f++){
        				g.drawSubstring(caption2, segPos, lengths[f], 20, txB, 20);
        				txB+=18;
        				segPos+=lengths[f];
        			}
        			caption2= GameCanvas.texts.text((resultIndex<<2)+2);
					int length = caption2.length();
					int src_y=txB+10,src_x=20;
					setScreen((byte) 11, false);
					// tile layout codes: '/' new line, '0' gap, '&' raised step back, '*' lower, '#' marker
					for(int f=0;f<length;f++){
							char ch = caption2.charAt(f);
							switch(ch){
							case '#':
								src_x -= MahjongTable.tileSpacing<<1;
								src_y -= 5;
								g.drawImage(GameCanvas.markImages.image(7), src_x,src_y,20);
								src_x +=MahjongTable.tileSpacing<<1;
								src_y += 5;	
								break;
							case '&':
								src_x-=MahjongTable.tileSpacing;
								src_y-=5;
								break;
							case '*':
								src_y+=5;
								break;
							case '-':
								break;
							case '/':
								src_x=20;
								src_y+=MahjongTable.sheetH+5;
								break;
							case '0':
								src_x+=MahjongTable.tileSpacing;
								break;
							// '-' draws nothing, and any other character is tile ch-64, so 'A' is
							// tile 1, followed by one tileSpacing step.
							default:				
							MahjongTable.drawTileHighlighted(ch-64,src_x,src_y);
							src_x+=MahjongTable.tileSpacing;
							break;					
							}
					}
       			return;
        		}
        	GameCanvas.endScreen();    			
        	}
		}
		/**
		 * Plays only when a key is present and the dialog is confirmed; any failure to play is
		 * ignored.
		 */
		public static void playOkSound() {
        	if (GameCanvas.identity(DisplayHost.keyCode)==0x0fffffff)
        		return;
        	if (!GameCanvas.isDialogConfirmed())
        		return;
			try {
				DisplayHost.play(new SoundPlayer("ok"), false);
			}
			catch (Exception e) {
			}
		}

		/**
		 * For the first 18 steps the face cycles through diceFaces[animStep % 6], then settles on
		 * diceFaces[roundIndex].
		 */
		public final void drawDiceRoll(Graphics g) {
			drawTable(g);
			if (animStep < 18)
				DisplayHost.graphics.drawImage(TileSet.images.image(diceFaces[animStep % 6]),120, 160, 3);
			else
				DisplayHost.graphics.drawImage(TileSet.images.image(diceFaces[roundIndex]),120, 160, 3);	
			drawBlink(g);
			blinkTick2++;
		}
		
		/**
		 * animStep rises every second frame, so the roll lasts about 78 frames. The exit is 105
		 * for a lucky roll when not ended in gameMode 1, 82 for other lucky rolls, and 33
		 * otherwise. actionCount is 0 only on the frame animStep changes, so the dice sound plays
		 * once.
		 */
		public final void updateDiceRoll() {
			tickActions();
			actionCount++;
			if(actionCount>1){
				actionCount=0;
				animStep++;
			}
			if (animStep > 38) {
				animStep=0;
				if((roundIndex>2)&&GameCanvas.luckyRule){								
					if(!ended&&gameMode==1)
						GameCanvas.requestState(105);
					else
						GameCanvas.requestState(82);
				}else
					GameCanvas.requestState(33);
				}
			if(animStep==3&&actionCount==0)
          	try {
          		DisplayHost.play(new SoundPlayer("dice"), false);
			}
			catch (Exception e) {
			}				
    	}
		/**
		 * State 90 forces the board halves, mirrored around x 120, even in altView. altView
		 * replaces the table and bars with a green fill.
		 */
		private void drawTable(Graphics g) {
			if (charIndex == 7)
				DisplayHost.fillScreen(0);
			else {
				DisplayHost.fillScreen(0xFFEFB5);
			}
			if(!GameCanvas.altView||GameCanvas.currentState==90){
				g.drawImage(GameCanvas.boardImages.image(9),
						120, 0, 24);
				DisplayHost.drawMirrored(GameCanvas.boardImages.current,120, 0, 20);
			}
			if(!GameCanvas.altView||GameCanvas.currentState==90){
			if (gameMode != 2) {
				// The flyer frame is 26*cardIds + action + phase, plus 13 for the slot 3 one.
				// Example: card 2 with action 1 and phase 0 gives 66. Two-player mode draws seat 0
				// in slot 3.
				if (claimed) {
					if(GameCanvas.twoPlayer)
						drawFlyer(26* cardIds[0]+13+actionKinds[0]+getActionPhase(0),cardSlots[3][0],cardSlots[3][1], 0);
					else {				
						drawFlyer( 26* cardIds[3]+13+actionKinds[3]+getActionPhase(3),cardSlots[3][0],cardSlots[3][1], 0);
						drawFlyer( 26* cardIds[0]+actionKinds[0]+getActionPhase(0),cardSlots[0][0],cardSlots[0][1], 2);
						drawFlyer( 26* cardIds[2]+actionKinds[2]+getActionPhase(2),cardSlots[2][0],cardSlots[2][1], 0);
					}	
				}
			}
			}
			if (!GameCanvas.altView)
				g.drawImage(GameCanvas.tableImages.image(0), 120,320
						- (GameCanvas.barImages.image(5).getHeight() << 1)
						- GameCanvas.tableImages.current.getHeight(), 17);

			if(GameCanvas.altView)	
				DisplayHost.fillScreen(0x2B8836);  

			if(!GameCanvas.altView){
			for (int i = 0; i < 2; i++) {
				DisplayHost.graphics.drawImage(GameCanvas.barImages.image(5), i * 120,
						320 - (GameCanvas.barImages.image(5).getHeight() << 1), 20);
				DisplayHost.drawFlipped(GameCanvas.barImages.image(5), i * 120,
						320 - GameCanvas.barImages.image(5).getHeight(), 20);
			}
			}
		}	
		/**
		 * One-shot fill; updateAnimation sets pendingColor on flashTick 1, 3 and 5, giving three
		 * white flashes.
		 */
		private void flushPendingColor() {
			if (pendingColor >= 0) {
				DisplayHost.fillScreen(pendingColor); 
				pendingColor = -1;
			}
		}
		/**
		 * blinkCounter wraps once blinkStep2*blinkCounter reaches 200. The image shows when
		 * counter%7 is 3..6, which is 4 of every 7 frames.
		 */
		private void drawBlink(Graphics g){
			if(GameCanvas.altView)
				return;
			if(gameOver==false){
				blinkCounter ++;
				if(200-blinkStep2*blinkCounter<=0)
					blinkCounter = 0;
				if(blinkCounter%7>2)
				g.drawImage(blinkImage, 120, 255, 17);
				}
		}
	
	/**
	 * Runs only when gameOver is set and altView is not. sheetX skips opCount open groups of
	 * handTileWidth*3+1 each.
	 */
	private void drawHandTiles() {
		if(GameCanvas.altView)
			return;
		if(!gameOver)
			return;
		if (selectedIndex >= 0) {
			setScreen((byte) 9, false);
			int sheetX = 0;
			for (int f = 1; f <= assetLoader.opCount; f++) {
				if (GameCanvas.altView)
					setScreen((byte) 11, false);
				else
					setScreen((byte) (f + 9 - 1), false);
				sheetX += MahjongTable.handTileWidth * 3 + 1;
			}
			setScreen((byte) 4, false);
							
			int pickedTile=sheetX+MahjongTable.handTileWidth*selectedIndex;
			int pickedPos=0; 
			switch(GameCanvas.currentState){	
			case 34:
			case 36:
			case 37:
				// In states 34, 36 and 37, the picked position is the lowest set bit of
				// selectedMask, not selectedIndex.
				for(int f=0;f<14;f++)
					if((selectedMask>>f&1)==1){
						pickedPos=f;
						pickedTile = sheetX+MahjongTable.handTileWidth*f;
						break;
					}
				break;
			default:
				break;
			}
			setScreen((byte) 8, false);
			switch(GameCanvas.currentState){
			case 34:
			case 36:
			case 37:
			// idleTicks is static and keeps its old value when animSpeed is 4 or 5.
			if(animSpeed!=5&&animSpeed!=4){
				idleTicks = pickedTile - MahjongTable.handTileWidth*pickedPos;
				int correction = 0;				
					// The x origin is sheetX, minus 20 for the last slot, where opCount*3+pos is
					// 13, or minus 10 for any other nonzero position. Example: width 16, opCount 1
					// and index 10 give 49-20 = 29.
					if(assetLoader.opCount*3+pickedPos==13)
						correction = -20;
					else if (pickedPos!=0)
						correction = -10;
				idleTicks += correction;			
			}
			break;
			default:
				idleTicks = pickedTile - MahjongTable.handTileWidth*selectedIndex;
				int correction = 0;				
					if(assetLoader.opCount*3+selectedIndex==13)
						correction = -20;
					else if (selectedIndex!=0)
						correction = -10;
				idleTicks += correction;
				break;
			}
			}
			setScreen((byte) 8, false);
			// A tile is raised only in state 32 with drawMode 1 before atEnd; otherwise -1 raises
			// none.
			MahjongTable.drawTileAt(MahjongTable.handTiles, MahjongTable.dora, GameCanvas.currentState==32&&MahjongTable.drawMode==1&&assetLoader.atEnd==false?selectedIndex:-1, idleTicks, 256,10);
			// The drawn tile sits right after the hand at idleTicks + dora*handTileWidth and is
			// lifted 10 px when highlighted. assetLoader.ready suppresses the highlight.
			if (dirty&&MahjongTable.currentFrame>0) {
			boolean pleaseHighlight=false;
			switch(GameCanvas.currentState){
			case 32:
				pleaseHighlight = selectedIndex==MahjongTable.dora&&MahjongTable.drawMode==1;
				break;
			case 34:
			case 36:
			case 37:
				pleaseHighlight = (selectedMask>>MahjongTable.dora&1)==1;
				break;
			case 87:
				pleaseHighlight = selectedIndex==MahjongTable.dora;
				break;
			default:
				break;
			}
			if(assetLoader.ready)
				pleaseHighlight = false;
			if(pleaseHighlight)
				setScreen((byte) 8, true);
			// In state 85 the tile id is diceB | diceA<<4. Example: diceA 2 and diceB 5 give 0x25.
			MahjongTable.drawTileHighlighted(GameCanvas.currentState==85 ? diceB | diceA<<4 : MahjongTable.currentFrame,	idleTicks+MahjongTable.dora*MahjongTable.handTileWidth,  256-(pleaseHighlight?10:0));
			}
   }

	/**
	 * The result of isDialogConfirmed is ignored here.
	 */
	public static void handleCancelKey(){
		switch(GameCanvas.identity(DisplayHost.keyCode)){
		case -7:
		case -6:
		case -5:
		case 53:
		case 103:
			GameCanvas.isDialogConfirmed();
			break;
		default:
			break;
		}
	}

		public final void tick() {
			tickActions();
		}
		/**
		 * The banner flyer is clipped to the top 100 px, then the full clip is restored. In the
		 * banner strings, "@" marks the segment drawn in 0x73F054. The centred x is (240 -
		 * width)/2, kept at least 3, so a 250 px string starts at 3.
		 */
		public final void drawScoreBanner(Graphics g) {
			drawBackground2(g);
			drawTiles(0,0,0, 240, 320);
			if(game.slideIn(160,60, false)){
				g.setClip(0, 0, 240, 100);
				bannerAnim.selectFrame(258);
				drawFlyer(258, 40, bannerAnim.frame.height, 0);
				g.setClip(0, 0, 240, 320);
				drawText("潜规则生效", 120, 132, 17, 0xFBFDCF);
				bannerText = new StringBuffer().append("@").append(roundIndex+1).append("@点大，获得开运好牌！").toString();
				int ctstrsize= (240 - DisplayHost.font.stringWidth(bannerText)) / 2;
			    drawColoredText(bannerText, ctstrsize<3?3:ctstrsize, 152,"@", 0xFFFFFF,0x73F054, 20);
				bannerText = new StringBuffer().append("开运番型：@").append(GameCanvas.texts.text(resultIndex<<2)).append("@").toString();
				ctstrsize= (240 - DisplayHost.font.stringWidth(bannerText)) / 2;
				drawColoredText(bannerText, ctstrsize<3?3:ctstrsize, 172,"@", 0xFFFFFF,0x73F054, 20);
			}	
		}
		/**
		 * State 105 draws over drawTable, other states over drawTable2. messageCode 99 shows a
		 * portrait; otherwise flyer frame 245 sits on the right edge with a name panel, showing
		 * "？？？" for code 55.
		 */
		public final void drawEndBanner(Graphics g) {
			if(GameCanvas.currentState==105)
				drawTable(g);
			else
				drawTable2(g);		
			drawTiles(0,0,0, 240, 320);
			if(messageCode==99)
			g.drawImage(GameCanvas.portraitImages.image(2+GameCanvas.portraitIndex), 0, 222-GameCanvas.portraitImages.current.getHeight() , 20);              
			else{
				dialogY=245;              
				drawFlyer(dialogY, 240-bannerAnim.selectFrame(dialogY).width, 222, 2);
				drawPanel(0, 0, 199, 57, 22, 10, 0xFFFFFF);
				drawText(messageCode==55?"？？？":characterNames[9],28, 202, 17, 0xFFFFFF);
			}
			drawPanel(0, 0, 222, 240, 98, 10, 0xFFFFFF);
			drawCartDialog();
		}
		/**
		 * Marks the battle ended and moves to state 82 only once advanceText reports done.
		 */
		public final void confirmWin(){
			if (advanceText()){
				ended = true;
				resetScroll();							
				GameCanvas.requestState(82);
			}
		}
		/**
		 * Sets askHelp and moves to state 86 only once advanceText reports done.
		 */
		public final void confirmKong(){
			if (advanceText()) {
				askHelp = true;
			resetScroll();
			GameCanvas.requestState(86);
		}
		}
		
		public final void drawBackground2(Graphics g) {
			drawTable(g);
						drawBlink(g);		
						flushPendingColor();
		}
	    /**
	     * flashTick runs a fixed timeline: white flashes on frames 1, 3 and 5 are flushed by
	     * drawBackground2, frame 7 sets claimed so drawTable shows the flyers, and frame 25
	     * requests state 80.
	     */
	    public final void updateAnimation(){
			flashTick++;
			switch (flashTick) {
			case 1:
			case 3:
			case 5:
				pendingColor = 0xFFFFFF;
				return;
			case 7:
				claimed=true;
				return;
			case 25:
				GameCanvas.requestState(80);
				break;
			default:
				break;
			}
		}
		/**
		 * Draws only while bgmOn is set in state 32, one overlay frame per call. After frame 18 in
		 * altView it drifts 8 px up and 2 px left per frame; example: frame 21 gives y-24, x-6.
		 */
		private void drawHandOverlay(int xT, int yT){
			if(bgmOn==false)
				return;
			if(GameCanvas.currentState!=32)
				return;
			overlayAnim.selectFrame(0+overlayFrame);
	        if(GameCanvas.altView){
	        	yT-=(overlayFrame-18<0?0:overlayFrame-18)<<3;
	        	xT-=(overlayFrame-18<0?0:overlayFrame-18)<<1;
	        }
				for(int i=overlayAnim.frame.count-1;i>=0;i--){			
					// Parts are drawn last to first; the low 12 bits give the image index and bits
					// 12..14 the transform.
					int idx = overlayAnim.frame.parts[i]&0xfff;			
					TileSet.images.load(idx, (byte) -1);															
					ImageScaler.drawRegion(TileSet.images.current, overlayAnim.frame.clipX[i], overlayAnim.frame.clipY[i], xT-overlayAnim.offsetX(), yT-overlayAnim.offsetY(), overlayAnim.frame.width, overlayAnim.frame.height, overlayAnim.frame.parts[i]>>12&7, 0);
				}		
				overlayFrame++;
		}
	/**
	 * Reloads the text of the current drawMode slot's spare tile each time timerTick passes 15, so
	 * every 16 frames.
	 */
	public final void updateTimer() {
		tickActions();
		timerTick++;
		if(timerTick>15){
			timerTick = 0;
			loadText(slots[MahjongTable.drawMode].spare);
		}
	}

}
