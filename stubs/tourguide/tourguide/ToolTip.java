// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the TourGuide library's tooltip, which no registry serves: a title and a
 * description on a coloured card, above (Gravity.TOP) or below (Gravity.BOTTOM) the highlighted
 * view.
 */
public class ToolTip {

    String mTitle = "";
    String mDescription = "";
    int mBackgroundColor = Color.DKGRAY;
    boolean mShadow;
    Animation mEnterAnimation;
    int mGravity = Gravity.BOTTOM;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    LinearLayout createView(Context context) {
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundColor(mBackgroundColor);
        if (mShadow) {
            card.setElevation(padding / 2f);
        }
        TextView title = new TextView(context);
        title.setText(mTitle);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView description = new TextView(context);
        description.setText(mDescription);
        description.setTextColor(Color.WHITE);
        card.addView(title);
        card.addView(description);
        return card;
    }
}
