package com.calrelio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens MainActivity from its launcher intent under Robolectric and prints the screen.
 * Run with mvn -q test -Dtest=Launch (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Screen app = new Screen();
        MainActivity activity = app.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.calrelio.mobile", "com.calrelio.mobile.MainActivity"));
        System.out.println(activity.getString(R.string.app_name) + " started: " + activity.getClass().getName());
        System.out.println("cover: " + (app.cover().getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " (brand image, progress bar)");
        System.out.println("loading: " + shadowOf(app.browser()).getLastLoadedUrl());
        app.finishPage(app.browser().getUrl());
        System.out.println("page finished, scripts evaluated ("
                + shadowOf(app.browser()).getLastEvaluatedJavascript().length() + " characters)");
        System.out.println("cover: " + (app.cover().getVisibility() == View.VISIBLE ? "shown" : "lifted")
                + ", page: " + app.browser().getUrl());
    }
}
