package com.mivania.smedia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Process-wide state of the library (context, working directory) and the small helpers shared by
 * smedia and the app. setContext and setWorkingDirectory are called through sMedia before Init.
 */
public class Common {

    private static Common m_instance = null;

    private Context m_context = null;
    private String m_workingDirectory = null;

    private Common() {}

    public static Common getInstance() {
        // Created on the first call and kept for the whole process.
        if (m_instance == null) m_instance = new Common();
        return m_instance;
    }

    public void setContext(Context ctx) { m_context = ctx; }

    public Context getContext() { return m_context; }

    public void setWorkingDirectory(String path) { m_workingDirectory = path; }

    public String workingDirectory() { return m_workingDirectory; }

    /**
     * The app's cache folder, created when missing; null while no context is set.
     */
    public String cachedDir() {
        // Null until setContext has been called.
        if (m_context == null) return null;
        File dir = m_context.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The broadcast action of the app's notifications, "<package>.TAG" as mediaclassicbase builds
     * it, so both libraries post to the same receivers.
     */
    public String getNotifyTag() {
        // Without a context this is just ".TAG".
        return (m_context == null ? "" : m_context.getPackageName()) + ".TAG";
    }

    public static class Str {
        public static class Range {
            public int location;
            public int length;

            public Range(int location, int length) {
                this.location = location;
                this.length = length;
            }
        }

        /**
         * The first occurrence of sub in str; location is -1 (and length 0) when it is absent.
         */
        public static Range rangeOfString(String str, String sub) {
            int location = str.indexOf(sub);
            // indexOf gives 0 for an empty sub, so an empty sub yields location 0 and length 0.
            return new Range(location, location == -1 ? 0 : sub.length());
        }

        /**
         * Drops every trailing '/', e.g. "smb://host/share//" gives "smb://host/share".
         */
        public static String delPathEnd(String path) {
            int end = path.length();
            while (end > 0 && path.charAt(end - 1) == '/') end--;
            return path.substring(0, end);
        }

        /**
         * Ends the path with exactly one '/'.
         */
        public static String fixPathEnd(String path) {
            // "a//" gives "a/"; "" gives "/".
            return delPathEnd(path) + "/";
        }

        public static String SafeStr(String str) {
            return str == null ? "" : str;
        }

        /**
         * Formats a count of seconds as HH:MM:SS, e.g. 3725 gives "01:02:05"; a negative count
         * gets a leading '-'.
         */
        public static String secondsToString(long seconds) {
            String sign = seconds < 0 ? "-" : "";
            long s = Math.abs(seconds);
            return String.format("%s%02d:%02d:%02d", sign, s / 3600, (s / 60) % 60, s % 60);
        }
    }

    public static class FileUtil {
        public static String readStringFromBinary(byte[] data) {
            // Byte sequences that are not valid UTF-8 turn into replacement characters instead of
            // failing.
            return new String(data, Charset.forName("UTF-8"));
        }

        /**
         * The file's text as UTF-8, or null when it is missing or unreadable.
         */
        public static String readStringFromFile(String path) {
            byte[] data = loadDataFromFile(path);
            return data == null ? null : readStringFromBinary(data);
        }

        /**
         * The file's bytes, or null when it is missing or unreadable.
         */
        public static byte[] loadDataFromFile(String path) {
            try {
                return FileUtils.readFileToByteArray(new File(path));
            } catch (Exception e) {
                return null;
            }
        }

        public static boolean saveStringToFile(String path, String str) {
            // Always replaces an existing file.
            return saveDataToFile(path, str.getBytes(Charset.forName("UTF-8")), true);
        }

        /**
         * Writes data to path. An existing file is replaced only when overwrite is true.
         */
        public static boolean saveDataToFile(String path, byte[] data, boolean overwrite) {
            File file = new File(path);
            // Returns false without writing anything when the file exists and overwrite is false.
            if (file.exists() && !overwrite) return false;
            try {
                // commons-io creates missing parent folders.
                FileUtils.writeByteArrayToFile(file, data);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public static boolean isExisted(String path) {
            return new File(path).exists();
        }

        public static boolean isFile(String path) {
            // Of these checks only isFile accepts a null path; new File(null) throws.
            return path != null && new File(path).isFile();
        }

        public static boolean isDirectory(String path) {
            return new File(path).isDirectory();
        }

        public static boolean makedirs(String path) {
            // Also false when the folder already exists.
            return new File(path).mkdirs();
        }

        /**
         * Deletes a file, or a folder with everything in it.
         */
        public static boolean remove(String path) {
            // Never throws; false when nothing could be deleted.
            return FileUtils.deleteQuietly(new File(path));
        }

        /**
         * Moves a file, copying it when a rename is not possible (another file system). Fails when
         * dest exists.
         */
        public static boolean moveFile(String src, String dest) {
            try {
                FileUtils.moveFile(new File(src), new File(dest));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Extracts every entry of the zip file into folder, keeping the entries' relative paths.
         */
        public static boolean unzip(String zipPath, String folder) {
            try {
                ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
                try {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        File out = new File(folder, entry.getName());
                        if (entry.isDirectory()) {
                            out.mkdirs();
                        } else {
                            // Entries may arrive without their folder entries, so parents are
                            // created for each file.
                            out.getParentFile().mkdirs();
                            OutputStream os = new FileOutputStream(out);
                            try {
                                // Reads only up to the end of the current entry.
                                IOUtils.copy(zis, os);
                            } finally {
                                os.close();
                            }
                        }
                    }
                } finally {
                    zis.close();
                }
                // On failure the entries already extracted stay in folder.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class Json {
        /**
         * A JSON object as a Map in the object's key order: objects give Maps, arrays ArrayLists,
         * numbers Integer/Long/Double, booleans Boolean, strings String and null null.
         */
        public static Map<String, Object> toMap(JsonObject object) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), toObject(entry.getValue()));
            }
            return map;
        }

        public static Map<String, Object> jsonToMap(JsonObject object) {
            return toMap(object);
        }

        public static List<Object> toList(JsonArray array) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement element : array) {
                list.add(toObject(element));
            }
            return list;
        }

        private static Object toObject(JsonElement element) {
            // JSON null becomes a null value; the key is kept in the map.
            if (element.isJsonNull()) return null;
            if (element.isJsonObject()) return toMap(element.getAsJsonObject());
            if (element.isJsonArray()) return toList(element.getAsJsonArray());
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) {
                String s = primitive.getAsString();
                // "2.0" and "1e3" become Double. "3" becomes Integer. "5000000000" becomes Long,
                // since it does not fit an int.
                if (s.contains(".") || s.contains("e") || s.contains("E")) return primitive.getAsDouble();
                long l = primitive.getAsLong();
                // True only when the value lies in the int range.
                if (l == (int) l) return (int) l;
                return l;
            }
            return primitive.getAsString();
        }

        /**
         * null when the map cannot be written as JSON.
         */
        public static String mapToJsonString(Map map) {
            try {
                return new Gson().toJson(map);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * null when the list cannot be written as JSON.
         */
        public static String arrayToJsonString(List list) {
            try {
                return new Gson().toJson(list);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class Image {
        private static final int THUMBNAIL_SIZE = 32;

        /**
         * The picture file scaled to width x height; null when it can't be read. Big pictures are
         * subsampled while decoding, never below the asked size.
         */
        public static Bitmap zoomBitmapEx(String path, int width, int height) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Bounds-only decoding reads the size without allocating pixels.
            BitmapFactory.decodeFile(path, opts);
            // An unreadable or undecodable file leaves the size unset.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

            int sample = 1;
            // Powers of two only. A 4000x3000 picture asked at 500x500 stops at sample 4, because
            // 3000 / 8 < 500. It decodes at 1000x750 and is scaled to 500x500.
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // Fresh options, so this decode produces pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
            if (bmp == null) return null;
            // The aspect ratio is not kept.
            return zoomBitmap(bmp, width, height);
        }

        /**
         * bitmap scaled to width x height; null when it can't be scaled.
         */
        public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
            try {
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Downloads and decodes a picture; null on any failure.
         */
        public static Bitmap getBitmapFromURL(String url) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                try {
                    // Data that is not a picture gives null as well.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public static Bitmap getBitmapFromLocalPath(String path) {
            return BitmapFactory.decodeFile(path);
        }

        /**
         * Writes bmp as PNG.
         */
        public static boolean saveBitmapToLocalPath(Bitmap bmp, String path) {
            try {
                OutputStream out = new FileOutputStream(path);
                try {
                    // PNG is lossless; the quality value has no effect on it.
                    return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * The pixels as R,G,B,A bytes, row after row (width * height * 4 bytes).
         */
        public static byte[] bitmap2RGBABytes(Bitmap bmp) {
            // Only a bitmap in another config is copied, and the copy can fail with null.
            Bitmap rgba = (bmp.getConfig() == Bitmap.Config.ARGB_8888) ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
            if (rgba == null) return null;
            ByteBuffer buffer = ByteBuffer.allocate(rgba.getRowBytes() * rgba.getHeight());
            rgba.copyPixelsToBuffer(buffer);
            return buffer.array();
        }

        /**
         * A small THUMBNAIL_SIZE x THUMBNAIL_SIZE picture of the drawable; left blank when the
         * resource can't be drawn, so it is never null.
         */
        public static Bitmap createImageThumbnailFromResources(int resId) {
            // Created before drawing, so a failed draw still returns this blank bitmap.
            Bitmap thumbnail = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
            try {
                // Needs setContext; without it the exception is caught and the bitmap stays blank.
                Drawable drawable = getInstance().getContext().getResources().getDrawable(resId);
                drawable.setBounds(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                drawable.draw(new Canvas(thumbnail));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return thumbnail;
        }
    }

    public static class Memory {
        public static final long GB = 1024L * 1024L * 1024L;

        /**
         * The device's RAM in bytes, read from MemTotal in /proc/meminfo; 0 when unknown.
         */
        public static long getTotalMemory() {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("MemTotal:")) {
                            String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                            // /proc/meminfo counts in kB: "MemTotal: 3882456 kB" gives 3882456 *
                            // 1024 bytes.
                            return Long.parseLong(kb) * 1024L;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also 0 when no MemTotal line is found.
            return 0;
        }
    }

    public static class Data {
        public static class Size {
            public int m_width;
            public int m_height;

            public Size(int width, int height) {
                m_width = width;
                m_height = height;
            }
        }
    }

    public static class Misc {
        /**
         * The subtitle font that sMedia.Init unpacks from raw/fonts into the working directory.
         */
        public static String getDefaultFontPath() {
            // Depends on setWorkingDirectory having been called.
            return getInstance().workingDirectory() + "/fonts/DejaVuSans.ttf";
        }
    }

    public static class AudioUtil {
        private static final int DEFAULT_FRAMES_PER_BUFFER = 256;
        private static final int DEFAULT_SAMPLE_RATE = 44100;

        public static boolean getSupportedAudioLowLatency() {
            // Needs setContext; without it this throws.
            return getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        }

        /**
         * The output's native buffer size in frames, or 256 when the device doesn't tell.
         */
        public static int getPreferredFramesPerBuffer() {
            return audioProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, DEFAULT_FRAMES_PER_BUFFER);
        }

        /**
         * The output's native sample rate in Hz, or 44100 when the device doesn't tell.
         */
        public static int getPreferredSampleRate() {
            return audioProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        }

        private static int audioProperty(String key, int defaultValue) {
            AudioManager am = (AudioManager) getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
            // Null when the device doesn't report the property.
            String value = am.getProperty(key);
            try {
                return value == null ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // A value that is not a number also falls back to the default.
                return defaultValue;
            }
        }
    }

    public static class Resources {
        public static String getText(int resId) {
            return getInstance().getContext().getResources().getString(resId);
        }
    }
}
