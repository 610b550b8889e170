// Stand-in for the Getui push SDK's class of the same name (the SDK is not served by Maven Central).
// It sends each push as one JSON POST to the host it is given.
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.Target;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the push server at {@code host}.
 */
public class IGtPush {

	private final String host;
	private final String appKey;
	private final Map<String, ListMessage> contents = new ConcurrentHashMap<>();

	public IGtPush(String host, String appKey, String masterSecret) {
		this.host = host;
		this.appKey = appKey;
	}

	/**
	 * Keeps the message for a later push to a list, and returns its content id.
	 */
	public String getContentId(ListMessage message) {
		String contentId = UUID.randomUUID().toString().replace("-", "");
		contents.put(contentId, message);
		return contentId;
	}

	/**
	 * Pushes the message of the content id to the targets.
	 */
	public void pushMessageToList(String contentId, List<Target> targets) throws IOException {
		ListMessage message = contents.remove(contentId);
		if (message == null) {
			throw new IllegalArgumentException("unknown contentId " + contentId);
		}
		JSONArray targetArray = new JSONArray();
		for (Target target : targets) {
			targetArray.put(new JSONObject().put("appId", target.getAppId()).put("alias", target.getAlias()));
		}
		JSONObject body = new JSONObject().put("appKey", appKey).put("contentId", contentId)
				.put("transmissionType", message.getData().getTransmissionType())
				.put("transmissionContent", message.getData().getTransmissionContent())
				.put("offline", message.isOffline()).put("offlineExpireTime", message.getOfflineExpireTime())
				.put("targets", targetArray);

		HttpURLConnection connection = (HttpURLConnection) new URL(host).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("push server answered HTTP " + status);
		}
		connection.getInputStream().close();
	}
}
