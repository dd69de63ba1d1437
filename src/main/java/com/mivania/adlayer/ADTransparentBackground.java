/*
 * Transparent activity that takes the intent extra "id", looks up the ad object stored in ADLayer
 * under it, binds itself to that object and calls show so the object can present the ad.
 * ADObjectInterface is the contract: subclasses override show and may use currentActivity and
 * m_adIsClicked. stop removes the object from storage and finishes, and runs at once when the id
 * or object is missing. Until the ad is clicked, key presses are swallowed.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class ADTransparentBackground extends Activity {
    public static class ADObjectInterface {
        public void show(Activity activity) {

        }

        /**
         * Set by onCreate before show, so the object can reach its host activity, for example to
         * call stop.
         */
        private ADTransparentBackground m_currentActivity = null;

        public void setCurrentActivity(ADTransparentBackground activity) {
            m_currentActivity = activity;
        }

        public ADTransparentBackground currentActivity() {
            return m_currentActivity;
        }

        /**
         * While false and the object is stored, this activity consumes key events; once true, keys
         * get the usual handling.
         */
        public boolean m_adIsClicked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adtransparent_activity);

        String ad_obj_id = getIntent().getStringExtra("id");
        if (ad_obj_id == null) {
            stop();
            return;
        }

        // The cast throws ClassCastException if something other than an ADObjectInterface was
        // stored under this id.
        ADObjectInterface ad_obj = (ADObjectInterface)ADLayer.getInstance().getObject(ad_obj_id);
        if (ad_obj == null) {
            stop();
        } else {
            ad_obj.setCurrentActivity(this);
            ad_obj.show(this);
        }
    }

    public void stop() {
        String ad_obj_id = getIntent().getStringExtra("id");
        if (ad_obj_id != null)  {
            ADLayer.getInstance().removeObject(ad_obj_id);
        }

        finish();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        String ad_obj_id = getIntent().getStringExtra("id");
        ADObjectInterface ad_obj = ad_obj_id == null ? null : (ADObjectInterface)ADLayer.getInstance().getObject(ad_obj_id);

        // Returns true for key-down so the press is consumed; key-up and other actions are
        // reported as not handled. Once the object is gone, keys go on as usual.
        return ad_obj == null || ad_obj.m_adIsClicked ? super.dispatchKeyEvent(event) : (event.getAction() == KeyEvent.ACTION_DOWN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String ad_obj_id = getIntent().getStringExtra("id");
        ADObjectInterface ad_obj = ad_obj_id == null ? null : (ADObjectInterface)ADLayer.getInstance().getObject(ad_obj_id);

        return ad_obj == null || ad_obj.m_adIsClicked ?  super.onKeyDown(keyCode, event) : (keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event));
    }

    /**
     * Left empty, so the back button never finishes this activity; only stop does.
     */
    public void onBackPressed() {

    }
}
