/*
 * Holds one sprite draw entry: reinit copies the given rectangles into its own Rect objects, so
 * callers may keep reusing theirs, and clears deleted, which doDeleted sets again.
 */
package com.galsaria.dungeonfree;

import android.graphics.Rect;

public class Spriter {
    int rotation;
    int spriteAlpha;
    int spriteIDX;
    Rect dest = new Rect();
    Rect src = new Rect();
    boolean deleted = true;
    
    public final void doDeleted(){
    	this.deleted = true;
    }
    
    public final void reinit(int idx, Rect mDest, Rect mSrc, int malpha, int mrotate ) {
        this.deleted = false;
        this.dest.set(mDest);
        this.src.set(mSrc);
        this.spriteIDX = idx;
        this.spriteAlpha = malpha;
        this.rotation = mrotate;
    }
}
