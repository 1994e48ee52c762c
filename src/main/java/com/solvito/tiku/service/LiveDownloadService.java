/*
 * Runs a background download queue for recorded lectures. On start it resumes unfinished
 * downloads, then takes add, delete, begin, stop and refresh commands as broadcasts. It copies
 * each downloader callback's status into the local database. After every command except add, and
 * after most callbacks, it snapshots the whole queue and broadcasts it, so listeners receive the
 * full list rather than a single change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;
import com.solvito.wantiku.Manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * 功能： 点播下载服务（后台服务，通过广播接收下载指令，并将下载列表以广播传递出去）
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	
    private LiveReceiver receiver;
    private IntentFilter filter;
	private final static String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private static final int DURTIME = 2000;
	private String currentVodId;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Database helper holding one LiveVod row per download id; each state callback reads that row
	 * and rewrites its status.
	 */
	private DatabaseUtil baseUtil;
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil=new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// The service itself is the listener, so the onDL callbacks below receive the downloader's
		// state changes; auto-download-next lets the queue move to the next entry when one ends.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);
		// 恢复未完成的下载任务
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() || 
					downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus())
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKCJkuaijizc.tiku.live.vod.add");
		filter.addAction("com.solvito.WNKCJkuaijizc.tiku.live.vod.delete");
		filter.addAction("com.solvito.WNKCJkuaijizc.tiku.live.vod.begin");
		filter.addAction("com.solvito.WNKCJkuaijizc.tiku.live.vod.stop");
		filter.addAction("com.solvito.WNKCJkuaijizc.tiku.live.vod.notifylist.service");
		
		// Registered with a permission, so only senders holding it can deliver commands.
		registerReceiver(receiver, filter, Manifest.permission.JPUSH_MESSAGE, null);//注册广播接收者 
	}
	

	/**
	 * Delete takes a list of ids under "vodlist"; the other commands take one id under "vodId".
	 * Every branch except add ends by broadcasting the refreshed list, while add reports problems
	 * through a toast instead.
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if("com.solvito.WNKCJkuaijizc.tiku.live.vod.add".equals(action)){
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.WNKCJkuaijizc.tiku.live.vod.delete".equals(action)){
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.WNKCJkuaijizc.tiku.live.vod.begin".equals(action)){
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.WNKCJkuaijizc.tiku.live.vod.stop".equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if("com.solvito.WNKCJkuaijizc.tiku.live.vod.notifylist.service".equals(action)){//通知
					notifyData(4);
			}
		}
	}
	
	/**
	 * Static sequence counter, so it keeps counting across service instances in the same process.
	 */
	private static int index = 0;
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus()+"";
		// The local path is stored with the finished status so the file can be found later.
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Sends no percent of its own; the new percentage travels inside the list snapshot built
		// by notifyData.
		notifyData(6);
	}
	
	@Override
	public void onDLPrepare(String vodDownLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + vodDownLoadId);
		currentVodId=vodDownLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(vodDownLoadId);
		// Writes the literal status "100" to the row of the id being prepared, which is also
		// remembered in currentVodId.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, vodDownLoadId);
		notifyData(7);
	}
	@Override
	public void onDLStart(String vodDownLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + vodDownLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(vodDownLoadId);
		vodBean.status =VodDownLoadStatus.START.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, vodDownLoadId);
		
		notifyData(8);
	}
	
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Only rows whose stored status is non-empty are switched to STOP and announced; others
		// are left untouched and no list is sent.
		if(!"".equals(vodBean.status)){
			vodBean.status =VodDownLoadStatus.STOP.getStatus()+"";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}
	
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status =VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistering first keeps new commands from reaching the downloader while it is
		// released.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	
	/**
	 * Return codes 1, 3, 4, 5 and 6 each show their own toast; any other code shows nothing.
	 * Auto-download-next is set again so the queue keeps advancing after this task.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);

		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
			}
		}

	}
	
	/**
	 * 用于向界面传递消息
	 */
	private void notifyData(int tag) {
		// Copies status, subject, percent, id and length of each queue entry into serializable
		// VodDownEntity objects; an empty queue still sends an empty list.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// The tag only controls extra logging: tag 5, sent after a finish, logs the queue size and
		// every entry's nickname.
		if(tag==5){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for(int i=0;i<downloadList.size();i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.status = downloadList.get(i).getnStatus();
			entity.vodSubject = downloadList.get(i).getVodSubject();
			entity.percent = downloadList.get(i).getnPercent();
			entity.downloadId = downloadList.get(i).getDownLoadId();
			entity.length = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.WNKCJkuaijizc.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable)downlist);
		// Each broadcast carries the next number, so the third list sent carries 2.
		intent.putExtra("index", index++);
		sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
	}
	
}
