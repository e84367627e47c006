package com.galsaria.dungeonfree;

import android.os.Bundle;
import android.view.SurfaceHolder;
import com.galsaria.game.ArcadeCanvas;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback {
	static TileMap		myWorld;

	static FX[]			fxList;
	static Monster[]	monsterList;
	static Bullets[]	bulletList;

	Player		myPlayer		= new Player();

	PlayerProfile		activePlayer;

	static {
		fxList = new FX[128];
		monsterList = new Monster[512];
		bulletList = new Bullets[512];

		myWorld = new TileMap();
	}

	public final void removeFog(int aX, int aY, int lighten) {
		int	i;
		int j;
		int cX, cY, cX2;
		int dx, dy, maxY, mask, light;

		// The fog map is 64x64 with two cells per tile on each axis, so tile (aX, aY) starts at
		// cell (2*aX, 2*aY).
		cX = aX << 1;
		cY = aY << 1;
		cX2 = cX + 1;
		maxY = cY + 24;
		if (maxY > 64) maxY = 64;

		// Falloff rate; lighten must be positive. For example, lighten 2 gives mask 16, so a cell
		// one row and one column out gets 256-16*2 = 224.
		mask = 256 / (lighten << 3);
		// light up two fog columns per step, spreading left and right from the center
		for (i=0; i<24; i++) {
			dx = i*i;
			if ((cX >= 0) && (cX < 64)) {
				j = cY - 24;
				if (j < 0) j = 0;
				for (; j<=maxY; j++) {
					if ((j >= 0) && (j < 64)) {
						dy = (j < cY) ? cY-j : j-cY;
						light = 256-(mask*((dy*dy)+dx));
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

						light = 256-(mask*((dy*dy)+dx));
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

		map.putString("PROFILEID", "dungeon");
		map.putBoolean("touchreleased", touchReleased);
		
		stopAllSounds();
		
		if (activePlayer != null) {
			// Same "dungeon" key that onRestoreInstanceState loads from.
			activePlayer.saveSettings(getContext(), "dungeon");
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
			activePlayer.loadSettings(getContext(), "dungeon");
		}

		GameState = 44;

		if (GameState == 43) {
			initForcePauseMenu();
		} else {
			InitMenu();
		}
	}

	public final void onResume(){
	}

	public final void onPause() {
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
					if (monsterList[i].myType == 2 ||
						monsterList[i].myType == 8 ||
						monsterList[i].myType == 13) {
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
	
}
