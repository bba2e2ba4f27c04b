/*
 * Runs UltraBatteryService under Robolectric and checks which device settings its worker loop
 * changes and when it puts them back. Before each test, deviceInUse sets wifi on, bluetooth on,
 * sync on, automatic brightness at 200 and a normal ringer. start() runs the service and await
 * polls until the loop has acted. endLoop stops the loop after each test so no worker keeps
 * running into the next one. MainTest also uses the static run, await and end.
 */
package com.ralsato.ultrabatterylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class UltraBatteryServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    final AudioManager audio = app.getSystemService(AudioManager.class);
    final WifiManager wifi = app.getSystemService(WifiManager.class);
    /**
     * Adapter taken from BluetoothManager; its shadow lets the tests enable it or mark Bluetooth
     * unsupported.
     */
    final BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Set by start() and read by endLoop; it stays null in tests that never start the service.
     */
    UltraBatteryService service;

    /** Runs the intent through the host, which calls onHandleIntent on the IntentService worker. */
    static UltraBatteryService run(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1; the loop runs on a worker thread, so
        // callers must poll with await rather than assert at once.
        return Robolectric.buildService(UltraBatteryService.class, intent).create().startCommand(0, 1).get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5000 ms and fails with "timed out" once the deadline passes
        // while the condition is still false.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Ends the worker's loop and waits for onHandleIntent to return. */
    static void end(UltraBatteryService service) throws InterruptedException {
        // Clearing boucle lets the loop exit; the service is expected to stop itself afterwards,
        // which is what await waits for.
        service.boucle = false;
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Before
    public void deviceInUse() {
        // These values are the in-use state the service should turn down and, for sync, brightness
        // mode and ringer, later restore.
        wifi.setWifiEnabled(true);
        shadowOf(bluetooth).setEnabled(true);
        ContentResolver.setMasterSyncAutomatically(true);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @After
    public void endLoop() throws InterruptedException {
        if (service != null) {
            end(service);
        }
    }

    int setting(String name) {
        // Returns -1 when the setting is absent, so an unset value never matches the 10 or 200
        // used in the checks.
        return Settings.System.getInt(resolver, name, -1);
    }

    void start() {
        service = run(new Intent(app, UltraBatteryService.class));
    }

    @Test
    public void savesPowerWhileThisAppIsHome() throws Exception {
        start();
        // Waits for the vibrate ringer before checking the other settings the loop is expected to
        // have changed.
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(10, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void savesPowerOnADeviceWithoutBluetooth() throws Exception {
        // Even with Bluetooth unsupported, the loop is still expected to reach the ringer and turn
        // wifi off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void restoresOnceAfterAnotherAppBecomesHome() throws Exception {
        start();
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        // Once another app is home, the loop should restore automatic brightness, sync and the
        // normal ringer.
        MainTest.makeAnotherAppHome();
        await(() -> setting(Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Turning sync off again and waiting 200 ms checks that the restore happens once: the loop
        // must not switch sync back on.
        ContentResolver.setMasterSyncAutomatically(false);
        Thread.sleep(200);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void aSilentRingerStaysSilent() throws Exception {
        // A silent ringer must not become vibrate while saving power, nor be changed on restore.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start();
        await(() -> setting(Settings.System.SCREEN_BRIGHTNESS) == 10);

        MainTest.makeAnotherAppHome();
        await(() -> setting(Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void changesNothingWithoutWriteSettingsAccess() throws Exception {
        // With write-settings denied, the loop is expected to leave every setting as deviceInUse
        // set it; the 300 ms sleep gives the loop time to act if it were going to.
        MainTest.setWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        Thread.sleep(300);

        assertTrue(wifi.isWifiEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
