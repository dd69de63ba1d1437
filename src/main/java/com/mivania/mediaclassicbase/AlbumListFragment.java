package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the screens that list albums (favorites, history): the shared navigation bar and a list
 * of album rows. The rows are rebuilt every time the view is created, because the activity reuses
 * one instance across menu switches.
 */
public abstract class AlbumListFragment extends Fragment {

    /**
     * Bounds of the left button at touch-down; a touch-up inside them counts as a tap.
     */
    private Rect m_clickedRecord = null;

    /**
     * One row: the album and the detail line shown under its name.
     */
    protected static class AlbumRow {
        public Map album;
        public String detail;

        public AlbumRow(Map a, String d) {
            album = a;
            detail = d;
        }
    }

    protected abstract String title();

    protected abstract ArrayList<AlbumRow> rows();

    protected abstract void rowOnClick(MediaClassicActivity activity, AlbumRow row);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.albums_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupNavigationBar();

        ((TextView) getView().findViewById(R.id.titleTextView)).setText(title());

        // Taken once per view creation; the click listener indexes this same list, so positions
        // match the adapter's rows.
        final ArrayList<AlbumRow> rows = rows();
        ListView listView = (ListView) getView().findViewById(R.id.albumsListView);
        listView.setAdapter(new ArrayAdapter<AlbumRow>(getActivity(), R.layout.albums_listview_item, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused and only inflated when none is passed in.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.albums_listview_item, parent, false);
                // The album's "name" value must be a String or null, or the cast below throws.
                AlbumRow row = getItem(position);
                ((TextView) convertView.findViewById(R.id.itemNameTextView)).setText((String) row.album.get("name"));
                ((TextView) convertView.findViewById(R.id.itemDetailTextView)).setText(row.detail);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MediaClassicActivity activity = (MediaClassicActivity) getActivity();
                // After the fragment is detached getActivity returns null, and a late click is
                // ignored.
                if (activity != null)
                    rowOnClick(activity, rows.get(position));
            }
        });
    }

    /**
     * As on the other screens: alone on the stack the left button toggles the side menu, otherwise
     * it pops this screen.
     */
    private void setupNavigationBar() {
        RelativeLayout navigationBar = (RelativeLayout) getView().findViewById(R.id.navigationBar);
        RelativeLayout leftButtonWrap = (RelativeLayout) getView().findViewById(R.id.leftButtonWrap);
        ImageView leftButton = (ImageView) getView().findViewById(R.id.leftButton);

        // Decided once when the view is built; a later change in stack depth does not update the
        // icon or the action.
        final boolean isRoot = (((MediaClassicActivity) getActivity()).fragmentStackCount() == 1);
        leftButton.setImageResource(isRoot ? R.drawable.menu : R.drawable.menu_return);
        navigationBar.setBackgroundResource(Common.getInstance().uiToolbarColorResource());
        leftButtonWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView imv = (ImageView) v.findViewById(R.id.leftButton);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Dimmed to half alpha, 127 of 255, while pressed.
                    imv.setImageAlpha(127);
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(255);
                    MediaClassicActivity activity = (MediaClassicActivity) getActivity();
                    // Event coordinates are relative to v; adding v's left and top puts them in
                    // the parent frame of m_clickedRecord, e.g. left 10 and x 5 give 15.
                    if (activity != null && m_clickedRecord.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (isRoot)
                            activity.showOrHideResideMenu();
                        else
                            activity.removeFragment();
                    }
                }
                // Consuming the touch-down is what makes this view receive the matching touch-up.
                return true;
            }
        });
    }
}
