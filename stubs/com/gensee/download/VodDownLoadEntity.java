/*
 * Stand-in for the Gensee SDK's download list entry (no registry serves the SDK).
 * The stand-in has no catalogue, so the subject and nick name are the vodId.
 */
package com.gensee.download;

public class VodDownLoadEntity {
	String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;
	String localPath = "";

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	VodDownLoadEntity copy() {
		VodDownLoadEntity e = new VodDownLoadEntity(downLoadId);
		e.nStatus = nStatus;
		e.nPercent = nPercent;
		e.nLength = nLength;
		e.localPath = localPath;
		return e;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
