package com.calrelio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/**
 * The start: opens MainActivity from its launcher intent under Robolectric and prints the screen.
 * Run with mvn -q test -Dtest=Launch (the default test run leaves it out).
 */
public class Launch extends SiteTest {
    @Test public void start() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.calrelio.mobile", "com.calrelio.mobile.MainActivity"));
        System.out.println(activity.getString(R.string.app_name) + " started: " + activity.getClass().getName());
        System.out.println("cover: " + (cover().getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " (brand image, progress bar)");
        System.out.println("loading: " + shadowOf(browser()).getLastLoadedUrl());
        finishPage(browser().getUrl());
        System.out.println("page finished, scripts evaluated ("
                + shadowOf(browser()).getLastEvaluatedJavascript().length() + " characters)");
        System.out.println("cover: " + (cover().getVisibility() == View.VISIBLE ? "shown" : "lifted")
                + ", page: " + browser().getUrl());
    }
}
