/*
 * Drives the pattern-lock screens in Robolectric through AppDriver. SetPatternPasswordActivity is
 * opened with an isChecked extra to turn the lock on or off. Patterns are drawn on its lock view
 * as grid point indices, and the test reads the tip text, whether the screen is finishing, the
 * result code and the pattern_lock_toggle preference. The second test saves a pattern, then pauses
 * and resumes LoginActivity to check that the lock screen starts only after a long enough absence.
 * Both tests share preferences through PrefsUtil, so each later step in the first test depends on
 * the pattern set in its opening steps.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.patternlock.LocusPassWordView;
import com.quavivio.app.framework.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting the pattern lock (SetPatternPasswordActivity, as a settings screen opens it) and its check on return. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest extends StandInTest {

    /**
     * Starts the set-pattern screen with the extra a settings toggle sends: true sets a new
     * pattern, and false asks for the saved one before turning the lock off.
     */
    private static SetPatternPasswordActivity open(boolean turnOn) {
        return AppDriver.start(SetPatternPasswordActivity.class, new Intent().putExtra("isChecked", turnOn)).get();
    }

    /**
     * Points are indices into the lock grid as AppDriver.draw takes them; 0, 1, 2, 5 is the
     * pattern used throughout.
     */
    private static void draw(Activity screen, int... points) {
        AppDriver.draw(screen.findViewById(R.id.mLocusPassWordView), points);
    }

    /**
     * Reads the prompt under the lock view, which the screen rewrites after every drawn pattern.
     */
    private static String tip(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tiptx)).getText().toString();
    }

    @Test
    public void patternIsSetConfirmedTurnedOffAndForgotten() throws Exception {
        SetPatternPasswordActivity on = open(true);
        // The first drawing only proposes the pattern; the screen asks for it again before
        // anything is saved.
        draw(on, 0, 1, 2, 5);
        assertEquals(on.getString(R.string.rock_set_again), tip(on));
        // A second drawing that differs (last point 4 instead of 5) is reported, and the toggle
        // preference stays off, as the next assertion checks.
        draw(on, 0, 1, 2, 4);
        assertEquals(on.getString(R.string.rock_two_diff), tip(on));
        assertFalse(PrefsUtil.getBoolean("pattern_lock_toggle", false));
        // Drawing the first pattern again confirms it, so the screen finishes with RESULT_OK and
        // the toggle turns on.
        draw(on, 0, 1, 2, 5);
        assertTrue(on.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(on).getResultCode());
        assertTrue(PrefsUtil.getBoolean("pattern_lock_toggle", false));

        // Turning the lock off checks against the saved pattern; one wrong drawing leaves 3 tries,
        // as the tip says.
        SetPatternPasswordActivity off = open(false);
        draw(off, 0, 3, 6, 7);
        assertEquals("图案错误，还可以输入3次", tip(off));
        // The correct pattern turns the lock off; the default of true in getBoolean makes the
        // check fail if the key were missing instead of false.
        draw(off, 0, 1, 2, 5);
        assertTrue(off.isFinishing());
        assertFalse(PrefsUtil.getBoolean("pattern_lock_toggle", true));

        // The toggle is set directly, so the forget path starts from a lock that is on whatever
        // the steps above left.
        PrefsUtil.put("pattern_lock_toggle", true);
        SetPatternPasswordActivity forget = open(false);
        // Forgetting goes through a confirm dialog; its positive button clears the lock and leads
        // to login, and the step lets the posted work run.
        forget.findViewById(R.id.forget_password_tx).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.step();
        assertFalse(PrefsUtil.getBoolean("pattern_lock_toggle", true));
        // Waits for LoginActivity to be started; fromBoot must be false, with true as the default
        // so that a missing extra fails.
        Intent toLogin = AppDriver.runUntilStarted(LoginActivity.class, 1000);
        assertFalse(toLogin.getBooleanExtra("fromBoot", true));
    }

    @Test
    public void comingBackToAScreenAsksForThePattern() throws Exception {
        PrefsUtil.put("pattern_lock_toggle", true);
        // The saved pattern 0125 matches the points 0, 1, 2, 5 drawn later on the lock screen.
        new LocusPassWordView(RuntimeEnvironment.getApplication(), null).savePassword("0125");
        ActivityController<LoginActivity> login = AppDriver.start(LoginActivity.class, new Intent().putExtra("fromBoot", false));
        // A pause followed at once by a resume must not ask for the pattern.
        login.pause().resume();
        assertNull(AppDriver.runUntilStarted(ShowPatternPswdActivity.class, 100));

        login.pause();
        // After about two seconds away, resuming starts ShowPatternPswdActivity with come_from set
        // to base.
        Thread.sleep(2100);
        login.resume();
        Intent toLock = AppDriver.runUntilStarted(ShowPatternPswdActivity.class, 100);
        assertNotNull(toLock);
        assertEquals("base", toLock.getStringExtra("come_from"));

        login.pause(); // the lock screen covers it
        // The lock screen is built from the captured intent, so it sees the same come_from extra.
        ShowPatternPswdActivity lock = AppDriver.start(ShowPatternPswdActivity.class, toLock).get();
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        // Once unlocked, a later resume asks for nothing, even though more than two seconds pass
        // again.
        Thread.sleep(2100);
        login.resume();
        assertNull(AppDriver.runUntilStarted(ShowPatternPswdActivity.class, 100));
    }
}
