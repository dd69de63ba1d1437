/*
 * Stand-in for CyberLink's org.cybergarage.upnp.std.av.server.object.container.RootNode (not
 * served). Only what com.mivania.smedia.UPnPDirectory calls: the container a browse is collected
 * under.
 */
package org.cybergarage.upnp.std.av.server.object.container;

public class RootNode extends ContainerNode {
}
