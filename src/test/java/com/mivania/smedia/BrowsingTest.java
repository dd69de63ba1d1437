package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 18: smedia browsing through FSInterface.FSIDirectory.directoryWithUrl(url), then fetch() and
 * items() (or fetchAllSubItems()), over a folder, playlists and a UPnP server on 127.0.0.1. The
 * library needs no app, so a plain Application runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowsingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final Map<String, String> files = new ConcurrentHashMap<>();

    @Before
    public void serve() throws IOException {
        // Port 0 takes any free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A concurrent map, because the handler runs on the server's thread while tests fill
            // the map.
            String body = files.get(ex.getRequestURI().getPath());
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get 404. A -1 length sends headers with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        return f;
    }

    private static FSInterface.FSIDirectoryItem[] fetched(String url) {
        FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(url);
        // The URL is the failure message, so a failing fetch names its source.
        assertTrue(url, dir.fetch());
        return dir.items();
    }

    @Test
    public void localFolderListsFilesAndSubfolders() throws IOException {
        File root = tmp.newFolder("评书");
        FileUtils.writeStringToFile(new File(root, "第一回.mp3"), "x", StandardCharsets.UTF_8);
        new File(root, "下集").mkdir();

        FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(root.getPath());
        assertTrue(dir.fetch());
        assertEquals("评书", dir.title());
        FSInterface.FSIDirectoryItem[] items = dir.items();
        // Listing order is not fixed, so items are sorted. itemName keeps the extension, and 下集
        // sorts before 第一回.mp3 by UTF-16 order.
        Arrays.sort(items, (a, b) -> a.itemName().compareTo(b.itemName()));
        assertEquals(2, items.length);
        assertTrue(items[0].isDirectory());
        assertEquals("下集", items[0].title());
        assertTrue(items[1].isFile() && items[1].isAudio());
        assertEquals("mp3", items[1].extension());
        assertEquals("第一回", items[1].title());
    }

    @Test
    public void plsPlaylistGivesTitledEntries() throws IOException {
        // Entry 2 has no Title2 line, so its name falls back to the file name.
        File pls = write("list.pls", "[playlist]\nFile1=" + base + "media/1.mp3\nTitle1=第一回\n"
                + "File2=/sdcard/2.mp3\nNumberOfEntries=2\nVersion=2\n");

        FSInterface.FSIDirectoryItem[] items = fetched(pls.getPath());
        assertEquals(2, items.length);
        assertEquals(base + "media/1.mp3", items[0].path());
        assertEquals("第一回", items[0].itemName());
        // The http URL counts as an internet stream.
        assertTrue(items[0].isInternetStream(false));
        assertEquals("2.mp3", items[1].itemName());
        assertTrue(items[1].isAudio());
    }

    @Test
    public void textPlaylistSplitsAlternativeUrls() throws IOException {
        // Lines read "name,url". The empty line and the line without a comma give no item. "|"
        // splits one line into two items that share its name, so three items result.
        File txt = write("list.txt", "第一回," + base + "1.mp3\n\nbroken line\n第二回, /a/2.mp3|/b/2.mp3\n");

        FSInterface.FSIDirectoryItem[] items = fetched(txt.getPath());
        assertEquals(3, items.length);
        assertEquals("第一回", items[0].itemName());
        assertEquals("/a/2.mp3", items[1].path());
        assertEquals("/b/2.mp3", items[2].path());
        assertEquals("第二回", items[2].title());
    }

    /**
     * The first two segments have an empty title after the comma. The third has one.
     */
    private String m3u8(String segBase) {
        // as ffmpeg writes it (no titles), and one titled segment
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:10.000000,\n" + segBase + "seg0.ts\n"
                + "#EXTINF:9.500000,\n" + segBase + "seg1.ts\n"
                + "#EXTINF:4,Intro Part\n" + segBase + "intro.ts\n#EXT-X-ENDLIST\n";
    }

    @Test
    public void localM3u8KeepsUntitledAndTitledSegments() throws IOException {
        String segBase = tmp.getRoot().getPath() + "/";
        File list = write("index.m3u8", m3u8(segBase));

        FSInterface.FSIDirectoryItem[] items = fetched(list.getPath());
        assertEquals(3, items.length);
        assertEquals(segBase + "seg0.ts", items[0].path());
        // An untitled segment is named by its file name.
        assertEquals("seg0.ts", items[0].itemName());
        assertTrue(items[0].isVideo());
        // Durations come from the EXTINF values as Float: 10.000000 becomes 10.0 and 9.500000
        // becomes 9.5.
        assertEquals(10.0f, (Float) items[0].queryProperty("duration"), 0.001f);
        assertEquals(9.5f, (Float) items[1].queryProperty("duration"), 0.001f);
        assertEquals("Intro Part", items[2].itemName());
        assertEquals("Intro Part", items[2].title());
    }

    @Test
    public void m3u8EndingInAnExtinfWithoutLineBreakKeepsTheEarlierSegments() throws Exception {
        String segBase = tmp.getRoot().getPath() + "/";
        // The file ends in an EXTINF with no URI and no line break. Only seg0.ts has a URI.
        File list = write("cut.m3u8", "#EXTM3U\n#EXTINF:10.000000,\n" + segBase + "seg0.ts\n#EXTINF:9.500000,");

        // A one-element array carries the result out of the lambda.
        FSInterface.FSIDirectoryItem[][] items = new FSInterface.FSIDirectoryItem[1][];
        Thread fetch = new Thread(() -> items[0] = fetched(list.getPath()));
        fetch.setDaemon(true);   // a fetch that never returns must not hold the run
        fetch.start();
        // Waits at most 5 s. A fetch still running fails the assertion below instead of hanging
        // the run.
        fetch.join(5000);
        assertFalse("fetch() returns", fetch.isAlive());
        assertEquals(1, items[0].length);
        assertEquals(segBase + "seg0.ts", items[0][0].path());
    }

    @Test
    public void httpM3u8IsFetchedAndAMissingOneFails() {
        files.put("/live/index.m3u8", m3u8(base + "live/"));

        FSInterface.FSIDirectoryItem[] items = fetched(base + "live/index.m3u8");
        assertEquals(3, items.length);
        assertEquals(base + "live/seg1.ts", items[1].path());
        assertEquals("Intro Part", items[2].itemName());

        FSInterface.FSIDirectory missing = FSInterface.FSIDirectory.directoryWithUrl(base + "gone.m3u8");
        assertFalse(missing.fetch());
        // A failed fetch leaves an empty array, not null.
        assertEquals(0, missing.items().length);
    }

    @Test
    public void fetchAllSubItemsWalksNestedFolders() throws IOException {
        File root = tmp.newFolder("root");
        FileUtils.writeStringToFile(new File(root, "a.mp3"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "x/b.mp3"), "b", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "x/y/z/c.mp3"), "c", StandardCharsets.UTF_8);
        // An empty folder adds nothing. Only files at any depth are returned, never the folders
        // themselves.
        new File(root, "empty").mkdir();

        FSInterface.FSIDirectoryItem[] all = FSInterface.FSIDirectory.directoryWithUrl(root.getPath()).fetchAllSubItems();
        TreeSet<String> names = new TreeSet<>();
        for (FSInterface.FSIDirectoryItem i : all) names.add(i.itemName());
        assertEquals(new TreeSet<>(Arrays.asList("a.mp3", "b.mp3", "c.mp3")), names);
    }

    // ---- UPnP: a MediaServer described, controlled and browsed on 127.0.0.1 ----

    private static final String UDN = "uuid:5ee0b3f2-0001-4c1a-9d2e-0123456789ab";

    private static String esc(String s) {
        // & is replaced first, so the & of the later entities is not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String didl(String objects) {
        // The dc and upnp prefixes used by the objects below must be declared on the root element.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + objects + "</DIDL-Lite>";
    }

    private static String browseResponse(String didl, int returned, int total) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                + "<Result>" + esc(didl) + "</Result><NumberReturned>" + returned + "</NumberReturned>"
                + "<TotalMatches>" + total + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";
    }

    private static String arg(String name, String dir) {
        return "<argument><name>" + name + "</name><direction>" + dir + "</direction><relatedStateVariable>A_ARG_"
                + name + "</relatedStateVariable></argument>";
    }

    private void serveMediaServer(List<String> requests) {
        // SCPDURL is absolute, while the control and event URLs are relative and resolve against
        // the device's location.
        files.put("/desc.xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>书房 NAS</friendlyName><UDN>" + UDN + "</UDN><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>" + base + "cds.xml</SCPDURL>"
                + "<controlURL>/cds/control</controlURL><eventSubURL>/cds/event</eventSubURL>"
                + "</service></serviceList></device></root>");
        StringBuilder vars = new StringBuilder();
        // Every argument's relatedStateVariable names an A_ARG_ variable, so each one is declared
        // here.
        for (String n : new String[]{"ObjectID", "BrowseFlag", "Filter", "StartingIndex", "RequestedCount",
                "SortCriteria", "Result", "NumberReturned", "TotalMatches", "UpdateID"})
            vars.append("<stateVariable sendEvents=\"no\"><name>A_ARG_").append(n).append("</name><dataType>string</dataType></stateVariable>");
        files.put("/cds.xml", "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList><action><name>Browse</name><argumentList>"
                + arg("ObjectID", "in") + arg("BrowseFlag", "in") + arg("Filter", "in") + arg("StartingIndex", "in")
                + arg("RequestedCount", "in") + arg("SortCriteria", "in") + arg("Result", "out")
                + arg("NumberReturned", "out") + arg("TotalMatches", "out") + arg("UpdateID", "out")
                + "</argumentList></action></actionList><serviceStateTable>" + vars + "</serviceStateTable></scpd>");

        server.createContext("/cds/control", ex -> {
            String req = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // field() gives "" for a missing element, so a request without it falls to the last
            // branch.
            String id = field(req, "ObjectID"), count = field(req, "RequestedCount");
            requests.add(field(req, "BrowseFlag") + " " + id + " " + count);
            String reply;
            // ObjectID 0 is the ContentDirectory root.
            if (id.equals("0")) {
                // The counts say 3 returned and 3 total, although one item has no res and is
                // dropped by the client.
                reply = browseResponse(didl(
                        "<container id=\"c%d\" parentID=\"0\" childCount=\"1\"><dc:title>评书 100% 全集</dc:title>"
                        + "<upnp:class>object.container.storageFolder</upnp:class></container>"
                        + "<item id=\"i1\" parentID=\"0\"><dc:title>开场白</dc:title>"
                        + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><upnp:album>三国演义</upnp:album>"
                        + "<upnp:artist>单田芳</upnp:artist><upnp:albumArtURI>" + base + "cover.png</upnp:albumArtURI>"
                        + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"16000\" duration=\"0:00:01.000\">"
                        + base + "media/open.mp3</res></item>"
                        + "<item id=\"i2\" parentID=\"0\"><dc:title>无资源</dc:title><upnp:class>object.item</upnp:class></item>"), 3, 3);
            } else if (count.equals("0")) {
                // a server that returns nothing for an unlimited request
                reply = browseResponse(didl(""), 0, 1);
            } else {
                reply = browseResponse(didl("<item id=\"t1\" parentID=\"" + esc(id) + "\"><dc:title>第一回</dc:title>"
                        + "<upnp:class>object.item.audioItem</upnp:class>"
                        + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + base + "stream/1</res></item>"), 1, 1);
            }
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            // SOAP replies are sent as UTF-8 XML, matching the bytes encoded above.
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        });
    }

    private static String field(String soap, String name) {
        // Allows attributes on the opening tag, and returns the first match's text.
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(soap);
        return m.find() ? m.group(1) : "";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void upnpServerIsBrowsedThroughDidlLite() throws Exception {
        List<String> requests = new ArrayList<>();
        serveMediaServer(requests);
        // SSDP discovery needs multicast, which this host lacks: the device the control point would
        // have found is built from its description and put in the searcher's list.
        Node root = UPnP.getXMLParser().parse(new URL(base + "desc.xml"));
        // The device is built from its fetched description, as discovery would have done.
        Device device = new Device(root, root.getNode("device"));
        // Without a location, the relative controlURL has no base to resolve against.
        device.setLocation(base + "desc.xml");
        // The searcher's device list is private, so reflection adds the device to it.
        Field list = Networking.UPnPDeviceSearcher.class.getDeclaredField("m_rootDevicesList");
        list.setAccessible(true);
        ((ArrayList<Device>) list.get(Networking.getUPnPSearcher())).add(device);

        FSInterface.FSIDirectory servers = FSInterface.FSIDirectory.directoryWithUrl(FSInterface.SMEDIA_UPNP_ROOT);
        assertTrue(servers.fetch());
        // The server list's root has no title.
        assertNull(servers.title());
        FSInterface.FSIDirectoryItem entry = servers.items()[0];
        assertEquals("upnp://5ee0b3f2-0001-4c1a-9d2e-0123456789ab", entry.path());
        assertEquals("书房 NAS", entry.title());
        assertTrue(entry.isDirectory());

        FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(entry.path());
        assertEquals("书房 NAS", dir.title());
        assertTrue(dir.fetch());
        FSInterface.FSIDirectoryItem[] items = dir.items();
        assertEquals(2, items.length);   // the item without a resource is left out
        FSInterface.FSIDirectoryItem folder = items[0], track = items[1];
        assertTrue(folder.isDirectory() && !folder.isFile());
        // The child path is the server path plus "/" plus the container id, used verbatim.
        assertEquals(entry.path() + "/c%d", folder.path());
        assertEquals("评书 100% 全集", folder.title());
        assertTrue(track.isFile() && track.isAudio());
        assertEquals("开场白", track.title());
        assertEquals(base + "media/open.mp3", track.queryProperty("uri"));
        assertEquals("mp3", track.extension());
        // Comes from the size attribute on res.
        assertEquals(16000, track.fileSize());
        assertEquals("0:00:01.000", track.queryProperty("duration"));
        assertEquals("http-get:*:audio/mpeg:*", track.queryProperty("protocolInfo"));
        assertEquals("三国演义", track.extraInfo().get("album"));
        assertEquals("单田芳", track.extraInfo().get("artist"));
        assertEquals(base + "cover.png", track.extraInfo().get("albumUri"));
        assertEquals("object.item.audioItem.musicTrack", track.queryProperty("objectClass"));

        // the folder's unlimited browse comes back empty and is asked again for TotalMatches
        FSInterface.FSIDirectoryItem[] inFolder = fetched(folder.path());
        assertEquals(1, inFolder.length);
        assertEquals("第一回", inFolder[0].title());
        // The stream URL has no file extension, so extension() is empty.
        assertEquals("", inFolder[0].extension());
        assertTrue(inFolder[0].isAudio());
        // A res without a size attribute gives a size of 0.
        assertEquals(0, inFolder[0].fileSize());
        // The root, the folder's unlimited browse, then the retry with RequestedCount set to
        // TotalMatches.
        assertEquals(Arrays.asList("BrowseDirectChildren 0 0", "BrowseDirectChildren c%d 0",
                "BrowseDirectChildren c%d 1"), requests);
    }
}
