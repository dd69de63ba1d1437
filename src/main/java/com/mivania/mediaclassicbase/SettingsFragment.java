/*
 * Builds the settings screen from a flat list of SetingsItem rows: section tags, tappable rows,
 * one switch row and a version footer. Once the view exists, setupUIItems sets up the navigation
 * bar's left button and hands the rows to SettingsListViewAdapter. The adapter inflates a layout
 * for each row type and stores the item as the row view's tag. Its click and toggle handlers read
 * that tag back and call the item's ControlListener, which reads or writes the Settings singleton,
 * clears downloads, or composes a feedback email with app and device details.
 */
package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    /**
     * Set on ACTION_DOWN to the left button wrapper's bounds in parent coordinates. ACTION_UP
     * checks the release point against it, so sliding off the button before lifting does nothing.
     * It stays null until the first touch.
     */
    private Rect                        m_clickedRecord         = null;
    /**
     * Rebuilt by setupUIItems each time the fragment's view is created.
     */
    private SettingsListViewAdapter     m_adapter               = null;


    /// Private class
    private static class SetingsItem {
        /**
         * The type selects which row layout the adapter inflates; rows that don't set one get
         * TYPE_NORMAL.
         */
        public static final int TYPE_TAG  = 0;
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_SWITCH = 2;
        public static final int TYPE_FOOTER = 3;

        public int type = TYPE_NORMAL;
        /**
         * Holds the section label for tag rows, the row label for normal and switch rows, and the
         * version string for the footer.
         */
        public String title = "";
        /**
         * Null for tag and footer rows. Switch rows need a non-null listener, because the adapter
         * calls switchValue on it without a null check.
         */
        public ControlListener listener = null;

        public SetingsItem(int t, String name, ControlListener l) {
            type = t;
            title = name;
            listener = l;
        }
    }

    /**
     * The base class has no-op defaults. Tappable rows override onClick, and the switch row also
     * overrides switchValue to supply its initial checked state.
     */
    private static class ControlListener {
        public void onClick(View v) {}
        public boolean switchValue() { return false; }
    }

    /// Public methods
    public static String getAppName(Context context) {
        // Looks up the application's label resource id and resolves it through the resources. If
        // the label is not a resource, labelRes is 0 and the lookup throws. Any exception is
        // logged and the empty string is returned.
        String appName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int labelRid = info.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getVersionName(Context context)
    {
        // Returns the manifest versionName, which can be null if none is declared. If the package
        // lookup fails, the error is logged and the empty string is returned.
        String verName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verName;
    }


    /// Private methods
    /**
     * 获得当前手机基本信息
     */
    private String getHandSetInfo() {
        // Produces one "label:value" line per Build field, with no trailing newline. The result is
        // embedded in the feedback email body.
        String handSetInfo = "";
        try {
            handSetInfo =
                    "手机型号:" + android.os.Build.MODEL +
                            "\n系统版本:" + Build.VERSION.RELEASE +
                            "\n产品型号:" + android.os.Build.PRODUCT +
                            "\n版本显示:" + android.os.Build.DISPLAY +
                            "\n系统定制商:" + android.os.Build.BRAND +
                            "\n设备参数:" + android.os.Build.DEVICE +
                            "\n开发代号:" + android.os.Build.VERSION.CODENAME +
                            "\nSDK版本号:" + android.os.Build.VERSION.SDK_INT +
                            "\nCPU类型:" + android.os.Build.CPU_ABI +
                            "\n硬件类型:" + android.os.Build.HARDWARE +
                            "\n主机:" + android.os.Build.HOST +
                            "\n生产ID:" + android.os.Build.ID +
                            "\nROM制造商:" + android.os.Build.MANUFACTURER
            ;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return handSetInfo;
    }

    private void setupUIItems() {
        // Every lookup goes through getView(), so this method must run only after onCreateView has
        // returned a view, as it does from onViewCreated.
        RelativeLayout navigationBar        = (RelativeLayout)getView().findViewById(R.id.navigationBar);

        RelativeLayout leftButtonWrap       = (RelativeLayout)getView().findViewById(R.id.leftButtonWrap);
        ImageView leftButton                = (ImageView)getView().findViewById(R.id.leftButton);

        RelativeLayout rightButtonWrap      = (RelativeLayout)getView().findViewById(R.id.rightButtonWrap);
        ImageView rightButton               = (ImageView)getView().findViewById(R.id.rightButton);

        MediaClassicActivity activity = (MediaClassicActivity) getActivity();

        // Evaluated once at setup and captured for the touch listener. With one fragment on the
        // stack, the left button shows the menu icon and toggles the side menu; otherwise it shows
        // the return icon and pops this fragment.
        final boolean isRoot = (activity.fragmentStackCount() == 1);

        if(isRoot == false) {
            leftButton.setImageResource(R.drawable.menu_return);
        }
        else {
            leftButton.setImageResource(R.drawable.menu);
        }

        navigationBar.setBackgroundResource(Common.getInstance().uiToolbarColorResource());

        // Returning true consumes every event, which is what makes the matching ACTION_UP reach
        // this listener after an ACTION_DOWN.
        leftButtonWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView imv = (ImageView)v.findViewById(R.id.leftButton);

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Dimming to half alpha is the pressed feedback; ACTION_UP restores full
                    // alpha.
                    imv.setImageAlpha(127);
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(255);

                    // Event coordinates are relative to v, so adding v's left and top converts
                    // them to the parent coordinates the rect uses. For example, with v at left 10
                    // and width 50, a release at x=5 gives 15, which falls inside 10..60.
                    if(m_clickedRecord.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()) == true) {
                        // The activity is fetched again at release time and null-checked, because
                        // the fragment may have been detached since setup.
                        MediaClassicActivity activity = (MediaClassicActivity) getActivity();
                        if(isRoot) {
                            if(activity != null) {
                                activity.showOrHideResideMenu();
                            }
                        }
                        else {
                            if(activity != null) {
                                activity.removeFragment();
                            }
                        }
                    }
                }
                return true;
            }
        });

        // The order of the adds is the display order: tag, switch, normal, tag, normal, footer.
        ArrayList<SetingsItem> items = new ArrayList<SetingsItem>();
        items.add(new SetingsItem(SetingsItem.TYPE_TAG, "播放", null));
        items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, "自动播放下一集", new ControlListener() {
            @Override
            public void onClick(View v) {
                if(v instanceof CompoundButton) {
                    CompoundButton switchButton = (CompoundButton) v;
                    // Reads the state after the toggle has happened, since the adapter calls this
                    // from onCheckedChanged.
                    boolean isChecked = switchButton.isChecked();

                    Settings.getInstance().autoPlayNext = isChecked;
                }
            }
            @Override
            public boolean switchValue() {
                // Read when the row is bound, to set the switch's initial state.
                return Settings.getInstance().autoPlayNext;
            }
        }));
        items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, "清空缓存", new ControlListener() {
            @Override
            public void onClick(View v) {
                // Clearing happens only after confirmation. If the current track is a local file,
                // playback is stopped before the downloads are cleared.
                new AlertDialog.Builder(SettingsFragment.this.getActivity()).setTitle("")
                        .setMessage("是否清空已下载所有媒体?")
                        .setPositiveButton("清空",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AudioPlayer.getInstance().isLocalFile()) {
                                            AudioPlayer.getInstance().stop();
                                        }
                                        DownloadManager.getInstance().clear();
                                    }
                                }
                        )
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }));
        items.add(new SetingsItem(SetingsItem.TYPE_TAG, "反馈", null));
        items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, "问题反馈", new ControlListener() {
            @Override
            public void onClick(View v) {
                // Either helper may return an empty string on failure, and the email is still
                // composed with that value.
                String appName  = getAppName(SettingsFragment.this.getActivity());
                String ver = getVersionName(SettingsFragment.this.getActivity());
                // The body starts with name, version and channel, then the device block. Trailing
                // blank lines leave room for the user's text.
                String extraInfo = "名称: " + appName;
                extraInfo += "\n";
                extraInfo += "版本: " + ver;
                extraInfo += "\n";
                extraInfo += "渠道: " + Common.getInstance().channelID();
                extraInfo += "\n";
                extraInfo += "\n";
                extraInfo += getHandSetInfo();
                extraInfo += "\n";
                extraInfo += "\n";
                extraInfo += "\n";
                // The message/rfc822 type limits the chooser to mail-capable apps. If nothing can
                // handle it, startActivity throws; the error is caught and a toast is shown
                // instead.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "问题反馈");
                i.putExtra(Intent.EXTRA_TEXT, extraInfo);
                try {
                    startActivity(Intent.createChooser(i, "请选择邮件客户端"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsFragment.this.getActivity(), "启动邮件客户端失败.", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        String str_ver = Common.getInstance().getPackageVersion();
        int ver_code = Common.getInstance().getPackageVersionCode();
        // Joins the version name and version code, so "1.2" and 34 become "1.2.34".
        str_ver = String.format("%s.%d", str_ver, ver_code);
        items.add(new SetingsItem(SetingsItem.TYPE_FOOTER, str_ver, null));

        ((TextView)getView().findViewById(R.id.titleTextView)).setText("设置");

        ListView settingsListView = (ListView)getView().findViewById(R.id.settingsListView);
        m_adapter = new SettingsListViewAdapter(getActivity(), items, settingsListView);
        settingsListView.setAdapter(m_adapter);
    }


    /// Internal class
    /**
     * 自定义的ListView适配器
     */
    public class  SettingsListViewAdapter extends ArrayAdapter<SetingsItem> {
        ListView m_listView = null;

        public SettingsListViewAdapter(Context context, ArrayList<SetingsItem> items, ListView listview) {
            // The layout resource id is 0 because getView is overridden and inflates its own
            // layouts. The list becomes the backing store that getItem reads.
            super(context, 0, items);
            m_listView = listview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 获取该位置的设置项, 每次都按类型重新创建布局
            SetingsItem item = getItem(position);
            // A recycled convertView is not reused, because the row types use different layouts
            // and the adapter does not report separate view types. A recycled view could therefore
            // come from another row type.
            if (item.type == SetingsItem.TYPE_TAG) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.settings_item_tag, parent, false);
                TextView tagTextView = (TextView)convertView.findViewById(R.id.tagTextView);
                tagTextView.setText(item.title);
            }
            else if(item.type == SetingsItem.TYPE_NORMAL) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.settings_item_normal, parent, false);
                TextView tagTextView = (TextView)convertView.findViewById(R.id.titleTextView);
                tagTextView.setText(item.title);

                final View final_view = convertView;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the item from the tag set at the end of getView rather than
                        // capturing it in this closure.
                        SetingsItem set_item = (SetingsItem) final_view.getTag();
                        if(set_item.listener != null) {
                            set_item.listener.onClick(v);
                        }
                    }
                });
            }
            else if(item.type == SetingsItem.TYPE_SWITCH) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.settings_item_switch, parent, false);
                TextView tagTextView = (TextView)convertView.findViewById(R.id.titleTextView);
                Switch switchButton = (Switch)convertView.findViewById(R.id.switchButton);

                tagTextView.setText(item.title);
                // The checked state is set before the change listener is attached, so the initial
                // value does not fire onClick and write back to Settings.
                switchButton.setChecked(item.listener.switchValue());

                final View final_view = convertView;
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SetingsItem set_item = (SetingsItem) final_view.getTag();
                        if(set_item.listener != null) {
                            // Passing buttonView lets the listener's CompoundButton check succeed.
                            set_item.listener.onClick(buttonView);
                        }
                    }
                });
            }
            else if(item.type == SetingsItem.TYPE_FOOTER) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.settings_item_footer, parent, false);
                TextView footerTextView = (TextView)convertView.findViewById(R.id.footerTextView);

                footerTextView.setText(item.title);
            }
            // Every row gets its item as the tag, and the click and toggle handlers depend on it.
            convertView.setTag(item);
            // 返回渲染后的布局
            return convertView;
        }
    }




    /// Common methods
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
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after super, once getView() returns the inflated layout that setupUIItems searches.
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
}
