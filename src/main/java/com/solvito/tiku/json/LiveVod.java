/*
 * Holds one vod's stored status and local path, both empty until set.
 */
package com.solvito.tiku.json;

/*
 * 功能： 点播录制件在本地数据库中的记录
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
