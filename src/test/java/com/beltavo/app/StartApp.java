/*
 * Starts the app as its host would: finds the launcher activity that the manifest declares, launches
 * it under Robolectric and prints what the screen shows. Not a test; run it with
 * mvn -q test -Dtest=StartApp
 */
package com.beltavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.android.simple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The query is limited to this package, so only launcher activities declared in its own
        // manifest can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(context, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the declared launcher class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Passing the intent gives the activity the same intent a launcher would send.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();

        // A queued start means the activity handed off without inflating its screen, so the text
        // views below would not exist.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Screen skipped; started " + started);
            return;
        }
        System.out.println("Title:   " + text(activity, R.id.zr_privacy_title));
        System.out.println("Message: " + text(activity, R.id.zr_privacy_message));
        System.out.println("Agree:   " + text(activity, R.id.zr_privacy_agree));
        System.out.println("Refuse:  " + text(activity, R.id.zr_privacy_refuse));
    }

    private static CharSequence text(Activity activity, int id) {
        // The cast and the getText() call assume the view exists, which holds only on the path
        // that shows the screen.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
