/*
 * Launches LauncherActivity under Robolectric, follows the activity it starts if it starts one,
 * and prints the screen it ends on to standard output: its class name, then each visible toolbar
 * title and non-empty text, walking the view tree depth first.
 */
package com.galberia.streamtorrentvideos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does and prints the screen it reaches: mvn -B test -Dtest=RunApp */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // With no started intent the launcher itself is the screen that gets printed.
        if (next != null) {
            // The target class comes from the intent's component, and the same intent is passed on
            // so the next screen sees its extras.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Posted work runs first so the views hold their final text when printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips a hidden view and its whole subtree, since the recursion below is
        // never reached.
        if (!view.isShown()) return;
        // A Toolbar is not a TextView, so its title is printed here; its children are still walked
        // below.
        if (view instanceof android.support.v7.widget.Toolbar) {
            System.out.println("Toolbar title: " + ((android.support.v7.widget.Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
