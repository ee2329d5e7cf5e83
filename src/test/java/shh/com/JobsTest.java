/*
 * Runs shh under Robolectric the way Android would. Each test launches MainActivity from the
 * package's launcher intent with a preset music volume, builds OverlapService from the intent the
 * activity started, then drives its overlay button with synthetic touches. All helpers share the
 * one Application's shadows, so started and stopped services, toasts and window views collect in
 * one place that tests read back. runStartedService only works after a launch that started the
 * service, and button() returns null when no view with R.id.button is attached. The main looper is
 * idled after each step so posted work has run before any assertion.
 */
package shh.com;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of shh, run as Android runs them: MainActivity from the launcher, then the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Every helper uses this one Application, so shadowOf(app) sees each service the activity
     * starts or stops.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches MainActivity from the manifest's launcher entry, with the music volume at {@code volume}. */
    private MainActivity launch(int volume) {
        // Resolving the launcher intent, rather than building MainActivity directly, also checks
        // that the manifest routes the launcher to MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("shh.com");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // The volume is set on the built but not yet set-up activity, so the activity already sees
        // this level when setup() runs its lifecycle.
        audio(controller.get()).setStreamVolume(STREAM_MUSIC, volume, 0);
        return controller.setup().get();
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Launches with the permission, then runs the service that MainActivity started. */
    private ServiceController<OverlapService> showButton() {
        // The overlay permission must be granted before launch, or the activity takes the
        // permission path and starts no service.
        ShadowSettings.setCanDrawOverlays(true);
        launch(9);
        return runStartedService();
    }

    /** Runs OverlapService from the Intent that MainActivity started. */
    private ServiceController<OverlapService> runStartedService() {
        // Takes the oldest intent queued by startService, so a second call with no new start gets
        // nothing.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlapService.class.getName(), started.getComponent().getClassName());
        ServiceController<OverlapService> service =
                Robolectric.buildService(OverlapService.class, started).create().startCommand(0, 1);
        // Lets work the service posted to the main looper finish before tests look for the overlay
        // window.
        idle();
        return service;
    }

    private View button() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Scans every view added through the window manager and returns the first with id
        // R.id.button; null means no overlay is attached, which the last test relies on.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.button) {
                return view;
            }
        }
        return null;
    }

    /** The overlay window's attributes as the window manager holds them. */
    private WindowManager.LayoutParams window() {
        // Fails with a NullPointerException when the button is absent, because it reads the
        // attributes from the button's view root.
        return button().getViewRootImpl().mWindowAttributes;
    }

    private static void touch(View button, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // The given coordinates serve as both local and raw positions, with meta state 0. Down
        // time and event time are both the current uptime.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPermissionAsksForItAndCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch(9);

        // Without the permission, the activity must open the overlay settings screen for its own
        // package with request code 1000, show the toast, finish, and start no service.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:shh.com", asked.intent.getDataString());
        assertEquals(1000, asked.requestCode);
        assertEquals("重ねて表示を許可して、アプリを起動しよう！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchMutesAndShowsTheButton() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch(9);
        // Launching at volume 9 must leave music at 0.
        assertEquals(0, activity.mAudioManager.getStreamVolume(STREAM_MUSIC));
        assertTrue(activity.isFinishing());

        OverlapService service = runStartedService().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("default", notification.getChannelId());
        assertEquals("shh", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("音量が消えています", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.btn_star, notification.getSmallIcon().getResId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("shh", notifications.getNotificationChannel("default").getName());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window().type);
    }

    @Test
    public void launchBeforeAndroidOShowsTheButtonAsAPhoneWindow() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 25, just below Android O, so the service chooses the older window type. The
        // finally block restores the static field so it does not carry into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            showButton();
            assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window().type);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void stickyRestartWithoutAnIntentShowsTheButton() {
        OverlapService service = Robolectric.buildService(OverlapService.class).create().get();
        // A null intent, as on a sticky restart, must still show the button, and tapping the
        // foreground notification must open MainActivity.
        service.onStartCommand(null, 0, 1);
        assertTrue(button() != null);
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void tapOnTheButtonMutes() {
        OverlapService service = showButton().get();
        // Raised to 6 after launch, so the tap's effect shows as a drop to 0.
        audio(service).setStreamVolume(STREAM_MUSIC, 6, 0);
        touch(button(), MotionEvent.ACTION_DOWN, 5, 5);
        touch(button(), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(0, audio(service).getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void clickThatEndsADragAndLongPressMuteNothing() {
        OverlapService service = showButton().get();
        audio(service).setStreamVolume(STREAM_MUSIC, 6, 0);
        touch(button(), MotionEvent.ACTION_DOWN, 5, 5);
        // A MOVE between DOWN and UP counts as a drag even when the finger does not travel, so
        // this UP must not mute.
        touch(button(), MotionEvent.ACTION_MOVE, 5, 5);
        touch(button(), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(6, audio(service).getStreamVolume(STREAM_MUSIC));

        touch(button(), MotionEvent.ACTION_DOWN, 5, 5);
        // Advancing the clock 2 seconds while the finger is down makes a long press, so the volume
        // again stays at 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(button(), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(6, audio(service).getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void dragMovesTheButtonToFollowTheFinger() {
        showButton();
        touch(button(), MotionEvent.ACTION_DOWN, 100, 200);
        // The expected window offsets are the finger's raw position minus half the screen size in
        // each direction.
        touch(button(), MotionEvent.ACTION_MOVE, 100, 200);
        // The screen is 320 x 470 px: x = 100 - 320/2, y = 200 - 470/2.
        assertEquals(-60, window().x);
        assertEquals(-35, window().y);
    }

    @Test
    public void dragInLandscapeFollowsTheFingerAsInPortrait() {
        // The "+land" qualifier swaps the default screen's width and height, so the same touch
        // must give offsets based on landscape dimensions.
        RuntimeEnvironment.setQualifiers("+land");
        showButton();
        touch(button(), MotionEvent.ACTION_DOWN, 100, 200);
        touch(button(), MotionEvent.ACTION_MOVE, 100, 200);
        // The screen is 470 x 320 px: x = 100 - 470/2, y = 200 - 320/2.
        assertEquals(-135, window().x);
        assertEquals(40, window().y);
    }

    @Test
    public void launchWhileRunningRestoresTheVolumeAndStops() {
        ServiceController<OverlapService> service = showButton();
        // A fake running-service entry makes the next launch see OverlapService as already
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OverlapService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        // The second launch at volume 0 must bring music back to 9, the level before the first
        // launch muted it, then finish and stop the service.
        MainActivity activity = launch(0);
        assertEquals(9, activity.mAudioManager.getStreamVolume(STREAM_MUSIC));
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OverlapService.class.getName(), stopped.getComponent().getClassName());
        // The shadow only records the stop request, so the test destroys the service itself and
        // then checks that the overlay view is gone.
        service.destroy();
        assertNull(button());
    }
}
