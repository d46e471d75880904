/*
 * A runnable trace of the launch path rather than an assertion test. It builds MyActivity under
 * Robolectric and takes the intent that MyActivity started. It then builds the activity named in
 * that intent, passing the same intent. It prints the application class, whether the launcher is
 * finishing, and the class of the game's first content view.
 */
package com.telneria.zhuzhuxia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.unicom.push.shell.ShellReflect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: MyActivity, then the activity it hands on to.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ShellReflect.setTestMode(true);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.out.println("ran " + launcher.getClass().getName() + ", finishing: " + launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Builds whichever class the launcher chose, with its intent, so the trace follows the
        // real hand-off rather than a fixed class.
        Activity game = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View content = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("ran " + game.getClass().getName() + ", content view: " + content.getClass().getName());
    }
}
