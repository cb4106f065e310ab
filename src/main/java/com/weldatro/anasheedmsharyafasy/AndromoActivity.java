package com.weldatro.anasheedmsharyafasy;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view, the Toolbar as the action bar, and tells
 * the subclass the toolbar's colours and when to load its ad a second time.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * How long after the start onDelayedAdLoad runs, so the ad does not compete with the first
     * layout.
     */
    private static final long DELAYED_AD_LOAD_MILLISECS = 2000L;

    private final Handler delayedAdHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's background and text colours are known; -1 for a background that
     * is not a plain colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // Posted, so the colours are read once the toolbar is laid out with its theme.
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable background = toolbar.getBackground();
                        int backgroundColor = background instanceof ColorDrawable
                                ? ((ColorDrawable) background).getColor() : -1;
                        int textColor = ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
                        onToolbarSwatchReady(backgroundColor, textColor);
                    }
                });
            }
        }

        if (savedInstanceState == null) {
            delayedAdHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLISECS);
        }
    }

    @Override
    protected void onDestroy() {
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Subclasses inflate their own entries first; showMenu false hides the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    public static class ParentResolver {
        /**
         * True only when the manifest names a parent activity to go up to.
         */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
