/*
 * Drives the launcher activity under Robolectric and checks what each button starts, which toasts
 * appear and how the home-app and write-settings checks steer the first screen. Every test builds
 * a fresh Main through launch(). The static helpers and install() shape the package manager,
 * app-op and camera state. The test then clicks views and reads the next started activity or
 * service from the application shadow. makeAnotherAppHome and setWriteSettings are static so that
 * UltraBatteryServiceTest can reuse them to change home and permission state while its service
 * loop runs.
 */
package com.ralsato.ultrabatterylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Home intent used as the query key when another app's home activity is registered; a resolve
     * entry added for it makes the package manager report that activity as a home handler.
     */
    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Camera service whose shadow lets the tests add cameras, remove them and read the torch state
     * of a camera id.
     */
    final CameraManager cameras = app.getSystemService(CameraManager.class);

    /**
     * Registers camera "0" before every test so the torch button has a camera to switch;
     * torchTogglesTheFirstCameraAndItsImage removes it later to check the no-camera path.
     */
    @Before
    public void addOneCamera() {
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Starts the app as a phone does: from the manifest's launcher intent. */
    Main launch() throws Exception {
        // Resolves the launcher intent from the manifest instead of naming Main directly, so a
        // wrong or missing launcher entry fails here; the cast to Main also fails if that entry
        // points at another activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() moves the activity through create, start, resume and visible, so whatever Main
        // does on launch, such as starting the service or prompting for settings, has already
        // happened when the test looks.
        return (Main) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /**
     * Registers another package's activity for the home intent; the tests expect Main and the
     * service to treat this as a sign that this app is no longer the home app.
     */
    static void makeAnotherAppHome() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.launcher";
        other.activityInfo.name = "org.example.launcher.Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(HOME, other);
    }

    /**
     * Sets the write-settings app-op for this app's uid and package: MODE_ERRORED denies the
     * access and MODE_ALLOWED grants it.
     */
    static void setWriteSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Makes a package look installed with a launcher activity named packageName + ".Start", so
     * launcher-intent lookups for that package find a component.
     */
    void install(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    Intent click(Main main, int id) {
        // Clears earlier started activities first, so the result is only what this click started,
        // or null when the click started nothing.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchShowsTheButtonsStartsTheServiceAndSwitchesTheTorchOff() throws Exception {
        Main main = launch();

        for (int id : new int[] {R.id.messages, R.id.appels, R.id.torche, R.id.parametres, R.id.quit}) {
            assertTrue(main.findViewById(id) instanceof ImageButton);
        }
        assertTrue(main.findViewById(R.id.whatsapp) instanceof ImageView);
        assertTrue(main.findViewById(R.id.banner) instanceof AdView);
        // Launch is expected to leave the torch of camera "0" off.
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // Launch must have started UltraBatteryService; running that same intent and waiting for
        // brightness 10 shows it is an intent the service acts on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UltraBatteryService.class.getName(), started.getComponent().getClassName());
        UltraBatteryService service = UltraBatteryServiceTest.run(started);
        UltraBatteryServiceTest.await(() -> Settings.System.getInt(app.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1) == 10);
        // Stops the service loop so its worker does not keep changing settings after the test.
        UltraBatteryServiceTest.end(service);
    }

    @Test
    public void writeSettingsAccessIsAskedUntilGrantedThenTheHomeApp() throws Exception {
        makeAnotherAppHome();
        // With write-settings denied, launch is expected to ask for it with request code 1 and
        // show the writesetting toast.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Main main = launch();
        ShadowActivity shadow = shadowOf(main);

        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        assertEquals(1, asked.requestCode);
        assertEquals(main.getString(R.string.writesetting), ShadowToast.getTextOfLatestToast());

        // A cancelled result while access is still denied must lead to another request, so Main
        // keeps asking until access is granted.
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        asked = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());

        // Granting access before the second result makes Main move on to home settings, because
        // another app is still home.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertEquals(main.getString(R.string.launcher1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withAccessAnotherHomeAppIsPromptedAtLaunch() throws Exception {
        makeAnotherAppHome();
        Main main = launch();

        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(main.getString(R.string.launcher1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitOpensHomeSettingsOnlyWhileThisAppIsHome() throws Exception {
        Main main = launch();
        assertEquals(Settings.ACTION_HOME_SETTINGS, click(main, R.id.quit).getAction());
        assertEquals(main.getString(R.string.launcher2), ShadowToast.getTextOfLatestToast());

        // Once another app is home, the same button must start nothing, so null is expected.
        makeAnotherAppHome();
        assertNull(click(main, R.id.quit));
    }

    @Test
    public void settingsOpensTheSettingsAppOrNothing() throws Exception {
        // Without a com.android.settings launcher entry the button starts nothing.
        assertNull(click(launch(), R.id.parametres));

        install("com.android.settings");
        assertEquals("com.android.settings", click(launch(), R.id.parametres).getComponent().getPackageName());
    }

    @Test
    public void torchTogglesTheFirstCameraAndItsImage() throws Exception {
        Main main = launch();
        ImageButton torch = main.findViewById(R.id.torche);

        torch.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.torche2, shadowOf(torch.getDrawable()).getCreatedFromResId());

        torch.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.torche, shadowOf(torch.getDrawable()).getCreatedFromResId());

        // Removing the only camera and relaunching checks that a click keeps the off image when no
        // camera exists.
        shadowOf(cameras).removeCamera("0");
        torch = launch().findViewById(R.id.torche);
        torch.performClick();
        assertEquals(R.drawable.torche, shadowOf(torch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void messagesOpensTheMessagingAppOrElseAnSmsView() throws Exception {
        Main main = launch();
        // With no messaging package installed, the click falls back to ACTION_VIEW on "sms:".
        Intent sms = click(main, R.id.messages);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:"), sms.getData());

        install("com.android.mms");
        assertEquals("com.android.mms", click(main, R.id.messages).getComponent().getPackageName());
    }

    @Test
    public void callsOpensTheDialer() throws Exception {
        assertEquals(Intent.ACTION_DIAL, click(launch(), R.id.appels).getAction());
    }

    @Test
    public void whatsappOpensTheAppOrSaysItIsMissing() throws Exception {
        Main main = launch();
        // The target package is not installed yet, so the click starts nothing and shows the
        // whatsapp string as a toast.
        assertNull(click(main, R.id.whatsapp));
        assertEquals(main.getString(R.string.whatsapp), ShadowToast.getTextOfLatestToast());

        install("com.whatsapp");
        assertEquals("com.whatsapp", click(launch(), R.id.whatsapp).getComponent().getPackageName());
    }

    @Test
    public void backDoesNotCloseTheHomeScreen() throws Exception {
        Main main = launch();
        // Sends the full down and up pair, as a real back press does; the activity must still not
        // be finishing afterwards.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }
}
