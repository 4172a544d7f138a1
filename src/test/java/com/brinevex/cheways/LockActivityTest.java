/*
 * Checks LockActivity, the alert shown over the lock screen, with the 2160x1920 wallpaper from
 * ShadowWallpaper. Each test gets a fresh alert, already set up from cid-1's extras, and inspects
 * the window flags, the three texts, the cropped background, wake locks on a new intent, and what
 * the OK button starts and reports.
 */
package com.brinevex.cheways;

import static com.brinevex.cheways.PluginHostExample.alert;
import static com.brinevex.cheways.PluginHostExample.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brinevex.cheways.ggb.R;

import io.dcloud.PandoraEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaper.class)
public class LockActivityTest {
    /**
     * A field initialiser, so the fresh instance JUnit makes for each test gives it its own
     * resumed activity.
     */
    private final ActivityController<LockActivity> controller = alert("cid-1", "Door opened", "08:00", "msg-1");
    private final LockActivity lock = controller.get();

    @Test
    public void alertShowsOverTheLockScreenWithTheCroppedWallpaper() {
        int flags = lock.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with wanted checks only these three flags, and any others may also be set.
        assertEquals(wanted, flags & wanted);
        assertEquals("[cid-1, Door opened, 08:00]", texts(lock));
        // The default 320x470 screen takes 1920 * 320 / 470 of the 2160x1920 wallpaper's width.
        Bitmap shown = ((BitmapDrawable) ((ImageView) lock.findViewById(R.id.backImage)).getDrawable()).getBitmap();
        assertEquals(List.of(1307, 1920), List.of(shown.getWidth(), shown.getHeight()));
    }

    @Test
    public void wallpaperCropIsCappedAtTheBitmapWidth() {
        RuntimeEnvironment.setQualifiers("w800dp-h300dp");
        // The new qualifiers reach this later getWallPaper call: 1920 * 800 / 300 is 5120, more
        // than the bitmap's 2160, so the full width is kept.
        assertEquals(2160, lock.getWallPaper().getWidth());
    }

    @Test
    public void newAlertWakesTheScreenOnlyWhenOffAndReplacesTheTexts() {
        ShadowPowerManager power = shadowOf((PowerManager) lock.getSystemService(Context.POWER_SERVICE));
        ShadowPowerManager.clearWakeLocks();
        controller.newIntent(new Intent().putExtra("cid", "cid-2").putExtra("content", "Door closed").putExtra("time", "08:05"));
        // The screen counts as interactive by default, so no wake lock is taken.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("[cid-2, Door closed, 08:05]", texts(lock));

        power.setIsInteractive(false);
        controller.newIntent(new Intent().putExtra("cid", "cid-3"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        // Taken once and already released, so the lock wakes the screen and does not keep holding
        // it.
        assertFalse(wakeLock.isHeld());
        // Extras missing from the new intent blank out the earlier texts.
        assertEquals("[cid-3, , ]", texts(lock));
    }

    @Test
    public void okClosesStartsTheEntryAndReportsToThePushCallback() throws Exception {
        PluginHostExample.Page page = new PluginHostExample.Page();
        // Registers push through JSPushPlugin's static fields, where LockActivity finds the page.
        new PluginHostExample.Host(page.activity).exec(page, "JSPushPlugin", "init", "push");
        controller.newIntent(new Intent().putExtra("cid", "cid-2").putExtra("message", "msg-2"));
        lock.findViewById(R.id.ok).performClick();
        assertTrue(lock.isFinishing());
        Intent started = shadowOf(lock).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The message comes from the latest intent, msg-2, not from the first alert's msg-1.
        assertEquals(List.of("push [\"2\",\"msg-2\"]"), page.calls);
    }
}
