/*
 * Resolves the launch intent, builds that activity through create, start, resume and visible with
 * setup(), and walks its window's view tree depth-first. Each non-empty text and each hint is
 * printed in layout order, so the output follows the screen from top to bottom.
 */
package com.alsarel.cloudminer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: resolves the launcher activity from the manifest, opens it under
 * Robolectric and prints the texts and hints its screen shows. Run by the README's start command,
 * not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException at once if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through its lifecycle until it is visible, so its layout is
        // inflated before the walk.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Started " + type.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    /**
     * EditText and Button are TextViews, so their text and hint are printed. Only ViewGroups are
     * descended, and other leaf views are skipped. Hints appear in brackets, for example an empty
     * email field prints "  [Email]".
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
