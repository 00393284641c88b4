/*
 * Keeps one shared instance that checks for a newer app version through Firebase Remote Config
 * and, when the installed versionName is older than the remote one, shows an update dialog with a
 * store link. The constructor parses the XML defaults resource and turns off all Firebase work
 * when that resource holds nothing but the defaultsMap tag. startRemoteConfig starts a run guarded
 * by configRunning and alreadyOpen; init applies settings, then defaults, then calls fetchData,
 * whose success handler calls readData. Each run ends when readData or a failure listener clears
 * configRunning, and alreadyOpen stays set until the dialog's receiver fires.
 */
package com.zenrevo.it.remoteconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.zenrevo.it.util.DialogUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.xmlpull.v1.XmlPullParser;

public class RemoteConfigService
{
    private static String TAG = "RemoteConfigService";
    private static RemoteConfigService instance;

    /**
     * Remote Config keys read in readData.
     */
    private static String INSTALLER_APP_UPDATE_URL = "android_update_url";
    private static String INSTALLER_APP_FORCE_UPDATE = "android_force_update";
    private static String INSTALLER_APP_CURRENT_VERSION = "android_current_version";
    private static String INSTALLER_APP_UPDATE_SUGGESTION_MESSAGE = "android_update_suggestion_message";

    /**
     * Stays null while Firebase is disabled; every method that uses it first checks
     * mFirebaseDisabled.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    private Context context;
    /**
     * Set when a run starts and cleared at the end of readData and in each failure listener, so
     * overlapping runs are refused.
     */
    private boolean configRunning = false;
    /**
     * True while the update dialog is showing; it blocks new runs and a second dialog until the
     * receiver resets it.
     */
    private boolean alreadyOpen = false;
    private boolean initialized = false;
    /**
     * Resource id of the XML defaults, used both for the validity check and for setDefaultsAsync.
     */
    private int mRemoteConfigurationDefaults;
    private boolean mFirebaseDisabled = false;

    private RemoteConfigService(Context ctx, int configFile)
    {
        this.context = ctx;
        this.mRemoteConfigurationDefaults = configFile;
        // Must follow the two assignments above, since the check reads the context and the
        // resource id.
        this.mFirebaseDisabled = !isDefaultConfigurationValid();
        if (!this.mFirebaseDisabled)
        {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * Double-checked creation. The first call fixes the resource. A later context, such as a
     * recreated Activity, replaces the one kept. It returns null only when that first call passes a
     * null context. The context is cast to Activity in readData, so it must be an Activity.
     */
    public static RemoteConfigService getInstance(Context ctx, int configFile)
    {
        if (instance == null)
        {
            synchronized (RemoteConfigService.class)
            {
                if (instance == null)
                {
                    if (ctx == null)
                    {
                        return null;
                    }
                    instance = new RemoteConfigService(ctx, configFile);
                }
            }
        }
        else if (ctx != null)
        {
            instance.context = ctx;
        }
        Log.d("INIT", "RemoteConfigService initialized");
        return instance;
    }

    // The defaults resource is valid if it contains any tag other than "defaultsMap"
    private boolean isDefaultConfigurationValid()
    {
        boolean actualConfig = false;

        // Try-with-resources closes the parser, and any exception, such as a missing resource,
        // leaves the result false and so disables Firebase.
        try (XmlResourceParser xml = context.getResources().getXml(mRemoteConfigurationDefaults))
        {
            do
            {
                int event;
                // Skips text and other events until a start or end tag; reaching END_DOCUMENT
                // first returns false.
                do
                {
                    if(xml.next() == XmlPullParser.END_DOCUMENT)
                    {
                        return actualConfig;
                    }

                    event = xml.getEventType();
                }
                while(event != XmlResourceParser.START_TAG && event != XmlResourceParser.END_TAG);

                // A resource holding only <defaultsMap></defaultsMap> yields that tag's start and
                // end, then END_DOCUMENT, giving false; one with an <entry> inside returns true at
                // the first entry tag.
                if (!xml.getName().equalsIgnoreCase("defaultsMap"))
                {
                    actualConfig = true;
                    return actualConfig;
                }
            }
            while(true);
        }
        catch (Exception ex)
        {
            actualConfig = false;
        }

        return actualConfig;
    }

    private void init()
    {
        if (!this.mFirebaseDisabled)
        {
            // Settings, defaults and fetch are chained so the fetch runs only after defaults are
            // in place. The 600-second minimum fetch interval lets Firebase serve cached values
            // for fetches inside that window.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(600L).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {
                            Log.d(TAG, "Completed Settings.");
                            mFirebaseRemoteConfig.setDefaultsAsync(mRemoteConfigurationDefaults)
                                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                    {
                                        @Override
                                        public void onSuccess(Void aVoid)
                                        {
                                            Log.d(TAG, "Completed Default async.");
                                            fetchData();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure(Exception e)
                                        {
                                            Log.d(TAG, "Failed Default async.");
                                            // Clearing the flag lets a later startRemoteConfig
                                            // retry from init.
                                            configRunning = false;
                                        }
                                    });
                        }

                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            Log.d(TAG, "Failed Settings.");
                            configRunning = false;
                        }
                    });
        }
    }

    private void readData()
    {
        if (!this.mFirebaseDisabled)
        {
            Log.d(TAG, "Starting reading values");
            String updateURL = mFirebaseRemoteConfig.getString(INSTALLER_APP_UPDATE_URL);
            String cVersion = mFirebaseRemoteConfig.getString(INSTALLER_APP_CURRENT_VERSION);
            boolean forceUpdate = mFirebaseRemoteConfig.getBoolean(INSTALLER_APP_FORCE_UPDATE);
            String updateMessage = mFirebaseRemoteConfig.getString(INSTALLER_APP_UPDATE_SUGGESTION_MESSAGE);
            // The remote value is compared with the installed versionName; both must have three
            // numeric parts to trigger an update.
            boolean doUpdate = playStoreHasNewerVersion(cVersion, getInstalledVersion());
            Log.d(TAG, " updateURL: " + updateURL + " cVersion: " + cVersion + " forceUpdate: " + forceUpdate + " updateMessage: " + updateMessage + " doUpdate: " + doUpdate);
            Log.d(TAG, "market://details?id=" + context.getPackageName());
            // The cast requires the stored context to be an Activity, and the alreadyOpen check
            // keeps dialogs from stacking.
            if (doUpdate && !alreadyOpen)
            {
                alreadyOpen = true;
                Log.d(TAG, "OPENING ALERT!!!!");
                DialogUtil.alertWithOpenURL(updateMessage,
                        "Update available", "Later",
                        "Go to Play Store", updateURL,
                        (Activity) context, new BroadcastReceiver()
                        {
                            @Override
                            public void onReceive(Context context, Intent intent)
                            {
                                Log.d(TAG, "BUTTON PRESSED!!");
                                // The receiver unregisters itself through the context it is given,
                                // then resets alreadyOpen so the next run can show the dialog
                                // again.
                                context.unregisterReceiver(this);
                                alreadyOpen = false;
                            }
                        }, null);
            }
            // Cleared whether or not a dialog opened; an open dialog still blocks new runs through
            // alreadyOpen.
            configRunning = false;
        }
    }

    /**
     * Compares major, minor and patch in order and returns true only if the remote version is
     * higher. Installed "1.2.9" against remote "1.3.0" is true because 2 < 3 decides, while
     * installed "1.3.0" against remote "1.2.9" is false. Any part count other than three, such as
     * an empty remote string, gives false, and a non-numeric part throws NumberFormatException.
     */
    private boolean playStoreHasNewerVersion(String remoteVersion, String installerVersion)
    {
        boolean newerFound = false;
        Log.d(TAG, "current version on store: " + remoteVersion + " installer version : " + installerVersion);
        String[] currentVers = installerVersion.split("\\.");
        String[] sVers = remoteVersion.split("\\.");
        if (currentVers.length == 3 && sVers.length == 3)
        {
            int cV1 = Integer.valueOf(currentVers[0]);
            int sV1 = Integer.valueOf(sVers[0]);
            int cV2 = Integer.valueOf(currentVers[1]);
            int sV2 = Integer.valueOf(sVers[1]);
            int cV3 = Integer.valueOf(currentVers[2]);
            int sV3 = Integer.valueOf(sVers[2]);
            if (cV1 < sV1)
            {
                newerFound = true;
            }
            else if (cV1 == sV1)
            {
                if (cV2 < sV2)
                {
                    newerFound = true;
                }
                else if (cV2 == sV2)
                {
                    newerFound = cV3 < sV3;
                }
            }
        }
        return newerFound;
    }

    private String getInstalledVersion()
    {
        // Stays empty when the package lookup fails, which makes the version comparison return
        // false.
        String versionName = "";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        Log.d(TAG, "Version Name:" + versionName);
        return versionName;
    }

    /**
     * Entry point for a check; it does nothing while a run is in progress or the dialog is open.
     */
    public void startRemoteConfig()
    {
        if (!mFirebaseDisabled)
        {
            Log.d(TAG, "Init fetch data. configRunning: " + configRunning + " alreadyOpen: " + alreadyOpen);
            if (!configRunning && !alreadyOpen)
            {
                configRunning = true;
                Log.d(TAG, "Going to fetch data. initialized: " + initialized);
                if (!initialized)
                {
                    init();
                }
                else
                {
                    fetchData();
                }
            }
        }
    }

    /**
     * Public and unguarded: calling it directly skips the configRunning and alreadyOpen checks and
     * does not set configRunning.
     */
    public void fetchData()
    {
        if (!mFirebaseDisabled)
        {
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnSuccessListener(new OnSuccessListener<Boolean>()
                    {
                        @Override
                        public void onSuccess(Boolean remoteConfigInfo)
                        {
                            Log.d(TAG, "Config params updated: " + remoteConfigInfo);
                            // Runs whether or not new values were activated, since a false result
                            // only means the active values were unchanged.
                            readData();
                            Log.d(TAG, "Config Fetch succeded");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            configRunning = false;
                            Log.e(TAG, "Config Fetch failed");
                        }
                    });
        }
    }

}
