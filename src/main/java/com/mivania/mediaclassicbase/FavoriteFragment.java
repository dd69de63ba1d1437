package com.mivania.mediaclassicbase;

import java.util.ArrayList;
import java.util.Map;

/**
 * 收藏选集: the favorite albums; a tap opens the album page.
 */
public class FavoriteFragment extends AlbumListFragment {

    public FavoriteFragment() {
    }

    @Override
    protected String title() {
        return "收藏选集";
    }

    @Override
    protected ArrayList<AlbumRow> rows() {
        ArrayList<AlbumRow> rows = new ArrayList<AlbumRow>();
        Map[] albums = FavoriteManager.getInstance().allAlbums();
        // A null result from allAlbums leaves the list empty.
        if (albums != null) {
            for (Map album : albums) {
                Map ext = (Map) album.get("ext");
                // An album without "ext" or without "author" passes null to SafeStr.
                String author = (ext != null) ? (String) ext.get("author") : null;
                rows.add(new AlbumRow(album, "作者: " + com.mivania.smedia.Common.Str.SafeStr(author)));
            }
        }
        return rows;
    }

    @Override
    protected void rowOnClick(MediaClassicActivity activity, AlbumRow row) {
        AlbumFragment album_frag = new AlbumFragment();
        // The album page gets the same Map as the row.
        album_frag.m_album = row.album;
        activity.addFragment(album_frag);
    }
}
