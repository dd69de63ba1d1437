package com.brarefen.hx.morethreads.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.brarefen.hx.morethreads.db.DatabaseUtil;
import com.brarefen.hx.morethreads.db.DownloadedTable;
import com.brarefen.hx.morethreads.db.FileInfoTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** DownloadTask against a ranged file served on 127.0.0.1: blocks, pause/continue, cancel, error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {
	private HttpServer server;
	private byte[] data;
	private volatile int delayMs; // pause after each 1 KB written, except in the range from 0
	private volatile long failFrom = Long.MAX_VALUE; // ranges starting here answer 500
	private final List<Long> starts = new CopyOnWriteArrayList<Long>();
	private final AtomicInteger active = new AtomicInteger();
	private final AtomicLong sent = new AtomicLong();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private String url;

	@Before
	public void setUp() throws Exception {
		// The task writes its file under .lmsdk in external storage, where downloaded() reads it
		// back. The directory must exist first.
		new File(Environment.getExternalStorageDirectory(), ".lmsdk").mkdirs();
		// Port 0 lets the system pick a free port. newTask reads it back into the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool serves each block's ranged request on its own thread. One thread would
		// serialise the blocks and their delays.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) {
		active.incrementAndGet();
		try {
			// The header has the form "bytes=start-end", and "bytes=" is 6 characters. A request
			// with no Range header throws here and is just closed.
			String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
			long start = Long.parseLong(range[0]), end = Long.parseLong(range[1]);
			starts.add(start);
			if (start > end) {
				ex.sendResponseHeaders(416, -1); // unsatisfiable range
				return;
			}
			if (start >= failFrom) {
				// Waits until the bytes before failFrom have gone out, then a further 300 ms, so
				// the other blocks have finished before the 500 arrives.
				while (sent.get() < failFrom) // the blocks before it are sent first
					Thread.sleep(10);
				Thread.sleep(300);
				ex.sendResponseHeaders(500, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			ex.getResponseHeaders().set("Connection", "close"); // a closed client stops the sending
			ex.sendResponseHeaders(206, end - start + 1);
			OutputStream out = ex.getResponseBody();
			for (long p = start; p <= end; p += 1024) {
				int n = (int) Math.min(1024, end + 1 - p);
				out.write(data, (int) p, n);
				out.flush();
				sent.addAndGet(n);
				Thread.sleep(start > 0 ? delayMs : 0);
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
			active.decrementAndGet();
		}
	}

	private DownloadTask newTask(String name, int length) {
		data = new byte[length];
		// Seeding with the length gives the same content for a given size on every run.
		new Random(length).nextBytes(data);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication());
		task.initTaskInfo(new FileInfoTable(url, length, 0));
		task.setCallBack(new DownloadTask.IDownCall() {
			public void downProcess(FileInfoTable table) { events.add("process"); }
			public void downComplete(FileInfoTable table) { events.add("complete"); }
			public void downError(FileInfoTable table) { events.add("error"); }
			public void downCancel(FileInfoTable table) { events.add("cancel"); }
			public void downPause(FileInfoTable table) { events.add("pause"); }
		});
		return task;
	}

	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Callbacks are posted to the main looper, so it is idled while waiting, for at most 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private List<Long> sorted(List<Long> list) {
		List<Long> copy = new ArrayList<Long>(list);
		Collections.sort(copy);
		return copy;
	}

	private byte[] downloaded(DownloadTask task) throws Exception {
		return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".lmsdk/" + task.getmFileInfoTable().getFileName()).toPath());
	}

	private List<Map<String, Object>> blockRows() {
		return DatabaseUtil.getInstance().queryListMap("select * from thread_info where url = ?", new String[] { url });
	}

	@Test
	public void downloadsTheFileInParallelBlocks() throws Exception {
		DownloadTask task = newTask("whole.bin", 300000);
		task.start();
		waitFor("complete", () -> events.contains("complete"));

		assertTrue(events.indexOf("process") < events.indexOf("complete"));
		// 300000 bytes in three blocks of 100000 start at 0, 100000 and 200000.
		assertEquals(Arrays.asList(0L, 100000L, 200000L), sorted(starts));
		assertArrayEquals(data, downloaded(task));
		assertTrue(DownloadedTable.dao.isStoreByUrl(url));
		// A completed download leaves no block rows behind.
		assertTrue(blockRows().isEmpty());
	}

	@Test
	public void continueResumesFromTheSavedBlockOffsets() throws Exception {
		delayMs = 10;
		DownloadTask task = newTask("resume.bin", 600000);
		task.start();
		waitFor("three blocks", () -> starts.size() == 3);
		Thread.sleep(1200); // past the blocks' one-second save
		task.pause();
		assertTrue(events.contains("pause"));
		waitFor("paused blocks to stop", () -> active.get() == 0);

		List<Long> saved = new ArrayList<Long>(); // where the unfinished blocks stopped
		for (Map<String, Object> row : blockRows()) {
			long start = Long.valueOf(String.valueOf(row.get("start")));
			long end = Long.valueOf(String.valueOf(row.get("end")));
			long finish = Long.valueOf(String.valueOf(row.get("finish")));
			assertTrue(finish > 0);
			// A block is unfinished while start + finish <= end, and it resumes there. For
			// example, block 200000-399999 with finish 50000 resumes at 250000.
			if (start + finish <= end)
				saved.add(start + finish);
		}
		assertEquals(2, saved.size()); // the first block had finished before the pause

		starts.clear();
		delayMs = 0;
		task.continueDown();
		waitFor("complete", () -> events.contains("complete"));

		// Continuing must request exactly the saved offsets, not restart any block from its
		// beginning.
		assertEquals(sorted(saved), sorted(starts));
		assertArrayEquals(data, downloaded(task));
		assertFalse(events.contains("error"));
	}

	@Test
	public void cancelStopsTheBlocks() throws Exception {
		delayMs = 10;
		DownloadTask task = newTask("cancel.bin", 600000);
		task.start();
		waitFor("progress", () -> events.contains("process"));
		task.cancel();
		assertTrue(events.contains("cancel"));
		waitFor("cancelled blocks to stop", () -> active.get() == 0);
		// Lets late callbacks land, so the absence of "complete" is meaningful.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		// Fewer bytes sent than the file holds shows that the cancel cut the transfers short.
		assertTrue(sent.get() < data.length);
		assertFalse(events.contains("complete"));
		assertTrue(blockRows().isEmpty());
	}

	@Test
	public void aBlockFailingAfterOthersFinishedIsReported() throws Exception {
		failFrom = 200000; // the last block fails after the first two have finished
		DownloadTask task = newTask("error.bin", 300000);
		task.start();
		waitFor("error", () -> events.contains("error"));
		// Gives any second error callback time to arrive before counting.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, Collections.frequency(events, "error"));
		assertFalse(events.contains("complete"));
	}
}
