/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.server.object.item.ResourceNode (not
 * served). Only what com.mivania.smedia.UPnPDirectory calls: one DIDL-Lite <res>, its URL (the
 * element's text) and its protocolInfo, size and duration attributes, as the server wrote them.
 * Getters give "" for what the reply leaves out, never null.
 */
package org.cybergarage.upnp.std.av.server.object.item;

import org.cybergarage.xml.Node;

public class ResourceNode {
	private String m_url;
	private String m_protocolInfo;
	private String m_size;
	private String m_duration;

	public ResourceNode(Node resNode) {
		m_url = resNode.getValue().trim();
		m_protocolInfo = resNode.getAttributeValue("protocolInfo");
		m_size = resNode.getAttributeValue("size");
		m_duration = resNode.getAttributeValue("duration");
	}

	public String getURL() {
		return m_url;
	}

	public String getProtocolInfo() {
		return m_protocolInfo;
	}

	public String getSize() {
		return m_size;
	}

	public String getDuration() {
		return m_duration;
	}
}
