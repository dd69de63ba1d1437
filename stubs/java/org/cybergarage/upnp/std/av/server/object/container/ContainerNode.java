/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.server.object.container.ContainerNode (not
 * served). Only what com.mivania.smedia.UPnPDirectory calls: a DIDL-Lite <container> and the
 * content nodes browsed under it.
 */
package org.cybergarage.upnp.std.av.server.object.container;

import java.util.ArrayList;

import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.xml.Node;

public class ContainerNode extends ContentNode {
	private ArrayList<ContentNode> m_children = new ArrayList<ContentNode>();
	private int m_reportedChildCount = 0;

	public static boolean isContainerNode(Node node) {
		return "container".equals(node.getName());
	}

	@Override
	public void set(Node node) {
		super.set(node);
		m_reportedChildCount = node.getAttributeIntegerValue("childCount");
	}

	@Override
	public boolean isContainerNode() {
		return true;
	}

	public void addContentNode(ContentNode node) {
		m_children.add(node);
	}

	public ContentNode getContentNode(int n) {
		return m_children.get(n);
	}

	/**
	 * The children browsed so far; before any are added, the childCount the server reported for
	 * this container (0 when it gave none).
	 */
	public int getChildCount() {
		return m_children.isEmpty() ? m_reportedChildCount : m_children.size();
	}
}
