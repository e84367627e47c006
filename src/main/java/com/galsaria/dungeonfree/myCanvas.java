package com.galsaria.dungeonfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.game.GameHelper;
import com.galsaria.utils.AppRater;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

/**
 * Game screen and per-frame driver. LogicLoop runs one frame: it maps the first touch into buffer
 * coordinates, runs the screen for the current GameState, then scales the buffer up to the
 * display. A screen changes by assigning GameState, and the new screen runs from the next frame.
 *
 * Per-frame game loop: steps the world, follows the players with the camera,
 * queues sprites and sound effects for each player, and handles the fade into
 * the next game state.
 *
 * Every pool slot in fxList, monsterList, bulletList and spriteList is dereferenced without a null
 * check, so all of them must be filled before any add, update or render runs. A free slot is one
 * whose deleted flag is set.
 *
 * src, dest, tx and ty are shared scratch values rewritten before each draw. Some later steps read
 * the tx left behind by an earlier step, so the order of the blocks matters.
 *
 * Game canvas that sets up new games, menus and pause screens, pays out quest rewards and owns all
 * sound effects and music.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	public static final int MENU_MAIN = 1;
	public static final int MENU_SETTINGS = 2;
	public static final int INITMAP = 51;
	public static final int INPAUSE = 52;
	public static final int INCHARSELECT = 53;
	public static final int INOPTIONS = 54;
	public static final int INANIMATION = 56;
	public static final int INCONTINUE = 57;
	public static final int INCONTROLS = 58;
	public static final int INUPGRADED = 59;
	public static final int INUPSELL = 60;
	public static final int INPERMAUPGRADE = 61;
	public static final int INDIED = 55;
	
	/**
	 * Sprite sheets by slot. Every draw names a slot and a source rectangle inside it.
	 */
	// create the main game-objects
	static Bitmap[] sprites;
	/**
	 * Sound ids passed to playSound and sometimes used as effect ids. These ids index
	 * soundEffects directly, so index 0 is never loaded and the array must be longer than the
	 * highest id, 43.
	 */
	public static int FX_SPLASH=1;
	public static int FX_SHOOT=2;
	public static int FX_POTION=3;
	public static int FX_PICKUP=4;
	public static int FX_PICKUP2=5;
	public static int FX_PICKUP3=6;
	public static int FX_SPAWN=7;
	public static int FX_LEVELUP=8;
	public static int FX_ORB=9;
	public static int FX_HIT=10;
	public static int FX_TELEPORT=11;
	public static int FX_EXPLODEBIG=12;
	public static int FX_COIN=13;
	public static int FX_VANISH=14;
	public static int FX_EXPLODE=15;
	public static int FX_CHAT=16;
	public static int FX_SECRET=17;
	public static int FX_ACHIEVE=18;
	public static int FX_QUEST=19;
	public static int FX_LIGHTNING=20;
	public static int FX_FIRE=21;
	public static int FX_SWITCH=22;
	public static int FX_BLIP=23;
	public static int FX_CHAT1=24;
	public static int FX_CHAT2=25;
	public static int FX_SHINE=26;
	public static int FX_GHOULSHOOT=27;
	public static int FX_GHOULSHOOT2=28;
	public static int FX_ELFTODIE=29;
	public static int FX_WARRIORTODIE=30;
	public static int FX_WIZARDTODIE=31;
	public static int FX_VALKYRIETODIE=32;
	
	public static int FX_OUCH1=33;
	public static int FX_OUCH2=34;
	public static int FX_FOUCH1=35;
	public static int FX_FOUCH2=36;
	
	public static int FX_ELFSECRET=37;
	public static int FX_WARRIORSECRET=38;
	public static int FX_WIZARDSECRET=39;
	public static int FX_VALSECRET=40;
	public static int FX_BAT=41;
	public static int FX_GHOST=42;
	public static int FX_STATUE=43;
	
	public static int FX_SOUNDCOUNT=44;
	
	
	static boolean foundFirst;
	/**
	 * Source bitmap of the final upscale at the end of LogicLoop.
	 */
	static Bitmap imgCanvas;
	static Bitmap splash;
	/**
	 * Most screens draw here at lowDisplayW by lowDisplayH. The splash state alone draws onto
	 * theCanvas.
	 */
	static Canvas bufferCanvas;
	static Typeface myFont;
	public static SoundPool mySoundEffects;

	static Handler dialogHandler=new Handler();	
	/**
	 * The live map is shared through a static field by all code in this class.
	 */
	static TileMap myWorld = new TileMap();
	/**
	 * copyWorld and copyMonsterList hold the level snapshot taken when a shop or quest room is
	 * entered, and restored when it is left.
	 */
	// 2nd (shop) screens
	static TileMap copyWorld = new TileMap();
	static FX fxList[] = new FX[128];
	/**
	 * Fixed pool of monster slots. The update loop visits all 512 every frame and skips deleted
	 * slots.
	 */
	static Monster monsterList[] = new Monster[512];
	static Bullets bulletList[] = new Bullets[512];
	/**
	 * roomList[2] is read when a co-op shopkeeper adds loot, so that slot must be filled in shops.
	 * Otherwise only entries 0 to roomID-1 are read. The room searches for special items start
	 * at 1 and skip room 0.
	 */
	static DungeonRoom roomList[] = new DungeonRoom[12];
	static Spriter spriteList[] = new Spriter[512];
	static Avatar avatarList[] = new Avatar[16];
	/**
	 * Must be at least as long as monsterList: the copy loops run over monsterList.length and index
	 * both arrays.
	 */
	static Monster copyMonsterList[] = new Monster[512];
	/**
	 * Six decimal digits filled by setDigits. Index 5 is the ones digit, which single-digit badges
	 * draw on its own.
	 */
	static int digitsBoard[] = new int[6];
	/**
	 * The Runnables below change views or start activities. Posting them here runs them on the
	 * thread whose looper this Handler bound when the view was constructed, rather than inside
	 * LogicLoop.
	 */
	final Handler adHandler = new Handler();
	
	/**
	 * Scratch tile or screen coordinates shared by every screen and pass. Each block sets them
	 * afresh before drawing or searching.
	 */
	static int tx, ty, tx2;
	/**
	 * Every switch shown sets both targets together, one at 0.7 and the other at 0, so only one
	 * track is aimed at full level at a time.
	 * Volumes are in 0..1 as passed to Tune.setVolume. The targets are what initNewGame aims for:
	 * main 0.7, shop 0.
	 */
	public float mainMusicVolume=0.7f;
	public float shopMusicVolume=0.0f;
	public float mainMusicTarget=0.7f;
	public float shopMusicTarget=0.0f;
	/**
	 * Sound ids run from 1 to 43 and index this array directly, so slot 0 is unused. Every FX id
	 * must stay below FX_SOUNDCOUNT. Because FX_SOUNDCOUNT is static, it is set before this
	 * instance field is sized.
	 */
	public int[] soundEffects = new int[FX_SOUNDCOUNT];
	
	PlayerProfile activePlayer;	
	public String myVersion;
	
	// some common data
	/**
	 * dest and src are shared by every draw call. Each call sets both before drawing.
	 */
	static Rect dest = new Rect();
	static Rect src = new Rect();
	static Matrix myMatrix = new Matrix();
	static int lowDisplayW, lowDisplayH;
	public static Tune myGameMusic;
	public static Tune myShopMusic;
	public static Tune myGameOver;
	int splashAlpha, splashFrame, splashY, splashYSpeed;
	
	int menuState,menuSelected,menuSelectedChar,menuMode, menuTargetX, menuTargetY, menuWorldX, menuWorldY;
	int menuAlpha, menuAlphaTarget, menuAlphaDelay;
	boolean menuReadyPlayer1,menuReadyPlayer2;
	
	int menuFlagFrame, menuFlagDelay,menuFlagFrame2, menuFlagDelay2;
	int menuSelectedChar2;

	int animAge, animCounter, animScene, animShakecount, animID;
	/**
	 * 255 means a fade-out has been requested, and the exit code treats it as already leaving.
	 */
	int shadeAlpha, shadeTarget; //screen fade.
	
	// our players
	Player myPlayer=new Player();
	Player myPlayer2=new Player();
	boolean isMainPlayer=true;

	int initmapState=0;
	
	int joystick1CenterX, joystick1CenterY, joystick1X, joystick1Y, joystick1TouchID;
	int joystick2CenterX, joystick2CenterY, joystick2X, joystick2Y, joystick2TouchID;
  
	int popAchievementY,popAchievementYTarget,popAchievementDelay,popAchievementID;

	int nextState;
	
	float percent;
	int playerStartX, playerStartY,player2StartX,player2StartY;
	
	boolean splashDone;
	
	public int ghoulShootDone=0;
	
	// hints
	boolean showHint;
	StringBuffer hintMessage;

	int roomID;
	int fillprob=30;
	int tile;
	int statusBarY, statusBarTarget;
	
	// controller UI images
	Bitmap uigamestick, uigreent, uinvidiashield, uiouya, uipowera, uipowerpro, uixperiaplay;

	// dialogs
	public AlertDialog liteDialog;
	Runnable litePopup;
	public AlertDialog exitGame;
	Runnable askExitGame;

	public GameHelper mHelper;

	// ad related
	AdView advert;
	InterstitialAd fullAdvert;
	long lastBoost=0;
	/**
	 * Limits the menu promo pop-up to once for the life of this canvas.
	 */
	boolean showedGunslugsAd=false;

	final Runnable appRater = new Runnable() {
		@Override
		public void run() {
			AppRater.app_launched(getContext());
		}
	};

	/**
	 * Android views may only be changed on the UI thread, so ad visibility is changed through
	 * Runnables that can be posted to adHandler.
	 * View.GONE also gives up the banner's layout space. It is made unfocusable and
	 * unclickable so it cannot take input while gone.
	 */
	final Runnable hideAds = new Runnable() {
		@Override
		public void run() {
			advert.setVisibility(View.GONE);
			advert.setFocusable(false);
			advert.setClickable(false);
		}
	};

	/**
	 * Focus and clicks return with View.VISIBLE.
	 */
	final Runnable showAds = new Runnable() {
		@Override
		public void run() {
			advert.setVisibility(View.VISIBLE);
			advert.setFocusable(true);
			advert.setClickable(true);
		}
	};

	/**
	 * The full-screen advert shows at most once every 300000 ms (five minutes), and only when it
	 * reports ready. lastBoost changes only when the advert is actually shown.
	 */
	final Runnable showChartBoost = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// show the interstitial at most once every five minutes
			if (fullAdvert.isReady() && now - lastBoost > 300000L) {
				// The time of this showing starts the next five-minute wait.
				lastBoost = System.currentTimeMillis();
				fullAdvert.show();
			}
		}
	};

	final Runnable googlePlusStart = new Runnable() {
		@Override
		public void run() {
			mHelper.onStart(getParentActivity());
		}
	};

	final Runnable googlePlusLogin = new Runnable() {
		@Override
		public void run() {
			mHelper.beginUserInitiatedSignIn();
		}
	};

	final Runnable googlePlusLeaderboard = new Runnable() {
		@Override
		public void run() {
			// The board that uploadHighscore sends this skill level's scores to.
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getLeaderboardIntent(activePlayer.playerSkillLevel < 3 ? "YOUR_LEADERBOARD_ID_1" : activePlayer.playerSkillLevel < 5 ? "YOUR_LEADERBOARD_ID_2" : "YOUR_LEADERBOARD_ID_3"), 5001);
			// Both requests use code 5001, so a result handler cannot tell them apart.
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(), 5001);
		}
	};

	final Runnable googlePlusAchievements = new Runnable() {
		@Override
		public void run() {
			// 5001 is the request code the parent activity receives back in onActivityResult.
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(), 5001);
		}
	};

	// push the saved profile to the cloud when signed in
	final Runnable googleCloudsave = new Runnable() {
		@Override
		public void run() {
			// The profile is serialized on every run, but it is written to cloud state slot 0 only
			// when signed in.
			byte[] my_app_state = activePlayer.toBytes();
			if (mHelper.isSignedIn()) {
				mHelper.getAppStateClient().updateState(0, my_app_state);
			}
		}
	};
	
	/**
	 * engineInit runs in the constructor, before init(). The profile, dialogs and sounds are ready
	 * before the object pools are allocated.
	 */
	public myCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		engineInit();
	}	
	
	public boolean isNoTouchScreen() {
		// Any one of these controller flags makes the device count as having no touch screen.
		if (isMoga==true || isXperiaPlay==true || isGreenThrottle==true || isNvidiaShield==true) {
			return(true);
		} else {
			return(false);
		}
	}
		

	/**
	 * The dialogs are only built here. They are shown later through the litePopup and askExitGame
	 * runnables, which can be posted to a Handler.
	 */
	public void engineInit() {
		liteDialog = new AlertDialog.Builder(getContext())	        
	        	.setTitle("Heroes of Loot")	    
	            .setMessage(R.string.versioninfo)	            
	            	.setPositiveButton("Okay!", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {
					    	dialog.dismiss();
				    	}
	            	})	          	            	
                .create();


		litePopup = new Runnable() {
			
			@Override
			public void run() {
				liteDialog.show();
			}
		};




		exitGame = new AlertDialog.Builder(getContext()).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(
                "Exit Heroes of Loot")
                .setMessage("Areth tho leavingth the dungeoneth!? ")
                        .setNegativeButton("No way!", null).setPositiveButton(
                                "Yes, its scaryeth!",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Confirming exit calls quit(). Choosing "No way!" has no
                                        // listener and only closes the dialog.
                                        quit();

                                    }
                                })
                .create();
        askExitGame = new Runnable() {

			@Override
			public void run() {
				exitGame.show();

			}
		};
        
		
		splash=BitmapFactory.decodeResource(res,R.drawable.spl2);
		splashFrame=0;
		splashDone=false;
		splashAlpha = 0;
		splashY=0;
		splashYSpeed=-8;

		activePlayer=new PlayerProfile();
		// The profile is stored under PROFILEID. Changing that key would stop previously saved
		// settings from loading.
		activePlayer.loadSettings(getContext(), PROFILEID);
		
		isDemo=false;

		initSounds();		
	}

	private static final String PROFILEID="dungeon";
	
	
	@Override
	public void init() {		
		// allocate all of our objects, arrays, etc
		sprites = new Bitmap[32];
		
		// Counting down from length fills every slot from the last index to 0. After init, no pool
		// entry is null, so game code can reuse slots without null checks.
		int i=fxList.length;
		while (--i>=0) {
			fxList[i] = new FX();
		}

		i=bulletList.length;
		while (--i>=0) {
			bulletList[i] = new Bullets();
		}

		i=monsterList.length;
		while (--i>=0) {
			monsterList[i] = new Monster();
		}
		
		i=roomList.length;
		while (--i>=0) {
			roomList[i] = new DungeonRoom();
		}

		i=spriteList.length;
		while (--i>=0) {
			spriteList[i] = new Spriter();
		}
		
		// The copy pool has the same 512 slots as monsterList, so a slot-for-slot copy always
		// fits.
		i=copyMonsterList.length;
		while (--i>=0) {
			copyMonsterList[i] = new Monster();
		}
		
		

		i=avatarList.length;
		while (--i>=0) {
			avatarList[i] = new Avatar();
		}
		
		// Current and target start equal at -24, so the achievement popup stays at rest until a
		// new target is set.
		popAchievementY = -24;
		popAchievementYTarget = -24;
		
		// clear to white
		myPaint.setARGB(255,255,255,255);
		theCanvas.drawPaint(myPaint);
		// load our resources

		uigreent=BitmapFactory.decodeResource(res,R.drawable.uigreent);
		uipowera=BitmapFactory.decodeResource(res,R.drawable.uipowera);
		uipowerpro=BitmapFactory.decodeResource(res,R.drawable.uipowerapro);
		uixperiaplay=BitmapFactory.decodeResource(res,R.drawable.uixperiaplay);
		// The Nvidia controller image is decoded only on that device. The other controller images
		// are always loaded.
		if (isNvidiaShield) {
			uinvidiashield=BitmapFactory.decodeResource(res,R.drawable.uinvidia);
		}
		
		// Sprite slots are numbered sparsely and drawing code picks sheets by slot number. Slots
		// not assigned here stay null.
		sprites[1] = BitmapFactory.decodeResource(res,R.drawable.fx);
		sprites[2] = BitmapFactory.decodeResource(res,R.drawable.t02);
		sprites[3] = BitmapFactory.decodeResource(res,R.drawable.a01);
		sprites[4] = BitmapFactory.decodeResource(res,R.drawable.joystick);
		sprites[5] = BitmapFactory.decodeResource(res,R.drawable.speech);
		sprites[6]=BitmapFactory.decodeResource(res,R.drawable.m01);
		sprites[7]=BitmapFactory.decodeResource(res,R.drawable.m02);
		sprites[8]=BitmapFactory.decodeResource(res,R.drawable.m03);
		sprites[9]=BitmapFactory.decodeResource(res,R.drawable.m04);
		sprites[10]=BitmapFactory.decodeResource(res,R.drawable.m01b);
		sprites[11]=BitmapFactory.decodeResource(res,R.drawable.m05);
		
		sprites[15] = BitmapFactory.decodeResource(res,R.drawable.player);
		sprites[16] = BitmapFactory.decodeResource(res,R.drawable.playerknight);
		sprites[17] = BitmapFactory.decodeResource(res,R.drawable.playerrogue);
		sprites[18] = BitmapFactory.decodeResource(res,R.drawable.playerwiz);
		sprites[19] = BitmapFactory.decodeResource(res,R.drawable.playercloacked);
		
		sprites[27] = BitmapFactory.decodeResource(res,R.drawable.uiachievements);
		sprites[28] = BitmapFactory.decodeResource(res,R.drawable.uigame);
		sprites[29] = BitmapFactory.decodeResource(res,R.drawable.logo);
		sprites[30] = BitmapFactory.decodeResource(res,R.drawable.uiback);
		
		joystick1CenterX=-99;
		joystick1CenterY=-99;
		// A touch id of -1 means no pointer is bound to that stick.
		joystick1TouchID=-1;

		joystick2CenterX=-1;
		joystick2CenterY=-1;
		joystick2TouchID=-1;

		// worldTicks is reset here so timing in the new state starts from zero.
		playSound(FX_SPLASH);
		worldTicks=0;
		GameState = 41;
    }
	
    @Override
    public void ConfigChanged() {		 
		
	  		// The low-resolution buffer is half the display width, capped at 320, with a fixed
	  		// height of 160. For example, displayW 1280 gives 640, capped to 320, and displayW 480
	  		// gives 240.
	  		lowDisplayW = displayW>>1;
	  		lowDisplayH = 160;
	  		if (lowDisplayW>=320) {
	  			lowDisplayW=320;
	  		}
		// Bitmap.createBitmap throws on a zero or negative size. A displayW of 0 or 1 gives
		// lowDisplayW 0, so the previous imgCanvas and bufferCanvas are kept.
		if (!(lowDisplayW<=0 || lowDisplayH<=0)) {
			// RGB_565 has no alpha channel and takes 2 bytes per pixel, so the largest buffer,
			// 320x160, takes 102,400 bytes.
			imgCanvas = Bitmap.createBitmap(lowDisplayW,lowDisplayH,Bitmap.Config.RGB_565);
			bufferCanvas = new Canvas(imgCanvas);
		}
	}
  
  @Override
  public final void LogicLoop()
  {
    // -1 means no finger was down this frame. Every hit box below starts at a positive coordinate
    // and also needs touchReleased, so nothing reacts to the sentinel.
    touchX = -1.0F;
    touchY = -1.0F;
    if ((mTouchX[0] >= 0) && (mTouchY[0] >= 0))
    {
      // Maps the first touch from display pixels into buffer pixels through a percentage. Example:
      // displayH 720, lowDisplayH 160, touch at y 360 gives 100 / 720 * 360 = 50 percent, and 1.6
      // * 50 = 80 in the buffer.
      touchY = (lowDisplayH / 100.0F * (100.0F / displayH * mTouchY[0]));
      touchX = (lowDisplayW / 100.0F * (100.0F / displayW * mTouchX[0]));
    }
    switch (GameState)
    {
      case 40: 
        init();
        break;
      case 41: 
        // The splash draws straight onto theCanvas over a white fill; the upscale at the end skips
        // this state for that reason.
        myPaint.setARGB(255, 255, 255, 255);
        theCanvas.drawPaint(myPaint);
        myPaint.setAlpha(splashAlpha);
        // Alpha climbs by 32 per frame and is clamped, reaching 255 within 8 frames.
        if ((!splashDone) || (splashAlpha < 255))
        {
          splashAlpha += 32;
          if (splashAlpha > 255) {
            splashAlpha = 255;
          }
        }
        if (!splashDone)
        {
          // Moves one 16 px frame to the right, so frames 0 to 80 play once. The == 96 test needs
          // splashFrame to start on a multiple of 16 below 96, or the run never ends.
          splashFrame += 16;
          if (splashFrame == 96)
          {
            splashFrame = 0;
            splashDone = true;
          }
        }
        // Falling speed grows by 1 per frame, up to 6.
        if (splashYSpeed < 6) {
          splashYSpeed += 1;
        }
        splashY += splashYSpeed;
        // Hitting y 0 bounces back at half speed, so 6 becomes -3 and the bounce dies out.
        if (splashY >= 0)
        {
          splashY = 0;
          splashYSpeed = (-(splashYSpeed >> 1));
        }
        // The 16 by 16 frame is drawn at 144 by 144, nine times its size, centred and raised 96 px
        // before the bounce offset.
        tx = (displayW >> 1) - 72;
        ty = (displayH >> 1) - 96 + splashY;
        dest.set(tx, ty, tx + 144, ty + 144);
        src.set(splashFrame, 0, splashFrame + 16, 16);
        theCanvas.drawBitmap(splash, src, dest, myPaint);
        // The 122 by 26 logo strip is drawn at double size below the centre.
        tx = (displayW >> 1) - 122;
        ty = (displayH >> 1) + 60;
        dest.set(tx, ty, tx + 244, ty + 52);
        src.set(0, 16, 122, 42);
        theCanvas.drawBitmap(splash, src, dest, myPaint);
        // The splash stays until tick 49 and a full frame run, whichever comes later.
        if ((worldTicks <= 48) || (!splashDone)) {
          break;
        }
        // splash is recycled here, so nothing may draw it after this point.
        splash.recycle();
        adHandler.post(googlePlusStart);
        InitMenu();
        menuSelectedChar = (getRandom(4) + 1);
        // The second player's pick starts equal to the first and goes back to 1 if above 4.
        menuSelectedChar2 = menuSelectedChar;
        if (menuSelectedChar2 > 4) {
          menuSelectedChar2 = 1;
        }
        adHandler.post(appRater);
        initAnimation(1);
        break;
      case 42: 
        statusBarTarget = 0;
        myPaint.setAlpha(255);
        // >> binds looser than -, so this is (320 - lowDisplayW) >> 1. It is the offset that
        // centres a lowDisplayW-wide slice inside 320 columns of sprites[30]. Example: lowDisplayW
        // 240 gives 40, so columns 40 to 280 are drawn.
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        // Setting the lock makes a held key act only once.
        if ((leftPressed) && (!leftLocked))
        {
          leftLocked = true;
          // The cursor stops at buttons 0 and 1 rather than wrapping.
          if (menuSelected > 0)
          {
            menuSelected -= 1;
            playSound(FX_SPAWN);
          }
        }
        if ((rightPressed) && (!rightLocked))
        {
          rightLocked = true;
          if (menuSelected < 1)
          {
            menuSelected += 1;
            playSound(FX_SPAWN);
          }
        }
        // Eases statusBarY toward the target by half the gap each frame; >> applies to the
        // difference. From -56 it goes -28, -14, -7, -4, -2, -1 and stays at -1, because half of a
        // one-pixel gap rounds down to 0.
        if (statusBarY < statusBarTarget) {
          statusBarY += (statusBarTarget - statusBarY >> 1);
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = statusBarY + 2;
        dest.set(tx, ty, tx + 113, ty + 45);
        src.set(0, 0, 113, 45);
        bufferCanvas.drawBitmap(sprites[29], src, dest, myPaint);
        tx += 94;
        ty += 25;
        dest.set(tx, ty, tx + 18, ty + 7);
        // The flag has 7 frames, each 7 px tall, stacked from y 155. Frame 6 uses rows 197 to 204.
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        // The frame changes on every third call (delay 2, 1, 0), counting down and wrapping from 0
        // back to 6.
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame -= 1;
          if (menuFlagFrame < 0) {
            menuFlagFrame = 6;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = statusBarY + 72;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 17;
        ty += 29;
        dest.set(tx, ty, tx + 13, ty + 12);
        // Each portrait idles with a random third pose now and then. The different tick periods
        // keep the four out of step.
        if (worldTicks % 32 <= 16) {
          src.set(0, 96, 13, 108);
        } else if (getRandom(64) <= 56) {
          src.set(0, 84, 13, 96);
        } else {
          src.set(0, 108, 13, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 20;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 24 <= 12) {
          src.set(13, 96, 26, 108);
        } else if (getRandom(64) <= 60) {
          src.set(13, 84, 26, 96);
        } else {
          src.set(13, 108, 26, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 21;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 20 <= 10) {
          src.set(26, 96, 39, 108);
        } else if (getRandom(64) <= 54) {
          src.set(26, 84, 39, 96);
        } else {
          src.set(26, 108, 39, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 20;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 48 <= 24) {
          src.set(39, 96, 52, 108);
        } else if (getRandom(64) <= 48) {
          src.set(39, 84, 52, 96);
        } else {
          src.set(39, 108, 52, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // The skill rating row appears only once playerSkillLevel is above 0.
        if (activePlayer.playerSkillLevel > 0)
        {
          tx = (lowDisplayW >> 1) - 58;
          ty = statusBarY + 124;
          dest.set(tx, ty, tx + 72, ty + 5);
          src.set(244, 134, 316, 139);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          renderStatRating(tx + 76, ty, activePlayer.playerSkillLevel);
        }
        tx = 4;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        if (menuSelected != 0) {
          src.set(52, 96, 112, 111);
        } else {
          src.set(52, 111, 112, 126);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 15;
        ty += 2;
        dest.set(tx, ty, tx + 30, ty + 10);
        src.set(80, 20, 110, 30);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // The hit box runs from 15 px left of the label to 60 px right of it, and from 5 px above
        // to 15 px below. That is a little larger than the 60 by 15 button drawn.
        if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 0)))
        {
          // A touch clears touchReleased so later hit tests in the same frame ignore it. A
          // controller press sets its lock instead and leaves the touch state alone.
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          playSound(FX_CHAT);
          initCharSelect();
          // The saved run goes into myWorld and myPlayer. It is resumed only if it has a dungeon
          // level above 0 and this is not the demo; otherwise what initCharSelect set up stands.
          activePlayer.loadGame(getContext(), "dungeon", myWorld, myPlayer);
          if ((myWorld.dungeonLevel > 0) && (!isDemo))
          {
            // Example: level 6, startXPLevel 2, permaCount 1 gives 6 + 4 + getRandom(2 * 2) = 10
            // plus up to getRandom(4).
            if (myWorld.permaHiddenInLevel == myWorld.dungeonLevel) {
              myWorld.permaHiddenInLevel = (myWorld.dungeonLevel + 4 + getRandom(activePlayer.startXPLevel[(myPlayer.plClass + 1)] * (activePlayer.permaCount[(myPlayer.plClass + 1)] + 1)));
            }
            initNewGame(true);
            GameState = 57;
          }
        }
        tx = lowDisplayW - 64;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        if (menuSelected != 1) {
          src.set(52, 96, 112, 111);
        } else {
          src.set(52, 111, 112, 126);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 6;
        ty += 2;
        dest.set(tx, ty, tx + 47, ty + 10);
        src.set(0, 126, 47, 136);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 1)))
        {
          touchReleased = false;
          playSound(FX_CHAT);
          // -1 leaves no option highlighted on entry to state 54, which reuses menuSelectedChar as
          // its option cursor; the first right press moves it to 0.
          menuSelectedChar = -1;
          menuSelected = 0;
          myWorld.worldOffsetX = 0;
          myWorld.worldOffsetY = 0;
          GameState = INOPTIONS;
        }
        // Tapping the top-right area, 125 px wide and 28 px tall, while popAchievementID is -100
        // and that popup is on screen opens a store listing. The tap is recorded on activePlayer.
        if ((touchReleased) && (popAchievementID == -100) && ((popAchievementYTarget > 0) || (popAchievementY < 0)) && 
          (touchX > lowDisplayW - 125) && (touchY > 0.0F) && (touchY < 28.0F))
        {
          touchReleased = false;
          playSound(FX_CHAT);
          if (popAchievementDelay > 0) {
            popAchievementDelay = 4;
          }
          activePlayer.touchedGunslugsAd = true;
          String url = "market://details?id=com.example.othergame";
          Intent i = new Intent("android.intent.action.VIEW");
          i.setData(Uri.parse(url));
          // Opens the link through an ACTION_VIEW intent started from the parent activity.
          getParentActivity().startActivity(i);
        }
        // Offset by statusBarY so this icon moves with the status bar: at statusBarY -56 it sits
        // at x 60, at 0 at x 4.
        tx = 4 - statusBarY;
        ty = 4;
        dest.set(tx, ty, tx + 16, ty + 16);
        src.set(144, 192, 160, 208);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if ((touchReleased) && (touchX >= tx) && (touchY >= ty) && (touchX <= tx + 16) && (touchY <= ty + 17))
        {
          touchReleased = false;
          playSound(FX_SPAWN);
          String url = "http://facebook.com/examplestudio";
          Intent i = new Intent("android.intent.action.VIEW");
          i.setData(Uri.parse(url));
          getParentActivity().startActivity(i);
        }
        if ((backPressed) && (!backLocked))
        {
          backLocked = true;
          // The exit question is posted to adHandler rather than run inside LogicLoop.
          adHandler.post(askExitGame);
        }
        break;
      case INITMAP: 
        // Each build frame clears the buffer to black and runs one step of initmapState.
        myPaint.setARGB(255, 0, 0, 0);
        bufferCanvas.drawPaint(myPaint);
        // A pending permanent upgrade is shown before the map is built. It is never shown in the
        // middle of a shop or quest visit, or when one is being entered (nextLevel -99 or -1).
        // Those cases go straight on with map building.
        if ((!myWorld.permaUpgrade) || (myWorld.nextLevel == -99) || (myWorld.nextLevel == -1) || (myWorld.inShop) || (myWorld.inQuest))
        {
          // These checks run on every build frame of the level, so unlockAchievement and
          // unlockedClasses[5] can receive the same value several times.
          if (myWorld.dungeonLevel == 15) {
            unlockAchievement(PlayerProfile.A_REACHLEVEL15);
          }
          if (myWorld.dungeonLevel == 30)
          {
            activePlayer.unlockedClasses[5] = true;
            unlockAchievement(PlayerProfile.A_BARBARIAN);
          }
          // The sticks are reset so no held direction carries over into the new map.
          joystick1CenterX = -99;
          joystick1CenterY = -99;
          joystick1TouchID = -1;
          joystick2CenterX = -1;
          joystick2CenterY = -1;
          joystick2TouchID = -1;
          // Callers ask for a fresh build by setting initmapState to -1, and it is brought back to
          // 0 here. A negative value past step 0 would otherwise fall into the finishing step
          // first.
          if (initmapState < 0) {
            initmapState = 0;
          }
          // Map building is split across frames, one step per frame. Step 0 picks the kind of map
          // and saves or restores state. Step 1 generates, step 2 lays paths, step 3 runs the post
          // pass, and any higher value finishes. initmapState goes up by one after whichever step
          // ran.
          switch (initmapState)
          {
          case 0: 
            paused = false;
            // nextLevel -99 leads into a quest room and -1 into a shop. Any other value means a
            // normal level, or leaving a shop or quest that is currently active.
            if (myWorld.nextLevel != -99)
            {
              if (myWorld.nextLevel != -1)
              {
                // Leaving a shop or quest room. The level snapshot taken on entry is restored into
                // myWorld and monsterList, and the players go back where they stood.
                if ((myWorld.inShop) || (myWorld.inQuest))
                {
                  destroyMap();
                  // A dead player comes back at full health only if the partner still holds a
                  // resurrect, which is then used up. If both died and both carry one, both are
                  // revived in this step.
                  if ((myPlayer.died) || (myPlayer2.died))
                  {
                    if ((myPlayer.died) && (myPlayer2.hasResurrect))
                    {
                      myPlayer.died = false;
                      myPlayer.visible = true;
                      myPlayer.plHealth = myPlayer.plMaxHealth;
                      myPlayer2.hasResurrect = false;
                    }
                    if ((myPlayer2.died) && (myPlayer.hasResurrect))
                    {
                      myPlayer2.died = false;
                      myPlayer2.visible = true;
                      myPlayer2.plHealth = myPlayer2.plMaxHealth;
                      myPlayer.hasResurrect = false;
                    }
                  }
                  // myWorld takes back the snapshot from copyWorld.
                  myWorld.doCopy(copyWorld);
                  // Cleared after the copy, so the flags are off whatever the snapshot held.
                  myWorld.inShop = false;
                  myWorld.inQuest = false;
                  if (myPlayer.plKeys > 0) {
                    fxAdd(myWorld.exitDoorX + 4, myWorld.exitDoorY, 14, 4);
                  }
                  loadTiles();
                  // Runs over monsterList.length and indexes copyMonsterList with the same i, so
                  // both arrays must keep the same length (512 each).
                  for (int i = monsterList.length - 1; i >= 0; i--) {
                    monsterList[i].doCopy(copyMonsterList[i]);
                  }
                  // The players go back to the spots saved in the world snapshot. The second
                  // player is placed only in coop.
                  playerStartX = myWorld.playerLastX;
                  playerStartY = myWorld.playerLastY;
                  player2StartX = myWorld.player2LastX;
                  player2StartY = myWorld.player2LastY;
                  myPlayer.gameReset(playerStartX, playerStartY);
                  if (myWorld.isCoop) {
                    myPlayer2.gameReset(player2StartX, player2StartY);
                  }
                  if (myWorld.secretAreaX > 0) {
                    fxAdd(myWorld.secretAreaX, myWorld.secretAreaY, 19, 0);
                  }
                  GameState = 43;
                  adHandler.post(hideAds);
                  shadeAlpha = 255;
                  shadeTarget = 0;
                  // fogMap is 64 by 64, each fog cell half a tile each way. (yi * 32 << 1) is yi *
                  // 64. Example: yi 3, xi 5 gives index 197 and reads tile (2, 1). Cells over tile
                  // value 0 get -1 and the rest 0, so fogMap needs at least 4096 entries.
                  for (int yi = 0; yi < 64; yi++) {
                    for (int xi = 0; xi < 64; xi++)
                    {
                      myWorld.fogMap[((yi * 32 << 1) + xi)] = 0;
                      if (myWorld.getTileRenderMap(xi >> 1, yi >> 1) == 0) {
                        myWorld.fogMap[((yi * 32 << 1) + xi)] = -1;
                      }
                    }
                  }
                  mainMusicTarget = 0.7F;
                  shopMusicTarget = 0.0F;
                }
                else
                {
                  // Only solo runs are saved before the level is torn down.
                  if (!myWorld.isCoop) {
                    activePlayer.saveGame(getContext(), PROFILEID, myWorld, myPlayer);
                  }
                  destroyMap();
                }
              }
              else
              {
                // Entering a shop. The current level goes into copyWorld and copyMonsterList
                // before destroyMap, and the snapshot's nextLevel is set one past the current
                // level so leaving the shop moves on from here.
                copyWorld.doCopy(myWorld);
                copyWorld.nextLevel = (copyWorld.dungeonLevel + 1);
                for (int i = monsterList.length - 1; i >= 0; i--) {
                  copyMonsterList[i].doCopy(monsterList[i]);
                }
                myWorld.inShop = true;
                destroyMap();
                mainMusicTarget = 0.0F;
                shopMusicTarget = 0.7F;
              }
            }
            else
            {
              // Quest type 2 needs dungeon level 3 or more and skill 2 or more; otherwise it falls
              // back to type 0.
              myWorld.currentQuest = true;
              myWorld.currentQuestType = getRandom(3);
              if ((myWorld.currentQuestType == 2) && ((myWorld.dungeonLevel < 3) || (activePlayer.playerSkillLevel < 2))) {
                myWorld.currentQuestType = 0;
              }
              if ((myWorld.currentQuestType == 2) && (myWorld.dungeonLevel < 3)) {
                myWorld.currentQuestType = 0;
              }
              switch (myWorld.currentQuestType)
              {
              case 0: 
                myWorld.currentQuestItem = 0;
                // Type 0 picks currentQuestItem. 16 and 15 come from getRandom(48) rolls and are
                // kept off low levels and low skill. Otherwise the item depends on the dungeon
                // level: 3 and below keep 0, level 4 and level 6 roll 2 or 3, level 5 rolls 1 to
                // 3, and above 6 rolls 2 to 4. Item 2 needs skill 2 and item 4 needs skill 3; both
                // fall back to 3.
                if ((getRandom(48) <= 24) || (((myWorld.dungeonLevel <= 4) || (activePlayer.playerSkillLevel <= 4)) && (myWorld.dungeonLevel <= 14)))
                {
                  if ((getRandom(48) <= 24) || (((activePlayer.playerSkillLevel <= 4) || (myWorld.dungeonLevel <= 4)) && (myWorld.dungeonLevel <= 12)))
                  {
                    if (myWorld.dungeonLevel <= 6)
                    {
                      if ((myWorld.dungeonLevel <= 4) || (myWorld.dungeonLevel >= 6))
                      {
                        if (myWorld.dungeonLevel > 3)
                        {
                          myWorld.currentQuestItem = (getRandom(2) + 2);
                          if ((myWorld.currentQuestItem == 2) && (activePlayer.playerSkillLevel < 2)) {
                            myWorld.currentQuestItem = 3;
                          }
                          if ((myWorld.currentQuestItem == 4) && (activePlayer.playerSkillLevel < 3)) {
                            myWorld.currentQuestItem = 3;
                          }
                        }
                      }
                      else
                      {
                        myWorld.currentQuestItem = (getRandom(3) + 1);
                        if ((myWorld.currentQuestItem == 2) && (activePlayer.playerSkillLevel < 2)) {
                          myWorld.currentQuestItem = 3;
                        }
                        if ((myWorld.currentQuestItem == 4) && (activePlayer.playerSkillLevel < 3)) {
                          myWorld.currentQuestItem = 3;
                        }
                      }
                    }
                    else
                    {
                      myWorld.currentQuestItem = (getRandom(3) + 2);
                      if ((myWorld.currentQuestItem == 2) && (activePlayer.playerSkillLevel < 2)) {
                        myWorld.currentQuestItem = 3;
                      }
                      if ((myWorld.currentQuestItem == 4) && (activePlayer.playerSkillLevel < 3)) {
                        myWorld.currentQuestItem = 3;
                      }
                    }
                  }
                  else
                  {
                    myWorld.currentQuestItem = 15;
                  }
                }
                else
                {
                  myWorld.currentQuestItem = 16;
                }
                // Small items ask for a multiple of 5 within one or two minutes plus 30 or more
                // seconds. Items 15 and up ask for a few items, pay more coins, and allow a longer
                // time ending on :59.
                if (myWorld.currentQuestItem < 15)
                {
                  myWorld.currentQuestAmount = ((getRandom(13) + 1) * 5);
                  myWorld.currentQuestCoin = getRandom(8);
                  myWorld.currentQuestMin = (getRandom(2) + 1);
                  myWorld.currentQuestSec = (getRandom(25) + 30);
                }
                else
                {
                  myWorld.currentQuestAmount = (getRandom(4) + 1);
                  myWorld.currentQuestCoin = (getRandom(8) + 4);
                  myWorld.currentQuestMin = (getRandom(2) + 2);
                  myWorld.currentQuestSec = 59;
                }
                // Payment is only computed when currentQuestCoin is 0. Example: amount 20, random
                // 5, item 3 gives (20 + 5) * (3 * 2 + 2) = 200. Items 15 and up double the
                // payment.
                if (myWorld.currentQuestCoin == 0) {
                  myWorld.currentQuestPayment = ((myWorld.currentQuestAmount + getRandom(16)) * (myWorld.currentQuestItem * 2 + 2));
                }
                if (myWorld.currentQuestItem >= 15) {
                  myWorld.currentQuestPayment = (myWorld.currentQuestPayment * 2);
                }
                break;
              case 1: 
                myWorld.currentQuestItem = getRandom(3);
                myWorld.currentQuestCoin = getRandom(5);
                if (myWorld.currentQuestItem != 0)
                {
                  myWorld.currentQuestAmount = (getRandom(14) + 7);
                  if (myWorld.currentQuestAmount > 30) {
                    myWorld.currentQuestMin = 2;
                  }
                }
                else
                {
                  myWorld.currentQuestAmount = (getRandom(10) + 5);
                }
                // The time comes out as 1:20 for one minute (40 - 20) and 2:00 for two minutes (40
                // - 40). Payment is amount times a multiplier of 10 or more; amount 10 with a
                // multiplier of 12 gives 120.
                myWorld.currentQuestMin = (getRandom(2) + 1);
                myWorld.currentQuestSec = (40 - myWorld.currentQuestMin * 20);
                myWorld.currentQuestPayment = (myWorld.currentQuestAmount * (getRandom(7) + 10));
                break;
              // Type 2 allows as many minutes as the amount. It is capped at 9:59 so the timer
              // stays a single minute digit.
              case 2: 
                myWorld.currentQuestItem = getRandom(4);
                myWorld.currentQuestCoin = (getRandom(4) + 1);
                myWorld.currentQuestAmount = (getRandom(10) + 1);
                myWorld.currentQuestMin = (myWorld.currentQuestAmount - 1 + 1);
                myWorld.currentQuestSec = getRandom(30);
                if (myWorld.currentQuestMin > 9)
                {
                  myWorld.currentQuestMin = 9;
                  myWorld.currentQuestSec = 59;
                }
                break;
              }
              // Same snapshot as for a shop. The kill counters are zeroed so the quest count
              // starts from nothing.
              myWorld.questDone = false;
              copyWorld.doCopy(myWorld);
              copyWorld.nextLevel = (copyWorld.dungeonLevel + 1);
              for (int i = monsterList.length - 1; i >= 0; i--) {
                copyMonsterList[i].doCopy(monsterList[i]);
              }
              myWorld.inQuest = true;
              destroyMap();
              mainMusicTarget = 0.0F;
              shopMusicTarget = 0.7F;
              myPlayer.plKillcount = 0;
              myPlayer.plKillcountShake = 0;
            }
            // Triggers are reset for every new map so none fire on leftover state.
            myWorld.triggersSet = false;
            myWorld.triggerReset = 0;
            activePlayer.resetControls(lowDisplayW, lowDisplayH);
            break;
          case 1: 
            myWorld.inSpecialDungeon = 0;
            if (!myWorld.inQuest)
            {
              if (!myWorld.inShop)
              {
                // Every fifth level can become a special room, except when continuing, at skill 2
                // or below, or when getRandom(64) <= 16. Example: level 10, skill 3, not
                // continuing, becomes special unless that roll hits.
                if ((myWorld.inContinue) || (myWorld.dungeonLevel % 5 != 0) || (getRandom(64) <= 16) || (activePlayer.playerSkillLevel <= 2))
                {
                  generateCave();
                }
                else
                {
                  // Special room kind 1 to 3. Kind 2 also unlocks achievement 3 each time it is
                  // generated.
                  myWorld.inSpecialDungeon = (getRandom(3) + 1);
                  switch (myWorld.inSpecialDungeon)
                  {
                  case 1: 
                    generateCoinRoom();
                    break;
                  case 2: 
                    generateArenaRoom();
                    unlockAchievement(PlayerProfile.A_ARENAFIGHTER);
                    break;
                  case 3: 
                    generateItemRoom();
                    break;
                  }
                }
              }
              else
              {
                generateShop();
              }
            }
            else
            {
              generateQuest();
            }
            // Every generated map starts with its shop open.
            myWorld.shopClosed = false;
            break;
          case 2: 
            // Shop and quest entries carry -1 or -99 in nextLevel and get no paths.
            if (myWorld.nextLevel >= 0) {
              generatePaths();
            }
            break;
          case 3: 
            if (!myWorld.inQuest)
            {
              if (!myWorld.inShop)
              {
                if (myWorld.inSpecialDungeon == 0)
                {
                  // Only normal caves get the post pass. secretAreaX is cleared first so a secret
                  // from an earlier map does not survive when no new one is rolled.
                  postGeneratePass();
                  myWorld.secretAreaX = 0;
                  if (getRandom(48) > 24) {
                    generateSecret();
                  }
                }
              }
              else
              {
                postGenerateShop();
              }
            }
            else
            {
              postGenerateQuest();
            }
            break;
          default: 
            // The fog is rebuilt here as well, because generation in steps 1 to 3 has changed the
            // tiles since step 0.
            for (int yi = 0; yi < 64; yi++) {
              for (int xi = 0; xi < 64; xi++)
              {
                myWorld.fogMap[((yi * 32 << 1) + xi)] = 0;
                if (myWorld.getTileRenderMap(xi >> 1, yi >> 1) == 0) {
                  myWorld.fogMap[((yi * 32 << 1) + xi)] = -1;
                }
              }
            }
            // worldAge goes back to 0 and then 1, so the new map starts at age 1.
            myWorld.worldAge = 0;
            // Centres the camera on player 1. Example: x 400 with lowDisplayW 240 gives
            // worldOffsetX 280.
            myWorld.worldOffsetX = (myPlayer.x - (lowDisplayW >> 1));
            myWorld.worldOffsetY = (myPlayer.y - (lowDisplayH >> 1));
            myWorld.worldAge += 1;
            GameState = 43;
            shadeAlpha = 255;
            shadeTarget = 0;
            // Both posts run in order on adHandler. For shops and quests showAds runs after
            // hideAds, so the banner ends up visible there and hidden everywhere else.
            adHandler.post(hideAds);
            if ((myWorld.inQuest) || (myWorld.inShop)) {
              adHandler.post(showAds);
            }
            // Reaching the current cap raises it to 5 levels per skill level, never below 5.
            // Example: skill 3 gives 15, skill 0 gives 5.
            if (myWorld.nextLevel >= myWorld.maxDungeonLevel)
            {
              worldTicks = 0;
              myWorld.maxDungeonLevel = (activePlayer.playerSkillLevel * 5);
              if (myWorld.maxDungeonLevel < 5) {
                myWorld.maxDungeonLevel = 5;
              }
              unlockAchievement(PlayerProfile.A_UPGRADEDUNGEON);
            }
            // Intro animations are requested only on normal, non-special maps. Several can be
            // asked for in one build, in the order written.
            if (myWorld.inSpecialDungeon == 0)
            {
              if (myWorld.nextLevel == 1) {
                initAnimation(2);
              }
              if (myWorld.inShop) {
                initAnimation(7);
              }
              if (myWorld.inQuest) {
                initAnimation(3);
              }
              if (myWorld.hasHostage) {
                initAnimation(9);
              }
              if ((activePlayer.playerSkillLevel == 2) && (!myWorld.inShop) && (!myWorld.inQuest)) {
                initAnimation(5);
              }
              if ((activePlayer.playerSkillLevel > 3) && (myWorld.dungeonLevel > 9) && (!myWorld.inShop) && (!myWorld.inQuest)) {
                initAnimation(10);
              }
              if ((isMonsterAdded(Monster.mCYCLOP, 0)) && (!myWorld.inShop) && (!myWorld.inQuest)) {
                initAnimation(8);
              }
              if ((isMonsterAdded(Monster.mCYCLOP, 2)) && (!myWorld.inShop) && (!myWorld.inQuest)) {
                initAnimation(11);
              }
              if ((myWorld.dungeonLevel == myWorld.permaHiddenInLevel) && (activePlayer.playerSkillLevel > 4)) {
                initAnimation(12);
              }
            }
            break;
          }
          // Runs after every step. The finishing step sets GameState to 43, so the build does not
          // repeat once that step has run.
          initmapState += 1;
          // Set on every build frame, so the finished map always starts with its doors locked.
          myWorld.lockedDoors = true;
          break;
        }
        // a permanent upgrade waits: show it first, then come back to map generation
        destroyMap();
        fxAdd(0, 0, 29, 0);
        playSound(FX_PICKUP3);
        // nextState 51 brings state 61 back to map building. State 61 clears permaUpgrade before
        // returning, so this diversion happens only once per upgrade.
        nextState = INITMAP;
        GameState = INPERMAUPGRADE;
        return;
      case INPAUSE: 
      {
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        if ((leftPressed) && (!leftLocked))
        {
          leftLocked = true;
          if (menuSelected > 1) {
            menuSelected -= 1;
          }
        }
        if ((rightPressed) && (!rightLocked))
        {
          rightLocked = true;
          if (menuSelected < 2) {
            menuSelected += 1;
          }
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = 4;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // In coop the first icon moves 10 px left so both icons, 20 px apart, stay centred.
        tx += 50;
        if (myWorld.isCoop) {
          tx -= 10;
        }
        ty += 29;
        dest.set(tx, ty, tx + 13, ty + 12);
        // Classes 0 to 3 use the first sprite columns. Classes 4 and up start at column 172 in row
        // 108 and keep that frame in every pose.
        if (worldTicks % 32 <= 16)
        {
          if (myPlayer.plClass <= 3) {
            src.set(myPlayer.plClass * 13, 96, myPlayer.plClass * 13 + 13, 108);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
          }
        }
        else if (getRandom(64) <= 56)
        {
          if (myPlayer.plClass <= 3) {
            src.set(myPlayer.plClass * 13, 84, myPlayer.plClass * 13 + 13, 96);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
          }
        }
        else if (myPlayer.plClass <= 3) {
          src.set(myPlayer.plClass * 13, 108, myPlayer.plClass * 13 + 13, 120);
        } else {
          src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if (myWorld.isCoop)
        {
          tx += 20;
          dest.set(tx, ty, tx + 13, ty + 12);
          if (worldTicks % 24 <= 12)
          {
            if (myPlayer2.plClass <= 3) {
              src.set(myPlayer2.plClass * 13, 96, myPlayer2.plClass * 13 + 13, 108);
            } else {
              src.set((myPlayer2.plClass - 4) * 13 + 172, 108, (myPlayer2.plClass - 4) * 13 + 172 + 13, 120);
            }
          }
          else if (getRandom(64) <= 60)
          {
            if (myPlayer2.plClass <= 3) {
              src.set(myPlayer2.plClass * 13, 84, myPlayer2.plClass * 13 + 13, 96);
            } else {
              src.set((myPlayer2.plClass - 4) * 13 + 172, 108, (myPlayer2.plClass - 4) * 13 + 172 + 13, 120);
            }
          }
          else if (myPlayer2.plClass <= 3) {
            src.set(myPlayer2.plClass * 13, 108, myPlayer2.plClass * 13 + 13, 120);
          } else {
            src.set((myPlayer2.plClass - 4) * 13 + 172, 108, (myPlayer2.plClass - 4) * 13 + 172 + 13, 120);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        tx = (lowDisplayW >> 1) - 46;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 32;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame2 * 7, 156, 162 + menuFlagFrame2 * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        // The two flags run on separate delays and frames, so they animate independently.
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame -= 1;
          if (menuFlagFrame < 0) {
            menuFlagFrame = 6;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        if (menuFlagDelay2 <= 0)
        {
          menuFlagDelay2 = 2;
          menuFlagFrame2 -= 1;
          if (menuFlagFrame2 < 0) {
            menuFlagFrame2 = 6;
          }
        }
        else
        {
          menuFlagDelay2 -= 1;
        }
        ty += 24;
        tx = (lowDisplayW >> 1) - 16;
        dest.set(tx, ty, tx + 35, ty + 5);
        src.set(269, 97, 304, 102);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        ty += 7;
        tx = lowDisplayW >> 1;
        // tx2 counts the icons in the row so it can be centred. Each icon advances 14 px, so the
        // row starts 7 px left of centre per icon. Example: 3 icons start 21 px left of centre.
        tx2 = 0;
        tx2 += 1;
        if (myPlayer.plKeys > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasRegen > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasCloack > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasCup) {
          tx2 += 1;
        }
        if (myPlayer.hasShield > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasLensSecret) {
          tx2 += 1;
        }
        if (!myWorld.isCoop)
        {
          tx2 += 1;
          for (int i = 7; i < 14; i++) {
            if (activePlayer.permaCount[i] > 0) {
              tx2 += 1;
            }
          }
        }
        tx -= tx2 * 7;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(myPlayer.plClass * 12, 12, myPlayer.plClass * 12 + 12, 24);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        tx += 14;
        // startXPLevel and permaCount are indexed by plClass + 1, the 1-based class number
        // menuSelectedChar uses. plClass itself is 0-based here, as the sprite columns show.
        if ((activePlayer.permaCount[(myPlayer.plClass + 1)] > 0) && (activePlayer.playerSkillLevel > 4))
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set((myPlayer.plClass + 1) * 12 + 72, 12, (myPlayer.plClass + 1) * 12 + 84, 24);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          // Only digitsBoard[5], the ones digit, is drawn on a badge. Example: a count of 12 shows
          // 2.
          setDigits(activePlayer.permaCount[(myPlayer.plClass + 1)], digitsBoard);
          foundFirst = false;
          dest.set(tx + 6, ty + 5, tx + 12, ty + 12);
          src.set(digitsBoard[5] * 6, 0, digitsBoard[5] * 6 + 6, 7);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
        }
        for (int i = 7; i < 14; i++) {
          if (activePlayer.permaCount[i] > 0)
          {
            dest.set(tx, ty, tx + 12, ty + 12);
            src.set((i - 7) * 12, 24, (i - 7) * 12 + 12, 36);
            bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
            setDigits(activePlayer.permaCount[i], digitsBoard);
            foundFirst = false;
            dest.set(tx + 6, ty + 5, tx + 12, ty + 12);
            src.set(digitsBoard[5] * 6, 0, digitsBoard[5] * 6 + 6, 7);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx += 14;
          }
        }
        if (myPlayer.plKeys > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(132, 0, 144, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          setDigits(myPlayer.plKeys, digitsBoard);
          foundFirst = false;
          dest.set(tx + 6, ty + 5, tx + 12, ty + 12);
          src.set(digitsBoard[5] * 6, 0, digitsBoard[5] * 6 + 6, 7);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasRegen > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(84, 0, 96, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasCloack > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(96, 0, 108, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasCup)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(144, 0, 156, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasShield > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(156 + myPlayer.hasShieldType * 12, 0, 156 + myPlayer.hasShieldType * 12 + 12, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasLensSecret)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(192, 0, 204, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        ty += 24;
        if (myWorld.currentQuest)
        {
          tx = (lowDisplayW >> 1) - 10;
          dest.set(tx, ty, tx + 19, ty + 5);
          src.set(137, 62, 156, 67);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          tx = (lowDisplayW >> 1) - 64;
          ty += 7;
          dest.set(tx, ty, tx + 128, ty + 24);
          src.set(0, 31, 128, 55);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          renderQuest(tx + 4, ty + 4);
        }
        tx = (lowDisplayW >> 1) - 16;
        // Two-digit levels move 2 px left so the number stays centred.
        if (myWorld.dungeonLevel > 9) {
          tx -= 2;
        }
        ty = 20;
        renderDungeonLevel(tx, ty);
        renderStatusBar();
        if (!isNoTouchScreen())
        {
          tx = 4;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 1) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 30, ty + 10);
          src.set(80, 20, 110, 30);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          // Resume hides the banner and returns to state 43.
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 1)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            playSound(FX_CHAT);
            playBackground();
            shadeTarget = 0;
            GameState = 43;
            adHandler.post(hideAds);
            paused = false;
          }
          tx = lowDisplayW - 64;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 2) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 26, ty + 10);
          src.set(92, 10, 118, 20);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          // Back also triggers quit. Only the lock of the input that fired is set.
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 2)) || ((backPressed) && (!backLocked)))
          {
            if (!backPressed)
            {
              if (!actionButton2) {
                touchReleased = false;
              } else {
                actionButton2Locked = true;
              }
            }
            else {
              backLocked = true;
            }
            playSound(FX_CHAT);
            InitMenu();
            paused = false;
          }
        }
        else
        {
          if ((isGreenThrottle) || (isMoga) || (isNvidiaShield))
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(0, 166, 28, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(58, 166, 86, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else if (!isXperiaPlay)
          {
            tx = 4;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 22, ty + 5);
            src.set(0, 156, 22, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 38;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 34, ty + 5);
            src.set(0, 161, 34, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(134, 36, 162, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(191, 36, 219, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if ((actionButton2) && (!actionButton2Locked))
          {
            actionButton2Locked = true;
            playSound(FX_CHAT);
            playBackground();
            shadeTarget = 0;
            GameState = 43;
            paused = false;
            adHandler.post(hideAds);
          }
          // Either player's back button works, and only that player's lock is set.
          if (((backPressed) && (!backLocked)) || ((pl2_backPressed) && (!pl2_backLocked)))
          {
            if (!pl2_backPressed) {
              backLocked = true;
            } else {
              pl2_backLocked = true;
            }
            playSound(FX_CHAT);
            InitMenu();
            paused = false;
          }
        }
        break;
      }
      case INCHARSELECT: 
        statusBarTarget = -57;
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        // Once a player is ready, left and right are ignored so the ready pick cannot change.
        // Player 1 ranges over classes 1 to 5.
        if ((leftPressed) && (!leftLocked) && (!menuReadyPlayer1))
        {
          leftLocked = true;
          if (menuSelectedChar > 1) {
            menuSelectedChar -= 1;
          }
          playSound(FX_SPAWN);
        }
        if ((rightPressed) && (!rightLocked) && (!menuReadyPlayer1))
        {
          rightLocked = true;
          if (menuSelectedChar < 5) {
            menuSelectedChar += 1;
          }
          playSound(FX_SPAWN);
        }
        if (myWorld.isCoop)
        {
          if ((pl2_leftPressed) && (!pl2_leftLocked) && (!menuReadyPlayer2))
          {
            pl2_leftLocked = true;
            if (menuSelectedChar2 > 1) {
              menuSelectedChar2 -= 1;
            }
            playSound(FX_SPAWN);
          }
          if ((pl2_rightPressed) && (!pl2_rightLocked) && (!menuReadyPlayer2))
          {
            pl2_rightLocked = true;
            if (menuSelectedChar2 < 4) {
              menuSelectedChar2 += 1;
            }
            playSound(FX_SPAWN);
          }
        }
        // The status bar slides up toward -57 by half the gap each frame.
        if (statusBarY > statusBarTarget) {
          statusBarY -= (statusBarY - statusBarTarget >> 1);
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = statusBarY + 2;
        dest.set(tx, ty, tx + 113, ty + 45);
        src.set(0, 0, 113, 45);
        bufferCanvas.drawBitmap(sprites[29], src, dest, myPaint);
        tx += 94;
        ty += 25;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        // This flag counts up, the opposite direction to the main menu.
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame += 1;
          if (menuFlagFrame > 6) {
            menuFlagFrame = 0;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = statusBarY + 72;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 11;
        ty += 29;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 32 <= 16) {
          src.set(0, 96, 13, 108);
        } else if (getRandom(64) <= 56) {
          src.set(0, 84, 13, 96);
        } else {
          src.set(0, 108, 13, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // Each portrait has a 28 by 28 tap box that picks that class directly.
        if ((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20))
        {
          touchReleased = false;
          menuSelectedChar = 1;
          playSound(FX_SPAWN);
        }
        // The chosen class's x position is stored for the selection marker. Classes nobody has
        // picked get a dim overlay at alpha 190, and alpha returns to 255 before the next draw.
        if ((menuSelectedChar == 1) || ((myWorld.isCoop) && (menuSelectedChar2 == 1)))
        {
          if (menuSelectedChar == 1) {
            myWorld.charSelectX1 = tx;
          }
          if (menuSelectedChar2 == 1) {
            myWorld.charSelectX2 = tx;
          }
        }
        else
        {
          myPaint.setAlpha(190);
          src.set(52, 84, 65, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          myPaint.setAlpha(255);
        }
        tx += 20;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 24 <= 12) {
          src.set(13, 96, 26, 108);
        } else if (getRandom(64) <= 60) {
          src.set(13, 84, 26, 96);
        } else {
          src.set(13, 108, 26, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if ((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20))
        {
          touchReleased = false;
          menuSelectedChar = 2;
          playSound(FX_SPAWN);
        }
        if ((menuSelectedChar == 2) || ((myWorld.isCoop) && (menuSelectedChar2 == 2)))
        {
          if (menuSelectedChar == 2) {
            myWorld.charSelectX1 = tx;
          }
          if (menuSelectedChar2 == 2) {
            myWorld.charSelectX2 = tx;
          }
        }
        else
        {
          myPaint.setAlpha(190);
          src.set(65, 84, 78, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          myPaint.setAlpha(255);
        }
        tx += 21;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 20 <= 10) {
          src.set(26, 96, 39, 108);
        } else if (getRandom(64) <= 54) {
          src.set(26, 84, 39, 96);
        } else {
          src.set(26, 108, 39, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if ((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20))
        {
          touchReleased = false;
          menuSelectedChar = 3;
          playSound(FX_SPAWN);
        }
        if ((menuSelectedChar == 3) || ((myWorld.isCoop) && (menuSelectedChar2 == 3)))
        {
          if (menuSelectedChar == 3) {
            myWorld.charSelectX1 = tx;
          }
          if (menuSelectedChar2 == 3) {
            myWorld.charSelectX2 = tx;
          }
        }
        else
        {
          myPaint.setAlpha(190);
          src.set(78, 84, 91, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          myPaint.setAlpha(255);
        }
        tx += 20;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 48 <= 24) {
          src.set(39, 96, 52, 108);
        } else if (getRandom(64) <= 48) {
          src.set(39, 84, 52, 96);
        } else {
          src.set(39, 108, 52, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if ((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20))
        {
          touchReleased = false;
          menuSelectedChar = 4;
          playSound(FX_SPAWN);
        }
        if ((menuSelectedChar == 4) || ((myWorld.isCoop) && (menuSelectedChar2 == 4)))
        {
          if (menuSelectedChar == 4) {
            myWorld.charSelectX1 = tx;
          }
          if (menuSelectedChar2 == 4) {
            myWorld.charSelectX2 = tx;
          }
        }
        else
        {
          myPaint.setAlpha(190);
          src.set(91, 84, 104, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          myPaint.setAlpha(255);
        }
        tx += 20;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 48 <= 24) {
          src.set(172, 96, 185, 108);
        } else if (getRandom(64) <= 48) {
          src.set(172, 84, 185, 96);
        } else {
          src.set(172, 108, 185, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if ((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20))
        {
          touchReleased = false;
          menuSelectedChar = 5;
          playSound(FX_SPAWN);
        }
        if ((menuSelectedChar == 5) || ((myWorld.isCoop) && (menuSelectedChar2 == 5)))
        {
          if (menuSelectedChar == 5) {
            myWorld.charSelectX1 = tx;
          }
          if (menuSelectedChar2 == 5) {
            myWorld.charSelectX2 = tx;
          }
        }
        else
        {
          myPaint.setAlpha(190);
          src.set(172, 120, 185, 132);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          myPaint.setAlpha(255);
        }
        if (myWorld.isCoop)
        {
          tx = (lowDisplayW >> 1) - 64;
          ty = (lowDisplayH >> 1) - 16;
          dest.set(tx, ty, tx + 128, ty + 24);
          src.set(0, 31, 128, 55);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          ty += 8;
          if ((menuReadyPlayer1) || (menuReadyPlayer2))
          {
            if (menuReadyPlayer1)
            {
              tx += 8;
              tx += renderClassName(menuSelectedChar, tx, ty, false);
              dest.set(tx, ty, tx + 23, ty + 5);
              src.set(82, 136, 105, 141);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              ty += 6;
            }
            if (menuReadyPlayer2)
            {
              tx += 8;
              tx += renderClassName(menuSelectedChar2, tx, ty, false);
              dest.set(tx, ty, tx + 23, ty + 5);
              src.set(82, 136, 105, 141);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
          }
          else
          {
            tx = (lowDisplayW >> 1) - 32;
            dest.set(tx, ty, tx + 63, ty + 5);
            src.set(74, 161, 137, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          ty = (lowDisplayH >> 1) - 16 + 12;
        }
        else
        {
          tx = lowDisplayW >> 1;
          ty += 15;
          // A start level of 2 to 8 is shown in front of the class name. 1 and below or 9 and
          // above show the plain name, or the lock text for a locked class 5. Only the ones digit
          // is drawn.
          if ((activePlayer.startXPLevel[menuSelectedChar] <= 1) || (activePlayer.startXPLevel[menuSelectedChar] >= 9))
          {
            if ((menuSelectedChar < 5) || (activePlayer.unlockedClasses[menuSelectedChar]))
            {
              renderClassName(menuSelectedChar, tx, ty, true);
            }
            else
            {
              tx -= 12;
              dest.set(tx, ty, tx + 23, ty + 5);
              src.set(225, 18, 248, 23);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              
              ty += 20;
              tx = (lowDisplayW >> 1) - 50;
              dest.set(tx, ty, tx + 49, ty + 5);
              src.set(207, 11, 256, 16);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              tx += 55;
              switch (menuSelectedChar)
              {
              case 5: 
                dest.set(tx, ty, tx + 3, ty + 5);
                src.set(105, 228, 108, 233);
                bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
                tx += 4;
                dest.set(tx, ty, tx + 3, ty + 5);
                src.set(96, 228, 99, 233);
                bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
                tx += 7;
                break;
              }
              dest.set(tx, ty, tx + 33, ty + 5);
              src.set(207, 18, 240, 23);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
          }
          else
          {
            switch (menuSelectedChar)
            {
            case 1: 
              tx -= 21;
              break;
            case 2: 
              tx -= 29;
              break;
            case 3: 
              tx -= 27;
              break;
            case 4: 
              tx -= 28;
              break;
            case 5: 
              tx -= 28;
              break;
            }
            dest.set(tx, ty, tx + 19, ty + 5);
            src.set(167, 168, 186, 173);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            tx += 21;
            setDigits(activePlayer.startXPLevel[menuSelectedChar], digitsBoard);
            dest.set(tx, ty, tx + 3, ty + 5);
            src.set(96 + digitsBoard[5] * 3, 228, 96 + digitsBoard[5] * 3 + 3, 233);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx += 7;
            renderClassName(menuSelectedChar, tx, ty, false);
          }
          if ((menuSelectedChar < 5) || (activePlayer.unlockedClasses[menuSelectedChar]))
          {
            ty += 20;
            
            tx = (lowDisplayW >> 1) - 38;
            dest.set(tx, ty, tx + 33, ty + 5);
            src.set(74, 146, 107, 151);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            switch (menuSelectedChar)
            {
            case 1: 
              renderStatRating(tx + 35, ty, 4);
              break;
            case 2: 
              renderStatRating(tx + 35, ty, 5);
              break;
            case 3: 
              renderStatRating(tx + 35, ty, 4);
              break;
            case 4: 
              renderStatRating(tx + 35, ty, 2);
              break;
            case 5: 
              renderStatRating(tx + 35, ty, 5);
            }
            ty += 9;
            dest.set(tx, ty, tx + 33, ty + 5);
            src.set(74, 151, 107, 156);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            switch (menuSelectedChar)
            {
            case 1: 
              renderStatRating(tx + 35, ty, 3);
              break;
            case 2: 
              renderStatRating(tx + 35, ty, 2);
              break;
            case 3: 
              renderStatRating(tx + 35, ty, 5);
              break;
            case 4: 
              renderStatRating(tx + 35, ty, 5);
              break;
            case 5: 
              renderStatRating(tx + 35, ty, 3);
            }
            ty += 9;
            dest.set(tx, ty, tx + 33, ty + 5);
            src.set(74, 156, 107, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            switch (menuSelectedChar)
            {
            case 1: 
              renderStatRating(tx + 35, ty, 4);
              break;
            case 2: 
              renderStatRating(tx + 35, ty, 3);
              break;
            case 3: 
              renderStatRating(tx + 35, ty, 4);
              break;
            case 4: 
              renderStatRating(tx + 35, ty, 5);
              break;
            case 5: 
              renderStatRating(tx + 35, ty, 2);
            }
            // The special item preview appears only above skill 4.
            if (activePlayer.playerSkillLevel > 4)
            {
              ty -= 18;
              tx -= 28;
              renderSpecialItem(tx, ty, menuSelectedChar);
              tx += 28;
              ty += 18;
            }
          }
        }
        if ((menuSelectedChar < 5) || (activePlayer.unlockedClasses[menuSelectedChar]))
        {
          tx = (lowDisplayW >> 1) - 58;
          ty += 14;
          dest.set(tx, ty, tx + 72, ty + 5);
          src.set(244, 134, 316, 139);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          renderStatRating(tx + 76, ty, activePlayer.playerSkillLevel);
        }
        fxUpdate();
        fxRender(bufferCanvas, 4);
        if (!isNoTouchScreen())
        {
          tx = 4;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 1) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 30, ty + 10);
          src.set(80, 20, 110, 30);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          // On touch screens any unlocked action press readies player 1, whatever menuSelected
          // holds.
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            playSound(FX_CHAT);
            menuReadyPlayer1 = true;
          }
          tx = lowDisplayW - 64;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 2) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 6;
          ty += 2;
          dest.set(tx, ty, tx + 30, ty + 10);
          src.set(47, 126, 77, 136);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((backPressed) && (!backLocked)))
          {
            if (!backPressed) {
              touchReleased = false;
            } else {
              backLocked = true;
            }
            playSound(FX_CHAT);
            GameState = 42;
            menuSelected = -1;
          }
        }
        else
        {
          // In solo, the second controller's action button switches the game to coop on this
          // screen.
          if (((isGreenThrottle) || (isNvidiaShield)) && (!myWorld.isCoop))
          {
            if (worldTicks % 24 < 12)
            {
              tx = lowDisplayW - 44;
              ty = 2;
              dest.set(tx, ty, tx + 42, ty + 15);
              src.set(100, 209, 142, 224);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            // a second controller joins the game
            if ((pl2_actionButton2) && (!pl2_actionButton2Locked))
            {
              pl2_actionButton2Locked = true;
              myWorld.isCoop = true;
              fxAdd(0, 16, 14, 6);
            }
          }
          if ((isGreenThrottle) || (isMoga) || (isNvidiaShield))
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(0, 166, 28, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(29, 166, 57, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else if (!isXperiaPlay)
          {
            tx = 4;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 22, ty + 5);
            src.set(0, 156, 22, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 38;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 34, ty + 5);
            src.set(0, 161, 34, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(134, 36, 162, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(163, 36, 191, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if ((actionButton2) && (!actionButton2Locked))
          {
            actionButton2Locked = true;
            playSound(FX_CHAT);
            // On controllers the action button toggles ready, so a ready player can take it back.
            menuReadyPlayer1 = (!menuReadyPlayer1);
          }
          if ((myWorld.isCoop) && (pl2_actionButton2) && (!pl2_actionButton2Locked))
          {
            pl2_actionButton2Locked = true;
            playSound(FX_CHAT);
            menuReadyPlayer2 = (!menuReadyPlayer2);
          }
          if ((backPressed) && (!backLocked))
          {
            backLocked = true;
            playSound(FX_CHAT);
            GameState = 42;
            menuSelected = 0;
          }
        }
        // Checked every frame after input, so a locked class 5 can never stay marked ready,
        // whichever input set the flag.
        if ((menuSelectedChar > 4) && (!activePlayer.unlockedClasses[menuSelectedChar])) {
          menuReadyPlayer1 = false;
        }
        if ((menuSelectedChar2 > 4) && (!activePlayer.unlockedClasses[menuSelectedChar2])) {
          menuReadyPlayer2 = false;
        }
        // Solo starts as soon as player 1 is ready; coop waits for both players.
        if (((menuReadyPlayer1) && (!myWorld.isCoop)) || ((menuReadyPlayer1) && (menuReadyPlayer2)))
        {
          stopBackground();
          initNewGame(false);
        }
        break;
      case INOPTIONS: 
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        // On this screen menuSelectedChar is the option cursor: 0 music, 1 sound, 2 stick mode on
        // touch screens, then achievements and leaderboard when signed in, or sign-in otherwise.
        if ((leftPressed) && (!leftLocked))
        {
          leftLocked = true;
          if (menuSelectedChar > 0) {
            menuSelectedChar -= 1;
          }
        }
        if ((rightPressed) && (!rightLocked))
        {
          rightLocked = true;
          // The cursor's upper bound is 2 when signed out and 3 when signed in.
          if (((!mHelper.isSignedIn()) && (menuSelectedChar < 2)) || ((mHelper.isSignedIn()) && (menuSelectedChar < 3))) {
            menuSelectedChar += 1;
          }
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = statusBarY + 2;
        dest.set(tx, ty, tx + 113, ty + 45);
        src.set(0, 0, 113, 45);
        bufferCanvas.drawBitmap(sprites[29], src, dest, myPaint);
        tx += 94;
        ty += 25;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame += 1;
          if (menuFlagFrame > 6) {
            menuFlagFrame = 0;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = 72;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // The icon row starts 6 px further left for each extra icon so it stays centred.
        tx += 37;
        tx -= 6;
        if (mHelper.isSignedIn()) {
          tx -= 6;
        }
        if (!isNoTouchScreen()) {
          tx -= 6;
        }
        ty += 29;
        if (activePlayer.useMusic)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          if (worldTicks % 32 <= 16) {
            src.set(112, 96, 124, 108);
          } else if (getRandom(64) <= 56) {
            src.set(112, 84, 124, 96);
          } else {
            src.set(112, 108, 124, 120);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        // While music is on, a note effect rises from the icon every 6 ticks.
        if (activePlayer.useMusic)
        {
          if (worldTicks % 6 == 0) {
            fxAdd(tx + 8, ty, 18, 0);
          }
        }
        else
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(112, 120, 124, 132);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        // Without a touch screen the unselected options are dimmed at alpha 180 and the selected
        // one gets a marker above it. Alpha goes back to 255 before the next draw.
        if (menuSelectedChar != 0)
        {
          if (isNoTouchScreen())
          {
            myPaint.setAlpha(180);
            if (!activePlayer.useMusic)
            {
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(124, 120, 136, 132);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            else
            {
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(112, 132, 124, 144);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            myPaint.setAlpha(255);
          }
        }
        else
        {
          dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
          src.set(118, 56, 126, 61);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        }
        if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == 0)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          // Turning music on presets main at 0 and shop at 0.5 and sets the flag before
          // playBackground. Turning it off stops playback before clearing the flag. Both paths
          // save the settings.
          if (!activePlayer.useMusic)
          {
            shopMusicVolume = 0.5F;
            mainMusicVolume = 0.0F;
            activePlayer.useMusic = (!activePlayer.useMusic);
            playBackground();
            fxAdd(tx - 2, ty, 11, -1);
          }
          else
          {
            stopBackground();
            fxAdd(tx - 2, ty, 11, 100);
            activePlayer.useMusic = (!activePlayer.useMusic);
          }
          activePlayer.saveSettings(getContext(), PROFILEID);
        }
        tx += 20;
        if (activePlayer.useSFX)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          // The sound icon animates over a 32-tick cycle. On ticks 29 to 31 it plays FX_HIT, but
          // only while music is off.
          if (worldTicks % 32 <= 16)
          {
            src.set(124, 96, 136, 108);
          }
          else if (worldTicks % 32 <= 28)
          {
            src.set(124, 84, 136, 96);
          }
          else
          {
            if (!activePlayer.useMusic) {
              playSound(FX_HIT);
            }
            src.set(124, 108, 136, 120);
            fxAdd(tx + 8, ty - 8, 18, 0);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        if (!activePlayer.useSFX)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(112, 120, 125, 132);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        if (menuSelectedChar != 1)
        {
          if (isNoTouchScreen())
          {
            myPaint.setAlpha(180);
            if (!activePlayer.useSFX)
            {
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(124, 120, 136, 132);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            else
            {
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(124, 132, 136, 144);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            myPaint.setAlpha(255);
          }
        }
        else
        {
          dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
          src.set(118, 56, 126, 61);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        }
        if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == 1)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          activePlayer.useSFX = (!activePlayer.useSFX);
          if (activePlayer.useSFX) {
            fxAdd(tx - 2, ty, 11, -1);
          } else {
            fxAdd(tx - 2, ty, 11, 100);
          }
          activePlayer.saveSettings(getContext(), PROFILEID);
        }
        // tx2 is the index of the next option. It starts at 2 and only moves past the stick option
        // on touch screens, so the achievement, leaderboard and sign-in indexes depend on it.
        tx2 = 2;
        if (!isNoTouchScreen())
        {
          tx += 20;
          if (!activePlayer.fixedStick)
          {
            dest.set(tx, ty, tx + 12, ty + 12);
            src.set(148, 132, 160, 144);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            dest.set(tx, ty, tx + 12, ty + 12);
            src.set(148, 108, 160, 120);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if (menuSelectedChar != tx2)
          {
            if (isNoTouchScreen())
            {
              myPaint.setAlpha(180);
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(148, 120, 160, 132);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              myPaint.setAlpha(255);
            }
          }
          else
          {
            dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
            src.set(118, 56, 126, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          }
          if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == tx2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            activePlayer.fixedStick = (!activePlayer.fixedStick);
            activePlayer.saveSettings(getContext(), PROFILEID);
          }
          tx2 += 1;
        }
        if (mHelper.isSignedIn())
        {
          tx += 20;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(136, 108, 148, 120);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (menuSelectedChar != tx2)
          {
            if (isNoTouchScreen())
            {
              myPaint.setAlpha(180);
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(136, 120, 148, 132);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              myPaint.setAlpha(255);
            }
          }
          else
          {
            dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
            src.set(118, 56, 126, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          }
          if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == tx2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            adHandler.post(googlePlusAchievements);
          }
          tx2 += 1;
          
          tx += 20;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(148, 84, 160, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (menuSelectedChar != tx2)
          {
            if (isNoTouchScreen())
            {
              myPaint.setAlpha(180);
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(148, 96, 160, 108);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              myPaint.setAlpha(255);
            }
          }
          else
          {
            dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
            src.set(118, 56, 126, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          }
          if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == tx2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            adHandler.post(googlePlusLeaderboard);
          }
        }
        else
        {
          tx += 20;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(136, 84, 148, 96);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (menuSelectedChar != tx2)
          {
            if (isNoTouchScreen())
            {
              myPaint.setAlpha(180);
              dest.set(tx, ty, tx + 12, ty + 12);
              src.set(136, 96, 148, 108);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
              myPaint.setAlpha(255);
            }
          }
          else
          {
            dest.set(tx + 2, ty - 8, tx + 10, ty - 3);
            src.set(118, 56, 126, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          }
          if (((touchReleased) && (touchX > tx - 8) && (touchX < tx + 20) && (touchY >= ty - 8) && (touchY <= ty + 20)) || ((actionButton2) && (!actionButton2Locked) && (menuSelectedChar == tx2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            adHandler.post(googlePlusLogin);
          }
        }
        
        tx = lowDisplayW >> 1;
        ty += 25;
        switch (menuSelectedChar)
        {
        case 0: 
          if (!activePlayer.useMusic)
          {
            tx -= 25;
            dest.set(tx, ty, tx + 50, ty + 5);
            src.set(0, 141, 50, 146);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx -= 40;
            dest.set(tx, ty, tx + 79, ty + 5);
            src.set(0, 136, 79, 141);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          break;
        case 1: 
          if (!activePlayer.useSFX)
          {
            tx -= 25;
            dest.set(tx, ty, tx + 54, ty + 5);
            src.set(0, 151, 54, 156);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx -= 35;
            dest.set(tx, ty, tx + 69, ty + 5);
            src.set(0, 146, 69, 151);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          break;
        }
        tx2 = 2;
        if (!isNoTouchScreen())
        {
          if (menuSelectedChar == tx2) {
            if (!activePlayer.fixedStick)
            {
              tx -= 25;
              dest.set(tx, ty, tx + 49, ty + 5);
              src.set(171, 167, 220, 172);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            else
            {
              tx -= 20;
              dest.set(tx, ty, tx + 41, ty + 5);
              src.set(179, 167, 220, 172);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
          }
          tx2 += 1;
        }
        while (tx2 < 6)
        {
          if (menuSelectedChar == tx2)
          {
            tx -= 19;
            dest.set(tx, ty, tx + 38, ty + 5);
            src.set(108, 156, 146, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          tx2 += 1;
        }
        fxUpdate();
        fxRender(bufferCanvas, 3);
        if (!isNoTouchScreen())
        {
          tx = lowDisplayW - 64;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 2) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 30, ty + 10);
          src.set(47, 126, 77, 136);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          // Back or a tap on the label leaves the options screen.
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 30.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((backPressed) && (!backLocked)))
          {
            if (!backPressed) {
              touchReleased = false;
            } else {
              backLocked = true;
            }
            playSound(FX_CHAT);
            // menuSelectedChar served as the option cursor here, so a fresh class in 1 to 4 is
            // picked for the menu. menuSelected -1 leaves no button highlighted unless keyBoardOut
            // is set.
            menuSelectedChar = (getRandom(4) + 1);
            if (!keyBoardOut) {
              menuSelected = -1;
            } else {
              menuSelected = 0;
            }
            GameState = 42;
          }
        }
        else
        {
          if ((isGreenThrottle) || (isMoga) || (isNvidiaShield))
          {
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(29, 166, 57, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else if (!isXperiaPlay)
          {
            tx = lowDisplayW - 34;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 30, ty + 5);
            src.set(0, 161, 30, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(163, 36, 191, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if ((backPressed) && (!backLocked))
          {
            backLocked = true;
            playSound(FX_CHAT);
            menuSelectedChar = (getRandom(4) + 1);
            GameState = 42;
          }
        }
        break;
      case INDIED: 
      {
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        tx = (lowDisplayW >> 1) - 56;
        ty = 6;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // Here tx2 is a source row offset (12), not a counter.
        tx2 = 12;
        if (myWorld.isCoop)
        {
          tx = (lowDisplayW >> 1) - 16;
          ty = 34;
          dest.set(tx, ty, tx + 16, ty + 12);
          src.set(187, tx2, 203, tx2 + 12);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 2;
          ty -= 7;
          dest.set(tx, ty, tx + 13, ty + 12);
          if (myPlayer.plClass != 4) {
            src.set(myPlayer.plClass * 13 + 135, tx2, myPlayer.plClass * 13 + 148, tx2 + 12);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 211, tx2 + 72, (myPlayer.plClass - 4) * 13 + 224, tx2 + 84);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
          
          ty = 34;
          dest.set(tx, ty, tx + 16, ty + 12);
          src.set(187, tx2, 203, tx2 + 12);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 2;
          ty -= 7;
          dest.set(tx, ty, tx + 13, ty + 12);
          if (myPlayer2.plClass != 4) {
            src.set(myPlayer2.plClass * 13 + 135, tx2, myPlayer2.plClass * 13 + 148, tx2 + 12);
          } else {
            src.set((myPlayer2.plClass - 4) * 13 + 211, tx2 + 72, (myPlayer2.plClass - 4) * 13 + 224, tx2 + 84);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        else
        {
          tx = (lowDisplayW >> 1) - 8;
          ty = 34;
          dest.set(tx, ty, tx + 16, ty + 12);
          src.set(187, tx2, 203, tx2 + 12);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 2;
          ty -= 7;
          dest.set(tx, ty, tx + 13, ty + 12);
          if (myPlayer.plClass != 4) {
            src.set(myPlayer.plClass * 13 + 135, tx2, myPlayer.plClass * 13 + 148, tx2 + 12);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 211, tx2 + 72, (myPlayer.plClass - 4) * 13 + 224, tx2 + 84);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        }
        tx = (lowDisplayW >> 1) - 48;
        ty = 35;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(0, 0, 12, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) + 30;
        ty = 44;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(48, 0, 60, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        tx += 10;
        ty -= 2;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(48, 0, 60, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 31;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) + 18;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame2 * 7, 156, 162 + menuFlagFrame2 * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame -= 1;
          if (menuFlagFrame < 0) {
            menuFlagFrame = 6;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        if (menuFlagDelay2 <= 0)
        {
          menuFlagDelay2 = 2;
          menuFlagFrame2 -= 1;
          if (menuFlagFrame2 < 0) {
            menuFlagFrame2 = 6;
          }
        }
        else
        {
          menuFlagDelay2 -= 1;
        }
        int i;
        if (myWorld.isCoop)
        {
          ty = 68;
        }
        else
        {
          tx = (lowDisplayW >> 1) - 18;
          ty = 2;
          // The score shows all six digits, leading zeros included.
          setDigits(myPlayer.plScore, digitsBoard);
          foundFirst = false;
          for (i = 0; i < 6; i++)
          {
            dest.set(tx, ty, tx + 6, ty + 7);
            src.set(digitsBoard[i] * 6, 0, digitsBoard[i] * 6 + 6, 7);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx += 6;
          }
          tx = lowDisplayW >> 1;
          ty = 52;
          
          ty += 16;
          
          tx = (lowDisplayW >> 1) - 32;
          dest.set(tx, ty, tx + 32, ty + 5);
          src.set(157, 168, 189, 173);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          tx = (lowDisplayW >> 1) + 2;
          setDigits(myPlayer.plLevel, digitsBoard);
          foundFirst = false;
          // Leading zeros are skipped through foundFirst, but i == 5 always draws, so 0 shows as
          // "0". Example: 42 becomes 0,0,0,0,4,2 and draws "42".
          for (i = 0; i < 6; i++) {
            if ((foundFirst) || (digitsBoard[i] != 0) || (i == 5))
            {
              foundFirst = true;
              dest.set(tx, ty, tx + 3, ty + 5);
              src.set(207 + digitsBoard[i] * 3, 56, 207 + digitsBoard[i] * 3 + 3, 61);
              bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
              tx += 4;
            }
          }
        }
        ty += 6;
        tx = (lowDisplayW >> 1) - 30;
        dest.set(tx, ty, tx + 30, ty + 5);
        src.set(190, 168, 220, 173);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 2;
        setDigits(myWorld.dungeonLevel, digitsBoard);
        foundFirst = false;
        for (i = 0; i < 6; i++) {
          if ((foundFirst) || (digitsBoard[i] != 0) || (i == 5))
          {
            foundFirst = true;
            dest.set(tx, ty, tx + 3, ty + 5);
            src.set(207 + digitsBoard[i] * 3, 56, 207 + digitsBoard[i] * 3 + 3, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            tx += 4;
          }
        }
        ty += 14;
        tx = (lowDisplayW >> 1) - 49;
        dest.set(tx, ty, tx + 49, ty + 5);
        src.set(157, 174, 206, 179);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 2;
        // In coop both players' totals are added together.
        if (!myWorld.isCoop) {
          setDigits(myPlayer.plTotalLoot, digitsBoard);
        } else {
          setDigits(myPlayer.plTotalLoot + myPlayer2.plTotalLoot, digitsBoard);
        }
        foundFirst = false;
        for (i = 0; i < 6; i++) {
          if ((foundFirst) || (digitsBoard[i] != 0) || (i == 5))
          {
            foundFirst = true;
            dest.set(tx, ty, tx + 3, ty + 5);
            src.set(207 + digitsBoard[i] * 3, 56, 207 + digitsBoard[i] * 3 + 3, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            tx += 4;
          }
        }
        ty += 6;
        tx = (lowDisplayW >> 1) - 61;
        dest.set(tx, ty, tx + 61, ty + 5);
        src.set(207, 174, 268, 179);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 2;
        if (!myWorld.isCoop) {
          setDigits(myPlayer.plTotalSlayed, digitsBoard);
        } else {
          setDigits(myPlayer.plTotalSlayed + myPlayer2.plTotalSlayed, digitsBoard);
        }
        foundFirst = false;
        for (i = 0; i < 6; i++) {
          if ((foundFirst) || (digitsBoard[i] != 0) || (i == 5))
          {
            foundFirst = true;
            dest.set(tx, ty, tx + 3, ty + 5);
            src.set(207 + digitsBoard[i] * 3, 56, 207 + digitsBoard[i] * 3 + 3, 61);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            tx += 4;
          }
        }
        tx = (lowDisplayW >> 1) - 64;
        ty = 108;
        dest.set(tx, ty, tx + 128, ty + 24);
        src.set(0, 31, 128, 55);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 17;
        ty += 8;
        dest.set(tx, ty, tx + 35, ty + 5);
        src.set(62, 76, 97, 81);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        if (!isNoTouchScreen())
        {
          tx = lowDisplayW - 64;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 2) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 26, ty + 10);
          src.set(92, 10, 118, 20);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            playSound(FX_CHAT);
            InitMenu();
            paused = false;
            // A pending permanent upgrade is shown before the menu, with nextState 42 to come back
            // to it.
            if (myWorld.permaUpgrade)
            {
              destroyMap();
              fxAdd(0, 0, 29, 0);
              playSound(FX_PICKUP3);
              nextState = 42;
              GameState = INPERMAUPGRADE;
            }
          }
        }
        else
        {
          if ((isGreenThrottle) || (isMoga) || (isNvidiaShield))
          {
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(58, 166, 86, 175);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else if (!isXperiaPlay)
          {
            tx = lowDisplayW - 38;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 34, ty + 5);
            src.set(0, 161, 34, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(191, 36, 219, 45);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if (((backPressed) && (!backLocked)) || ((pl2_backPressed) && (!pl2_backLocked)))
          {
            if (!pl2_backPressed) {
              backLocked = true;
            } else {
              pl2_backLocked = true;
            }
            playSound(FX_CHAT);
            InitMenu();
            paused = false;
            if (myWorld.permaUpgrade)
            {
              destroyMap();
              fxAdd(0, 0, 29, 0);
              playSound(FX_PICKUP3);
              nextState = 42;
              GameState = INPERMAUPGRADE;
            }
          }
        }
        break;
      }
      case INANIMATION: 
      {
        // The music cross-fade step runs only every 8 ticks.
        if (worldTicks % 8 == 0) {
          crossFadeMusic();
        }
        // The sprite list is emptied every frame. The addSprite calls below fill it again, and
        // spriteRender draws it near the end of this state.
        for (int i = 0; i < spriteList.length; i++) {
          spriteList[i].doDeleted();
        }
        myPaint.setARGB(255, 0, 0, 0);
        bufferCanvas.drawPaint(myPaint);
        // The stage is 137 px wide, centred, and jitters by a few pixels while animShakecount
        // lasts.
        tx = (lowDisplayW >> 1) - 68;
        ty = (lowDisplayH >> 1) + 22;
        if (animShakecount > 0)
        {
          animShakecount -= 1;
          tx += getRandom(8) - 4;
          ty += getRandom(4) - 2;
        }
        dest.set(tx, ty, tx + 137, ty + 13);
        src.set(0, 187, 137, 200);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // animAge advances once per frame. Every scripted event tests an exact value, so an event
        // whose value is skipped never fires.
        animAge += 1;
        int i;
        switch (animID)
        {
        case 1: 
          avatarUpdate();
          switch (animScene)
          {
          case 1: 
            if (avatarList[2].x > 16)
            {
              animScene = 2;
              animAge = 0;
              animCounter = 0;
            }
            break;
          case 2: 
            tx = (lowDisplayW >> 1) + 14;
            ty = lowDisplayH >> 1;
            switch (animAge)
            {
            case 20: 
              playSound(FX_CHAT1);
              fxAdd(tx + 4, ty - 6, 27, 1);
              break;
            case 40: 
              playSound(FX_CHAT1);
              fxAdd(tx, ty - 6, 27, 2);
              break;
            case 60: 
              playSound(FX_CHAT1);
              fxAdd(tx + 8, ty - 6, 27, 3);
              break;
            case 100: 
              // Avatar positions are relative to the stage origin (lowDisplayW / 2 - 68,
              // lowDisplayH / 2 + 18). Every event that speaks from an avatar rebuilds tx and ty
              // that way first.
              tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
              playSound(FX_CHAT2);
              fxAdd(tx, ty - 8, 27, 8);
              break;
            case 160: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 6, 27, 4);
              break;
            case 180: 
              playSound(FX_CHAT1);
              fxAdd(tx - 4, ty - 6, 27, 5);
              break;
            case 240: 
              avatarList[3].reset(-12, 0, 2);
              avatarList[3].setTarget(16, 0);
              avatarList[3].doBounce();
              avatarList[2].myDirection = -1;
              
              tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
              
              playSound(FX_PICKUP);
              playSound(FX_CHAT1);
              fxAdd(tx, ty - 8, 27, 7);
              break;
            case 320: 
              avatarList[0].myDirection = 1;
              tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
              
              playSound(FX_CHAT1);
              fxAdd(tx - 8, ty - 8, 27, 9);
              break;
            case 340: 
              playSound(FX_CHAT1);
              fxAdd(tx + 20, ty - 6, 27, 7);
              break;
            case 360: 
              shadeTarget = 255;
            }
            // doHitfloor is cleared when handled, so the landing effect and sound play once per
            // landing.
            if ((!avatarList[3].deleted) && 
              (avatarList[3].doHitfloor))
            {
              avatarList[3].doHitfloor = false;
              tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
              fxAdd(tx - 4, ty - 2, 27, 6);
              playSound(FX_CHAT2);
              avatarList[0].myDirection = -1;
              avatarList[1].myDirection = -1;
            }
            if (!avatarList[3].deleted) {
              avatarList[3].isFallen = true;
            }
            break;
          }
          if (avatarList[3].doMove)
          {
            avatarList[3].doMove = false;
            playSound(FX_PICKUP2);
          }
          tx = (lowDisplayW >> 1) + 14;
          ty = lowDisplayH >> 1;
          dest.set(tx, ty, tx + 46, ty + 29);
          src.set(39, 0, 85, 29);
          bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
          
          tx += 18;
          ty += 9;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(72, 12, 84, 24);
          bufferCanvas.drawBitmap(sprites[11], src, dest, myPaint);
          break;
        case 2: 
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
          // xOffset 12 is the frame that sits 1 px lower, so the carried item follows the bob.
          if (avatarList[3].xOffset == 12) {
            ty++;
          }
          dest.set(tx, ty + 6, tx + 6, ty + 12);
          src.set(292, 31, 298, 37);
          addSprite(dest, src, 1, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          switch (animAge)
          {
          case 20: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 8, 27, 10);
            fxAdd(tx + 16 + 16, ty - 8, 27, 11);
            break;
          case 80: 
            playSound(FX_CHAT1);
            fxAdd(tx - 8, ty - 8, 27, 12);
            break;
          case 100: 
            playSound(FX_CHAT1);
            fxAdd(tx - 8, ty - 8, 27, 13);
            break;
          case 120: 
            playSound(FX_CHAT1);
            fxAdd(tx, ty - 8, 27, 14);
            break;
          case 200: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT1);
            fxAdd(tx, ty - 8, 27, 15);
            break;
          case 220: 
            shadeTarget = 255;
          }
          // Shift binds looser than minus: this is (animAge - 100) << 1. Example: age 150 gives
          // alpha 100. The cap at 255 holds from age 228.
          if (animAge > 100)
          {
            tx = animAge - 100 << 1;
            if (tx > 255) {
              tx = 255;
            }
            myPaint.setAlpha(tx);
            tx = (lowDisplayW >> 1) - 68 + 34;
            ty = (lowDisplayH >> 1) + 22 - 6;
            dest.set(tx, ty, tx + 4, ty + 1);
            src.set(6, 59, 10, 60);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 10;
            ty -= 11;
            dest.set(tx, ty, tx + 7, ty + 3);
            src.set(16, 16, 23, 19);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 12;
            ty -= 9;
            dest.set(tx, ty, tx + 4, ty + 1);
            src.set(6, 59, 10, 60);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 14;
            ty += 2;
            dest.set(tx, ty, tx + 4, ty + 1);
            src.set(6, 59, 10, 60);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 3;
            ty += 2;
            dest.set(tx, ty, tx + 7, ty + 3);
            src.set(16, 16, 23, 19);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 15;
            ty += 6;
            dest.set(tx, ty, tx + 7, ty + 3);
            src.set(16, 16, 23, 19);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            tx += 3;
            ty -= 8;
            dest.set(tx, ty, tx + 4, ty + 1);
            src.set(6, 59, 10, 60);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            myPaint.setAlpha(255);
          }
          break;
        case 3: 
          tx = (lowDisplayW >> 1) - 40;
          ty = (lowDisplayH >> 1) + 22 - 16;
          i = 5;
          for (;;)
          {
            i -= 1;
            if (i < 0) {
              break;
            }
            dest.set(tx, ty, tx + 16, ty + 16);
            src.set(64, 16, 80, 32);
            bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
            tx += 16;
          }
          tx = (lowDisplayW >> 1) - 8;
          ty = (lowDisplayH >> 1) + 22 - 16;
          dest.set(tx, ty, tx + 16, ty + 16);
          src.set(96, 80, 112, 96);
          bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
          ty -= 9;
          dest.set(tx, ty, tx + 16, ty + 7);
          src.set(188, 35, 204, 42);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
          if (avatarList[3].xOffset == 12) {
            ty++;
          }
          dest.set(tx - 4, ty + 1, tx + 2, ty + 11);
          src.set(30, 0, 36, 10);
          addSprite(dest, src, 16, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          if (avatarList[0].xOffset == 12) {
            ty++;
          }
          dest.set(tx + 8, ty + 2, tx + 14, ty + 12);
          src.set(24, 0, 30, 10);
          addSprite(dest, src, 15, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[1].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[1].y;
          switch (animAge)
          {
          case 20: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 30, 27, 17);
            break;
          case 60: 
            playSound(FX_CHAT1);
            fxAdd(tx - 20, ty - 24, 27, 16);
            break;
          case 100: 
            playSound(FX_CHAT1);
            fxAdd(tx, ty - 20, 27, 18);
            break;
          case 120: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 16, 27, 19);
            break;
          case 180: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            fxAdd(tx - 16, ty - 20, 27, 20);
            avatarList[3].myDirection = 1;
            break;
          case 200: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            fxAdd(tx, ty - 16, 27, 21);
            break;
          case 220: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            fxAdd(tx + 4, ty - 12, 27, 22);
            break;
          case 260: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[1].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[1].y;
            playSound(FX_CHAT1);
            fxAdd(tx - 2, ty - 12, 27, 7);
            
            avatarList[1].myDirection = -1;
            avatarList[2].myDirection = -1;
            avatarList[0].myDirection = -1;
            break;
          case 280: 
            shadeTarget = 255;
          }
          break;
        case 4: 
          switch (animScene)
          {
          case 1: 
            avatarUpdate();
            if (avatarList[0].x == avatarList[0].targetX)
            {
              animScene = 2;
              animAge = 0;
            }
            break;
          case 2: 
            avatarUpdate();
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
            switch (animAge)
            {
            case 10: 
              fxAdd(tx - 2, ty - 18, 27, 23);
              playSound(FX_CHAT1);
              break;
            case 30: 
              fxAdd(tx - 2, ty - 12, 27, 24);
              playSound(FX_CHAT1);
              break;
            case 90: 
              avatarList[3].myDirection = -1;
              tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
              fxAdd(tx - 2, ty - 12, 27, 25);
              playSound(FX_CHAT2);
              break;
            case 130: 
              avatarList[3].setTarget(25, -2);
              animScene = 3;
            }
            break;
          case 3: 
            avatarUpdate();
            if (avatarList[3].x == avatarList[3].targetX)
            {
              playSound(FX_SWITCH);
              tx = (lowDisplayW >> 1) - 38;
              ty = (lowDisplayH >> 1) + 16;
              fxAdd(tx - 2, ty - 12, 27, 26);
              animScene = 4;
              animAge = 6;
            }
            break;
          case 4: 
            avatarUpdate();
            // In this scene animAge gets a second increment, so it rises by 2 per frame. Starting
            // from 6 it stays even and reaches 38 after 16 frames. animAge % 4 == 0 then holds
            // every other frame, which paces the explosion sound.
            animAge += 1;
            animShakecount = 4;
            if (animAge % 4 == 0) {
              playSound(FX_EXPLODE);
            }
            if (animAge == 38)
            {
              animScene = 5;
              tx = (lowDisplayW >> 1) + 38;
              ty = (lowDisplayH >> 1) - 18;
              fxAdd(tx + 3, ty + 8, 11, 120);
              fxAdd(tx + 9, ty + 8, 11, 120);
              animAge = 0;
            }
            break;
          case 5: 
            avatarUpdate();
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
            switch (animAge)
            {
            case 0: 
              fxAdd(tx - 32, ty - 12, 27, 27);
              playSound(FX_CHAT1);
              break;
            case 10: 
              fxAdd(tx - 16, ty - 12, 27, 28);
              playSound(FX_CHAT1);
              avatarList[3].myDirection = 1;
              break;
            case 40: 
              fxAdd(tx - 8, ty - 12, 27, 29);
              playSound(FX_CHAT1);
              break;
            case 70: 
              fxAdd(tx, ty - 12, 27, 30);
              playSound(FX_CHAT1);
              break;
            case 100: 
              avatarList[3].myDirection = -1;
              break;
            case 130: 
              avatarList[3].myDirection = 1;
              tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
              avatarList[3].setTarget(avatarList[2].x - 10, -2);
              fxAdd(tx, ty - 12, 27, 31);
              playSound(FX_CHAT1);
              break;
            case 210: 
              shadeTarget = 255;
            }
            break;
          }
          if (animScene >= 4)
          {
            if (animScene == 4)
            {
              tx = (lowDisplayW >> 1) + 38;
              ty = (lowDisplayH >> 1) + 14;
              dest.set(tx, ty, tx + 16, ty + 14);
              src.set(16, 50, 32, 64);
              bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
              // The rising effect's height follows animAge.
              fxAdd(tx, ty + 6 - animAge, 24, animAge);
              fxAdd(tx + getRandom(16) - 4, ty + 6 - animAge + getRandom(animAge), 9, getRandom(3));
              
              tx = (lowDisplayW >> 1) - 47;
              ty = (lowDisplayH >> 1) + 22;
              dest.set(tx, ty, tx + 7, ty + 6);
              src.set(104, 200, 111, 206);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
            else
            {
              tx = (lowDisplayW >> 1) + 38;
              ty = (lowDisplayH >> 1) - 18;
              dest.set(tx, ty, tx + 16, ty + 48);
              src.set(0, 16, 16, 64);
              bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
              
              tx = (lowDisplayW >> 1) - 47;
              ty = (lowDisplayH >> 1) + 22;
              dest.set(tx, ty, tx + 7, ty + 6);
              src.set(104, 200, 111, 206);
              bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            }
          }
          else
          {
            tx = (lowDisplayW >> 1) + 38;
            ty = (lowDisplayH >> 1) + 14;
            dest.set(tx, ty, tx + 16, ty + 14);
            src.set(16, 50, 32, 64);
            bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
            
            tx = (lowDisplayW >> 1) - 47;
            ty = (lowDisplayH >> 1) + 22;
            dest.set(tx, ty, tx + 7, ty + 6);
            src.set(96, 200, 103, 206);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          break;
        case 5: 
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          if (avatarList[0].xOffset == 12) {
            ty++;
          }
          dest.set(tx + 8, ty + 2, tx + 14, ty + 12);
          src.set(24, 0, 30, 10);
          addSprite(dest, src, 15, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          switch (animAge)
          {
          case 20: 
            fxAdd(tx - 20, ty - 18, 27, 32);
            playSound(FX_CHAT1);
            break;
          case 30: 
            fxAdd(tx - 22, ty - 12, 27, 33);
            playSound(FX_CHAT1);
            break;
          case 80: 
            fxAdd(tx - 18, ty - 12, 27, 34);
            playSound(FX_CHAT1);
            break;
          case 140: 
            fxAdd(tx, ty - 12, 27, 35);
            playSound(FX_CHAT1);
            break;
          case 160: 
            avatarList[9].reset(36, -21, Avatar.aEXTRA);
            break;
          case 200: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x - 32;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            fxAdd(tx + 16, ty - 16, 27, 37);
            playSound(FX_CHAT2);
            break;
          case 220: 
            avatarList[0].myDirection = -1;
            avatarList[1].myDirection = -1;
            avatarList[2].myDirection = -1;
            avatarList[4].setTarget(52, -21);
            avatarList[5].setTarget(52, -21);
            avatarList[6].setTarget(52, -21);
            avatarList[7].setTarget(52, -21);
            avatarList[8].setTarget(52, -21);
            playSound(FX_BAT);
            fxAdd(tx + 24, ty - 12, 27, 38);
            playSound(FX_CHAT1);
            break;
          case 240: 
            shadeTarget = 255;
          }
          break;
        case 6: 
          avatarUpdate();
          switch (animScene)
          {
          case 1: 
            if (avatarList[2].x > 16)
            {
              animScene = 2;
              animAge = 0;
              animCounter = 0;
            }
            break;
          case 2: 
            tx = (lowDisplayW >> 1) + 14;
            ty = lowDisplayH >> 1;
            switch (animAge)
            {
            case 20: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 17, 27, 39);
              break;
            case 40: 
              playSound(FX_CHAT1);
              fxAdd(tx, ty - 12, 27, 40);
              break;
            case 80: 
              playSound(FX_CHAT1);
              fxAdd(tx + 8, ty - 16, 27, 41);
              break;
            case 120: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 12, 27, 42);
              break;
            case 140: 
              playSound(FX_CHAT1);
              fxAdd(tx - 4, ty - 6, 27, 43);
              break;
            case 160: 
              playSound(FX_CHAT2);
              fxAdd(tx - 48, ty - 6, 27, 17);
              break;
            case 200: 
              playSound(FX_CHAT1);
              fxAdd(tx, ty - 16, 27, 44);
              break;
            case 220: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 14, 27, 45);
              break;
            case 240: 
              playSound(FX_CHAT1);
              fxAdd(tx + 16, ty - 12, 27, 46);
              break;
            case 270: 
              playSound(FX_CHAT2);
              fxAdd(tx - 40, ty - 15, 27, 15);
              break;
            case 290: 
              playSound(FX_CHAT2);
              fxAdd(tx - 48, ty - 6, 27, 47);
              break;
            case 310: 
              shadeTarget = 255;
            }
            break;
          }
          tx = (lowDisplayW >> 1) + 14;
          ty = lowDisplayH >> 1;
          dest.set(tx, ty, tx + 46, ty + 29);
          src.set(39, 0, 85, 29);
          bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);
          
          tx += 18;
          ty += 9;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(72, 12, 84, 24);
          bufferCanvas.drawBitmap(sprites[11], src, dest, myPaint);
          break;
        case 7: 
          tx = (lowDisplayW >> 1) - 40;
          ty = (lowDisplayH >> 1) + 22 - 16;
          i = 5;
          for (;;)
          {
            i -= 1;
            if (i < 0) {
              break;
            }
            dest.set(tx, ty, tx + 16, ty + 16);
            src.set(64, 16, 80, 32);
            bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
            tx += 16;
          }
          tx = (lowDisplayW >> 1) - 8;
          ty = (lowDisplayH >> 1) + 22 - 16;
          dest.set(tx, ty, tx + 16, ty + 16);
          src.set(96, 80, 112, 96);
          bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
          ty -= 9;
          dest.set(tx, ty, tx + 16, ty + 7);
          src.set(188, 21, 204, 28);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
          if (avatarList[3].xOffset == 12) {
            ty++;
          }
          dest.set(tx - 4, ty + 1, tx + 2, ty + 11);
          src.set(30, 0, 36, 10);
          addSprite(dest, src, 16, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          if (avatarList[0].xOffset == 12) {
            ty++;
          }
          dest.set(tx + 8, ty + 2, tx + 14, ty + 12);
          src.set(24, 0, 30, 10);
          addSprite(dest, src, 15, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
          switch (animAge)
          {
          case 20: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 30, 27, 48);
            avatarList[0].myDirection = -1;
            break;
          case 40: 
            playSound(FX_CHAT1);
            fxAdd(tx - 20, ty - 24, 27, 49);
            break;
          case 70: 
            playSound(FX_CHAT1);
            fxAdd(tx, ty - 20, 27, 50);
            break;
          case 100: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 16, 27, 51);
            avatarList[1].myDirection = -1;
            break;
          case 122: 
            playSound(FX_CHAT1);
            fxAdd(tx - 16, ty - 20, 27, 52);
            break;
          case 244: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            avatarList[3].myDirection = 1;
            fxAdd(tx, ty - 16, 27, 55);
            break;
          case 300: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
            playSound(FX_CHAT1);
            avatarList[0].myDirection = -1;
            fxAdd(tx + 4, ty - 12, 27, 25);
            break;
          case 330: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            fxAdd(tx - 20, ty - 18, 27, 53);
            break;
          case 340: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
            playSound(FX_CHAT2);
            fxAdd(tx - 2, ty - 12, 27, 54);
            fxAdd(tx + 20, ty - 12, 27, 55);
            break;
          case 382: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
            playSound(FX_CHAT1);
            fxAdd(tx + 4, ty - 12, 27, 7);
            break;
          case 400: 
            shadeTarget = 255;
          }
          break;
        case 8: 
          avatarUpdate();
          switch (animScene)
          {
          case 1: 
            if (avatarList[2].x == avatarList[2].targetX)
            {
              animAge = 0;
              animScene = 2;
            }
            break;
          case 2: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            switch (animAge)
            {
            case 20: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 30, 27, 56);
              break;
            case 30: 
              playSound(FX_CHAT1);
              fxAdd(tx - 8, ty - 24, 27, 57);
              break;
            case 100: 
              avatarList[4].actionPressed = true;
              animShakecount = 16;
              tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
              fxAdd(tx - 12, ty + 12, 13, 0);
              fxAdd(tx - 12, ty + 12, 13, 1);
              playSound(FX_EXPLODEBIG);
              break;
            case 116: 
              avatarList[4].actionPressed = true;
              animShakecount = 16;
              tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
              fxAdd(tx - 12, ty + 12, 13, 0);
              fxAdd(tx - 12, ty + 12, 13, 1);
              playSound(FX_EXPLODEBIG);
              break;
            case 124: 
              avatarList[4].actionPressed = true;
              animShakecount = 16;
              tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
              fxAdd(tx - 12, ty + 12, 13, 0);
              fxAdd(tx - 12, ty + 12, 13, 1);
              playSound(FX_EXPLODEBIG);
              avatarList[0].setTarget(154, 0);
              avatarList[0].doBounce();
              avatarList[1].setTarget(154, 0);
              avatarList[1].doBounce();
              avatarList[2].setTarget(154, 0);
              avatarList[2].doBounce();
              avatarList[3].setTarget(154, 0);
              avatarList[3].doBounce();
              break;
            case 130: 
              fxAdd(tx - 16, ty - 30, 27, 58);
              playSound(FX_EXPLODEBIG);
              playSound(FX_CHAT2);
              break;
            case 140: 
              fxAdd(tx, ty - 22, 27, 59);
              playSound(FX_EXPLODEBIG);
              playSound(FX_CHAT1);
              break;
            case 200: 
              shadeTarget = 255;
            }
            break;
          }
          if (avatarList[0].doMove)
          {
            avatarList[0].doMove = false;
            playSound(FX_PICKUP2);
          }
          if (avatarList[2].doMove)
          {
            avatarList[2].doMove = false;
            playSound(FX_PICKUP2);
          }
          break;
        case 9: 
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
          if (avatarList[3].xOffset == 12) {
            ty++;
          }
          dest.set(tx, ty + 6, tx + 6, ty + 12);
          src.set(292, 31, 298, 37);
          addSprite(dest, src, 1, 255, 0);
          
          tx = (lowDisplayW >> 1) - 68 + 89;
          ty = (lowDisplayH >> 1) + 18 - 2;
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(48, 12, 60, 24);
          bufferCanvas.drawBitmap(sprites[11], src, dest, myPaint);
          tx -= 2;
          ty -= 4;
          dest.set(tx, ty, tx + 16, ty + 16);
          src.set(104, 0, 120, 16);
          bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
          switch (animAge)
          {
          case 20: 
            fxAdd(tx - 16, ty - 22, 27, 15);
            playSound(FX_CHAT1);
            break;
          case 40: 
            fxAdd(tx - 12, ty - 16, 27, 60);
            playSound(FX_CHAT1);
            break;
          case 80: 
            avatarList[3].myDirection = 1;
            avatarList[2].myDirection = 1;
            avatarList[1].myDirection = 1;
            avatarList[0].myDirection = 1;
            fxAdd(tx - 16, ty - 18, 27, 61);
            playSound(FX_CHAT1);
            break;
          case 90: 
            fxAdd(tx - 4, ty - 14, 27, 62);
            playSound(FX_CHAT1);
            break;
          case 110: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx - 4, ty - 18, 27, 63);
            playSound(FX_CHAT2);
            break;
          case 130: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx, ty - 14, 27, 7);
            playSound(FX_CHAT2);
            break;
          case 150: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx - 10, ty - 14, 27, 64);
            playSound(FX_CHAT2);
            break;
          case 180: 
            fxAdd(tx, ty - 14, 27, 7);
            playSound(FX_CHAT1);
            break;
          case 200: 
            fxAdd(tx, ty - 14, 27, 65);
            playSound(FX_CHAT1);
            break;
          case 240: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx, ty - 14, 27, 66);
            playSound(FX_CHAT2);
            break;
          case 310: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx - 8, ty - 22, 27, 67);
            playSound(FX_CHAT2);
            break;
          case 320: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            fxAdd(tx - 4, ty - 15, 27, 68);
            playSound(FX_CHAT2);
            break;
          case 360: 
            fxAdd(tx, ty - 14, 27, 7);
            playSound(FX_CHAT1);
            break;
          case 400: 
            shadeTarget = 255;
          }
          break;
        case 10: 
          avatarUpdate();
          switch (animScene)
          {
          case 1: 
            if (avatarList[0].x == avatarList[0].targetX)
            {
              animAge = 0;
              animScene = 2;
              avatarList[2].myDirection = -1;
            }
            break;
          case 2: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
            switch (animAge)
            {
            case 20: 
              tx = (lowDisplayW >> 1) - 68 + avatarList[1].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[1].y;
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 30, 27, 69);
              break;
            case 40: 
              tx = (lowDisplayW >> 1) - 68 + avatarList[1].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[1].y;
              playSound(FX_CHAT1);
              fxAdd(tx - 8, ty - 22, 27, 70);
              avatarList[3].myDirection = -1;
              avatarList[0].myDirection = -1;
              break;
            case 90: 
              playSound(FX_CHAT2);
              fxAdd(tx - 8, ty - 25, 27, 71);
              avatarList[4].reset(164, -4, Avatar.aTARGET);
              avatarList[4].setTarget(108, -4);
              break;
            case 130: 
              playSound(FX_CHAT2);
              fxAdd(tx - 6, ty - 18, 27, 72);
              avatarList[0].setTarget(91, -4);
              break;
            case 150: 
              playSound(FX_CHAT2);
              fxAdd(tx - 4, ty - 18, 27, 73);
              break;
            case 210: 
              playSound(FX_CHAT2);
              fxAdd(tx - 4, ty - 28, 27, 74);
              break;
            case 230: 
              playSound(FX_CHAT2);
              fxAdd(tx - 8, ty - 22, 27, 75);
              avatarList[0].setTarget(95, -4);
              break;
            }
            break;
          case 3: 
            switch (animAge)
            {
            case 40: 
              avatarList[0].myDirection = 1;
              break;
            case 60: 
              // Jumping back to 230 replays the shooting window (231 to 319) and then reaches the
              // fade at 248.
              animAge = 230;
              break;
            case 248: 
              shadeTarget = 255;
            }
            break;
          }
          // Inside 231 to 319 the shot fires during the first half of every 32 ticks and the
          // target pulls back during the second half.
          if ((animAge > 230) && (animAge < 320))
          {
            if (animAge % 32 >= 16)
            {
              avatarList[4].setTarget(108, -4);
            }
            else
            {
              tx = (lowDisplayW >> 1) - 68 + avatarList[0].x + 4;
              ty = (lowDisplayH >> 1) + 18 + avatarList[0].y + 8;
              dest.set(tx, ty, tx + 10, ty + 3);
              src.set(97, 55, 107, 58);
              bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
              
              avatarList[4].setTarget(112, -4);
              playSound(FX_SHOOT);
            }
          }
          else if (animAge == 322)
          {
            tx = avatarList[4].x - 2;
            ty = avatarList[0].y + 6;
            avatarList[5].reset(tx, ty, Avatar.aFLYER);
            avatarList[5].setTarget(-48, ty);
          }
          // Once avatar 5 has been reset, its x position drives the scene: at 48 the scene ends,
          // from 85 the others turn, and from 105 to 109 someone speaks.
          if (!avatarList[5].deleted) {
            if (avatarList[5].x == 48)
            {
              animScene = 3;
              animAge = 0;
            }
            else if (avatarList[5].x >= 85)
            {
              if (avatarList[5].x >= 105)
              {
                if (avatarList[5].x < 110)
                {
                  playSound(FX_CHAT1);
                  tx = (lowDisplayW >> 1) - 68 + avatarList[1].x + 4;
                  ty = (lowDisplayH >> 1) + 18 + avatarList[1].y + 8;
                  fxAdd(tx, ty - 8, 27, 8);
                }
              }
              else
              {
                avatarList[1].myDirection = 1;
                avatarList[2].myDirection = 1;
                avatarList[3].myDirection = 1;
                avatarList[0].myDirection = -1;
              }
            }
            else
            {
              avatarList[1].setTarget(-48, 0);
              avatarList[2].setTarget(-48, 0);
              avatarList[3].setTarget(-48, 0);
            }
          }
          if ((animAge > 320) && (animScene < 3))
          {
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x + 4;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y + 8;
            dest.set(tx, ty, tx + 10, ty + 3);
            src.set(97, 55, 107, 58);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            
            avatarList[4].setTarget(112, -4);
          }
          break;
        case 11: 
          avatarUpdate();
          switch (animScene)
          {
          case 1: 
            if (avatarList[1].x == avatarList[1].targetX)
            {
              animScene = 2;
              animAge = 0;
            }
            break;
          case 2: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[0].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[0].y;
            if (animAge == 4)
            {
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 40, 27, 76);
            }
            else if (animAge == 24)
            {
              playSound(FX_CHAT1);
              fxAdd(tx - 20, ty - 34, 27, 77);
            }
            else if (animAge == 44)
            {
              playSound(FX_CHAT1);
              fxAdd(tx - 14, ty - 29, 27, 78);
              avatarList[4].reset(-40, -18, Avatar.aBOSS);
              avatarList[4].setTarget(20, -18);
            }
            else if (animAge == 64)
            {
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 24, 27, 79);
            }
            else if (animAge == 84)
            {
              avatarList[3].myDirection = -1;
            }
            else if (animAge == 104)
            {
              tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
              playSound(FX_CHAT2);
              fxAdd(tx - 4, ty - 24, 27, 80);
            }
            else if ((animAge >= 134) && (animAge <= 164) && (animAge % 8 == 0))
            {
              tx = (lowDisplayW >> 1) - 68 + avatarList[3].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[3].y;
              playSound(FX_CHAT2);
              fxAdd(tx + getRandom(24) - 12, ty - (getRandom(12) + 16), 27, 81);
            }
            else if (animAge == 180)
            {
              playSound(FX_CHAT1);
              fxAdd(tx, ty - 15, 27, 82);
              avatarList[0].myDirection = -1;
              avatarList[1].myDirection = -1;
              avatarList[2].myDirection = -1;
            }
            else if (animAge == 216)
            {
              tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
              fxAdd(tx + 9, ty + 13, 26, 1);
            }
            else if (animAge == 260)
            {
              avatarList[4].actionPressed = true;
              animShakecount = 16;
              playSound(FX_EXPLODEBIG);
            }
            else if (animAge == 290)
            {
              avatarList[4].actionPressed = true;
              animShakecount = 16;
              playSound(FX_EXPLODEBIG);
              avatarList[0].setTarget(154, 0);
              avatarList[0].doBounce();
              avatarList[1].setTarget(154, 0);
              avatarList[1].doBounce();
              avatarList[2].setTarget(154, 0);
              avatarList[2].doBounce();
              avatarList[3].setTarget(154, 0);
              avatarList[3].doBounce();
            }
            else if (animAge == 300)
            {
              fxAdd(tx - 16, ty - 30, 27, 58);
              playSound(FX_EXPLODEBIG);
            }
            else if (animAge == 320)
            {
              tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
              fxAdd(tx + 9, ty + 13, 26, 1);
            }
            else if (animAge == 324)
            {
              shadeTarget = 255;
            }
            break;
          }
          break;
        case 12: 
          avatarUpdate();
          tx = (lowDisplayW >> 1) - 68 + avatarList[4].x;
          ty = (lowDisplayH >> 1) + 18 + avatarList[4].y;
          // This effect is added every frame at avatar 4's position.
          fxAdd(tx, ty, 32, 0);
          switch (animScene)
          {
          case 1: 
            tx = (lowDisplayW >> 1) - 68 + avatarList[1].x;
            ty = (lowDisplayH >> 1) + 18 + avatarList[1].y;
            switch (animAge)
            {
            case 4: 
              playSound(FX_CHAT1);
              fxAdd(tx - 20, ty - 40, 27, 83);
              break;
            case 34: 
              tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
              playSound(FX_CHAT2);
              fxAdd(tx - 16, ty - 38, 27, 84);
              break;
            case 54: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 32, 27, 85);
              break;
            case 66: 
              playSound(FX_CHAT1);
              fxAdd(tx - 18, ty - 25, 27, 86);
              break;
            case 90: 
              playSound(FX_CHAT1);
              fxAdd(tx - 16, ty - 20, 27, 87);
              break;
            case 120: 
              tx = (lowDisplayW >> 1) - 68 + avatarList[2].x;
              ty = (lowDisplayH >> 1) + 18 + avatarList[2].y;
              playSound(FX_CHAT2);
              fxAdd(tx - 4, ty - 12, 27, 88);
              break;
            case 160: 
              shadeTarget = 255;
            }
            break;
          }
          break;
        }
        fxUpdate();
        fxRender(bufferCanvas, 1);
        spriteRender(bufferCanvas);
        fxRender(bufferCanvas, 2);
        fxRender(bufferCanvas, 5);
        // The two frame pieces at the sides are drawn over the scene every frame.
        tx = (lowDisplayW >> 1) - 108;
        ty = lowDisplayH >> 1;
        dest.set(tx, ty, tx + 48, ty + 39);
        src.set(0, 200, 48, 239);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 68;
        dest.set(tx, ty, tx + 48, ty + 39);
        src.set(48, 200, 96, 239);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // The shade moves 16 per frame toward shadeTarget. The animation only ends when a fade-out
        // reaches its target; fading in never triggers the exit.
        if (shadeAlpha <= shadeTarget)
        {
          if (shadeAlpha < shadeTarget)
          {
            shadeAlpha += 16;
            if (shadeAlpha >= shadeTarget)
            {
              shadeAlpha = shadeTarget;
              adHandler.post(hideAds);
              // The scene is marked as seen, and the settings are saved once, below.
              activePlayer.seenAnimation[animID] = true;
              // Animation 1 returns to state 42. Every other animation re-centres the camera,
              // restores the main music targets and resumes state 43 with a fade-in from black.
              if (animID != 1)
              {
                myWorld.worldOffsetX = (myPlayer.x - (lowDisplayW >> 1));
                myWorld.worldOffsetY = (myPlayer.y - (lowDisplayH >> 1));
                myWorld.worldAge = 0;
                mainMusicTarget = 0.7F;
                shopMusicTarget = 0.0F;
                GameState = 43;
                shadeAlpha = 255;
                shadeTarget = 0;
              }
              else
              {
                GameState = 42;
              }
              // Placed after the state set above on purpose: animation 6 overrides it with 51 and
              // requests a fresh build of the next level. This is the same advance state 59 does
              // when no animation plays.
              if (animID == 6)
              {
                myWorld.maxDungeonLevel = (activePlayer.playerSkillLevel * 5);
                if (myWorld.maxDungeonLevel < 5) {
                  myWorld.maxDungeonLevel = 5;
                }
                if (myWorld.nextLevel > 0)
                {
                  myWorld.dungeonLevel = myWorld.nextLevel;
                  if (myWorld.dungeonLevel == 15) {
                    unlockAchievement(PlayerProfile.A_REACHLEVEL15);
                  }
                }
                setDigits(myWorld.dungeonLevel, digitsBoard);
                GameState = INITMAP;
                initmapState = -1;
              }
              activePlayer.saveSettings(getContext(), PROFILEID);
            }
          }
        }
        else
        {
          shadeAlpha -= 16;
          if (shadeAlpha <= shadeTarget) {
            shadeAlpha = shadeTarget;
          }
        }
        // The shade is drawn as a full black layer at shadeAlpha over everything else in the
        // scene.
        if (shadeAlpha > 0)
        {
          myPaint.setARGB(shadeAlpha, 0, 0, 0);
          bufferCanvas.drawPaint(myPaint);
          myPaint.setAlpha(255);
        }
        break;
      }
      case INCONTINUE: 
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        
        if ((leftPressed) && (!leftLocked))
        {
          leftLocked = true;
          if (menuSelected > 1) {
            menuSelected -= 1;
          }
        }
        if ((rightPressed) && (!rightLocked))
        {
          rightLocked = true;
          if (menuSelected < 2) {
            menuSelected += 1;
          }
        }
        tx = (lowDisplayW >> 1) - 56;
        ty = 4;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 50;
        ty += 29;
        dest.set(tx, ty, tx + 13, ty + 12);
        if (worldTicks % 32 <= 16)
        {
          if (myPlayer.plClass <= 3) {
            src.set(myPlayer.plClass * 13, 96, myPlayer.plClass * 13 + 13, 108);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
          }
        }
        else if (getRandom(64) <= 56)
        {
          if (myPlayer.plClass <= 3) {
            src.set(myPlayer.plClass * 13, 84, myPlayer.plClass * 13 + 13, 96);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
          }
        }
        else if (myPlayer.plClass <= 3) {
          src.set(myPlayer.plClass * 13, 108, myPlayer.plClass * 13 + 13, 120);
        } else {
          src.set((myPlayer.plClass - 4) * 13 + 172, 108, (myPlayer.plClass - 4) * 13 + 172 + 13, 120);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        
        ty += 24;
        tx = (lowDisplayW >> 1) - 16;
        dest.set(tx, ty, tx + 35, ty + 5);
        src.set(269, 97, 304, 102);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        ty += 7;
        tx = lowDisplayW >> 1;
        tx2 = 0;
        tx2 += 1;
        if (myPlayer.plKeys > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasRegen > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasCloack > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasCup) {
          tx2 += 1;
        }
        if (myPlayer.hasShield > 0) {
          tx2 += 1;
        }
        if (myPlayer.hasLensSecret) {
          tx2 += 1;
        }
        // Unlike the pause screen, this row has no permanent item icons, so only the class icon
        // slot is added in solo.
        if (!myWorld.isCoop) {
          tx2 += 1;
        }
        tx -= tx2 * 7;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(myPlayer.plClass * 12, 12, myPlayer.plClass * 12 + 12, 24);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        tx += 14;
        if ((activePlayer.permaCount[(myPlayer.plClass + 1)] > 0) && (activePlayer.playerSkillLevel > 4))
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set((myPlayer.plClass + 1) * 12 + 72, 12, (myPlayer.plClass + 1) * 12 + 84, 24);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          setDigits(activePlayer.permaCount[(myPlayer.plClass + 1)], digitsBoard);
          foundFirst = false;
          dest.set(tx + 6, ty + 5, tx + 12, ty + 12);
          src.set(digitsBoard[5] * 6, 0, digitsBoard[5] * 6 + 6, 7);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.plKeys > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(132, 0, 144, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          setDigits(myPlayer.plKeys, digitsBoard);
          foundFirst = false;
          dest.set(tx + 6, ty + 5, tx + 12, ty + 12);
          src.set(digitsBoard[5] * 6, 0, digitsBoard[5] * 6 + 6, 7);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasRegen > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(84, 0, 96, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasCloack > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(96, 0, 108, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasCup)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(144, 0, 156, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasShield > 0)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(156 + myPlayer.hasShieldType * 12, 0, 156 + myPlayer.hasShieldType * 12 + 12, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        if (myPlayer.hasLensSecret)
        {
          dest.set(tx, ty, tx + 12, ty + 12);
          src.set(192, 0, 204, 12);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
          tx += 14;
        }
        ty += 24;
        tx = (lowDisplayW >> 1) - 64;
        ty += 7;
        dest.set(tx, ty, tx + 128, ty + 24);
        src.set(0, 31, 128, 55);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx += 4;
        ty += 4;
        dest.set(tx, ty, tx + 79, ty + 5);
        src.set(0, 205, 79, 210);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) - 16;
        if (myWorld.dungeonLevel > 9) {
          tx -= 2;
        }
        ty = 20;
        renderDungeonLevel(tx, ty);
        renderStatusBar();
        if (!isNoTouchScreen())
        {
          tx = 4;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 1) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 15;
          ty += 2;
          dest.set(tx, ty, tx + 24, ty + 10);
          src.set(111, 20, 135, 30);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 1)) || ((backPressed) && (!backLocked)))
          {
            if (!backPressed)
            {
              if (!actionButton2) {
                touchReleased = false;
              } else {
                actionButton2Locked = true;
              }
            }
            else {
              backLocked = true;
            }
            playSound(FX_CHAT);
            playBackground();
            
            // loadGame runs after initNewGame(true), so whatever loadGame sets is not overwritten
            // by it.
            initNewGame(true);
            activePlayer.loadGame(getContext(), PROFILEID, myWorld, myPlayer);
            // Keeps the hidden special item off the level being resumed. It moves at least 4
            // levels ahead, plus a spread that grows with the class's start level and item count.
            if (myWorld.permaHiddenInLevel == myWorld.dungeonLevel) {
              myWorld.permaHiddenInLevel = (myWorld.dungeonLevel + 4 + getRandom(activePlayer.startXPLevel[(myPlayer.plClass + 1)] * (activePlayer.permaCount[(myPlayer.plClass + 1)] + 1)));
            }
            // The banner is hidden before play resumes.
            adHandler.post(hideAds);
          }
          tx = lowDisplayW - 64;
          ty = lowDisplayH - 19;
          dest.set(tx, ty, tx + 60, ty + 15);
          if (menuSelected != 2) {
            src.set(52, 96, 112, 111);
          } else {
            src.set(52, 111, 112, 126);
          }
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 22;
          ty += 2;
          dest.set(tx, ty, tx + 16, ty + 10);
          src.set(119, 10, 135, 20);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 2)))
          {
            if (!actionButton2) {
              touchReleased = false;
            } else {
              actionButton2Locked = true;
            }
            playSound(FX_CHAT);
            initCharSelect();
          }
        }
        else
        {
          if ((isGreenThrottle) || (isMoga) || (isNvidiaShield))
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(0, 174, 28, 183);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(29, 174, 57, 183);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else if (!isXperiaPlay)
          {
            tx = 4;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 22, ty + 5);
            src.set(0, 156, 22, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 38;
            ty = lowDisplayH - 8;
            dest.set(tx, ty, tx + 34, ty + 5);
            src.set(0, 161, 34, 166);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          else
          {
            tx = 4;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(134, 44, 162, 53);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
            tx = lowDisplayW - 32;
            ty = lowDisplayH - 10;
            dest.set(tx, ty, tx + 28, ty + 9);
            src.set(163, 44, 191, 53);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          if ((actionButton2) && (!actionButton2Locked))
          {
            actionButton2Locked = true;
            playSound(FX_CHAT);
            playBackground();
            shadeTarget = 0;
            paused = false;
            
            initNewGame(true);
            activePlayer.loadGame(getContext(), PROFILEID, myWorld, myPlayer);
            if (myWorld.permaHiddenInLevel == myWorld.dungeonLevel) {
              myWorld.permaHiddenInLevel = (myWorld.dungeonLevel + 4 + getRandom(activePlayer.startXPLevel[(myPlayer.plClass + 1)] * (activePlayer.permaCount[(myPlayer.plClass + 1)] + 1)));
            }
            adHandler.post(hideAds);
          }
          if ((backPressed) && (!backLocked))
          {
            backLocked = true;
            playSound(FX_CHAT);
            initCharSelect();
            paused = false;
          }
        }
        break;
      case INCONTROLS: 
        renderScene();
        tx = (lowDisplayW >> 1) - 120;
        ty = (lowDisplayH >> 1) - 55;
        dest.set(tx, ty, tx + 240, ty + 110);
        src.set(0, 14, 240, 124);
        // The overlay image is chosen by the controller flags in this order. The first flag and
        // the final fallback share the same image.
        if (!isGreenThrottle)
        {
          if (!isMogaPro)
          {
            if (!isMoga)
            {
              if (!isXperiaPlay)
              {
                if (!isNvidiaShield) {
                  bufferCanvas.drawBitmap(uigreent, src, dest, myPaint);
                } else {
                  bufferCanvas.drawBitmap(uinvidiashield, src, dest, myPaint);
                }
              }
              else {
                bufferCanvas.drawBitmap(uixperiaplay, src, dest, myPaint);
              }
            }
            else {
              bufferCanvas.drawBitmap(uipowera, src, dest, myPaint);
            }
          }
          else {
            bufferCanvas.drawBitmap(uipowerpro, src, dest, myPaint);
          }
        }
        else {
          bufferCanvas.drawBitmap(uigreent, src, dest, myPaint);
        }
        if (((backPressed) && (!backLocked)) || ((actionButton2) && (!actionButton2Locked)))
        {
          if (!actionButton2) {
            backLocked = true;
          } else {
            actionButton2Locked = true;
          }
          // Recorded so the overlay counts as seen; play resumes in state 43.
          activePlayer.shownControls = true;
          paused = false;
          GameState = 43;
        }
        break;
      case INUPGRADED: 
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 56;
        ty = 4;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx = (lowDisplayW >> 1) - 58;
        ty += 56;
        dest.set(tx, ty, tx + 72, ty + 5);
        src.set(244, 134, 316, 139);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        renderStatRating(tx + 76, ty, activePlayer.playerSkillLevel);
        ty -= 16;
        tx += 10;
        dest.set(tx, ty - 12, tx + 12, ty);
        src.set(0, 16, 12, 28);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 15;
        // Each icon lights up only when skill is above its threshold, and the icons light one
        // after another at ticks 20, 40, 60 and 80. The == test plays the pickup sound on exactly
        // one tick for each.
        if ((activePlayer.playerSkillLevel <= 1) || (worldTicks < 20))
        {
          dest.set(tx, ty - 12, tx + 12, ty);
          src.set(0, 216, 12, 228);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        else
        {
          if (worldTicks == 20) {
            playSound(FX_PICKUP);
          }
          dest.set(tx, ty - 12, tx + 12, ty);
          src.set(0, 96, 12, 108);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        tx += 15;
        if ((activePlayer.playerSkillLevel <= 2) || (worldTicks < 40))
        {
          dest.set(tx, ty - 19, tx + 23, ty);
          src.set(24, 216, 47, 235);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        else
        {
          if (worldTicks == 40) {
            playSound(FX_PICKUP);
          }
          dest.set(tx, ty - 19, tx + 23, ty);
          src.set(0, 5, 23, 24);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        tx += 25;
        if ((activePlayer.playerSkillLevel <= 3) || (worldTicks < 60))
        {
          dest.set(tx, ty - 12, tx + 12, ty);
          src.set(12, 216, 24, 228);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        else
        {
          if (worldTicks == 60) {
            playSound(FX_PICKUP);
          }
          dest.set(tx, ty - 12, tx + 12, ty);
          src.set(36, 96, 48, 108);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        tx += 13;
        if ((activePlayer.playerSkillLevel <= 4) || (worldTicks < 80))
        {
          dest.set(tx, ty - 23, tx + 24, ty);
          src.set(47, 216, 71, 239);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        else
        {
          if (worldTicks == 80) {
            playSound(FX_PICKUP);
          }
          dest.set(tx, ty - 23, tx + 24, ty);
          src.set(48, 121, 72, 144);
          bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
        }
        tx = (lowDisplayW >> 1) - 64;
        ty = (lowDisplayH >> 1) + 12;
        dest.set(tx, ty, tx + 128, ty + 24);
        src.set(0, 31, 128, 55);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx += 5;
        ty += 10;
        dest.set(tx, ty, tx + 62, ty + 5);
        src.set(157, 156, 219, 161);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = lowDisplayW - 64;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        src.set(52, 111, 112, 126);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 15;
        ty += 2;
        dest.set(tx, ty, tx + 30, ty + 10);
        src.set(80, 20, 110, 30);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        // The screen continues by itself at tick 400 if no input arrives first.
        if ((worldTicks == 400) || ((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          playSound(FX_CHAT);
          GameState = INITMAP;
          // At the level cap, animation 6 is started. If that moved the state to 56, the level
          // advance is left to the end of animation 6, which repeats these steps; otherwise it is
          // done here.
          if (myWorld.nextLevel >= myWorld.maxDungeonLevel) {
            initAnimation(6);
          }
          if (GameState != INANIMATION)
          {
            if (myWorld.nextLevel > 0) {
              myWorld.dungeonLevel = myWorld.nextLevel;
            }
            setDigits(myWorld.dungeonLevel, digitsBoard);
            GameState = INITMAP;
            initmapState = -1;
          }
        }
        break;
      case 60: 
        if ((leftPressed) && (!leftLocked))
        {
          leftLocked = true;
          if (menuSelected > 0)
          {
            menuSelected -= 1;
            playSound(FX_SPAWN);
          }
        }
        if ((rightPressed) && (!rightLocked))
        {
          rightLocked = true;
          if (menuSelected < 1)
          {
            menuSelected += 1;
            playSound(FX_SPAWN);
          }
        }
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        tx = (lowDisplayW >> 1) - 56;
        ty = 6;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx2 = 12;
        tx = (lowDisplayW >> 1) - 8;
        ty = 34;
        dest.set(tx, ty, tx + 16, ty + 12);
        src.set(187, tx2, 203, tx2 + 12);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 2;
        ty -= 7;
        dest.set(tx, ty, tx + 13, ty + 12);
        
        src.set(135, tx2, 148, tx2 + 12);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 48;
        ty = 35;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(0, 0, 12, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) + 30;
        ty = 44;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(48, 0, 60, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        tx += 10;
        ty -= 2;
        dest.set(tx, ty, tx + 12, ty + 12);
        src.set(48, 0, 60, 12);
        bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 31;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame * 7, 156, 162 + menuFlagFrame * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        tx = (lowDisplayW >> 1) + 18;
        ty = 33;
        dest.set(tx, ty, tx + 7, ty + 11);
        src.set(78, 1, 85, 12);
        bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
        tx += 2;
        ty -= 2;
        dest.set(tx, ty, tx + 18, ty + 7);
        src.set(138, 155 + menuFlagFrame2 * 7, 156, 162 + menuFlagFrame2 * 7);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        if (menuFlagDelay <= 0)
        {
          menuFlagDelay = 2;
          menuFlagFrame -= 1;
          if (menuFlagFrame < 0) {
            menuFlagFrame = 6;
          }
        }
        else
        {
          menuFlagDelay -= 1;
        }
        if (menuFlagDelay2 <= 0)
        {
          menuFlagDelay2 = 2;
          menuFlagFrame2 -= 1;
          if (menuFlagFrame2 < 0) {
            menuFlagFrame2 = 6;
          }
        }
        else
        {
          menuFlagDelay2 -= 1;
        }
        tx = (lowDisplayW >> 1) - 84;
        ty = 64;
        dest.set(tx, ty, tx + 168, ty + 14);
        src.set(0, 216, 168, 230);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 17;
        tx = (lowDisplayW >> 1) - 35;
        dest.set(tx, ty, tx + 70, ty + 5);
        src.set(0, 230, 70, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 6;
        tx = (lowDisplayW >> 1) - 16;
        dest.set(tx, ty, tx + 33, ty + 5);
        src.set(71, 230, 104, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 6;
        dest.set(tx, ty, tx + 49, ty + 5);
        src.set(105, 230, 154, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 6;
        dest.set(tx, ty, tx + 68, ty + 5);
        src.set(155, 230, 223, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 6;
        dest.set(tx, ty, tx + 41, ty + 5);
        src.set(232, 230, 273, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        ty += 6;
        dest.set(tx, ty, tx + 36, ty + 5);
        src.set(275, 230, 311, 235);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        
        tx = 4;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        if (menuSelected != 0) {
          src.set(52, 96, 112, 111);
        } else {
          src.set(52, 111, 112, 126);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 15;
        ty += 2;
        dest.set(tx, ty, tx + 36, ty + 10);
        src.set(206, 0, 242, 10);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 0)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          playSound(FX_CHAT);
          // What happens after buyGame depends on nextState: 55 starts a new game and shows state
          // 57, and anything else returns to the menu.
          buyGame();
          if (nextState != 55)
          {
            InitMenu();
          }
          else
          {
            initNewGame(true);
            GameState = 57;
          }
        }
        tx = lowDisplayW - 64;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        if (menuSelected != 1) {
          src.set(52, 96, 112, 111);
        } else {
          src.set(52, 111, 112, 126);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 6;
        ty += 2;
        dest.set(tx, ty, tx + 58, ty + 10);
        src.set(135, 53, 193, 63);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked) && (menuSelected == 1)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          playSound(FX_CHAT);
          // Unless this screen came from the menu (nextState 42), the save is reset, the game-over
          // tune plays if music is on, and the end screen starts with worldTicks at 0.
          if (nextState != 42)
          {
            stopBackground();
            activePlayer.resetSaveGame(getContext(), "dungeon");
            if (activePlayer.useMusic)
            {
              myGameOver.play(false);
              myGameOver.setVolume(0.7F);
            }
            GameState = 55;
            worldTicks = 0;
          }
          else
          {
            InitMenu();
          }
        }
        break;
      case INPERMAUPGRADE: 
        tx = 320 - lowDisplayW >> 1;
        dest.set(0, 0, lowDisplayW, lowDisplayH);
        src.set(tx, 0, tx + lowDisplayW, lowDisplayH);
        bufferCanvas.drawBitmap(sprites[30], src, dest, myPaint);
        
        tx = (lowDisplayW >> 1) - 56;
        ty = 4;
        dest.set(tx, ty, tx + 113, ty + 48);
        src.set(0, 30, 113, 78);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        
        fxUpdate();
        fxRender(bufferCanvas, 4);
        
        renderStatusBar();
        
        tx = (lowDisplayW >> 1) - 10;
        ty = 19;
        // Indexes 7 and up are item icons in sprites[7] row 24, at column (permaItemINDX - 7) *
        // 12; index 8 uses x 12 to 24. Below 7 the class special item is drawn.
        if (myWorld.permaItemINDX >= 7)
        {
          dest.set(tx + 6, ty + 4, tx + 18, ty + 16);
          src.set((myWorld.permaItemINDX - 7) * 12, 24, (myWorld.permaItemINDX - 7) * 12 + 12, 36);
          bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
        }
        else
        {
          renderSpecialItem(tx, ty, myPlayer.plClass + 1);
        }
        tx = (lowDisplayW >> 1) - 64;
        ty = (lowDisplayH >> 1) + 12;
        dest.set(tx, ty, tx + 128, ty + 24);
        src.set(0, 31, 128, 55);
        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        if (myWorld.permaItemINDX >= 7)
        {
          ty += 6;
          tx = lowDisplayW >> 1;
          switch (myWorld.permaItemINDX)
          {
          case 7: 
            tx -= 30;
            dest.set(tx, ty, tx + 61, ty + 5);
            src.set(170, 222, 231, 227);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            ty += 6;
            tx = (lowDisplayW >> 1) - 32;
            dest.set(tx, ty, tx + 65, ty + 5);
            src.set(233, 222, 298, 227);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            break;
          case 8: 
            tx -= 21;
            dest.set(tx, ty, tx + 43, ty + 5);
            src.set(49, 235, 92, 240);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
            ty += 6;
            tx = (lowDisplayW >> 1) - 29;
            dest.set(tx, ty, tx + 58, ty + 5);
            src.set(93, 235, 151, 240);
            bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          }
        }
        else
        {
          ty += 6;
          renderClassName(myPlayer.plClass + 1, lowDisplayW >> 1, ty, true);
          
          ty += 6;
          tx = (lowDisplayW >> 1) - 42;
          dest.set(tx, ty, tx + 68, ty + 5);
          src.set(193, 216, 261, 221);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
          tx += 71;
          setDigits(activePlayer.startXPLevel[(myPlayer.plClass + 1)], digitsBoard);
          dest.set(tx, ty, tx + 3, ty + 5);
          src.set(96 + digitsBoard[5] * 3, 228, 96 + digitsBoard[5] * 3 + 3, 233);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 5;
          dest.set(tx, ty, tx + 7, ty + 5);
          src.set(157, 168, 164, 173);
          bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        }
        tx = lowDisplayW - 64;
        ty = lowDisplayH - 19;
        dest.set(tx, ty, tx + 60, ty + 15);
        src.set(52, 111, 112, 126);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        tx += 15;
        ty += 2;
        dest.set(tx, ty, tx + 30, ty + 10);
        src.set(80, 20, 110, 30);
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        if (((touchReleased) && (touchX >= tx - 15.0F) && (touchX <= tx + 60.0F) && (touchY >= ty - 5.0F) && (touchY <= ty + 15.0F)) || ((actionButton2) && (!actionButton2Locked)))
        {
          if (!actionButton2) {
            touchReleased = false;
          } else {
            actionButton2Locked = true;
          }
          playSound(FX_CHAT);
          destroyMap();
          // Only a class item moves the hidden item's level further on.
          if (myWorld.permaItemINDX < 7) {
            myWorld.permaHiddenInLevel = (myWorld.dungeonLevel + 4 + getRandom(activePlayer.startXPLevel[(myPlayer.plClass + 1)] * (activePlayer.permaCount[(myPlayer.plClass + 1)] + 1)));
          }
          // Clearing the flag keeps both map building and the end screen from diverting here again
          // with the same upgrade.
          myWorld.permaUpgrade = false;
          // Goes back to whichever screen asked for the upgrade display: 51 to continue map
          // building, 42 after the end screen.
          GameState = nextState;
          paused = false;
        }
        break;
    }
    // Runs after every screen and before the upscale, so the achievement popup lands in the buffer
    // on top of whatever the screen drew.
    renderUnlockedAchievement();
    // Scales the lowDisplayW by lowDisplayH buffer up to the full display. State 41 is skipped
    // because the splash draws straight onto theCanvas, and this copy would cover it. theCanvas is
    // null-checked because the frame may have no surface to draw on.
    if ((theCanvas != null) && (GameState != 41))
    {
      dest.set(0, 0, displayW, displayH);
      src.set(0, 0, lowDisplayW, lowDisplayH);
      theCanvas.drawBitmap(imgCanvas, src, dest, myPaint);
    }
  }
	
	/**
	 * Runs one frame. Effects and sprites are queued first and renderScene comes last, so
	 * everything added this frame is drawn this frame.
	 */
	@Override
	public final void GameLoop() {
		
		
		if (ghoulShootDone>0) {
			ghoulShootDone--;
		}
		
		// The music cross-fade is stepped only every 8th tick.
		if (worldTicks % 8 == 0 ){
	  		crossFadeMusic();
		}
				
		// The fog map is rebuilt every frame: it is wiped here, and removeFog then reveals only
		// the area around each living player.
		for (int x=0;x<64;x++) {
			for (int y=0;y<64;y++) {
				// Row stride is 64, since (y*32)<<1 equals y*64; for example x=5, y=2 gives index
				// 133.
				myWorld.fogMap[(((y*32)<<1)+x)]=0;
			}			
		}		

		for (int i=0;i<spriteList.length;i++) {
			spriteList[i].doDeleted();			
		}
		
		if (myPlayer.plKillcountShake > 0) {
			myPlayer.plKillcountShake--;
		}
		
		if (myWorld.inAvatar==false) {
			doControlls();
		} else {
			touchX = -1;
			touchY = -1;
			// If several pointers are down, the last one in the array decides the touch position.
			for (int i=0;i<mTouchX.length;i++) {
				if (mTouchX[i]>=0 && mTouchY[i]>=0) {
					// Scales from screen pixels to the low-resolution canvas. For example,
					// displayW 1280, lowDisplayW 320 and a touch at 640 give 3.2*50 = 160.
					touchY = (lowDisplayH / 100.0f) * ((100.0f/displayH) * mTouchY[i]);
					touchX = (lowDisplayW / 100.0f) * ((100.0f/displayW) * mTouchX[i]);
				}
					// This is the tap box: 128x48 pixels, centred horizontally, 16 pixels from the
					// top.
					tx = (lowDisplayW>>1)-64;
					ty = 16;	

					// A released tap in the bottom-right 40x40 corner or in the top box advances
					// the line, and so does a fresh press of action button 1. Locking the button,
					// or clearing touchReleased, keeps one press from advancing several lines.
					if ((touchReleased && touchX >lowDisplayW-40 && touchY >lowDisplayH-40) || (touchReleased && touchX >tx && touchY >=ty && touchX <=tx+128 && touchY <=ty+48) || (actionButton1 && !actionButton1Locked)) {
						if (actionButton1)				
							actionButton1Locked = true;
						else
							touchReleased = false;
						
						myPlayer.NextAvatarLine = true;
						myPlayer2.NextAvatarLine = true;
					}
				
				
			}				
		}
			
		
		
		myWorld.worldAge++;	
		
		// Monsters spawn only outside shop and quest screens, below the live cap, and while the
		// spawn budget lasts.
		if (myWorld.delayedSpawn && !myWorld.inShop && !myWorld.inQuest) {
			if (myWorld.curMonstersLive < myWorld.maxMonstersLive) {
				if (myWorld.maxSpawnLeft > 0) {
					spawnMonster();
				}
			}
		}

		
		
		myPlayer.update(myWorld);
		
		if (myWorld.isCoop ==false) {
			if (myPlayer.died && myPlayer.diedCountDown==0) {
				shadeTarget = 255;
				nextState = INDIED;
			}
			
			myWorld.worldOffsetX = myPlayer.x - (lowDisplayW >> 1);
			myWorld.worldOffsetY = myPlayer.y - (lowDisplayH >> 1);
		} else {
			myPlayer2.update(myWorld);
			
			
			// When one player is down and the other is not yet marked lastPlayer, the camera
			// follows the survivor.
			if (myPlayer2.died && !myPlayer2.lastPlayer) {
				tx = myPlayer.x;
				ty = myPlayer.y;
			} else if (myPlayer.died && !myPlayer.lastPlayer){
				tx = myPlayer2.x;
				ty = myPlayer2.y;				
			} else {
				// Aims at the midpoint, including half of the 12-pixel sprite. Because + binds
				// tighter than >>, the whole sum is halved: x 100 and 140 give 100+(52>>1) = 126.
				if (myPlayer2.x>myPlayer.x)
					tx = myPlayer.x  + (myPlayer2.x+12-myPlayer.x>>1);
				else
					tx = myPlayer2.x + (myPlayer.x+12-myPlayer2.x>>1);
				
				if (myPlayer2.y>myPlayer.y)			
					ty = myPlayer.y+(myPlayer2.y+12-myPlayer.y>>1);
				else
					ty = myPlayer2.y+(myPlayer.y+12-myPlayer2.y>>1);
			}
			

			// The co-op camera eases a quarter of the remaining distance per frame. For example, a
			// target of 200 from 100 moves by 25.
			myWorld.worldOffsetX += ((tx - (lowDisplayW >> 1)) - myWorld.worldOffsetX) >> 2;
			myWorld.worldOffsetY += ((ty - (lowDisplayH >> 1)) - myWorld.worldOffsetY) >> 2;
				
			// In co-op, the game-over fade starts only after both death countdowns reach 0.
			if (myPlayer.died && myPlayer.diedCountDown==0) {
				if (myPlayer2.died && myPlayer2.diedCountDown==0) {
					shadeTarget = 255;
					nextState = INDIED;
				}
			}

		}

		if (myWorld.shakeCountDown>0) {
			myWorld.shakeCountDown--;
			myWorld.worldOffsetX += (getRandom(4)-2);
			myWorld.worldOffsetY += (getRandom(4)-2);
		}
		
		// triggerReset counts down only while no triggers are set.
		if (myWorld.triggerReset > 0 && myWorld.triggersSet==false) {
			myWorld.triggerReset--;
		}
		
		if (myPlayer.visible) {
		
			tx = (myPlayer.x - myWorld.worldOffsetX);
			ty = (myPlayer.y - myWorld.worldOffsetY);
			
			dest.set(tx, ty, tx + 12, ty + 12);
			src.set(myPlayer.xOffset, myPlayer.yOffset, myPlayer.xOffset + 12, myPlayer.yOffset + 12);
			if (myPlayer.hasCloack > 0) {				
				addSprite(dest, src, 19, 128, 0);
			} else {
				addSprite(dest, src, 0, 255, 0);
			}
			
			// hitflash is over player
			if (myPlayer.hitFlash>0) {
				dest.set(tx, ty, tx + 12, ty + 12);
				// The hit-flash frame sits three 12-pixel frames to the right of the current
				// frame.
				src.set(myPlayer.xOffset+36, myPlayer.yOffset, myPlayer.xOffset + 48, myPlayer.yOffset + 12);
				addSprite(dest, src, 0, 200, 0);				
			}			
			
			if (myPlayer.hasShield > 0) {
				
				switch (myPlayer.myDirection) {
				case 0:
					// Shield frame is hasShieldType*2+10, or +11 for direction 1. Direction 2
					// draws no shield.
					fxAdd(myPlayer.x, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 10);
					break;
				case 1:
					fxAdd(myPlayer.x + 5, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 11);
					break;
				case 3:
					fxAdd(myPlayer.x, myPlayer.y + 6, 25, myPlayer.hasShieldType * 2 + 10);
					break;
				}
			}
			
			// Keys are hidden for a dead player in co-op.
			if (myPlayer.plKeys>0 && (myWorld.isCoop==false || myPlayer.died==false) ) {
				
				switch (myPlayer.myDirection) {
				case 0:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x-2, myPlayer.y, 25, 18);
					else
						fxAdd(myPlayer.x-2, myPlayer.y+1, 25, 18);
					break;
				case 1:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x+11, myPlayer.y, 25, 18);
					else
						fxAdd(myPlayer.x+11, myPlayer.y+1, 25, 18);
					break;
				case 2:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x, myPlayer.y, 25, 16);
					else
						fxAdd(myPlayer.x, myPlayer.y+1, 25, 16);
					break;
				case 3:
					if (myPlayer.xOffset == 12)
						fxAdd(myPlayer.x - 1, myPlayer.y - 1, 25, 17);
					else
						fxAdd(myPlayer.x - 1, myPlayer.y, 25, 17);
					break;
	    		}
				
			}
			
			//melee attack effect
			if (myPlayer.actionDelay==0 || myPlayer.plClass==0) {
					
	        	switch (myPlayer.myDirection) {
	        	case 0:
		            fxAdd(myPlayer.x + 8, myPlayer.y + 2, 25, 0);
	        		break;
	        	case 3:
	        		fxAdd(myPlayer.x+9, myPlayer.y, 25, 2);
	        		break;
	        	case 1:		            
		       		fxAdd(myPlayer.x+2, myPlayer.y+2, 25, 1);
	        		break;
	        	}
	        	
	        	}
				
		}

		if (myPlayer.doShootSound) {
			myPlayer.doShootSound=false;
			switch (myPlayer.plRune) {
			case 1:
				playSound(FX_LIGHTNING);
				break;
			case 2:
				playSound(FX_FIRE);
				break;
			}
		}
		
		if (myPlayer.doHitSound) {
			myPlayer.doHitSound=false;
			
	        // Only rolls 1 and 3 play a grunt, so many hits stay silent. Class 3 uses the FOUCH
	        // set.
	        tx = getRandom(5);
	        switch (tx) {
	        case 1:
					if (myPlayer.plClass==3)
						playSound(FX_FOUCH1);
					else
						playSound(FX_OUCH1);
	        	break;
	        case 3:
					if (myPlayer.plClass==3)
						playSound(FX_FOUCH2);
					else
						playSound(FX_OUCH2);
	        	break;
				}
			
		}	

		if (myPlayer.doAbouttoDieSound) {
			myPlayer.doAbouttoDieSound=false;
			
	        // The death-warning sound is chosen by class index 0 to 3; other values play nothing.
	        switch (myPlayer.plClass) {
	        case 0:
					playSound(FX_ELFTODIE);
	        	break;
	        case 1:
					playSound(FX_WARRIORTODIE);
	        	break;
	        case 2:
					playSound(FX_WIZARDTODIE);
	        	break;
	        case 3:
					playSound(FX_VALKYRIETODIE);
	        	break;
				}
			
		}	
					
		if (myPlayer.doTeleportSound) {
			myPlayer.doTeleportSound=false;
			
			playSound(FX_TELEPORT);
		}
		
		if (myPlayer.doPickupSound) {
			myPlayer.doPickupSound=false;
			
			playSound(FX_PICKUP);
		}
		
		if (myPlayer.doLevelUp) {
			myPlayer.doLevelUp = false;
			fxAdd(myPlayer.x, myPlayer.y, 11, -1);
			fxAdd(myPlayer.x, myPlayer.y, 12, 0);
			playSound(FX_LEVELUP);
			
			// Fires once, on the level-up event that reaches exactly level 10.
			if (myPlayer.plLevel == 10) {
				unlockAchievement(PlayerProfile.A_BECOMELEVEL10);
			}
		}		
		
		
		if (myWorld.inDarkness) {
			// Tile of the sprite centre on 16-pixel tiles: x=100 gives 106>>4 = 6. Darkness halves
			// the reveal radius from 16 to 8.
			removeFog(((myPlayer.x+6) >> 4), ((myPlayer.y+6) >> 4), 8);			
		} else {
			removeFog(((myPlayer.x+6) >> 4), ((myPlayer.y+6) >> 4), 8 << 1);
		}
		
		if (myWorld.isCoop) {
			if (myPlayer2.visible) {
				tx = (myPlayer2.x - myWorld.worldOffsetX);
				ty = (myPlayer2.y - myWorld.worldOffsetY);
				
				dest.set(tx, ty, tx + 12, ty + 12);
				src.set(myPlayer2.xOffset, myPlayer2.yOffset, myPlayer2.xOffset + 12, myPlayer2.yOffset + 12);
				if (myPlayer2.hasCloack > 0) {				
					addSprite(dest, src, 19, 128, 0);
				} else {
					addSprite(dest, src, 12, 255, 0);
				}
				
				// hitflash is over player
				if (myPlayer2.hitFlash>0) {
					dest.set(tx, ty, tx + 12, ty + 12);
					src.set(myPlayer2.xOffset+36, myPlayer2.yOffset, myPlayer2.xOffset + 48, myPlayer2.yOffset + 12);
					addSprite(dest, src, 12, 200, 0);				
				}			
				
				if (myPlayer2.hasShield > 0) {
					
					switch (myPlayer2.myDirection) {
					case 0:
						fxAdd(myPlayer2.x, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 10);
						break;
					case 1:
						fxAdd(myPlayer2.x + 5, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 11);
						break;
					case 3:
						fxAdd(myPlayer2.x, myPlayer2.y + 6, 25, myPlayer2.hasShieldType * 2 + 10);
						break;
					}
				}
				
				if (myPlayer.plKeys>0 && myPlayer.died ) {
					
					switch (myPlayer2.myDirection) {
					case 0:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x, myPlayer2.y, 25, 17);
						else
							fxAdd(myPlayer2.x, myPlayer2.y+1, 25, 17);
						break;
					case 1:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x+10, myPlayer2.y, 25, 18);
						else
							fxAdd(myPlayer2.x+10, myPlayer2.y+1, 25, 18);
						break;
					case 3:
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x-1, myPlayer2.y, 25, 18);
						else
							fxAdd(myPlayer2.x-1, myPlayer2.y+1, 25, 18);
						break;
					case 2:
						
						if (myPlayer2.xOffset == 12)
							fxAdd(myPlayer2.x, myPlayer2.y, 25, 16);
						else
							fxAdd(myPlayer2.x, myPlayer2.y+1, 25, 16);
						break;
		    		}
					
				}
				
				//melee attack effect
				if (myPlayer2.actionDelay==0 || myPlayer2.plClass==0) {
						
		        	switch (myPlayer2.myDirection) {
		        	case 0:
			            fxAdd(myPlayer2.x + 8, myPlayer2.y + 2, 25, -1);
		        		break;
		        	case 3:
		        		fxAdd(myPlayer2.x+9, myPlayer2.y, 25, -3);
		        		break;
		        	case 1:		            
			       		fxAdd(myPlayer2.x+2, myPlayer2.y+2, 25, -2);
		        		break;
		        	}
		        	
		        	}
					
			}

			if (myPlayer2.doShootSound) {
				myPlayer2.doShootSound=false;
				switch (myPlayer2.plRune) {
				case 1:
					playSound(FX_LIGHTNING);
					break;
				case 2:
					playSound(FX_FIRE);
					break;
				}
			}
			
			if (myPlayer2.doHitSound) {
				myPlayer2.doHitSound=false;
				
		        tx = getRandom(5);
		        switch (tx) {
		        case 1:
						if (myPlayer2.plClass==3)
							playSound(FX_FOUCH1);
						else
							playSound(FX_OUCH1);
		        	break;
		        case 3:
						if (myPlayer2.plClass==3)
							playSound(FX_FOUCH2);
						else
							playSound(FX_OUCH2);
		        	break;
					}
				
			}	

			if (myPlayer2.doAbouttoDieSound) {
				myPlayer2.doAbouttoDieSound=false;
				
		        switch (myPlayer2.plClass) {
		        case 0:
						playSound(FX_ELFTODIE);
		        	break;
		        case 1:
						playSound(FX_WARRIORTODIE);
		        	break;
		        case 2:
						playSound(FX_WIZARDTODIE);
		        	break;
		        case 3:
						playSound(FX_VALKYRIETODIE);
		        	break;
					}
				
			}								
			
			if (myPlayer2.doTeleportSound) {
				myPlayer2.doTeleportSound=false;				
				playSound(FX_TELEPORT);
			}
			
			if (myPlayer2.doPickupSound) {
				myPlayer2.doPickupSound=false;				
				playSound(FX_PICKUP);
			}
			
			if (myPlayer2.doLevelUp) {
				myPlayer2.doLevelUp = false;
				fxAdd(myPlayer2.x, myPlayer2.y, 11, -1);
				fxAdd(myPlayer2.x, myPlayer2.y, 12, 0);
				playSound(FX_LEVELUP);
			}					
			
			if (myWorld.inDarkness) {
				removeFog(((myPlayer2.x+6) >> 4), ((myPlayer2.y+6) >> 4), 8);			
			} else {
				removeFog(((myPlayer2.x+6) >> 4), ((myPlayer2.y+6) >> 4), 8 << 1);
			}		
		}
		
		monsterUpdate();	
		bulletUpdate();
			
			if (myPlayer.hasLensSecret) {
				myWorld.showSecret();
				
				myWorld.isInSecret = true;
			}
		
		fxUpdate();	
		
		// The quest timer ticks once per real second, frozen in shop and quest screens.
		// secondPassed is consumed here.
		if (myWorld.currentQuest && !myWorld.inShop && !myWorld.inQuest && secondPassed) {
			myWorld.currentQuestSec--;
			// Wraps 1:00 to 0:59. The quest ends only when the seconds drop below 0 with minutes
			// already at 0.
			if (myWorld.currentQuestSec<0) {
				if (myWorld.currentQuestMin==0) {
					myWorld.currentQuest = false;
					fxAdd(myPlayer.x, myPlayer.y, 12, 3);
					playSound(FX_QUEST);
				} else {
					myWorld.currentQuestMin--;
					myWorld.currentQuestSec = 59;
				}				
			}
			
			secondPassed = false;
		}
		
		// lastPlayer marks the survivor; the camera reads it next frame.
		if (myPlayer.died && !myPlayer2.died) {
			myPlayer2.lastPlayer = true;
		}
		if (myPlayer2.died && !myPlayer.died) {
			myPlayer.lastPlayer = true;
		}
		
		// Fades move 16 alpha per frame, so a full fade from 255 to 0 takes 16 frames.
		if (shadeAlpha>shadeTarget) {
			shadeAlpha-=16;
			
			// On devices without a touch screen, the controls screen interrupts the fade-in until
			// the profile has shown it.
			if (shadeAlpha<180) {
				if (activePlayer.shownControls==false && isNoTouchScreen()) {
					paused = true;
					GameState = INCONTROLS;
				}
			}
			
			
			// Steps of 16 can overshoot, so the value is clamped to the target.
			if (shadeAlpha<=shadeTarget) {
				shadeAlpha = shadeTarget;				
			}
		} else if (shadeAlpha<shadeTarget || shadeTarget==255) {
			
			shadeAlpha+=16;
			// State changes happen only once the screen is fully faded to the target; a fade-out
			// asked for while the screen is still black from a fade-in is complete at once.
			if (shadeAlpha>=shadeTarget) {
			
				shadeAlpha = shadeTarget;
				
				switch(nextState) {
				case INUPGRADED:
					GameState = INUPGRADED;
					worldTicks = 0;					
					break;
				case 60:
					GameState = 60;
					menuSelected = 0;
					// The pending state falls back to 55, so a later fade completion leads to game
					// over.
					nextState = 55;
					break;
				case INITMAP:
					if (myWorld.nextLevel>=myWorld.maxDungeonLevel) {
						initAnimation(6);
					}
						
					if (GameState!=INANIMATION) {
						
						// A nextLevel of 0 keeps the current dungeon level.
						if (myWorld.nextLevel>0)
							myWorld.dungeonLevel = myWorld.nextLevel;
						
						setDigits(myWorld.dungeonLevel, digitsBoard);
						GameState = INITMAP;	
						initmapState = -1;
					}
					break;
				case INDIED:
					stopBackground();
					// Game over clears the saved game. The highscore is uploaded in single-player
					// only.
					activePlayer.resetSaveGame(getContext(), PROFILEID);
					
					if (!myWorld.isCoop)
						uploadHighscore(myPlayer.plScore);
					
					if (activePlayer.useMusic) {
						myGameOver.play(false);
						myGameOver.setVolume(0.7f);
					}
					GameState = INDIED;
					worldTicks = 0;
					break;
				case INPAUSE:
					stopBackground();
					GameState = INPAUSE;						
					break;
					
				}				
			}
		}
		
		renderScene();

		
	}

	public final void removeFog(int aX, int aY, int lighten) {
		int	i;
		int j;
		int cX, cY, cX2;
		int dx, dy, maxY, falloff, light;

		// The fog map is 64x64 with two cells per tile on each axis, so tile (aX, aY) starts at
		// cell (2*aX, 2*aY).
		cX = aX << 1;
		cY = aY << 1;
		cX2 = cX + 1;
		maxY = cY + 24;
		if (maxY > 64) maxY = 64;

		// Falloff rate; lighten must be positive. For example, lighten 2 gives falloff 16, so a
		// cell one row and one column out gets 256-16*2 = 224.
		falloff = 256 / (lighten << 3);
		// light up two fog columns per step, spreading left and right from the center
		for (i=0; i<24; i++) {
			dx = i*i;
			if ((cX >= 0) && (cX < 64)) {
				j = cY - 24;
				if (j < 0) j = 0;
				for (; j<=maxY; j++) {
					if ((j >= 0) && (j < 64)) {
						dy = (j < cY) ? cY-j : j-cY;
						light = 256-(falloff*((dy*dy)+dx));
						if (light > 255) light = 255;
						// Fog only ever brightens here; a dimmer value never overwrites a brighter
						// one.
						if (light > myWorld.fogMap[(j * 64) + cX]) {
							if ((myWorld.isEdge(cX >> 1,j >> 1)) || (myWorld.getTileRenderMap(cX >> 1,j >> 1) >= 48)) {
								myWorld.fogMap[(j * 64) + cX] = light;
							}
						}
					}
				}
			}
			// cX steps left and cX2 steps right each pass, so dx = i*i is the squared column
			// distance from the centre pair.
			cX--;

			if ((cX2 >= 0) && (cX2 < 64)) {
				j = cY - 24;
				if (j < 0) j = 0;
				for (; j <= maxY; j++) {
					if ((j >= 0) && (j < 64)) {
						dy = (j < cY) ? cY-j : j-cY;

						light = 256-(falloff*((dy*dy)+dx));
						if (light > 255) light = 255;
						if (light > myWorld.fogMap[(j * 64) + cX2]) {
							if ((myWorld.isEdge(cX2 >> 1,j >> 1)) || (myWorld.getTileRenderMap(cX2 >> 1,j >> 1) >= 48)) {
								myWorld.fogMap[(j * 64) + cX2] = light;
							}
						}
					}
				}
			}
			cX2++;
		}
	}

	@Override
	public Bundle saveState(Bundle map){
		map.putInt("GameState", GameState);

		map.putString("PROFILEID", PROFILEID);
		map.putBoolean("touchreleased", touchReleased);
		
		stopAllSounds();
		
		if (activePlayer != null) {
			// Same PROFILEID key that onRestoreInstanceState loads from.
			activePlayer.saveSettings(getContext(), PROFILEID);
		}
		
		return map;
	}

	public synchronized void onRestoreInstanceState(Bundle map) {
		super.onRestoreInstanceState(map);
		GameState = map.getInt("GameState");

		resetTouch();
		init();
		
		paused = false;

		if (activePlayer != null) {
			activePlayer.loadSettings(getContext(), PROFILEID);
		}

		GameState = 44;

		if (GameState == 43) {
			initForcePauseMenu();
		} else {
			InitMenu();
		}
	}

	public final void onResume(){
		// before the menu (init, splash) the volumes are not yet the menu's or the game's
		if (GameState > 41) {
			playBackground();
		}
	}

	public final void onPause() {
		stopAllSounds();
	}

	public final void onStop() {
	}

	
	/**
	 * Only marks slots free; the objects stay in place so monsterAdd can reuse them.
	 */
	public static final void destroyMap() {
		int i;

		// clear existing effects
		for (i = fxList.length - 1; i >= 0; i--) {
			fxList[i].deleted = true;
		}
		

		// clear existing monsters
		for (i = monsterList.length - 1; i >= 0; i--) {
			monsterList[i].deleted = true;
		}
		
		// clear existing bullets
		for (i = bulletList.length - 1; i >= 0; i--) {
			bulletList[i].deleted = true;
		}

		Runtime.getRuntime().gc();
	}

	
	/**
	 * Takes the first deleted slot and returns null when all slots are live. Every slot must
	 * already hold an object.
	 */
	public static final Monster monsterAdd(int mType, int aX, int aY, int mSpriteSet, int mSubType) {
		int		i;

		i = 0;
		while ((i < monsterList.length) && (monsterList[i].deleted == false)){
			i++;
		}

		if (i < monsterList.length) {
			monsterList[i].init(mType, aX, aY, mSpriteSet, mSubType, myWorld);
			return monsterList[i];
		}

		return null;
	}

	public void monsterRemoveNearPlayer() {
		for (int i=0; i < monsterList.length; i++) {
			if (!monsterList[i].deleted) {
				// Bounds are strict, so a monster exactly 96 away is kept.
				if (monsterList[i].x > myPlayer.x - 96 &&
					monsterList[i].x < myPlayer.x + 96 &&
					monsterList[i].y > myPlayer.y - 96 &&
					monsterList[i].y < myPlayer.y + 96) {
					if (monsterList[i].myType == Monster.mSKULL ||
						monsterList[i].myType == Monster.mCYCLOP ||
						monsterList[i].myType == Monster.mFLAMEHEAD) {
						monsterList[i].deleted = true;
					}
				}
			}
		}
	}
	
	public boolean isMonsterAdded(int mType, int mSubType) {
		for (int i = 0; i < monsterList.length; i++) {
			if (!monsterList[i].deleted) {
				if (monsterList[i].myType == mType && monsterList[i].subType == mSubType) {
					return true;
				}
			}
		}
		return false;
	}


    /**
     * Per-frame pass over every monster slot. It runs live monsters, turns their event flags into
     * sounds, spawns and level changes, handles deaths, draws survivors, and then updates
     * room-clear, key and switch state.
     */
    public void monsterUpdate() {
        boolean monsterSwitchAllActive = true;

        int aliveCounter = 0;

        // Reset here, so a read during the pass sees 0 rather than last frame's count.
        myWorld.curMonstersLive = 0;

        for (int i = 0; i < monsterList.length; i++) {
            if (!monsterList[i].deleted) {
                // Only the simulation is frozen while paused. The death handling and drawing below
                // still run for every slot that is not deleted.
                if (!paused) {

                    if (monsterList[i].myType == Monster.mFLAME && monsterList[i].energy > 0) {
                        // Fog clearing uses tile coordinates (x >> 4) and a radius that depends on
                        // the type. Type 6 clears fog only while it has energy left.
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 4);
                    }


                    if (monsterList[i].myType == Monster.mORB) {
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 1);
                    }

                    if (monsterList[i].myType == Monster.mALTAR) { // loot spawner
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 2);
                    }


                    if (monsterList[i].myType == Monster.mPICKUP) {
                        removeFog(monsterList[i].x >> 4, monsterList[i].y >> 4, 1);
                    }

                    monsterList[i].update(myWorld, myPlayer, myPlayer2, lowDisplayW);

                    // monsters can make sounds or request powers

                    if (monsterList[i].doShoot) {
                        // Each event flag is cleared as soon as it is read, so a flag raised once
                        // is acted on once.
                        monsterList[i].doShoot = false;

                        switch (monsterList[i].myType) {
                            case Monster.mSKULL:
                                if (monsterList[i].subType == 3) {
                                    playSound(FX_BAT);
                                } else {
                                    // Only the first ghoul shot plays a sound while this is 0.
                                    // This method sets it to 1 and never clears it.
                                    if (ghoulShootDone == 0) {
                                        if (monsterList[i].subType == 5)
                                            playSound(FX_GHOULSHOOT2);

                                        else {
                                            playSound(FX_GHOULSHOOT);
                                        }
                                        ghoulShootDone = 1;
                                    }

                                }
                                break;

                            case Monster.mITEM: //loot
                                if (monsterList[i].subType == 0) {

                                    playSound(FX_POTION);
                                }
                                break;

                            case Monster.mDOOR: // unlock character
                                // The unlock effect runs for every subtype, while only subtypes 0
                                // to 3 have a sound.
                                fxAdd(0, 0, 5, 10);

                                switch (monsterList[i].subType) {
                                    case 0:
                                        playSound(FX_ELFSECRET);
                                        break;
                                    case 1:
                                        playSound(FX_WARRIORSECRET);
                                        break;
                                    case 2:
                                        playSound(FX_WIZARDSECRET);
                                        break;
                                    case 3:
                                        playSound(FX_VALSECRET);
                                        break;
                                }


                                break;


                            case Monster.mEXIT: // next level thingie
                                // A shadeTarget of 255 means a fade is already under way. This
                                // guard keeps an exit that stays touched from re-running the level
                                // change on later frames.
                                if (shadeTarget != 255) {
                                    nextState = INITMAP;

                                    if (monsterList[i].subType == -2) {
                                        myWorld.nextLevel = myWorld.dungeonLevel;

                                    } else {
                                        if (monsterList[i].subType == -1) {
                                            myWorld.nextLevel = -1;
                                            // Pixel positions become tiles through >> 4 (16-pixel
                                            // tiles), and the player lands one row below the exit.
                                            // For example, an exit at pixel (160, 96) is tile (10,
                                            // 6), so the player goes to (10, 7).
                                            myWorld.playerLastX = monsterList[i].x >> 4;
                                            myWorld.playerLastY = (monsterList[i].y >> 4) + 1;
                                            // where to place second player?
                                            if (myWorld.isSolid(myWorld.playerLastX + 1, myWorld.playerLastY + 1) == false) {
                                                myWorld.player2LastX = myWorld.playerLastX + 1;
                                                myWorld.player2LastY = myWorld.playerLastY + 1;
                                            } else {
                                                if (myWorld.isSolid(myWorld.playerLastX - 1, myWorld.playerLastY + 1) == false) {
                                                    myWorld.player2LastX = myWorld.playerLastX - 1;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                } else {
                                                    myWorld.player2LastX = myWorld.playerLastX;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                }
                                            }

                                        } else if (monsterList[i].subType == -3) {
                                            // Same placement as the -1 exit, but with its own
                                            // next-level code of -99.
                                            myWorld.nextLevel = -99;
                                            myWorld.playerLastX = monsterList[i].x >> 4;
                                            myWorld.playerLastY = (monsterList[i].y >> 4) + 1;
                                            // where to place second player?
                                            if (myWorld.isSolid(myWorld.playerLastX + 1, myWorld.playerLastY + 1) == false) {
                                                myWorld.player2LastX = myWorld.playerLastX + 1;
                                                myWorld.player2LastY = myWorld.playerLastY + 1;
                                            } else {
                                                if (myWorld.isSolid(myWorld.playerLastX - 1, myWorld.playerLastY + 1) == false) {
                                                    myWorld.player2LastX = myWorld.playerLastX - 1;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                } else {
                                                    myWorld.player2LastX = myWorld.playerLastX;
                                                    myWorld.player2LastY = myWorld.playerLastY + 1;
                                                }
                                            }
                                        } else {
                                            // A normal exit advances one level and leaves any shop
                                            // or quest.
                                            myWorld.nextLevel = myWorld.dungeonLevel + 1;
                                            myWorld.inShop = false;
                                            myWorld.inQuest = false;

                                            // Finishing the last dungeon level raises the skill
                                            // level and saves it at once. The achievement fires
                                            // only on the step that lands exactly on 5.
                                            if (myWorld.nextLevel >= myWorld.maxDungeonLevel) {
                                                activePlayer.playerSkillLevel++;
                                                activePlayer.saveSettings(getContext(), PROFILEID);
                                                if (activePlayer.playerSkillLevel == 5) {
                                                    unlockAchievement(PlayerProfile.A_MAXDUNGEON);
                                                }

                                                if (activePlayer.playerSkillLevel < 6 && activePlayer.playerSkillLevel > 1) {
                                                    nextState = INUPGRADED;
                                                }
                                            }

                                            // This check comes after the skill-level check, so in
                                            // the demo state 60 overrides the state 59 set above.
                                            if (myWorld.nextLevel > 5 && activePlayer.playerSkillLevel > 1 && isDemo) {
                                                // demo, you can not continue...

                                                nextState = 60;
                                            }

                                        }
                                    }
                                }
                                // Always set, so the first exit touched during a fade is the only
                                // one that counts.
                                shadeTarget = 255;
                                break;

                            case Monster.mCYCLOP:
                                if (monsterList[i].subType == 3) {
                                    playSound(FX_PICKUP);
                                    monsterAdd(Monster.mSKULL, monsterList[i].x + getRandom(8) - 4, monsterList[i].y + getRandom(12) - 6, 10, 101);

                                } else if (monsterList[i].subType == 2) {
                                    playSound(FX_FIRE);
                                } else {
                                    playSound(FX_EXPLODEBIG);
                                }
                                break;

                            case Monster.mWALLSPIKE:

                                playSound(FX_EXPLODE);
                                bulletAdd(Bullets.OWNER_ANYONE, Bullets.bTRIGGER, monsterList[i].x - 4, monsterList[i].y, 0, 0, 0);
                                break;

                            case Monster.mAVATAR:// npc
                                myWorld.inAvatar = true;

                                // A negative speech value ends the conversation. Anything else is
                                // the next line to show.
                                if (monsterList[i].getSpeech() < 0) {

                                    myWorld.inAvatar = false;

                                    if (monsterList[i].subType == 3) {
                                        myWorld.nextLevel = myWorld.dungeonLevel;
                                        // Setting maxSpawnLeft to -99 keeps the room-clear check
                                        // below, which looks for 0, from firing on the reloaded
                                        // level.
                                        myWorld.maxSpawnLeft = -99;
                                        shadeTarget = 255;
                                        nextState = INITMAP;// back to level

                                    }

                                } else {
                                    myWorld.inAvatarText = monsterList[i].getSpeech();
                                    playSound(FX_CHAT);
                                }
                                // Held input is cleared after every line of speech, so a press
                                // held from before cannot walk the player off or skip the next
                                // line.
                                myPlayer.leftPressed = false;
                                myPlayer.rightPressed = false;
                                myPlayer.upPressed = false;
                                myPlayer.downPressed = false;
                                myPlayer.actionPressed = false;
                                myPlayer.stickOffsetX = 0;
                                myPlayer.stickOffsetY = 0;

                                if (myWorld.isCoop) {
                                    myPlayer2.leftPressed = false;
                                    myPlayer2.rightPressed = false;
                                    myPlayer2.upPressed = false;
                                    myPlayer2.downPressed = false;
                                    myPlayer2.actionPressed = false;
                                    myPlayer2.stickOffsetX = 0;
                                    myPlayer2.stickOffsetY = 0;

                                    // The shopkeeper in state 2 puts loot next to room 2. This
                                    // happens only inside the co-op branch.
                                    if (myWorld.inShop) {
                                        if (monsterList[i].aiState == 2) {
                                            monsterAdd(Monster.mITEM, (roomList[2].x + 5), roomList[2].y, 7, myWorld.shopID);
                                        }
                                    }
                                }

                                break;


                            case Monster.mROCKO:
                                playSound(FX_EXPLODEBIG);

                                // tx and ty are shared static scratch fields. They are overwritten
                                // again by the drawing code for later slots in this same pass.
                                tx = monsterList[i].x >> 4;
                                ty = (monsterList[i].y >> 4) + 1;

                                // Each blast moves the three tiles starting at (tx, ty) one stage
                                // on: below 56 becomes 56-58, 56 becomes 59-61, 59 becomes 64-66,
                                // and 64 becomes 67-69. A tile at 67 or above, or at a value
                                // between stages, is left alone.
                                if (myWorld.getTileRenderMap(tx, ty) < 56) {
                                    // spawn an aoe attack @ our map
                                    myWorld.putRendermap(tx, ty, 56);
                                    myWorld.putRendermap(tx + 1, ty, 57);
                                    myWorld.putRendermap(tx + 2, ty, 58);
                                } else {
                                    if (myWorld.getTileRenderMap(tx, ty) == 56) {
                                        // 2nd ring
                                        myWorld.putRendermap(tx, ty, 59);
                                        myWorld.putRendermap(tx + 1, ty, 60);
                                        myWorld.putRendermap(tx + 2, ty, 61);


                                    } else {
                                        if (myWorld.getTileRenderMap(tx, ty) == 59) {
                                            // 3rd
                                            myWorld.putRendermap(tx, ty, 64);
                                            myWorld.putRendermap(tx + 1, ty, 65);
                                            myWorld.putRendermap(tx + 2, ty, 66);
                                        } else {
                                            if (myWorld.getTileRenderMap(tx, ty) == 64) {
                                                myWorld.putRendermap(tx, ty, 67);
                                                myWorld.putRendermap(tx + 1, ty, 68);
                                                myWorld.putRendermap(tx + 2, ty, 69);
                                            }
                                        }
                                    }
                                }
                                break;

                            case Monster.mFLAMERTURRET:
                                playSound(FX_FIRE);
                                break;
                        }
                    }

                    if (monsterList[i].doFallSound) {
                        monsterList[i].doFallSound = false;
                        // No braces here: the else-if belongs to the inner subtype test, so both
                        // cases need type 11.
                        if (monsterList[i].myType == Monster.mAVATAR) // NPC
                            if (monsterList[i].subType == 102) {
                                playSound(FX_STATUE);
                            } else if (monsterList[i].subType == 101) {
                                unlockAchievement(PlayerProfile.A_DRINKFROMWELL);
                            }
                    }

                    if (monsterList[i].doHitSound) {
                        monsterList[i].doHitSound = false;

                        if (monsterList[i].myType == Monster.mALTAR) { // lootspawner
                            playSound(FX_PICKUP2);
                        }
                        if (monsterList[i].myType == Monster.mMEETBOY) {
                            monsterAdd(Monster.mMEETBOYTINY, monsterList[i].x + getRandom(12) - 4, monsterList[i].y + getRandom(6) - 3, 8, 0);
                            monsterAdd(Monster.mMEETBOYTINY, monsterList[i].x + getRandom(12) - 4, monsterList[i].y + getRandom(6) - 3, 8, 0);

                        }
                    }

                    if (monsterList[i].doMoveSound) {
                        monsterList[i].doMoveSound = false;
                        // Type 11 with aiState 311 or 314 plays both the spawn sound and the
                        // explosion.
                        if (monsterList[i].myType == Monster.mSKULL || monsterList[i].myType == Monster.mAVATAR) {
                            playSound(FX_SPAWN);
                        }
                        if (monsterList[i].myType == Monster.mSWITCH) // switch
                            playSound(FX_SWITCH);

                        if (monsterList[i].myType == Monster.mAVATAR)
                            if (monsterList[i].aiState == 311 || monsterList[i].aiState == 314) {
                                playSound(FX_EXPLODE);
                                unlockAchievement(PlayerProfile.A_ACTIVATESTATUE);
                            }
                    }

                    if (monsterList[i].doExplodeSound) {
                        monsterList[i].doExplodeSound = false;
                        playSound(FX_EXPLODEBIG);
                    }
                }


                // do we need to add death events?
                if (monsterList[i].died) {
                    // Marking the slot deleted first means its death events run exactly once;
                    // later passes skip it.
                    monsterList[i].deleted = true;

                    if (monsterList[i].myType == Monster.mPICKUP) {
                        fxAdd(myPlayer.x, myPlayer.y - 18, 31, monsterList[i].subType);
                        playSound(FX_PICKUP3);

                        // add in permacount
                        if (monsterList[i].subType > 0 && monsterList[i].subType < 7) {

                            // permaCount and startXPLevel are indexed directly by subType, so they
                            // must be large enough for every subtype spawned here.
                            activePlayer.permaCount[monsterList[i].subType]++;

                            if (activePlayer.permaCount[monsterList[i].subType] >= 6) {
                                myWorld.permaUpgrade = true;
                                activePlayer.permaCount[monsterList[i].subType] = 0;
                                activePlayer.startXPLevel[monsterList[i].subType]++;
                            }

                            activePlayer.saveSettings(getContext(), PROFILEID);
                        } else if (monsterList[i].subType > 6) {
                            activePlayer.permaCount[monsterList[i].subType]++;
                            myWorld.permaUpgrade = true;
                            myWorld.permaItemINDX = monsterList[i].subType;
                            activePlayer.saveSettings(getContext(), PROFILEID);
                        }

                    }

                    if (monsterList[i].myType == Monster.mITEM) {

                        // sound and animation..
                        if (myWorld.inSpecialDungeon > 0 && monsterList[i].subType >= 5) {
                            fxAdd(myPlayer.x, myPlayer.y - 18, 29, monsterList[i].subType);
                            playSound(FX_PICKUP3);
                        } else {
                            if (myWorld.inShop) {
                                fxAdd(myPlayer.x, myPlayer.y - 18, 29, myWorld.shopID);
                                playSound(FX_PICKUP3);
                            } else {
                                if (monsterList[i].subType == 4) {
                                    playSound(FX_COIN);

                                } else {
                                    playSound(FX_PICKUP2);
                                }
                            }
                        }

                        if (monsterList[i].subType == 8) {
                            unlockAchievement(PlayerProfile.A_BECOMEINVISIBLE);
                        }
                        if (monsterList[i].subType == 16) {
                            unlockAchievement(PlayerProfile.A_GETTHELENS);
                        }

                        // use potion in a shop for achievement
                        if (monsterList[i].subType == 15) {
                            if (myWorld.inShop)
                                unlockAchievement(PlayerProfile.A_BUYTITANIUM);
                        }

                        // check for loot quests
                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 1) { // loot and item
                                if (myWorld.currentQuestItem == monsterList[i].subType) {// item looted
                                    myPlayer.plKillcount++;
                                    if (myWorld.inShop) {
                                        // In a shop, loot subtypes 1 and 2 count ten toward a loot
                                        // quest: the 1 above plus 9.
                                        if (monsterList[i].subType == 1 || monsterList[i].subType == 2) {
                                            myPlayer.plKillcount += 9;
                                        }
                                    }

                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }
                        // loot picked up and in shop -- time to close the shop
                        if (myWorld.inShop) {
                            // Both the live map and the second shop screen are marked closed, so
                            // the shop stays closed whichever copy is shown next.
                            myWorld.shopClosed = true;
                            copyWorld.shopClosed = true;
                        } else {
                            // special dungeon: launch messenger fx
                            if (myWorld.inSpecialDungeon > 0) {
                                // Subtype 11 and subtypes up to 4 get no messenger effect.
                                if (monsterList[i].subType != 11 && monsterList[i].subType > 4) {
                                    fxAdd(0, 0, 5, -monsterList[i].subType);
                                }
                            }

                        }

                    }

                    if (monsterList[i].myType == Monster.mSKULL) {

                        if (monsterList[i].subType == 2 && monsterList[i].energy == 999) {
                            playSound(FX_GHOST);
                        } else {
                            playSound(FX_EXPLODE);
                        }

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // different monster types depending on quest;))
                                if (myWorld.currentQuestItem + 1 == monsterList[i].subType && monsterList[i].energy == 0) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;
                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);

                        int m;
                        m = 4;
                        // Pre-decrement with >= 0 runs the body 4 times, for m = 3, 2, 1 and 0.
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }

                        // Only decremented while positive. Reaching exactly 0 triggers the key
                        // spawn after the loop.
                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;

                        }

                        // The achievement check only passes while the total is between 5001 and
                        // 5009.
                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(PlayerProfile.A_SLAYMONSTERS);
                        }

                    }


                    if (monsterList[i].myType == Monster.mAVATAR) {
                        // player killed blocker -- and we need an xmark spawned

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 2) { // kill blockers
                                myPlayer.plKillcount++;
                                myPlayer.plKillcountShake = 12;
                                if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                    questDone();
                            }
                        }

                        if (monsterList[i].aiState == 202) {
                            unlockAchievement(PlayerProfile.A_SAVELOSTSOUL);
                        }

                        // The drop position is passed in tiles: pixels nudged by 2, then shifted
                        // right by 4.
                        monsterAdd(Monster.mITEM, ((monsterList[i].x + 2) >> 4), ((monsterList[i].y + 2) >> 4), 7, 0);
                    }


                    if (monsterList[i].myType == Monster.mCYCLOP) {

                        playSound(FX_EXPLODEBIG);

                        myPlayer.plCyclopEyes++;

                        if (monsterList[i].subType == 2) {
                            unlockAchievement(PlayerProfile.A_KILLMINOTAUR);
                        } else {
                            unlockAchievement(PlayerProfile.A_KILLACYCLOPS);
                        }


                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // different monster types depending on quest;))

                                // eyes are kill quest - non blue guys score
                                if (myWorld.currentQuestItem == 15 && monsterList[i].subType != 2) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        // boss kill always spawn monster
                        int m, b;

                        m = 8;
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }

                        // These three spawns get the negated player target ID, while the eight
                        // above get it unchanged.
                        m = 3;
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, -monsterList[i].playerTargetID);
                        }

                        b = 4;
                        // Pre-decrement with > 0 runs 3 times, for b = 3, 2 and 1, unlike the >= 0
                        // loops that run 4.
                        while (--b > 0) {
                            bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);
                        }

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(PlayerProfile.A_SLAYMONSTERS);
                        }

                    }


                    if (monsterList[i].myType == Monster.mROCKO) {

                        playSound(FX_EXPLODEBIG);

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 0) { // kills
                                // Any death of this boss type counts when quest item 16 is active,
                                // whatever its subtype.
                                if (myWorld.currentQuestItem == 16) {// needed monster killed)
                                    myPlayer.plKillcount++;
                                    myPlayer.plKillcountShake = 12;

                                    if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                        questDone();
                                }

                            }
                        }


                        // boss kill always spawn monster
                        int m, b;

                        m = 8;
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                            fxAdd(monsterList[i].x + getRandom(24), monsterList[i].y + getRandom(24), 20, 0);
                        }

                        m = 3;
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, -monsterList[i].playerTargetID);
                        }

                        // The drop is placed at the tile under the boss, offset 12 pixels into it.
                        monsterAdd(Monster.mITEM, (monsterList[i].x + 12) >> 4, (monsterList[i].y + 12) >> 4, 7, 0);

                        b = 4;
                        while (--b > 0) {
                            bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);
                        }

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(PlayerProfile.A_SLAYMONSTERS);
                        }

                    }


                    if (monsterList[i].myType == Monster.mFLAMEHEAD) {

                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;
                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(PlayerProfile.A_SLAYMONSTERS);
                        }

                    }


                    if (monsterList[i].myType == Monster.mALTAR) {

                        playSound(FX_EXPLODEBIG);

                        if (myWorld.currentQuest) {
                            if (myWorld.currentQuestType == 3) { // loot spawner
                                myPlayer.plKillcount++;
                                myPlayer.plKillcountShake = 12;
                                if (myPlayer.plKillcount >= myWorld.currentQuestAmount)
                                    questDone();
                            }
                        }

                    }


                    if (monsterList[i].myType == Monster.mMEETSPAWN) {

                        playSound(FX_EXPLODEBIG);

                        int s = 3;
                        while (--s >= 0) {
                            // Runs 3 times and places each spawn at the tile 4 pixels into the
                            // dying monster.
                            monsterAdd(Monster.mSKULL, (monsterList[i].x + 4) >> 4, (monsterList[i].y + 4) >> 4, 8, 7);
                        }

                    }


                    if (monsterList[i].myType == Monster.mMEETBOY) {

                        playSound(FX_EXPLODE);

                        bulletAdd(Bullets.OWNER_MONSTER, Bullets.bCOIN, monsterList[i].x + getRandom(16) - 4, monsterList[i].y + getRandom(4), 0, 0, 0);

                        // monsters
                        int m;
                        m = 4;
                        while (--m >= 0) {
                            monsterAdd(Monster.mORB, monsterList[i].x, monsterList[i].y, 1, monsterList[i].playerTargetID);
                        }


                        if (myWorld.maxSpawnBeforeKey > 0) {
                            myWorld.maxSpawnBeforeKey--;

                        }

                        if (myPlayer.plTotalSlayed > 5000 && myPlayer.plTotalSlayed < 5010) {
                            unlockAchievement(PlayerProfile.A_SLAYMONSTERS);
                        }

                    }


                    if (monsterList[i].myType == Monster.mMEETBOYTINY) {
                        playSound(FX_BAT);
                    }


                } else {
                    // still alive: check switches, count enemies and draw

                    if (monsterList[i].myType == Monster.mSWITCH)
                        if (monsterList[i].aiState == 0) {
                            monsterSwitchAllActive = false;
                        }

                    // count remaining enemies
                    if (monsterList[i].myType == Monster.mROCKO || monsterList[i].myType == Monster.mCYCLOP || monsterList[i].myType == Monster.mSKULL || monsterList[i].myType == Monster.mFLAMEHEAD) {
                        aliveCounter++;
                    }


                    if (monsterList[i].visible) {
                        tx = (monsterList[i].x - myWorld.worldOffsetX);
                        ty = (monsterList[i].y - myWorld.worldOffsetY);

                        // Culling keeps a sprite that is partly on screen, down to w or h pixels
                        // off the left or top edge. For example, with w = 16, tx = -15 is drawn
                        // and tx = -16 is not. The bottom test is inclusive, the right one is not.
                        if (tx >= -monsterList[i].w && ty >= -monsterList[i].h && tx < lowDisplayW && ty <= lowDisplayH) {
                            // dest and src are reused for every sprite in the pass.
                            dest.set(tx, ty, tx + monsterList[i].w, ty + monsterList[i].h);
                            src.set(monsterList[i].xOffset, monsterList[i].yOffset, monsterList[i].xOffset + monsterList[i].w, monsterList[i].yOffset + monsterList[i].h);
                            addSprite(dest, src, monsterList[i].SpriteSet, monsterList[i].alpha, 0);
                        }
                    }

                }
            }
        }

        // curMonstersLive was zeroed at the start and is only given its real value here, after the
        // whole pass.
        myWorld.curMonstersLive = aliveCounter;


        // automatically do dungeon events
        // kill all monster in CURRENT room
        if (myWorld.inQuest == false && myWorld.inShop == false) {
            // A spent spawn budget with no counted enemies left marks the room cleared once by
            // moving 0 to -1. Shops and quests never do this.
            if (aliveCounter == 0 && myWorld.maxSpawnLeft == 0) {
                myWorld.maxSpawnLeft = -1;
            }
        }


        if (myWorld.inQuest == false && myWorld.inShop == false) {
            if (myWorld.maxSpawnBeforeKey == 0) {
                // Set to -1 before granting the key, so the key is given only once and later
                // decrements (which need > 0) cannot restart the countdown.
                myWorld.maxSpawnBeforeKey = -1;

                // key spawn
                fxAdd(0, 0, 5, 2);
                fxAdd(myPlayer.x, myPlayer.y - 18, 29, 11);
                playSound(FX_SHINE);
                // The key also unlocks the doors for the current map.
                myPlayer.addKey(myWorld);
                myWorld.lockedDoors = false;
            }
        }

        // This is also true when no switches exist at all. This method only ever sets triggersSet,
        // never clears it.
        if (monsterSwitchAllActive)
            myWorld.triggersSet = true;

    }




/**
 * Takes the first free sprite slot. When all 512 are in use the sprite is silently dropped for
 * this frame.
 */
public void addSprite(Rect mDest, Rect mSrc, int idx, int alpha, int mrotate){
	int i=0;
	while(i<spriteList.length) {
		if (spriteList[i].deleted) break;
		i++;
	}
	if (i<spriteList.length) {		spriteList[i].reinit(idx, mDest, mSrc, alpha, mrotate);	    }
}

/**
 * Each pass draws every queued sprite whose bottom equals vl, in array order, and records the
 * smallest other bottom as the next level. Bottoms 40, 20, 40 give a pass at 0 that draws nothing,
 * then 20, then both 40s. Drawn sprites are marked deleted, so the queue is empty afterwards.
 */
public void spriteRender(Canvas theCanvas){

	// draw queued sprites line by line, ordered by their bottom edge
int vl=0;
int lastLevel=0;

	// The bound is tested on the level just drawn, so drawing stops once a level at or past
	// lowDisplayH+64 is done. Sprites lower than that stay queued.
	while (vl<lowDisplayH+64){

		vl=lastLevel;
		lastLevel=-99;
		for (int v=0; v<spriteList.length;v++) {
			if (!spriteList[v].deleted){
			ty=spriteList[v].dest.bottom;
			if (ty==vl) {
				if (spriteList[v].rotation!=0){
					// The pivot is dest's top-left plus half the source size. The save/restore
					// pair keeps the rotation from leaking into later draws.
					myMatrix.setRotate(spriteList[v].rotation, spriteList[v].dest.left+(spriteList[v].src.width()>>1), spriteList[v].dest.top+(spriteList[v].src.height()>>1));
				    theCanvas.save();
				    theCanvas.concat(myMatrix);
				}
				myPaint.setAlpha(spriteList[v].spriteAlpha);
				theCanvas.drawBitmap(sprites[spriteList[v].spriteIDX], spriteList[v].src, spriteList[v].dest, myPaint);
				myPaint.setAlpha(255);

				if (spriteList[v].rotation!=0) {
				 	theCanvas.restore();
				}

				spriteList[v].doDeleted();
				} else {
					// The minimum can fall below vl, so sprites with negative bottoms are still
					// reached on a later pass.
					if (ty <lastLevel || lastLevel==-99) lastLevel = ty;
				}
			}
		}

		// With nothing left, vl only steps by one per pass until it reaches the bound.
		if (lastLevel==-99) lastLevel=vl+1;
	}
	}








/**
 * Takes the first free effect slot. When all 128 are busy the effect is dropped.
 */
public static void fxAdd(int ax, int ay, int aType, int aSubType) {

	int i = 0;

	while (i < fxList.length) {
		if (fxList[i].deleted)
			break;
		i++;
	}

	if (i < fxList.length) {
		fxList[i].init(ax, ay, aType, aSubType);
	}
}


/**
 * Paused only skips movement and per-type actions. The died and deleted handling and the
 * select-screen markers still run every call.
 */
public void fxUpdate() {
	for (int i = 0; i < fxList.length; i++)
        if (!fxList[i].deleted) {

            if (!paused){

                fxList[i].update(myWorld);
			if (fxList[i].fType==11 && fxList[i].aiState==100) {
				// Shifting by 4 turns pixel coordinates into 16-pixel tile coordinates.
				removeFog(fxList[i].x>>4,fxList[i].y>>4,2);
			}

			if (fxList[i].fType==5 && fxList[i].aiCountDown==1) {
				if (fxList[i].SubType!=14) {
				    playSound(FX_ACHIEVE);
                }
				// Clearing the countdown makes the sound play only once. SubType 14 stays silent.
				fxList[i].aiCountDown=0;
			}

			if (fxList[i].fType==16){
    			tx=fxList[i].x - myWorld.worldOffsetX;
				ty=fxList[i].y - myWorld.worldOffsetY;
				dest.set(tx, ty, tx+12, ty+12);
				src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
				// This is queued through addSprite, so it is depth-sorted with bullets instead of
				// drawn here.
				addSprite(dest, src, fxList[i].spriteSet, fxList[i].alpha, 0);
			}
            }

			if (fxList[i].died) {
				if (fxList[i].fType == 11 && fxList[i].aiState == 0) {
					fxAdd(fxList[i].x, fxList[i].y, 11, -2);
					// Spawns one effect at SubType -2 plus 14 more at offsets 13 down to 0. The
					// dying slot is still busy during these adds, so they never land in it.
					for (int f = 14; --f >= 0;) {
						fxAdd(fxList[i].x + f, fxList[i].y, 11, f);
					}
				}
				fxList[i].deleted = true;
			} else {

// The character-select markers follow charSelectX1 and charSelectX2. Marker 5 is removed once
// GameState leaves 53.
if (fxList[i].fType==14 && fxList[i].SubType>4) {
    if (fxList[i].SubType==5){
        if (myWorld.isCoop){
            fxList[i].x=myWorld.charSelectX1-2;
        } else {
            fxList[i].x=myWorld.charSelectX1;
        }
        if (GameState!=INCHARSELECT)fxList[i].died=true;
    } else {
        fxList[i].x=myWorld.charSelectX2+2;
    }

}

			}
		}

}





/**
 * Only effects whose renderPass matches the argument are drawn. myPaint's alpha is changed per
 * effect and reset to 255 at the end.
 */
public void fxRender(Canvas theCanvas, int renderPass) {

int messageShown=0;

	for (int i = 0; i < fxList.length; i++)
		if (!fxList[i].deleted) {

			if (fxList[i].renderPass == renderPass) {
				if (fxList[i].visible) {

					tx=fxList[i].x - myWorld.worldOffsetX;
					ty=fxList[i].y - myWorld.worldOffsetY;
// Type 18 is positioned in screen space, so the world offset is not subtracted.
if (fxList[i].fType==18){
	tx=fxList[i].x;
	ty=fxList[i].y;
}
else if (fxList[i].fType==29 || fxList[i].fType==31){
	// Puts types 29 and 31 at W/2-24, y 12.
	tx=lowDisplayW>>1;
	ty=32;
	tx-=24;
	ty-=20;
}

                    myPaint.setAlpha(fxList[i].alpha);

                    if (fxList[i].fType==5) { //Achievement
                        // Only the first active achievement in array order is shown per frame.
                        // Later ones get their aiState and alpha zeroed.
                        if (messageShown==0) {
                            tx=(lowDisplayW>>1) - 64;
                            ty=lowDisplayH-55;
                            dest.set(tx, ty, tx+128, ty+24);
                            src.set(0, 31, 128, 55);
                            theCanvas.drawBitmap(sprites[1], src, dest, myPaint);
                            tx+=4;
                            ty+=4;
                            dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                            src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                            theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
                            if (fxList[i].SubType<0) {
                                ty+=6;
                                // A negative SubType carries an item id, which is drawn as its
                                // name.
                                renderItemName(-fxList[i].SubType, tx,ty, 0,0);
                            }
                            messageShown=1;
                        } else {
                            // only one message is shown at a time
                            fxList[i].aiState=0;
                            fxList[i].alpha=0;
                        }
                    } else if (fxList[i].fType==12) {


                    if (fxList[i].SubType!=0 ) {
                        tx=(lowDisplayW>>1) - 64;
                        ty=lowDisplayH-55;
                        dest.set(tx, ty, tx+128, ty+24);
                        src.set(0, 31, 128, 55);
                        bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);

                        tx= (lowDisplayW >>1) - (fxList[i].w>>1);
                        ty=lowDisplayH-48;

                    } else {
                        tx= (lowDisplayW >>1) - (fxList[i].w>>1);
                        ty=24;
                    }
                    dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                    src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

                } else if (fxList[i].fType==19){
				//draw a 3x3 block of the same tile

				src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+16, fxList[i].aOffset+16);


                // Draws the 16x16 tile nine times into a 48x48 block. There is no on-screen check
                // for this type or for type 32.
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);


				ty+=16;
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);



				ty+=16;
                dest.set(tx, ty, tx+16,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+16, ty, tx+32,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				dest.set(tx+32, ty, tx+48,ty+16);
                theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

                } else if (fxList[i].fType==32){
                    dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                    src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
                } else {
                	// Anything starting more than 24 pixels off the top or left edge, or at or
                	// past the right or bottom edge, is skipped.
                	if (ty>=-24 && ty<lowDisplayH && tx>-24 && tx<lowDisplayW) {



                        if (fxList[i].rotation!=0){
                            myMatrix.setRotate(fxList[i].rotation, tx+(fxList[i].w>>1), ty+(fxList[i].h>>1));
                            theCanvas.save();
                            theCanvas.concat(myMatrix);
                        }


                        dest.set(tx, ty, tx+fxList[i].w, ty+fxList[i].h);
                        src.set(fxList[i].animFrame, fxList[i].aOffset, fxList[i].animFrame+fxList[i].w, fxList[i].aOffset+fxList[i].h);
                        theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);

				if (fxList[i].rotation!=0) {
				 	theCanvas.restore();
				}

					if (fxList[i].fType==14 && fxList[i].SubType>4) { //players waiting
					if (fxList[i].SubType==5 && menuReadyPlayer1) {
					    // A 19x5 "ready" tag sits just above the marker.
					    dest.set(tx-5, ty-6, tx+14, ty-1);
					    src.set(287, 140, 306, 145);
					    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
					} else if (fxList[i].SubType==6 && menuReadyPlayer2) {
					    dest.set(tx-5, ty-6, tx+14, ty-1);
					    src.set(287, 140, 306, 145);
					    theCanvas.drawBitmap(sprites[fxList[i].spriteSet], src, dest, myPaint);
					}
					}

                    if (fxList[i].fType==29 && fxList[i].SubType>0) {
        					tx= (lowDisplayW >>1) -6;
        					ty=26;
                            dest.set(tx, ty, tx+12, ty+12);
                            // The icon is picked from row 0 of sprites[7] in 12-pixel steps.
                            // SubType 3 reads x 36 to 48.
                            src.set(fxList[i].SubType * 12, 0, (fxList[i].SubType * 12)+12, 12);
                            theCanvas.drawBitmap(sprites[7], src, dest, myPaint);
                    } else if (fxList[i].fType==31){

        					tx= (lowDisplayW >>1) -6;
        					ty=26;
                            dest.set(tx, ty, tx+12, ty+12);
                            if (fxList[i].SubType<7) {
                                // Icons come from row 12 starting at x 72. SubType 2 reads x 96 to
                                // 108, the same layout renderSpecialItem uses.
                                src.set((fxList[i].SubType * 12)+72, 12, ((fxList[i].SubType * 12)+72)+12, 24);
                            } else {
                                src.set((fxList[i].SubType - 7) * 12, 24, ((fxList[i].SubType - 7) * 12)+12, 36);
                            }
                            theCanvas.drawBitmap(sprites[7], src, dest, myPaint);
                    }


					}//on screen


				}



				}
			}//render pass
		}

	myPaint.setAlpha(255);
}







public static void bulletAdd(int bOwner, int bType, int ax, int ay, int aSubType, int targetX, int targetY) {
	int i = 0;
	while (i < bulletList.length) {
		if (bulletList[i].deleted)
			break;
		i++;
	}
	// The search covers all 512 slots, but only an index below 128 is used. If none of the first
	// 128 is free, the bullet is dropped.
	if (i < 128) {
		bulletList[i].init(bOwner, ax, ay, bType, aSubType, targetX, targetY);
	}
}

public void bulletUpdate() {
	// Counts are rebuilt every call and only include live bullets that are visible and near the
	// screen.
	myPlayer.liveAmmoCount=0;
	myPlayer2.liveAmmoCount=0;

	for (int i = 0; i < bulletList.length; i++)
		if (!bulletList[i].deleted) {
            if (!paused) {
        		bulletList[i].update(myPlayer, myPlayer2, myWorld);
        		// The scan does not stop after a hit, so one bullet can hit several monsters in
        		// one update.
        		for (int m = 0; m < monsterList.length; m++) {
        			if (!monsterList[m].deleted) {
        				if (!monsterList[m].died) {
        					if (bulletList[i].collidesWith( monsterList[m])) {
        					    // Owner 0 is credited to myPlayer. Any other owner goes to
        					    // myPlayer2.
        					    if (bulletList[i].bOwner==Bullets.OWNER_PLAYER){
                  		           if (monsterList[m].hit(bulletList[i], myPlayer)) {
                  		               bulletList[i].died = true;
                                      playSound(FX_HIT);
                  		           }
              				    } else {
                  		           if (monsterList[m].hit(bulletList[i], myPlayer2)) {
                  		               bulletList[i].died = true;
                                      playSound(FX_HIT);
                  		}
              			}
              		}
              	}
              }
              }
            }
			if (bulletList[i].died) {
				bulletList[i].deleted = true;
				if (bulletList[i].aiState==999)
                    fxAdd(bulletList[i].x, bulletList[i].y, 9, 0);
				if (bulletList[i].aiState== 800){
				    if (bulletList[i].myType==Bullets.bCOIN) {
				        playSound(FX_COIN);
				    }
				}
			} else {
				if (bulletList[i].visible) {
					if (bulletList[i].myType==Bullets.bWIZARD || bulletList[i].myType==Bullets.bFLAME || bulletList[i].myType==Bullets.bLIGHTNING) {
						removeFog(bulletList[i].x>>4,bulletList[i].y>>4,1);
                        }

				    tx=bulletList[i].x - myWorld.worldOffsetX;
				    ty=bulletList[i].y - myWorld.worldOffsetY;
                    	// The left and top margin is 48 so partly visible bullets are still
                    	// queued.
                    	if (tx>-48 && ty>-48 && tx<lowDisplayW && ty<lowDisplayH) {
			                if (bulletList[i].bOwner==Bullets.OWNER_PLAYER) {
                                myPlayer.liveAmmoCount++;
                            }
			                if (bulletList[i].bOwner==Bullets.OWNER_PLAYER2) {
                                myPlayer2.liveAmmoCount++;
                            }

                            dest.set(tx, ty, tx+bulletList[i].w, ty+bulletList[i].h);
                            src.set(bulletList[i].xOffset, bulletList[i].yOffset, bulletList[i].xOffset + bulletList[i].w, bulletList[i].yOffset +bulletList[i].h);
                            addSprite(dest, src, bulletList[i].SpriteSet, bulletList[i].alpha, bulletList[i].rotation);
                    	}
					}
				}
		}
}



/**
 * Returns the drawn width plus 4 for spacing; case 1 draws 11 and returns 15. An unknown class
 * draws nothing and returns 0.
 */
public final int renderClassName(int classdude, int mx,int my, boolean centered){
    int w=0;
	switch (classdude){
		case 1:
			w=11;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 0, 60+w, 5);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=15;
			break;
		case 2:
			w=27;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(72, 0, 72+w, 5);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=31;
			break;
		case 3:
			w=23;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 6, 60+w, 11);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=27;
			break;
		case 4:
			w=31;
			if (centered) mx-=(w>>1);
			dest.set(mx, my, mx+w, my+5);
			src.set(60, 12, 60+w, 17);
			bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			w=35;
			break;
	}
	return w;
}


/**
 * Draws the class icon over a 21x18 panel, then a count, a separator and the number 6, all in 3x5
 * glyphs, 4 pixels apart.
 */
public final void renderSpecialItem(int ax, int ay, int plclass){
	int digitY=0;
	                //draw background
	                dest.set(ax, ay, ax+21, ay+18);
	                src.set(86,49,107,67);
	                bufferCanvas.drawBitmap(sprites[9], src, dest, myPaint);

	                dest.set(ax+6, ay+4, ax+18, ay+16);
	                src.set((plclass * 12)+72, 12, ((plclass * 12)+72)+12, 24);
	                bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);

					digitY= ay+19;

					if (GameState==INPERMAUPGRADE) {
						tx2=6;
					                setDigits(tx2, digitsBoard);
					} else {
						setDigits(activePlayer.permaCount[plclass], digitsBoard);
					}

  					// digitsBoard[4] is drawn as the tens digit only when the count is above 9; state
  					// 61 draws the fixed 6 instead of the count.
  					// With ax 0 and a count of 12: tens at 0, ones at 4, separator at 8, then 6 at
  					// 12.
  					int   digitX = ax+8;
                    	if (GameState!=INPERMAUPGRADE && activePlayer.permaCount[plclass]>9) {
  							digitX-=8;
  							dest.set(digitX, digitY, digitX+3, digitY+5);
  							src.set(96+(digitsBoard[4]*3), 228, 96+(digitsBoard[4]*3)+3, 233);
  							bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
  							digitX+=4;
  						} else {
  							digitX-=4;
  						}

  						dest.set(digitX, digitY, digitX+3, digitY+5);
  						src.set(96+(digitsBoard[5]*3), 228, 96+(digitsBoard[5]*3)+3, 233);
  						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
  						digitX+=4;

                    dest.set(digitX, digitY, digitX+3, digitY+5);
                    src.set(53,141,56,146);
                    bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);

                            digitX+=4;


					// In GameState 61 the digits for 6 were already set above, so they are reused
					// here.
					if (GameState!=INPERMAUPGRADE) {
						tx2=6;
					    setDigits(tx2, digitsBoard);
					}


                        if (tx2>9) {
                                dest.set(digitX, digitY, digitX+3, digitY+5);
                                src.set(96+(digitsBoard[4]*3), 228, 96+(digitsBoard[4]*3)+3, 233);
                                bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
                                digitX+=4;
                        }

                             dest.set(digitX, digitY, digitX+3, digitY+5);
                             src.set(96+(digitsBoard[5]*3), 228, 96+(digitsBoard[5]*3)+3, 233);
                             bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);


}


/**
 * Draws five 7x7 pips 8 pixels apart, filled up to rating. A rating of 0 shows all empty and
 * anything above 5 shows all filled.
 */
public final void renderStatRating(int ax, int ay, int rating){

    for (int r=1; r<=5; r++){
        dest.set(ax, ay-1, ax+7, ay+6);
        if (r<=rating) {
            src.set(109,145,116,152);
        } else {
            src.set(117,145,124,152);
        }
        bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
        ax+=8;
    }
}


	/**
	 * Draws one frame into the low-resolution bufferCanvas in back-to-front order, then scales it
	 * onto theCanvas. Moving a step changes what covers what: fog covers sprites and effects
	 * layers 1 to 3, while the panel, shade and banner cover the fog.
	 */
	public final void renderScene(){
		myPaint.setARGB(255, 0, 0, 0);
		bufferCanvas.drawPaint(myPaint);
		// setARGB also set the alpha, so it is reset before drawing the tiles.
		myPaint.setAlpha(255);

		// tile map, 32x32 tiles of 16x16 pixels
		tx=-myWorld.worldOffsetX;
		int x;
		for (x=0;x<TileMap.tileMapW;x++){
			// The -16 lower bound keeps a tile that is only partly off the left or top edge. The
			// same rule applies to rows below.
			if (tx>=-16 && tx<lowDisplayW){
				ty=-myWorld.worldOffsetY;
				for (int y=0;y<TileMap.tileMapH;y++){
					if (ty>=-16 && ty<lowDisplayH){
						dest.set(tx, ty, tx+16, ty+16);
						tile=myWorld.renderMap[y*32+x];
						if (tile>0){
							// The tile sheet is 8 tiles wide. tile&7 is the column and tile>>3 the
							// row, each times 16. For example, tile 13 reads source
							// (80,16)-(96,32). Tile 0 is never drawn.
							src.set((tile & 7)<<4, tile>>3<<4, ((tile & 7)<<4)+16, (tile>>3<<4)+16);
							bufferCanvas.drawBitmap(sprites[2], src, dest, myPaint);
						}
					}
					ty+=16;
				}
			}
			tx+=16;
		}

		fxRender(bufferCanvas, 1);
		spriteRender(bufferCanvas);
		fxRender(bufferCanvas, 2);
		fxRender(bufferCanvas, 3);

		// fog of war, 64x64 cells of 8x8 pixels
		if (!myWorld.fullLit){
			src.set(0, 7, 8, 15);
			tx=-myWorld.worldOffsetX;
			for (x=0;x<64;x++){
				if (tx>=-8 && tx<lowDisplayW){
					ty=-myWorld.worldOffsetY;
					for (int y=0;y<64;y++){
						// (y*32<<1)+x is y*64+x, a row-major 64-wide fog grid. A negative cell is
						// skipped.
						tx2=myWorld.fogMap[(y*32<<1)+x];
						if (tx2>=0 && ty>=-8 && ty<lowDisplayH){
							// A fog value of 0 draws the cell opaque and 255 leaves it invisible.
							// myPaint's alpha stays changed until the next setAlpha.
							myPaint.setAlpha(255-myWorld.fogMap[(y*32<<1)+x]);
							dest.set(tx, ty, tx+8, ty+8);
							bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						}
						ty+=8;
					}
				}
				tx+=8;
			}
		}

		fxRender(bufferCanvas, 4);
		fxRender(bufferCanvas, 5);

		// quest or shop panel
		if (myWorld.inAvatar){
			// Centres the 128 px wide panel horizontally.
			tx=(lowDisplayW>>1)-64;
			ty=48;
			dest.set(tx, ty, tx+128, ty+24);
			src.set(0, 31, 128, 55);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			// nextLevel -99 selects the quest text. Any other value shows the shop.
			if (myWorld.nextLevel==-99){
				renderQuest(tx+4, ty+4);
			} else {
				renderShop(tx+4, ty+4);
			}

			// blinking arrow
			if (worldTicks%16<8){
				tx=(lowDisplayW>>1)+64-12;
				ty=76;
				dest.set(tx, ty, tx+8, ty+5);
				src.set(118, 56, 126, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
		}

		if (GameState==43){
			renderStatusBar();
		}

		fxRender(bufferCanvas, 5);

		if (shadeAlpha>0){
			// This darkens everything drawn so far except the banner and the achievement, which
			// are drawn afterwards.
			myPaint.setARGB(shadeAlpha, 0, 0, 0);
			bufferCanvas.drawPaint(myPaint);
			myPaint.setAlpha(255);
		}

		// dungeon level banner, fading out
		if (myWorld.worldAge<64 && !myWorld.inQuest && !myWorld.inShop){
			if (myWorld.worldAge>32){
				// Over ages 33 to 63 the alpha falls from 124 to 4. At 32 or below the banner is
				// fully opaque.
				myPaint.setAlpha((64-myWorld.worldAge)*4);
			}
			tx=8;
			ty=lowDisplayH>>1;
			dest.set(tx+2, ty+7, tx+64, ty+9);
			src.set(2, 53, 66, 55);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			renderDungeonLevel(tx+5, ty);
			// myPaint is shared by every draw call, so its alpha must be restored to 255 after any
			// fade.
			myPaint.setAlpha(255);
		}

		renderUnlockedAchievement();

		// scale the low resolution buffer to the display
		if (theCanvas!=null){
			dest.set(0, 0, displayW, displayH);
			src.set(0, 0, lowDisplayW, lowDisplayH);
			theCanvas.drawBitmap(imgCanvas, src, dest, myPaint);
		}
	}


	public final void renderQuest(int mx, int my){
		int sx,sy;
		sx=mx;
		sy=my;

		switch (myWorld.currentQuestType){
			case 0:
				dest.set(mx, my, mx+15, my+5);
				src.set(207, 62, 222, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=17;
				break;
			case 1:
				dest.set(mx, my, mx+27, my+5);
				src.set(245, 62, 272, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=29;
				break;
			case 2:
				dest.set(mx, my, mx+15, my+5);
				src.set(226, 62, 241, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=17;
				break;
			case 3:
				dest.set(mx, my, mx+27, my+5);
				src.set(320, 62, 347, 67);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=29;
				break;
		}

		setDigits(myWorld.currentQuestAmount,digitsBoard);
		foundFirst=false;
		for (int i=0;i<6;i++){
			// Leading zeros are skipped. digitsBoard[5] is always drawn, so an amount of zero
			// still shows "0".
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				foundFirst=true;
				dest.set(mx, my, mx+3, my+5);
				// Digit glyphs are 3 px wide, starting at x=207 in sprites[1]. Digit 4 reads x 219
				// to 222.
				src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=4;
			}
		}

		mx+=2;
		if (myWorld.currentQuestType==0){
			switch (myWorld.currentQuestItem){
				case 0:
					dest.set(mx, my, mx+23, my+5);
					src.set(242, 56, 265, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 1:
					dest.set(mx, my, mx+23, my+5);
					src.set(267, 56, 290, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 2:
					dest.set(mx, my, mx+15, my+5);
					src.set(321, 92, 336, 97);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=17;
					break;
				case 3:
					dest.set(mx, my, mx+15, my+5);
					src.set(292, 56, 307, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=17;
					break;
				case 4:
					dest.set(mx, my, mx+23, my+5);
					src.set(310, 56, 333, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=25;
					break;
				case 15:
					dest.set(mx, my, mx+27, my+5);
					src.set(336, 56, 363, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=29;
					break;
				case 16:
					dest.set(mx, my, mx+25, my+5);
					src.set(293, 62, 318, 67);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=27;
					break;
			}
		}

		if (myWorld.currentQuestType==1){
			switch (myWorld.currentQuestItem){
			case 0:
				dest.set(mx, my, mx+23, my+5);
				src.set(290, 68,313, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=25;
				break;
			case 1:
				dest.set(mx, my, mx+56, my+5);
				src.set(231, 68, 287, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=58;
				break;
			case 2:
				dest.set(mx, my, mx+33, my+5);
				src.set(316, 68,349, 73);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=35;
				break;
			}
		}

		if (myWorld.currentQuestType==2){
			switch (myWorld.currentQuestItem){
			case 0:
				dest.set(mx, my, mx+45, my+5);
				src.set(260, 74, 305, 79);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=47;
				break;
				
			case 1:
				dest.set(mx, my, mx+49, my+5);
				src.set(307, 74, 356, 79);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=51;
				break;
				
			case 2:
				dest.set(mx, my, mx+51, my+5);
				src.set(284,86,335,91);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=53;
				break;
				
			case 3:
				dest.set(mx, my, mx+37, my+5);
				src.set(315, 80,352, 85);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=39;
				break;
			}
		}

		if (myWorld.currentQuestType==3){
			switch (myWorld.currentQuestItem){
				case 0:
					dest.set(mx, my, mx+19, my+5);
					src.set(300, 92, 319, 97);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=21;
					break;
			}
		}

		mx=sx;
		// The second line sits 7 px lower: the 5 px text height plus a 2 px gap.
		my=sy+7;
		dest.set(mx, my, mx+61, my+5);
		src.set(207, 80, 268, 85);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		// The 61 px label plus a 2 px gap.
		mx+=61+2;

		switch (myWorld.currentQuestCoin){
		case 0:
			// money!
			setDigits(myWorld.currentQuestPayment,digitsBoard);
			foundFirst=false;
			for (int i=0;i<6;i++){
				if (foundFirst || digitsBoard[i]!=0 || i==5){
					foundFirst=true;
					dest.set(mx, my, mx+3, my+5);
					src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
					mx+=4;
				}
			}
			dest.set(mx, my, mx+19, my+5);
			src.set(270, 80, 289, 85);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 1:
			dest.set(mx, my, mx+15, my+5);
			src.set(305, 97, 320, 102);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=17;

			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 2:
			dest.set(mx, my, mx+42, my+5);
			src.set(137, 110, 179, 115);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 3:
			dest.set(mx, my, mx+49, my+5);
			src.set(137, 86, 186, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 4:
			dest.set(mx, my, mx+39, my+5);
			src.set(137, 74, 176, 79);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 5:
			dest.set(mx, my, mx+19, my+5);
			src.set(322, 97, 341, 102);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=21;
			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 6:
			dest.set(mx, my, mx+19, my+5);
			src.set(137, 116, 156, 121);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		case 7:
			dest.set(mx, my, mx+59, my+5);
			src.set(37, 179, 96, 184);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 8:
			dest.set(mx, my, mx+39, my+5);
			src.set(37, 184, 76, 189);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 9:
			dest.set(mx, my, mx+31, my+5);
			src.set(298, 104, 329, 109);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			mx+=33;
			dest.set(mx, my, mx+23, my+5);
			src.set(337, 86, 360, 91);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 10:
			dest.set(mx, my, mx+37, my+5);
			src.set(257, 122, 294, 127);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;

		case 11:
			dest.set(mx, my, mx+54, my+5);
			src.set(293, 110, 347, 115);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			break;
		}	

	}//renderQuest


	public final void renderMiniStatusQuest(){
		tx=lowDisplayW-2;
		ty=22;

		// numbers
		setDigits(myWorld.currentQuestAmount-myPlayer.plKillcount,digitsBoard);
		foundFirst=false;

		for (int i=0;i<6;i++){
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				if (!foundFirst){
					// The item icon is drawn once, just left of the first visible digit. The whole
					// group is right-aligned to the screen. With two digits (i=4), the icon sits
					// at W-24, the digits at W-12 and W-6, and the group ends at W.
					tx=(lowDisplayW)-((6-i)*6)-12;
					dest.set(tx,ty-3, tx+12, ty+9);

					switch (myWorld.currentQuestType){
					case 2:
						src.set(76, 42, 88, 54);
						bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
						break;
					case 0:
						switch (myWorld.currentQuestItem){
							case 0:
								src.set(0, 16, 12, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 1:
								src.set(24, 16, 36, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 2:
								src.set(0, 96, 12, 108);
								bufferCanvas.drawBitmap(sprites[8], src, dest, myPaint);
								break;
							case 3:
								src.set(48, 16, 60, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 4:
								src.set(72, 16, 84, 28);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 16:
								src.set(88, 42, 100, 54);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
							case 15:
								src.set(64, 42, 76, 54);
								bufferCanvas.drawBitmap(sprites[6], src, dest, myPaint);
								break;
						}
						break;

					case 1:
						src.set(myWorld.currentQuestItem * 12, 0, (myWorld.currentQuestItem * 12) + 12, 12);
						bufferCanvas.drawBitmap(sprites[7], src, dest, myPaint);
						break;

					}
					tx+=12;
				}

				foundFirst=true;
				dest.set(tx, ty, tx+6, ty+7);
				src.set(digitsBoard[i]*6, 0, (digitsBoard[i]*6)+6, 7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			}
		}
	}//miniStatusQuest


	public final void renderShop(int mx, int my){
		int sx,sy;
		sx=mx;
		sy=my;

		dest.set(mx, my, mx+11, my+5);
		src.set(137, 68, 148, 73);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		mx+=13;
		// renderItemName returns the x just past the name, so the closing glyph and the price
		// follow it.
		int nameEndX=renderItemName(myWorld.shopID,mx,my,sx,sy);
		dest.set(nameEndX, my, nameEndX+11, my+5);
		src.set(151, 68, 162, 73);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		mx=nameEndX+13;

		// digitsBoard is not filled in this method. The digits shown are whatever the last
		// setDigits call left in it.
		foundFirst=false;
		for (int i=0;i<6;i++){
			if (foundFirst || digitsBoard[i]!=0 || i==5){
				foundFirst=true;
				dest.set(mx, my, mx+3, my+5);
				src.set((digitsBoard[i]*3)+207, 56, (digitsBoard[i]*3)+210, 61);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				mx+=4;
			}
		}
	}
	
    /**
     * Draws the label for itemID at (mx, my) and returns the x just past it, with a 1 or 2 pixel
     * gap after each label. It also sets myWorld.shopPrice and refills the shared digitsBoard with
     * that price. An itemID with no case (4, or anything above 17) draws nothing, returns mx, and
     * leaves the previous price and digits in place.
     */
    public final int renderItemName(int itemID, int mx, int my, int sx, int sy) {
		int newmx = mx;
    	switch(itemID) {
    		case 1:
    			// The dest width always equals the src width, so labels are copied at 1:1 scale.
    			// For example, 31 pixels wide here, then the x advances by 32.
    			dest.set(newmx,my, newmx+31, my+5);
        		src.set(179,110, 210,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 32;
        		myWorld.shopPrice = 10;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 2:
    			dest.set(newmx,my, newmx+15, my+5);
        		src.set(211,110, 226,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 17;
        		myWorld.shopPrice = 10;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 3:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(159,116, 178,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		myWorld.shopPrice = 30;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    			
    		case 5:
    			dest.set(newmx,my, newmx+65, my+5);
        		src.set(137,74, 202,79);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 67;
        		myWorld.shopPrice = 200;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		// Cases 5 to 8 add a second line 7 pixels below (sx, sy), but only while in the
        		// shop.
        		if (myWorld.inShop) {
        			dest.set(sx,sy+7, sx+64, sy+12);
                	src.set(137,80, 201,85);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
    		case 6:
    			dest.set(newmx,my, newmx+49, my+5);
        		src.set(137,86, 186,91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 51;
        		myWorld.shopPrice = 50;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if (myWorld.inShop) {
        			dest.set(sx,sy+7, sx+72, sy+12);
                	src.set(137,92, 209,97);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
        		
    		case 7:
    			dest.set(newmx,my, newmx+73, my+5);
        		src.set(137,98, 210,103);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 75;
        		myWorld.shopPrice = 200;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if(myWorld.inShop) {
        			dest.set(sx,sy+7, sx+76, sy+12);
                	src.set(137,104, 213,109);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
    			
    		case 8:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(137,116, 156,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		if(myWorld.inShop) {
        			dest.set(sx,sy+7, sx+71, sy+12);
                	src.set(137,122, 208,127);
                	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		}
        		break;
        		
    		case 9:
    			dest.set(newmx,my, newmx+59, my+5);
        		src.set(37,179, 96,184);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 61;
        		myWorld.shopPrice = 100;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
        		
    		case 10:
    			dest.set(newmx,my, newmx+39, my+5);
        		src.set(37,184, 76,189);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 41;
        		myWorld.shopPrice = 100;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;

    		case 11:
    			dest.set(newmx,my, newmx+42, my+5);
        		src.set(137,110, 179,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 44;
        		myWorld.shopPrice = 75;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
        		
    		case 12:
    			dest.set(newmx,my, newmx+37, my+5);
        		src.set(257,122, 294,127);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 39;
        		myWorld.shopPrice = 399;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		
    		case 13:
    			dest.set(newmx,my, newmx+15, my+5);
        		src.set(305,97, 320,102);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 17;
        		// Cases 13 to 15 share this second label from (337, 86), drawn right after their
        		// own label.
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 14:
    			dest.set(newmx,my, newmx+19, my+5);
        		src.set(322,97, 341,102);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 21;
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 450;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 15:
    			dest.set(newmx,my, newmx+31, my+5);
        		src.set(298,104, 329,109);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 33;
        		dest.set(newmx,my, newmx+23, my+5);
        		src.set(337, 86, 360, 91);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 25;
        		myWorld.shopPrice = 250;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 16:
    			dest.set(newmx,my, newmx+54, my+5);
        		src.set(293,110, 347,115);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 56;
        		myWorld.shopPrice = 300;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    		case 17:
    			dest.set(newmx,my, newmx+53, my+5);
        		src.set(296,116, 349,121);
        		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
        		newmx += 55;
        		myWorld.shopPrice = 150;
        		setDigits(myWorld.shopPrice, digitsBoard);
        		break;
    	}
		return newmx;
    }
 
    /**
     * Draws exactly one heading at (ax, ay). The order of precedence is quest, then shop, then
     * special dungeon, then the numbered level.
     */
    public final void renderDungeonLevel(int ax, int ay) {
		int i;
		
	    
		if (myWorld.inQuest) {
			dest.set(ax,ay, ax+61, ay+5);
	    	src.set(137,62, 198,67);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		} else if (myWorld.inShop) {
			dest.set(ax,ay, ax+57, ay+5);
	    	src.set(137,56, 194,61);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
	    	
		} else if (!myWorld.inShop && !myWorld.inQuest && myWorld.inSpecialDungeon>0) {
			// An inSpecialDungeon value other than 1, 2 or 3 falls through this switch and draws
			// nothing.
			switch(myWorld.inSpecialDungeon) {
				case 1:
					dest.set(ax,ay, ax+33, ay+5);
			    	src.set(157,162, 190,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 35;
					break;
					
				case 2:
					dest.set(ax,ay, ax+37, ay+5);
			    	src.set(193,162, 230,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 39;
					break;

				case 3:
					dest.set(ax,ay, ax+33, ay+5);
			    	src.set(233,162, 266,167);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 35;
					break;
			}
			
		} else {
			dest.set(ax,ay, ax+27, ay+5);
	    	src.set(42,65, 69,70);
	    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			
			ax += 32;
			
			// draw the level number, skipping leading zeros
			foundFirst = false;
			// This overwrites digitsBoard, which renderItemName also fills with the shop price.
			setDigits(myWorld.dungeonLevel, digitsBoard);
			for (i = 0; i < 6; i++) {
				// Checking i==5 forces the last digit to be drawn, so level 0 still shows a single
				// "0".
				if (foundFirst || digitsBoard[i] != 0 || i==5) {
					foundFirst = true;
					dest.set(ax,ay, ax+3, ay+5);
			    	// Digit glyphs are 3 pixels wide and start at x=62 in the sheet. For example,
			    	// digit 7 is taken from x 83 to 86. Each glyph advances 4 pixels, leaving a 1
			    	// pixel gap.
			    	src.set((digitsBoard[i]*3)+62,70, (digitsBoard[i]*3)+65,75);
			    	bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			    	ax += 4;
				}
			}
		}
    }
	
	
	
	/**
	 * Draws the HUD onto bufferCanvas in lowDisplayW by lowDisplayH coordinates. Player 1 sits at
	 * the left. In coop, player 2 is mirrored at the right edge and the score is replaced by
	 * player 1's keys.
	 */
	public final void renderStatusBar(){
		// HEALTH
		
		
		if (myWorld.isCoop&&myPlayer.died) {
			if (myWorld.isCoop) {	
				tx=2; ty=2;
				dest.set(tx,ty,tx+12,ty+12);
				src.set(112,120,124,132);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
			}
		} else { 
		
		
		tx=2; ty=2;
		dest.set(tx,ty,tx+12,ty+12);
		src.set(12,0,24,12);
		bufferCanvas.drawBitmap(sprites[0], src, dest, myPaint);
		
		if (myPlayer.specialItemFill&&(!myWorld.inQuest)&&(GameState!=INPAUSE)) {
			
			tx=(lowDisplayW>>1)-18; ty=32;
			dest.set(tx,ty,tx+35,ty+5);
			src.set(44,189,79,194);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			
			// Fill width in pixels for the 32 px inner bar. For example, a value of 50 with a bar
			// of 100 gives 16.
			percent=(32f/myPlayer.specialItemBar)*myPlayer.specialItemValue;
			tx++; ty++;
			dest.set(tx,ty,tx+(int)percent,ty+2);
			src.set(10,196,10+(int)percent,198);
			bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		}

		// With no shield and health at 40 or less, the bar is skipped on 4 of every 8 ticks, so it
		// blinks. tx is still set to 15 because the key icons below are offset from it.
		if ((myPlayer.plHealth<=40&&((worldTicks%8)>=4)) &&
		    myPlayer.hasShield<=0) {
			tx=15; 	ty=2;
			
		} else {
			
			// health BAR
			tx=19; ty=4;
			
			if (myPlayer.plLevel>4) {
				dest.set(tx,ty,tx+52,ty+5);
				src.set(0,199,52,204);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			} else {
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
		
		
			// health fill
			if (myPlayer.hasShield>0) {
				tx=tx+1;
				ty=ty+1;
				
				if (myPlayer.plLevel>4) {
					// Level 5 and up uses the wider 52 px frame with a 50 px fill. For example, a
					// shield of 10 out of 20 gives 25 px.
					percent=(50f/myPlayer.hasShieldMax)*myPlayer.hasShield;
					dest.set(tx,ty,tx+(int)percent,ty+2);
					src.set(53,199,53+(int)percent,201);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				} else {
					percent=(32f/myPlayer.hasShieldMax)*myPlayer.hasShield;
					dest.set(tx,ty,tx+(int)percent,ty+2);
					src.set(10,196,10+(int)percent,198);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				}
				
				tx=15; 	ty=2;
				// render SHIELD ICON
				dest.set(tx,ty,tx+7,ty+6);
				src.set(53,10,60,16);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			} else {
				
				tx=tx+1;
				ty=ty+1;
				
				if (myPlayer.plLevel>4) {
					percent=(50f/myPlayer.plMaxHealth)*myPlayer.plHealth;
				} else {
					percent=(32f/myPlayer.plMaxHealth)*myPlayer.plHealth;
				}
				
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(44,196,44+(int)percent,198);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				tx=15; 	ty=2;
				// render health icon
				dest.set(tx,ty,tx+7,ty+6);
				src.set(24,10,31,16);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			}
		}
			
		
			
		if (!myWorld.isCoop) {
			if (myPlayer.plKeys>0) {
				if (myPlayer.plLevel>4) {
					// This starts from tx=15, which both health branches leave behind. It places
					// the keys just past the 52 px or 35 px frame.
					tx+=56;
				} else {
					tx+=40;
				}
				ty=2;
				if (myPlayer.plKeys>5) {
					
					// At most 5 key icons are shown. They are 6 px wide on a 5 px step, so
					// neighbours overlap by one pixel.
					for (int k=5;--k>=0;) {
						dest.set(tx,ty,tx+6,ty+8);
						src.set(46,10,52,18);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=5;
					}
				} else {
					for (int k=myPlayer.plKeys;--k>=0;) {
						dest.set(tx,ty,tx+6,ty+8);
						src.set(46,10,52,18);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=5;
					}
					
				}
			}
		}

		
		
		// XP BAR
		tx=19; ty=11;
		dest.set(tx,ty,tx+35,ty+5);
		src.set(44,189,79,194);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		percent=(32f/myPlayer.plNextLvlUp)*myPlayer.visualXP;
		tx=tx+1;
		ty=ty+1;
		dest.set(tx,ty,tx+(int)percent,ty+2);
		src.set(44,194,44+(int)percent,196);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		tx=15; ty=8;
		// render XP icon
		dest.set(tx,ty,tx+9,ty+7);
		src.set(79,189,88,196);
		bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
		
		tx+=40; ty=ty+1;
		setDigits(myPlayer.plLevel,digitsBoard);
		foundFirst=false;
		
		// Leading zeros are skipped, with index 0 treated as the highest digit. The j==5 test
		// still draws a single "0" when the value is zero.
		for (int j=0;j<6;j++) {
			
			if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
				foundFirst=true;
				dest.set(tx,ty,tx+6,ty+7);
				// Digit glyphs sit side by side, 6 px apart, in sprites[28]. For example, 7 is
				// read from x 42 to 48.
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			}
		}
		
		if (!myWorld.inShop) {
		
			// Above 16 energy the rune bar is shown steadily. From 1 to 16 it blinks, visible on 7
			// of every 16 ticks.
			if (myPlayer.plRuneEnergy>16||((worldTicks%16)>8&&myPlayer.plRuneEnergy>0)) {
				
				// RUNE BAR
				tx=19; ty=19;
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer.plRuneMaxEnergy)*(myPlayer.plRuneEnergy);
				tx=tx+1;
				ty=ty+1;
				
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(10,194,10+(int)percent,196);
				
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				
				tx=15; ty=16;
				// rune icon
				
				dest.set(tx,ty,tx+7,ty+8);
				// Rune icons are 7 px apart. For example, rune 2 is read from x 108 to 115.
				src.set(94+(myPlayer.plRune*7),0,94+(myPlayer.plRune*7)+7,8);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
			}
		
		}
		} //IS COOP IS DIED!
		
		
		// player 2
		if (myWorld.isCoop) {
			if (myPlayer2.died==false) {
			
			tx=lowDisplayW-14; ty=2;
			dest.set(tx,ty,tx+12,ty+12);
			src.set(12,12,24,24);
			bufferCanvas.drawBitmap(sprites[12], src, dest, myPaint);
			
			
			if (myPlayer2.specialItemFill&&(!myWorld.inQuest)&&(GameState!=INPAUSE)) {
				
				tx=(lowDisplayW>>1)-18; ty=38;
				
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer2.specialItemBar)*myPlayer2.specialItemValue;
				tx++; ty++;
				dest.set(tx,ty,tx+(int)percent,ty+2);
				src.set(10,196,10+(int)percent,198);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
			}
			

			if ((myPlayer2.plHealth<=40&&((worldTicks%8)>=4)) &&
			    myPlayer2.hasShield<=0) {
				
				if (myPlayer2.plLevel>4) {
					tx=lowDisplayW-61; 	ty=2;
				} else {
					tx=lowDisplayW-36-4; 	ty=2;
				}
				
			} else {
				
				// health BAR
				ty=4;
				
				if (myPlayer2.plLevel>4) {
					tx=lowDisplayW-52-19;
					dest.set(tx,ty,tx+52,ty+5);
					src.set(0,199,52,204);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				} else {
					tx=lowDisplayW-36-19;
					dest.set(tx,ty,tx+35,ty+5);
					src.set(44,189,79,194);
					bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				}
			
				if (myPlayer2.hasShield>0) {
					tx=tx+1;
					ty=ty+1;
					
					if (myPlayer2.plLevel>4) {
						percent=(50f/myPlayer2.hasShieldMax)*myPlayer2.hasShield;
						// The mirrored fill is anchored to the right end of the bar, so it shrinks
						// towards the right as the value drops.
						dest.set(tx+50-(int)percent,ty,tx+50,ty+2);
						src.set(53,199,53+(int)percent,201);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						// Places player 2's icon at the right end of the bar, the mirror of player
						// 1's icon at x 15.
						tx+=48; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(53,10,60,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					} else {
						percent=(32f/myPlayer2.hasShieldMax)*myPlayer2.hasShield;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(10,196,10+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=32; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(53,10,60,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					}
					
				} else {
					
					tx=tx+1;
					ty=ty+1;
					
					if (myPlayer2.plLevel>4) {
						percent=(50f/myPlayer2.plMaxHealth)*myPlayer2.plHealth;
						dest.set(tx+50-(int)percent,ty,tx+50,ty+2);
						src.set(44,196,44+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=48; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(24,10,31,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					} else {
						percent=(32f/myPlayer2.plMaxHealth)*myPlayer2.plHealth;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(44,196,44+(int)percent,198);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						tx+=32; ty=2;
						dest.set(tx,ty,tx+7,ty+6);
						src.set(24,10,31,16);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					}
					
				}
				
					
			} //END OF FILL HEALTH
				
				tx=lowDisplayW-36-19; ty=11;
				dest.set(tx,ty,tx+35,ty+5);
				src.set(44,189,79,194);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				percent=(32f/myPlayer2.plNextLvlUp)*myPlayer2.visualXP;
				tx=tx+1;
				ty=ty+1;
				// The XP fill is mirrored from the right end like the health fill.
				dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
				src.set(44,194,44+(int)percent,196);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				tx+=29; ty=8;
				// render XP icon
				dest.set(tx,ty,tx+9,ty+7);
				src.set(79,189,88,196);
				bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
				
				// Player 2's level digits start left of the XP icon.
				tx=lowDisplayW-36-25; ty+=1;
				setDigits(myPlayer2.plLevel,digitsBoard);
				foundFirst=false;
				
				for (int j=0;j<6;j++) {
					
					if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
						foundFirst=true;
						dest.set(tx,ty,tx+6,ty+7);
						src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						tx+=6;
					}
				}
			
			
				if (!myWorld.inShop) {
				
					if (myPlayer2.plRuneEnergy>16||((worldTicks%16)>8&&myPlayer2.plRuneEnergy>0)) {
						
						// RUNE BAR
						tx=lowDisplayW-36-19; ty=19;
						
						dest.set(tx,ty,tx+35,ty+5);
						src.set(44,189,79,194);
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						
						percent=(32f/myPlayer2.plRuneMaxEnergy)*(myPlayer2.plRuneEnergy);
						tx=tx+1;
						ty=ty+1;
						dest.set(tx+32-(int)percent,ty,tx+32,ty+2);
						src.set(10,194,10+(int)percent,196);
						
						bufferCanvas.drawBitmap(sprites[1], src, dest, myPaint);
						
						tx+=32; ty=16;
						// rune icon
						
						dest.set(tx,ty,tx+7,ty+8);
						src.set(94+(myPlayer2.plRune*7),0,94+(myPlayer2.plRune*7)+7,8);
						bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
						
					}
				
				} // END of NOT SHOP!
				
			} else { //p2 died	
				tx=lowDisplayW-14; ty=2;
				dest.set(tx,ty,tx+12,ty+12);
				src.set(112,120,124,132);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			} // p2 died
		}

		if (!myWorld.isCoop) {
			// P1 score
			tx=(lowDisplayW>>1)-18; ty=2;
			setDigits(myPlayer.plScore,digitsBoard);
			foundFirst=false;
			
			// The single-player score always shows all 6 digits, including leading zeros.
			for (int j=0;j<6;j++) {
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				
				tx+=6;
			}
		} else {
			// keys P1
			tx=(lowDisplayW>>1)-27; ty=2;
			if (myPlayer.plKeys>5) {
				
				for (int k=5;--k>=0;) {
					dest.set(tx,ty,tx+6,ty+8);
					src.set(46,10,52,18);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					tx+=5;
				}
			} else {
				for (int k=myPlayer.plKeys;--k>=0;) {
					dest.set(tx,ty,tx+6,ty+8);
					src.set(46,10,52,18);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					
					tx+=5;
				}
				
			}
			
			
		}
		
		// P1 coins
		setDigits(myPlayer.plCoins,digitsBoard);
		foundFirst=false;
		
		for (int j=0;j<6;j++) {
			
			if ((foundFirst==true) || (j==5) || digitsBoard[j]!=0) {
				if (foundFirst==false) {
					
					if (myWorld.isCoop) {
						// In coop the coins are instead left-aligned just right of the centre.
						tx=(lowDisplayW>>1)+2; ty=2;
					} else {
						// This right-aligns the coin icon and digits to the screen edge, using j,
						// the first drawn digit. For example, 42 coins gives j=4: the icon sits at
						// W-20 and the digits run from W-12 to W.
						tx=lowDisplayW-((6-j)*6)-8; ty=2;
					}
					dest.set(tx,ty,tx+7,ty+7);
					src.set(38,10,45,17);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
					tx+=8;
				}
				foundFirst=true;
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[j]*6),0,(digitsBoard[j]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				
				tx+=6;
				
			}
		}
		
		if (myWorld.currentQuest&&!myWorld.inQuest) {
			// quest item
			renderMiniStatusQuest();
		
			// quest countdown
			if (myWorld.inShop!=true && GameState!=INPAUSE) {
			
				ty=lowDisplayH-55; tx=(lowDisplayW>>1)-7;
				// the minutes digit blinks during the last seconds
				if (myWorld.currentQuestMin>0||myWorld.currentQuestSec>10||(myWorld.currentQuestMin==0&&(myWorld.worldAge%8)<4)) {
					dest.set(tx,ty,tx+6,ty+7);
					src.set((myWorld.currentQuestMin*6),0,(myWorld.currentQuestMin*6)+6,7);
					bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				}
				tx+=6;
		
				dest.set(tx,ty,tx+3,ty+7);
				src.set(123,0,126,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				
				tx+=5;
				// Only the last two digits are used, so 5 seconds shows as "05".
				setDigits(myWorld.currentQuestSec,digitsBoard);
			
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[4]*6),0,(digitsBoard[4]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
				tx+=6;
			
				dest.set(tx,ty,tx+6,ty+7);
				src.set((digitsBoard[5]*6),0,(digitsBoard[5]*6)+6,7);
				bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
			}
		}
		
		
		
		// touch controls!
		if (!keyBoardOut&&GameState!=INPAUSE&&GameState!=INCONTINUE&&GameState!=INPERMAUPGRADE) {
			
			// myPaint is shared with every other draw, so the touch controls are made translucent
			// here. The alpha must go back to 255 afterwards or later sprites would stay faded.
			myPaint.setAlpha(120);
			
			if (!myWorld.inQuest) {
			// -99 draws the idle stick base at its default spot. A centre of 0 or more draws the
			// base at the touch point plus the knob. Any other negative value draws nothing.
			if (joystick1CenterX==-99) {
				// circlebase
				tx=32; ty=lowDisplayH-24;
				dest.set(tx-12,ty-12,tx+12,ty+12);
				src.set(0,48,24,72);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			} else if (joystick1CenterX>=0) {
				
				// circlebase
				tx=joystick1CenterX-12; ty=joystick1CenterY-12;
				dest.set(tx,ty,tx+24,ty+24);
				src.set(0,48,24,72);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
				
				dest.set(joystick1X-4,joystick1Y-4,joystick1X+4,joystick1Y+4);
				src.set(24,48,32,56);		
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			}
			} // end of NOT IN QUEST
			
			
			// The action button is drawn even during quests. Only the stick and the top button
			// depend on quest or shop state.
			tx=lowDisplayW-34; ty=lowDisplayH-34;
			dest.set(tx,ty,tx+30,ty+30);
			src.set(48,16,78,46);
			bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			
			if (myWorld.inShop==false&&myWorld.inQuest==false) {
				tx=(lowDisplayW>>1)+24; ty=16;
				
				dest.set(tx,ty,tx+14,ty+14);
				src.set(40,48,54,62);
				bufferCanvas.drawBitmap(sprites[4], src, dest, myPaint);
			}
			myPaint.setAlpha(255);
			
			
		} //keyBoardOut check
		
		
		
	}

    /**
     * A continue keeps the players and the current dungeonLevel and resets only world flags. A new
     * game rebuilds both players and the starting level. Both paths end in GameState 51 with
     * initmapState -1.
     */
    public final void initNewGame(boolean ContinueGame) {

        mainMusicTarget = 0.7f;
        shopMusicTarget = 0;

        myWorld.inContinue = ContinueGame;
        if (!ContinueGame) {

            //set player 1
            myPlayer.newLife();
            myPlayer.playerID = 1;
            // menuSelectedChar is 1-based and plClass is 0-based. startXPLevel and permaCount use
            // the 1-based index, so plClass + 1 below equals menuSelectedChar.
            myPlayer.plClass = menuSelectedChar - 1;
            myPlayer.setMaxHealth();
            myPlayer.lastPlayer = false;

            myPlayer.plLevel = activePlayer.startXPLevel[menuSelectedChar];

            //set player 2
            if (myWorld.isCoop) {
                myPlayer2.newLife();
                myPlayer2.playerID = 2;
                myPlayer2.plClass = menuSelectedChar2 - 1;
                myPlayer2.setMaxHealth();
                myPlayer2.lastPlayer = false;

            }

            //ring of fire:
            if (activePlayer.permaCount[8] > 0) {
                myPlayer.hasRingofFire = true;
                myPlayer2.hasRingofFire = true;
            }

            //* ini stage
            myWorld.dungeonLevel = 1;
            myWorld.nextLevel = 1;


            // Each permaCount[7] adds two dungeon levels and one player level. For example, with 3
            // the run starts on dungeon 7 with plLevel raised by 3.
            myWorld.dungeonLevel += activePlayer.permaCount[7] * 2;
            myWorld.nextLevel = myWorld.dungeonLevel;

            myPlayer.plLevel += activePlayer.permaCount[7];
            // Clamped to at least 1 before it is used as a multiplier, so permaHiddenInLevel is
            // never below 4.
            if (activePlayer.startXPLevel[myPlayer.plClass + 1] < 1) activePlayer.startXPLevel[myPlayer.plClass + 1] = 1;

            // For example, startXPLevel 2 and a permaCount of 1 for the class give 8 +
            // getRandom(4).
            myWorld.permaHiddenInLevel = activePlayer.startXPLevel[myPlayer.plClass + 1] * 4 + getRandom(activePlayer.startXPLevel[myPlayer.plClass + 1] * (activePlayer.permaCount[myPlayer.plClass + 1] + 1));
            myWorld.permaUpgrade = false;

        } else {
            //continues
            myWorld.nextLevel = myWorld.dungeonLevel;
            myPlayer.visible = true;
            myPlayer.playerID = 1;
        }


        //* max dungeon level from skill level, kept between 5 and 50
        myWorld.maxDungeonLevel = (activePlayer.playerSkillLevel * 5);
        if (myWorld.maxDungeonLevel < 5) myWorld.maxDungeonLevel = 5;
        if (myWorld.maxDungeonLevel > 50) myWorld.maxDungeonLevel = 50;
        myWorld.inAvatar = false;
        myWorld.inShop = false;
        myWorld.inSpecialDungeon = 0;

        myWorld.isInSecret = false;
        myWorld.shakeCountDown = 0;
        myWorld.displayW = lowDisplayW;
        myWorld.displayH = lowDisplayH;
        myWorld.triggersSet = false;
        //* set quest
        myWorld.currentQuest = false;

        myWorld.questDone = false;
        // Called after the permaCount[7] bonus, so the digits show the boosted starting level. On
        // a continue they show the current level.
        setDigits(myWorld.dungeonLevel, digitsBoard);

        // sprites[0] is player 1's sheet. Classes outside 1..4 fall back to the default sheet. The
        // sheet is decoded again on every call.
        switch (myPlayer.plClass) {
            case 1:
                sprites[0] = BitmapFactory.decodeResource(res, R.drawable.playerknight);
                break;
            case 2:
                sprites[0] = BitmapFactory.decodeResource(res, R.drawable.playerwiz);
                break;
            case 3:
                sprites[0] = BitmapFactory.decodeResource(res, R.drawable.playerrogue);
                break;
            case 4:
                sprites[0] = BitmapFactory.decodeResource(res, R.drawable.playerbarbarian);
                break;
            case 0:
            default:
                sprites[0] = BitmapFactory.decodeResource(res, R.drawable.player);
                break;
        }

        // When both players share a class, player 2 gets the "2" sheet so the two can be told
        // apart. Class 4 always uses the same sheet.
        switch (myPlayer2.plClass) {
            case 1:
                if (myPlayer.plClass == myPlayer2.plClass)
                    sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerknight2);
                else sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerknight);

                break;
            case 2:
                if (myPlayer.plClass == myPlayer2.plClass)
                    sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerwiz2);
                else sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerwiz);
                break;
            case 3:
                if (myPlayer.plClass == myPlayer2.plClass)
                    sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerrogue2);
                else sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerrogue);
                break;
            case 4:
                sprites[12] = BitmapFactory.decodeResource(res, R.drawable.playerbarbarian);
                break;
            case 0:
            default:
                if (myPlayer.plClass == myPlayer2.plClass)
                    sprites[12] = BitmapFactory.decodeResource(res, R.drawable.player2);
                else sprites[12] = BitmapFactory.decodeResource(res, R.drawable.player);
                break;
        }

        GameState = INITMAP;
        initmapState = -1;
    }

    /**
     * Grants the current quest's reward once. The questDone flag blocks repeat payouts until
     * initNewGame clears it. Coins, key, cup and lens go to player 1 only; the other rewards go to
     * both players.
     */
    public final void questDone() {

        if (!myWorld.questDone) {
            fxAdd(myPlayer.x, myPlayer.y, 12, 1);
            playSound(FX_QUEST);
            switch (myWorld.currentQuestCoin) {
                case 0:
                    myPlayer.plCoins += myWorld.currentQuestPayment;
                    break;
                case 1:
                    myPlayer.setShield(0);
                    myPlayer2.setShield(0);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 13);
                    playSound(FX_SHINE);
                    break;
                case 2:
                    myPlayer.addKey(myWorld);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 11);
                    playSound(FX_SHINE);
                    break;
                case 3:
                    myPlayer.addHealth(99);
                    myPlayer2.addHealth(99);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 6);
                    playSound(FX_SHINE);
                    break;
                case 4:
                    myPlayer.addExperience(80);
                    myPlayer2.addExperience(80);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 5);
                    playSound(FX_SHINE);
                    break;
                case 5:
                    myPlayer.setShield(1);
                    myPlayer2.setShield(1);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 14);
                    playSound(FX_SHINE);
                    break;
                case 6:
                    myPlayer.hasCloack = 48;
                    myPlayer2.hasCloack = 48;
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 8);
                    playSound(FX_SHINE);
                    break;
                case 7:
                    myPlayer.setRune(1);
                    myPlayer2.setRune(1);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 9);
                    playSound(FX_SHINE);
                    break;
                case 8:
                    myPlayer.setRune(2);
                    myPlayer2.setRune(2);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 10);
                    playSound(FX_SHINE);
                    break;
                case 9:
                    myPlayer.setShield(2);
                    myPlayer2.setShield(2);
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 15);
                    playSound(FX_SHINE);
                    break;
                case 10:
                    myPlayer.hasCup = true;
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 12);
                    playSound(FX_SHINE);
                    break;
                case 11:
                    myPlayer.hasLensSecret = true;
                    fxAdd(myPlayer.x, myPlayer.y - 18, 29, 16);
                    playSound(FX_SHINE);
                    break;

                // An unknown reward type gives nothing, but the quest is still marked done.
                default:
                    break;
            }
            myWorld.currentQuest = false;
            myWorld.questDone = true;
        }
    }

    /**
     * Resets the menu to single player and saves the profile locally before posting the cloud
     * save. The cloud save serialises activePlayer only when the handler runs it.
     */
    public final void InitMenu() {
        paused = false;
        menuMode = MENU_MAIN;
        menuState = -1;
        nextState = -1;
        myWorld.isCoop = false;
        // With a keyboard the first item is preselected. -1 means nothing is selected for touch
        // input.
        if (keyBoardOut) menuSelected = 0;
        else
            menuSelected = -1;
        GameState = 42;
        statusBarY = 0;
        statusBarTarget = 0;
        worldTicks = 0;
        menuState = 1;
        activePlayer.saveSettings(getContext(), PROFILEID);
        adHandler.post(googleCloudsave);

        menuFlagFrame = getRandom(6);
        menuFlagDelay = 2;
        menuFlagFrame2 = getRandom(6);
        menuFlagDelay2 = 0;

        // The menu fades in the shop tune at 0.7 with the main tune silent. playBackground starts
        // only tracks whose volume is non-zero.
        shopMusicVolume = 0.7f;
        mainMusicVolume = 0;
        playBackground();

        adHandler.post(showAds);
        // The interstitial is skipped until skill level 1. It is also throttled by the five-minute
        // gap in showChartBoost.
        if (activePlayer.playerSkillLevel > 0) {
            adHandler.post(showChartBoost);
        }


        // The promo pop-up needs skill above 2, getRandom(100) above 90, no earlier showing, no
        // earlier tap, and no achievement pop-up in progress (popAchievementYTarget < 0).
        if (activePlayer.playerSkillLevel > 2 && getRandom(100) > 90 && !showedGunslugsAd && !activePlayer.touchedGunslugsAd && popAchievementYTarget < 0) {
            playSound(FX_ACHIEVE);
            popAchievementYTarget = 2;
            popAchievementDelay = 164;
            popAchievementID = -100;
            showedGunslugsAd = true;
        }
    }

    public final void initCharSelect() {
        myWorld.worldOffsetX = 0;
        myWorld.worldOffsetY = 0;
        destroyMap();
        fxAdd(0, 16, 14, 5);
        GameState = INCHARSELECT;
        menuReadyPlayer1 = false;
        menuReadyPlayer2 = false;

    }

    /**
     * Fades the shade to 255, then moves to state 52. Music keeps playing, unlike
     * initForcePauseMenu.
     */
    public final void initPauseMenu() {
        shadeTarget = 255;
        nextState = INPAUSE;
        if (keyBoardOut) menuSelected = 1;
        else menuSelected = -1;
        adHandler.post(showAds);
    }

    /**
     * Jumps straight to state 52 with full shade and stopped music, skipping the fade.
     */
    public final void initForcePauseMenu() {
        shadeTarget = 255;
        shadeAlpha = 255;
        GameState = INPAUSE;
        stopBackground();
        paused = true;
        if (keyBoardOut) menuSelected = 1;
        else menuSelected = -1;
    }


    private void initSounds() {

        // At most 14 effects play at once. Past that, SoundPool stops a lower-priority stream, and
        // every effect here has priority 1.
        mySoundEffects = new SoundPool(14, AudioManager.STREAM_MUSIC, 0);

        soundEffects[FX_SPLASH] = mySoundEffects.load(getContext(), R.raw.fxsplash, 1);
        soundEffects[FX_SHOOT] = mySoundEffects.load(getContext(), R.raw.fxshoot, 1);
        soundEffects[FX_PICKUP] = mySoundEffects.load(getContext(), R.raw.fxpickup, 1);
        soundEffects[FX_PICKUP2] = mySoundEffects.load(getContext(), R.raw.fxpickup2, 1);
        soundEffects[FX_PICKUP3] = mySoundEffects.load(getContext(), R.raw.fxpickup3, 1);
        soundEffects[FX_HIT] = mySoundEffects.load(getContext(), R.raw.fxhit2, 1);
        soundEffects[FX_POTION] = mySoundEffects.load(getContext(), R.raw.fxpotion, 1);
        soundEffects[FX_SPAWN] = mySoundEffects.load(getContext(), R.raw.fxspawn, 1);
        soundEffects[FX_LEVELUP] = mySoundEffects.load(getContext(), R.raw.fxlevelup, 1);
        soundEffects[FX_ORB] = mySoundEffects.load(getContext(), R.raw.fxorb, 1);
        soundEffects[FX_TELEPORT] = mySoundEffects.load(getContext(), R.raw.fxteleport, 1);
        soundEffects[FX_EXPLODEBIG] = mySoundEffects.load(getContext(), R.raw.fxexplode2, 1);
        soundEffects[FX_COIN] = mySoundEffects.load(getContext(), R.raw.fxcoin, 1);
        soundEffects[FX_VANISH] = mySoundEffects.load(getContext(), R.raw.fxvanish, 1);
        soundEffects[FX_EXPLODE] = mySoundEffects.load(getContext(), R.raw.fxexplode, 1);
        soundEffects[FX_CHAT] = mySoundEffects.load(getContext(), R.raw.fxchat, 1);
        soundEffects[FX_SECRET] = mySoundEffects.load(getContext(), R.raw.fxsecret, 1);
        soundEffects[FX_ACHIEVE] = mySoundEffects.load(getContext(), R.raw.fxachieve, 1);
        soundEffects[FX_QUEST] = mySoundEffects.load(getContext(), R.raw.fxquest, 1);
        soundEffects[FX_LIGHTNING] = mySoundEffects.load(getContext(), R.raw.fxlightning, 1);
        soundEffects[FX_FIRE] = mySoundEffects.load(getContext(), R.raw.fxfire, 1);
        soundEffects[FX_SWITCH] = mySoundEffects.load(getContext(), R.raw.fxswitch, 1);
        soundEffects[FX_BLIP] = mySoundEffects.load(getContext(), R.raw.fxblip, 1);
        soundEffects[FX_CHAT1] = mySoundEffects.load(getContext(), R.raw.fxchat1, 1);
        soundEffects[FX_CHAT2] = mySoundEffects.load(getContext(), R.raw.fxchat2, 1);
        soundEffects[FX_SHINE] = mySoundEffects.load(getContext(), R.raw.fxshine, 1);
        soundEffects[FX_GHOULSHOOT] = mySoundEffects.load(getContext(), R.raw.fxghoulshoot, 1);
        soundEffects[FX_GHOULSHOOT2] = mySoundEffects.load(getContext(), R.raw.fxghoulshoot2, 1);
        //death voices
        soundEffects[FX_ELFTODIE] = mySoundEffects.load(getContext(), R.raw.elftodie, 1);
        soundEffects[FX_WARRIORTODIE] = mySoundEffects.load(getContext(), R.raw.warriordie, 1);
        soundEffects[FX_WIZARDTODIE] = mySoundEffects.load(getContext(), R.raw.wizarddie, 1);
        soundEffects[FX_VALKYRIETODIE] = mySoundEffects.load(getContext(), R.raw.valkyriedie, 1);
        //ouches
        soundEffects[FX_OUCH1] = mySoundEffects.load(getContext(), R.raw.ouch, 1);
        soundEffects[FX_OUCH2] = mySoundEffects.load(getContext(), R.raw.ouch2, 1);
        soundEffects[FX_FOUCH1] = mySoundEffects.load(getContext(), R.raw.femouch, 1);
        soundEffects[FX_FOUCH2] = mySoundEffects.load(getContext(), R.raw.femouch2, 1);
        //speak
        soundEffects[FX_ELFSECRET] = mySoundEffects.load(getContext(), R.raw.elfsecret, 1);
        soundEffects[FX_WARRIORSECRET] = mySoundEffects.load(getContext(), R.raw.warsecret, 1);
        soundEffects[FX_WIZARDSECRET] = mySoundEffects.load(getContext(), R.raw.wizsecret, 1);
        soundEffects[FX_VALSECRET] = mySoundEffects.load(getContext(), R.raw.valsecret, 1);
        //sounds:
        soundEffects[FX_BAT] = mySoundEffects.load(getContext(), R.raw.fxbat, 1);
        soundEffects[FX_GHOST] = mySoundEffects.load(getContext(), R.raw.fxghost, 1);
        soundEffects[FX_STATUE] = mySoundEffects.load(getContext(), R.raw.fxstatue, 1);

        //music
        myGameMusic = new Tune(getContext(), R.raw.tune1);
        myShopMusic = new Tune(getContext(), R.raw.tune2);
        myGameOver = new Tune(getContext(), R.raw.tune3);
    }

    /**
     * Returns the SoundPool stream id, or 0 when effects are off. 0 is also SoundPool's failure
     * value. Left volume 0.6 and right volume 1.0, no loop, normal rate.
     */
    public int playSound(int sound) {
        if (activePlayer.useSFX)
            return mySoundEffects.play(soundEffects[sound], 0.6f, 1.0f, 1, 0, 1.0f);
        return 0;
    }

    public void stopAllSounds() {
        //stop the loop tunes
        if (myGameMusic != null) {
            myGameMusic.stop();
        }
        if (myShopMusic != null) {
            myShopMusic.stop();
        }
        if (myGameOver != null) {
            myGameOver.stop();
        }


    }

    /**
     * Does nothing when music is off. Both volumes are applied, but a track with zero volume is
     * not started.
     */
    public void playBackground() {

        if (activePlayer.useMusic) {

            if (shopMusicVolume != 0) {
                myShopMusic.play(true);
            }
            myShopMusic.setVolume(shopMusicVolume);
            if (mainMusicVolume != 0) {
                myGameMusic.play(true);
            }
            myGameMusic.setVolume(mainMusicVolume);


        }

    }

    /**
     * Zeroing both volumes means a later playBackground starts neither track until a volume is
     * raised. Only tracks that are playing are paused.
     */
    public void stopBackground() {
        if (activePlayer.useMusic) {
            //stop the loop tunes

            shopMusicVolume = 0;
            mainMusicVolume = 0;
            if ((myGameMusic != null) && (myGameMusic.isPlaying())) {
                myGameMusic.pause();
            }
            if ((myShopMusic != null) && (myShopMusic.isPlaying())) {
                myShopMusic.pause();
            }

        }
    }

	public void crossFadeMusic() {

		// Turning music off forces both targets to zero every call, overriding whatever targets
		// were set.
		if ( activePlayer.useMusic == false ) {
			mainMusicTarget = 0f;
			shopMusicTarget = 0f;
		}

		if ( mainMusicVolume < mainMusicTarget ) {

			if ( mainMusicVolume == 0 || myGameMusic.isPlaying() == false ) {
				myGameMusic.play( true );
			}

			mainMusicVolume += 0.1f;
			myGameMusic.setVolume( mainMusicVolume );
		}
		// The != 0 check stops the fade once the track has been paused and snapped to zero.
		if ( mainMusicVolume > mainMusicTarget && mainMusicVolume != 0 ) {

			if ( myGameMusic.isPlaying() == false ) {
				myGameMusic.play( true );
			}

			mainMusicVolume -= 0.1f;
			myGameMusic.setVolume( mainMusicVolume );

			if ( mainMusicVolume < 0.2f ) {
				myGameMusic.pause();
				mainMusicVolume = 0f;
			}
		}

		if ( shopMusicVolume < shopMusicTarget ) {

			if ( shopMusicVolume == 0 || myShopMusic.isPlaying() == false ) {
				myShopMusic.play( true );
			}

			if ( shopMusicVolume == 0 ) {
				myShopMusic.play( true );
			}

			shopMusicVolume += 0.1f;
			myShopMusic.setVolume( shopMusicVolume );
		}

		if ( shopMusicVolume > shopMusicTarget ) {
			shopMusicVolume -= 0.1f;
			myShopMusic.setVolume( shopMusicVolume );

			if ( shopMusicVolume < 0.2f ) {
				myShopMusic.pause();
				shopMusicVolume = 0f;
			}
		}
	}

	public void setDigits( int number, int[] digitArray ) {

		int left = number;
		int i;

		for ( i = 0; i < digitArray.length; i++ ) {
			digitArray[i] = 0;
		}

		// Fills right-aligned with leading zeros and stops once no digits are left, so 305 into
		// five slots gives 0,0,3,0,5. Higher digits that don't fit are dropped: 12345 into three
		// slots gives 3,4,5.
		for ( i = ( digitArray.length - 1 ); i >= 0; i-- ) {

			digitArray[i] = left % 10;

			left /= 10;
			if ( left == 0 ) {
				i = -1;
			}
		}
	}

	public final void renderUnlockedAchievement() {

		if ( popAchievementY < popAchievementYTarget ) {
			popAchievementY = popAchievementY + ( ( popAchievementYTarget - popAchievementY ) >> 1 );

			// Halving the gap stalls one pixel short of the target, since a gap of 1 shifts to a
			// step of 0, so "within 2" counts as arrived. From -32 to a target of 10, y goes -11,
			// -1, 4, 7, 8, 9 and rests at 9 while the delay counts down.
			if ( popAchievementY > popAchievementYTarget - 2 ) {

				if ( popAchievementDelay > 0 ) {
					popAchievementDelay--;
				} else {
					popAchievementYTarget = -32;
				}
			}
		} else if ( popAchievementY > popAchievementYTarget ) {
			popAchievementY = popAchievementY - ( ( popAchievementY - popAchievementYTarget ) >> 1 );

			if ( popAchievementY < popAchievementYTarget + 2 ) {
				popAchievementY = popAchievementYTarget;
			}
		}

		// The panel is drawn only while moving or resting short of the target; once it snaps back
		// to -32 it disappears.
		if ( popAchievementY != popAchievementYTarget ) {

			tx = lowDisplayW - 125;
			ty = popAchievementY;

			dest.set( tx, ty, tx + 125, ty + 21 );
			src.set( 0, 34, 125, 55 );

			bufferCanvas.drawBitmap( sprites[1], src, dest, myPaint );

			if ( popAchievementID == -100 ) {
				tx += 4;
				ty += 2;

				dest.set( tx, ty, tx + 107, ty + 22 );
				src.set( 144, 209, 144 + 107, 209 + 22 );
				bufferCanvas.drawBitmap( sprites[28], src, dest, myPaint );
			} else {

				tx += 9;
				ty += 5;

				dest.set( tx, ty, tx + 12, ty + 12 );
				src.set( 144, 0, 156, 12 );
				bufferCanvas.drawBitmap( sprites[7], src, dest, myPaint );

				tx += 16;
				ty += 2;

				dest.set( tx, ty, tx + 101, ty + 5 );
				// Each achievement's text is one 5-pixel row on a 6-pixel stride, so ID 3 reads
				// source rows 18 to 23.
				src.set( 0, popAchievementID * 6, 101, ( popAchievementID * 6 ) + 5 );
				bufferCanvas.drawBitmap( sprites[27], src, dest, myPaint );
			}
		}

	}

	public final void doControlls() {

		int tmpX;
		int tmpY;

		// Returns before clearing, so the pressed flags keep their previous values while movement
		// is blocked.
		if ( myPlayer.blockPlayerMovement == true ) {
			return;
		}

		myPlayer.leftPressed = false;
		myPlayer.rightPressed = false;
		myPlayer.upPressed = false;
		myPlayer.downPressed = false;
		myPlayer.actionPressed = false;
		myPlayer.stickOffsetX = 0;
		myPlayer.stickOffsetY = 0;

		myPlayer2.leftPressed = false;
		myPlayer2.rightPressed = false;
		myPlayer2.upPressed = false;
		myPlayer2.downPressed = false;
		myPlayer2.actionPressed = false;
		myPlayer2.stickOffsetX = 0;
		myPlayer2.stickOffsetY = 0;

		// Input stays cleared for the whole frame while shadeTarget is 255.
		if ( shadeTarget == 255 ) {
			return;
		}

		if ( joystick1TouchID >= 0 ) {
			if ( mTouchX[joystick1TouchID] < 0 || mTouchY[joystick1TouchID] < 0 ) {
				joystick1CenterX = -1;
				joystick1CenterY = -1;
				joystick1TouchID = -1;
			} else {
				touchReleased = false;

				// Scales screen pixels to the low-resolution buffer, the same as touch * low /
				// display. For example, 960 on a 1920-wide screen with a 480-wide buffer gives
				// 240.
				tmpY = (int) ( ( lowDisplayH / 100f ) * ( ( 100f / displayH ) * mTouchY[joystick1TouchID] ) );
				tmpX = (int) ( ( lowDisplayW / 100f ) * ( ( 100f / displayW ) * mTouchX[joystick1TouchID] ) );

				joystick1X = tmpX;
				joystick1Y = tmpY;

				// The offset is taken before the centre is dragged, so for one frame it can exceed
				// 24.
				myPlayer.stickOffsetX = joystick1X - joystick1CenterX;
				myPlayer.stickOffsetY = joystick1Y - joystick1CenterY;

				if ( activePlayer.fixedStick == false ) {

					// A floating stick keeps its centre within 24 pixels of the finger, then
					// clamps it inside the joystick area.
					if ( joystick1X < ( joystick1CenterX - 24 ) ) {
						joystick1CenterX = joystick1X + 24;
					} else if ( joystick1X > ( joystick1CenterX + 24 ) ) {
						joystick1CenterX = joystick1X - 24;
					}

					if ( joystick1Y < ( joystick1CenterY - 24 ) ) {
						joystick1CenterY = joystick1Y + 24;
					} else if ( joystick1Y > ( joystick1CenterY + 24 ) ) {
						joystick1CenterY = joystick1Y - 24;
					}

					if ( joystick1CenterX < 16 ) {
						joystick1CenterX = 16;
					} else if ( joystick1CenterX > lowDisplayW - 64 ) {
						joystick1CenterX = lowDisplayW - 64;
					}

					if ( joystick1CenterY < 16 ) {
						joystick1CenterY = 16;
					} else if ( joystick1CenterY > lowDisplayH - 16 ) {
						joystick1CenterY = lowDisplayH - 16;
					}
				}
			}
		}

		for ( int j = 0; j < mTouchX.length; j++ ) {

			// Any empty slot sets touchReleased; a later held slot can clear it again, so slot
			// order decides the result.
			if ( mTouchX[j] < 0 || mTouchY[j] < 0 ) {
				touchReleased = true;
			} else {
				tmpY = (int) ( ( lowDisplayH / 100f ) * ( ( 100f / displayH ) * mTouchY[j] ) );
				tmpX = (int) ( ( lowDisplayW / 100f ) * ( ( 100f / displayW ) * mTouchX[j] ) );

				if ( myWorld.inQuest == false && tmpX > ( lowDisplayW >> 1 ) + 8 && tmpX < ( lowDisplayW >> 1 ) + 40 && tmpY > 0 && tmpY < 32 ) {
					paused = true;
					initPauseMenu();
				} else if ( tmpX > ( lowDisplayW - 64 ) && tmpY > 16 ) {
					myPlayer.actionPressed = true;
					touchReleased = false;
				} else if ( tmpX > 16 && tmpY > 16 && tmpX < lowDisplayW - 64 && tmpY < ( lowDisplayH - 16 ) && joystick1TouchID < 0 ) {

					// ===============================================
					// CHECK IF WE JUST PRESSED THE JOYSTICK
					joystick1CenterX = tmpX;
					joystick1CenterY = tmpY;

					joystick1X = tmpX;
					joystick1Y = tmpY;

					joystick1TouchID = j;
					touchReleased = false;
				}

			}

		}

		// The lock flags stop a held key from reopening the pause menu every frame.
		if ( ( ( menuPressed && menuLocked == false ) || ( backPressed && backLocked == false ) ) ) {
			if ( backPressed == true ) {
				backLocked = true;
			} else {
				menuLocked = true;
			}
			paused = true;
			initPauseMenu();
		}

		if ( myWorld.isCoop && ( ( pl2_menuPressed && pl2_menuLocked == false ) || ( pl2_backPressed && pl2_backLocked == false ) ) ) {
			if ( pl2_backPressed == true ) {
				pl2_backLocked = true;
			} else {
				pl2_menuLocked = true;
			}
			paused = true;
			initPauseMenu();
		}

		// Keys are applied after touch, so their ±16 offsets replace the touch stick offsets.
		if ( leftPressed == true ) {
			myPlayer.leftPressed = true;
			myPlayer.stickOffsetX = -16;
			leftLocked = true;
		}
		if ( rightPressed == true ) {
			myPlayer.rightPressed = true;
			myPlayer.stickOffsetX = 16;
			rightLocked = true;
		}
		if ( upPressed == true ) {
			myPlayer.upPressed = true;
			myPlayer.stickOffsetY = -16;
		}
		if ( downPressed == true ) {
			myPlayer.stickOffsetY = 16;
		}

		if ( actionButton1 == true ) {
			actionButton1Locked = true;
			myPlayer.actionPressed = true;
		}

		if ( myWorld.isCoop == true ) {
			if ( pl2_leftPressed == true ) {
				myPlayer2.leftPressed = true;
				myPlayer2.stickOffsetX = -16;
				pl2_leftLocked = true;
			}
			if ( pl2_rightPressed == true ) {
				myPlayer2.rightPressed = true;
				myPlayer2.stickOffsetX = 16;
				pl2_rightLocked = true;
			}
			if ( pl2_upPressed == true ) {
				myPlayer2.upPressed = true;
				myPlayer2.stickOffsetY = -16;
			}
			if ( pl2_downPressed == true ) {
				myPlayer2.stickOffsetY = 16;
			}

			if ( pl2_actionButton1 == true ) {
				pl2_actionButton1Locked = true;
				myPlayer2.actionPressed = true;
			}
		}

		if ( isAnalog == true ) {
			myPlayer.isAnalog = true;
			myPlayer.stickOffsetX = (int) pl1_stickX;
			// The Y axis is negated so positive means down, matching the +16 used for down.
			myPlayer.stickOffsetY = -( (int) pl1_stickY );

			if ( myWorld.isCoop ) {
				myPlayer2.isAnalog = true;
				myPlayer2.stickOffsetX = (int) pl2_stickX;
				myPlayer2.stickOffsetY = -( (int) pl2_stickY );
			}
		}

	}

    // Sets up a freshly generated dungeon level: exits, shop, special rooms, monsters, items and hostages,
    // then spawns the monsters.
    public final void postGeneratePass() {

        // convert our worldMap to a render map
        myWorld.createRenderMap();

        myWorld.shopID = 4;
        while (myWorld.shopID==4) myWorld.shopID = getRandom(16) + 1;


        // overides for player's items
        if (myWorld.shopID == 12 && !activePlayer.hasSeenLifeSpring) myWorld.shopID++;


        // The checks run from 17 downward, so the 13 produced by the life spring check above
        // still meets the shield check for 13. A reroll is tested only by the checks after it.
        if (myWorld.shopID == 17 && myPlayer.hasResurrect) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 16 && myPlayer.hasLensSecret) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 15 && myPlayer.hasShield > 0 && myPlayer.hasShieldType > 1)
            myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 14 && myPlayer.hasShield > 0 && myPlayer.hasShieldType > 0)
            myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 13 && myPlayer.hasShield > 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 12 && myPlayer.hasCup) myWorld.shopID = getRandom(3) + 1;
        if ((myWorld.shopID == 9 || myWorld.shopID == 10) && myPlayer.plRune != 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 8 && myPlayer.hasCloack > 0) myWorld.shopID = getRandom(3) + 1;
        if (myWorld.shopID == 7 && myPlayer.hasRegen > 0) myWorld.shopID = getRandom(3) + 1;

        // This comes after the item overrides, so in coop a dead player always gets shop 17,
        // whatever was rolled.
        if (myWorld.isCoop){
            if (myPlayer.died || myPlayer2.died){
                myWorld.shopID = 17;
            }
        }

        int maxExitCount = 1;
        int maxCount = 2;			// how many exit points in the map?
        int triesLeft;

        // On skill 0, levels 0 and 1 get only the exit leading up.
        if (activePlayer.playerSkillLevel == 0 && myWorld.dungeonLevel < 2) {
            maxCount = 1;
        }
        while (maxExitCount <= maxCount) {

            boolean done = false;
            // The search starts at the last room. It is clamped to room 0 when no rooms were
            // counted.
            int i = roomID - 1;
            if (i < 0) {
                i = 0;	// no realrooms? big area room cave?
            }

            myCanvas.tx = -1;
            triesLeft = 16;

            while (!done) {

                //	get random pos on map. can be in room or not
                tx = (roomList[i].x + (getRandom(roomList[i].w) ));
                myCanvas.ty = (roomList[i].y + (getRandom(roomList[i].h) ));
                // A candidate tile must be open and reachable from the player start. After that,
                // the door sits on the room's centre column, at the first solid tile above the
                // candidate row.
                if (!myWorld.isSolid(tx, ty)) {
                    if (hasPath(tx, ty, playerStartX, playerStartY, true)) {

                        // find the next wall
                        tx = (roomList[i].x + (roomList[i].w >> 1) );
                        while (!myWorld.isSolid(tx, ty)) myCanvas.ty--;

                        // The door needs walls on the left, on the right and above, so it sits in
                        // a notch in a wall.
                        if (myWorld.isWall(tx - 1, ty) && myWorld.isWall(tx + 1, ty)) {
                            if (myWorld.isWall(tx, ty - 1)) {
                                // Tile 46 marks a tile already used as an exit door, so the second
                                // exit cannot land on the first.
                                if (myWorld.getTileRenderMap(tx, ty) != 46) {

                                    // The render map is 32 tiles wide. For example, tile (5,3) is
                                    // index 5 + 3*32 = 101.
                                    myWorld.renderMap[tx + ty * 32] = 46;

                                    if (maxExitCount == 1) {
                                        // first exit leads up
                                        monsterAdd(Monster.mEXIT, tx, ty, 2, maxExitCount);
                                        // Shifting by 4 turns a tile coordinate into a pixel
                                        // coordinate of 16 per tile. For example, tile 5 becomes
                                        // 80.
                                        myWorld.exitDoorX = tx << 4;
                                        myWorld.exitDoorY = ty << 4;
                                    } else if (!myPlayer.died && !myPlayer2.died && !myWorld.currentQuest && getRandom(64) < 44
                                            && (activePlayer.playerSkillLevel > 0 || myWorld.dungeonLevel > 3)) {
                                        monsterAdd(Monster.mEXIT, tx, ty, 2, -3);	// animated stairs
                                    } else if (activePlayer.playerSkillLevel > 0 || myWorld.dungeonLevel > 1) {
                                        // second exit leads down to new dungeon
                                        monsterAdd(Monster.mEXIT, tx, ty, 2, -1);	// normal leads down
                                    }
                                    // A found wall spot ends the search even when neither stairs
                                    // branch adds a monster, so the second exit can end up with no
                                    // stairs.
                                    done = true;
                                }
                            }
                        }
                    }
                }
                // After 16 failed tries in a room, the search moves to the previous room. Once it
                // passes room 0, the first exit falls back to the player's start column and the
                // second exit is dropped.
                if (!done) {
                    // reduce room number every 16 tries
                    triesLeft--;
                    if (triesLeft <= 0) {
                        triesLeft = 16;
                        i--;
                        if (i < 0) {
                            // signal done
                            if (maxExitCount == 1) {
                                tx = playerStartX;
                                myCanvas.ty = playerStartY;

                                // find a wall? first the other way so it wont be over walkable tiles
                                while (!myWorld.isSolid(tx, myCanvas.ty) && myCanvas.ty >0) myCanvas.ty--;

                                // first exit leads up
                                monsterAdd(Monster.mEXIT, tx, myCanvas.ty, 2, maxExitCount);
                                myWorld.renderMap[tx + myCanvas.ty * 32] = 46;
                                myWorld.exitDoorX = tx << 4;
                                myWorld.exitDoorY = myCanvas.ty << 4;
                                done = true;
                            } else {
                                done = true;
                            }
                        }

                    }
                }

            }
            maxExitCount++;
        }


        // no fullights play with animated torches
        if (!myWorld.fullLit && !myWorld.inDarkness) {
            // This checks every fifth column from 1: 1, 6, 11, 16, 21 and 26. Each tile 2 found
            // there becomes 36 and gets a type 6 monster.
            for (int y = 1; y < 30; y++) {
                for (int x = 1; x < 30; x+=5) {
                    if (myWorld.renderMap[x + y * 32] == 2) {
                        myWorld.renderMap[x + y * 32] = 36;
                        monsterAdd(Monster.mFLAME, x, y, 0, 0);
                    }
                }
            }
        }

        // reset spawner
        myWorld.maxSpawnBeforeKey = 58;
        // Level 10 gives 10/4 + 64 = 66. The cap of 100 is reached at level 144.
        myWorld.maxSpawnLeft = (myWorld.dungeonLevel >> 2) + 64;
        if (myWorld.maxSpawnLeft > 100)	myWorld.maxSpawnLeft = 100;

        if (myWorld.isCoop){
            // This is added after the cap, so coop can reach 120.
            myWorld.maxSpawnLeft += 20;
        }

        // Level 10 gives 8 + 20 = 28.
        myWorld.maxMonstersLive = 8 + (myWorld.dungeonLevel << 1);
        myWorld.curMonstersLive = 0;

        // bushes to replace stalaktites
        int i;
        // This runs only on levels 9 to 21. The count is level minus 2, capped at 8, so level 9
        // gets 7 and level 10 and up get 8.
        if (myWorld.dungeonLevel > 8 && myWorld.dungeonLevel < 22) {
            i = myWorld.dungeonLevel - 4;
            i += 2;
            if (i > 8) i = 8; // max 8 spawns
            tx = 0;
            myCanvas.ty = 0;
            // maxExitCount is reused as a budget of 128 random picks. It is reset after each
            // placement. Once it runs out, the remaining spawns are skipped.
            maxExitCount = 128;
            while (i > 0 && maxExitCount > 0) {

                if (maxExitCount > 0) {
                    // A spot qualifies only if it is open, with walls directly above and below.
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty) || (!myWorld.isWall(tx,myCanvas.ty-1) || !myWorld.isWall(tx,myCanvas.ty+1)))) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    // add "stalaktite"
                    monsterAdd(Monster.mWALLSPIKE, tx, myCanvas.ty, 9, 0);
                    // Marker 99 makes the tile count as solid for the later placement passes. All
                    // 99s are cleared before the final decoration passes.
                    myWorld.put(tx,myCanvas.ty,99);	// mark blocking
                    i--;
                    maxExitCount = 128;
                }
                tx = 0;
                myCanvas.ty = 0;
            }
        }

        boolean addedSpecialItem = false;
        boolean done;

        // This runs on even levels at skill above 2. It uses the first room after room 0 that is
        // larger than 4 by 4, and the whole block around its centre must be open.
        if (!addedSpecialItem && myWorld.dungeonLevel%2 == 0 && activePlayer.playerSkillLevel > 2) {

            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {
                if (roomList[i].w > 4 && roomList[i].h > 4) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx+2, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx+2, myCanvas.ty-1)
                    && !myWorld.isSolid(tx-1, myCanvas.ty-1)
                    && !myWorld.isSolid(tx+2, myCanvas.ty-2)
                    && !myWorld.isSolid(tx-1, myCanvas.ty-2)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx+1, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)
                    && !myWorld.isSolid(tx+1, myCanvas.ty+1)
                    && !myWorld.isSolid(tx, myCanvas.ty-2)
                    && !myWorld.isSolid(tx+1, myCanvas.ty-2)
                    ) {
                monsterAdd(Monster.mAVATAR, tx, myCanvas.ty-2, 9, 102);
                myWorld.putarea(tx, myCanvas.ty, 2, 1, 1);
                addedSpecialItem = true;
                // This flag gates shop 12 on later levels. Without it, the life spring check
                // turns a rolled 12 into 13.
                activePlayer.hasSeenLifeSpring = true;
            }
        }

        // This rolls at about 3 in 80, and only when the life spring was not placed.
        if (!addedSpecialItem && activePlayer.playerSkillLevel > 3 && getRandom(80) > 76) {

            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {

                if (roomList[i].w > 3 && roomList[i].h > 3) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)

                    ) {
                monsterAdd(Monster.mAVATAR, tx, myCanvas.ty, 9, 103);
                monsterAdd(Monster.mSWITCH, tx, myCanvas.ty+1, 9, 0);

                myWorld.put(tx, myCanvas.ty, 1);

                // This repeats until three open plus-shaped spots are found, with no budget.
                i = 3;
                while (i>0) {
                    tx = getRandom(28) + 2;
                    myCanvas.ty = getRandom(28) + 2;
                    if (!myWorld.isSolid(tx, myCanvas.ty) && !myWorld.isSolid(tx-1, myCanvas.ty) && !myWorld.isSolid(tx+1, myCanvas.ty) && !myWorld.isSolid(tx, myCanvas.ty-1) && !myWorld.isSolid(tx, myCanvas.ty+1)) {
                        monsterAdd(Monster.mSWITCH, tx, myCanvas.ty, 9, 0);
                        i--;
                    }
                }

                initAnimation(4);
            }

        }

        // This runs only on levels 13 to 19. The count is level minus 4, so level 13 gets 9. Spots
        // inside room 0, edges included, are rejected.
        if (myWorld.dungeonLevel > 12 && myWorld.dungeonLevel < 20) {
            // tentacle area

            i = myWorld.dungeonLevel - 10;
            i += 6;
            tx = 0;
            myCanvas.ty = 0;
            maxExitCount = 128;
            // i counts down on every pass, even when nothing was placed.
            while (i > 0) {

                if (maxExitCount > 0) {
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty)
                            || (tx>=roomList[0].x && tx<=roomList[0].x+roomList[0].w && myCanvas.ty >= roomList[0].y && myCanvas.ty <= roomList[0].y+roomList[0].h))) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    // The three type 9 monsters share one tile and differ only in their last
                    // argument, 1 to 3.
                    monsterAdd(Monster.mSPIKES, tx, myCanvas.ty, 6, 1);
                    monsterAdd(Monster.mSPIKES, tx, myCanvas.ty, 6, 2);
                    monsterAdd(Monster.mSPIKES, tx, myCanvas.ty, 6, 3);

                    myWorld.put(tx,myCanvas.ty,99);
                    maxExitCount = 128;
                }
                myCanvas.ty = 0;
                tx = 0;
                i--;
            }
        }


        if (myWorld.dungeonLevel > 26 && getRandom(24) > 20) {


            // The count is level minus 18, so level 27 gets 9. Both the tile and the one to its
            // right must be open.
            i = myWorld.dungeonLevel - 20;
            i += 2;
            tx = 0;
            myCanvas.ty = 0;
            maxExitCount = 128;
            while (i > 0) {

                if (maxExitCount > 0) {
                    while (maxExitCount > 0 && (myWorld.isSolid(tx,myCanvas.ty) || myWorld.isSolid(tx+1,myCanvas.ty)	|| (tx>=roomList[0].x && tx<=roomList[0].x+roomList[0].w && myCanvas.ty >= roomList[0].y && myCanvas.ty <= roomList[0].y+roomList[0].h)
                    )) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                        maxExitCount--;
                    }
                }
                if (maxExitCount > 0) {
                    monsterAdd(Monster.mACID, tx, myCanvas.ty, 8, 0);
                    maxExitCount = 128;
                }
                myCanvas.ty = 0;
                tx = 0;
                i--;
            }


        }


        // This uses the same room search as above, on deep levels or on skill above 4 from level
        // 9.
        if (myWorld.dungeonLevel > 24 || (activePlayer.playerSkillLevel > 4 && myWorld.dungeonLevel > 8)) {


            tx = 0;
            myCanvas.ty = 0;
            done = false;
            i = 1;
            while (i < roomID && !done) {
                 if (roomList[i].w > 3 && roomList[i].h > 3) {
                    done = true;
                    tx = roomList[i].x + (roomList[i].w>>1) - 1;
                    myCanvas.ty = roomList[i].y + (roomList[i].h>>1);
                }
                i++;
            }
            if (done
                    && !myWorld.isSolid(tx, myCanvas.ty)
                    && !myWorld.isSolid(tx+1, myCanvas.ty)
                    && !myWorld.isSolid(tx-1, myCanvas.ty)
                    && !myWorld.isSolid(tx, myCanvas.ty-1)
                    && !myWorld.isSolid(tx, myCanvas.ty+1)
                    ) {
                monsterAdd(Monster.mFLAMERTURRET, tx, myCanvas.ty, 10, getRandom(2));
            }
        }


        // add power item room
        done = false;

            // first add the Permanent hidden room
        if (!myWorld.isCoop && activePlayer.playerSkillLevel > 4 && activePlayer.startXPLevel[myPlayer.plClass+1] < 9
                && myWorld.dungeonLevel == myWorld.permaHiddenInLevel) {

            // done stops a second perma item from being added on the same level.
            addPermaItem(myPlayer.plClass+1, false);
            done = true;
        }


        if (!done && !myWorld.isCoop) {
            // are we good enough to gain future permaitems?
            tx2 = getRandom(100);
            // tx2 is reused as a roll. The 33 to 35 window gives item 8 about a 3 in 100 chance,
            // and only while none has been collected.
            if (myWorld.dungeonLevel > 30 && (activePlayer.startXPLevel[myPlayer.plClass+1] > activePlayer.permaCount[7] * 2) ) {
                addPermaItem(7, false);
            } else if (myWorld.dungeonLevel > 30 && activePlayer.permaCount[8] == 0 && (tx2 > 32 && tx2 < 36)) {
                addPermaItem(8, false);
            }
        }

        addItem(myWorld.dungeonLevel, 3, false);

        // adds required items
        addItem(8, 0, false);
        addItem(10, 1, false);
        addItem(12, 4, false);
        addItem(8, 2, false);


        // clear out all the markers we used
        myWorld.clean(99);
        // Marker 2 is cleared after all the placement that relied on it.
        myWorld.clean(2);

        // hidden hostage?
        myWorld.hasHostage = false;

        // no hidden hostages on very starting levels in easy
        if ((activePlayer.playerSkillLevel == 1 && myWorld.dungeonLevel > 6) || (myWorld.dungeonLevel > 2 && activePlayer.seenAnimation[5]) || activePlayer.playerSkillLevel > 2) {
            // The hostage flag is reset on every level and set only under these skill and level
            // rules.
            myWorld.hasHostage = true;
            addItem(getRandom(3) + 1,100,false);
        }


        // add some logs
        for (int x = 0; x < TileMap.tileMapW; x++) {
            for (int y = 0; y < TileMap.tileMapH; y++) {
                if (myWorld.getTileRenderMap(x, y) == 34) {
                    // wall
                    if (myWorld.isSolidForMonster(x-1, y) && myWorld.isSolidForMonster(x+1, y)) {

                        // Wall tile 34 set between two monster-solid tiles becomes 37 on 15 of 64
                        // rolls.
                        if (getRandom(64) > 48) {
                            myWorld.putRendermap(x,y,37);
                        }

                    }

                }
            }
        }

        // add a little bloody stuff
        for (int x = 0; x < TileMap.tileMapW; x++) {
            for (int y = 0; y < TileMap.tileMapH; y++) {
                if (myWorld.getTileRenderMap(x, y) == 44) {
                    // blood
                    if (getRandom(64) < 26) {
                        // tx is reused as a scratch roll to pick one of four blood tiles.
                        tx = getRandom(4);
                        switch (tx) {
                            case 0:
                                myWorld.putRendermap(x,y,62);
                                break;
                            case 1:
                                myWorld.putRendermap(x,y,63);
                                break;
                            case 2:
                                myWorld.putRendermap(x,y,70);
                                break;
                            case 3:
                                myWorld.putRendermap(x,y,71);
                                break;
                        }

                    }

                }
            }
        }



        if (activePlayer.playerSkillLevel > 2) {
            if (myWorld.dungeonLevel > 5) {
                // This adds 4 plus getRandom(8) push boxes. The search starts at (0,0), so it
                // rerolls only while the current tile is solid for monsters.
                i = (getRandom(8)) + 4;
                myCanvas.ty = 0;
                tx = 0;
                while (i > 0) {
                    // fill map with some pushboxes
                    while (myWorld.isSolidForMonster(tx, myCanvas.ty)) {
                        tx = getRandom(28) + 2;
                        myCanvas.ty = getRandom(28) + 2;
                    }
                    monsterAdd(Monster.mMEETSPAWN, tx, myCanvas.ty, 6, 0);
                    tx = 0;
                    myCanvas.ty = 0;
                    i--;
                }
            }
        }


        // give mega monsters
        if (activePlayer.playerSkillLevel > 2 && getRandom(128) > 120 && myWorld.dungeonLevel > 5) {
            // With delayed spawn, the fill loop is skipped and maxSpawnLeft keeps its value.
            myWorld.delayedSpawn = true;
        } else {
            myWorld.delayedSpawn = false;
            // fill map with monsters
            while (myWorld.maxSpawnLeft > 0) {
                myWorld.worldAge = getRandom(1000);
                spawnMonster();
            }
        }

    }

	public final void spawnMonster() {
	// lets see if we can automatically spawn a new monster
		tx = 0;
		ty = 0;
		// pick a free tile away from the player
		while(myWorld.isSolidForMonster(tx,ty)) {
			// Candidates are tiles shifted into pixels (16 per tile) so they can be compared with
			// the player's pixel position. A spot within 64 pixels (4 tiles) on both axes is
			// redrawn. For example, tile 10 becomes 160 and is rejected while player.x is between
			// 97 and 223 and y is that close too.
			tx = (getRandom(28)+2)<<4;
			ty = (getRandom(28)+2)<<4;
			while(tx>(myPlayer.x-64) && tx<(myPlayer.x+64) && ty>(myPlayer.y-64) && ty<(myPlayer.y+64)) {
				tx = (getRandom(28)+2)<<4;
				ty = (getRandom(28)+2)<<4;
			}
			// Back to tile coordinates. Every monsterAdd below takes tiles, except the group of
			// four.
			tx = tx>>4;
			ty = ty>>4;
		}

		if((myWorld.worldAge%12)==0) {
			// 999 means "no kill quest" and passes the >=4 and >=3 tests below.
			tx2 = 999;
			if(myWorld.currentQuest && myWorld.currentQuestType==0) { // Kill X type
				tx2 = myWorld.currentQuestItem+1; // +1 to ensure it's a positive value
			}
			// The result is a negative type. It is passed unchanged when delayedSpawn is set and
			// negated otherwise.
			if(myWorld.dungeonLevel>6 && tx2>=4) {
				tx2 = -(4+getRandom(3)); // higher monsters
			} else if(myWorld.dungeonLevel>4 && tx2>=3) {
				tx2 = -(2+getRandom(4)); // higher monsters
				// Draws of -3 and -5 fall back to -2 until the player's skill level is high
				// enough.
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else if(myWorld.dungeonLevel>3) {
				tx2 = -(1+getRandom(4)); // higher monsters
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else if(myWorld.dungeonLevel>2) {
				tx2 = -(1+getRandom(3)); // higher monsters
				if(tx2==-3 && activePlayer.playerSkillLevel<2) { tx2 = -2; }
				if(tx2==-5 && activePlayer.playerSkillLevel<3) { tx2 = -2; }
			} else {
				tx2 = -1;
			}
			if(myWorld.delayedSpawn) {
				monsterAdd(Monster.mSKULL,tx,ty,6,tx2);
			} else {
				monsterAdd(Monster.mSKULL,tx,ty,6,-tx2);
			}
			myWorld.maxSpawnLeft--;
		} else if((myWorld.worldAge%54)==0 && myWorld.checkCorners(tx,ty,false,false,false,false) && ((activePlayer.playerSkillLevel>4 && (myWorld.dungeonLevel>4 || getRandom(80)<16)) || myWorld.dungeonLevel>10)) {
			if(myWorld.dungeonLevel>10) {
				tx2 = getRandom(40+((myWorld.dungeonLevel-10)*20)); // higher monsters	
			} else {
				tx2 = getRandom(40); 
			}
			if(tx2>60 && activePlayer.playerSkillLevel>5) { // needs skill level 6
					monsterAdd(Monster.mCYCLOP,tx,ty,8,2);
			} else if(tx2>40 && activePlayer.playerSkillLevel>4) { // needs skill level 5
					monsterAdd(Monster.mROCKO,tx,ty,8,0);
			} else if(tx2>20) {
					monsterAdd(Monster.mCYCLOP,tx,ty,8,0);
			}
			myWorld.maxSpawnLeft--;
		} else if(activePlayer.playerSkillLevel>3 && (myWorld.dungeonLevel>9 || getRandom(80)<8) && (myWorld.worldAge%40)==0) {
			monsterAdd(Monster.mFLAMEHEAD,tx,ty,8,0);
			myWorld.maxSpawnLeft--;
		} else if((myWorld.dungeonLevel<=15 && (activePlayer.playerSkillLevel<=4 || myWorld.dungeonLevel<=3)) || getRandom(40)<=20 || (myWorld.worldAge%38)!=0) {
			if(activePlayer.playerSkillLevel>3 && getRandom(20) > 16 && (myWorld.worldAge%16)==0) { // group of four
				// These four take pixel positions, offset by 4 pixels to form a 2x2 cluster inside
				// one tile.
				monsterAdd(Monster.mMEETBOYTINY,(tx<<4),(ty<<4),8,-tx2);
				monsterAdd(Monster.mMEETBOYTINY,(tx<<4)+4,(ty<<4)+4,8,-tx2);
				monsterAdd(Monster.mMEETBOYTINY,(tx<<4)+4,(ty<<4),8,-tx2);
				monsterAdd(Monster.mMEETBOYTINY,(tx<<4),(ty<<4)+4,8,-tx2);
			} else {
				if(getRandom(28)>25 && (myWorld.worldAge%64)==0 && myWorld.checkCorners(tx,ty,false,false,false,false) && (activePlayer.playerSkillLevel>5 || myWorld.dungeonLevel>35) && myPlayer.plLevel>4) {
					monsterAdd(Monster.mCYCLOP,tx,ty,8,3);
				}
			}
		} else {
			if(myWorld.delayedSpawn) {
				monsterAdd(Monster.mMEETBOY,tx,ty,8,tx2);
			} else {
				monsterAdd(Monster.mMEETBOY,tx,ty,8,-tx2);
			}
		}

	}

	
	public final void postGenerateShop() {
		myWorld.createRenderMap();
		// add tables
		if(!myWorld.fullLit) {
			for (int ty = 1; ty<30; ty++) {
				for (int tx = 1; tx<30; tx+=5) {
					// Only every fifth column is checked. A renderMap value of 2 becomes a table
					// (36) with a matching object.
					if(myWorld.renderMap[(ty*32) + tx]==2) {
						myWorld.renderMap[(ty*32) + tx] = 36;
						monsterAdd(Monster.mFLAME,tx,ty, 0,0);
					}
				}
			}
		}

		// This uses roomList[2], so the map must hold at least three rooms. Maps are 32 tiles
		// wide, so index = x + y*32.
		tx = roomList[2].x + 1;
		ty = roomList[2].y + 2;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 48;
		myWorld.renderMap[(tx+1)+ ((ty)*32)] = 49;
		myWorld.renderMap[(tx+2)+ ((ty)*32)] = 50;

		// Render tiles alone don't block movement; tileMap 1 makes the same cells solid.
		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx+1)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx+2)+ ((ty)*32)] = 1; // set as solid


		tx = roomList[2].x + 1;
		// y-1 is the wall row just above the room.
		ty = roomList[2].y - 1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 51;
		myWorld.renderMap[(tx)+ ((ty+1)*32)] = 52;

		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx)+ ((ty+1)*32)] = 1; // set as solid

		tx = roomList[2].x;
		ty = roomList[2].y - 1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 51;
		myWorld.renderMap[(tx)+ ((ty+1)*32)] = 52;

		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid
		myWorld.tileMap[(tx)+ ((ty+1)*32)] = 1; // set as solid


		if(!myWorld.isCoop) {
			monsterAdd(Monster.mITEM, roomList[2].x + 5, roomList[2].y, 7, myWorld.shopID);
		}
		monsterAdd(Monster.mAVATAR, roomList[2].x + 2, roomList[2].y + 1, 11, 0);

		tx = roomList[2].x + 5;
		ty = roomList[2].y;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 56;
		myWorld.tileMap[(tx)+ ((ty)*32)] = 1; // set as solid

		monsterAdd(Monster.mEXIT, roomList[0].x,roomList[0].y-1,2,-2); // EXIT

		myWorld.clean(99);
	}
	
	public final void postGenerateQuest() {
		myWorld.createRenderMap();
		tx = roomList[0].x-1;
		ty = roomList[1].y-1;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 36;
		monsterAdd(Monster.mFLAME, tx, ty, 0,0); // table
		tx+=4;
		myWorld.renderMap[(tx)+ ((ty)*32)] = 36;
		monsterAdd(Monster.mFLAME, tx, ty, 0,0); // table

		// mark room
		tx = roomList[0].x;
		ty = roomList[0].y + roomList[0].h - 1;
		// Paints a three-tile-wide strip upward from the bottom row of room 0 to the top row of
		// room 1, skipping solid tiles.
		while(ty>=roomList[1].y) {
			if(!myWorld.isSolid(tx,ty)) {
				myWorld.putRendermap(tx,ty,57);
			}
			if(!myWorld.isSolid(tx+1,ty)) {
				myWorld.putRendermap(tx+1,ty,58);
			}
			if(!myWorld.isSolid(tx+2,ty)) {
				myWorld.putRendermap(tx+2,ty,59);
			}
			ty-=1;
		}

		// mark two rows across the second room
		tx = roomList[1].x;
		// This must run after the strip. Rows y+2 and y+4 of room 1 turn strip tiles 57-59 into
		// 60-62 where they cross it, and everything else into 53.
		while(tx<roomList[1].x+roomList[1].w) {
			ty = roomList[1].y+2;
			if(myWorld.getTileRenderMap(tx,ty)==57) {
				myWorld.putRendermap(tx,ty,60);
			} else if(myWorld.getTileRenderMap(tx,ty)==58) {
				myWorld.putRendermap(tx,ty,61);
			} else if(myWorld.getTileRenderMap(tx,ty)==59) {
				myWorld.putRendermap(tx,ty,62);
			} else {
				myWorld.putRendermap(tx,ty,53);
			}
			ty+=2;
			if(myWorld.getTileRenderMap(tx,ty)==57) {
				myWorld.putRendermap(tx,ty,60);
			} else if(myWorld.getTileRenderMap(tx,ty)==58) {
				myWorld.putRendermap(tx,ty,61);
			} else if(myWorld.getTileRenderMap(tx,ty)==59) {
				myWorld.putRendermap(tx,ty,62);
			} else {
				myWorld.putRendermap(tx,ty,53);
			}
			tx++;
		}
		tx = roomList[1].x+2;
		ty = roomList[1].y;
		monsterAdd(Monster.mAVATAR, tx, ty, 9,100);
		monsterAdd(Monster.mAVATAR, tx+1, ty+1, 11,101);
		tx++;
		ty++;
		// Leaves no spawns for this map.
		myWorld.maxSpawnLeft = 0;

		myWorld.clean(99);
	}

	public final void addItem(int count, int type, boolean needPath) {
		// give up after 16 failed placements
		int itterate = 16; tx = 0; ty = 0; boolean valid = false;
		while(count>0 && itterate>0) {
			valid = false;
			while(myWorld.isSolid(tx,ty)) {
				tx = getRandom(28)+2;
				ty = getRandom(28)+2;
			}
			if(!needPath || (needPath && hasPath(tx,ty,playerStartX,playerStartY,true))) {
				valid = true;
				if(type==100) {
					monsterAdd(Monster.mAVATAR, tx,ty, 11,99);
				} else if(type==101) {
					// needs free tiles on all four sides
					if(myWorld.isSolid(tx-1,ty) || myWorld.isSolid(tx+1,ty) || myWorld.isSolid(tx,ty-1) || myWorld.isSolid(tx,ty+1)) {
						valid = false;
					} else {
						monsterAdd(Monster.mALTAR, tx,ty, 6,1);
					}
				} else {
					monsterAdd(Monster.mITEM, tx,ty, 7,type);
				}
			}
			// Resetting to 0,0 makes the inner loop draw a fresh random tile on the next pass.
			tx = 0; ty = 0;
			if(valid) { count--; }
			else { itterate--; }
		}

	}
	public final void addPermaItem(int type, boolean needPath) {
		// item needs a validation. If nothing found in 16 random places, give up
		int itterate = 16; tx = 0; ty = 0;
		while(itterate>0) {
			boolean valid = false;
			while(myWorld.isSolid(tx,ty)) {
				tx = getRandom(28)+2;
				ty = getRandom(28)+2;
			}
			if(!needPath || (needPath && hasPath(tx,ty,playerStartX,playerStartY,true))) {
				valid = true;
				monsterAdd(Monster.mPICKUP, tx,ty, 7,type);
			}
			tx = 0; ty = 0;
			// -1 ends the loop after the first placement.
			if(valid) { itterate = -1; }
			else { itterate--; }
		}
	}



	
	public final void loadTiles() {
		// Only sprites[2] changes. Any other SpriteSet value keeps the previous tile sheet.
		switch(myWorld.SpriteSet) {
			case 1:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t01);
				break;
			case 2:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t02);
				break;
			case 3:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t03);
				break;
			case 4:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t04);
				break;
			case 5:
				sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t05);
				break;
			default:
				break;
		}
	}

	public final void generateCave() {
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		// Dark levels need a high draw, a dungeon level of 3 mod 4, and skill over 3.
		if(getRandom(48)>40 && (myWorld.dungeonLevel%4)>2 && activePlayer.playerSkillLevel>3) { // dark levels
			myWorld.inDarkness = true;
		}
		// The bound grows by 10 every three dungeon levels (level 9: 50+30 = 80), so later tile
		// sets become reachable deeper down.
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			// Draws of 100 or more fall back to set 1.
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<TileMap.tileMapH; yi++) {
			for (int xi = 0; xi<TileMap.tileMapW; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				// fogMap is 64 wide: (yi*32)<<1 equals yi*64.
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		// Only 16 placement attempts are made in total, so fewer than maxRooms rooms may result;
		// roomID ends as the number built.
		int maxLoop = 16; int maxRooms = 5;
		if(myWorld.isCoop) { maxRooms = 7; }
		boolean roomSafe = true;

		while (roomID<maxRooms && maxLoop>0) {
			roomSafe = true;
			// create random rooms
			if(myWorld.isCoop) {
				roomList[roomID].w = (5+getRandom(3));
				roomList[roomID].h = (5+getRandom(3));
				// The +3 keeps at least three wall tiles on the left and top of every room.
				roomList[roomID].x = getRandom(TileMap.tileMapW - (roomList[roomID].w+5)) + 3;
				roomList[roomID].y = getRandom(TileMap.tileMapH - (roomList[roomID].h+5)) + 3;
			} else {
				roomList[roomID].w = (3+getRandom(3));
				roomList[roomID].h = (3+getRandom(3));
				roomList[roomID].x = getRandom(TileMap.tileMapW - (roomList[roomID].w+5)) + 3;
				roomList[roomID].y = getRandom(TileMap.tileMapH - (roomList[roomID].h+5)) + 3;
			}
			// check for overlap
			for (int ix = roomList[roomID].x-2; ix <= (roomList[roomID].x+roomList[roomID].w+1); ix++) {
				for (int iy = roomList[roomID].y-2; iy <=  (roomList[roomID].y+roomList[roomID].h+1); iy++) {
					// keep a wall between rooms
					if(ix>=0 && iy>=0 && ix<TileMap.tileMapW && iy<TileMap.tileMapH) {
						if (myWorld.tileMap[(ix) + (iy* 32)] == 0) {
							roomSafe = false;
						} 
					}
				}
			}

			if(roomSafe) {
				for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
					for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
						myWorld.tileMap[ix + (iy* 32)] = 0;
					}
				}
				roomList[roomID].fill();
				// roomID only advances on success, so a rejected attempt reuses the same roomList
				// entry.
				roomID++;
			}
			maxLoop--;
		}
	}

	public final void generateCoinRoom() {
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<TileMap.tileMapH; yi++) {
			for (int xi = 0; xi<TileMap.tileMapW; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		roomID = 0;
		// single fixed room
		roomList[roomID].w = 11;
		roomList[roomID].h = 6;
		roomList[roomID].x = 7;
		roomList[roomID].y = 18;

		for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
			for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
				myWorld.tileMap[ix + (iy* 32)] = 0;
			}
		}

		playerStartX = roomList[0].x + 5;
		playerStartY = roomList[0].y + roomList[0].h + 2;
		myPlayer.gameReset(playerStartX,playerStartY);	
		if(myWorld.isCoop)		
			myPlayer2.gameReset(playerStartX+1,playerStartY);	

		myWorld.createRenderMap();
		// add tables
		for (int ty = 1; ty<30; ty++) {
			for (int tx = 1; tx<30; tx+=5) {
				if(myWorld.renderMap[(ty*32) + tx]==2) {
					myWorld.renderMap[(ty*32) + tx] = 36;
					monsterAdd(Monster.mFLAME,tx,ty, 0,0);
				}
			}
		}

		// 24 items of type 4 and 3 of type 3, placed without path checks.
		addItem(24, 4, false);
		addItem(3, 3, false);

		// The door sits in the wall row just above the room; exitDoorX/Y must match it.
		monsterAdd(Monster.mEXIT, roomList[0].x + 5, roomList[0].y - 1, 2,1); // exit door
		myWorld.exitDoorX = (roomList[0].x + 5) << 4;
		myWorld.exitDoorY = (roomList[0].y - 1) << 4;

		myPlayer.addKey(myWorld);

		myWorld.clean(99);
	}

	public final void generateItemRoom() {
		myWorld.fullLit = false;
		myWorld.inDarkness = true;
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if(tx<20) {
			myWorld.SpriteSet = 1;
		} else if(tx<40) {
			myWorld.SpriteSet = 2;
		} else if(tx<60) {
			myWorld.SpriteSet = 3;
		} else if(tx<80) {
			myWorld.SpriteSet = 4;
		} else if(tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}

		loadTiles();

		roomID = 0;
		for (int yi = 0; yi<TileMap.tileMapH; yi++) {
			for (int xi = 0; xi<TileMap.tileMapW; xi++) {
				myWorld.tileMap[xi + (yi * 32)] = 1;
			}
		}
		// clear fog
		for (int yi = 0; yi<64; yi++) {
			for (int xi = 0; xi<64; xi++) {
				myWorld.fogMap[xi + ((yi * 32)<<1)] = 0;
			}
		}

		roomID = 0;
		// single fixed room
		roomList[roomID].w = 11;
		roomList[roomID].h = 6;
		roomList[roomID].x = 7;
		roomList[roomID].y = 18;

		for (int ix = roomList[roomID].x; ix < roomList[roomID].x+roomList[roomID].w; ix++) {
			for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h; iy++) {
				myWorld.tileMap[ix + (iy* 32)] = 0;
			}
		}

		playerStartX = roomList[0].x + 5;
		playerStartY = roomList[0].y + 6;
		myPlayer.gameReset(playerStartX,playerStartY);		
		if(myWorld.isCoop)	
			myPlayer2.gameReset(playerStartX+1,playerStartY);	
		myWorld.createRenderMap();

		// random item near the top of the room
		tx = roomList[0].x+5;
		ty = roomList[0].y+1;
		monsterAdd(Monster.mITEM,tx,ty,7,(getRandom(12)+5));
		addItem(24, 4, false);
		addItem(3, 3, false);

		monsterAdd(Monster.mEXIT, roomList[0].x + 5, roomList[0].y - 1, 2,1); // exit door
		myWorld.exitDoorX = (roomList[0].x + 5) << 4;
		myWorld.exitDoorY = (roomList[0].y - 1) << 4;

		myPlayer.addKey(myWorld);

		myWorld.clean(99);
	}

    
    public final void generateArenaRoom() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
		
		// The roll's bound grows by 10 every three dungeon levels. Level 6 gives 50+20=70, so sets
		// 4 and 5 come into reach only as the level rises. From level 15 the bound is 100, and
		// rolls of 100 or more fall back to set 1.
		tx = getRandom(50+((myWorld.dungeonLevel/3)*10));
		if (tx<20) {
			myWorld.SpriteSet = 1;
		} else if (tx<40) {
			myWorld.SpriteSet = 2;
		} else if (tx<60) {
			myWorld.SpriteSet = 3;
		} else if (tx<80) {
			myWorld.SpriteSet = 4;
		} else if (tx<100) {
			myWorld.SpriteSet = 5;
		} else {
			myWorld.SpriteSet = 1;
		}
		loadTiles();
		
		
		roomID = 0;
		for (int shopy = 0; shopy < TileMap.tileMapH; shopy++) {
			for (int shopx = 0; shopx < TileMap.tileMapW; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		// the fog map is twice as wide as the tile map
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				// (shopy*32)<<1 equals shopy*64, so rows are 64 entries apart. For example, row 2,
				// column 5 is index 133.
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 11;
        roomList[roomID].h = 6;
        roomList[roomID].x = 7;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // With this room the start is (12, 26), two rows below the carved area's bottom row 23.
        playerStartX = roomList[0].x+5;
        playerStartY = roomList[0].y+roomList[0].h+2;
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
        
        
        myWorld.createRenderMap();
        
        // This must run after createRenderMap, since it reads renderMap. The local tx and ty hide
        // the static fields here. Only columns 1, 6, 11, 16, 21 and 26 are checked.
        for (int ty = 1; ty < 30; ty++) {
        	for (int tx = 1; tx < 30; tx+=5) {
        		if (myWorld.renderMap[(ty*32)+tx] == 2) {
        			myWorld.renderMap[(ty*32)+tx] = 36;
        			monsterAdd(Monster.mFLAME, tx, ty, 0,0);
        		}
			}
        	
        }
        
        
        
        // pick the arena type, falling back to easier ones at low skill levels
        tx = getRandom(7)+1;
        
        
        // These checks run from 7 downward, so a downgraded value is tested again by the lower
        // rules. For example, at skill 4 a roll of 7 becomes 5, then 3, then 2, and stops at 2.
        // Reordering them changes which arena appears.
        if (tx==7 && activePlayer.playerSkillLevel<6) {
        	tx = 5;
        }
        if (tx==6 && activePlayer.playerSkillLevel<5) {
        	tx = 3;
        }
        if (tx==5 && activePlayer.playerSkillLevel<5) {
        	tx = 3;
        }
        if (tx==4 && activePlayer.playerSkillLevel<3) {
        	tx = 2;
        }
        // Type 3 survives only at skill 9 or above; lower skills fall through to 2.
        if (tx==3 && activePlayer.playerSkillLevel<9) {
        	tx = 2;
        }
        if (tx==2 && activePlayer.playerSkillLevel<2) {
        	tx = 0;
        }
        if (tx==1 && activePlayer.playerSkillLevel<3) {
        	tx = 0;
        }
        
        // spawn monsters
        switch(tx) {
        	case 0:
        		myWorld.maxSpawnBeforeKey = 10;
				myWorld.maxSpawnLeft = 0;
				// Live cap rises by 2 per dungeon level, e.g. level 5 gives 18.
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				
				// Runs 10 times, with i counting 9 down to 0. Positions stay one tile inside the
				// room's edges.
				for (int i = 10; --i >= 0;) {
					monsterAdd(Monster.mSKULL, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, getRandom(2)+1);
				}
        	break;
        	
        	case 1:
        		myWorld.maxSpawnBeforeKey = 10;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				for (int i = 10; --i >= 0;) {
					monsterAdd(Monster.mSKULL, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, 5);
				}
        	break;
        	
        	case 2:
        		myWorld.maxSpawnBeforeKey = 14;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				for (int i = 14; --i >= 0;) {
					monsterAdd(Monster.mSKULL, roomList[0].x+1+getRandom(roomList[0].w-2),roomList[0].y+1+getRandom(roomList[0].h-2), 6, 3);
				}
        	break;
        	
        	case 3:
        		myWorld.maxSpawnBeforeKey = 4;
        		myWorld.maxSpawnLeft = 0;
        		myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
        		myWorld.curMonstersLive = 0;
        		
        		monsterAdd(Monster.mFLAMEHEAD, roomList[0].x+2,roomList[0].y+1, 8, 0);
        		monsterAdd(Monster.mFLAMEHEAD, roomList[0].x+8,roomList[0].y+1, 8, 0);
        		monsterAdd(Monster.mFLAMEHEAD, roomList[0].x+2,roomList[0].y+4, 8, 0);
        		monsterAdd(Monster.mFLAMEHEAD, roomList[0].x+8,roomList[0].y+4, 8, 0);
        	break;
        	
        	case 4:
        		myWorld.maxSpawnBeforeKey = 33;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;
				
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+1,roomList[0].y+1, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+3,roomList[0].y+1, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+6,roomList[0].y+1, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+3,roomList[0].y+3, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+7,roomList[0].y+2, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+1,roomList[0].y+4, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+6,roomList[0].y+5, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+8,roomList[0].y+5, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+2,roomList[0].y+5, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+9,roomList[0].y+1, 6, 0);
				monsterAdd(Monster.mMEETSPAWN, roomList[0].x+8,roomList[0].y+4, 6, 0);
        	break;
        	
        	case 5:
                myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(Monster.mCYCLOP, roomList[0].x+2,roomList[0].y+1, 8, 0);
				monsterAdd(Monster.mCYCLOP, roomList[0].x+5,roomList[0].y+1, 8, 0);
				monsterAdd(Monster.mCYCLOP, roomList[0].x+8,roomList[0].y+1, 8, 0);
        	break;
        		        	
        	case 6:
        		myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(Monster.mROCKO, roomList[0].x+2,roomList[0].y+1, 8, 0);
				monsterAdd(Monster.mROCKO, roomList[0].x+8,roomList[0].y+1, 8, 0);
				monsterAdd(Monster.mROCKO, roomList[0].x+5,roomList[0].y+4, 8, 0);
        	break;
        		        	
        	case 7:
				myWorld.maxSpawnBeforeKey = 3;
				myWorld.maxSpawnLeft = 0;
				myWorld.maxMonstersLive = 8+(myWorld.dungeonLevel<<1);
				myWorld.curMonstersLive = 0;

				monsterAdd(Monster.mCYCLOP, roomList[0].x+2,roomList[0].y+1, 8, 2);
				monsterAdd(Monster.mCYCLOP, roomList[0].x+5,roomList[0].y+1, 8, 2);
				monsterAdd(Monster.mCYCLOP, roomList[0].x+8,roomList[0].y+1, 8, 2);
        	break;
			
			default:
			break;
        }
        
        
        // exit just above the arena
        monsterAdd(Monster.mEXIT, roomList[0].x+5,roomList[0].y-1, 2, 1);
		
		// These must match the exit added just above: column 12, row 17, one row above the room's
		// top row 18.
		myWorld.exitDoorX = (roomList[0].x+5) << 4;
		myWorld.exitDoorY = (roomList[0].y-1) << 4;
		
		myWorld.clean(99);
    }
    
    
    /**
     * Room 0 (x 7-9, row 18) sits directly left of room 1 (x 10-12, rows 16-19). Room 2 (rows
     * 8-13) lies above room 1.
     */
    public final void generateShop() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
    	sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t64);
    	
		
		roomID = 0;
		for (int shopy = 0; shopy < TileMap.tileMapH; shopy++) {
			for (int shopx = 0; shopx < TileMap.tileMapW; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 3;
        roomList[roomID].h = 1;
        roomList[roomID].x = 7;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // room to the right of room[0]
        roomID=1;
        roomList[roomID].w = 3;
        roomList[roomID].h = 4;
        roomList[roomID].x = 10;
        roomList[roomID].y = 16;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        
        roomID=2;
        roomList[roomID].w = 6;
        roomList[roomID].h = 6;
        roomList[roomID].x = 8;
        roomList[roomID].y = 8;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        
        roomList[0].fill();
        roomList[1].fill();
        roomList[2].fill();
        
        
        // generateSecret treats roomID as the count of rooms in use.
        roomID = 3;
        // corridor from room[1] up to room[2]
        int rTargetX = roomList[1].x+1;
        int rTargetY = roomList[1].y;
        // Carves column 11 on rows 16 down to 14, meeting room 2's bottom row 13.
        while (rTargetY>=roomList[2].y+roomList[2].h) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetY--;
		} 
		// corridor from room[0] to room[1]
        rTargetX = roomList[0].x+roomList[0].w;
        rTargetY = roomList[0].y;
        // Room 1 starts at x 10, exactly where room 0 ends, so with these sizes this loop carves
        // nothing.
        while (rTargetX<roomList[1].x) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetX++;
		} 
        
        
        
        // The start is (8, 18); a co-op second player goes one column right.
        playerStartX = roomList[0].x+1;
        playerStartY = roomList[0].y+(roomList[0].h>>1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
    }
    
    public final void generateQuest() {
		
		myWorld.fullLit = false;
		myWorld.inDarkness = false;
		
    	sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t63);
    	
		
		roomID = 0;
		for (int shopy = 0; shopy < TileMap.tileMapH; shopy++) {
			for (int shopx = 0; shopx < TileMap.tileMapW; shopx++) {
				myWorld.tileMap[(shopy*32)+shopx] = 1;
			}
		}
		
		
		for (int shopy = 0; shopy < 64; shopy++) {
			for (int shopx = 0; shopx < 64; shopx++) {
				myWorld.fogMap[((shopy*32)<<1)+shopx] = 0;
			}
		}
   
    	
        // setup rooms
        roomID=0;
        roomList[roomID].w = 3;
        roomList[roomID].h = 3;
        roomList[roomID].x = 11;
        roomList[roomID].y = 18;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        // room above room[0]
        roomID=1;
        roomList[roomID].w = 7;
        roomList[roomID].h = 7;
        roomList[roomID].x = 9;
        roomList[roomID].y = 4;
        for (int ix = roomList[roomID].x; ix <roomList[roomID].x+roomList[roomID].w;ix++) {
            for (int iy = roomList[roomID].y; iy < roomList[roomID].y+roomList[roomID].h;iy++) {
            	myWorld.tileMap[(iy*32)+ix] = 0;
            }
        }
        
        roomList[0].fill();
        roomList[1].fill();
        
        
        // generateSecret treats roomID as the count of rooms in use.
        roomID = 2;
        // corridor from room[0] up to room[1]
        int rTargetX = roomList[0].x+1;
        int rTargetY = roomList[0].y;
        // Carves column 12 on rows 18 down to 11, meeting room 1's bottom row 10.
        while (rTargetY>=roomList[1].y+roomList[1].h) {
			myWorld.tileMap[(rTargetY*32)+rTargetX] = 0;
			rTargetY--;
			} 
           
        
        
        // The start is (12, 19), the middle row of the 3x3 room.
        playerStartX = roomList[0].x+1;
        playerStartY = roomList[0].y+(roomList[0].h>>1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
        if (myWorld.isCoop) {
        	myPlayer2.gameReset(playerStartX+1, playerStartY);
        }
    }
    
    public final void generateSecret() {
		
		// Starting at getRandom(roomID-1)+1 means the first room tried is never room 0 (the start
		// room); room 0 is reached only after wrapping.
		int myRoom = getRandom(roomID-1)+1;
		int itterate = 0;
		boolean done = false;
		
		// roomID must hold the number of rooms actually set up in roomList. Each room is tried at
		// most once, and the loop ends after the first pass that places an area.
		while (itterate<roomID && !done) {
			// try left of the room
			tx = (roomList[myRoom].x)-4;
			ty = (roomList[myRoom].y+(roomList[myRoom].h>>1))-2;
			// Walks left until the first solid tile or column 1. The probe starts 4 columns left
			// of the room and 2 rows above its middle row.
			while (!myWorld.isSolid(tx,ty) && tx>1 ) {
				tx--;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x-1, roomList[myRoom].y+(roomList[myRoom].h>>1));
			
			// Needs a free 4x3 block starting one column left of the probe. The render-map tile at
			// the doorway spot must be neither 46 nor -1.
			if (done==false && myWorld.checkAreaForSecret(tx-1, ty, 4,3) && tile!=46 && tile!=-1) {
				
				// The 3x3 area covers rows mid-2 to mid, so its bottom row lines up with the
				// doorway row. For example, a room at y 8 with h 6 gives rows 9-11 and a doorway
				// on row 11.
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(Monster.mITEM, x, y, 7, getRandom(9));
					}
				}
				// Keep the placed spot here, because tx and ty are overwritten by the later probes
				// in this same pass even after a success.
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(Monster.mDOOR, tx,ty, 2, 1);

				

				// The doorway is the wall tile just left of the room, on its middle row.
				ty = (roomList[myRoom].y+(roomList[myRoom].h>>1));
				myWorld.tileMap[(roomList[myRoom].x-1)+(ty*32)] = 9;
				monsterAdd(Monster.mDOOR, roomList[myRoom].x-1,ty, 2, 0);
				
				done = true;
			}

			// try above the room
			tx = (roomList[myRoom].x+(roomList[myRoom].w>>1))-2;
			ty = (roomList[myRoom].y)-4;
			// Walks up until the first solid tile or row 1. The area spans columns mid-2 to mid of
			// the room.
			while (!myWorld.isSolid(tx,ty) && ty>1) {
				ty--;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+(roomList[myRoom].w>>1), roomList[myRoom].y-1);
			
			// The above and below probes check a 3-wide, 4-tall block instead.
			if (done==false && myWorld.checkAreaForSecret(tx, ty-1, 3,4) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(Monster.mITEM, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(Monster.mDOOR, tx,ty, 2, 1);

				
				tx = (roomList[myRoom].x+(roomList[myRoom].w>>1));
				myWorld.tileMap[tx+(((roomList[myRoom].y-1)*32))] = 9;
				monsterAdd(Monster.mDOOR, tx,roomList[myRoom].y-1, 2, 0);
				
				done = true;
			}

			// try right of the room
			tx = (roomList[myRoom].x+roomList[myRoom].w)+1;
			ty = (roomList[myRoom].y+(roomList[myRoom].h>>1))-2;
			// Walks right until the first solid tile or column 31. Unlike the left probe, the
			// check block starts at the probe itself.
			while (!myWorld.isSolid(tx,ty) && tx<31) {
				tx++;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+roomList[myRoom].w, roomList[myRoom].y+(roomList[myRoom].h>>1));
			
			if (done==false && myWorld.checkAreaForSecret(tx, ty, 4,3) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(Monster.mITEM, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(Monster.mDOOR, tx,ty, 2, 1);

				

				ty = (roomList[myRoom].y+(roomList[myRoom].h>>1));
				myWorld.tileMap[(roomList[myRoom].x+roomList[myRoom].w)+(ty*32)] = 9;
				monsterAdd(Monster.mDOOR, roomList[myRoom].x+roomList[myRoom].w,ty, 2, 0);
				
				done = true;
			}
			
			
			// try below the room
			tx = (roomList[myRoom].x+(roomList[myRoom].w>>1))-2;
			ty = (roomList[myRoom].y+(roomList[myRoom].h+1));
			// Walks down until the first solid tile or row 31. The probe starts two rows below the
			// room's last row.
			while (!myWorld.isSolid(tx,ty) && ty<31) {
				ty++;
			}
			tile = myWorld.getTileRenderMap(roomList[myRoom].x+(roomList[myRoom].w>>1), roomList[myRoom].y+roomList[myRoom].h);
			
			if (done==false && myWorld.checkAreaForSecret(tx, ty, 3,4) && tile!=46 && tile!=-1) {
				
				for (int x = tx; x < tx+3; x++) {
					for (int y = ty; y < ty+3; y++) {
						myWorld.tileMap[x+(y*32)] = 9;
						monsterAdd(Monster.mITEM, x, y, 7, getRandom(9));
					}
				}
				myWorld.secretAreaX = tx;
				myWorld.secretAreaY = ty;

				fxAdd(tx, ty, 19,0);
				monsterAdd(Monster.mDOOR, tx,ty, 2, 1);

				
				tx = (roomList[myRoom].x+(roomList[myRoom].w>>1));
				myWorld.tileMap[tx+((roomList[myRoom].y+roomList[myRoom].h)*32)] = 9;
				monsterAdd(Monster.mDOOR, tx,roomList[myRoom].y+roomList[myRoom].h, 2, 0);
				
				done = true;
			}
			
			
			// Wraps to room 0 so every room in use is reached once.
			myRoom++;
			if (myRoom>=roomID) {
				myRoom = 0;
			}
			itterate++;
		}			
    }
	
	
	public final void generateBoss() {
		
		myWorld.fullLit = false;
		
		int x, y;
		
		// The boss tile and boss bitmaps replace sprite slots 2 and 12 before the map is built.
		sprites[2] = BitmapFactory.decodeResource(res, R.drawable.t04);
		sprites[12] = BitmapFactory.decodeResource(res, R.drawable.boss1);
		
		roomID = 0;
		
		for (y = 0; y < TileMap.tileMapH; y++) {
			for (x = 0; x < TileMap.tileMapW; x++) {
				myWorld.tileMap[(y * 32) + x] = 1;
			}
		}
		
		// The fog grid is 64 wide, twice the tile grid in each direction.
		for (y = 0; y < (32 * 2); y++) {
			for (x = 0; x < (32 * 2); x++) {
				myWorld.fogMap[(y * 32 * 2) + x] = 0;
			}
		}
		
		
		roomID = 0;
		
		roomList[roomID].w = 12;
		roomList[roomID].h = 8;
		roomList[roomID].x = 7;
		roomList[roomID].y = 4;
		
		for (x = roomList[roomID].x; x < roomList[roomID].x+roomList[roomID].w; x++) {
			for (y = roomList[roomID].y; y < roomList[roomID].y+roomList[roomID].h; y++) {
				myWorld.tileMap[(y * 32) + x] = 0;
			}
		}
		
		
		roomID = 1;
		
		roomList[roomID].w = 3;
		roomList[roomID].h = 4;
		roomList[roomID].x = 10;
		roomList[roomID].y = 14;
		
		for (x = roomList[roomID].x; x < roomList[roomID].x+roomList[roomID].w; x++) {
			for (y = roomList[roomID].y; y < roomList[roomID].y+roomList[roomID].h; y++) {
				myWorld.tileMap[(y * 32) + x] = 0;
			}
		}
		
		roomList[0].fill();
		roomList[1].fill();
		
		roomID = 3;
		
		// The corridor runs up column 11, one tile into room 1.
		int rTileX = roomList[1].x + 1;
		int rTileY;
		
		// carve a corridor upwards from the small room
		for (rTileY = roomList[1].y; rTileY >= roomList[0].y + roomList[0].h; rTileY--) {
			myWorld.tileMap[(rTileY * 32) + rTileX] = 0;
		}
		
		playerStartX = roomList[1].x + 1;
		playerStartY = roomList[1].y + (roomList[1].h >> 1);
		
		myPlayer.gameReset(playerStartX, playerStartY);
		
		if (myWorld.isCoop) {
			myPlayer2.gameReset(playerStartX+1, playerStartY);
		}
		
	}
	
	
	
	
	/**
	 * Tries to join each room d to room d+1, for d below roomID-1. roomID must hold the room
	 * count, and every room needs w and h of at least 3 so getRandom(w-2) and getRandom(h-2) get a
	 * positive bound.
	 */
	public final void generatePaths() {
		// add a number of random paths between rooms. first room is always home for
		// the player, last room has an exit
		int roomA, roomB;
		// random sides
		int rSide1, rSide1s, rSide2, rSide2s;
		int rTileX, rTileY, rTargetX, rTargetY;
		
		for (int d = 0; d < (roomID - 1); d++) {
			roomA = d;
			roomB = d + 1;
			
			rSide1 = getRandom(4);
			rSide1s = rSide1;
			
			rSide2 = getRandom(4);
			rSide2s = rSide2;
			
			while (roomB != roomA) {
				
				// find a tile inside the room
				switch (rSide1) {
					case 1: // side 1 of room
						rTileY = roomList[roomA].y + 1 + getRandom(roomList[roomA].h - 2);
						rTileX = roomList[roomA].x + roomList[roomA].w;
						break;
					case 2: // side 2;
						rTileX = roomList[roomA].x + 1 + getRandom(roomList[roomA].w - 2);
						rTileY = roomList[roomA].y + roomList[roomA].h;
						break;
					case 3: 
						rTileY = roomList[roomA].y + 1 + getRandom(roomList[roomA].h - 2);
						rTileX = roomList[roomA].x;
						break;
					default:
						rTileX = roomList[roomA].x + 1 + getRandom(roomList[roomA].w - 2);
						rTileY = roomList[roomA].y;
						break;
				}
				
				
				
				// find a tile inside the other room
				switch (rSide2) {
					case 1:
						rTargetY = roomList[roomB].y + 1 + getRandom(roomList[roomB].h - 2);
						rTargetX = roomList[roomB].x + roomList[roomB].w;
						break;
					case 2:
						rTargetX = roomList[roomB].x + 1 + getRandom(roomList[roomB].w - 2);
						rTargetY = roomList[roomB].y + roomList[roomB].h;
						break;
					case 3: 
						rTargetY = roomList[roomB].y + 1 + getRandom(roomList[roomB].h - 2);
						rTargetX = roomList[roomB].x;
						break;
					default:
						rTargetX = roomList[roomB].x + 1 + getRandom(roomList[roomB].w - 2);
						rTargetY = roomList[roomB].y;
						break;
				}
				
				
				// test if a path can be carved to the target-tile
				if (hasPath(rTileX, rTileY, rTargetX, rTargetY, false)) {
						
					// found a possible path, "walk" back and make tiles floors
					myWorld.tileMap[(rTargetY * 32) + rTargetX] = 0;
					
					
					// tx walks the parentMap chain from the target back to the start cell. ty is
					// the start cell, where the walk ends.
					tx = (rTargetY * 32) + rTargetX;
					ty = (rTileY * 32) + rTileX;
					
					while (tx != ty) {
						myWorld.tileMap[tx] = 0;
						
						// also update the surrounding tiles if they are walls
						
						
						if (myWorld.tileMap[tx+1] == 1) {
							// Walls beside a corridor are marked 20 for now. Since 20 is not 0,
							// later searches in carve mode can still pass through them.
							myWorld.tileMap[tx+1] = 20;
						}
						
						if (myWorld.tileMap[tx-1] == 1) {
							myWorld.tileMap[tx-1] = 20;
						}
						
						if (myWorld.tileMap[tx + 32] == 1) {
							myWorld.tileMap[tx + 32] = 20;
						}
						
						if (myWorld.tileMap[tx - 32] == 1) {
							myWorld.tileMap[tx - 32] = 20;
						}
						
						tx = myWorld.parentMap[tx];
					}
					
					myWorld.tileMap[tx] = 0;
				
					// jump out of the loop
					roomB = roomA;
				} else {
					// no path found, try another side
					rSide2++; if (rSide2 > 3) { rSide2 = 0; }
					if (rSide2 == rSide2s) {
						// tried all four sides to the second room
						// select antother side on the first room
						rSide1++; if (rSide1 > 3) { rSide1 = 0; }
						if (rSide1 == rSide1s) {
							// we have tried all possibilities for both rooms, give up
							roomB = roomA;
						}
					}
				}
			
			}
		}
		
		for (int x = 0; x < TileMap.tileMapW; x++) {
			for (int y = 0; y < TileMap.tileMapH; y++) {
				// convert all replacement tiles back to walls
				if (myWorld.tileMap[(y * 32) + x] == 20) { myWorld.tileMap[(y * 32) + x] = 1; }
			}
		}
		
		playerStartX = roomList[0].x + (roomList[0].w >> 1);
		playerStartY = roomList[0].y + (roomList[0].h >> 1);
		
		// now all rooms sohuld be connected, but there is always a possibility for a small pocket
		// check if each room is "walkable" from the first room
		for (int n = 1; n < roomID; n++) {
			if (!hasPath(roomList[n].x + (roomList[n].w >> 1), roomList[n].y + (roomList[n].h >> 1), playerStartX, playerStartY, true)) {
				// turn this room into an air pocket by turning back all internal tiles to walls
				for (int x = roomList[n].x; x < roomList[n].x + roomList[n].w; x++) {
					for (int y = roomList[n].y; y < roomList[n].y + roomList[n].h; y++) {
						myWorld.tileMap[(y * 32) + x] = 1;
					}
				}
			}
		}
		
		myPlayer.gameReset(playerStartX, playerStartY);
		if (myWorld.isCoop) {
			myPlayer2.gameReset(playerStartX+1, playerStartY);
		}
	}
	
	/**
	 * Searches the 32x32 tile grid from (sx,sy) to (dx,dy) and leaves parentMap linking each
	 * reached cell back towards the start. With inverse false it may only step onto non-floor
	 * tiles, so it finds where a corridor can be carved; with inverse true it may only step onto
	 * floor tiles (0), so it tests walkability. The start tile itself is never checked.
	 */
	public final boolean hasPath(int sx, int sy, int dx, int dy, boolean inverse) {
		
		int bestcost;
		boolean done;
		int nx, ny;

		
		nx = sx; ny = sy;
		
		for (int i = TileMap.tileMapW; --i >= 0;) {
			for (int j = TileMap.tileMapH; --j >= 0;) {
				myWorld.openMap[(j * 32) + i] = 0;
				myWorld.costMap[(j * 32) + i] = 9999;
				myWorld.fMap[(j * 32) + i] = 9999;
				myWorld.parentMap[(j * 32) + i] = -1;
				
			}
		}
		
		// set origin
		myWorld.openMap[(sy * 32) + sx] = 1; // put on open list
		myWorld.costMap[(sy * 32) + sx] = 1; // give cost 1
		myWorld.fMap[(sy * 32) + sx] = 1; // give cost 1
		
		done = false;
		
		while (!done) {
			
			// get the open node with the lowest cost
			bestcost = 9999;
			done = false;
			for (int i = TileMap.tileMapW; --i >= 0;) {
				for (int j = TileMap.tileMapH; --j >= 0;) {
					
					if (myWorld.openMap[(j * 32) + i] == 1) {
						if (myWorld.costMap[(j * 32) + i] < bestcost) {
							bestcost = myWorld.costMap[(j * 32) + i];
							
							nx = i; ny = j;
							done = true;
						}
					}
				}
				
			}
			
			
			if (!done) {
				// no lowest cost found, so there is no open node left to search on
				
				return false;
			} else {
				// we found a tile with lowest cost, now look to the adjanced ones
				if (nx == dx && ny == dy) {
					// found the goal!
					return true;
				} else {
					// put the node on the closed list
					myWorld.openMap[(ny * 32) + nx] = -1;
				}
			}
			
			updateNode(sx, sy, dx, dy, nx-1, ny, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx+1, ny, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx, ny-1, nx, ny, inverse);
			updateNode(sx, sy, dx, dy, nx, ny+1, nx, ny, inverse);
			
			// check to see if we are finished
			done = true;
			for (int i = TileMap.tileMapW; --i >= 0;) {
				for (int j = TileMap.tileMapH; --j >= 0;) {
					if (myWorld.openMap[(j * 32) + i] > 0) {
						done = false;
					}
				}
				
			}

	
			
		}
			
		
		return false;
	}
	
	
	public final void updateNode(int sx, int sy, int dx, int dy, int x, int y, int nx, int ny, boolean inverse) {
		
		// Neighbours are limited to 2..30 on both axes. Cells on a path therefore never lie on the
		// outer border, which keeps the tx±1 and tx±32 reads in generatePaths inside the
		// 1024-entry map.
		if (x >= 2 && y >= 2 && x <= 30 && y <= 30) {
			if (inverse || (!inverse && myWorld.tileMap[(y * 32) + x] != 0)) {
				if (!inverse || (inverse && myWorld.tileMap[(y * 32) + x] == 0)) {
					if (myWorld.openMap[(y * 32) + x] >= 0) {
						
						if (myWorld.openMap[(y * 32) + x] == 0) {
							myWorld.openMap[(y * 32) + x] = 1;
							// Only orthogonal steps are made, so each step adds exactly 10.
							myWorld.costMap[(y * 32) + x] = myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10;
							myWorld.fMap[(y * 32) + x] = myWorld.costMap[(y * 32) + x] + (Math.abs(sx-dx)+Math.abs(sy-dy));
							
							myWorld.parentMap[(y * 32) + x] = (ny * 32) + nx;
						} 
						else {
							// Reaching an already open cell more cheaply lowers its cost and
							// re-points its parent.
							if (myWorld.costMap[(y * 32) + x] > myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10) {
								myWorld.costMap[(y * 32) + x] = myWorld.costMap[(ny * 32) + nx] + (Math.abs(nx-x)+Math.abs(ny-y))*10;
								myWorld.parentMap[(y * 32) + x] = (ny * 32) + nx;
							}

						}
					}
				}
			}
		}
		
	}
	
	
	
	public final boolean hasPickup(int tx, int ty) {
		
		// Tile coordinates are shifted to pixels (x16), e.g. tile 3 becomes 48. This matches
		// against startX/startY, and any non-deleted monster starting there counts.
		tx <<= 4;
		ty <<= 4;
		
		for (int r = 0; r < monsterList.length; r++) {
			if (!monsterList[r].deleted) {
				if (monsterList[r].startX == tx && monsterList[r].startY == ty) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	
	
	
	/**
	 * Returns false if any non-deleted monster starts within ±size (inclusive) of (tx,ty). With
	 * monsterType below 1 every type matches; otherwise only monsters of that type do. All 512
	 * slots must be non-null.
	 */
	public final boolean isMonsterFree(int tx, int ty, int size, int monsterType) {
		boolean free = true;
		
		for (int r = 0; r < monsterList.length; r++) {
			if (!monsterList[r].deleted) {
				if ((monsterList[r].startX >= tx - size && monsterList[r].startX <= tx + size) && 
					(monsterList[r].startY >= ty - size && monsterList[r].startY <= ty + size)) {
					if ((monsterType < 1) || (monsterType > 0 && monsterList[r].myType == monsterType)) {
						free = false;
					}
				}
			}
		}
		
		return free;
	}
	
	
	
	public final void removeBlock(int x, int y) {
	}
	
	/**
	 * Only the four orthogonal neighbours are passed on; (x,y) itself is not.
	 */
	public final void explodeAt(int x, int y) {
		removeBlock(x, y-1);
		removeBlock(x, y+1);
		removeBlock(x-1, y);
		removeBlock(x+1, y);
	}
	
	
	
	/**
	 * Does nothing if the scene was already seen or a scene is running (state 56). GameState is
	 * set last, after the avatars are placed.
	 */
	public final void initAnimation(int anim) {
		if (activePlayer.seenAnimation[anim] || GameState == INANIMATION) {
			return;
		}
		
		// The Handler is bound to the Looper of the thread that built this object, so the advert
		// view is changed on that thread rather than the caller's.
		adHandler.post(showAds);
		
		mainMusicTarget = 0.0f;
		shopMusicTarget = 0.7f;
		
		animID = anim;
		animScene = 1;
		animAge = 0;
		animShakecount = 0;
		shadeAlpha = 255;
		shadeTarget = 0;
		
		myWorld.worldOffsetX = 0;
		myWorld.worldOffsetY = 0;
		
		// All 16 avatars are cleared first, because each scene only resets the slots it uses.
		int i = 16;
		while (--i >= 0) {
			avatarList[i].deleted = true;
		}
		
		// place the avatars for this scene
		switch (animID) {
			case 1:
				avatarList[0].reset(-48, -2, 4); avatarList[0].setTarget(56, -2);
				avatarList[1].reset(-60, -4, 1); avatarList[1].setTarget(42, -4);
				avatarList[2].reset(-70, -2, 3); avatarList[2].setTarget(32, -2);
				
				break;
				
				
			case 2:
				avatarList[0].reset(81, -4, 2); avatarList[0].myDirection = 0;
				avatarList[1].reset(71, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(52, -4, 4); avatarList[2].myDirection = -1;
				avatarList[3].reset(60, -2, 1); avatarList[3].myDirection = 0;
				break;
				
			case 3:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				break;
				
			case 4:
				avatarList[0].reset(58, -2, 4); avatarList[0].setTarget(84, -2);
				avatarList[1].reset(48, 0, 1); avatarList[1].setTarget(74, -2);
				avatarList[2].reset(37, -3, 3); avatarList[2].setTarget(63, -2);
				avatarList[3].reset(35, -2, 2); avatarList[3].setTarget(35, -2); avatarList[3].myDirection = 1;
				
				break;
				
			case 5:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				avatarList[4].reset(0, -29, Avatar.aBAT);
				avatarList[5].reset(17, -19, Avatar.aBAT);
				avatarList[6].reset(26, -26, Avatar.aBAT);
				avatarList[7].reset(92, -30, Avatar.aBAT);
				avatarList[8].reset(115, -22, Avatar.aBAT);
				
				
				// Stores a screen position 10,7 pixels from avatar 3, using the same centre
				// offsets as avatarUpdate. tx/ty are shared static scratch also written by
				// avatarUpdate and generatePaths.
				tx = (lowDisplayW >> 1) - 68 + avatarList[3].x + 10;
				ty = (lowDisplayH >> 1) + 18 + avatarList[3].y + 7;
				
				
				
				break;
				
			case 6:
				
				avatarList[0].reset(-48, -2, 4); avatarList[0].setTarget(56, -2);
				avatarList[1].reset(-60, -4, 1); avatarList[1].setTarget(42, -4);
				avatarList[2].reset(-78, -4, 2); avatarList[2].setTarget(32, -2);
				avatarList[3].reset(-70, -2, 3); avatarList[3].setTarget(24, -2);
				
				break;
				
			case 7:
				avatarList[0].reset(84, -2, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(71, -2, 4); avatarList[1].myDirection = 1;
				avatarList[2].reset(56, -3, 3); avatarList[2].myDirection = -1;
				avatarList[3].reset(41, -2, 2); avatarList[3].myDirection = -1;
				
				break;
				
				
			case 8:
				avatarList[0].reset(162, -3, 1); avatarList[0].setTarget(92, -3);
				avatarList[1].reset(154, -2, 4); avatarList[1].setTarget(82, -2);
				avatarList[2].reset(172, -3, 3); avatarList[2].setTarget(100, -3);
				avatarList[3].reset(142, -2, 2); avatarList[3].setTarget(72, -2);
				
				avatarList[4].reset(-48, -18, Avatar.aSMASHER); avatarList[4].setTarget(16, -20);
				
				break;
				
			
			case 9:
				avatarList[0].reset(71, -4, 2); avatarList[0].myDirection = 0;
				avatarList[1].reset(61, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(42, -4, 4); avatarList[2].myDirection = -1;
				avatarList[3].reset(50, -2, 1); avatarList[3].myDirection = 0;
				
				break;
				
			case 10:
				avatarList[0].reset(-48, -4, 2); avatarList[0].setTarget(71, -4);
				avatarList[1].reset(-60, -4, 3); avatarList[1].setTarget(23, -3);
				avatarList[2].reset(-72, -3, 4); avatarList[2].setTarget(38, -3);
				avatarList[3].reset(-78, -3, 1); avatarList[3].setTarget(52, -3);
				
				break;
				
			case 11:
				avatarList[0].reset(59, -3, 1); avatarList[0].setTarget(95, -3);
				avatarList[1].reset(46, -4, 4); avatarList[1].setTarget(82, -4);
				avatarList[2].reset(30, -3, 3); avatarList[2].setTarget(71, -3);
				avatarList[3].reset(10, -3, 2); avatarList[3].setTarget(61, -3);
				
				break;
				
			case 12:
				avatarList[0].reset(44, -3, 1); avatarList[0].myDirection = 1;
				avatarList[1].reset(31, -4, 3); avatarList[1].myDirection = 1;
				avatarList[2].reset(82, -4, 2); avatarList[2].myDirection = -1;
				avatarList[3].reset(93, -2, 4); avatarList[3].myDirection = -1;
				
				avatarList[4].reset(62, -8, Avatar.aSPIRIT); avatarList[4].setTarget(16, -20);
				
				break;
		}
		
		GameState = INANIMATION;
	}
	
	
	public void avatarUpdate() {
		for (int i = 0; i < avatarList.length; i++) {
			if (!avatarList[i].deleted) {
				avatarList[i].update();
				// Avatars at x of -20 or less are updated but not drawn, so scenes can start them
				// off screen (e.g. -48) and walk them in.
				if (avatarList[i].x > -20) {
					tx = (lowDisplayW >> 1) - 68 + avatarList[i].x;
					ty = (lowDisplayH >> 1) + 18 + avatarList[i].y;
					
					dest.set(tx, ty, tx + avatarList[i].w, ty + avatarList[i].h);
					src.set(avatarList[i].xOffset, avatarList[i].yOffset, avatarList[i].xOffset + avatarList[i].w, avatarList[i].yOffset + avatarList[i].h);
					addSprite(dest, src, avatarList[i].SpriteSet, avatarList[i].alpha, avatarList[i].rotation);
				}
			}
		}
		
	}
	
	
	public final void uploadHighscore(int score) {
		if (mHelper.isSignedIn()) {
			// Skill below 3 goes to board 1, skill 3-4 to board 2, and 5 or more to board 3. When
			// not signed in, the score is not sent.
			if (activePlayer.playerSkillLevel < 3) {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_1", score);
			} else if (activePlayer.playerSkillLevel < 5) {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_2", score);
			} else {
				mHelper.getGamesClient().submitScore("YOUR_LEADERBOARD_ID_3", score);
			}
		}
	}
	
	
	public final void unlockAchievement(int id) {
		// Co-op play never unlocks achievements.
		if (myWorld.isCoop) { return; }
		
		if (activePlayer.unlockedAchievements[id] == false) {
			activePlayer.unlockedAchievements[id] = true;
			// The unlock is saved before any sound or upload, so it persists even when signed out.
			activePlayer.saveSettings(getContext(), PROFILEID);
			
			// sound alert
			playSound(FX_ACHIEVE);
			
			if (mHelper.isSignedIn()) {
				// unlock achievement
				mHelper.getGamesClient().unlockAchievement(PlayerProfile.googleplusAchievements[id]);
				
			} else {
				// show local achievement
				if (popAchievementYTarget < 0) {
					popAchievementYTarget = 2;
					popAchievementDelay = 64;
					popAchievementID = id;
				}
				
			}
		}
	}
	
}
