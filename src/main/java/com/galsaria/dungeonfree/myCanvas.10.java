package com.galsaria.dungeonfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import com.galsaria.audio.Tune;
import com.galsaria.game.ArcadeCanvas;

/**
 * Game canvas that sets up new games, menus and pause screens, pays out quest rewards and owns all
 * sound effects and music.
 */
public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {

    /**
     * Handler() binds to the looper of the thread that builds it, so the advert runnables run
     * there rather than on the caller's thread.
     */
    final Handler adHandler = new Handler();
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
            long currentTime = System.currentTimeMillis();
            if (fullAdvert.isReady() && currentTime-lastBoost>300000) {
                lastBoost = System.currentTimeMillis();
                fullAdvert.show();
            }
        }
    };

    // push the saved profile to the cloud when signed in
    final Runnable googleCloudsave = new Runnable() {
        @Override
        public void run() {
            // The profile is serialised on every run, but it is only written to state slot 0 when
            // signed in.
            byte[] my_app_state = activePlayer.toBytes();
            if (mHelper.isSignedIn()) {
                mHelper.getAppStateClient().updateState(0, my_app_state);
            }
        }
    };

    /**
     * Limits the menu promo pop-up to once for the life of this canvas.
     */
    boolean showedGunslugsAd = false;

    static Bitmap[] sprites;

    static int lowDisplayW, lowDisplayH;

    static TileMap myWorld = new TileMap();

    PlayerProfile activePlayer;

    Player myPlayer = new Player();
    Player myPlayer2 = new Player();

    int initmapState = 0;
    int shadeAlpha;
    int nextState;
    int shadeTarget;
    int statusBarY;
    int statusBarTarget;
    int menuState;
    int menuSelected;

    int menuMode;
    int menuFlagFrame, menuFlagDelay;
    int menuFlagFrame2, menuFlagDelay2;

    int menuSelectedChar, menuSelectedChar2;
    boolean menuReadyPlayer1, menuReadyPlayer2;
    int popAchievementID, popAchievementYTarget;
    int popAchievementDelay = 0;

    static int[] digitsBoard = new int[6];

    /**
     * These ids index soundEffects directly, so index 0 is never loaded and the array must be
     * longer than the highest id, 43.
     */
    public static int FX_SPLASH = 1;
    public static int FX_SHOOT = 2;
    public static int FX_POTION = 3;
    public static int FX_PICKUP = 4;
    public static int FX_PICKUP2 = 5;
    public static int FX_PICKUP3 = 6;
    public static int FX_SPAWN = 7;
    public static int FX_LEVELUP = 8;
    public static int FX_ORB = 9;
    public static int FX_HIT = 10;
    public static int FX_TELEPORT = 11;
    public static int FX_EXPLODEBIG = 12;
    public static int FX_COIN = 13;
    public static int FX_VANISH = 14;
    public static int FX_EXPLODE = 15;
    public static int FX_CHAT = 16;
    public static int FX_SECRET = 17;
    public static int FX_ACHIEVE = 18;
    public static int FX_QUEST = 19;
    public static int FX_LIGHTNING = 20;
    public static int FX_FIRE = 21;
    public static int FX_SWITCH = 22;
    public static int FX_BLIP = 23;
    public static int FX_CHAT1 = 24;
    public static int FX_CHAT2 = 25;
    public static int FX_SHINE = 26;
    public static int FX_GHOULSHOOT = 27;
    public static int FX_GHOULSHOOT2 = 28;
    public static int FX_ELFTODIE = 29;
    public static int FX_WARRIORTODIE = 30;
    public static int FX_WIZARDTODIE = 31;
    public static int FX_VALKYRIETODIE = 32;
    public static int FX_OUCH1 = 33;
    public static int FX_OUCH2 = 34;
    public static int FX_FOUCH1 = 35;
    public static int FX_FOUCH2 = 36;
    public static int FX_ELFSECRET = 37;
    public static int FX_WARRIORSECRET = 38;
    public static int FX_WIZARDSECRET = 39;
    public static int FX_VALSECRET = 40;
    public static int FX_BAT = 41;
    public static int FX_GHOST = 42;
    public static int FX_STATUE = 43;

    public static SoundPool mySoundEffects;
    public int[] soundEffects = new int[myCanvas.FX_SOUNDCOUNT];

    public static Tune myShopMusic;
    public static Tune myGameOver;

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

        GameState = 51;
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
        menuMode = 1;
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
        activePlayer.saveSettings(getContext(), "dungeon");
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
        GameState = 53;
        menuReadyPlayer1 = false;
        menuReadyPlayer2 = false;

    }

    /**
     * Fades the shade to 255, then moves to state 52. Music keeps playing, unlike
     * initForcePauseMenu.
     */
    public final void initPauseMenu() {
        shadeTarget = 255;
        nextState = 52;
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
        GameState = 52;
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


    }

    /**
     * Volumes are in 0..1 as passed to Tune.setVolume. The targets are what initNewGame aims for:
     * main 0.7, shop 0.
     */
    public float mainMusicVolume = 0.7f, shopMusicVolume = 0.0f, mainMusicTarget = 0.7f, shopMusicTarget = 0.0f;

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

    public static Tune myGameMusic;

}
