/*
 * Sends pass-through messages to mobile users through the Getui push SDK. sendNotification builds
 * the JSON payload with notificationTemplate and makes one target per user id, using the SHA-1 hex
 * of that id (from sha1) as the alias. It then pushes a single list message to all the targets.
 * The four getui.* property values are read on every call, because a new IGtPush client is built
 * for each send.
 */
package com.zaltenor.pushservice.service;

import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.http.IGtPush;
import com.gexin.rp.sdk.template.TransmissionTemplate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MobileGTPush {
	private static Logger log = LoggerFactory.getLogger(MobileGTPush.class);
	
	@Value("${getui.appId}")
	private String appId;
	@Value("${getui.appKey}")
	private String appKey;
	@Value("${getui.masterSecret}")
	private String masterSecret;
	@Value("${getui.host}")
	private String host;

	/**
	 * type matters only for the generalChannel.mobile topic, and the callers shown pass null for
	 * every other topic. Hashing and sending failures are logged and swallowed, so the caller gets
	 * no failure signal.
	 */
	public void sendNotification(String type, String topic, List<String> userList) {
		IGtPush push = new IGtPush(host, appKey, masterSecret);
		TransmissionTemplate template = notificationTemplate(topic, type);
		// 定义"群推接口案例"
		ListMessage message = new ListMessage(); // 设置消息离线时间接口setOfflineExpireTime，当前设置为72小时。
		message.setData(template);
		//is offline message
		message.setOffline(true);
        //storage time is 3 days
		message.setOfflineExpireTime(1000L * 3600 * 24 * 3);
		
		log.info("sendNotification for mobile device userList ");
		try {
			List targets = new ArrayList();
			// 透传消息推送给指定用户列表。
			for (String userID : userList) {
				Target target = new Target();
				target.setAppId(appId);
				// Aliases are hashed, so a device is reached only if it is bound under the same
				// 40-character lowercase hex of the user id.
				target.setAlias(sha1(userID));
				targets.add(target);
			}
			// getContentId registers the message content and returns a task id; pushMessageToList
			// then delivers that task to every target in one call.
			String taskId = push.getContentId(message);
	        push.pushMessageToList(taskId, targets);
		} catch (Exception ex) {
			log.error("sendNotification for Mobile device errors occurs: " + ex.toString());
		}
	}

	public TransmissionTemplate notificationTemplate(String topic,String type) {
		TransmissionTemplate template = new TransmissionTemplate();
		template.setAppId(appId);
		template.setAppkey(appKey);
		
		//getting current timestamp in type of long
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		//format timestamp
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		JSONObject notification = new JSONObject();
		// Each topic is tested in its own if. Known topics set a fixed type, except
		// generalChannel.mobile, which copies the caller's type. An unrecognised topic leaves the
		// payload as {} with no timestamp. Example: disable.user.mobile yields
		// {"type":"disableUser","timeStamp":"yyyy-MM-dd HH:mm:ss"}, formatted in the server's
		// default time zone.
		if(topic.equals("user.strategy.mobile")) {
			notification.put("type", "updateStrategy");
			notification.put("timeStamp", dateFormat.format(date));
		}
		if(topic.equals("disable.user.mobile")) {
			notification.put("type", "disableUser");
			notification.put("timeStamp", dateFormat.format(date));
		}
		if(topic.equals("delete.user.mobile")) {
			notification.put("type", "removeUser");
			notification.put("timeStamp", dateFormat.format(date));
		}
		if(topic.equals("delete.device.mobile")) {
			notification.put("type", "removeDevice");
			notification.put("timeStamp", dateFormat.format(date));
		}
		if(topic.equals("client.update.mobile")) {
			notification.put("type", "clientUpdate");
			notification.put("timeStamp", dateFormat.format(date));
		}
		if(topic.equals("generalChannel.mobile")) {
			notification.put("type", type);
			notification.put("timeStamp", dateFormat.format(date));
		}
		// 透传消息设置，1为强制启动应用，客户端接收到消息后就会立即启动应用；2为等待应用启动
		template.setTransmissionType(2);
		template.setTransmissionContent(notification.toString());

		return template;
	}

	 /**
	  * Hex-encodes the SHA-1 digest. Each of the 20 bytes becomes two lowercase hex digits, giving
	  * 40 characters. A negative byte is shifted into 0–255, so -1 becomes 255 and prints ff.
	  * Values under 16 get a leading zero, so 10 prints 0a.
	  */
	 public static String sha1(String data) throws NoSuchAlgorithmException {  
	         MessageDigest md = MessageDigest.getInstance("SHA1");  
	         md.update(data.getBytes());  
	         StringBuffer buf = new StringBuffer();  
	         byte[] bits = md.digest();  
	         for (int i = 0; i < bits.length; i++) {  
	             int value = bits[i];  
	             if (value < 0)  
	                 value += 256;  
	             if (value < 16)  
	                 buf.append("0");  
	             buf.append(Integer.toHexString(value));  
	         }  
	         return buf.toString();  
	 }

}
