/*
 * Lists the contents of an SMB folder given as a URL by driving a native session through an opaque
 * handle. The constructor splits the URL into a host and the path below it, then opens one
 * SMBSession for that host. fetch connects, logs in with the "user" and "pwd" entries of the
 * directory's extra info, and asks the native side for the folder's SMBItem records. Each record
 * is wrapped in an FSSMBItem that carries the same extra info and opens its own session for
 * copying to a local path. Connecting must come before logging in, and both must come before
 * listing.
 */
package com.mivania.smedia;

import java.util.ArrayList;
import java.util.Dictionary;

class SMBDirectory extends FSInterface.FSIDirectory {

    /**
     * Plain record that the native listing call fills in, one per folder entry; a new instance
     * defaults to a directory of size zero with every timestamp zero.
     */
    public static class SMBItem
    {
        public String path = null;
        public boolean isDirectory = true;
        public long modificationTimestamp = 0;
        public long accessTimestamp = 0;
        public long creationTimestamp = 0;
        public long writeTimestamp = 0;
        public long fileSize = 0;



        public SMBItem()
        {

        }

    }



    /**
     * Directory entry backed by an SMBItem: type tests come from the stored isDirectory flag and
     * the file extension, and copying goes through a session opened for the item's own host.
     */
    public static class FSSMBItem extends FSInterface.FSIDirectoryItem
    {
        public FSSMBItem(SMBItem item)
        {
            super(item.path);

            // Calls the base class's protocol parsing directly, since this class overrides
            // protocol() to always answer "smb"; a path with any other scheme is replaced by an
            // empty one.
            String pro = super.protocol();
            if ( pro == null || pro.compareToIgnoreCase( "smb" ) != 0 )
            {
                assert(false);
                setPath("");
            }


            m_smbItem = item;

            try
            {
                String protocol_u = "://";
                String share_drive_name = null;
                int index = item.path.indexOf( protocol_u );
                if ( index >= 0 )
                    index += protocol_u.length() ;
                else
                    index = 0;


                share_drive_name = item.path.substring( index ).trim() ;


                index = share_drive_name.indexOf("/");

                if ( index >= 0 )
                {
                    m_host = share_drive_name.substring(0, index);
                }
                else
                    m_host = share_drive_name;

                // Finds the host by its first occurrence in the whole path, and the remainder
                // starts right after that occurrence.
                index = item.path.indexOf(m_host);
                index += m_host.length();
                if (index < item.path.length())
                    m_relativePath = item.path.substring( index);
                else
                    m_relativePath = "";



                // Each listed item gets its own native session. If parsing throws, the exception
                // is printed, the session stays null, and fields assigned before the throw keep
                // their values.
                m_smb_session = new SMBSession(m_host);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public long lastModifiedDate()
        {
            // Divides the stored timestamp by 100000000.0 and truncates toward zero, so 2500000000
            // becomes 25.
            return (long)(m_smbItem.modificationTimestamp / 100000000.0);
        }

        @Override
        public Object queryProperty(String name)
        {
            return null;
        }



        @Override
        public long fileSize()           { return isDirectory() ? 0 : m_smbItem.fileSize ;  }

        @Override
        public String protocol()         { return "smb"; }

        @Override
        public boolean isFile()
        {
            return !m_smbItem.isDirectory;
        }


        @Override
        public boolean isDirectory()
        {
            return  m_smbItem.isDirectory;
        }

        @Override
        public boolean isHidden()
        {
            return false;
        }

        @Override
        public boolean isContainedVideo()
        {
            return false;
        }

        @Override
        public boolean isContainedAudio()
        {
            return false;
        }


        @Override
        public boolean isContainedPicture()
        {
            return false;
        }


        @Override
        public boolean isContainedSubtitle()
        {
            return false;
        }

        @Override
        public void removeExtension()
        {

        }

        @Override
        public boolean isExisted()
        {
            return true;
        }

        @Override
        public boolean isExisted(boolean useCache)
        {
            return true;
        }

        @Override
        public boolean remove()
        {
            return false;
        }

        @Override
        public boolean isVideo()
        {
            return (isFile()) && (FSInterface.GetVideoTypeDesc(extension()) != null );
        }

        @Override
        public boolean isAudio()
        {
            return (isFile()) && (FSInterface.GetAudioTypeDesc(extension()) != null );
        }


        @Override
        public boolean isPicture()
        {
            return (isFile()) && (FSInterface.GetPictureTypeDesc(extension()) != null );
        }


        @Override
        public boolean isSubtitle()
        {
            return (isFile()) && (FSInterface.GetSubtitleTypeDesc(extension()) != null );
        }



        @Override
        public boolean isLyrics()
        {
            return (isFile()) && (FSInterface.GetLyricsTypeDesc(extension()) != null );
        }

        @Override
        public boolean isInternetStream(boolean strict)
        {
            // Every file entry counts as a stream; directories never do.
            return isFile();
        }



        @Override
        public boolean isURL()
        {
            return true;
        }


        @Override
        public String itemName()
        {
            return super.itemName();
        }

        @Override
        public String itemNameWithoutExtension()
        {
            return super.itemNameWithoutExtension();
        }



        @Override
        public boolean copyToPath(String path)
        {
            // Passes the full smb path, not m_relativePath, to the native copy; the session
            // returns false when its handle is 0.
            return m_smb_session.copyFileToLocalPath( m_smbItem.path, path );
        }

        public SMBItem m_smbItem;

        String m_host = "";

        String m_relativePath = "";


        SMBSession m_smb_session = null;

    }


    /**
     * Owns one native session handle, where 0 means creation failed. Every wrapper then returns
     * false or null, or does nothing, instead of calling native code, so callers need not check
     * the handle themselves.
     */
    private static class SMBSession
    {

        public SMBSession(String host)
        {
            m_handle = createSMBSession(host);
            if ( m_handle == 0 )
            {
                Log.e("create SMBSession failed : %s", host);
            }
        }

        @Override
        protected void finalize()
        {
            try
            {
                // Releases the native session when the wrapper is garbage collected, then zeroes
                // the handle so any later wrapper call takes the closed path.
                super.finalize();

                destroySMBSession(m_handle);
                m_handle = 0;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }


        public boolean isNeedAuthorization()
        {
            return m_handle == 0 ? false : SMBDirectory.isNeedAuthorization(m_handle);
        }

        public boolean loggingToServer(String user, String pwd)
        {
            if ( m_handle == 0 )
            {
                return false;
            }

            // Null credentials are sent as empty strings, so the native call always receives two
            // strings.
            if ( user == null )
                user = "";

            if ( pwd == null )
                pwd = "";

            return SMBDirectory.loggingToServer( m_handle,user, pwd );
        }

        public boolean connectToServer()
        {
            return m_handle == 0 ? false : SMBDirectory.connectToServer(m_handle);
        }

        public boolean isConnected()
        {
            return m_handle == 0 ? false : SMBDirectory.isConnected(m_handle);
        }

        public boolean isLogged()
        {
            return m_handle == 0 ? false : SMBDirectory.isLogged(m_handle);
        }

        public boolean sessionIsOK()
        {
            return m_handle == 0 ? false : SMBDirectory.sessionIsOK(m_handle);
        }

        public boolean sessionIsError()
        {
            return m_handle == 0 ? false : SMBDirectory.sessionIsError(m_handle);
        }

        public String getHost()
        {
            return m_handle == 0 ? null : SMBDirectory.getHost(m_handle);
        }

        public void updateSession()
        {
            if ( m_handle != 0 )
                SMBDirectory.updateSession(m_handle);
        }

        public boolean copyFileToLocalPath(String smb_src, String local_dest)
        {
            return m_handle == 0 ? false : copyFileToLocal( m_handle,smb_src,local_dest ) ;
        }



        public ArrayList<SMBItem> requestContentsOfDirectoryAtFilePath(String relativePath)
        {
            // Returns null, not an empty list, when the handle is 0.
            return m_handle == 0 ? null : SMBDirectory.requestContentsOfDirectoryAtFilePath( m_handle,relativePath );
        }

        private long m_handle= 0 ; // smb_session pointer value
    }

    public SMBDirectory( String url )
    {
        super(url);
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);


        try
        {
            String protocol_u = "://";
            String share_drive_name = null;
            int index = url.indexOf( protocol_u );
            if ( index >= 0 )
                index += protocol_u.length() ;
            else
                index = 0;


            share_drive_name = url.substring( index ).trim() ;


            index = share_drive_name.indexOf("/");

            if ( index >= 0 )
            {
                m_host = share_drive_name.substring(0, index);
            }
            else
                m_host = share_drive_name;

            index = url.indexOf(m_host);
            index += m_host.length();
            if ( index < url.length() )
                m_relativePath = url.substring( index );
            else
                m_relativePath = "";



            m_url = url;

            m_smb_session = new SMBSession( m_host );
        }
        catch ( Throwable e )
        {
            // On any failure the host and path are emptied and the session is null, so fetch
            // returns false; m_url is assigned only when parsing got that far.
            e.printStackTrace();
            m_host = "";
            m_relativePath = "";

            m_smb_session = null;
        }
    }

    @Override
    public void finalize()
    {
        try
        {
            super.finalize();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public boolean connectToServer()
    {

        // Refuses to connect while the native session reports an error state.
        if ( m_smb_session.sessionIsError() )
        {
            return false;
        }

        return m_smb_session.connectToServer();
    }


    public boolean loggingToServer()
    {
        if ( m_smb_session.sessionIsError() )
        {
            return false;
        }

        // Logging in needs an established connection; fetch and isNeedAuthorization connect first.
        if ( !m_smb_session.isConnected() )
        {
            Log.w("%s not connected!", m_host );
            return false;
        }

        if ( m_smb_session.isLogged() )
            return true;


        String user = "";
        String pwd = "";

        // Credentials come from the extra info under "user" and "pwd". If either is missing, both
        // are sent empty, so a user name without a password is never sent.
        Dictionary extraInfo = extraInfo();
        if ( extraInfo != null )
        {
            user = (String)extraInfo.get("user");
            pwd = (String)extraInfo.get("pwd");
        }

        if ( user == null || pwd == null )
        {
            user = "";
            pwd = "";
        }

        return m_smb_session.loggingToServer( user, pwd);
    }


    /*
    根据server对文件/文件夹的访问权限认证权限, 返回当前server是否需要用户授权

    @return          是否需要用户授权
    */
    @Override
    public boolean isNeedAuthorization()
    {
        // Answers by trying: connect if needed, and report that authorization is needed only when
        // a login with the stored credentials fails. A session error, a failed connect or an
        // existing login each yield false.
        if ( m_smb_session.sessionIsError() )
        {
            return false;
        }

        if ( !m_smb_session.isConnected() )
        {
            if ( !m_smb_session.connectToServer() )
            {
                Log.w("Failed to connect url : %s", m_url);
                return false;
            }
        }

        if ( m_smb_session.isLogged() )
        {
            return false;
        }

        return !loggingToServer();
    }


    @Override
    public double fetchProgress()
    {
        // Listing finishes inside fetch itself, so progress is always complete and there is never
        // anything in flight to cancel.
        return 100.0;
    }

    @Override
    public boolean isFetching()
    {
        return false;
    }

    @Override
    public void cancelFetch()
    {

    }


    @Override
    public boolean fetch()
    {
        // The steps run in the order connect, log in, list. A connect or login failure leaves the
        // previous m_items untouched, because they are cleared only after both steps succeed; a
        // failed connect also updates the session before returning.
        if ( m_smb_session == null || m_smb_session.sessionIsError() )
        {
            return false;
        }

        if ( !m_smb_session.isConnected() )
        {
            if ( !connectToServer() )
            {
                Log.w("Failed to connect url : %s", m_url );
                m_smb_session.updateSession();
                return false;
            }
        }

        if ( !m_smb_session.isLogged() )
        {
            if ( !loggingToServer() )
            {
                Log.w("log to server failed : %s", m_host );
                return false;
            }
        }


        m_items.clear();
        ArrayList<SMBItem> smb_item_list = m_smb_session.requestContentsOfDirectoryAtFilePath( m_relativePath );

        // An empty folder still counts as success with no items, and only in that case is the
        // session updated afterwards.
        if ( smb_item_list.size() == 0 )
        {
            m_smb_session.updateSession();
            return  true;
        }

        for ( SMBItem smb_item : smb_item_list )
        {
            // Each entry gets this directory's extra info, so the credentials reach items opened
            // from this listing.
            FSSMBItem fsb_item = new FSSMBItem(smb_item);
            fsb_item.setExtraInfo( extraInfo() );
            m_items.add( fsb_item );
        }

        return   true;
    }

    @Override
    public FSInterface.FSIDirectoryItem[] items()
    {
        // Builds a fresh array on each call, so callers can change it without touching m_items.
        FSInterface.FSIDirectoryItem[] result = new FSInterface.FSIDirectoryItem[m_items.size()];

        for (int i = 0; i < m_items.size();i++)
        {
            result[i] = m_items.get(i);
        }

        return result;
    }

    @Override
    public boolean make()
    {
        return false;
    }

    @Override
    public boolean isExisted()
    {
        return true;
    }

    @Override
    public boolean remove()
    {
        return false;
    }

    @Override
    public void setFlags(int flags)
    {

    }

    @Override
    public void setMask(String strMask)
    {

    }

    @Override
    public String directoryUrl()
    {
        return m_url;
    }

    @Override
    public String title()
    {
        // Reuses the base item's name logic on the slash-stripped URL, so the last path segment
        // becomes the title.
        FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem( m_url );

        return fsi.itemNameWithoutExtension();
    }

    @Override
    public boolean isBluray()
    {
        if ( !isExisted() )
            return false;

        // Lists lazily: an empty m_items triggers fetch, so an empty folder is fetched again on
        // every call.
        if ( m_items.size() == 0 )
        {
            if ( !fetch() )
            {
                return false;
            }
        }

        FSInterface.FSIDirectoryItem item;
        FSInterface.FSIDirectoryItem tmp_item;
        boolean result = false;
        String blurayStreamDirectory;
        FSInterface.FSIDirectory streams;

        for ( FSInterface.FSIDirectoryItem directoryItem : m_items )
        {
            item = directoryItem;
            // A Blu-ray folder is one with a BDMV subfolder, in any letter case, whose STREAM
            // subfolder holds at least one m2ts file.
            if ( item.isDirectory() && item.itemName().compareToIgnoreCase( "BDMV" ) == 0 )
            {
                //do further check
                blurayStreamDirectory = String.format("smb://%s%s/BDMV/STREAM", m_host, m_relativePath);

                streams = FSInterface.FSIDirectory.directoryWithUrl(blurayStreamDirectory);

                streams.fetch();

                if ( streams != null && streams.isExisted() && streams.fetch() )
                {
                    for ( FSInterface.FSIDirectoryItem tmp_directoryItem : streams.items() )
                    {
                        tmp_item = tmp_directoryItem;
                        // Returns at the first matching stream file; otherwise the outer loop
                        // moves on to any further BDMV entries and the method ends with false.
                        if ( tmp_item.isFile() && tmp_item.isType("m2ts") )
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * JNI entry points. Every one except createSMBSession takes the handle that createSMBSession
     * returned, and being private they are reached here only through the SMBSession wrapper.
     */
    private native static long createSMBSession( String host_and_shared_drive );
    private native static void destroySMBSession( long handle );
    private native static boolean isNeedAuthorization( long handle );
    private native static boolean loggingToServer( long handle, String user, String pwd  );
    private native static boolean connectToServer( long handle );
    private native static boolean isConnected( long handle );
    private native static boolean isLogged( long handle );
    private native static boolean sessionIsOK( long handle );
    private native static boolean sessionIsError( long handle );
    private native static String   getHost( long handle );
    private native static void updateSession( long handle );
    private native static boolean  copyFileToLocal(long handle, String smb_src, String local_dest);
    private native static ArrayList<SMBItem> requestContentsOfDirectoryAtFilePath(long handle, String relativePath );


    /**
     * Filled by fetch with FSSMBItem entries and read by items() and isBluray().
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_items = new ArrayList<FSInterface.FSIDirectoryItem>();

    private String m_url;
    private String m_host;

    /**
     * Part of the URL after the host, starting with "/", or empty when the URL names only the
     * host.
     */
    private String m_relativePath;


    /**
     * Null only when the constructor failed; otherwise it is created once per directory and reused
     * on every fetch.
     */
    private SMBSession m_smb_session = null;

}
