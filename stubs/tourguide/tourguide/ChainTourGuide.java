// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for the TourGuide library's chained guide, which no registry serves. A step is set
 * up with playLater; the guide that playInSequence returns shows the steps of a Sequence one at a
 * time, moving on with next().
 */
public class ChainTourGuide extends TourGuide {

    private View mTarget;
    private Sequence mSequence;
    private int mStep;

    public ChainTourGuide(Activity activity) {
        super(activity);
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    @Override
    public ChainTourGuide with(Technique technique) {
        super.with(technique);
        return this;
    }

    @Override
    public ChainTourGuide setPointer(Pointer pointer) {
        super.setPointer(pointer);
        return this;
    }

    @Override
    public ChainTourGuide setToolTip(ToolTip toolTip) {
        super.setToolTip(toolTip);
        return this;
    }

    @Override
    public ChainTourGuide setOverlay(Overlay overlay) {
        super.setOverlay(overlay);
        return this;
    }

    /**
     * Keeps the target for a sequence to show later; nothing is shown yet.
     */
    public ChainTourGuide playLater(View target) {
        mTarget = target;
        return this;
    }

    /**
     * Shows the sequence's first step and returns the guide that steps through it.
     */
    public ChainTourGuide playInSequence(Sequence sequence) {
        mSequence = sequence;
        mStep = 0;
        showStep();
        return this;
    }

    /**
     * Removes the step shown now and shows the next one, if any is left.
     */
    public void next() {
        if (mSequence != null && mStep < mSequence.mSteps.length) {
            mSequence.mSteps[mStep].cleanUp();
            mStep++;
            showStep();
        }
    }

    @Override
    public ViewGroup getOverlay() {
        if (mSequence == null) {
            return super.getOverlay();
        }
        return mStep < mSequence.mSteps.length ? mSequence.mSteps[mStep].getOverlay() : null;
    }

    private void showStep() {
        if (mStep < mSequence.mSteps.length) {
            ChainTourGuide step = mSequence.mSteps[mStep];
            // A step's own overlay and pointer come before the sequence's defaults.
            if (step.mOverlay == null) {
                step.mOverlay = mSequence.mDefaultOverlay;
            }
            if (step.mPointer == null) {
                step.mPointer = mSequence.mDefaultPointer;
            }
            step.playOn(step.mTarget);
        }
    }
}
