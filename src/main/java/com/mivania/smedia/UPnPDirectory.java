package com.mivania.smedia;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.std.av.player.action.BrowseAction;
import org.cybergarage.upnp.std.av.player.action.BrowseResult;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.container.RootNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

/**
 * Read-only directory view over a UPnP device's content tree; m_device and m_rootID stay null when
 * the URL cannot be resolved, and fetch() then reports failure.
 */
public class UPnPDirectory extends FSInterface.FSIDirectory {
	private Device m_device = null;
	private String m_rootID = null;
	private String m_url;
	public boolean m_isRoot;
	private ArrayList<FSInterface.FSIDirectoryItem> m_items;
	
	public UPnPDirectory(String u) {
		super(u);
		// A null URL is treated as the network root.
		if (u == null) u = "upnp://*";
		m_url = u.trim();
		
		m_isRoot = false;
		m_items = new ArrayList<FSInterface.FSIDirectoryItem>();
		// The URL is normalized by Common.Str.delPathEnd before the root check, and child paths
		// built in fetch() start from this stored form.
		m_url = Common.Str.delPathEnd(m_url);
		if (m_url.compareToIgnoreCase("upnp://*") == 0) m_isRoot = true;
		else m_isRoot = false;
		
		Networking.UPnPDeviceSearcher searcher = Networking.getUPnPSearcher();
		m_device = searcher.queryDeviceByURL(m_url);
		// An unknown device leaves m_rootID null, which makes a later fetch() return false.
		if (m_device == null) m_rootID = null;
		else {
			String[] components = u.replaceAll("upnp://", "").split("/");
			if (components.length == 0) {
				m_device = null;
				m_rootID = null;
			}
			else {
				ArrayList<String> tmparr = new ArrayList<String>();
				for (String obj : components) {
					// Empty segments, such as those from "//", are dropped so they are not taken
					// as IDs.
					if (obj.length() > 0)
						tmparr.add(obj);
				}
				if (tmparr.size() == 0) {
					m_device = null;
					m_rootID = null;
				}
				else if (tmparr.size() == 1) {
					m_rootID = "0";
				}
				else {
					m_rootID = tmparr.get(tmparr.size() - 1);
				}
			}
		}
	}
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String directoryUrl() {return m_url;}
	
	/**
	 * Listing happens synchronously inside fetch(), so progress is reported as complete and there
	 * is nothing to cancel.
	 */
	@Override
	public double fetchProgress() {return 100.0;}
	
	@Override
	public boolean isFetching() {return false;}
	
	@Override
	public void cancelFetch() {}
	
	@Override
	public FSInterface.FSIDirectoryItem[] items() {
		// Returns a new array each time, so callers can't add to or remove from m_items through
		// it; the item objects themselves are shared.
		FSInterface.FSIDirectoryItem[] tmparr = new FSInterface.FSIDirectoryItem[m_items.size()];
		for(int i = 0; i < m_items.size(); i++) 
			tmparr[i] = m_items.get(i);
		return tmparr;
	}
	
	@Override
	public boolean make() {
		return false;
	}

	@Override
	public boolean isExisted() {
		return false;
	}

	@Override
	public boolean remove() {
		return false;
	}

	@Override
	public void setFlags(int flags) {}
	
	@Override
	public void setMask(String strMask) {}
	
	@Override
	public boolean fetch() {
		Networking.UPnPDeviceSearcher searcher = Networking.getUPnPSearcher();
		// Old entries are cleared first, so a failed fetch leaves the list empty rather than
		// stale.
		m_items.clear();
		
		if (m_isRoot) {
			for(final Device device : searcher.devices()) {
				String urn = device.getDeviceType();
				String uuid = device.getUDN();
				// A UDN like "uuid:1234-abcd" becomes "1234-abcd"; the prefix is found
				// case-insensitively but cut from the original string.
				int idx = uuid.toLowerCase().indexOf("uuid:");
				if (idx >= 0) uuid = uuid.substring(idx + 5);
				
				// Only devices whose type matches one of these two version 1 strings exactly are
				// listed; every other device type is skipped.
				if (urn.compareTo("urn:schemas-upnp-org:device:MediaServer:1") == 0) {
					String path = String.format("upnp://%s", uuid);
					FSUPnPItem item = new FSUPnPItem(path);
					item.m_dev = device;
	        		m_items.add(item);
				}
				else if (urn.compareTo("urn:schemas-upnp-org:device:MediaRenderer:1") == 0) {
					String path = String.format("upnp://%s", uuid);
					FSUPnPItem item = new FSUPnPItem(path);
					item.m_dev = device;
	        		m_items.add(item);
				}
			}
		} 
		else {
			if (m_device == null || m_rootID == null) return false;
			UPnPBrowser browser = new UPnPBrowser();
			
			// RootNode is only a holder here: browseItem appends the direct children of m_rootID
			// to it.
			ContainerNode rootNode = new RootNode();
			boolean ret = browser.browseItem(m_device, m_rootID, rootNode);
			if (!ret) return false;
			
			int childCount = rootNode.getChildCount();
			for(int i=0; i<childCount; i++) {
				ContentNode node = rootNode.getContentNode(i);
				if (node instanceof ContainerNode) {
					String path = String.format("%s/%s", m_url, node.getID());
					FSUPnPItem upnpItem = new FSUPnPItem(path);
					upnpItem.m_node = node;
					upnpItem.m_dev = m_device;
					m_items.add(upnpItem);
				} else if (node instanceof ItemNode) {	
					String path = String.format("%s/%s", m_url, node.getID());
					FSUPnPItem upnpItem = new FSUPnPItem(path);
					upnpItem.m_node = node;
					upnpItem.m_dev = m_device;
					
					ItemNode itemNode = (ItemNode)node;
					
					// These keys are the ones queryProperty reads back; "resources" holds the
					// first ResourceNode, which supplies size, duration, protocol info and URL.
					Dictionary extraInfo = new Hashtable();
					extraInfo.put("title", itemNode.getTitle());
					extraInfo.put("objectClass", itemNode.getUPnPClass());
					extraInfo.put("album", itemNode.getAlbum());
					extraInfo.put("albumUri", itemNode.getAlbumArtURI());
					extraInfo.put("artist", itemNode.getArtist());
					
					// items without a resource are skipped
					ResourceNode resourceNode = itemNode.getFirstResource();
					if (resourceNode != null) {
						extraInfo.put("resources", resourceNode);
            		
						upnpItem.setExtraInfo(extraInfo);
						m_items.add(upnpItem);
					}
				}
			}
		}
		return true;
	}

	@Override
	public String title() {
		return m_isRoot ? m_rootID : m_device.getFriendlyName();
	}

	public boolean isContainedVideo() {return false;}

	public boolean isContainedAudio() {return false;}

	public boolean isContainedPicture() {return false;}

	public boolean isContainedSubtitle() {return false;}

	/**
	 * Single entry in a UPnP listing: a device when m_node is null, otherwise a container or item
	 * returned by Browse.
	 */
	public static class FSUPnPItem extends FSInterface.FSIDirectoryItem {
		/**
		 * Class prefixes used for type detection only when the resource URL has no extension;
		 * startsWith means "object.item.videoItem" matches "object.item.video".
		 */
		private static final String[] VIDEO_OBJECT_CLS = {"object.item.movie", "object.item.video"};
		private static final String[] AUDIO_OBJECT_CLS = {"object.item.audio", "object.item.music"};
		private static final String[] PICTURE_OBJECT_CLS = {"object.item.image", "object.item.photo"};
    
		public Device m_dev = null;
		public ContentNode m_node = null;
		
		public FSUPnPItem(String url) {
			super(url);
		}
		
		/**
		 * Device entries from the root listing carry a device but no content node.
		 */
		public boolean isRoot() {return m_node == null;}
		
		@Override
		public String title() {return isRoot() ? m_dev.getFriendlyName() : m_node.getTitle();}
		
		/**
		 * A device entry is browsed from "0", the ContentDirectory root; any other entry uses its
		 * own object ID.
		 */
		public String rootID() {return isRoot() ? "0" : m_node.getID();}
		
		@Override
		public Object queryProperty(String name) {
			Object o = null;
			// Only items (not containers or devices) with attached extra info answer; everything
			// else yields null.
			if (name == null || isFile() == false || extraInfo() == null) return o;
			if (name.compareTo("objectClass") == 0)
				o = extraInfo().get("objectClass");
			else if (name.compareTo("duration") == 0) {
				ResourceNode resourcesNode = (ResourceNode)extraInfo().get("resources");
				if (resourcesNode != null)
					o = resourcesNode.getDuration();
			}
			else if (name.compareTo("size") == 0) {
				ResourceNode resourcesNode = (ResourceNode)extraInfo().get("resources");
				if (resourcesNode != null)
					o = resourcesNode.getSize();
			}
			else if (name.compareTo("protocolInfo") == 0) {
				ResourceNode resourcesNode = (ResourceNode)extraInfo().get("resources");
				if (resourcesNode != null)
					o = resourcesNode.getProtocolInfo();
			}
			else if (name.compareTo("uri") == 0 || name.compareTo("httpUri") == 0 || 
					 name.compareTo("rtspUri") == 0) {
				ResourceNode resourceNode = (ResourceNode)extraInfo().get("resources");
				if (resourceNode != null)
					o = resourceNode.getURL();
			}
			return o;
		}
		
		@Override
		public long fileSize() {
			long l = 0;
			if (isDirectory()) return l;
			String s = (String)queryProperty("size");
			if (s != null){
				try {
					l = Long.parseLong(s);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return l;
		}
		
		@Override
		public String extension() {
			String s = "";
			if (isDirectory()) return s;
			String uri = (String)queryProperty("uri");
			if (uri == null) return s;
			
			int ri = uri.lastIndexOf("/");
			if (ri <= 0) return s;
			String lastComp = uri.substring(ri + 1);
			
			int i = lastComp.lastIndexOf("."); 
			s = ( i<0 ? "" : lastComp.substring(i+1));
			return s;
		}

		@Override
		public boolean isFile() {return m_node != null && m_node instanceof ItemNode;}
		
		@Override
		public boolean isDirectory() {
		    // Devices and containers are directories; items are not.
		    return isRoot() ? true :
		    	   m_node == null ? false : (m_node instanceof ContainerNode);
		}
		
		@Override
		public String protocol() {return "upnp";}
		
		@Override
		public boolean isHidden() {return false;}

		@Override
		public boolean isContainedVideo() {return false;}

		@Override
		public boolean isContainedAudio() {return false;}

		@Override
		public boolean isContainedPicture() {return false;}

		@Override
		public boolean isContainedSubtitle() {return false;}
		
		@Override
		public void removeExtension() {}

		@Override
		public boolean isExisted() {return true;}

		@Override
		public boolean remove() {return false;}
		
		@Override
		public boolean isVideo() {
			boolean isRet = false;
			if (!isFile()) return isRet;
			String ext = extension();
			if (ext.length() > 0) 
				isRet = FSInterface.GetVideoTypeDesc(ext) != null;
			else {
				String objCls = (String)queryProperty("objectClass");
				if (objCls != null) {
					for(String cls : VIDEO_OBJECT_CLS)
						if (objCls.startsWith(cls)) return true;
				}
			}
			return isRet;
		}
		
		@Override
		public boolean isAudio() {
			boolean isRet = false;
			if (!isFile()) return isRet;
			String ext = extension();
			if (ext.length() > 0)
				isRet = FSInterface.GetAudioTypeDesc(ext) != null;
			else {
				String objCls = (String)queryProperty("objectClass");
				if (objCls != null) {
					for(String cls : AUDIO_OBJECT_CLS)
						if (objCls.startsWith(cls)) return true;
				}
			}
			return isRet;
		}
		
		@Override
		public boolean isPicture() {
			boolean isRet = false;
			if (!isFile()) return isRet;
			String ext = extension();
			if (ext.length() > 0)
				isRet = FSInterface.GetPictureTypeDesc(ext) != null;
			else {
				String objCls = (String)queryProperty("objectClass");
				if (objCls != null) {
					for(String cls : PICTURE_OBJECT_CLS)
						if (objCls.startsWith(cls)) return true;
				}
			}
			return isRet;
		}
		
		@Override
		public boolean isSubtitle() {
			boolean isRet = false;
			if (!isFile()) return isRet;
			String ext = extension();
			if (ext.length() > 0)
				isRet = FSInterface.GetSubtitleTypeDesc(ext) != null;
			return isRet;
		}
		
		@Override
		public boolean isLyrics() {
			boolean isRet = false;
			if (!isFile()) return isRet;
			String ext = extension();
			if (ext.length() > 0)
				isRet = FSInterface.GetLyricsTypeDesc(ext) != null;
			return isRet;
		}
		
		/**
		 * Every UPnP entry is reported as a network stream and a URL.
		 */
		@Override
		public boolean isInternetStream(boolean strict) {return true;}
		
		@Override
		public boolean isURL() {return true;}
		
		@Override
		public String itemName() {return title();}
		
		@Override
		public String itemNameWithoutExtension() {
			String itemName = itemName();
			int idx = itemName.lastIndexOf(".");
			if (idx >= 0)
				itemName = itemName.substring(0, idx);
			return itemName;
		}
		
		@Override
		public long lastModifiedDate() {
			long time = 0;
			try {
				Date date = new Date();
				time = date.getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return time;
		}
	}
	
	/**
	 * Wraps the ContentDirectory Browse action: the overload chain ends in one that parses the
	 * returned XML and appends Container and Item nodes to a given parent.
	 */
	private static class UPnPBrowser {
		public UPnPBrowser() {
		}
		
		public boolean browseItem(Device device, String id, ContainerNode rootNode) {
			// A null ID falls back to "0", the root container.
			String objectID = id == null ? "0" : id;
			return browse(device, objectID, rootNode);
		}
		
		private boolean browse(Device dev, String objectId, ContainerNode parentNode) {
			return browse(dev, objectId, false, parentNode);
		}
		
		private boolean browse(Device dev, String objectId, boolean hasBrowseChildNodes, ContainerNode parentNode) {
			return browse(parentNode, dev, objectId, hasBrowseChildNodes);
		}
		
		/**
		 * Requests all direct children ("*" filter, start 0, count 0, no sort); entries that are
		 * neither containers nor items are skipped, and each kept node records objectID as its
		 * parent.
		 */
		private boolean browse(ContainerNode parentNode, Device dev, String objectID, boolean hasBrowseChildNodes) {
			if (objectID == null) return false;
			Node resultNode = browseDirectChildren(dev, objectID, "*", 0, 0, "");						
			if (resultNode == null) {
				Log.e("browseDirectChildren  = null");
				return false;
			}
			Log.d("browseDirectChildren resultNode.toString() = \n%s", resultNode.toString());
			
			BrowseResult browseResult = new BrowseResult(resultNode);
			int nResultNode = 0;
			int nContents = browseResult.getNContentNodes();
			
			for (int n=0; n<nContents; n++) {
				Node xmlNode = browseResult.getContentNode(n);
				ContentNode contentNode = null;
				if (ContainerNode.isContainerNode(xmlNode)) {
					contentNode = new ContainerNode();
				}
				else if (ItemNode.isItemNode(xmlNode)) {
					contentNode = new ItemNode();
				}
					
				if (contentNode == null)
					continue;
				
				contentNode.set(xmlNode);
				parentNode.addContentNode(contentNode);
				
				contentNode.setParentID(objectID);
				nResultNode++;
				
				// Recursion into sub-containers happens only when requested; browseItem passes
				// false, so a fetch reads one level.
				if (hasBrowseChildNodes && contentNode.isContainerNode()) {
					ContainerNode containerNode = (ContainerNode)contentNode;
					int childCnt = containerNode.getChildCount();
					if (childCnt > 0) {
						String objid = containerNode.getID();
						browse(containerNode, dev, objid, true);
					}
				}
			}
				
			Log.m("browseDirectChildren count = " + nResultNode);
			return true;
		}
		
		private Node browseDirectChildren(Device dev, String objectID, String filter, int startIndex, int requestedCount, String sortCriteria) {
			return browse(dev, objectID, "BrowseDirectChildren", filter, startIndex, requestedCount, sortCriteria);
		}
		
		/**
		 * Looks up the ContentDirectory:1 service and its Browse action, posts it with the given
		 * arguments, and returns the parsed Result XML; any missing service, action, argument or
		 * failed post returns null.
		 */
		private Node browse(Device dev, String objectID, String browseFlag, String filter, int startIndex, int requestedCount, String sortCriteria) {
			Log.m("browse objectID = %s, browseFlag = %s", objectID, browseFlag);
			         
			if (dev == null) return null;
	         
	        Node resultNode = null;
	        
	        try {
		        Service conDir = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		        if (conDir == null) return null;
				Action action = conDir.getAction("Browse");
				if (action == null) return null;
			
				BrowseAction browseAction = new BrowseAction(action);
				browseAction.setObjectID(objectID);
				browseAction.setBrowseFlag(browseFlag);
				browseAction.setStartingIndex(startIndex);
				browseAction.setRequestedCount(requestedCount);
				browseAction.setFilter(filter);
				browseAction.setSortCriteria(sortCriteria);
			         
				if (browseAction.postControlAction() == false) {
					UPnPStatus err = action.getControlStatus();
					Log.e("Error Code = " + err.getCode());
					Log.e("Error Desc = %s", err.getDescription());
					return null;
				}
				
				// an unlimited request that returned nothing is retried with an explicit count
				if (requestedCount == 0) {
					// E.g. NumberReturned 0 with TotalMatches 120 is re-posted with RequestedCount
					// 120; if TotalMatches is also 0, a count of 9999 is requested instead.
					int numberReturned = browseAction.getNumberReturned();
					int totalMatches = browseAction.getTotalMatches();
					if (numberReturned == 0) {
						if (totalMatches > 0) {	
							browseAction.setRequestedCount(totalMatches);
							if (browseAction.postControlAction() == false) return null;
						}
						else {
							browseAction.setRequestedCount(9999);
							if (browseAction.postControlAction() == false) return null;
						}
					}
				}
					
				// Result carries the children as a DIDL-Lite XML string, which is parsed below
				// into the node tree BrowseResult reads.
				Argument resultArg = browseAction.getArgument("Result");	
				if (resultArg == null) return null;
					
				String resultStr = resultArg.getValue();
				if (resultStr == null) return null;
				         
				Parser xmlParser = UPnP.getXMLParser();
				try {
					// as UTF-8 bytes: Parser.parse(String) keeps only the low byte of each char
					resultNode = xmlParser.parse(new java.io.ByteArrayInputStream(resultStr.getBytes("UTF-8")));
				}
				catch (ParserException pe) {
					Debug.warning(pe);
					resultNode = null;
				}
	        }catch (Exception e) {
	        	e.printStackTrace();
	        	resultNode = null;
	        }
			
			return resultNode;
		}
	}
}
