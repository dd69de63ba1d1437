package com.mivania.smedia;

/**
 * Wraps a native handle; m_hdl == 0 means nothing is open.
 */
public class MediaInfoExtractor {
	
	public MediaInfoExtractor() {
		m_hdl = 0;
	}
	
	/**
	 * Each call closes any open handle and creates a new native handle. On open failure the handle
	 * is destroyed and zeroed, so a false result leaves the object closed.
	 */
	public boolean open(String url) {
		close();
		m_hdl = create(this);
		if( m_hdl != 0 ) {
			if( !open(m_hdl, url) ) {
				destory(m_hdl);
				m_hdl = 0;
			}
			else {
				return true;
			}
		}
		return false;
	}

	public boolean openUrl(String url, String user, String pass) {
		close();
		m_hdl = create(this);
		if( m_hdl != 0 ) {
			if( !openUrl(m_hdl, url, user, pass) ) {
				destory(m_hdl);
				m_hdl = 0;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	public boolean isOpen() {
		return m_hdl != 0;
	}
	
	/**
	 * The handle is closed, then destroyed; the field is zeroed so later getters return 0.
	 */
	public void close() {
		if( isOpen() ) {
			close(m_hdl);
			destory(m_hdl);
			m_hdl = 0;
		}
	}
	
	public long getDuration() {
		return isOpen() ? get_duration(m_hdl) : 0;
	}
	
	public long getFileSize() {
		return isOpen() ? get_filesize(m_hdl) : 0;
	}
	
	// native methods
	native long create(MediaInfoExtractor obj);
	native boolean open(long hdl, String url);
	native boolean openUrl(long hdl, String url, String user, String password);
	native void close(long hdl);
	native long get_duration(long hdl);
	native long get_filesize(long hdl);
	native void destory(long hdl);
	
	long m_hdl = 0;
}
