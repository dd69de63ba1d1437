/*
 * Two preview caches hand out thumbnail bitmaps without blocking the caller. NetManager serves
 * previews of network videos, ISO entries and http/smb images. Its capture methods return a cached
 * bitmap or null; on a miss they record a UrlInfo and load the image on a background thread. The
 * main thread then stores the result in m_url_image_map and sends a local broadcast, so callers
 * ask again when notified. LocalManager builds png thumbnails for local video and picture files
 * under random keys, keeps key and path maps guarded by m_mtx, persists them to a JSON config
 * through load and save, and decodes the png files into memory on demand.
 */
package com.mivania.smedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class PreviewsManager {
    /**
     * Scales src to dest's width and keeps src's aspect ratio; dest's height is ignored. Because w
     * is a float the division is not integer division: a 1920x1080 source with a 192-wide dest
     * gives 192 * 1080 / 1920 = 108, so the result is 192x108.
     */
    private static Common.Data.Size calcOutputSize(Common.Data.Size src, Common.Data.Size dest) {
        float w = src.m_width;
        float h = src.m_height;

        float neww = w * (dest.m_width / w);
        float newh = h * (dest.m_width / w);

        Common.Data.Size sz = new Common.Data.Size((int) neww, (int) newh);
        return sz;
    }

    /**
     * Holds one bitmap per cache key, where the key is a URL or image path + "/" + relative path.
     * Loads are deduplicated through m_queryingUrl, and completions are applied only on the main
     * thread.
     */
    public static class NetManager {
        public static String	NOTI_NET_PREVIEW_IMAGE_CHANGED = "NOTI_NET_PREVIEW_IMAGE_CHANGED";
        /**
         * The constructor always overwrites this default with a value of at least 10000.
         */
        private long			m_recheck_timeout_milliseconds = 30;

        /**
         * Keyed by the same strings as m_url_image_map. Unlike the image map, it is never emptied,
         * so failure counts and timestamps survive trimCachedPreviews and the 512-entry reset.
         */
        private Dictionary<String, UrlInfo> m_url_map = null;
        private Dictionary<String, Bitmap>	m_url_image_map = null;
        private Common.Data.Size			m_preview_size = null;
        private ThreadUtil.Pool				m_pool = new ThreadUtil.Pool();

        /**
         * Holds the URLs whose load is in flight. An entry is removed only on the main thread when
         * the load completes, or when cancelAllTask runs.
         */
        private Hashtable<String, UrlInfo>	m_queryingUrl = new Hashtable<String, UrlInfo>();

        public NetManager(Common.Data.Size size, long recheck_timeout_milliseconds) {
            // A non-null size with a zero side is changed in place, so the caller's object becomes
            // 192x108. On devices with at most 1 GB of total memory the field is then replaced by
            // a separate 96x54 size.
            m_preview_size = (size == null ? new Common.Data.Size(0, 0) : size);
            if (m_preview_size.m_width == 0 || m_preview_size.m_height == 0) {
                m_preview_size.m_width = 192;
                m_preview_size.m_height = 108;
                if (Common.Memory.getTotalMemory() <= 1 * Common.Memory.GB) {
                    m_preview_size = new Common.Data.Size(96, 54);
                }
            }
            m_url_map = new Hashtable<String, UrlInfo>();
            m_url_image_map = new Hashtable<String, Bitmap>();

            m_pool.start(4);

            m_recheck_timeout_milliseconds = recheck_timeout_milliseconds;
            // For example, passing 30 gives 10000, while 15000 is kept as is.
            if (m_recheck_timeout_milliseconds <= 10000) {
                m_recheck_timeout_milliseconds = 10000; // 最短10秒钟.
            }
        }

        /**
         * The worker pool is stopped only when the garbage collector finalizes the manager, so its
         * threads live as long as the object does.
         */
        @Override
        public void finalize() {
            try {
                m_pool.stop();
                super.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public boolean load() {
            return true;
        }

        public void save() {

        }

        /**
         * Shared per-key state between the capture methods and the loaders. It is written on both
         * the caller's thread and pool threads without locking.
         */
        private class UrlInfo {
            public String	url = null;
            public String	user = null;
            public String	pwd = null;
            public double	percentage = 0.0f;
            public long		lastUpdate = 0;
            public long		lastAccess = 0;
            public boolean	needUpdate = false;
            public String	relativePath = null;

            /**
             * Only load_url_screen increases this count, and it is never reset. captureUrlScreen
             * stops requesting once it passes 1 for smb URLs or 3 for other URLs.
             */
            private int m_failedCount = 0;
        };

        /**
         * Extracts a frame from a remote video when relativePath is null, or from a file inside an
         * image otherwise. Extraction runs on the 4-thread pool with a fixed timeout, and only the
         * cache update and broadcast run on the main thread.
         */
        public void load_url_screen(final UrlInfo ui) { // HTTP Video and ISO Video.
            assert ui != null;

            // The guard is keyed by ui.url alone. While one entry of an image is loading, requests
            // for other relative paths in that image are dropped rather than queued.
            if (m_queryingUrl.get(ui.url) != null) return;
            m_queryingUrl.put(ui.url, ui);

            m_pool.run(new Runnable() {
                @Override
                public void run() {
                    long timeout = 3000; // 3秒钟.

                    String final_url = null;
                    Bitmap img = null;
                    // Each branch builds a different cache key: the plain URL, or url + "/" +
                    // relativePath. The second form must match full_url in captureISOScreen, or
                    // the ISO lookup would never hit.
                    if (ui.relativePath == null) {
                        final_url = ui.url;
                        Log.d("load_url_screen : %s", final_url);
                        img = PreviewExtractor.getPreviewFromUrl(ui.url, ui.user, ui.pwd, ui.percentage, timeout, m_preview_size.m_width, m_preview_size.m_height);
                        final_url = ui.url;
                    } else {
                        final_url = ui.url + "/" + ui.relativePath;
                        Log.d("load_url_screen : %s", final_url);
                        img = PreviewExtractor.getPreviewFromImage(ui.url, ui.relativePath, ui.user, ui.pwd, ui.percentage, timeout, m_preview_size.m_width, m_preview_size.m_height);
                    }

					final Bitmap fimg = img;
					final String furl = final_url;
					// This runs on the pool thread, so a failed extraction is counted before the
					// main-thread step frees the in-flight slot.
					if (img == null) ui.m_failedCount ++;

					ThreadUtil.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							// The slot is freed before the result is checked, so a failed load can
							// be requested again on the next capture call.
							m_queryingUrl.remove(ui.url);
							if (fimg != null) {
								ui.lastUpdate = System.currentTimeMillis();

								// There is no per-entry eviction. Once the map holds 513 bitmaps,
								// the next success replaces it with an empty map and stores only
								// the new image.
								if (m_url_image_map.size() > 512) {
									m_url_image_map = new Hashtable<String, Bitmap>();
								}

								m_url_image_map.put(furl, fimg);

								// notification.
								{
									Intent intent = new Intent();
									intent.setAction(Common.getInstance().getNotifyTag());
									intent.putExtra("name", NOTI_NET_PREVIEW_IMAGE_CHANGED);
									intent.putExtra("url", ui.url);
									// Listeners get an empty string rather than null for plain URL
									// videos, so they can rebuild the key by checking for an empty
									// relative path.
									intent.putExtra("relativePath", ui.relativePath != null ? ui.relativePath : "");
									intent.putExtra("status", true);

									LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
									lbm.sendBroadcast(intent);
								}
							}
						}
					});
                }
            });
        }

        /**
         * Returns the cached frame at once unless need_update is set. Otherwise it returns null
         * and starts a load, except when the entry has failed too often or its image is fresh
         * enough. The loaded frame arrives later through the broadcast.
         */
        public Bitmap captureUrlScreen(String url, String user, String pwd, double percentage, boolean need_update) { // 这部分有一些复杂，应该做逻辑细化...
            Bitmap result = null;

            result = m_url_image_map.get(url);
            if (result == null || need_update == true) {
                UrlInfo ui = m_url_map.get(url);
                if (ui == null) {
                    ui = new UrlInfo();
                    ui.url = url;
                    ui.lastUpdate = 0;
                    ui.lastAccess = System.currentTimeMillis();
                    ui.needUpdate = need_update;

                    ui.user = user;
                    ui.pwd = pwd;
                    ui.percentage = percentage;

                    // Both credentials are dropped when either one is missing or empty, so a user
                    // without a password loads anonymously.
                    if (ui.user == null || ui.user.length() == 0 || ui.pwd == null || ui.pwd.length() == 0) {
                        ui.user = null;
                        ui.pwd = null;
                    }
                    m_url_map.put(ui.url, ui);

                    load_url_screen(ui);
                    result = null;
                } else {
                	// check of failed count..
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(ui.url);
                    // A blocked entry returns null even if an older bitmap is still cached,
                    // because the cached image is not consulted on this path.
                    if (fsi.isProtocol("smb")) {
                        if (ui.m_failedCount > 1) return null;
                    } else {
                        if (ui.m_failedCount > 3) return null;
                    }

                    ui.needUpdate = need_update;
                    ui.user = user;
                    ui.pwd = pwd;
                    ui.percentage = percentage;

                    if (ui.user == null || ui.user.length() == 0 || ui.pwd == null || ui.pwd.length() == 0) {
                        ui.user = null;
                        ui.pwd = null;
                    }

                    boolean needRequest = false;
                    long curr = System.currentTimeMillis();
                    ui.lastAccess = curr;
                    Bitmap cachedImage = m_url_image_map.get(url);
                    // A reload needs either no cached image, or need_update together with an image
                    // older than the recheck timeout. For example, with a 10000 ms timeout and
                    // need_update set, an image 5 s old is returned as is, while one 12 s old
                    // triggers a reload and null is returned.
                    if (ui.needUpdate == true || cachedImage == null) {
                        if (cachedImage == null || (curr - ui.lastUpdate > this.m_recheck_timeout_milliseconds)) {
                            needRequest = true;
                        }
                    }
                    if (needRequest) {
                        Log.d("captureUrlScreen : %s", url);
                        load_url_screen(ui);
                        result = null;
                    } else {
                        result = cachedImage;
                    }
                }
            }

            return result;
        }

        /**
         * Loads a whole image from an http or smb URL, scales it to the preview size, and caches
         * it under the plain URL with no relative path. Failures are not counted here, unlike in
         * load_url_screen.
         */
        private void load_url_image(final UrlInfo ui) {
            if (m_queryingUrl.get(ui.url) != null) return;
            m_queryingUrl.put(ui.url, ui);

            final FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(ui.url);
            // Both branches use runOnBackgroundThread rather than m_pool, so cancelAllTask's pool
            // clear does not cover these loads.
            if (fsi.isProtocol("http")) {
				ThreadUtil.runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						// The image is scaled on the background thread before it is posted, so
						// only preview-sized bitmaps enter the shared cache.
						Bitmap bmp = Common.Image.getBitmapFromURL(ui.url);
						if (bmp != null)
							bmp = Common.Image.zoomBitmap(bmp, m_preview_size.m_width, m_preview_size.m_height);
						final Bitmap fimg = bmp;
						final String furl = ui.url;
						ThreadUtil.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								m_queryingUrl.remove(ui.url);
								if (fimg != null) {
									ui.lastUpdate = System.currentTimeMillis();

									if (m_url_image_map.size() > 512) {
										m_url_image_map = new Hashtable<String, Bitmap>();
									}

									m_url_image_map.put(furl, fimg);

									// notification.
									{
										Intent intent = new Intent();
										intent.setAction(Common.getInstance().getNotifyTag());
										intent.putExtra("name", NOTI_NET_PREVIEW_IMAGE_CHANGED);
										intent.putExtra("url", furl);
										intent.putExtra("relativePath", "");
										intent.putExtra("status", true);

										LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
										lbm.sendBroadcast(intent);
									}
								}
							}
						});
					}
				});
            } else if (fsi.isProtocol("smb")) {
				ThreadUtil.runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						// Without a cache directory the thread exits without posting the
						// main-thread step.
						String cacheDir = Common.getInstance().cachedDir();
						if (cacheDir == null) return;

						// The random name stops parallel downloads from colliding. The extension
						// is kept so zoomBitmapEx sees the file type. The temp file is removed once
						// it is read.
						String tmp_path = cacheDir + "/" + UUID.randomUUID().toString() + "." + fsi.extension();
						DownloaderTask task = DownloaderTask.create(fsi.path(), ui.user, ui.pwd, tmp_path);
						task.start(false);

						// wait while the download is still running.
						while (task.getStatus() == DownloaderTask.DOWNLOADING_T) {
							// Polls the task every 200 ms. The loop ends on any status other than
							// DOWNLOADING_T, whether the download succeeded or failed.
							ThreadUtil.sleep(200);
						}

						task.stop();

						// zoomBitmapEx reads the downloaded file. If the download failed, this is
						// expected to return null; the main-thread step clears the in-flight flag
						// either way, so a later request tries again.
						Bitmap bmp = Common.Image.zoomBitmapEx(tmp_path, m_preview_size.m_width, m_preview_size.m_height);
						Common.FileUtil.remove(tmp_path);
						final Bitmap fimg = bmp;
						final String furl = ui.url;
						ThreadUtil.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								m_queryingUrl.remove(ui.url);
								if (fimg != null) {
									ui.lastUpdate = System.currentTimeMillis();

									if (m_url_image_map.size() > 512) {
										m_url_image_map = new Hashtable<String, Bitmap>();
									}

									m_url_image_map.put(furl, fimg);

									// notification.
									{
										Intent intent = new Intent();
										intent.setAction(Common.getInstance().getNotifyTag());
										intent.putExtra("name", NOTI_NET_PREVIEW_IMAGE_CHANGED);
										intent.putExtra("url", furl);
										intent.putExtra("relativePath", "");
										intent.putExtra("status", true);

										LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
										lbm.sendBroadcast(intent);
									}
								}
							}
						});
					}
				});
            } else {
                // URLs that are neither http nor smb free their in-flight slot at once, so nothing
                // is loaded and no broadcast is sent for them.
                m_queryingUrl.remove(ui.url);
            }
        }

        /**
         * Unlike captureUrlScreen, there is no failure cutoff, so every call that misses the cache
         * tries the load again, with m_queryingUrl keeping it to one at a time.
         */
        public Bitmap captureUrlImage(String url, String user, String pwd) { // 这部分有一些复杂，应该做逻辑细化...
            Bitmap result = null;

            result = m_url_image_map.get(url);
            if (result == null) {
                UrlInfo ui = m_url_map.get(url);
                // Credentials and settings are read only when the entry is first created; later
                // calls with other credentials reuse the stored ones.
                if (ui == null) {
                    ui = new UrlInfo();
                    ui.url = url;
                    ui.relativePath = "";
                    ui.lastUpdate = 0;
                    ui.lastAccess = 0;
                    ui.needUpdate = false;
                    ui.user = user;
                    ui.pwd = pwd;
                    ui.percentage = 0;

                    if (ui.user == null || ui.user.length() == 0 || ui.pwd == null || ui.pwd.length() == 0) {
                        ui.user = null;
                        ui.pwd = null;
                    }
                    m_url_map.put(url, ui);

                    load_url_image(ui);
                } else {
                    // An existing entry is reloaded on every miss, for example after
                    // trimCachedPreviews or the 512-entry reset has emptied the image map.
                    load_url_image(ui);
                }
                result = null;
            }

            return result;
        }

        /**
         * Looks up a frame of a file inside an image, keyed by the joined path. Like
         * captureUrlImage it always returns null on a miss and relies on the broadcast to deliver
         * the frame.
         */
        public Bitmap captureISOScreen(String image_path, String relative_path, String user, String pwd, double percentage) {
            // For example, image "/mnt/a.iso" with relative path "v/x.mp4" gives the key
            // "/mnt/a.iso/v/x.mp4", which is the same string load_url_screen builds for its cache
            // entry.
            String full_url = image_path + "/" + relative_path;

            Bitmap result = m_url_image_map.get(full_url);
            if (result == null) {
                UrlInfo ui = m_url_map.get(full_url);
                if (ui == null) {
                    ui = new UrlInfo();
                    // ui.url keeps only the image path because load_url_screen passes url and
                    // relativePath separately to the extractor; the joined key is used only for
                    // the maps.
                    ui.url = image_path;
                    ui.relativePath = relative_path;
                    ui.lastUpdate = 0;
                    ui.lastAccess = 0;
                    ui.needUpdate = false;

                    ui.user = user;
                    ui.pwd = pwd;
                    ui.percentage = percentage;

                    if (ui.user == null || ui.user.length() == 0 || ui.pwd == null || ui.pwd.length() == 0) {
                        ui.user = null;
                        ui.pwd = null;
                    }
                    m_url_map.put(full_url, ui);

                    load_url_screen(ui);
                } else {
                    load_url_screen(ui);
                }

                result = null;
            }

            return result;
        }

        /**
         * A pure cache read that never starts a load, so it returns null until some capture call
         * has loaded the key.
         */
        public  Bitmap	getScreenByUrl(String url) {
            return m_url_image_map.get(url);
        }

        /**
         * With the in-flight set emptied, the next capture call can schedule a URL again even if
         * an earlier load for it has not yet posted its result.
         */
        public void cancelAllTask() {
            m_queryingUrl.clear();
            m_pool.clear();
        }

		/**
		 * Only bitmaps are dropped; UrlInfo entries stay, so the next capture call for a known key
		 * finds no cached image and reloads.
		 */
		public void trimCachedPreviews() {
			m_url_image_map = new Hashtable<String, Bitmap>();
		}
    }

    /**
     * Builds thumbnails synchronously or on a 2-thread pool, and stores each one as <key>.png
     * under m_cache_path. Keys are random UUIDs, so the two maps are the only link between a
     * source file and its png.
     */
    public static class LocalManager {
        public static String 	NOTI_LOCAL_PREVIEW_IMAGE_FINISHED = "NOTI_LOCAL_PREVIEW_IMAGE_FINISHED";

        /**
         * The JSON object stored here maps each key to its source file path; the png path is
         * rebuilt from the key and is not stored.
         */
        private String					m_cfg_file = null; // key=>file path mapping.
        private String					m_cache_path = null;
        private Common.Data.Size		m_preview_size = null;
        private ThreadUtil.Mutex		m_mtx = new ThreadUtil.Mutex();
        private Dictionary<String, String>	m_previews_map = null; // key=>file path.
        private Dictionary<String, String>	m_previews_path_2_key_map = null; // file path=>key.
        /**
         * Memory cache of decoded pngs. It has no size limit; only trimCachedPreviews empties it.
         */
        private Dictionary<String, Bitmap>	m_previews_key_2_image = null; // key=>bmp.
        private ThreadUtil.Pool m_pool = new ThreadUtil.Pool();
        /**
         * Records paths whose async build is pending. It is read and written outside m_mtx, from
         * the caller's thread and the main thread.
         */
        private Dictionary<String, String>	m_runningTask = new Hashtable<String, String>(); // path => key。

        /**
         * When assertions are disabled, a null preview_size falls through to the 192x108 default,
         * or to 96x54 on devices with at most 1 GB of total memory.
         */
        public LocalManager(String cfg_file, String cache_path, Common.Data.Size preview_size) {
            assert cfg_file != null;
            assert cache_path != null;
            assert preview_size != null;

            // if preview_size == null, we will use default size.
            preview_size = (preview_size == null ? new Common.Data.Size(0, 0) : preview_size);

            m_cfg_file = cfg_file;
            m_cache_path = cache_path;
            m_preview_size = preview_size;
            if (m_preview_size.m_width == 0 || m_preview_size.m_height == 0) {
                m_preview_size = new Common.Data.Size(192, 108); // we will use 192 * 108 for previews.
                if (Common.Memory.getTotalMemory() <= 1 * Common.Memory.GB) {
                    m_preview_size = new Common.Data.Size(96, 54);
                }
            }
            m_previews_map = new Hashtable<String, String>();
            m_previews_path_2_key_map = new Hashtable<String, String>();
            m_previews_key_2_image = new Hashtable<String, Bitmap>();

            m_pool.start(2);
        }

        /**
         * Grabs one frame at the given fraction of the video, scaled to the preview size, and
         * writes it under a fresh UUID name in the app cache directory. It returns that path, or
         * null when no frame was read or the file could not be written.
         */
        private String get_video_preview(String path, double percentage) {
            String resultPath = null;

            assert path != null;
            assert percentage > 0.0 && percentage < 1.0;

            Bitmap bmp = PreviewExtractor.getPreviewFromLocal(path, percentage, m_preview_size.m_width, m_preview_size.m_height);
            if (bmp != null) {
                String tmp_dir = Common.getInstance().cachedDir();

                String returnPath = (tmp_dir + "/" + UUID.randomUUID().toString());
                if (Common.FileUtil.isExisted(returnPath)) {
                    Common.FileUtil.remove(returnPath);
                }

                if (Common.Image.saveBitmapToLocalPath(bmp, returnPath)) {
                    Log.d("save temp file success : %s", returnPath);
                    resultPath = returnPath;
                } else {
                    Log.w("save temp file failed : %s", returnPath);
                }
            }

            return resultPath;
        }

        /**
         * Chooses by file extension: a video gets a frame at 15% of its length, a picture is
         * scaled directly, and audio or unknown types fail. On success the png is at
         * m_cache_path/<key>.png and both maps point to it. The decoded bitmap is not cached here.
         */
        private boolean calc_preview_image_by_key(String key, String path) {
            boolean result = true;

            assert key != null;

            // check file type here.
            {
                FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
                String ext = fsi.extension();
                if (FSInterface.GetVideoTypeDesc(ext) != null) {
                    Log.d("video desc : %s", FSInterface.GetVideoTypeDesc(ext));

                    // this is a video, we will use PreviewExtractor to get the preview.
                    String tmpPath = get_video_preview(path, 0.15);
                    // The video frame is first written to the app cache directory and then moved
                    // to its final name, so an old png with the same name is removed first to let
                    // the move succeed.
                    if (tmpPath != null && Common.FileUtil.isExisted(tmpPath)) {
                        String previewPath = (m_cache_path + "/" + key + ".png");
                        if (Common.FileUtil.isExisted(previewPath)) {
                            Common.FileUtil.remove(previewPath);
                        }

                        if (Common.FileUtil.moveFile(tmpPath, previewPath)) {
                            m_mtx.lock();
                            m_previews_map.put(key, previewPath);
                            m_previews_path_2_key_map.put(path, key);
                            m_mtx.unlock();
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else if (FSInterface.GetPictureTypeDesc(ext) != null) {
                    Log.d("picture desc : %s", FSInterface.GetPictureTypeDesc(ext));

                    // this is a picture file, we directly zoom it here.
                    Bitmap bmp = Common.Image.zoomBitmapEx(path, m_preview_size.m_width, m_preview_size.m_height);
                    // A null bitmap means the picture could not be decoded; the method then
                    // returns false and nothing is written.
                    if (bmp == null) {
                        result = false;
                    } else {
                        String previewPath = (m_cache_path + "/" + key + ".png");
                        if (Common.FileUtil.isExisted(previewPath)) {
                            Common.FileUtil.remove(previewPath);
                        }

                        if (Common.Image.saveBitmapToLocalPath(bmp, previewPath)) {
                            m_mtx.lock();
                            m_previews_map.put(key, previewPath);
                            m_previews_path_2_key_map.put(path, key);
                            m_mtx.unlock();
                        } else {
                            result = false;
                        }
                    }
                } else if (FSInterface.GetAudioTypeDesc(ext) != null) {
                    // Audio files get no thumbnail, so callers see the same false as for unknown
                    // types.
                    result = false;
                } else {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Stops the 2-thread pool only when this object is garbage collected.
         */
        @Override
        public void finalize() {
            try {
                m_pool.stop();
                super.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Restores the maps from the config file and keeps only entries whose source file and png
         * both still exist; stale pngs are deleted. It returns true once the JSON parses, even if
         * every entry was dropped, and false for a missing file or bad JSON. Entries are added to
         * the current maps rather than replacing them.
         */
        public boolean load() {
            boolean result = false;

            if (m_cfg_file == null || m_cache_path == null) return false;

            // A plain file sitting at the cache path is removed so that a directory can be created
            // there.
            if (Common.FileUtil.isDirectory(m_cache_path) == false) {
                Common.FileUtil.remove(m_cache_path);
                Common.FileUtil.makedirs(m_cache_path);
            }

            String json_str = Common.FileUtil.readStringFromFile(m_cfg_file);
            if (json_str != null) {
                try {
                    m_mtx.lock();

                    JsonElement jelement = new JsonParser().parse(json_str);
                    JsonObject jobj = jelement.getAsJsonObject();

                    Map<String, Object> map_obj = Common.Json.jsonToMap(jobj);
                    Iterator<String> it = map_obj.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        String previewPath = (m_cache_path + "/" + key + ".png");
                        String file_path = (String) map_obj.get(key);

                        // The (String) cast expects every JSON value to be a string; any other
                        // value throws and is caught below, leaving the maps partly filled and the
                        // result false.
                        if (Common.FileUtil.isFile(file_path) == false) {
                            Common.FileUtil.remove(previewPath);
                        } else {
                            if (Common.FileUtil.isFile(previewPath) == false) {
                                Common.FileUtil.remove(previewPath);
                            } else {
                                m_previews_map.put(key, previewPath);
                                m_previews_path_2_key_map.put(file_path, key);
                            }
                        }
                    }

                    // The finally block still unlocks m_mtx on this early return.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    m_mtx.unlock();
                }
            }

            return result;
        }

        /**
         * Writes key to source path pairs for every key that still has a reverse mapping. Keys
         * whose path mapping was removed, as queryPreview does for unreadable pngs, are left out
         * of the file.
         */
        public boolean save() {
            boolean result = false;

            if (m_cfg_file == null || m_cache_path == null) return false;

            m_mtx.lock();
            Map<String, Object> map_obj = new Hashtable<String, Object>();
            Enumeration<String> en = m_previews_map.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement();
                String file_path = null;

                // Each key scans the whole reverse map, so saving n entries takes about n * n
                // comparisons; 1000 previews mean up to a million checks.
                Enumeration<String> en2 = m_previews_path_2_key_map.keys();
                while (en2.hasMoreElements()) {
                    String key2 = en2.nextElement();
                    String val2 = m_previews_path_2_key_map.get(key2);
                    if (val2.equals(key)) {
                        file_path = key2;
                        break;
                    }
                }
                if (file_path != null) map_obj.put(key, file_path);
            }
            m_mtx.unlock();

            String json_str = Common.Json.mapToJsonString(map_obj);
            if (json_str != null) {
                result = Common.FileUtil.saveStringToFile(m_cfg_file, json_str);
            }

            return result;
        }

        /**
         * Wipes the png directory and the path and key maps, then writes an empty config. The
         * decoded-bitmap cache is not reset here, so trimCachedPreviews is needed to release those
         * bitmaps.
         */
        public void clear() {
            if (m_cfg_file == null || m_cache_path == null) return;

            Common.FileUtil.remove(m_cache_path);
            Common.FileUtil.makedirs(m_cache_path);

            m_mtx.lock();
            m_previews_map = new Hashtable<String, String>();
            m_previews_path_2_key_map = new Hashtable<String, String>();
            // Async builds already running keep their old map objects for removal. If one of them
            // succeeds, it still records its key in the new maps through
            // calc_preview_image_by_key.
            m_runningTask = new Hashtable<String, String>();
            m_mtx.unlock();

            if (Common.FileUtil.isExisted(m_cache_path)) {
                Common.FileUtil.remove(m_cache_path);
                Common.FileUtil.makedirs(m_cache_path);
            }

            // Saving right after the reset overwrites the config with an empty JSON object, so
            // load will not restore the wiped entries.
            save();
        }

        /**
         * Checks the memory cache first, then reads <key>.png from disk and memoizes it. The lock
         * is released between the steps, so two threads may both decode the same key, and the
         * later put wins.
         */
        public Bitmap queryPreviewImage(String key) {
            assert key != null;
            if (key == null) return null;

            Bitmap bmp = null;
            m_mtx.lock();
            bmp = m_previews_key_2_image.get(key);
            m_mtx.unlock();

            if (bmp != null) return bmp;
            
            m_mtx.lock();
            String preview_path = m_previews_map.get(key);
            m_mtx.unlock();

            if (preview_path == null) {
                return null;
            } else {
                // A null result leaves nothing cached, so the next call reads the disk again.
                bmp = Common.Image.getBitmapFromLocalPath(preview_path);
                if (bmp != null) {
                    m_mtx.lock();
                    m_previews_key_2_image.put(key, bmp);
                    m_mtx.unlock();
                }
                return bmp;
            }
        }

        /**
         * Checks only the path-to-key map; it does not check that the png file is still on disk.
         */
        public boolean hasPreviewImage(String path) {
            m_mtx.lock();
            String key = m_previews_path_2_key_map.get(path);
            m_mtx.unlock();

            return (key != null);
        }

        /**
         * Builds on the caller's thread when the path is unknown, and returns the new key or null
         * on failure. It does not consult m_runningTask, so it can build the same path alongside a
         * pending async build.
         */
        public String getPreviewImage(String path) {
            assert path != null;

            m_mtx.lock();
            String key = m_previews_path_2_key_map.get(path);
            m_mtx.unlock();

            if (key == null) {
                // A failed build leaves no mapping, so each later call tries again with a new
                // UUID.
                key = UUID.randomUUID().toString();

                if (!calc_preview_image_by_key(key, path)) {
                    key = null;
                }
            }

            return key;
        }

        /**
         * Returns a key at once. A pending build returns its key with no new broadcast, an
         * existing preview gets a FINISHED broadcast posted anyway, and an unknown path starts a
         * pool build under a new UUID. Listeners are told only about successes.
         */
        public String getPreviewImageAsync(String path) {
            String key = null;

            // Checking the pending tasks first keeps repeated calls for a path on the same key
            // while its build runs.
            key = m_runningTask.get(path);
            if (key == null) {
                m_mtx.lock();
                key = m_previews_path_2_key_map.get(path);
                m_mtx.unlock();

                if (key == null) {
                    key = UUID.randomUUID().toString();
                    m_runningTask.put(path, key);

                    final String fkey = key;
                    final String fpath = path;
                    m_pool.run(new Runnable() {
                        @Override
                        public void run() {
                            // A failed build only clears its pending entry, so the key already
                            // returned never resolves, and a later call starts over with a new
                            // key.
                            if (calc_preview_image_by_key(fkey, fpath)) {
								ThreadUtil.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										m_runningTask.remove(fpath);

										// notification.
										{
											Intent intent = new Intent();
											intent.setAction(Common.getInstance().getNotifyTag());
											intent.putExtra("name", NOTI_LOCAL_PREVIEW_IMAGE_FINISHED);
											intent.putExtra("key", fkey);
											intent.putExtra("path", fpath);
											intent.putExtra("status", true);

											LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
											lbm.sendBroadcast(intent);
										}
									}
								});
                            } else {
								ThreadUtil.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										m_runningTask.remove(fpath);
									}
								});
                            }
                        }
                    });
                } else {
                    // Posting the broadcast even when the preview already exists lets callers wait
                    // for one notification no matter which case applied.
                    final String fkey = key;
                    final String fpath = path;
					ThreadUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
						// send notification about complete of the task.
						{
							Intent intent = new Intent();
							intent.setAction(Common.getInstance().getNotifyTag());
							intent.putExtra("name", NOTI_LOCAL_PREVIEW_IMAGE_FINISHED);
							intent.putExtra("key", fkey);
							intent.putExtra("path", fpath);
							intent.putExtra("status", true);

							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
							lbm.sendBroadcast(intent);
						}
						}
					});
                }
            }

            return key;
        }

        /**
         * Returns a decoded thumbnail if one is ready, otherwise null, and makes sure an async
         * build is pending or announced for the path.
         */
        public Bitmap queryPreview(String path) {
            Bitmap bitmap = null;

            // A path known on disk is also decoded synchronously by getPreviewImage. If its png
            // can't be read, its mapping is dropped, a new async build with a fresh key is started
            // and null is returned.
            if (hasPreviewImage(path)) {
                String key = getPreviewImage(path);
                bitmap = queryPreviewImage(key);
                if (bitmap == null) {
                    m_mtx.lock();
                    // Removing the stale mapping makes getPreviewImageAsync see no key and start a
                    // fresh build; without it, the call would only rebroadcast the broken key.
                    m_previews_path_2_key_map.remove(path);
                    m_mtx.unlock();
                    getPreviewImageAsync(path);
                }
            } else {
                // Unknown paths always yield null on this call; the bitmap becomes available after
                // the FINISHED broadcast and another call.
                getPreviewImageAsync(path);
            }

            return bitmap;
        }

		/**
		 * Releases the decoded bitmaps only. The maps and png files stay, so queryPreviewImage
		 * decodes each key from disk again on its next use.
		 */
		public void trimCachedPreviews() {
			m_previews_key_2_image = new Hashtable<String, Bitmap>();
		}
    }
}
