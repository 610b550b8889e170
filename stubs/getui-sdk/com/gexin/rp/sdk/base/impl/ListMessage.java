// Stand-in for the Getui push SDK's class of the same name (the SDK is not served by Maven Central).
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.template.TransmissionTemplate;

/**
 * A message pushed to a list of targets.
 */
public class ListMessage {

	private TransmissionTemplate data;
	private boolean offline;
	private long offlineExpireTime;

	public TransmissionTemplate getData() {
		return data;
	}

	public void setData(TransmissionTemplate data) {
		this.data = data;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public long getOfflineExpireTime() {
		return offlineExpireTime;
	}

	public void setOfflineExpireTime(long offlineExpireTime) {
		this.offlineExpireTime = offlineExpireTime;
	}
}
