// Stand-in for the ad network's full-screen advert: always ready, shows nothing, counts each show.
package com.google.ads;

/**
 * A full-screen advert that is ready from creation. show() displays nothing; it only counts, so a
 * run or a test can tell how often the game asked for the advert.
 */
public class InterstitialAd {
	// how many times show() was called
	public int shown;

	public boolean isReady() {
		return true;
	}

	public void show() {
		shown++;
	}
}
