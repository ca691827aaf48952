package com.bravedex.lyrix;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Default displayer of the image loader: rounds corners by the given radius in pixels.
 */
public class OldRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

    /**
     * Radius only, in pixels, with no margin, unlike StoryImageRoundedDisplayer.
     */
    public OldRoundedBitmapDisplayer(int radius) {
        super(radius);
    }
}
