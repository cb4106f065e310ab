package com.weldatro.anasheedmsharyafasy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android launches its launcher activity and prints what the
 * screen shows. Its name keeps it out of the test run; the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Host.reset();
        Audio627107 activity = Host.open(Host.launchIntent()).get();
        StringBuilder screen = new StringBuilder("-- as it opens --\n");
        print(activity.getWindow().getDecorView(), screen);
        Host.run();
        screen.append("-- once its playlist is in (a fresh launch plays the first track) --\n");
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    /** Visible texts, and buttons by their label, top to bottom. */
    static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
