/*
 * Stand-in for the Gensee SDK's VOD downloader (no registry serves the SDK).
 * It downloads a vod over HTTP from the address in the system property gensee.vod.server
 * followed by the vodId, one at a time on a background thread, and keeps its list in a
 * small file in the download folder so that a new instance lists what the last one had.
 */
package com.gensee.download;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private static final String SERVER_PROPERTY = "gensee.vod.server";
	private static final String LIST_FILE = "vodlist";

	private final OnDownloadListener listener;
	private final File dir;
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final LinkedList<String> queue = new LinkedList<String>();
	private boolean autoDownloadNext;
	private Task running;

	/** One download on its own thread; once cancelled it changes nothing and calls back no more. */
	private class Task extends Thread {
		final VodDownLoadEntity entity;
		boolean cancelled;

		Task(VodDownLoadEntity entity) {
			this.entity = entity;
		}

		@Override
		public void run() {
			String id = entity.downLoadId;
			try {
				update(this, VodDownLoadStatus.BEGIN, 0, 0, "", () -> listener.onDLPrepare(id));
				HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY) + id)
						.openConnection();
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					fail(this, code);
					return;
				}
				long length = conn.getContentLengthLong();
				if (!update(this, VodDownLoadStatus.START, 0, length, "", () -> listener.onDLStart(id)))
					return;
				File file = new File(dir, id);
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					long done = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (VodDownLoader.this) {
							if (cancelled)
								return;
							out.write(buf, 0, n);
						}
						done += n;
						int p = length > 0 ? (int) (done * 100 / length) : 0;
						if (p > entity.nPercent
								&& !update(this, VodDownLoadStatus.START, p, length, "", () -> listener.onDLPosition(id, p)))
							return;
					}
				}
				String path = file.getAbsolutePath();
				update(this, VodDownLoadStatus.FINISH, 100, length, path, () -> listener.onDLFinish(id, path));
			} catch (IOException e) {
				fail(this, -1);
			} finally {
				ended(this);
			}
		}
	}

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		load();
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener,
				dir != null ? new File(dir) : new File(context.getExternalFilesDir(null), "vod"));
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		List<VodDownLoadEntity> copy = new ArrayList<VodDownLoadEntity>();
		for (VodDownLoadEntity e : list)
			copy.add(e.copy());
		return copy;
	}

	/**
	 * @return 0 queued, 1 already waiting or downloading, 3 folder can't be made,
	 *         5 no vodId, 6 no server address
	 */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty())
			return 5;
		if (queue.contains(vodId) || (running != null && running.entity.downLoadId.equals(vodId)))
			return 1;
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty())
			return 6;
		if (!dir.isDirectory() && !dir.mkdirs())
			return 3;
		VodDownLoadEntity e = find(vodId);
		if (e == null) {
			e = new VodDownLoadEntity(vodId);
			list.add(e);
		}
		e.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(vodId);
		save();
		if (running == null)
			start(vodId);
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity e = find(vodId);
		Task task = running != null && running.entity == e ? running : null;
		if (e == null || task == null && !queue.remove(vodId))
			return;
		e.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		listener.onDLStop(vodId);
		if (task != null) {
			task.cancelled = true;
			ended(task);
		}
	}

	public void delete(List<String> vodIds) {
		for (String id : vodIds) {
			stop(id);
			synchronized (this) {
				VodDownLoadEntity e = find(id);
				if (e != null) {
					list.remove(e);
					new File(dir, id).delete();
					save();
				}
			}
		}
	}

	/** Ends the worker; the saved states stay as they are. */
	public synchronized void release() {
		queue.clear();
		if (running != null)
			running.cancelled = true;
		running = null;
	}

	private synchronized void start(String vodId) {
		VodDownLoadEntity e = find(vodId);
		queue.remove(vodId);
		running = new Task(e);
		running.start();
	}

	/** A download has ended: with auto-download-next on, the next waiting one starts. */
	private synchronized void ended(Task task) {
		if (running != task)
			return;
		running = null;
		if (autoDownloadNext && !queue.isEmpty())
			start(queue.peek());
	}

	/** Records a step of a task that is not cancelled, then calls back. */
	private synchronized boolean update(Task task, VodDownLoadStatus status, int percent, long length,
			String localPath, Runnable callback) {
		if (task.cancelled)
			return false;
		task.entity.nStatus = status.getStatus();
		task.entity.nPercent = percent;
		task.entity.nLength = length;
		task.entity.localPath = localPath;
		save();
		callback.run();
		return true;
	}

	private void fail(Task task, int code) {
		update(task, VodDownLoadStatus.FAILED, task.entity.nPercent, task.entity.nLength, "",
				() -> listener.onDLError(task.entity.downLoadId, code));
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity e : list)
			if (e.downLoadId.equals(vodId))
				return e;
		return null;
	}

	private void load() {
		File file = new File(dir, LIST_FILE);
		if (!file.isFile())
			return;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] f = line.split("\t", -1);
				VodDownLoadEntity e = new VodDownLoadEntity(f[0]);
				e.nStatus = Integer.parseInt(f[1]);
				e.nPercent = Integer.parseInt(f[2]);
				e.nLength = Long.parseLong(f[3]);
				e.localPath = f[4];
				list.add(e);
			}
		} catch (IOException e) {
			list.clear();
		}
	}

	private void save() {
		if (!dir.isDirectory())
			return;
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, LIST_FILE)))) {
			for (VodDownLoadEntity e : list)
				out.println(e.downLoadId + "\t" + e.nStatus + "\t" + e.nPercent + "\t"
						+ e.nLength + "\t" + e.localPath);
		} catch (IOException e) {
			// the list stays in memory
		}
	}
}
