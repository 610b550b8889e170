// Stand-in for the Getui push SDK's class of the same name (the SDK is not served by Maven Central).
package com.gexin.rp.sdk.base.impl;

/**
 * One receiver of a push: an app and the alias that the device is bound to.
 */
public class Target {

	private String appId;
	private String alias;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
