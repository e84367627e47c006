package com.galsaria.dungeonfree;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.game.GameHelper;
import com.galsaria.utils.AppRater;

/**
 * Game screen and per-frame driver. LogicLoop runs one frame: it maps the first touch into buffer
 * coordinates, runs the screen for the current GameState, then scales the buffer up to the
 * display. A screen changes by assigning GameState, and the new screen runs from the next frame.
 */
public class myCanvas
  extends ArcadeCanvas
  implements SurfaceHolder.Callback
{
  /**
   * Most screens draw here at lowDisplayW by lowDisplayH. The splash state alone draws onto
   * theCanvas.
   */
  static Canvas bufferCanvas;
  static boolean foundFirst;
  /**
   * Source bitmap of the final upscale at the end of LogicLoop.
   */
  static Bitmap imgCanvas;
  static int lowDisplayH;
  static int lowDisplayW;
  public static Tune myGameOver;
  static Bitmap splash;
  /**
   * Sprite sheets by slot. Every draw names a slot and a source rectangle inside it.
   */
  static Bitmap[] sprites;
  /**
   * Scratch coordinates shared by every screen. Each block sets them afresh before drawing.
   */
  static int tx = 0;
  static int tx2 = 0;
  static int ty = 0;
  static TileMap myWorld = new TileMap();
  /**
   * copyWorld and copyMonsterList hold the level snapshot taken when a shop or quest room is
   * entered, and restored when it is left.
   */
  static TileMap copyWorld = new TileMap();
  static Monster[] monsterList = new Monster[512];
  static Spriter[] spriteList = new Spriter[512];
  /**
   * Must be at least as long as monsterList: the copy loops run over monsterList.length and index
   * both arrays.
   */
  static Monster[] copyMonsterList = new Monster[512];
  /**
   * Six decimal digits filled by setDigits. Index 5 is the ones digit, which single-digit badges
   * draw on its own.
   */
  static int[] digitsBoard = new int[6];
  static Avatar[] avatarList = new Avatar[16];
  /**
   * Reused by every drawBitmap call, so both rectangles are set immediately before each draw.
   */
  static Rect dest = new Rect();
  static Rect src = new Rect();
  /**
   * Sound ids passed to playSound.
   */
  public static int FX_SHOOT = 2;
  public static int FX_PICKUP = 4;
  public static int FX_PICKUP2 = 5;
  public static int FX_PICKUP3 = 6;
  public static int FX_SPAWN = 7;
  public static int FX_HIT = 10;
  public static int FX_EXPLODEBIG = 12;
  public static int FX_EXPLODE = 15;
  public static int FX_CHAT = 16;
  public static int FX_SWITCH = 22;
  public static int FX_CHAT1 = 24;
  public static int FX_CHAT2 = 25;
  public static int FX_BAT = 41;
  PlayerProfile activePlayer;
  int animAge;
  int animCounter;
  int animScene;
  int animShakecount;
  int animWorld;
  Runnable askExitGame;
  int joystick1CenterX;
  int joystick1CenterY;
  int joystick1TouchID;
  int joystick2CenterX;
  int joystick2CenterY;
  int joystick2TouchID;
  public GameHelper mHelper;
  int menuFlagDelay;
  int menuFlagDelay2;
  int menuFlagFrame;
  int menuFlagFrame2;
  boolean menuReadyPlayer1;
  boolean menuReadyPlayer2;
  int menuSelected;
  int menuSelectedChar;
  int menuSelectedChar2;
  int nextState;
  int player2StartX;
  int player2StartY;
  int playerStartX;
  int playerStartY;
  int popAchievementID;
  int popAchievementY;
  int popAchievementYTarget;
  int shadeAlpha;
  int shadeTarget;
  int splashAlpha;
  boolean splashDone;
  int splashFrame;
  int splashY;
  int splashYSpeed;
  int statusBarTarget;
  int statusBarY;
  Bitmap uigreent;
  Bitmap uinvidiashield;
  Bitmap uipowera;
  Bitmap uipowerpro;
  Bitmap uixperiaplay;
  /**
   * The Runnables below change views or start activities. Posting them here runs them on the
   * thread whose looper this Handler bound when the view was constructed, rather than inside
   * LogicLoop.
   */
  final Handler adHandler = new Handler();
  final Runnable appRater = new Runnable()
  {
    @Override
    public void run()
    {
      AppRater.app_launched(myCanvas.this.getContext());
    }
  };
  /**
   * 8 is View.GONE, so the banner also gives up its layout space. It is made unfocusable and
   * unclickable so it cannot take input while gone.
   */
  final Runnable hideAds = new Runnable()
  {
    @Override
    public void run()
    {
      myCanvas.this.advert.setVisibility(8);
      myCanvas.this.advert.setFocusable(false);
      myCanvas.this.advert.setClickable(false);
    }
  };
  /**
   * 0 is View.VISIBLE; focus and clicks return with it.
   */
  final Runnable showAds = new Runnable()
  {
    @Override
    public void run()
    {
      myCanvas.this.advert.setVisibility(0);
      myCanvas.this.advert.setFocusable(true);
      myCanvas.this.advert.setClickable(true);
    }
  };
  Player myPlayer = new Player();
  Player myPlayer2 = new Player();
  int initmapState = 0;
  int popAchievementDelay = 0;
  /**
   * Every switch shown sets both targets together, one at 0.7 and the other at 0, so only one
   * track is aimed at full level at a time.
   */
  public float mainMusicVolume = 0.7F;
  public float shopMusicVolume = 0.0F;
  public float mainMusicTarget = 0.7F;
  public float shopMusicTarget = 0.0F;
  final Runnable googlePlusStart = new Runnable()
  {
    @Override
    public void run()
    {
      myCanvas.this.mHelper.onStart(myCanvas.this.getParentActivity());
    }
  };
  final Runnable googlePlusLogin = new Runnable()
  {
    @Override
    public void run()
    {
      myCanvas.this.mHelper.beginUserInitiatedSignIn();
    }
  };
  final Runnable googlePlusAchievements = new Runnable()
  {
    @Override
    public void run()
    {
      // 5001 is the request code the parent activity receives back in onActivityResult.
      myCanvas.this.getParentActivity().startActivityForResult(myCanvas.this.mHelper.getGamesClient().getAchievementsIntent(), 5001);
    }
  };
  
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
          GameState = 54;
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
      case 51: 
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
            unlockAchievement(1);
          }
          if (myWorld.dungeonLevel == 30)
          {
            activePlayer.unlockedClasses[5] = true;
            unlockAchievement(14);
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
                    activePlayer.saveGame(getContext(), "dungeon", myWorld, myPlayer);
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
                    unlockAchievement(3);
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
              unlockAchievement(0);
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
              if ((isMonsterAdded(8, 0)) && (!myWorld.inShop) && (!myWorld.inQuest)) {
                initAnimation(8);
              }
              if ((isMonsterAdded(8, 2)) && (!myWorld.inShop) && (!myWorld.inQuest)) {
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
        nextState = 51;
        GameState = 61;
        return;
      case 52: 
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
      case 53: 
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
      case 54: 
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
          activePlayer.saveSettings(getContext(), "dungeon");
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
          activePlayer.saveSettings(getContext(), "dungeon");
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
            activePlayer.saveSettings(getContext(), "dungeon");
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
        while (menuSelectedChar < 6)
        {
          if (menuSelectedChar == tx2)
          {
            tx -= 19;
            dest.set(tx, ty, tx + 38, ty + 5);
            src.set(108, 156, 146, 161);
            bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          }
          menuSelectedChar += 1;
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
      case 55: 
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
          src.set(myPlayer.plClass * 13 + 135, tx2, myPlayer.plClass * 13 + 148, tx2 + 12);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 14;
          
          ty = 34;
          dest.set(tx, ty, tx + 16, ty + 12);
          src.set(187, tx2, 203, tx2 + 12);
          bufferCanvas.drawBitmap(sprites[28], src, dest, myPaint);
          tx += 2;
          ty -= 7;
          dest.set(tx, ty, tx + 13, ty + 12);
          if (myPlayer.plClass != 4) {
            src.set(myPlayer2.plClass * 13 + 135, tx2, myPlayer2.plClass * 13 + 148, tx2 + 12);
          } else {
            src.set((myPlayer.plClass - 4) * 13 + 211, tx2 + 72, (myPlayer.plClass - 4) * 13 + 224, tx2 + 84);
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
              GameState = 61;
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
              GameState = 61;
            }
          }
        }
        break;
      }
      case 56: 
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
        switch (animWorld)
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
            avatarList[9].reset(36, -21, 10);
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
              avatarList[4].reset(164, -4, 7);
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
            avatarList[5].reset(tx, ty, 8);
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
              avatarList[4].reset(-40, -18, 9);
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
              activePlayer.seenAnimation[animWorld] = true;
              // Animation 1 returns to state 42. Every other animation re-centres the camera,
              // restores the main music targets and resumes state 43 with a fade-in from black.
              if (animWorld != 1)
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
              if (animWorld == 6)
              {
                myWorld.maxDungeonLevel = (activePlayer.playerSkillLevel * 5);
                if (myWorld.maxDungeonLevel < 5) {
                  myWorld.maxDungeonLevel = 5;
                }
                if (myWorld.nextLevel > 0)
                {
                  myWorld.dungeonLevel = myWorld.nextLevel;
                  if (myWorld.dungeonLevel == 15) {
                    unlockAchievement(1);
                  }
                }
                setDigits(myWorld.dungeonLevel, digitsBoard);
                GameState = 51;
                initmapState = -1;
              }
              activePlayer.saveSettings(getContext(), "dungeon");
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
      case 57: 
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
            activePlayer.loadGame(getContext(), "dungeon", myWorld, myPlayer);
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
            activePlayer.loadGame(getContext(), "dungeon", myWorld, myPlayer);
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
      case 58: 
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
      case 59: 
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
          GameState = 51;
          // At the level cap, animation 6 is started. If that moved the state to 56, the level
          // advance is left to the end of animation 6, which repeats these steps; otherwise it is
          // done here.
          if (myWorld.nextLevel >= myWorld.maxDungeonLevel) {
            initAnimation(6);
          }
          if (GameState != 56)
          {
            if (myWorld.nextLevel > 0) {
              myWorld.dungeonLevel = myWorld.nextLevel;
            }
            setDigits(myWorld.dungeonLevel, digitsBoard);
            GameState = 51;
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
      case 61: 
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
}
