// Stand-in for the Getui push SDK's class of the same name (the SDK is not served by Maven Central).
package com.gexin.rp.sdk.template;

/**
 * A pass-through message: the content is handed to the app as it is.
 */
public class TransmissionTemplate {

	private String appId;
	private String appkey;
	private int transmissionType;
	private String transmissionContent;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public int getTransmissionType() {
		return transmissionType;
	}

	public void setTransmissionType(int transmissionType) {
		this.transmissionType = transmissionType;
	}

	public String getTransmissionContent() {
		return transmissionContent;
	}

	public void setTransmissionContent(String transmissionContent) {
		this.transmissionContent = transmissionContent;
	}
}
