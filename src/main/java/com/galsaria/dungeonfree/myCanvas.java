package com.galsaria.dungeonfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.game.GameHelper;
import com.galsaria.utils.AppRater;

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
	
	static Bitmap[] sprites;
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
	static Bitmap imgCanvas;
	static Bitmap splash;
	static Canvas bufferCanvas;
	static Typeface myFont;
	public static SoundPool mySoundEffects;

	static Handler dialogHandler=new Handler();	
	static TileMap myWorld = new TileMap();
	static TileMap copyWorld = new TileMap();
	static FX fxList[] = new FX[128];
	static Monster monsterList[] = new Monster[512];
	static Bullets bulletList[] = new Bullets[512];
	static DungeonRoom roomList[] = new DungeonRoom[12];
	static Spriter spriteList[] = new Spriter[512];
	static Avatar avatarList[] = new Avatar[16];
	static Monster copyMonsterList[] = new Monster[512];
	static int digitsBoard[] = new int[6];
	final Handler adHandler = new Handler();
	
	static int tx, ty, tx2;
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

	int animAge, animCounter, animScene, animShakecount, animWorld;
	int shadeAlpha, shadeTarget;
	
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
	 */
	final Runnable hideAds = new Runnable() {
		@Override
		public void run() {
			advert.setVisibility(View.GONE);
			advert.setFocusable(false);
			advert.setClickable(false);
		}
	};

	final Runnable showAds = new Runnable() {
		@Override
		public void run() {
			advert.setVisibility(View.VISIBLE);
			advert.setFocusable(true);
			advert.setClickable(true);
		}
	};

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
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getLeaderboardIntent("YOUR_LEADERBOARD_ID"), 5001);
			// Both requests use code 5001, so a result handler cannot tell them apart.
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(), 5001);
		}
	};

	final Runnable googlePlusAchievements = new Runnable() {
		@Override
		public void run() {
			getParentActivity().startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(), 5001);
		}
	};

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
		final AlertDialog myAlertDialog = new AlertDialog.Builder(getContext())	        
	        	.setTitle("Heroes of Loot")	    
	            .setMessage(R.string.versioninfo)	            
	            	.setPositiveButton("Okay!", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {
					    	dialog.dismiss();
				    	}
	            	})	          	            	
                .create();


		liteDialog = myAlertDialog;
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
	
}
