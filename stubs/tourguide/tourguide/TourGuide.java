// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Replacement for the TourGuide library, which no registry serves: highlights one view of an
 * activity with a dimmed overlay over the whole window, a pointer on the view and a tooltip beside
 * it, until cleanUp removes them.
 */
public class TourGuide {

    // How the user is meant to answer the guide; a click is the only one used.
    public enum Technique {
        Click
    }

    protected Activity mActivity;
    protected Technique mTechnique;
    protected Pointer mPointer;
    protected ToolTip mToolTip;
    protected Overlay mOverlay;
    private FrameLayout mOverlayView;

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        mPointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    /**
     * Shows the overlay, pointer and tooltip over the activity, placed by the target's position in
     * the window.
     */
    public TourGuide playOn(final View target) {
        final Overlay overlay = mOverlay != null ? mOverlay : new Overlay();
        final int[] location = new int[2];
        target.getLocationInWindow(location);
        final Rect targetRect = new Rect(location[0], location[1],
                location[0] + target.getWidth(), location[1] + target.getHeight());

        mOverlayView = new FrameLayout(mActivity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Not handled here, a tap on the target goes on to the views below.
                if (!overlay.mDisableClick && targetRect.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
                return super.onTouchEvent(event);
            }
        };
        mOverlayView.setBackgroundColor(Color.argb(150, 0, 0, 0));
        // Clickable even without a listener, so taps never reach the screen below.
        mOverlayView.setClickable(true);
        if (overlay.mOnClickListener != null) {
            mOverlayView.setOnClickListener(overlay.mOnClickListener);
        }

        float density = mActivity.getResources().getDisplayMetrics().density;
        if (mPointer != null) {
            int size = (int) (Pointer.SIZE_DP * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.leftMargin = targetRect.centerX() - size / 2;
            params.topMargin = targetRect.centerY() - size / 2;
            mOverlayView.addView(mPointer.createView(mActivity), params);
        }

        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        if (mToolTip != null) {
            LinearLayout card = mToolTip.createView(mActivity);
            int margin = (int) (16 * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            if (mToolTip.mGravity == Gravity.TOP) {
                card.measure(View.MeasureSpec.makeMeasureSpec(Math.max(decor.getWidth() - 2 * margin, 0),
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                params.topMargin = Math.max(targetRect.top - card.getMeasuredHeight(), 0);
            } else {
                params.topMargin = targetRect.bottom;
            }
            mOverlayView.addView(card, params);
            if (mToolTip.mEnterAnimation != null) {
                card.startAnimation(mToolTip.mEnterAnimation);
            }
        }

        decor.addView(mOverlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (overlay.mEnterAnimation != null) {
            mOverlayView.startAnimation(overlay.mEnterAnimation);
        }
        return this;
    }

    /**
     * The overlay shown now, null when nothing is shown.
     */
    public ViewGroup getOverlay() {
        return mOverlayView;
    }

    /**
     * Removes the overlay with everything on it, through its exit animation when it has one.
     */
    public void cleanUp() {
        if (mOverlayView != null) {
            if (mOverlay != null && mOverlay.mExitAnimation != null) {
                // A view removed while it animates is still drawn until the animation ends.
                mOverlayView.startAnimation(mOverlay.mExitAnimation);
            }
            ViewGroup parent = (ViewGroup) mOverlayView.getParent();
            if (parent != null) {
                parent.removeView(mOverlayView);
            }
            mOverlayView = null;
        }
    }
}
