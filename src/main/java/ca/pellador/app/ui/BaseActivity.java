package ca.pellador.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;

import ca.pellador.app.R;
import ca.pellador.app.util.DeviceMode;

/**
 * Common plumbing: apply the right theme (TV vs everything else) *before*
 * inflating.
 */
abstract class BaseActivity extends Activity {

    protected boolean tv;

    @Override
    protected void onCreate(Bundle state) {
        tv = DeviceMode.isTv(this);
        // setTheme has to run before super.onCreate and before any inflation, or the window keeps
        // the manifest theme.
        if (tv && useTvTheme()) setTheme(R.style.Theme_Maple_Tv);
        super.onCreate(state);
    }

    /** Override on screens that manage their own look. */
    protected boolean useTvTheme() { return true; }

    /**
     * Converts dp to whole pixels, rounding to nearest; for example, 8dp at density 2.0 gives
     * 16px.
     */
    protected int dp(float d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                getResources().getDisplayMetrics()));
    }

    /** The guide a device should look at: a grid on TV, a list elsewhere. */
    static Intent guideIntent(Context c) {
        return new Intent(c, DeviceMode.isTv(c) ? GuideGridActivity.class : GuideActivity.class);
    }
}
