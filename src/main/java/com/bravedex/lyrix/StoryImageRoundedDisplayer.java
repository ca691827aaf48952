package com.bravedex.lyrix;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Story image displayer: rounds corners by the given radius, with a margin, both in pixels.
 */
public class StoryImageRoundedDisplayer extends RoundedBitmapDisplayer {

    /**
     * Radius and margin are both in pixels, not dp.
     */
    public StoryImageRoundedDisplayer(int radius, int margin) {
        super(radius, margin);
    }
}
