/*
 * Builds list header TextViews and shows or hides a view with a slide-and-fade animation. Below
 * HONEYCOMB_MR2 it falls back to a plain visibility switch.
 */
package cz.garrolix.android.util;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.TextView;

import cz.garrolix.android.R;

public class ViewUtil {

    public static TextView getHeaderTextView(Context context) {
        // AbsListView.LayoutParams is the layout type a list expects for its child views, so the
        // view can be added as a list header.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER);
        int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.list_vertical_margin);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.list_horizontal_margin);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Neither focusable nor clickable, so the header does not take focus or clicks from the
        // list.
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setVisibility(View.VISIBLE);
        return textView;
    }

    public static void animateChange(View view, boolean show, boolean animateToTop) {
        // Older platforms have no view.animate(), so the view is simply shown or set to GONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            // The animated path never changes visibility: a hidden view stays laid out, only moved
            // and transparent. Hiding moves it up by its bottom coordinate or down by its own
            // height, and showing returns translation and alpha to 0 and 1 over 200 ms.
            view.animate().translationY(show ? 0 : (animateToTop ? (-view.getBottom()) : view.getHeight())).alpha(show ? 1 : 0).setDuration(200).setInterpolator(new DecelerateInterpolator());
        }
    }
}
