/** Real drawing for the game's canvas: the legacy shadow records every draw and slows play to a crawl. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.galsaria.dungeonfree;

import org.robolectric.annotation.GraphicsMode;
