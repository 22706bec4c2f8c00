/*
 * Runs as a JUnit test but works as a manual tool: it starts an activity chosen by system
 * properties, lets the main looper settle, then prints the visible text of the window, of the
 * latest showing dialog and of every shown toast to standard output. Nothing is asserted, so it
 * fails only if starting the activity throws.
 */
package com.valvora.healthapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and prints what the screen shows (README: "Start").
 * -Dactivity=class (default: the launcher activity), -Dextras=key=value;key=value (string extras).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "");
        // Without an activity property the package's launch intent is used, which is null when the
        // package declares no launcher activity.
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valvora.healthapp")
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        // An empty property splits into one empty string, which the eq > 0 check skips, as it
        // skips pairs with no key such as =x; only the first = splits, so a=b=c gives key a and
        // value b=c.
        for (String pair : System.getProperty("extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // The class must be on the test classpath and extend Activity, otherwise forName or
        // asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible before the window is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + type.getName() + " ==");
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            ShadowToast shadow = Shadow.extract(toast);
            // The toast text is read by reflection from the shadow's private text field.
            System.out.println("== toast: " + ReflectionHelpers.getField(shadow, "text"));
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its children, so INVISIBLE and GONE
        // subtrees print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields extend TextView and print the same way; views with empty text
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
