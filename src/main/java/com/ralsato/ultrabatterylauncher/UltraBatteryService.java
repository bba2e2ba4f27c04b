/*
 * While this app is the default home and may write system settings, a worker loop repeatedly turns
 * off Wi-Fi, Bluetooth and automatic sync, sets manual brightness at level 10 and changes a normal
 * ringer to vibrate. When another home is the default, it switches back on automatic brightness,
 * sync and the normal ringer once, but only those it noted as on before. Wi-Fi and Bluetooth are
 * not switched back on. Fields carry this state from one pass to the next, and the loop runs on
 * the IntentService worker thread.
 */
package com.ralsato.ultrabatterylauncher;

import android.app.IntentService;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class UltraBatteryService extends IntentService {

    /**
     * stop marks that the restore has run. Each saving pass resets it, so leaving the launcher
     * again restores again. boucle is set true and not changed in the shown code.
     */
    boolean stop, etatprofilaudio, etatluminosite, etatsync, boucle;
    ResolveInfo infoslanceur;
    WifiManager managerwifi;
    BluetoothManager managerbluetooth;
    Intent intentinfo;
    AudioManager profilaudio;

    public UltraBatteryService() {
        super("UltraBatteryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        managerwifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        managerbluetooth = (BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        intentinfo = new Intent(Intent.ACTION_MAIN);
        intentinfo.addCategory(Intent.CATEGORY_HOME);
        boucle = true;
        stop = false;

        profilaudio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);


            while(boucle) {

                // Resolved on each pass so a change of default home is seen on the next iteration.
                infoslanceur = getPackageManager().resolveActivity(intentinfo, PackageManager.MATCH_DEFAULT_ONLY);

                if (infoslanceur.activityInfo.packageName.equals(this.getPackageName()) && Settings.System.canWrite(this)) {

                    stop = false;

                    // These checks run before the ringer, brightness mode and sync are switched
                    // below. On later passes they are already switched, so each flag stays true
                    // from the first pass.
                    if (profilaudio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                        etatprofilaudio= true;
                    }
                    if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        etatluminosite = true;
                    }
                    if (ContentResolver.getMasterSyncAutomatically()) {
                        etatsync = true;
                    }

                    if (managerwifi.isWifiEnabled()) {
                          managerwifi.setWifiEnabled(false);
                    }

                    // getAdapter returns null on devices without Bluetooth, so it is checked
                    // before use.
                    if (managerbluetooth.getAdapter() != null && managerbluetooth.getAdapter().isEnabled()) {
                        managerbluetooth.getAdapter().disable();
                    }

                    // Applied on every pass, so a user's change to these settings is overridden on
                    // the next one.
                    ContentResolver.setMasterSyncAutomatically(false);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // 10 is near the bottom of the 0–255 brightness range. Brightness is not
                    // restored later; only automatic mode is switched back on, if it was on before.
                    Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,10);

                    // Only a normal ringer becomes vibrate. Silent mode is left as it is.
                    if (profilaudio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                        profilaudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }

                } else {

                    // Restore the previous settings once, after leaving the launcher
                    if (Settings.System.canWrite(this) && stop == false) {

                        // Each flag is cleared only after its restore call returns. If for example
                        // the sync call throws, brightness is already restored, etatsync stays
                        // true, stop stays false, and the next pass retries the remaining
                        // restores.
                        try {
                            if (etatluminosite) {
                                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                                etatluminosite = false;
                            }
                            if (etatsync) {
                                ContentResolver.setMasterSyncAutomatically(true);
                                etatsync = false;
                            }

                            if (etatprofilaudio) {
                                profilaudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                etatprofilaudio = false;
                            }
                            // Later non-launcher passes skip the restore until a saving pass sets
                            // stop back to false.
                            stop = true;
                        }catch (Exception e){
                        }
                    }
                    }
                }
            }

}
