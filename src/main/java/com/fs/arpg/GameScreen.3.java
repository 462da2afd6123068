package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
		extends BaseScreen
		implements Listener, Runnable 
{

	private Image background;
	private byte[] dataBytes;
	ScreenText screenText;
	private Image background2;
	private Image iconImage;
	private Image frameImage;
	private String[] messages;
	private int lineCount;
	private int[] tableValues = ResourceTable.getInstance().getValues( tableIndex );
	
	int cameraScreenX;
	int cameraScreenY;

	private boolean paused;
	private boolean dialogDone;
	private boolean visible;
	Sprite focusSprite;
	private boolean battleActive;
	private Image snapshot;
	
	private int[] fb;
	
	private int fadeSteps = 34;
	private int transitionStep = 15;
	private int modeTimer;
	private Image hudImage;
	Sprite helperSprite;
	private Image overlayImage;
	ScriptRunner callback;
	EffectManager effectManager;
	int spriteWidth = 240;
	private byte[] flagBytes;
	private byte[] offsetBytes;
	private boolean[] slotUsed;
	private SlotEntry[] slotEntries;
	private short[] slotIds;
	private byte[] slotTypes;
	private byte[] slotX;
	private byte[] slotY;
	private byte[] slotStates;
	private Sprite[] effects = new Sprite[ 10 ];
	private boolean[] effectFlags = new boolean[ 10 ];
	private String[] effectNames = new String[ 10 ];
	private boolean[] effectDone = new boolean[ 10 ];
	private Sprite [] transitionSprites;
	private int spriteIndex;
	boolean dirty2;
	Target cameraTarget;
	GameMap2 worldMap;
	private Controller controller;
	private TextStore textStore;
	private boolean locked;
	private int lockState;
	public boolean flashOn;
	private int fadeStep;
	private boolean initialized;
	private int [] offsets;
	private short[] activeGestureKinds;
	private int[] gestureKinds;
	private int gestureCount;
	private Session session;
	SubScreen subScreen;
	ObjectRegistry registry;
	private boolean transitionActive;
	private int transitionType;
	private int transitionPos;
	private boolean toggle;
	private char[] titleChars;
	private char[] hintChars;
	String targetName;
	private int [] eventList = new int[ 20 ];
	private int eventHead, eventCount;
	private int mode = -1;
	private int version;
	private Hashtable lookup;
	private int modeArg1, modeArg2;
	
	private final int [][] waveOffsets = {
		{2,1,0,0,-1,-2},
		{2,1,0,0,-1,-2},
		{2,1,0,0,-1,-2},
		{2,1,0,0,-1,-2},
		{2,1,0,0,-1,-2},
		{2,1,0,0,-1,-2}
	};
	private Sprite effectSprite;
	private int [] particleAges, particleDx, particleDy, particleX, particleY;
	private int [] particleWave, particleWavePhase, particleTicks;
	private int [] triangleAngles;
	private int cardIndex;
	private boolean cardShown;
	private CardSlot[] cardSlots;
	private int cardX;
	private int cardY;
	private boolean active;
	private int menuMode;
	private int columns;
	boolean inMenu;
	private int[] order;
	private int orderIndex;
	private int drawIndex;
	private long[] timestamps;
	private int timestampCount;
	private int[] history;
	private int historyCount;
	private int pageNumber;
	private int pageOffset;
	String[] cardHints;
	int selectedCard;

	public GameScreen()
	{
		int [][] layout = { {9, 0, 4, 4}, {9, 4, 3, 3}, {9, 17, 4, 3}, {7, 20, 1, 1} };
		cardIndex = 0;
		cardShown = false;
		cardSlots = null;
		cardX = 0;
		cardY = 0;
		active = false;
		menuMode = 1;
		int [] pair = { 8, 9 };
		columns = 3;
		order = new int[] { 0, 1, 2, 3, 4 };
		orderIndex = 0;
		timestamps = new long[ 20 ];
		timestampCount = 0;
		history = new int[ 20 ];
		historyCount = 0;
		short [] ids = { 21, 30, 127, 30, 115, 125, 34, 35, 36, 38 };
		pageNumber = 1;
		pageOffset = 0;
		cardHints = new String[] {
			"Th\u1ebb v\u00f5 t\u01b0\u1edbng c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c trong tr\u1eadn \u0111\u00e1nh, c\u00e0ng kh\u00f3 kh\u0103n th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u1ea1t \u0111\u01b0\u1ee3c ph\u1ea9m c\u1ea5p c\u00e0ng t\u1ed1t.",
			"Sau khi ti\u00eau di\u1ec7t BOSS c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng."
		};
		selectedCard = -1;
		needsRedraw = true;
		screenText = new ScreenText();
		effectManager = EffectManager.getInstance();
		effectManager.init();
		helperSprite = new Sprite();
		flagBytes = new byte[ 100 ];
		offsetBytes = new byte[ 20 ];
		slotIds = new short[ 20 ];
		slotUsed = new boolean[ 20 ];
		slotEntries = new SlotEntry[ 20 ];
		slotX = new byte[ 20 ];
		slotY = new byte[ 20 ];
		slotStates = new byte[ 20 ];
		slotTypes = new byte[ 20 ];
		// offsets grow in steps of 5
		int offset = 0;
		for( int i = 0; i < 20; i++ )
		{
			offsetBytes[ i ] = (byte) offset;
			offset += 5;
		}
		worldMap = GameMap2.getInstance();
		worldMap.init();
		controller = Controller.getInstance();
		registry = ObjectRegistry.getInstance();
		textStore = TextStore.getInstance();
		subScreen = new SubScreen();
		subScreen.owner = this;
		session = GameState.session;
		titleChars = textStore.getChars( (short) 144 );
		hintChars = textStore.getChars( (short) 145 );
		textStore.getChars( (short) 189 );
		lookup = new Hashtable();
	}

	private void loadLookup( DataInputStream dataStream ) throws IOException
	{
		lookup = new Hashtable();
		byte num = dataStream.readByte();
		for( int i=0; i< num; i++ )
		{
			String key = dataStream.readUTF();
			short id = dataStream.readShort();		
			lookup.put( key,new Integer( (int) id ) );


		}
		
		version = dataStream.readShort();
	}	

	final void activate(
		final boolean b )
	{
		if( !b )
		{
			return;
		}
		
		GameState.player.state = 2;
		GameState.player.resetAction();
		active = true;
		inMenu = true;
		menuMode = 6;
		enterPhase();
		this.drawIndex = 1;
		
	}
	
	final void setSnapshot(
	    Image snapshot )
	{
		fadeStep = 0;
		battleActive = true;
		this.snapshot = snapshot;
		fb = new int[ 160 * 120 ];
		for( int l = fb.length, u = 0; u < l; u++ )
		{
			fb[ u ] = 0xffffff;
		}
		
	}
	
	public final void startTransition(
	    int type )
	{
		dirty2 = false;
		cameraTarget = null;
		transitionActive = true;
		transitionType = type;
		switch( type )
		{
		case 9:
			int [] s = new int[ 19200 ];
			for( int u = 0, l = s.length; u < l; u++ )
			{
				s[ u ] = 0xffffff;
			}
			fb = s;
			transitionPos = 0;
			break;
		case 11:
			fb = new int[ 160 * 120 ];
			transitionPos = 0;
			break;
		case 5:
			transitionPos = 0;
			break;
		case 10:
			fb = new int[ 19200 ];
			for( int u = 0,l= fb.length;u < l;u++ )
			{
				fb[u] = 0xffffff;
			}
			transitionPos = 0;
			break;
		case 1:
			transitionPos = 10;
			break;
		case 6:
			transitionPos = 200;
			break;
		case 2:
		case 3:
		case 4:
		case 8:
		case 7:
			transitionPos = 0;
			break;
		case 107:
			transitionPos = 45;
			break;
		}
		
	}
	
	// each event packs x in bits 14..27, y in bits 0..13 and its age in bits 28..31
	public final void addEvent(
	    int type,
	    int param1 )
	{	if( eventCount < (20) )
		{
			
			eventCount ++;
		}else
		{
			eventHead ++;
			if( eventHead >= 20 ){eventHead = 0;}
		}
		int pos = ((eventHead + eventCount - 1) % (20));
		
		eventList[ pos ] = ((type << 14) | (param1 & 0x3fff));
		
	}
	private void drawEvents(
	    Graphics gPtr )
	{
		if( eventCount == 0 ) return;
		int p0, 
		i = eventHead,  len = eventCount;
		
		len = eventCount;
		for( ;i < 20  &&  len > 0; len--, i++ )
		{
			 
			p0 =  (( eventList[ i ] >> 14 ) & 0x3fff);
			int p1 = eventList[ i ] & 0x3fff;
			int p2 = eventList[ i ] >> 28 & 0xf;
			drawMarker(gPtr, p0, p1, p2);
			p2 ++;
			eventList[ i ] &= ( (1 << 28) - 1 );
			eventList[ i ] |= (p2 << 28);
		}
		
		if( len > 0 )
		for( 
				 i = 0; i < (eventHead ) && len > 0; i++ )
		{
			 
			p0 =  (( eventList[ i ] >> 14 ) & 0x3fff);
			int p1 = eventList[ i ] & 0x3fff;
			int p2 = eventList[ i ] >> 28 & 0xf;
			drawMarker(gPtr, p0, p1, p2);
			p2 ++;
			len--;
			eventList[ i ] &= ( (1 << 28) - 1 );
			eventList[ i ] |= (p2 << 28);
		}
		
		while( (eventList[ eventHead ] >> 28 & 0xf) >= (5 ))
		{
			
			eventList[ eventHead ] = 0;
			eventCount --;
			eventHead ++;
			
			if (eventHead >= 20) eventHead = 0;
		
		}
    	}
	
	public final void setMode(
	    final int newMode,
	    final boolean state,
	    final int param1,
	    final int param2 )
	{
		if( !state )
		{
			boolean wasVisible = visible;
		}
		visible = state;
		
		if( mode == newMode )
		{
			if( mode != 3 ) 
				return;
		}
  
		modeArg1 = param1;
		modeArg2 = param2;
		  
		background = null;
		mode = newMode;
 

		switch( mode )
		{
		case 1:
			return;
		case 4:
			background = Image.createImage(
			    dataBytes,
			    0,
			    dataBytes.length );
			background = DrawUtil.toWhiteMask( background );
			
			
			
			break;
           
		case 2:
			effectSprite = new Sprite();
			
			ObjectRegistry.getInstance().register( (short)122, effectSprite );
			effectSprite.sequenceId = 4;
			effectSprite.restart();
			particleX = new int[ 20 ];
			particleY = new int[ 20 ];
			particleDx = new int[ 20 ];
			particleDy = new int[ 20 ];
			particleWave = new int[ 20 ];
			particleWavePhase = new int[ 20 ];
			particleTicks = new int[ 20 ];
			particleAges = new int[ 20 ];
			for( int l = 20, i = 0; i < l; i++ )
			{
				resetParticle( i );
			}
			break;
		case 3:
			   
			fb = new int[ 19200 ];
			int rgb = ( param2 * 255 / 100 << 24 ) | param1;
			for( int u = 0, l = fb.length; u < l; u++ )
			{
				fb[ u ] =rgb;
			}
			
			break;
		case 5:
			return;
		default:
			fb = null;
			break;
		}
		
	}

	private void drawParticles( Graphics gPtr )
	{
		int i;
		if( flashOn ) return;
		switch( mode )
		{
		case 0: return;
		case 2:
			for( i = 0; i < 20; i ++ )
			{
				
				effectSprite.frameSet.draw( gPtr,
					4, particleAges[ i ],         
					particleX[ i ], particleY[ i ],
					effectSprite );
				 
				if( particleY[ i ] < 0 ||
				        particleX[ i ] < 0 ||
				        particleY[ i ] > 320 ||
				        particleX[ i ] > 240 )
				{
					resetParticle( i );
				}
				particleX[ i ] += particleDx[ i ] + waveOffsets[ particleWave[ i ] ][ particleWavePhase[ i ] ];
				particleY[ i ] -= particleDy[ i ];
				particleTicks[ i ] ++;
				if( particleTicks[ i ] >= 3 ) 
				{
					particleWavePhase[ i ] = GameState.randomRange( 0, waveOffsets[ particleWave[ i ] ].length - 1);
					particleTicks[ i ] = 0;
			
				}

				particleAges[ i ] ++;
				if( particleAges[ i ] > effectSprite.lastFrame )
				{
					particleAges[ i ] = 0;
				}
			}
			break;
		case 3:
		case 7:
		case 8:
			if( fb == null ) return;
			DrawUtil.drawPixels2( 
				gPtr, fb, 
				120,
				0, 0, 
				120, 160 );
			DrawUtil.drawPixels2(
				gPtr, fb,
				120,
				0, 160,
				120, 160 );
			DrawUtil.drawPixels2(
				gPtr, fb,
				120,
				120, 0,
				120, 160 );
			DrawUtil.drawPixels2(
				gPtr, fb,
				120,
				120, 160,
				120, 160 );
			break;
		}
		
	}
   
	private void resetParticle(
	    int index )
	{
		particleX[ index ] = GameState.randomRange( (240 - spriteWidth) >> 1,spriteWidth );
		particleY[ index ] = GameState.randomRange(100, 320  );
		particleDx[ index ] = GameState.randomRange(0, 100) % (2 + particleWave[ index ]) + particleWave[ index ];
		particleDy[ index ] = GameState.randomRange( 0, 100 ) % 3 + (particleWave[ index ] << 1) + 1;
		particleWave[ index ] = GameState.randomRange( 0, 100 ) % waveOffsets.length;
		particleWavePhase[ index ] = GameState.randomRange( 0, waveOffsets[ particleWave[ index ] ].length - 1);
       
		particleTicks[ index ] = 0;
		particleAges[ index ] = GameState.randomRange(0, 100) % (effectSprite.lastFrame  + 1);
	}
	private void drawMarker(
		Graphics gPtr,
		int x,
		int y,
		int index )
	{
		x-= cameraScreenX;
		y-= cameraScreenY;
		gPtr.setColor( 0xff00 );
		((Sprite) null).frameSet.draw(
			gPtr,
			0,
			index,
			x,
			y,
			null );
		

	}

	private void drawTransition(
	    Graphics gPtr )
	{
		if( !transitionActive ) return;
		switch( transitionType )
		{
		case 3:
			gPtr.setColor( 0 );
			for( int y = 0; y < 320; y +=20 )
			{
				for( int x = 0; x < 240; x +=20 )
				{
					gPtr.fillRect( x, y, transitionPos, transitionPos );
				}
			}
			transitionPos += 2;
			if( transitionPos > 20 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		case 4:
			gPtr.setColor( 0 );
			int d = (20 - transitionPos) >> 1;
			for( int y = 0; y < 320; y +=20 )
			{
				for( int x = 0; x < 240; x +=20 )
				{
					gPtr.fillRect( x + d, y + d, transitionPos, transitionPos );
				}
			}
			transitionPos += 2;
			if( transitionPos > 20 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		case 1:
			gPtr.setColor( 0 );
			gPtr.fillRect( 0, 0, transitionPos, 320 );
			int w = 10; 
			int h = 5;
			if( toggle )
			{
				w += 2;
				h -= 2;
			}else
			{
				w -= 2;
				h += 2;
			}
			toggle = !toggle;
			gPtr.fillRect( 10 + transitionPos, 0, w, 320 );
			gPtr.fillRect( 25 + transitionPos, 0, h, 320 );
			
			
			transitionPos += 10;
			
			if( transitionPos >= 240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
    
			break;
		case 5:
			gPtr.setColor( 0 );
			gPtr.fillArc( 
			    (240 - transitionPos) >> 1,
			    (320 - transitionPos) >> 1,
			                transitionPos,
			                transitionPos,
			                0,
			                360 );
			transitionPos += 30;
			if( transitionPos > 320 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		case 10:
	
			if( transitionPos > (fadeSteps >> 1 ) )
			{
				transitionActive = false;
				if( mode == 3 )
				{
					for( int u = 0,l = fb.length;u < l;u++ )
					{
						fb[u] = 0x8c5e39b2;
					}
				}else
				{
					fb = null;
				}
				callback.onCallback( 0, null );
				return;
			}
			{
				for( int u = 0,l = fb.length;u < l;u++ )
				{
					fb[u] &= 0xffffff;
					fb[u] |= ( (255 - transitionPos * transitionStep) << 24 );
				}
				transitionPos++;
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           0, 0, 
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           0, 160,
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           120, 0,
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           120, 160,
			           120, 160 );
			}
			break;
	     
		case 9:
		case 11:
 
			if( transitionPos > ( fadeSteps >> 1 ) )
			{
				if( paused )
				{
					dialogDone = true;
					fb = null;
					transitionActive = false;
					gPtr.setColor( 0 );
					gPtr.fillRect( 0, 0, 240, 320 );
				}else
				{
					gPtr.setColor( 0xffffff );
					gPtr.fillRect( 0, 0, 240, 320 );
					fb = null;
					transitionActive = false;
					callback.onCallback( 0, null );
				}
				return;
			}
			{
				for( int u = 0,l = fb.length;u < l;u++ )
				{
					fb[u] &= 0xffffff;
					fb[u] |= ( (transitionPos * transitionStep) << 24 );
				}
				transitionPos++;
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           0, 0, 
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           0, 160,
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           120, 0,
			           120, 160 );
			     
				DrawUtil.drawPixels2(
			           gPtr,
			           fb,
			           120,
			           120, 160,
			           120, 160 );
			}
			return;
		case 0:
			break;
		case 2:
			gPtr.setColor( 0 );
			for( int k = 0; k < 240; k += 15 )
			{
				gPtr.fillRect( k, 0, transitionPos, 320  );
			}
			transitionPos += 2;
			
			if( transitionPos > 15 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		case 6:
			gPtr.setColor( 0 );
			int  len = 0, st = transitionPos; 
			for( int i = 0; i < 320; i += 36 )
			{
				len = 0;
				st = transitionPos;
				for( int v = 0; v < 9; v++ )
				{
					gPtr.fillRect( st, i + ((36 - len) >> 1 ), len, len );
					len += 4;
					st += 30;
					
				}
				
			}
			
			st += 5;
			gPtr.fillRect( st, 0, 240 - st, 320 );
			transitionPos -= 30;
			if( transitionPos < -240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			
			break;
		case 7:
			int angle = transitionPos;
			gPtr.setColor( 0 );
			for( int k = 0; k < 12; k++ )
			{
				gPtr.fillArc( -40, -40, 320, 400, angle, transitionPos );
				angle += 30;
			}
			transitionPos += 2;
			if( transitionPos > 30 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		case 107:
			angle = transitionPos;
			gPtr.setColor( 0 );
			for( int k = 0; k < 8; k++ )
			{
				gPtr.fillArc( -40, -40, 320, 400, angle, transitionPos );
				angle += 45;
			}
			transitionPos -= 1;
			if( transitionPos <= 0 )
			{
				transitionActive = false;
				if( callback != null )
				callback.onCallback( 0, null );
			}
			break;
		case 8:
			gPtr.setColor( 0 );
			for( int y = 0; y < 320; y += 4, y += 4 )
			{
				gPtr.fillRect( 0, y, transitionPos, 4 );
				gPtr.fillRect( 240 - transitionPos, y + 4, transitionPos, 4 );
			}
			transitionPos += 20;

			if( transitionPos > 240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		}
		
	}
    
	private void drawTriangles( Graphics gPtr )
	{
		if( GameMap2.getInstance().hero == null ) return;
		if( GameMap2.getInstance().hero.state != 7 ) return;
		int len2 = 0, angle = 0;
		if( triangleAngles == null )
		{
			triangleAngles = new int[10];
			for( int i = 0; i < triangleAngles.length; i++ )
			{
				triangleAngles[i] = i * (1120/10);
			}
		}
		for( int k = 0, l = triangleAngles.length; k < l; k++ )
		{
			triangleAngles[k] += (1120/28);
			if( triangleAngles[k] > 1120 )
			{ triangleAngles[k] -= 1120;
			}
			int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
			
			angle = encodeCoords( triangleAngles[k] );
			
			v0 = (( angle >> 16 ) & 0xffff);
			v1 = ( angle & 0xffff );
	
			len2 = triangleAngles[k] - 30;
			if( len2 < 0 ) len2 += 1120;
			angle = encodeCoords( len2 );
			
			v2 = (( angle >> 16 ) & 0xffff);
			v3 = ( angle & 0xffff );
			int xP0 = GameMap2.getInstance().hero.posX  - cameraScreenX;
			int yP0 = GameMap2.getInstance().hero.posY  - cameraScreenY;
			gPtr.setColor( 0xffff00 );
			gPtr.fillTriangle( 
			    v0, v1, 
			    v2, v3,
			                xP0, yP0 );
		}
		
	}
	 
	// maps a position along the 240x320 screen border to a point packed as (x << 16) | y
	private static int encodeCoords(
	    int loc )
	{
		int index = 0;
		if( loc < 240 )
		{
			index = (loc << 16);
		}else if( loc < (560) )
		{
			index = (240 << 16) | (loc - 240 );
		}else if( loc < (560 + 240) )
		{
			index = ((800 - loc ) << 16 ) | (320);
			
		}else
		{
			index = ( (1120 - loc) );
		}
		return index;
	}
  
	public final void setRandomIndices(
	    int[] data,
	    int system )
	{
		if( initialized ) return;
	
		initialized = true;
		gestureCount = 0;
		offsets = new int[ system ];
		activeGestureKinds = new short[ system ];
		for( int i = 0; i < system; i++ )
		{
			offsets[ i ] = data[ i ];
			activeGestureKinds[ i ] = (short) 
			GameState.randomRange( 0, gestureKinds.length - 1);
		}

	}
	
	final void setSprites(
	    Sprite [] spr,
	    ScriptRunner listener )
	{
		transitionSprites = spr;
		callback = listener;
		spriteIndex = 0;
	}
	
	final void setLocked(
	    boolean b )
	{
		locked = b;
		lockState = 0;
		
	}
	
	private void drawSprites(
	    Graphics gPtr )
	{
		if( transitionSprites == null  )
		{
			return;
		}
		
		spriteIndex ++;
		
		if( spriteIndex >= 10 )
		{
			if( callback != null && callback.opcode == 0x35 )
			{
				  
			      callback.onCallback( modeTimer, null );
			}
			
			transitionSprites = null;
			return;
		}
		
		for( int i = 0; i < transitionSprites.length; i ++)
		{

			transitionSprites[ i ].draw( gPtr, cameraScreenX, cameraScreenY );
			transitionSprites[i].advanceFrame();
		}
		            
	}
    
	private static final int indexOf(
	    final String [] lookup,
	    final String target )
	{
		final int lens = lookup.length;
		for( int i = 0;i < lens; i++ )
		{
			if( lookup[ i ] == null && target == null )
			{
				return i;
			}
			if( lookup[i] != null && lookup[ i ].equals( target ) )
			{
				return i;
			}
		}
		return -1;  
	}

	final void setUnit(
	    Sprite sprite,
	    String textureId,
	    boolean b,
	    boolean scoping,
	    boolean shouldDraw )
	{
		if( sprite == null )
		{
			int i;
			if( ( i = indexOf( effectNames,textureId ) ) >= 0 )
			{
				effects[ i ].releaseImages();
				effects[ i] = null;
				effectNames[ i ] = null;
				effectFlags[ i ] = false;
			}
			return;
		}
		int i  = indexOf( effectNames, null);
		if( i < 0 ) return;
		
		effects[ i ] = sprite;
		effectFlags[ i ] = scoping;
		effectNames[ i ] = textureId;
		effectDone[ i] = shouldDraw;
		if( b )
		{
    		final int len = worldMap.monsterList.size();
    		
    		for( int j= 0; j < len; j++ )
    		{
    			worldMap.monsters[ j ].onStop();
    		}
    		
    		final int len2 = worldMap.npcCount;
    		
    		for( int k = 0; k < len2; k ++ )
    		{
    			worldMap.npcs[ k ].onStop();
    		}
    		
    		GameState.player.onStop();
		}else
		{
			GameState.pendingTask.attach( GameState.player );
			int len = worldMap.monsterList.size();
			for( int i1 = 0; i1 < len; i1++ )
			{
				worldMap.monsters[i1].onDeath();
			}
			int len2 = worldMap.npcCount;
			for( int i1 = 0; i1 < len2; i1 ++)
			{
				Npc npc = worldMap.npcs[ i1 ];
				
				GameState.lastTask.removeNpc( npc );
			}
			
			
		}
		
	}
}
