/*
 * Classifies media paths and URLs by their text and by checks on local files, and picks a
 * directory reader for a URL. FSIDirectoryItem wraps one path string and derives the protocol,
 * name, extension, parent and host by slicing that string. Its file queries go through
 * java.io.File and return a default value when an exception is caught.
 * FSIDirectory.directoryWithUrl chooses a directory subtype from the extension, whether the path
 * exists on disk, and the scheme, and fetchAllSubItems walks those directories level by level.
 * Static extension tables are filled on the first lookup and matched ignoring case; the item media
 * tests and the contained-media scan both read them.
 */
package com.mivania.smedia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Every member is static, including the nested item and directory types, so the outer class only
 * groups them with the shared extension tables.
 */
public class FSInterface {
	/**
	 * Cache policy values that FSIDirectory.cacheType returns; the base implementation answers
	 * DIR_CACHE_NEVER for any url.
	 */
	public final static int DIR_CACHE_NEVER = 0;
	public final static int DIR_CACHE_ONCE = 1;
	public final static int DIR_CACHE_ALWAYS = 2;
	/**
	 * Flags after DIR_FLAG_DEFAULTS are distinct powers of two, from 2 to 64, so they can be
	 * OR-ed; for example, DIR_FLAG_NO_FILE_INFO | DIR_FLAG_GET_HIDDEN is 24. The base setFlags
	 * ignores them.
	 */
	public final static int DIR_FLAG_DEFAULTS = 0;
	public final static int DIR_FLAG_NO_FILE_DIRS = 2;
	public final static int DIR_FLAG_ALLOW_PROMPT = 4;
	public final static int DIR_FLAG_NO_FILE_INFO = 8;
	public final static int DIR_FLAG_GET_HIDDEN = 16;
	public final static int DIR_FLAG_READ_CACHE = 32;
	public final static int DIR_FLAG_BYPASS_CACHE = 64;

	/**
	 * tryParseUrl compares the whole url with this text, ignoring case, so the asterisk must
	 * appear literally; it is not a wildcard pattern.
	 */
	public static final String SMEDIA_UPNP_ROOT = "upnp://*";
	/**
	 * Playlist extensions are written without the dot and compared, ignoring case, with
	 * FSIDirectoryItem.extension() when a directory type is chosen.
	 */
	public static final String SMEDIA_PLAYLIST_FILE_EXT = "pls";
	public static final String SMEDIA_TEXTPLAYLIST_FILE_EXT = "txt";
	public static final String SMEDIA_M3U8_FILE_EXT = "m3u8";

	/**
	 * Wraps one path or URL string. After the constructor or setPath runs, the path is never null,
	 * so the string helpers call methods on it without checks. The optional extra-info dictionary
	 * is carried along for title and property lookups.
	 */
	static public class FSIDirectoryItem {
		/**
		 * Private selectors for isContainedMediaType. No branch there tests for MEDIA_NONE_T, so
		 * it would always give false.
		 */
		private static final int MEDIA_NONE_T = 0;
		private static final int MEDIA_VIDEO_T = 1;
		private static final int MEDIA_AUDIO_T = 2;
		private static final int MEDIA_PICTURE_T = 3;
		private static final int MEDIA_SUBTITLE_T = 4;

		private String m_path = null;
		private Dictionary m_extraInfo = null;

		/**
		 * A null url becomes the empty string, so protocol(), itemName() and extension() then
		 * return "" instead of throwing.
		 */
		public FSIDirectoryItem(String url) {
			m_path = url;
			if (m_path == null) {
				m_path = "";
			}
		}

		public void setExtraInfo(Dictionary extra) {
			m_extraInfo = extra;
		}

		public Dictionary extraInfo() {
			return m_extraInfo;
		}

		/**
		 * Clears only the path; any extra info stays attached.
		 */
		public void reset() {
			m_path = "";
		}

		public String path() {
			return m_path;
		}

		public void setPath(String url) {
			m_path = url == null ? "" : url;
		}

		/**
		 * Passes the raw path, scheme included, to File.length. Under java.io.File a missing file
		 * gives 0, and -1 appears only when an exception is caught.
		 */
		public long fileSize() {
			long ret = -1;
			try {
				File f = new File(m_path);
				ret = f.length();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		public String protocol() {
			int idx = m_path.indexOf("://");
			if (idx < 0) {
				return "";
			} else {
				return m_path.substring(0, idx);
			}
		}

		public String pathWithoutProtocol() {
			String strRet = null;
			if (m_path == null) {
				strRet = "";
			} else {
				int idx = m_path.indexOf("://");
				if (idx < 0) {
					strRet = m_path;
				} else {
					strRet = m_path.substring(idx + "://".length());
				}
			}

			return strRet;
		}

		/**
		 * Strips every trailing slash, then returns the last segment. For example,
		 * "/music/album//" becomes "/music/album" and gives "album". A path with no slash at all,
		 * such as "song.mp3", gives "" and not the whole string.
		 */
		public String itemName() {
			String tmp = m_path;
			while (true) {
				if (tmp.endsWith("/")) {
					tmp = tmp.substring(0, tmp.length() - 1);
				} else {
					break;
				}
			}
			int idx = tmp.lastIndexOf("/");
			if (idx >= 0) {
				return tmp.substring(idx + 1);
			} else {
				return "";
			}
		}

		/**
		 * The test is idx > 0, so a name that starts with a dot, such as ".hidden", stays whole,
		 * while "a.b.mkv" gives "a.b".
		 */
		public String itemNameWithoutExtension() {
			String sz = itemName();
			int idx = sz.lastIndexOf(".");
			if (idx > 0) {
				sz = sz.substring(0, idx);
			}
			return sz;
		}

		/**
		 * Returns the text after the last dot of the item name, never null. ".hidden" gives
		 * "hidden" here, unlike in itemNameWithoutExtension, and a name with no dot gives "".
		 */
		public String extension() {
			String sz = itemName();
			int idx = sz.lastIndexOf(".");
			if (idx < 0) {
				return "";
			} else {
				return sz.substring(idx + 1);
			}
		}

		/**
		 * Cuts at the last occurrence of "/" plus the item name, so "/a/b/c/" gives "/a/b" and
		 * drops the trailing slash along with the name. When itemName is empty, the search string
		 * is just "/".
		 */
		public String parentPath() {
			try {
				String lastSegment = String.format("/%s", itemName());
				int idx = m_path.lastIndexOf(lastSegment);
				if (idx >= 0)
					return m_path.substring(0, idx);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		public String baseURL() {
			try {
				int idx = m_path.indexOf("://");
				if (idx >= 0) {
					idx += 3;
				} else {
					idx = 0;
				}
				String s1 = m_path.substring(idx).trim();
				idx = s1.indexOf("/");
				if (idx >= 0) {
					return s1.substring(0, idx);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * The path is passed on as-is, scheme included; among the file operations of this class,
		 * only copyToPath strips the protocol before touching the disk.
		 */
		public boolean isFile() {
			boolean bRet = false;
			try {
				File f = new File(m_path);
				bRet = f.isFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}

		public boolean isDirectory() {
			boolean bRet = false;
			try {
				File f = new File(m_path);
				bRet = f.isDirectory();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}

		public boolean isHidden() {
			boolean bRet = false;
			try {
				File f = new File(m_path);
				bRet = f.isHidden();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}

		/**
		 * When this item is a directory on disk, it lists only the direct children and reports
		 * whether any child file has an extension in the table for the requested type;
		 * subdirectories are not entered. The item's extra info is copied onto the directory
		 * before fetch. The scan stops at the first match, and a failed fetch gives false.
		 */
		private boolean isContainedMediaType(int type) {
			boolean retValue = false;
			if (this.isDirectory()) {
				FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(m_path);
				if (this.extraInfo() != null) {
					dir.setExtraInfo(this.extraInfo());
				}
				if (dir != null && dir.fetch()) {
					FSIDirectoryItem[] items = dir.items();
					for (int i = 0; i < items.length; i++) {
						FSIDirectoryItem item = items[i];
						if (item.isFile()) {
							String extName = item.extension();
							if (extName != null) {
								// Each test pairs a table lookup with the requested type, so an
								// extension that belongs to another media table does not end the
								// scan.
								if (GetVideoTypeDesc(extName) != null && type == MEDIA_VIDEO_T) {
									retValue = true;
									break;
								}
								if (GetAudioTypeDesc(extName) != null && type == MEDIA_AUDIO_T) {
									retValue = true;
									break;
								}

								if (GetPictureTypeDesc(extName) != null && type == MEDIA_PICTURE_T) {
									retValue = true;
									break;
								}
								if (GetSubtitleTypeDesc(extName) != null && type == MEDIA_SUBTITLE_T) {
									retValue = true;
									break;
								}
							}
						}
					}
				}
			}
			return retValue;
		}

		/* does the directory item directly contain one or more video files? */
		public boolean isContainedVideo() {
			return isContainedMediaType(MEDIA_VIDEO_T);
		}

		/* does the directory item directly contain one or more audio files? */
		public boolean isContainedAudio() {
			return isContainedMediaType(MEDIA_AUDIO_T);
		}

		/* does the directory item directly contain one or more picture files? */
		public boolean isContainedPicture() {
			return isContainedMediaType(MEDIA_PICTURE_T);
		}

		/* does the directory item directly contain one or more subtitle files? */
		public boolean isContainedSubtitle() {
			return isContainedMediaType(MEDIA_SUBTITLE_T);
		}

		/**
		 * Works on the whole path, not just the item name, and changes the stored path. So
		 * "/a.b/c" becomes "/a", because the last dot lies in a directory name.
		 */
		public void removeExtension() {
			int idx = m_path.lastIndexOf(".");
			if (idx >= 0) {
				m_path = m_path.substring(0, idx);
			}
		}

		// is existed the file item ?
		public boolean isExisted() {
			boolean bRet = false;
			try {
				File f = new File(m_path);
				bRet = f.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}

		/**
		 * The flag is ignored; the answer is the same as isExisted().
		 */
		public boolean isExisted(boolean bReset) {
			return isExisted();
		}

		// remove the file item ?
		public boolean remove() {
			// Reports false without touching the file system.
			return false;
		}

		// is the file item detected as video?
		public boolean isVideo() {
			// Matches only the extension text against the video table, so the file does not need
			// to exist; the audio, picture, subtitle and lyrics tests below work the same way with
			// their own tables.
			boolean retValue = false;
			String extName = extension();
			if (extName != null) {
				if (GetVideoTypeDesc(extName) != null) {
					retValue = true;
				}
			}
			return retValue;
		}

		// is the file item detected as audio?
		public boolean isAudio() {
			boolean retValue = false;
			String extName = extension();
			if (extName != null) {
				if (GetAudioTypeDesc(extName) != null) {
					retValue = true;
				}
			}
			return retValue;
		}

		// is the file item detected as picture?
		public boolean isPicture() {
			boolean retValue = false;
			String extName = extension();
			if (extName != null) {
				if (GetPictureTypeDesc(extName) != null) {
					retValue = true;
				}
			}
			return retValue;
		}

		// is the file item detected as subtitle?
		public boolean isSubtitle() {
			boolean retValue = false;
			String extName = extension();
			if (extName != null) {
				if (GetSubtitleTypeDesc(extName) != null) {
					retValue = true;
				}
			}
			return retValue;
		}

		// is the file item detected as lyrics (used to show singer's lyrics)?
		public boolean isLyrics() {
			boolean retValue = false;
			String extName = extension();
			if (extName != null) {
				if (GetLyricsTypeDesc(extName) != null) {
					retValue = true;
				}
			}
			return retValue;
		}

		/**
		 * Compares the item's extension with extName, given without the dot and ignoring case; for
		 * example, "/v/Movie.MKV" matches "mkv". A null extName gives false.
		 */
		public boolean isType(String extName) {
			boolean retValue = false;
			if (extName != null) {
				String szItemExt = extension();
				if (szItemExt != null) {
					if (szItemExt.compareToIgnoreCase(extName) == 0) {
						retValue = true;
					}
				}
			}
			return retValue;
		}

		public boolean isInternetStream(boolean b) {
			if (m_path == null) {
				b = false;
			} else if (isURL() == false) {
				b = false;
			} else {
				String scheme = protocol();
				// network file protocols keep the caller's flag as the answer
				if (!((0 == scheme.compareToIgnoreCase("ftp")) || (0 == scheme.compareToIgnoreCase("ftps"))
						|| (0 == scheme.compareToIgnoreCase("dav")) || (0 == scheme.compareToIgnoreCase("davs"))
						|| (0 == scheme.compareToIgnoreCase("smb")))) {
					// All comparisons ignore case, so "HTTP" or "Rtsp" also count as streams.
					if ((0 == scheme.compareToIgnoreCase("http"))
							|| (0 == scheme.compareToIgnoreCase("https")) || (0 == scheme.compareToIgnoreCase("tcp"))
							|| (0 == scheme.compareToIgnoreCase("udp")) || (0 == scheme.compareToIgnoreCase("rtp"))
							|| (0 == scheme.compareToIgnoreCase("sdp")) || (0 == scheme.compareToIgnoreCase("mms"))
							|| (0 == scheme.compareToIgnoreCase("mmst")) || (0 == scheme.compareToIgnoreCase("mmsh"))
							|| (0 == scheme.compareToIgnoreCase("rtsp")) || (0 == scheme.compareToIgnoreCase("rtmp"))
							|| (0 == scheme.compareToIgnoreCase("rtmpt")) || (0 == scheme.compareToIgnoreCase("rtmpe"))
							|| (0 == scheme.compareToIgnoreCase("rtmpte")) || (0 == scheme.compareToIgnoreCase("rtmps"))) {
						b = true;
					} else {
						b = false;
					}
				}
			}
			return b;
		}

		// is the item directory a URL?
		public boolean isURL() {
			boolean retValue = false;
			if (m_path != null) {
				int idx = m_path.indexOf("://");
				if (idx >= 0) {
					retValue = true;
				}
			}
			return retValue;
		}

		/**
		 * protocol() never returns null, so a path with no scheme matches only when proto is "",
		 * through the case-insensitive compare; a null proto gives false.
		 */
		public boolean isProtocol(String proto) {
			boolean bRet = false;
			if (proto != null) {
				String path_proto = protocol();
				if (path_proto != null) {
					if (path_proto.compareToIgnoreCase(proto) == 0) {
						bRet = true;
					}
				} else if (proto.length() == 0) {
					bRet = true;
				}
			}
			return bRet;
		}

		/**
		 * Returns null when no extra info is set or the key is absent.
		 */
		public Object queryProperty(String key) {
			Object obj = null;
			Dictionary extraInfo = extraInfo();
			if (extraInfo != null) {
				obj = extraInfo.get(key);
			}
			return obj;
		}

		/**
		 * When shouldTruncate is set, an existing destination is deleted first; the copy itself is
		 * done by commons-io FileUtils.copyFile. A missing source raises an IOException that names
		 * both paths.
		 */
		private static void copyFile(File oldLocation, File newLocation, boolean shouldTruncate) throws IOException {
			if (oldLocation.exists()) {
				if (shouldTruncate && newLocation.exists()) {
					newLocation.delete();
				}
				FileUtils.copyFile(oldLocation, newLocation);
			} else {
				throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to "
						+ newLocation.getPath());
			}
		}

		public boolean copyToPath(String dest) {
			boolean bRet = true;
			String pathWithoutProtocol = pathWithoutProtocol();
			try {
				File src = new File(pathWithoutProtocol);
				File d = new File(dest);
				copyFile(src, d, true);
			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}

		/**
		 * Prefers a String stored under "title" in the extra info. Otherwise, a path that is a
		 * file on disk loses its extension, and anything else, such as a directory or a missing
		 * path, keeps its full item name. For example, an existing "/m/Song.mp3" with no extra
		 * info gives "Song".
		 */
		public String title() {
			String title = null;
			Dictionary extraInfo = extraInfo();
			if (extraInfo != null) {
				Object val = extraInfo.get("title");
				if (val instanceof String) {
					title = (String) val;
				}
				if (title == null) {
					if (isFile()) {
						title = itemNameWithoutExtension();
					} else {
						title = itemName();
					}
				}
			}

			if (title == null) {
				if (isFile()) {
					title = itemNameWithoutExtension();
				} else {
					title = itemName();
				}
			}
			return title;
		}

		/**
		 * Under java.io.File the value is in milliseconds since the epoch, and 0 means the file is
		 * missing or could not be read.
		 */
		public long lastModifiedDate() {
			long ret = 0;
			try {
				File f = new File(m_path);
				ret = f.lastModified();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * The base item is never reported as inside an ISO, and createDirectory below gives no
		 * directory.
		 */
		public boolean isInISO() {
			return false;
		}

		public FSIDirectory createDirectory() {
			return null;
		}

	};

	/**
	 * Base type for the directory readers that directoryWithUrl creates, such as HDDDirectory or
	 * PlaylistDirectory. In this class fetch fails and items is null, so callers check fetch
	 * before they read items.
	 */
	public static class FSIDirectory {
		private Dictionary extraInfo = null;

		/**
		 * The url is not stored here, and directoryUrl() in this class returns null.
		 */
		public FSIDirectory(String url) {
		}

		/**
		 * A playlist file is recognised only if it exists on disk, checked in the order pls, txt,
		 * m3u8; after that comes the exact UPnP root. Otherwise it returns null and leaves the
		 * choice to directoryWithUrl. Objects made here do not receive the caller's extra info.
		 */
		protected static FSIDirectory tryParseUrl(final String url) {
			FSIDirectoryItem currDirItem = new FSIDirectoryItem(url);
			if (currDirItem.extension().compareToIgnoreCase(SMEDIA_PLAYLIST_FILE_EXT) == 0
					&& currDirItem.isExisted() == true) {
				FSIDirectory dir = new PlaylistDirectory(url);
				return dir;
			} else if (currDirItem.extension().compareToIgnoreCase(SMEDIA_TEXTPLAYLIST_FILE_EXT) == 0
					&& currDirItem.isExisted() == true) {
				FSIDirectory dir = new TextPlaylistDirectory(url);
				return dir;
			} else if (currDirItem.extension().compareToIgnoreCase(SMEDIA_M3U8_FILE_EXT) == 0
					&& currDirItem.isExisted() == true) {
				FSIDirectory dir = new M3U8Directory(url);
				return dir;
			} else if (url.compareToIgnoreCase(SMEDIA_UPNP_ROOT) == 0) {
				FSIDirectory dir = new UPnPDirectory(url);
				return dir;
			}
			return null;
		}

		public static FSIDirectory directoryWithUrl(String url) {
			return directoryWithUrl(url, null);
		}

		/**
		 * After tryParseUrl, the m3u8, pls, txt and iso extensions decide even when the file is
		 * missing. Next, an existing path that is not a directory gives null with a warning. Then
		 * the URL schemes file, upnp and smb are handled, and any other scheme gives null. A plain
		 * path that is missing or is a directory becomes an HDDDirectory.
		 */
		public static FSIDirectory directoryWithUrl(final String url, Dictionary extraInfo) {
			FSIDirectory dir = null;
			FSIDirectory tmpDir = tryParseUrl(url);
			if (tmpDir != null) {
				dir = tmpDir;
			} else {
				FSIDirectoryItem currDirItem = new FSIDirectoryItem(url);
				if (currDirItem.isType(SMEDIA_M3U8_FILE_EXT) == true) {
					dir = new M3U8Directory(url);
					dir.setExtraInfo(extraInfo);
				} else if (currDirItem.isType(SMEDIA_PLAYLIST_FILE_EXT) == true) {
					dir = new PlaylistDirectory(url);
					dir.setExtraInfo(extraInfo);
				} else if (currDirItem.isType(SMEDIA_TEXTPLAYLIST_FILE_EXT) == true) {
					dir = new TextPlaylistDirectory(url);
					dir.setExtraInfo(extraInfo);
				} else if (currDirItem.isType("iso") == true) {
					// ISODirectory receives the extra info through its constructor instead of
					// through setExtraInfo.
					dir = new ISODirectory(url, extraInfo);
				} else if (currDirItem.isExisted() == true && currDirItem.isDirectory() == false) {
					// An existing regular file with no recognised extension cannot be listed, so
					// dir stays null.
					Log.w("'%s' is not a directory!", url);
				} else if (currDirItem.isURL() == true) {
					String protocol = currDirItem.protocol().toLowerCase();
					if (protocol.equals("file") == true) {
						dir = new HDDDirectory(url);
						dir.setExtraInfo(extraInfo);
					} else if (protocol.equals("upnp") == true) {
						dir = new UPnPDirectory(url);
						dir.setExtraInfo(extraInfo);
					} else if (protocol.equals("smb") == true) {
						dir = new SMBDirectory(url);
						dir.setExtraInfo(extraInfo);
					}
				} else {
					// This path is neither a URL nor an existing file, so it is read as a local
					// disk directory that does not have to exist yet.
					dir = new HDDDirectory(url);
					dir.setExtraInfo(extraInfo);
				}
			}
			return dir;
		}

		public void setExtraInfo(Dictionary extra) {
			extraInfo = extra;
		}

		public Dictionary extraInfo() {
			return extraInfo;
		}

		public FSIDirectoryItem[] items() {
			return null;
		}

		/**
		 * The base version always fails, so fetchAllSubItems on a plain FSIDirectory returns an
		 * empty array.
		 */
		public boolean fetch() {
			return false;
		}

		public boolean isFetching() {
			return false;
		}

		public void cancelFetch() {
		}

		public double fetchProgress() {
			return 0;
		}

		public boolean make() {
			return false;
		}

		public boolean isExisted() {
			return false;
		}

		public boolean remove() {
			return false;
		}

		/**
		 * Ignores url and never asks for caching.
		 */
		public int cacheType(final String url) {
			return DIR_CACHE_NEVER;
		}

		public void setFlags(int flags) {
		}

		public void setMask(String strMask) {
		}

		public boolean isNeedAuthorization() {
			return false;
		}

		public String title() {
			return null;
		}

		/* fetches recursively and returns all files of this directory and its sub-directories */
		public FSIDirectoryItem[] fetchAllSubItems() {
			// itemArr works as a growing queue: the index loop walks it while the children of each
			// subdirectory are appended, so every level is visited in breadth-first order. If the
			// root fetch fails, the result is an empty array, never null.
			ArrayList<FSIDirectoryItem> itemArr = new ArrayList<FSIDirectoryItem>();
			FSIDirectoryItem[] retArr = null;
			if (this.fetch() == false) {
				retArr = new FSIDirectoryItem[0];
			} else {
				for (FSIDirectoryItem di : this.items()) {
					itemArr.add(di);
				}

				// size() is read again on every pass so that appended children are processed too;
				// an enhanced for loop over a list that grows would throw
				// ConcurrentModificationException.
				for (int idx = 0; idx < itemArr.size(); ++idx) {
					FSIDirectoryItem item = itemArr.get(idx);
					if (item.isDirectory()) {
						FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(item.path());
						if (dir == null) {
							Log.w("can't create directory by url : %@", item.path());
						}
						dir.setExtraInfo(item.extraInfo());
						if (dir.fetch()) {
							for (FSIDirectoryItem ii : dir.items()) {
								// Children take the extra info of the directory they were listed
								// from, which was copied from their parent item just above.
								ii.setExtraInfo(dir.extraInfo);
								itemArr.add(ii);
							}
						}
					}
				}

				// Each entry is checked on disk again, so only entries that isFile confirms are
				// kept, in the order they were found; directories are dropped from the result.
				ArrayList<FSIDirectoryItem> tmp = new ArrayList<FSIDirectoryItem>();
				for (FSIDirectoryItem i : itemArr) {
					if (i.isFile()) {
						tmp.add(i);
					}
				}
				retArr = new FSIDirectoryItem[tmp.size()];
				for (int i = 0; i < tmp.size(); ++i) {
					retArr[i] = tmp.get(i);
				}
			}
			return retArr;
		}

		/* The directory is Bluray format ? */
		public boolean isBluray() {
			return false;
		}

		/* The directory is image format ? */
		public boolean isImage() {
			return false;
		}

		/**
		 * The base version returns null, which createDirectoryItem turns into an empty path.
		 */
		public String directoryUrl() {
			return null;
		}

		public Object queryProperty(String key) {
			Object obj = null;
			Dictionary extraInfo = extraInfo();
			if (extraInfo != null) {
				obj = extraInfo.get(key);
			}
			return obj;
		}

		/* create the FSIDirectoryItem object with self. */
		public FSIDirectoryItem createDirectoryItem() {
			// The new item holds the same dictionary object as this directory, not a copy.
			FSIDirectoryItem fsi = new FSIDirectoryItem(directoryUrl());
			Dictionary extrainfo = this.extraInfo();
			if (extrainfo != null) {
				fsi.setExtraInfo(extrainfo);
			}
			return fsi;
		}
	};

	/**
	 * Scans the rows in order and returns the desc of the first row whose ext equals theExtName
	 * ignoring case, or null if none does; for example, "MKV" finds the mkv row. The asserts run
	 * only with -ea, and without them a null theExtName fails inside compareToIgnoreCase.
	 */
	private static String __get_type_desc_by_table(String theExtName, ArrayList<Map<String, String>> tbl) {
		assert (theExtName != null);
		assert (tbl != null);
		String retObj = null;
		for (int i = 0; i < tbl.size(); i++) {
			Map<String, String> dict = tbl.get(i);
			String szExtName = dict.get("ext");
			assert (szExtName != null);
			if (szExtName.compareToIgnoreCase(theExtName) == 0) {
				retObj = dict.get("desc");
				break;
			}
		}
		return retObj;
	}

	/**
	 * GetVideoTypeDesc fills this list on its first call; each row is a map with an "ext" key and
	 * a "desc" key.
	 */
	private static final ArrayList<Map<String, String>> videoTypeTable = new ArrayList<Map<String, String>>();

	/**
	 * Fills the table on the first call, then looks up the extension. A null result, for an
	 * unknown extension, is what isVideo and isContainedMediaType read as not video.
	 */
	public static String GetVideoTypeDesc(String theExtName) {
		assert (theExtName != null);
		if (videoTypeTable.isEmpty()) {
			// Each row is an anonymous HashMap subclass whose instance initializer puts both keys.
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "3gp");
					put("desc", "3GP");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "3g2");
					put("desc", "3GP2");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "asf");
					put("desc", "Advanced Systems Format");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "wmv");
					put("desc", "Microsoft Windows Media Video format");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "avi");
					put("desc", "Audio Video Interleaved");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "divx");
					put("desc", "DivX Media Format");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "evo");
					put("desc", "Enhanced Video Object");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "f4v");
					put("desc", "Flash Video");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "flv");
					put("desc", "Flash Video");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mkv");
					put("desc", "Matroska");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mk3d");
					put("desc", "Matroska");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mks");
					put("desc", "Matroska");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mcf");
					put("desc", "Multimedia Container Format");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mp4");
					put("desc", "MPEG-4 Part 14");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mpg");
					put("desc", "MPEG Video File");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mpeg");
					put("desc", "MPEG Video File");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "m2p");
					put("desc", "MPEG program stream");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ps");
					put("desc", "MPEG program stream");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ts");
					put("desc", "MPEG transport stream");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "m2ts");
					put("desc", "BDAV MPEG-2 transport stream");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mxf");
					put("desc", "Material Exchange Format");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mov");
					put("desc", "QuickTime");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "qt");
					put("desc", "QuickTime");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "rmvb");
					put("desc", "RealMedia Variable Bitrate");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "rm");
					put("desc", "RealMedia Variable Bitrate");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "webm");
					put("desc", "WebM");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "vob");
					put("desc", "Video Object");
				}
			});
			videoTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "m4v");
					put("desc", "M4V");
				}
			});
		}
		return __get_type_desc_by_table(theExtName, videoTypeTable);
	}

	/**
	 * GetAudioTypeDesc fills this list on its first call; it holds the same ext/desc rows as the
	 * video table.
	 */
	private static final ArrayList<Map<String, String>> audioTypeTable = new ArrayList<Map<String, String>>();

	/**
	 * Audio lookup works like the video lookup. The audio extensions mka and m4a sit only in this
	 * table, so isVideo is false for them.
	 */
	public static String GetAudioTypeDesc(String theExtName) {
		assert (theExtName != null);
		if (audioTypeTable.isEmpty()) {
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "wma");
					put("desc", "Microsoft Windows Media Audio format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mka");
					put("desc", "Matroska");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ogg");
					put("desc", "OGG");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "oga");
					put("desc", "OGA");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "opus");
					put("desc", "OPUS");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ra");
					put("desc", "RealAudio Format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "tta");
					put("desc", "The True Audio");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "vox");
					put("desc", "VOX");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "wav");
					put("desc", "Waveform Audio File Format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "act");
					put("desc", "ACT");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "aiff");
					put("desc", "Audio Interchange File Format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "aac");
					put("desc", "Advanced Audio Coding");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "amr");
					put("desc", "Adaptive Multi-Rate");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ape");
					put("desc", "Monkey's Audio");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "au");
					put("desc", "Au File Format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "awb");
					put("desc", "Adaptive Multi-Rate Wideband");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "dct");
					put("desc", "DCT");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "dss");
					put("desc", "Digital Speech Standard");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "flac");
					put("desc", "Free Lossless Audio Codec");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "m4a");
					put("desc", "MPEG-4 Part 14 Audio Format");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "m4p");
					put("desc", "AAC with Digital Rights Management");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mp3");
					put("desc", "MPEG Layer III Audio");
				}
			});
			audioTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "mpc");
					put("desc", "MPC");
				}
			});
		}
		return __get_type_desc_by_table(theExtName, audioTypeTable);
	}

	/**
	 * GetSubtitleTypeDesc fills this list on its first call; ssa and ass share one description.
	 */
	private static final ArrayList<Map<String, String>> subtitleTypeTable = new ArrayList<Map<String, String>>();

	/**
	 * Subtitle lookup; a null result means the extension is not a subtitle, which isSubtitle and
	 * isContainedSubtitle rely on.
	 */
	public static String GetSubtitleTypeDesc(String theExtName) {
		assert (theExtName != null);
		if (subtitleTypeTable.isEmpty()) {
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "srt");
					put("desc", "SubRip");
				}
			});
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ssa");
					put("desc", "SubStation Alpha");
				}
			});
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ass");
					put("desc", "SubStation Alpha");
				}
			});
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "sub");
					put("desc", "SubViewer");
				}
			});
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "smi");
					put("desc", "SMI");
				}
			});
			subtitleTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "sbv");
					put("desc", "YouTube Captions");
				}
			});
		}
		return __get_type_desc_by_table(theExtName, subtitleTypeTable);
	}

	/**
	 * GetPictureTypeDesc fills this list on its first call; pdf and eps are listed here too, so
	 * isPicture is true for them.
	 */
	private static final ArrayList<Map<String, String>> pictureTypeTable = new ArrayList<Map<String, String>>();

	/**
	 * Picture lookup, used by isPicture and by isContainedMediaType.
	 */
	public static String GetPictureTypeDesc(String theExtName) {
		assert (theExtName != null);
		if (pictureTypeTable.isEmpty()) {
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "png");
					put("desc", "Portable Network Graphics");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "jpg");
					put("desc", "Joint Photographic Experts Group");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "jpeg");
					put("desc", "Joint Photographic Experts Group");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "bmp");
					put("desc", "BMP File Format");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "exif");
					put("desc", "Exchangeable image file format");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "tiff");
					put("desc", "Tagged Image File Format");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "rif");
					put("desc", "Raw Image Formats");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "gif");
					put("desc", "Graphics Interchange Format");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "ppm");
					put("desc", "Portable Pixmap");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "pgm");
					put("desc", "Portable Graymap");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "pbm");
					put("desc", "Portable Bitmap");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "pnm");
					put("desc", "Portable aNy Map");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "pdf");
					put("desc", "Portable Document Format");
				}
			});
			pictureTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "eps");
					put("desc", "Encapsulated PostScript");
				}
			});
		}
		return __get_type_desc_by_table(theExtName, pictureTypeTable);
	}

	/**
	 * GetLyricsTypeDesc fills this list on its first call with two rows.
	 */
	private static final ArrayList<Map<String, String>> lyricsTypeTable = new ArrayList<Map<String, String>>();

	/**
	 * Only isLyrics consults this table; isContainedMediaType has no lyrics selector.
	 */
	public static String GetLyricsTypeDesc(String theExtName) {
		assert (theExtName != null);
		if (lyricsTypeTable.isEmpty()) {
			lyricsTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "lrc");
					put("desc", "Lyrics file format");
				}
			});
			lyricsTypeTable.add(new HashMap<String, String>() {
				{
					put("ext", "cdg");
					put("desc", "Compact Disc Plus Graphics Image");
				}
			});
		}
		return __get_type_desc_by_table(theExtName, lyricsTypeTable);
	}
};
