/*
 * Process-wide entry point to the native "sMedia" library, which the static block loads as soon as
 * the class is initialized. Callers obtain the single instance with getInstance(), set the Android
 * context and working directory (both stored in the Common singleton), then call Init(). Init()
 * starts the native side, creates the working directory, hands the cache directory to native
 * configuration, extracts a bundled font archive on a background thread when the fonts folder is
 * missing, and starts MediaPlayerService. UnInit() stops the service and then shuts down the
 * native side. The int constants are option codes numbered from 0 within each group.
 */
package com.mivania.smedia;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class sMedia {
	public static final int COLORSPACE_BT_601 = 0;
	public static final int COLORSPACE_BT_709 = 1;
	//
	public static final int RENDER_QUALITY_Default = 0;
	public static final int RENDER_QUALITY_Best = 1;
	public static final int RENDER_QUALITY_Fast = 2;
	//
	public static final int OUT_ASPECT_MODE_RenderAspect = 0;
	public static final int OUT_ASPECT_MODE_VideoAspect = 1;
	public static final int OUT_ASPECT_MODE_CustomAspect = 2;
	//
	public static final int AUDIO_SAMPLE_FORMAT_NONE = 0;
	public static final int AUDIO_SAMPLE_FORMAT_16 = 1;
	public static final int AUDIO_SAMPLE_FORMAT_32 = 2;
	public static final int AUDIO_SAMPLE_FORMAT_32FLOAT = 3;
	//
	public static final int AUDIO_LAYOUT_NONE_T = 0;
	public static final int  AUDIO_LAYOUT_2_0_0_T = 1;
	public static final int  AUDIO_LAYOUT_3_0_0_T = 2;
	public static final int  AUDIO_LAYOUT_2_0_1_SURROUND_T = 3;
	public static final int  AUDIO_LAYOUT_3_0_1_SURROUND_T = 4;
	public static final int  AUDIO_LAYOUT_2_0_2_T = 5;
	public static final int  AUDIO_LAYOUT_3_0_2_T = 6;
	public static final int  AUDIO_LAYOUT_3_2_1_T = 7;
	public static final int  AUDIO_LAYOUT_3_2_2_T = 8;
	public static final int  AUDIO_LAYOUT_2_0_0_LFE_T = 9;
	public static final int  AUDIO_LAYOUT_3_0_0_LFE_T = 10;
	public static final int  AUDIO_LAYOUT_2_0_1_LFE_SURROUND_T = 11;
	public static final int  AUDIO_LAYOUT_3_0_1_LFE_SURROUND_T = 12;
	public static final int  AUDIO_LAYOUT_2_0_2_LFE_T = 13;
	public static final int  AUDIO_LAYOUT_3_0_2_LFE_T = 14;
	public static final int  AUDIO_LAYOUT_3_2_1_LFE_T = 15;
	public static final int  AUDIO_LAYOUT_3_2_2_LFE_T = 16;
	public static final int  AUDIO_LAYOUT_5_0_2_LFE_T = 17;
	//
	public static final int SETTINGS_SUBTITLE_FONT_SMALLEST_T = 0;
	public static final int SETTINGS_SUBTITLE_FONT_SMALL_T = 1; 
	public static final int SETTINGS_SUBTITLE_FONT_MEDIUM_T = 2;
	public static final int SETTINGS_SUBTITLE_FONT_LARGE_T = 3;
	public static final int SETTINGS_SUBTITLE_FONT_LARGEST_T = 4;
	public static final int SETTINGS_ORIENTATION_AUTO_T = 0;
	public static final int SETTINGS_ORIENTATION_LANDSCAPE_T = 1;
	public static final int SETTINGS_ORIENTATION_PORTRAIT_T = 2;
	
	/**
	 * Created lazily by getInstance(); runCommand and finalize go through this field.
	 */
	private static sMedia m_instance = null;
    
    private sMedia() {
    	Log.d("On sMedia debug mode");
    }
    
    @Override
    public void finalize() {
    	// Finalization releases the service and native state through UnInit() if an instance
    	// exists.
    	if (m_instance != null) m_instance.UnInit();
    	
    	try {
    		super.finalize();
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     *  Get the Single Instance of sMedia
     */
    public static sMedia getInstance() {
    	if (m_instance == null) m_instance = new sMedia();
    	return m_instance;
    }
    
    /**
     *  @brief : Initialization before use of sMedia
     *  @return: always true
     */  
    public boolean Init() {
    	// Native setup runs first; Init() reports true whatever initJNI returns.
    	initJNI();
    	
    	// Uses the working directory held by Common, so setWorkingDirectory and setContext must be
    	// called before Init().
    	String workingPath = workingDirectory();
    	if (Common.FileUtil.isExisted(workingPath) == false) Common.FileUtil.makedirs(workingPath);
    	
    	String cached_dir = Common.getInstance().cachedDir();
    	// The native side receives the app cache directory under this section and key as its
    	// temporary path.
    	setJNI_global_string_config("PGS_MEDIA_CONFIG_TEMP", "PGS_MEDIA_CONFIG_TEMP_PATH", cached_dir);
        
        String fontPath = workingPath + "/fonts"; // not '\'
    	// Fonts are unpacked only when the fonts folder does not exist yet, so later starts skip
    	// the work.
    	if (Common.FileUtil.isExisted(fontPath) == false){
    		final String font_path = fontPath;
    		// unpack the bundled font archive in the background
    		Runnable r = new Runnable(){
    			public void run() {
    				try {
	    				// The archive is looked up by name as raw resource "fonts" in the current
	    				// package at runtime.
	    				InputStream ins = getContext().getResources().openRawResource(
	    						getContext().getResources().getIdentifier("fonts",
	    								"raw", getContext().getPackageName()));
	    				byte[] buffer = new byte[ins.available()];
		        		ins.read(buffer);
		        		ins.close();
		
		        		// The bytes are written to a temporary zip because Common.FileUtil.unzip
		        		// takes a file path.
		        		File outputDir = getContext().getCacheDir();
		    			// A new temporary zip is written to the cache directory on every
		    			// extraction and is deleted once unzipped.
		    			File tempFile = File.createTempFile("prefix_", ".zip", outputDir);				    			
		    			FileUtils.writeByteArrayToFile(tempFile, buffer);
		    			
				    	Common.FileUtil.makedirs(font_path);				    	
		        		Common.FileUtil.unzip(tempFile.getPath(), font_path);
		        		tempFile.delete();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
	        	}
	        };
	        
	        // Init() returns without waiting, so the fonts folder may still be empty while
	        // extraction runs.
	        new Thread(r).start();
        }
    	
    	// The playback service starts last, after the directories and native configuration are in
    	// place.
    	getContext().startService(new Intent(getContext(), MediaPlayerService.class));
    	
    	return true;
    }
    
    /**
     *  @brief : UnInitialization After use of sMedia
     */  
    public void UnInit() {
    	// Shutdown runs in reverse order: the service stops before the native side is released.
    	getContext().stopService(new Intent(getContext(), MediaPlayerService.class));
    	uninitJNI();
    }
    
    /**
     *  @brief : set context
     */
    public void setContext(Context ctx) {Common.getInstance().setContext(ctx);}
    /**
     *  @brief : get context
     */
    public Context getContext()  {return Common.getInstance().getContext();}
    
    /**
     *  @brief : set working directory
     */
    public void setWorkingDirectory(String path) {Common.getInstance().setWorkingDirectory(path);}
    /**
     *  @brief : get working directory
     */
    public String workingDirectory() {return Common.getInstance().workingDirectory();}
    
    /**
     *  @brief : run command
     */
    public void runCommand(String cmd, String arg) {m_instance.run(cmd, arg);}
    
    static {
        // Loaded once during class initialization, before any of the native methods below can be
        // called.
        System.loadLibrary("sMedia");
    }
    
    private static native boolean initJNI();
    private static native void uninitJNI();
    private static native void run(String src, String dest);    
    private static native void setJNI_global_string_config(String section, String key, String value);
    private static native void setJNI_global_long_config(String section, String key, long value);
}
