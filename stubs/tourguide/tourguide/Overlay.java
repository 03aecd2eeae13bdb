// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

/**
 * Replacement for the TourGuide library's overlay settings, which no registry serves: the dimmed
 * layer over the screen, whether taps on the highlighted view pass through it, what a tap on it
 * calls, and the animations it comes and goes with.
 */
public class Overlay {

    boolean mDisableClick = true;
    View.OnClickListener mOnClickListener;
    Animation mEnterAnimation;
    Animation mExitAnimation;

    /**
     * With false, taps on the highlighted view reach that view; elsewhere the overlay takes them.
     */
    public Overlay disableClick(boolean disableClick) {
        mDisableClick = disableClick;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    public Overlay setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    public Overlay setExitAnimation(Animation animation) {
        mExitAnimation = animation;
        return this;
    }
}
