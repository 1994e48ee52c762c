/*
 * Drives LiveDownloadService under Robolectric by broadcasting its actions, then checks the
 * DatabaseUtil table, the downloaded files and the list the service broadcasts back. A local
 * HttpServer serves three fixed random payloads under /vod/, and the system property
 * gensee.vod.server points downloads at it. Downloads end on other threads, so tests poll with
 * await, which idles the main looper on each round so that queued broadcasts and callbacks run
 * before the condition is checked. The receiver registered in setUp keeps the last broadcast list
 * in lastList, and the helpers read it.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.WNKCJkuaijizc.tiku.live.vod.";
	/**
	 * The finished state as decimal text, the form in which the status column and e.status + ""
	 * are compared.
	 */
	private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

	private final Context context = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(context);
	private final Map<String, byte[]> files = new HashMap<>();
	/** The server sends half of "slow" and holds the rest until the test counts this down. */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private HttpServer server;
	private String serverAddress;
	private ServiceController<LiveDownloadService> controller;
	/**
	 * Last list broadcast under notifyWTKlist; null until the first one arrives, and a test resets
	 * it to null when it must wait for a fresh one.
	 */
	private volatile List<VodDownEntity> lastList;

	@Before
	public void setUp() throws Exception {
		// A seeded Random gives the same bytes on every run, and the distinct seeds keep a, b and
		// slow apart, so a mix-up fails the byte comparison.
		files.put("a", bytes(70000, 1));
		files.put("b", bytes(50000, 2));
		files.put("slow", bytes(40000, 3));
		// Port 0 lets the system pick a free port, which is read back for serverAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor, handlers run on the one dispatcher thread, so a slow response held
		// on the latch would block every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/vod/", exchange -> {
			// substring(5) drops "/vod/", so /vod/a looks up key a; an unknown name such as
			// missing gets a 404 with no body.
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(5));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// An identity check is enough, since the map holds the very array that was put
					// in.
					boolean slow = body == files.get("slow");
					out.write(body, 0, slow ? body.length / 2 : body.length);
					if (slow) {
						// The first half is flushed before blocking, so the download is under way
						// while the rest waits.
						out.flush();
						slowGate.await();
						out.write(body, body.length / 2, body.length - body.length / 2);
					}
				} catch (Exception e) {
					// the client went away
				}
			}
			exchange.close();
		});
		server.start();
		serverAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/";
		System.setProperty("gensee.vod.server", serverAddress);
		context.registerReceiver(new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context c, Intent intent) {
				// The list arrives as a serializable extra under vodentity; the cast assumes it
				// holds VodDownEntity items.
				lastList = (List<VodDownEntity>) intent.getSerializableExtra("vodentity");
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		// Released first, so a handler thread still blocked on the slow body is not left hanging.
		slowGate.countDown();
		controller.destroy();
		server.stop(0);
		// Cleared so the property does not leak into other tests in the same JVM.
		System.clearProperty("gensee.vod.server");
	}

	@Test
	public void addDownloadsEachVodWholeAndRecordsIt() throws Exception {
		send("add", "a");
		send("add", "b");
		awaitFinished("a");
		awaitFinished("b");
		assertDownloaded("a");
		assertDownloaded("b");
	}

	@Test
	public void stopThenBeginRunsToTheEnd() throws Exception {
		send("add", "slow");
		awaitStatus("slow", VodDownLoadStatus.START);
		send("stop", "slow");
		// This is asserted right after send, so the STOP status must be stored while the broadcast
		// is handled, not later on a worker.
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", db.queryByVodId("slow").status);
		// Opened before begin so the new request is not held; once at zero, the latch stays open
		// for every later request.
		slowGate.countDown();
		send("begin", "slow");
		awaitStatus("slow", VodDownLoadStatus.FINISH);
		assertDownloaded("slow");
	}

	@Test
	public void deleteDropsTheVodAndItsFile() {
		send("add", "a");
		awaitFinished("a");
		// The path is read before deleting, while the row still holds it.
		File file = new File(db.queryByVodId("a").localPath);
		Intent intent = new Intent(ACTION + "delete");
		// delete takes a list of ids under vodlist, not the single vodId extra that send uses.
		intent.putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("a")));
		context.sendBroadcast(intent);
		idle();
		// Only a was in the list, so the list sent after the delete must be empty.
		assertTrue(lastList.isEmpty());
		assertFalse(file.exists());
	}

	@Test
	public void anotherAppNeitherCommandsNorHearsTheService() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installs a second package, so its context can register and send broadcasts as another
		// app.
		shadowOf(context.getPackageManager()).installPackage(other);
		Context otherApp = context.createPackageContext(other.packageName, 0);
		List<Intent> heard = new ArrayList<>();
		otherApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
		send("add", "a");
		awaitFinished("a");
		otherApp.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("a"))));
		idle();
		// The other app's delete must be ignored and its receiver must hear nothing, so the vod
		// stays downloaded.
		assertDownloaded("a");
		assertTrue(heard.isEmpty());
	}

	@Test
	public void notifyListSendsTheList() {
		send("add", "a");
		awaitFinished("a");
		// Cleared so the assertion sees a list sent in reply to notifylist.service, not the one
		// left from the download.
		lastList = null;
		context.sendBroadcast(new Intent(ACTION + "notifylist.service"));
		idle();
		assertEquals("a", lastList.get(0).downloadId);
	}

	@Test
	public void newServiceResumesWhatTheOldOneLeft() throws Exception {
		send("add", "slow");
		awaitStatus("slow", VodDownLoadStatus.START);
		controller.destroy();
		// The held half is released only after the old service is gone, so slow can finish only if
		// the new service takes it up from the saved state.
		slowGate.countDown();
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		awaitStatus("slow", VodDownLoadStatus.FINISH);
		assertDownloaded("slow");
	}

	@Test
	public void refusedAndFailedAdds() {
		send("add", "");
		// An empty vodId must be refused at once with this toast.
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// Without the server property, the add must fail with the no-address toast.
		System.clearProperty("gensee.vod.server");
		send("add", "a");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
		System.setProperty("gensee.vod.server", serverAddress);
		// The server answers 404 for missing, so the stored status must become FAILED.
		send("add", "missing");
		awaitStatus("missing", VodDownLoadStatus.FAILED);
	}

	private void send(String action, String vodId) {
		context.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, where Robolectric delivers broadcasts and
		// posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitStatus(String vodId, VodDownLoadStatus status) {
		await(() -> (status.getStatus() + "").equals(db.queryByVodId(vodId).status));
	}

	/** The database has the vod finished, and its local path holds the whole file. */
	private void assertDownloaded(String vodId) throws Exception {
		assertEquals(FINISH, db.queryByVodId(vodId).status);
		// Reads the file at the stored path and compares it byte for byte with what the server
		// held, so a partial or mixed-up file fails.
		assertArrayEquals(files.get(vodId), Files.readAllBytes(new File(db.queryByVodId(vodId).localPath).toPath()));
	}

	/** Waits for the list that the service sends to show the vod finished at 100%. */
	private void awaitFinished(String vodId) {
		// Both 100 percent and the FINISH status are required; either one alone does not count.
		await(() -> lastList != null && lastList.stream().anyMatch(e -> e.downloadId.equals(vodId)
				&& e.percent == 100 && FINISH.equals(e.status + "")));
	}

	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			// The condition is checked before the timeout test, so a result that arrives in the
			// last round still passes.
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A short sleep lets the worker and server threads move on between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		new java.util.Random(seed).nextBytes(data);
		return data;
	}
}
