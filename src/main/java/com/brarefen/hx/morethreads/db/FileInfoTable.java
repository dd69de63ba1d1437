/*
 * Holds one download's url, total length, bytes finished and a file name derived from the url, and
 * reads and writes rows of the file_info table through DatabaseUtil. The static dao instance,
 * which has no url, serves table-wide queries such as getAll and isSavedUrl. Instances built with
 * a url carry the row values for save, update and delete, and each of these matches rows by url.
 * getId looks up the row id by url and caches it once found. update writes only finish, so length,
 * downloadstate and repeatDown keep the values they had when save ran.
 */
package com.brarefen.hx.morethreads.db;

import android.text.TextUtils;
import android.widget.Toast;

import com.brarefen.hx.morethreads.tool.MD5Util;
import com.brarefen.hx.morethreads.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建下载文件信息表<表名：file_info>
 *
 */
public class FileInfoTable {

    /**
     * 下载地址
     */
    private String url;
    /**
     * 下载文件长度
     */
    private long length;
    /**
     * 已经下载的文件长度
     */
    private long finish;

    /**
     * repeatDown and downloadstate are written only by save; getAll does not read them back, so
     * rebuilt instances hold 0.
     */
    private int repeatDown = 0;
    /**
     * 下载状态
     */
    private int downloadstate = 0;

    private String fileName;
    /**
     * -1 means not yet looked up; getId replaces it with the stored row id once a row for the url
     * exists.
     */
    private int id = -1; // 数据库id

    /**
     * Shared url-less instance used for queries that span the table.
     */
    public static FileInfoTable dao = new FileInfoTable();

    private FileInfoTable() {
    }

    /**
     * Keeps the given name as is and does not call createFileName; length and finish stay 0.
     */
    public FileInfoTable(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public FileInfoTable(String url, long length, long finish) {
        // On a null or empty url it shows a toast and returns early, leaving url and fileName
        // null; the toast needs Utils to hold a context, which the DownloadTask constructor sets.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(Utils.getInstance().getContext(), "下载地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        this.url = url;
        this.length = length;
        this.finish = finish;
        createFileName();
    }

    /**
     * 通过URL创建文件名，文件名为空时按类型用URL的MD5加后缀，最长保留25个字符
     */
    private void createFileName() {
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        if (TextUtils.isEmpty(fileName)) {
            // ".rm" is tested last because any url containing ".rmvb" also contains ".rm"; if no
            // suffix matches, the name stays empty.
            if (url.contains(".apk")) {
                fileName = MD5Util.MD5(url) + ".apk";
            } else if (url.contains(".mp4")) {
                fileName = MD5Util.MD5(url) + ".mp4";
            } else if (url.contains(".3gp")) {
                fileName = MD5Util.MD5(url) + ".3gp";
            } else if (url.contains(".rmvb")) {
                fileName = MD5Util.MD5(url) + ".rmvb";
            } else if (url.contains(".avi")) {
                fileName = MD5Util.MD5(url) + ".avi";
            } else if (url.contains(".rm")) {
                fileName = MD5Util.MD5(url) + ".rm";
            }
        }

        // Keeps the last 25 characters so the extension survives, e.g. a 30-character name loses
        // its first 5 characters.
        fileName = fileName.length() > 25 ? fileName.substring(fileName.length() - 25) : fileName;
        this.fileName = fileName;
    }

    /**
     * 根据URL删除信息
     */
    public boolean delete() {
        // Removes every file_info row with this url.
        Map<String, Object> conditionValues = new HashMap<String, Object>();
        conditionValues.put("url", url);

        return DatabaseUtil.getInstance().delete("file_info", conditionValues);
    }

    /**
     * 获取所有下载信息
     */
    public List getAll() {
        String sql = "select * from file_info";
        // queryListMap's result is used without a null check, so it must return a list, possibly
        // empty.
        List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, null);

        List<FileInfoTable> fileInfoTables = new ArrayList<FileInfoTable>();

        int sizes = listMap.isEmpty() ? 0 : listMap.size();
        for (int i = 0; i < sizes; i++) {
            Map<String, Object> itemMap = listMap.get(i);

            String url = (String) itemMap.get("url");
            // Values go through String before parsing, so the conversion works whether the column
            // comes back as Integer or Long.
            long length = Long.valueOf(String.valueOf(itemMap.get("length")));
            long finish = Long.valueOf(String.valueOf(itemMap.get("finish")));
            // The three-argument constructor derives fileName again from the url instead of
            // reading it from the row.
            FileInfoTable fileInfoTable = new FileInfoTable(url, length, finish);

            fileInfoTables.add(fileInfoTable);
        }

        return fileInfoTables;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFinish() {
        return finish;
    }

    public int getId() {
        if (id == -1) {
            String sql = "select * from file_info where url = ?";
            String[] selectionArgs = {url};
            Map<String, Object> itemMap = DatabaseUtil.getInstance().queryItemMap(sql, selectionArgs);

            if (itemMap != null && itemMap.containsKey("id")) {
                // The cast requires the id column to come back as an Integer.
                id = (Integer) itemMap.get("id");
            }
        }
        return id;
    }

    /**
     * 获得下载长度
     */
    public long getLength() {
        return length;
    }

    public int getRepeatDown() {
        return repeatDown;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 查询数据库中是否已保存该URL
     */
    public boolean isSavedUrl(String mUrl) {
        boolean isSaved = false;
        String sql = "select * from file_info where url = ?";
        String[] selectionArgs = {mUrl};
        List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, selectionArgs);
        int sizes = listMap.isEmpty() ? 0 : listMap.size();
        for (int i = 0; i < sizes; i++) {
            Map<String, Object> itemMap = listMap.get(i);
            // The SQL already filters by url; this loop repeats the equality check and stops at
            // the first match.
            if (itemMap.containsKey("url") && itemMap.get("url").equals(mUrl)) {
                isSaved = true;
                break;
            }
        }

        return isSaved;
    }

    /**
     * Inserts a new row on every call without checking for an existing one; isSavedUrl is the
     * separate check.
     */
    public boolean save() {
        Map<String, Object> conditionValues = new HashMap<String, Object>();
        conditionValues.put("url", url);
        conditionValues.put("length", length);
        conditionValues.put("finish", finish);
        conditionValues.put("downloadstate", downloadstate);
        conditionValues.put("repeatDown", repeatDown);

        return DatabaseUtil.getInstance().insert("file_info", conditionValues);
    }

    public void setDownloadstate(int downloadstate) {
        this.downloadstate = downloadstate;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setRepeatDown(int repeatDown) {
        this.repeatDown = repeatDown;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 更新下载信息
     */
    public boolean update() {
        // Only finish changes, and it is applied to every row matching the url.
        Map<String, Object> keyValues = new HashMap<String, Object>();
        keyValues.put("finish", finish);
        Map<String, Object> conditionValues = new HashMap<String, Object>();
        conditionValues.put("url", url);

        return DatabaseUtil.getInstance().update("file_info", keyValues, conditionValues);
    }
}
