/*
 * Base for the survey screens. It flattens the app bar, switches between the survey intro,
 * question and finished layouts with the app bar styling each one needs, swaps question fragments
 * into the survey container, and animates a points counter. animatePoints needs a layout that
 * contains the points view, such as the finished layout that showLayout installs.
 */
package com.almeren.client.activities;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.libs.ui.ViewUtils;

import java.text.NumberFormat;

public abstract class LayoutActivity extends BaseActivity {
    public static final String EXTRA_PANEL_USER = "extra_panel_user";

    private static final String logTag = "c";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform action bar's elevation is only set on Lollipop or later; otherwise, or when
        // there is no platform bar, the support bar's elevation is zeroed instead.
        if (getActionBar() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setElevation(0);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
    }

    protected final void showLayout(int id, String title) {
        // Any layout other than these three is logged and ignored, and the current content view
        // stays in place.
        if (id != R.layout.activity_survey_intro &&
                id != R.layout.activity_survey &&
                id != R.layout.activity_survey_finished) {
            Crashlytics.log(Log.ERROR, logTag, "Unsupported layout given to showLayout");
            return;
        }

        setContentView(id);

        setTitle(((title == null) ? "" : title));

        if (id == R.layout.activity_survey_intro) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if (id == R.layout.activity_survey) {
            getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.app_bar_background));
        } else if (id == R.layout.activity_survey_finished) {
            // The finished screen takes no input, so any open keyboard is closed. The points text
            // gets a font loaded from the asset path named by the points_font string.
            ViewUtils.hideKeyboard(findViewById(android.R.id.content));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView points = (TextView) findViewById(R.id.points);
            points.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.points_font)));
        }
    }

    protected final void showFragment(Fragment fragment, String tag) {
        // Does nothing once the activity is finishing. Fade animations are set for the fragment
        // entering and leaving.
        if (!isFinishing()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                    android.R.animator.fade_in, android.R.animator.fade_out);
            ft.replace(R.id.survey_container, fragment, tag);
            try {
                // Commit throws IllegalStateException when state has already been saved; the
                // fragment is then not shown and the error is logged.
                ft.commit();
            } catch (IllegalStateException e) {
                Crashlytics.log(Log.ERROR, logTag, "Unable to replace survey fragment because of IllegalStateException.");
                Crashlytics.logException(e);
            }
        }
    }

    protected final void animatePoints(int startingPoints, int newPoints) {
        final TextView pointsTextView = (TextView) findViewById(R.id.points);
        final NumberFormat formatter = NumberFormat.getNumberInstance();

        pointsTextView.setTag(startingPoints);

        // Counts up only when the points increased: 120 to 150 ticks through each integer over
        // 3000 ms. An equal or lower new total just shows the starting value, so 150 followed by
        // 140 displays 150.
        if (startingPoints < newPoints) {
            final ValueAnimator animator = ValueAnimator.ofInt(startingPoints, newPoints);
            animator.setDuration(3000);

            animator.addUpdateListener(animation -> updatePointsText(pointsTextView, formatter, animation));

            animator.start();
        } else {
            pointsTextView.setText(formatter.format(startingPoints));
        }
    }

    /**
     * Formats each animated integer with the default locale's number format, so 1500 may show as
     * 1,500.
     */
    private static void updatePointsText(TextView pointsTextView, NumberFormat formatter, ValueAnimator animation) {
        pointsTextView.setText(formatter.format(animation.getAnimatedValue()));
    }
}
