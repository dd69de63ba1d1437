/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.server.object.item.ItemNode (not served).
 * Only what com.mivania.smedia.UPnPDirectory calls: a DIDL-Lite <item> with its album, artist,
 * album art and <res> resources. Getters give "" for what the reply leaves out, never null.
 */
package org.cybergarage.upnp.std.av.server.object.item;

import java.util.ArrayList;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Node;

public class ItemNode extends ContentNode {
	private String m_album = "";
	private String m_artist = "";
	private String m_albumArtURI = "";
	private ArrayList<ResourceNode> m_resources = new ArrayList<ResourceNode>();

	public static boolean isItemNode(Node node) {
		return "item".equals(node.getName());
	}

	@Override
	public void set(Node node) {
		super.set(node);
		m_album = node.getNodeValue("upnp:album");
		m_artist = node.getNodeValue("upnp:artist");
		m_albumArtURI = node.getNodeValue("upnp:albumArtURI");
		m_resources.clear();
		for (int i = 0; i < node.getNNodes(); i++) {
			Node child = node.getNode(i);
			if ("res".equals(child.getName()))
				m_resources.add(new ResourceNode(child));
		}
	}

	public String getAlbum() {
		return m_album;
	}

	public String getArtist() {
		return m_artist;
	}

	public String getAlbumArtURI() {
		return m_albumArtURI;
	}

	/** The first <res> of the item, or null when it has none. */
	public ResourceNode getFirstResource() {
		return m_resources.isEmpty() ? null : m_resources.get(0);
	}
}
