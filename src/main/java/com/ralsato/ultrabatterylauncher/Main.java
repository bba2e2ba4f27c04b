/*
 * Acts as a home screen whose buttons open the dialer, messaging, the system settings app, another
 * messaging app and the torch, and whose quit button sends the user to home settings. onCreate
 * builds the intents, looks up the views, loads a banner ad and starts UltraBatteryService. It
 * then asks for permission to change system settings first, and only once that is granted checks
 * whether this app is the default home, a check onActivityResult repeats. The torch listener and
 * the startup reset share boolTorche to know the torch state.
 */
package com.ralsato.ultrabatterylauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Main extends Activity {

    /**
     * True while the torch is on. The startup reset and the torch listener change it only after
     * setTorchMode returns without throwing.
     */
    boolean boolTorche;
    ImageView messages, appels, quitter, torche, settings, whatsapp;
    Intent intentsms, intentappels, intentservice, intentlanceur, intentwritesettings, intentsetting, intentwhatsapp;
    Intent intentinfo;
    CameraManager managercamera;
    ResolveInfo infoslanceur;
    AdView banner;
    Animation animationBouton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // These views are replaced by the findViewById results below, so listeners go only on the
        // layout's views.
        messages = new ImageButton(this);
        settings = new ImageButton(this);
        whatsapp = new ImageView(this);
        appels = new ImageButton(this);
        quitter = new ImageButton(this);
        torche = new ImageButton(this);
        managercamera = (CameraManager) this.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        intentappels = new Intent(Intent.ACTION_DIAL);
        intentservice = new Intent(this, UltraBatteryService.class);
        intentwritesettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intentlanceur = new Intent(Settings.ACTION_HOME_SETTINGS);
        intentinfo = new Intent(Intent.ACTION_MAIN);
        intentinfo.addCategory(Intent.CATEGORY_HOME);
        // Gives the activity that now answers the home intent. Its package is compared with this
        // app's package to tell whether this app is the default home.
        infoslanceur = getPackageManager().resolveActivity(intentinfo, PackageManager.MATCH_DEFAULT_ONLY);
        // getLaunchIntentForPackage returns null when the package is not installed. The whatsapp
        // listener catches any failure from startActivity and shows a toast.
        intentwhatsapp = getPackageManager().getLaunchIntentForPackage("com.whatsapp");


        messages = findViewById(R.id.messages);
        banner = findViewById(R.id.banner);
        appels = findViewById(R.id.appels);
        quitter = findViewById(R.id.quit);
        torche = findViewById(R.id.torche);
        settings = findViewById(R.id.parametres);
        whatsapp = findViewById(R.id.whatsapp);

        banner.loadAd(new AdRequest.Builder().build());

        // Any failure to start this intent is swallowed by the settings listener.
        intentsetting = getPackageManager().getLaunchIntentForPackage("com.android.settings");
        settings.setImageResource(android.R.drawable.ic_menu_preferences);

        animationBouton = AnimationUtils.loadAnimation(this,R.anim.animbutton);

        // Request code 1 is matched in onActivityResult. When the permission is missing, the home
        // settings prompt waits until that result comes back.
        if (!Settings.System.canWrite(this)) {
              startActivityForResult(intentwritesettings, 1);
            Toast.makeText(this, getResources().getString(R.string.writesetting), Toast.LENGTH_LONG).show();
         } else if (!infoslanceur.activityInfo.packageName.equals(this.getPackageName()))
          {
            startActivity(intentlanceur);
            Toast.makeText(this, getResources().getString(R.string.launcher1), Toast.LENGTH_LONG).show();
          }

        // IntentService handles each started intent in turn on its own worker thread.
        startService(intentservice);
        quitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Resolved again on each tap because the default home may have changed since
             // onCreate. The user is sent to home settings only while this app is still the
             // default.
             infoslanceur=getPackageManager().resolveActivity(intentinfo,PackageManager.MATCH_DEFAULT_ONLY);
             quitter.startAnimation(animationBouton);
                if (infoslanceur.activityInfo.packageName.equals(getPackageName())) {
                    startActivity(intentlanceur);
                    Toast.makeText(Main.this, getResources().getString(R.string.launcher2), Toast.LENGTH_LONG).show();
                }

            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.startAnimation(animationBouton);
                try {
                    startActivity(intentsetting);
                } catch (Exception e){

                }

            }
        });

        torche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (boolTorche==false)
                    {
                        // The first camera id is assumed to have a flash. With no camera or no
                        // flash the tap does nothing.
                        managercamera.setTorchMode((managercamera.getCameraIdList()[0]),true);
                        // Reached only when setTorchMode did not throw, so a failed call leaves
                        // the flag and the icon as they were.
                        boolTorche=true;
                        torche.setImageResource(R.drawable.torche2);
                    } else
                    {
                        managercamera.setTorchMode((managercamera.getCameraIdList()[0]),false);
                        boolTorche=false;
                        torche.setImageResource(R.drawable.torche);
                      }

                } catch (CameraAccessException | ArrayIndexOutOfBoundsException | IllegalArgumentException e) {

                }

            }
        });
        messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                messages.startAnimation(animationBouton);

               try {

                   // Tries the package's launch intent first. If starting it throws, the sms: view
                   // intent lets any app that handles that scheme open instead.
                   intentsms=getPackageManager().getLaunchIntentForPackage("com.android.mms");
                   startActivity(intentsms);
                   intentsms=null;
               } catch (Exception e){

                   intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                   startActivity(intentsms);
                   intentsms=null;
               }

            }
        });

        appels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appels.startAnimation(animationBouton);
                // ACTION_DIAL opens the dialer without placing a call.
                startActivity(intentappels);
            }
        });

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    whatsapp.startAnimation(animationBouton);
                    startActivity(intentwhatsapp);
                } catch (Exception e) {
                    Toast.makeText(Main.this,getResources().getString(R.string.whatsapp),Toast.LENGTH_LONG).show();
                }

            }
        });

        try{
            // Turns the torch off at startup so the real state matches boolTorche being false.
            managercamera.setTorchMode((managercamera.getCameraIdList()[0]),false);
            boolTorche=false;
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException | IllegalArgumentException e){

        }


    }

    /**
     * With an empty body the back key does nothing, so back cannot leave this home screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, for example another request code or the permission still refused,
        // opens the write settings screen again with code 1.
        if (requestCode == 1 && Settings.System.canWrite(this))
        {
            if (!infoslanceur.activityInfo.packageName.equals(this.getPackageName())) {
                startActivity(intentlanceur);
                Toast.makeText(Main.this,getResources().getString(R.string.launcher1),Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            startActivityForResult(intentwritesettings, 1);
            Toast.makeText(Main.this,getResources().getString(R.string.writesetting),Toast.LENGTH_LONG).show();
        }
    }


}
