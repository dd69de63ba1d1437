/*
 * Sets up the app-wide MediaClassicBase singleton when the process starts. Names, URLs and the
 * channel ID come from manifest meta-data and BuildConfig, and images and two raw data files come
 * from resources. After that it loads the singleton and tracks live activities, saving state when
 * the last one is destroyed.
 */
package com.mivania.gdg;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.mivania.mediaclassicbase.MediaClassicBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MainApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MainApplication m_instance = null;
    
    /**
     * Holds activities that have been created but not yet destroyed, kept up to date by the
     * lifecycle callbacks registered in onCreate.
     */
    private ArrayList<Activity> m_activities = new ArrayList<Activity>();
    
    public void init() {
        MediaClassicBase.getInstance().init(this);
        try {
            MediaClassicBase.getInstance().setAppTag("com.mivania.gdg");
            MediaClassicBase.getInstance().setAppName(getResources().getText(R.string.app_name).toString());
            // getApplicationInfo can throw NameNotFoundException, and getString on a null metaData
            // throws NullPointerException; both are caught by the outer catch, which skips every
            // setter after that point.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getString returns null for a missing key, and that null is passed on to the setter
            // below.
            String UMENGKEY = metaData.getString("UMENGAPPKEY");
            String indexURL = metaData.getString("INDEXURL");
            String ADInfoURL = metaData.getString("ADINFOURL");
            String policyURL = metaData.getString("POLICYURL");
            String recommendsURL = metaData.getString("RECOMMENDSURL");
            MediaClassicBase.getInstance().setUmengKey(UMENGKEY);
            MediaClassicBase.getInstance().setIndexURL(indexURL);
            MediaClassicBase.getInstance().setADInfoURL(ADInfoURL);
            MediaClassicBase.getInstance().setPolicyURL(policyURL);
            MediaClassicBase.getInstance().setRecommendsURL(recommendsURL);
            MediaClassicBase.getInstance().setChannelID(BuildConfig.ChannelID);

            Bitmap nocover = BitmapFactory.decodeResource(getResources(), R.drawable.nocover);
            MediaClassicBase.getInstance().setImageNoCover(nocover);
            MediaClassicBase.getInstance().setImageLogoResId(R.drawable.logo);
            MediaClassicBase.getInstance().setMenuBackgroundImageResources(R.drawable.menu_background);
            MediaClassicBase.getInstance().setUIToolbarColorResource(R.color.UIToolbarColor);
            try {
                // Each raw file has its own try, so a failure reading index does not stop adinfo
                // from loading.
                InputStream in_s = getResources().openRawResource(R.raw.index);
                // The buffer is sized by available() and filled by a single read call, so the
                // whole resource is expected to be available at once.
                int avil = in_s.available();
                byte[] data = new byte[avil];
                BufferedInputStream buf = new BufferedInputStream(in_s);
                // Closing the buffered stream also closes in_s.
                buf.read(data, 0, avil);
                buf.close();

                MediaClassicBase.getInstance().setIndexData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                InputStream in_s = getResources().openRawResource(R.raw.adinfo);
                int avil = in_s.available();
                byte[] data = new byte[avil];
                BufferedInputStream buf = new BufferedInputStream(in_s);
                buf.read(data, 0, avil);
                buf.close();

                MediaClassicBase.getInstance().setADInfoData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void uninit() {
        MediaClassicBase.getInstance().uninit();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before init so that getInstance already returns this object while
        // initialization runs.
        m_instance = this;
        init();
        // load runs after init, so it sees the configured tags, URLs and data.
        MediaClassicBase.getInstance().load();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.e("", "onActivityCreated:" + activity.getLocalClassName());
                // Add and remove keep the list in step with the activities that are alive.
                m_activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("", "onActivityStarted:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e("", "onActivityResumed:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("", "onActivityPaused:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("", "onActivityStopped:" + activity.getLocalClassName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.e("", "onActivitySaveInstanceState:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("", "onActivityDestroyed:" + activity.getLocalClassName());
                // When the list becomes empty, for example when the only activity is closed, state
                // is saved once.
                m_activities.remove(activity);

                if( m_activities.size() == 0 ) {
                    MediaClassicBase.getInstance().save();
                }
            }
        });
    }

    /**
     * Saves before uninit, so the data is written while the singleton is still initialized.
     */
    public void onDestroy() {
        MediaClassicBase.getInstance().save();
        uninit();
    }

    public static MainApplication getInstance() {
        return m_instance;
    }
}
