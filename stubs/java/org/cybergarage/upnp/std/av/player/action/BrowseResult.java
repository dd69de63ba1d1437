/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.player.action.BrowseResult (not served).
 * Only what com.mivania.smedia.UPnPDirectory calls: the objects of a parsed DIDL-Lite reply, the
 * <container> and <item> children of its root, in document order.
 */
package org.cybergarage.upnp.std.av.player.action;

import org.cybergarage.xml.Node;

public class BrowseResult {
	private Node m_didlNode;

	public BrowseResult(Node didlNode) {
		m_didlNode = didlNode;
	}

	public int getNContentNodes() {
		return m_didlNode.getNNodes();
	}

	public Node getContentNode(int n) {
		return m_didlNode.getNode(n);
	}
}
