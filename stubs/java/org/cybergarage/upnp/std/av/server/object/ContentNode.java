/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.server.object.ContentNode (not served).
 * Only what com.mivania.smedia.UPnPDirectory calls: one DIDL-Lite object read from its parsed XML
 * node. Getters give "" for what the reply leaves out, never null.
 */
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.Node;

public abstract class ContentNode {
	private String m_id = "";
	private String m_parentID = "";
	private String m_title = "";
	private String m_upnpClass = "";

	/** Reads the object's id attribute, dc:title and upnp:class. */
	public void set(Node node) {
		m_id = node.getAttributeValue("id");
		m_title = node.getNodeValue("dc:title");
		m_upnpClass = node.getNodeValue("upnp:class");
	}

	public String getID() {
		return m_id;
	}

	public void setParentID(String id) {
		m_parentID = id;
	}

	public String getTitle() {
		return m_title;
	}

	public String getUPnPClass() {
		return m_upnpClass;
	}

	public boolean isContainerNode() {
		return false;
	}
}
