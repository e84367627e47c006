/*
 * Holds one reusable sprite entry: index, alpha, rotation, source and destination rectangles. It
 * starts deleted; reinit fills it and clears the flag, and doDeleted sets the flag again.
 */
package com.galsaria.dungeon;

import com.galsaria.utils.Rect;

public class Spriter {
	int spriteIDX, spriteAlpha, rotation;
	Rect dest = new Rect();
	Rect src = new Rect();
	boolean deleted;


	public Spriter() {
		deleted = true;
	}


	public final void doDeleted() {
		deleted = true;
	}

	
	public final void reinit(int idx, Rect mDest, Rect mSrc, int malpha, int mrotate) {
		deleted = false;
		dest.set(mDest);
		src.set(mSrc);
		spriteIDX = idx;
		spriteAlpha = malpha;
		rotation = mrotate;
	}
	
}
