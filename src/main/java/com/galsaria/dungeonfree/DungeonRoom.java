package com.galsaria.dungeonfree;

/**
 * One rectangular room of a 32x32 level, in tiles: (x,y) is its top-left floor tile, w and h its
 * size.
 */
public class DungeonRoom
{
	public int x;
	public int y;
	public int w;
	public int h;

	/**
	 * Fills the room's area of the live map with floor (tile 0).
	 */
	public final void fill()
	{
		for (int iy = y; iy < y + h; iy++) {
			for (int ix = x; ix < x + w; ix++) {
				myCanvas.myWorld.tileMap[ix + (iy * 32)] = 0;
			}
		}
	}
}
