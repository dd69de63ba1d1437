/*
 * Shows one album's details from the m_album map: title, cover, author from ext, episode count
 * from items and description. The back button removes the fragment through the hosting
 * MediaClassicActivity, and the favorite button stores the album with FavoriteManager and saves
 * it. The play button opens a PlaylistFragment with the album's items, after a fully watched video
 * ad when one is ready and directly otherwise.
 */
package com.mivania.mediaclassicbase;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.adlayer.ADLVideoManager;

import java.util.ArrayList;
import java.util.Map;

public class AlbumFragment extends Fragment {
    /**
     * Album data keyed by name, cover, desc, items and ext; must be set before onViewCreated,
     * because setupUIItems reads it directly.
     */
    public Map m_album;
    
    /**
     * Bounds of the back button wrapper in its parent's coordinates, captured on ACTION_DOWN and
     * tested on ACTION_UP.
     */
    private Rect m_clickedRecord = null;
    
    public AlbumFragment() {
        // Required empty public constructor
    }
    
    /**
     * Must run after onCreateView, since every lookup goes through getView(). The cast expects the
     * host activity to be a MediaClassicActivity.
     */
    private void setupUIItems() {
        final MediaClassicActivity activity = (MediaClassicActivity) getActivity();
        
        RelativeLayout navigationBar = (RelativeLayout) getView().findViewById(R.id.navigationBar);
        RelativeLayout leftButtonWrap = (RelativeLayout) getView().findViewById(R.id.leftButtonWrap);
        ImageView leftButton = (ImageView) getView().findViewById(R.id.leftButton);
        
        leftButton.setImageResource(R.drawable.menu_return);
        
        navigationBar.setBackgroundResource(Common.getInstance().uiToolbarColorResource());
        
        leftButtonWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView imv = (ImageView) v.findViewById(R.id.leftButton);
                
                // Pressing dims the icon to about half alpha; releasing restores it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imv.setImageAlpha(127);
                    
                    m_clickedRecord = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imv.setImageAlpha(255);
                    
                    // getX and getY are relative to v, so adding v's left and top moves the point
                    // into the parent coordinates of m_clickedRecord. Example: bounds
                    // (10,20)-(110,70) and a release at (30,10) give (40,30), inside, so the
                    // fragment is removed; releasing after sliding off does nothing.
                    if (m_clickedRecord.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (activity != null) {
                            activity.removeFragment();
                        }
                    }
                }
                
                // Returning true for ACTION_DOWN is what keeps ACTION_UP coming to this listener.
                return true;
            }
        });
        
        String title = (String) m_album.get("name");
        
        TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        
        titleTextView.setText(title);
        
        ImageView albumCoverImage = (ImageView) getView().findViewById(R.id.albumCoverImage);
        String cover_url = (String) m_album.get("cover");
        
        Bitmap cover_image;
        
        // A missing or empty URL shows the placeholder cover instead of querying ContentManager.
        if (cover_url != null && cover_url.length() > 0) {
            cover_image = ContentManager.getInstance().queryImageFromUrl(cover_url);
        } else {
            cover_image = Common.getInstance().imageNoCover();
        }
        
        albumCoverImage.setImageBitmap(cover_image);
        
        TextView albumNameTextView = (TextView) getView().findViewById(R.id.albumNameTextView);
        TextView albumAuthorTextView = (TextView) getView().findViewById(R.id.albumAuthorTextView);
        TextView albumItemsCountTextView = (TextView) getView().findViewById(R.id.albumItemsCountTextView);
        TextView albumDescTextView = (TextView) getView().findViewById(R.id.albumDescTextView);
        
        albumNameTextView.setText(title);
        
        String author = null;
        // The author lives in the optional ext map; a missing ext or author leaves the name after
        // the label empty.
        Map ext  = (Map)m_album.get("ext");
        
        if (ext != null) {
            author = (String)ext.get("author");
        }
        
        if (author == null) {
            author = "";
        }
        
        albumAuthorTextView.setText(String.format("作者: %s", author));
        
        // Missing items count as zero episodes.
        ArrayList items = (ArrayList<Map>) m_album.get("items");
        int count = 0;
        
        if (items != null) {
            count = items.size();
        }
        
        albumItemsCountTextView.setText(String.format("集数: %d", count));
        
        String desc = (String) m_album.get("desc");
        
        if (desc == null) {
            desc = "";
        }
        
        albumDescTextView.setText(desc);
        
        Button favoriteButton = (Button) getView().findViewById(R.id.favoriteButton);
        Button playButton = (Button) getView().findViewById(R.id.playButton);
        
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "已收藏该专辑", Toast.LENGTH_SHORT).show();
                
                // save runs right after addAlbum so the favorite is written at once.
                FavoriteManager.getInstance().addAlbum(m_album);
                FavoriteManager.getInstance().save();
            }
        });
        
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager ad_mgr = AdsManager.getInstance();
                
                // A load is started first and readiness checked again; if the video still isn't
                // ready, the playlist opens without an ad.
                if (!ad_mgr.adVideoIsReady()) {
                    ad_mgr.loadAdVideo(getActivity());
                }
                
                if (ad_mgr.adVideoIsReady()) {
                    ad_mgr.showAdVideo(getActivity(), "退出将无法收听本专辑", new ADLVideoManager.Action() {
                        @Override
                        public void run(boolean isFinished) {
                            // Only a fully watched video opens the playlist; leaving early shows a
                            // toast and stays on this fragment.
                            if (isFinished) {
                                // Items are copied into a Map array because PlaylistFragment takes
                                // m_items as Map[]; missing items give an empty playlist.
                                ArrayList items = m_album.get("items") != null ? (ArrayList<Map>) m_album.get("items") : new ArrayList<Map>();
                                Map[] map_items = new Map[items.size()];
                                
                                for (int i = 0; i < items.size(); i++) {
                                    map_items[i] = (Map) items.get(i);
                                }
                                
                                PlaylistFragment pl_frag = new PlaylistFragment();
                                
                                pl_frag.m_title = title;
                                pl_frag.m_items = map_items;
                                
                                activity.addFragment(pl_frag);
                            } else {
                                Toast.makeText(getActivity(), "观看完整视频后才能进入此专辑,谢谢", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // Starts another video load for the next attempt, then opens the playlist
                    // without an ad.
                    ad_mgr.loadAdVideo(getActivity());
                    
                    ArrayList items = m_album.get("items") != null ? (ArrayList<Map>) m_album.get("items") : new ArrayList<Map>();
                    Map[] map_items = new Map[items.size()];
                    
                    for (int i = 0; i < items.size(); i++) {
                        map_items[i] = (Map) items.get(i);
                    }
                    
                    PlaylistFragment pl_frag = new PlaylistFragment();
                    
                    pl_frag.m_title = title;
                    pl_frag.m_items = map_items;
                    
                    activity.addFragment(pl_frag);
                }
            }
        });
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
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds it; UI wiring waits for
        // onViewCreated, when getView() returns this view.
        View view = inflater.inflate(R.layout.album_fragment, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
