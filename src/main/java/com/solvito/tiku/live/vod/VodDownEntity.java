/*
 * Plain Serializable record of one download's state, so a list of them can travel as an Intent
 * extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/*
 * 功能： 下载列表中的一项，由下载服务以广播传给界面
 */
public class VodDownEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int status;
	public String vodSubject;
	public int percent;
	public String downloadId;
	public long length;
}
