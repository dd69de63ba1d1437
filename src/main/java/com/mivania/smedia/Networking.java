package com.mivania.smedia;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class Networking
{
    /**
     * Builds the searcher on the first call and returns that same instance on later calls.
     */
    public static NetBiosSearcher getNetBiosSearcher() {
        if (m_netbiosSearcher == null) {
            m_netbiosSearcher = new NetBiosSearcher();
        }
        return m_netbiosSearcher;
    }

    /**
     * Builds the searcher on the first call and returns that same instance on later calls, so
     * every caller shares one device list.
     */
    public static UPnPDeviceSearcher getUPnPSearcher() {
        if (m_upnpSearcher == null) {
            m_upnpSearcher = new UPnPDeviceSearcher();
        }
        return m_upnpSearcher;
    }

    /**
     * One host entry as plain strings; nbd_get_records returns a list of this type.
     */
    public static class NetBiosRecord {
        public String   m_name;
        public String   m_workgroup;
        public String   m_addr;

        public NetBiosRecord(String name, String workgroup, String addr) {
            m_name      = name;
            m_workgroup = workgroup;
            m_addr      = addr;
        }
    }

    public static class NetBiosSearcher {
        /**
         * Returns true when already started; if nbd_start fails the handle is destroyed and
         * zeroed, so isStarted() reports false and a later start() tries again.
         */
        public boolean start() {
            boolean b = true;

            if (m_hdl == 0) {
                m_hdl = nbd_create();
                if (m_hdl != 0) {
                    b = nbd_start(m_hdl);
                    if (!b) {
                        nbd_destroy(m_hdl);
                        m_hdl = 0;
                    }
                } else {
                    // nbd_create gave no handle, so there is nothing to destroy and the handle
                    // stays 0.
                    b = false;
                }
            }
            return b;
        }

        /**
         * Stops before destroying, then zeroes the handle, so a second stop does nothing and
         * isStarted reports false.
         */
        public void stop() {
            if (m_hdl != 0) {
                nbd_stop(m_hdl);
                nbd_destroy(m_hdl);
                m_hdl = 0;
            }
        }

        public boolean isStarted() {
            return (m_hdl != 0);
        }

        /**
         * Returns an empty list rather than null when not started, so callers can iterate the
         * result without a check.
         */
        public ArrayList<NetBiosRecord> getRecords() {
            if (! isStarted()) {
                return new ArrayList<>();
            }
            return nbd_get_records(m_hdl);
        }

        /**
         * 0 means no native handle; any other value is owned by this searcher until stop destroys
         * it.
         */
        private long m_hdl = 0;
    }

    public static class UPnPDeviceSearcher {
        public void start() {
            try {
                // On API level 19 or lower, start returns here with no control point and no
                // thread, so devices() stays empty.
                if (Build.VERSION.SDK_INT <= 19) {
                    return;
                }

                // Restricts the UPnP library to IPv4 addresses before the control point is built.
                UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

                /* 创建upnp的控制点 */
                m_ctrlPoint = new SearchControlPoint();

                // The flag must be true before the thread starts, or its loop would see false and
                // exit at once.
                m_isRunning     = true;
                m_workingThread = new SearcherThread();
                m_workingThread.start();
            }
            catch (Exception ex) {
                // Any failure while starting is printed and swallowed; start reports nothing to
                // the caller.
                ex.printStackTrace();
            }
        }

        public void stop() {
            // Clearing the flag lets the worker loop exit within about one 500 ms sleep. The join
            // waits for that exit, so the control point is not stopped while the thread may still
            // read its device list.
            m_isRunning = false;
            try {
                m_workingThread.join();
                m_ctrlPoint.stop();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public ArrayList<Device> devices() {
            ArrayList<Device>   devices = null;

            synchronized (m_mutex) {
                // Copies under the mutex so the caller gets a snapshot that the worker's clear and
                // add calls cannot change. ArrayList.clone is shallow, so the Device objects
                // themselves are shared.
                devices = (ArrayList<Device>)m_rootDevicesList.clone();
            }
            return devices;
        }

        public Device queryDeviceByURL(String url) {
            int     loc = url.toLowerCase().indexOf("upnp://");

            if (loc >= 0) {
                url = url.substring(loc + "upnp://".length());
            }

            // Splitting a string made only of slashes gives an empty array, which yields null
            // here. Empty segments from doubled or leading slashes are filtered out below.
            String[]    arr = url.split("/");
            if (arr.length == 0) {
                return null;
            }

            Vector<String>  tmparr = new Vector<>();
            for (String str : arr) {
                if (str.length() > 0) {
                    tmparr.addElement(str);
                }
            }

            if (tmparr.isEmpty()) {
                return null;
            }

            // Only the first path segment is used as the device id; the rest of the path is
            // ignored here.
            String  uuid = tmparr.elementAt(0);

            for (Device dev : devices()) {
                String  tmp_uuid = dev.getUDN();
                // A UDN such as "uuid:ABC-123" is stripped to "ABC-123" and compared to the URL
                // segment ignoring case, so "abc-123" matches.
                loc = tmp_uuid.toLowerCase().indexOf("uuid:");
                if (loc >= 0) {
                    tmp_uuid = tmp_uuid.substring(loc + "uuid:".length());
                }

                if (tmp_uuid.compareToIgnoreCase(uuid) == 0) {
                    return dev;
                }
            }
            return null;
        }

        /**
         * Guards m_rootDevicesList, which the worker thread rewrites while callers clone it.
         */
        private final Object        m_mutex = new Object();
        private ArrayList<Device>   m_rootDevicesList = new ArrayList<>();
        private SearcherThread      m_workingThread = null;
        private SearchControlPoint  m_ctrlPoint;
        /**
         * volatile so the worker thread sees the false written by stop.
         */
        private volatile boolean    m_isRunning = false;

        private class SearcherThread extends Thread {
            @Override
            public void run() {
                // The control point is started on the worker thread, not in start().
                m_ctrlPoint.start();
                // beg is placed far in the past so the first loop pass refreshes the list at once
                // instead of waiting 15 seconds.
                long        beg = System.currentTimeMillis() - 10000000;

                while (m_isRunning) {
                    // Refreshes when more than 15000 ms have passed since the last refresh.
                    // Otherwise it sleeps 500 ms, which bounds how long stop waits.
                    if (System.currentTimeMillis() - beg > 15000) {
                        DeviceList  rootDevices = m_ctrlPoint.getDeviceList();

                        synchronized (m_mutex) {
                            // If the control point returns no list, the previous snapshot is kept
                            // unchanged.
                            if (rootDevices != null) {
                                // The list is rebuilt from scratch on each refresh, so devices no
                                // longer reported drop out.
                                m_rootDevicesList.clear();
                                for (int i = 0; i < rootDevices.size(); ++i) {
                                    Device      dev = rootDevices.getDevice(i);
                                    // Keeps only MediaServer:1 devices that carry a UDN, because
                                    // queryDeviceByURL matches devices by UDN.
                                    if (dev.getDeviceType().equalsIgnoreCase("urn:schemas-upnp-org:device:MediaServer:1") && dev.hasUDN()) {
                                        m_rootDevicesList.add(dev);
                                    }
                                }
                            }
                        }

                        beg = System.currentTimeMillis();
                    }
                    else {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ex) {
                        }
                    }
                }
            }
        }

        /**
         * Registers itself for notify, search-response and device-change events, but every handler
         * is empty. The searcher gets devices by polling getDeviceList instead.
         */
        private static class SearchControlPoint extends ControlPoint implements NotifyListener, SearchResponseListener, DeviceChangeListener {
            public SearchControlPoint() {
                addNotifyListener(this);          // 添加通知事件
                addSearchResponseListener(this);  // 添加回应事件
                addDeviceChangeListener(this);
            }

            @Override
            public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
            }

            @Override
            public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
            }

            @Override
            public void deviceAdded(Device device) {
            }

            @Override
            public void deviceRemoved(Device device) {
            }
        }
    }

    private native static long nbd_create();
    private native static void nbd_destroy(long hdl);
    private native static boolean nbd_start(long hdl);
    private native static void nbd_stop(long hdl);
    private native static boolean nbd_is_started(long hdl);
    private native static ArrayList<NetBiosRecord> nbd_get_records(long hdl);

    private static UPnPDeviceSearcher   m_upnpSearcher = null;
    private static NetBiosSearcher      m_netbiosSearcher = null;
}
