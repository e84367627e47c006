// Stand-in for the ad network's banner view: shows nothing, keeps what the game set.
package com.google.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty banner. The game only shows and hides it (setVisibility, setFocusable, setClickable,
 * which View keeps). It draws nothing and takes no room unless its layout gives it an exact size
 * (the launcher adds it with WRAP_CONTENT), so even when shown and clickable it does not cover
 * the game's view or take its touches.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
