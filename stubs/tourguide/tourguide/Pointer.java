// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Replacement for the TourGuide library's pointer, which no registry serves: a round dot drawn on
 * the centre of the highlighted view.
 */
public class Pointer {

    static final int SIZE_DP = 24;

    View createView(Context context) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.argb(200, 255, 255, 255));
        View view = new View(context);
        view.setBackground(dot);
        return view;
    }
}
