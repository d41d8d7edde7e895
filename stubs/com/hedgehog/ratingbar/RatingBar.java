// Stand-in for the hedgehog RatingBar widget: a platform RatingBar that shows a given number of stars.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

public class RatingBar extends android.widget.RatingBar {
    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStar(float count) {
        setRating(count);
    }
}
