/*
 * Shows the list of recommended apps held by RecommendsManager under a navigation bar whose left
 * button either toggles the side menu or pops this fragment, depending on whether it is the only
 * fragment on the activity's stack. onViewCreated calls setupUIItems, which wires the bar and
 * builds the adapter from a copy of RecommendsManager's current list. Apps that finish loading
 * later appear only when the view is created again. Tapping a row asks for confirmation; accepting
 * opens a progress dialog, starts DownloadAPK with the app's download URL and reports a click
 * event through Common.logEvent.
 */
package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecommendFragment extends Fragment {

    public RecommendFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.recommends_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupUIItems finds every view through getView(), which returns the inflated root only
        // from this point on, so the call cannot move earlier, for example into onCreate.
        setupUIItems();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    ////////////////////////////////// control defination//////////////////////////////////////////

    private Rect m_clickedRecord = null;

    /**
     * Builds a horizontal progress dialog on a 0 to 100 scale and hands it to DownloadAPK along
     * with the URL. setCancelable(false) blocks the back key, so the dialog stays up until code
     * holding that reference dismisses it.
     */
    private void showDownloadProgressDialog(String apk_url) {
        ProgressDialog dlg = new ProgressDialog(getActivity());
        if (dlg != null) {
            dlg.setTitle("提示");
            dlg.setMessage("正在下载...");
            dlg.setIndeterminate(false);
            dlg.setMax(100);
            dlg.setCancelable(false);
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.show();
        }
        Toast.makeText(getActivity(), "开始下载...", Toast.LENGTH_LONG).show();
        new DownloadAPK(getActivity(), dlg).execute(apk_url);
    }


    private void setupUIItems() {
        final RelativeLayout navigationBarRelativeLayout = (RelativeLayout) getView().findViewById(R.id.navigationBar);
        final RelativeLayout leftButtonRelativeLayout = (RelativeLayout) getView().findViewById(R.id.leftButtonWrap);

        final ImageView leftButton = (ImageView) getView().findViewById(R.id.leftButton);
        MediaClassicActivity mc_activity = (MediaClassicActivity) getActivity();
        // The root check is taken once, at setup, and captured by the touch listener, so it
        // decides both the icon below and what a tap does. One fragment on the stack means there
        // is nothing to pop.
        final boolean isRoot = (mc_activity.fragmentStackCount() == 1);

        if (!isRoot) {
            leftButton.setImageResource(R.drawable.menu_return);
        } else {
            leftButton.setImageResource(R.drawable.menu);
        }

        // The toolbar colour comes from Common, so this bar matches the app's current theme
        // resource.
        navigationBarRelativeLayout.setBackgroundResource(Common.getInstance().uiToolbarColorResource());

        // Presses are handled by hand instead of with a click listener. ACTION_DOWN dims the icon
        // to about half alpha and records the button's bounds in parent coordinates. ACTION_UP
        // restores full alpha and acts only if the release point still lies inside those bounds.
        // Returning true consumes every event, so the up event is delivered here.
        leftButtonRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                ImageView imv = (ImageView) v.findViewById(R.id.leftButton);
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    imv.setImageAlpha(0x7f);
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(),
                            v.getRight(), v.getBottom());
                }
                else if (me.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(0xff);
                    // getX and getY are relative to v, so adding v's left and top moves the point
                    // into the same parent coordinates as the stored Rect. For a button at left 10
                    // with width 50 the Rect spans x 10 to 59; a release at getX 55 gives 65,
                    // which is outside, so dragging off the button cancels the tap.
                    if (m_clickedRecord.contains(v.getLeft()+(int)me.getX(), v.getTop()+(int)me.getY())) {
                        final MediaClassicActivity activity = (MediaClassicActivity) getActivity();
                        // At the root the button toggles the side menu; otherwise it removes this
                        // fragment. getActivity() returns null once the fragment is detached,
                        // hence the checks.
                        if (isRoot) {
                            if (activity != null) {
                                activity.showOrHideResideMenu();
                            }
                        } else {
                            if (activity != null) {
                                activity.removeFragment();
                            }
                        }
                    }
                }
                return true;
            }
        });


        TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        titleTextView.setText("推荐");



        // appInfos() returns copies of the manager's entries, so the adapter works on its own
        // list. That list is empty until RecommendsManager's background load has finished.
        ArrayList<RecommendsManager.AppInfo> appInfos = RecommendsManager.getInstance().appInfos();


        ListView listView = (ListView) getView().findViewById(R.id.recommendsListView);
        m_adapter = new RecommendsListViewAdapter(getActivity(), appInfos, listView);
        listView.setAdapter(m_adapter);
    }

    private RecommendsListViewAdapter m_adapter = null;

    /**
     * Binds each AppInfo to a recommends_listview_item row, showing its icon and description and
     * attaching a per-row click handler.
     */
    public class RecommendsListViewAdapter extends ArrayAdapter<RecommendsManager.AppInfo> {
        ListView m_listView = null;
        public RecommendsListViewAdapter(Context context, ArrayList<RecommendsManager.AppInfo> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated only when the list has none to reuse, and
            // its children are then filled again for the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.recommends_listview_item, parent, false);
            }

            // Get the data item for this position
            final RecommendsManager.AppInfo ai = getItem(position);

            ImageView recommendsIconImageView = (ImageView) convertView.findViewById(R.id.recommendsIconImageView);
            TextView recommendsDescTextView = (TextView) convertView.findViewById(R.id.recommendsDescTextView);

            if (ai.icon != null) {
                recommendsIconImageView.setImageBitmap(ai.icon);
            }

            recommendsDescTextView.setText(ai.desc);

            // The listener is set again on every bind so it captures the AppInfo at the current
            // position, not the one the recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks whether to download the named app. Only the positive button acts; the
                    // negative one just lets the dialog close.
                    new AlertDialog.Builder(RecommendFragment.this.getActivity()).setTitle("")
                            .setMessage(String.format("是否下载 %s", ai.appName))
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = ai.downloadUrl;
                                    RecommendFragment.this.showDownloadProgressDialog(url);

                                    // The click is reported with the app name under the key name,
                                    // after the download has been started.
                                    Map<String, String> attr = new HashMap<String, String>();
                                    attr.put("name", ai.appName);
                                    Common.logEvent(Common.UMENGEvent.CLICK_RECOMMENDAPP, attr);

                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });

            return convertView;
        }
    }

}
