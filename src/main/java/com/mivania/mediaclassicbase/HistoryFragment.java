package com.mivania.mediaclassicbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 收听历史: the albums listened to, each with the episode it stopped at; a tap opens the album's
 * playlist, which resumes from the history record.
 */
public class HistoryFragment extends AlbumListFragment {

    public HistoryFragment() {
    }

    @Override
    protected String title() {
        return "收听历史";
    }

    @Override
    protected ArrayList<AlbumRow> rows() {
        ArrayList<AlbumRow> rows = new ArrayList<AlbumRow>();
        Map<String, PlayHistoryManager.AlbumHistoryRecord> records = PlayHistoryManager.getInstance().allRecords();
        for (String path : records.keySet()) {
            Map album = ContentManager.getInstance().queryMediaPath(path);
            // A history record whose path no longer resolves to an album is left out of the list.
            if (album == null)
                continue;
            List items = (List) album.get("items");
            int index = records.get(path).index;
            String episode = "";
            // A missing item list or an index outside it still lists the album, with an empty
            // episode name.
            if (items != null && index >= 0 && index < items.size())
                episode = (String) ((Map) items.get(index)).get("name");
            rows.add(new AlbumRow(album, "上次收听: " + com.mivania.smedia.Common.Str.SafeStr(episode)));
        }
        return rows;
    }

    @Override
    protected void rowOnClick(MediaClassicActivity activity, AlbumRow row) {
        List items = (List) row.album.get("items");
        // An album without items opens nothing.
        if (items == null || items.size() == 0)
            return;
        PlaylistFragment pl_frag = new PlaylistFragment();
        pl_frag.m_title = (String) row.album.get("name");
        // The playlist gets every item of the album and not only the episode in the record.
        pl_frag.m_items = (Map[]) items.toArray(new Map[items.size()]);
        activity.addFragment(pl_frag);
    }
}
