// Stands in for the ad networks' creatives, shared by the ad SDK stand-ins in stubs/java: every ad
// is a solid view showing 广告 and the network's name, an interstitial shows it in a dialog that
// 关闭 closes, a splash stays for SPLASH_MILLIS, and the SDKs' callbacks arrive on the main thread.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdCreative {
    public static final long SPLASH_MILLIS = 5000;

    private AdCreative() {
    }

    /**
     * Fills the parent's width; height is MATCH_PARENT or pixels. Keeps the layout params class a
     * parent gave the view, so it can be painted once attached.
     */
    public static TextView paint(TextView view, String network, int height) {
        view.setText("广告 " + network);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF3F51B5);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height;
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * A banner: the solid view 50dp high.
     */
    public static TextView banner(TextView view, String network) {
        return paint(view, network, (int) (50 * view.getResources().getDisplayMetrics().density));
    }

    public static TextView view(Context context, String network) {
        return paint(new TextView(context), network, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, millis);
    }

    /**
     * Shows the network's ad in a dialog that back does not close; 关闭 does, then onClose runs.
     */
    public static AlertDialog interstitial(Activity activity, String network, View.OnClickListener onClick,
                                           DialogInterface.OnDismissListener onClose) {
        TextView view = view(activity, network);
        view.setOnClickListener(onClick);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setNegativeButton("关闭", null)
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(onClose);
        dialog.show();
        return dialog;
    }
}
