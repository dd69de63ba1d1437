/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.player.action.BrowseAction (the AV part of
 * CyberLink is not served; its core org.cybergarage.* is, and does the SOAP work). Only what
 * com.mivania.smedia.UPnPDirectory calls: the ContentDirectory Browse arguments are set on the
 * device's own Browse action, which is posted, so its control status stays readable there.
 */
package org.cybergarage.upnp.std.av.player.action;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;

/**
 * Wraps the device's Action, while CyberLink's BrowseAction extends Action itself.
 */
public class BrowseAction {
	private Action m_action;

	public BrowseAction(Action action) {
		m_action = action;
	}

	public void setObjectID(String id) {
		m_action.setArgumentValue("ObjectID", id);
	}

	public void setBrowseFlag(String flag) {
		m_action.setArgumentValue("BrowseFlag", flag);
	}

	public void setStartingIndex(int idx) {
		m_action.setArgumentValue("StartingIndex", idx);
	}

	public void setRequestedCount(int count) {
		m_action.setArgumentValue("RequestedCount", count);
	}

	public void setFilter(String filter) {
		m_action.setArgumentValue("Filter", filter);
	}

	public void setSortCriteria(String criteria) {
		m_action.setArgumentValue("SortCriteria", criteria);
	}

	public boolean postControlAction() {
		return m_action.postControlAction();
	}

	/** Output arguments of the last reply; 0 when the server left them out. */
	public int getNumberReturned() {
		return m_action.getArgumentIntegerValue("NumberReturned");
	}

	public int getTotalMatches() {
		return m_action.getArgumentIntegerValue("TotalMatches");
	}

	public Argument getArgument(String name) {
		return m_action.getArgument(name);
	}
}
