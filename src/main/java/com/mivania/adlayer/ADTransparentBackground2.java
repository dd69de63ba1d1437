/*
 * Transparent activity that puts a View stored in ADLayer under the intent extra "id" into
 * instlContainer, with a close image that calls stop. stop drops the view from storage, sends a
 * local broadcast whose action is ADLayer's notify tag and whose "id" extra names the closed view,
 * then finishes. The "handleBack" extra, true by default, chooses between swallowing every key and
 * letting back close the ad.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ADTransparentBackground2 extends Activity {
    private Boolean m_handleBack = true;
    private ImageView m_closeImageView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adtransparent2_activity);

        Intent intent = getIntent();
        m_closeImageView = (ImageView)findViewById(R.id.closeImageButton);
        if (m_closeImageView != null) {
            m_closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();
                }
            });
        }

        // Read before the id check, so key handling is decided even when stop runs straight away.
        m_handleBack = intent.getBooleanExtra("handleBack", true);

        String ad_view_id = intent.getStringExtra("id");
        if (ad_view_id == null) {
            stop();
            return;
        }

        View ad_obj = (View)ADLayer.getInstance().getObject(ad_view_id);
        if (ad_obj == null) {
            stop();
        } else {
            FrameLayout instContainer = (FrameLayout)findViewById(R.id.instlContainer);
            if (instContainer != null) {
                // addView throws IllegalStateException if the stored view already has a parent, so
                // each view can sit in only one such container at a time.
                instContainer.addView(ad_obj);
                instContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void stop() {
        String ad_obj_id = getIntent().getStringExtra("id");
        if (ad_obj_id != null)  {
            ADLayer.getInstance().removeObject(ad_obj_id);
        }

        // Sent even when the id was null, in which case the "id" extra is null.
        Intent intent = new Intent();
        intent.setAction(ADLayer.getInstance().getNotifyTag());
        intent.putExtra("id", ad_obj_id);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);

        finish();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return  m_handleBack ? (event.getAction() == KeyEvent.ACTION_DOWN) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return m_handleBack ? (keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event)) : super.onKeyDown(keyCode, event);
    }

    /**
     * With handleBack true, back does nothing; otherwise stop broadcasts and finishes, and
     * super.onBackPressed also finishes.
     */
    public void onBackPressed() {
        if (!m_handleBack) {
            stop();
            super.onBackPressed();
        }
    }
}
