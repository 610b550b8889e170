/*
 * Turns backend notifications into pushes: desktop clients get server-sent events and mobile users
 * get Getui messages through MobileGTPush. Connected client ids come from
 * SseEventBus.getAllClientIds and are filtered on their underscore-separated fields, first by
 * company and then by user. Each match gets its own event, published through Spring's
 * ApplicationEventPublisher under the name sseConnected; the JSON payload's eventID tells the
 * client what happened. Mobile recipients arrive either inline as comma-separated ids or as names
 * of Redis lists read through Redisson. Most methods catch and log exceptions around their
 * delivery work instead of rethrowing.
 */
package com.zaltenor.pushservice.service;

import com.zaltenor.pushservice.util.Utilities;
import com.zaltenor.sse.eventbus.SseEvent;
import com.zaltenor.sse.eventbus.SseEventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.redisson.api.RList;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class SseService {
	 
	private static Logger log = LoggerFactory.getLogger(SseService.class);
	
	/**
	 * Used only to open Redis lists of mobile user ids by name, read as plain strings via
	 * StringCodec.
	 */
	@Autowired
	private RedissonClient redissonClient;

	/**
	 * Every desktop event in this class goes out through this publisher rather than through
	 * eventBus.
	 */
	private final ApplicationEventPublisher eventPublisher;
	
	/**
	 * Used here only to list the ids of currently connected clients.
	 */
	@Autowired
    private SseEventBus eventBus;
	
	@Autowired
	private MobileGTPush mobileGTPush;

	public SseService(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}


	/**
	 * Publishes with no client ids attached, unlike every other send in this class.
	 */
	public void broadcastEvent(String eventName, String eventInfo) {
		try {
			eventPublisher.publishEvent(SseEvent.of(eventName, eventInfo));
		}catch (Exception ex) {
			log.error("Error occurs when broadcasting event: " + eventName + ",info: " + eventInfo + "Exception : " +  ex.toString());
		}
	}

	/**
	 * Wraps the id in a one-element set so the event targets just that client. An id that
	 * Utilities.noNullNoEmpty rejects sends nothing and logs nothing.
	 */
	public void broadcastEvent(String eventName, String eventInfo, String deviceId) {
		if (Utilities.noNullNoEmpty(deviceId)) {

			Set<String> oneClientId=new HashSet<>();
			oneClientId.add(deviceId);
			try {
				eventPublisher.publishEvent(SseEvent.builder().event(eventName).data(eventInfo).clientIds(oneClientId).build());
			} catch (Exception ex) {
				log.error("Error occurs when broadcast event to one deviceId : " + deviceId + ", ex : " +  ex.toString());
			}
				
		}
	}
	
	/**
	 * The three QR methods send the same eventID, qrScanned, and differ only in data.status:
	 * scanned, timeout or cancelled. Example payload:
	 * {"eventID":"qrScanned","data":{"status":"timeout"}}.
	 */
	public void sendQrScannedEvent(String deviceId) {
		log.info("sendQrScannedEvent ，deviceId= " + deviceId);
		JSONObject qrScannedObj = new JSONObject();
		
		qrScannedObj.put("eventID", "qrScanned");
		
		JSONObject activeObj = new JSONObject();
		activeObj.put("status", "scanned");
		
		qrScannedObj.put("data", activeObj);
		
		try {
			broadcastEvent("sseConnected", qrScannedObj.toString(), deviceId);
			
		}catch (Exception ex) {
			log.error("sendQrScannedEvent exception = " + ex.toString());
		}
	}
	
	public void sendQrcodeTimeoutEvent(String deviceId) {
		log.info("sendQrcodeTimeoutEvent ，deviceId= " + deviceId);
		JSONObject qrScannedObj = new JSONObject();
		
		qrScannedObj.put("eventID", "qrScanned");
		
		JSONObject activeObj = new JSONObject();
		activeObj.put("status", "timeout");
		
		qrScannedObj.put("data", activeObj);
		
		try {
			broadcastEvent("sseConnected", qrScannedObj.toString(), deviceId);
			
		}catch (Exception ex) {
			log.error("sendQrcodeTimeoutEvent exception = " + ex.toString());
		}
	}
	
	public void sendCancelLoginEvent(String deviceId) {
		log.info("sendCancelLoginEvent ，deviceId= " + deviceId);
		JSONObject qrScannedObj = new JSONObject();
		
		qrScannedObj.put("eventID", "qrScanned");
		
		JSONObject activeObj = new JSONObject();
		activeObj.put("status", "cancelled");
		
		qrScannedObj.put("data", activeObj);
		
		try {
			broadcastEvent("sseConnected", qrScannedObj.toString(), deviceId);
			
		}catch (Exception ex) {
			log.error("sendCancelLoginEvent exception = " + ex.toString());
		}
	}
	
	/**
	 * The identity string is nested as data.identity under eventID allowLogin. The whole payload,
	 * identity included, is written to the info log.
	 */
	public void sendAllowLoginEvent(String deviceId,String identityInfo) {
		
		JSONObject allowLoginObj = new JSONObject();
		allowLoginObj.put("eventID", "allowLogin");
		
		JSONObject identityObj = new JSONObject();
		identityObj.put("identity", identityInfo);
		
		allowLoginObj.put("data", identityObj);
		
		
		try {
			log.info("sendAllowLoginEvent， allowLoginObj = " + allowLoginObj.toString());
			broadcastEvent("sseConnected", allowLoginObj.toString(), deviceId);
			
		}catch (Exception ex) {
			log.error("sendAllowLoginEvent exception = " + ex.toString());
		}
	}

	
	
	/**
	 * strategyContent is a comma-separated list of dotted keys whose third segment is a user id;
	 * for example a.b.u7 yields u7. A key with fewer than three segments throws inside the try, so
	 * the remaining keys are skipped. A user listed twice is notified twice.
	 */
	public void publishStrategy(String companyId, String strategyContent ) {
		
		String[] strategyUserIDs = strategyContent.split(","); 
		
		
		Set<String> allClients = eventBus.getAllClientIds();
		
		
		Set<String> companyClients = new HashSet<>();
		
		//getting current timestamp in type of long
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		//format timestamp
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log.info("Publish strategy content to all connected affected clients, companyID : " + companyId);
		try {
			
			for (String client : allClients) {
				// Client ids follow companyId_userId_...; the first field selects the company, so
				// c1_u7_pc belongs to c1. The same filter is repeated in the methods below.
				if (client.split("_")[0].equals(companyId)) {
					companyClients.add(client);
				}
			}
			
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("name", "pullVersion");
			dataObj.put("timeStamp", dateFormat.format(date));
			
			JSONObject strategyObj = new JSONObject();
			// The payload carries only the name pullVersion and a timestamp, none of
			// strategyContent.
			strategyObj.put("eventID", "pushNotification");
			strategyObj.put("data", dataObj);
			
			for (String key : strategyUserIDs) {
				String userID = key.split("\\.")[2];
				for (String clientID : companyClients) {
					// The second underscore field is the user, so c1_u7_pc matches u7.
					// broadcastEvent then re-checks the id and publishes to that single client.
					if(userID.equals(clientID.split("_")[1])) {
						broadcastEvent("sseConnected", strategyObj.toString(),clientID);
					}
				}
			}
		
			
		}catch (Exception ex) {
			log.error("publishStrategy exception = " + ex.toString());
		}
		
	}
	
	/**
	 * Notifies every connected client of userID in companyID that deviceInfo was removed. The
	 * pushMessage event's data holds name removeDevice, content.deviceId and a timestamp.
	 * sendDisablePCUser and sendDeletePCUser follow the same steps with name disableUser or
	 * removeUser and content.userId.
	 */
	public void sendRemoveDevice(String companyID, String userID,String deviceInfo ) {
		
		log.info("sendRemoveDevice , userID : " + userID);
		
		//getting current timestamp in type of long
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		//format timestamp
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
		
			Set<String> allClients = eventBus.getAllClientIds();
			
			
			Set<String> companyClients = new HashSet<>();
			
			for (String client : allClients) {
				if (client.split("_")[0].equals(companyID)) {
					companyClients.add(client);
				}
			}
			
			JSONObject deviceIdObj = new JSONObject();
			deviceIdObj.put("deviceId", deviceInfo);

			JSONObject dataObj = new JSONObject();
			dataObj.put("name", "removeDevice");
			dataObj.put("content", deviceIdObj);
			dataObj.put("timeStamp", dateFormat.format(date));
			
			JSONObject deviceObj = new JSONObject();
			deviceObj.put("eventID", "pushMessage");
			deviceObj.put("data", dataObj);
			
			
			log.info("Publish sendRemoveDevice content to all connected affected clients, companyID : " + companyID);
		    sendToAffectedClients(userID,companyClients,deviceObj);
		    
		}catch (Exception ex) {
			log.error("sendRemoveDevice error occurs: " + ex.toString());
        }
		
	}
	
	
/**
 * For the three listed topics, the comma list holds the ids themselves. Any other topic holds
 * comma-separated Redis list names, and each list is pushed separately. Example:
 * delete.user.mobile with u1,u2 sends one push to two targets, while user.strategy.mobile with
 * k1,k2 sends two pushes, one per list.
 */
public void publishMobileStrategy(String topic, String mobileStrategyList) {
		
	try {	
		if(topic.equals("delete.device.mobile")||topic.equals("disable.user.mobile")||topic.equals("delete.user.mobile")) {
			String[] deviceIDs = mobileStrategyList.split(",");
            List<String> targets=new ArrayList<>();
			for (String key : deviceIDs) {
				targets.add(key);
			}
			mobileGTPush.sendNotification(null, topic, targets);
		}else {
			String[] listIDs = mobileStrategyList.split(",");
			for (String key : listIDs) {
				// RList is a Redis-backed List, so the ids are read from Redis when
				// sendNotification iterates it.
				RList<String> mobileStrategyUserList = redissonClient.getList(key,StringCodec.INSTANCE);
				mobileGTPush.sendNotification(null, topic, mobileStrategyUserList);
			}
		}
		
	}catch (Exception ex) {
		log.error("publishMobileStrategy exception = " + ex.toString());
	}
	
}


	public void sendDisablePCUser(String companyID, String userID) {
		log.info("sendDisablePCUser , userID : " + userID);
		try {
			
			Set<String> allClients = eventBus.getAllClientIds();
			
			
			Set<String> companyClients = new HashSet<>();
			
			for (String client : allClients) {
				if (client.split("_")[0].equals(companyID)) {
					companyClients.add(client);
				}
			}
		
			//getting current timestamp in type of long
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			//format timestamp
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			JSONObject userIdObj = new JSONObject();
			userIdObj.put("userId", userID);

			JSONObject dataObj = new JSONObject();
			dataObj.put("name", "disableUser");
			dataObj.put("content", userIdObj);
			dataObj.put("timeStamp", dateFormat.format(date));
			
			JSONObject deviceObj = new JSONObject();
			deviceObj.put("eventID", "pushMessage");
			deviceObj.put("data", dataObj);
			
			
			log.info("Publish sendDisablePCUser content to all connected affected clients, companyID : " + companyID);
		    sendToAffectedClients(userID,companyClients,deviceObj);
		    
		}catch (Exception ex) {
			log.error("sendDisablePCUser exception = " + ex.toString());
		}
	}
	
	public void sendDeletePCUser(String companyID, String userID) {
		log.info("sendDeletePCUser , userID : " + userID);
		try {
			
			Set<String> allClients = eventBus.getAllClientIds();
			
			
			Set<String> companyClients = new HashSet<>();
			
			for (String client : allClients) {
				if (client.split("_")[0].equals(companyID)) {
					companyClients.add(client);
				}
			}
		
			//getting current timestamp in type of long
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			//format timestamp
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			JSONObject userIdObj = new JSONObject();
			userIdObj.put("userId", userID);

			JSONObject dataObj = new JSONObject();
			dataObj.put("name", "removeUser");
			dataObj.put("content", userIdObj);
			dataObj.put("timeStamp", dateFormat.format(date));
			
			JSONObject deviceObj = new JSONObject();
			deviceObj.put("eventID", "pushMessage");
			deviceObj.put("data", dataObj);
			
			
			log.info("Publish sendDeletePCUser content to all connected affected clients, companyID : " + companyID);
		    sendToAffectedClients(userID,companyClients,deviceObj);
		    
		}catch (Exception ex) {
			log.error("sendDeletePCUser exception = " + ex.toString());
		}
	}
	
	
	/**
	 * msg is companyID:url,type,version,md5,fileName. indexOf keeps everything after the first
	 * colon, so later colons stay in clientInfo; for example c1:u,full,2.0,abc,f.zip gives
	 * companyID c1 and five fields. Fewer than five comma fields throws inside the try, and
	 * nothing is sent.
	 */
	public void sendClientUpdatePC(String msg) {
		
		String companyID = msg.split(":")[0];
		
		String clientInfo = msg.substring(msg.indexOf(":") + 1);
		
		log.info("sendClientUpdatePC , companyID : " + companyID);
		try {
			//getting current timestamp in type of long
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			//format timestamp
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("name", "pullClientUpdate");
			dataObj.put("url", clientInfo.split(",")[0]);
			dataObj.put("type", clientInfo.split(",")[1]);
			dataObj.put("version", clientInfo.split(",")[2]);
			dataObj.put("md5", clientInfo.split(",")[3]);
			dataObj.put("fileName", clientInfo.split(",")[4]);
			dataObj.put("timeStamp", dateFormat.format(date));
			
			JSONObject notificationObj = new JSONObject();
			notificationObj.put("eventID", "pushNotification");
			notificationObj.put("data", dataObj);
			
			
			 Set<String> allClients = eventBus.getAllClientIds();
			 // Every connected client of the company receives this, not one user's clients.
			 sendToAllClients(companyID,notificationObj,allClients);
		    
		}catch (Exception ex) {
			log.error("sendClientUpdatePC exception = " + ex.toString());
		}
		
	}
	
	
	
	/**
	 * The company id is the first colon field up to its first dot, and the second colon field
	 * picks the action. A message with fewer than two colon fields throws before the try and
	 * reaches the caller. gatewayApp goes to every client of the company, updatePassword goes only
	 * to one user's clients, and any other action sends nothing.
	 */
	public void sendGeneral_PC(String msg) {
		
		String actionName = msg.split(":")[1];
		
		String companyId = msg.split(":")[0].split("\\.")[0];
		
		log.info("sendGeneral_PC, actionName : "+ actionName + ", companyId :" + companyId);
		
		//getting current timestamp in type of long
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		//format timestamp
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		JSONObject dataObj = new JSONObject();
		JSONObject notificationObj = new JSONObject();
		try {	
			if(actionName.equals("gatewayApp")) {
				dataObj.put("name", "pullGateway");
				dataObj.put("timeStamp", dateFormat.format(date));
				
				notificationObj.put("eventID", "pushNotification");
				notificationObj.put("data", dataObj);
				
				
				Set<String> allClients = eventBus.getAllClientIds();
				 sendToAllClients(companyId,notificationObj,allClients);
				
			}
			
			if(actionName.equals("updatePassword")) {
				Set<String> allClients = eventBus.getAllClientIds();
				
				
				Set<String> companyClients = new HashSet<>();
				
				for (String client : allClients) {
					if (client.split("_")[0].equals(companyId)) {
						companyClients.add(client);
					}
				}
				
				// Only the first comma item of the third colon field is used, and its second
				// underscore field is the user. For example c1.x:updatePassword:c1_u7_pc,c1_u8_pc
				// targets u7 alone.
				String userID = msg.split(":")[2].split(",")[0].split("_")[1];
				
				dataObj.put("name", "passwordChanged");
				dataObj.put("timeStamp", dateFormat.format(date));
				
				notificationObj.put("eventID", "pushNotification");
				notificationObj.put("data", dataObj);
				
				sendToAffectedClients(userID,companyClients,notificationObj);
				
			}
		
		}catch (Exception ex) {
			log.error("sendGeneral_PC, companyId: "+companyId + ", exception = " + ex.toString());
		}
		
	}
	
/**
 * Mobile counterpart of sendGeneral_PC on the same message shape. For gatewayApp the third colon
 * field is a Redis list name of user ids; for updatePassword it is a comma list of ids. Both send
 * under topic generalChannel.mobile with the action name as the payload type.
 */
public void sendGeneral_Mobile(String msg) {
		
	    
		String actionName = msg.split(":")[1];
		
		String type=null;
		
		log.info("sendGeneral_Mobile channel msg to mobile clients");
		
		try {	
			if(actionName.equals("gatewayApp")) {
				String listID = msg.split(":")[2];
				type="gatewayApp";
				if(actionName.equals("gatewayApp")) {
					RList<String> mobileStrategyUserList = redissonClient.getList(listID,StringCodec.INSTANCE);
					mobileGTPush.sendNotification(type, "generalChannel.mobile", mobileStrategyUserList);
				}
				
			}
			
			if(actionName.equals("updatePassword")) {
				String[] deviceIDs = msg.split(":")[2].split(",");
				List<String> targets=new ArrayList<>();
				type="updatePassword";
				for (String key : deviceIDs) {
					targets.add(key);
				}
				mobileGTPush.sendNotification(type, "generalChannel.mobile", targets);
			}

		}catch (Exception ex) {
			log.error("sendGeneral_Mobile occurs error, : " + ex.toString());
		}
		
	}


	/**
	 * Publishes one event per client whose first underscore field equals companyId, each with a
	 * one-element client set. It has no catch of its own, so the callers' try blocks handle its
	 * failures.
	 */
	private void sendToAllClients(String companyId, JSONObject obj, Set<String> allClients) {
		
		for (String client : allClients) {
			if (client.split("_")[0].equals(companyId)) {
				Set<String> oneClient = new HashSet<>();
				oneClient.add(client);
				eventPublisher.publishEvent(SseEvent.builder().event("sseConnected").data(obj.toString()).clientIds(oneClient).build());
			}
		}
	}


	/**
	 * Each client id whose second underscore field equals userID gets its own event. An id with no
	 * underscore throws at index 1, and the catch then ends the loop, so clients later in the
	 * set's iteration order are skipped.
	 */
	public void sendToAffectedClients(String userID, Set<String> companyClients,JSONObject obj) {
		
		try {
			for (String clientID : companyClients) {
				if(userID.equals(clientID.split("_")[1])) {
					Set<String> oneClient = new HashSet<>();
					oneClient.add(clientID);
					eventPublisher.publishEvent(SseEvent.builder().event("sseConnected").data(obj.toString()).clientIds(oneClient).build());
				}
			}
		}catch (Exception ex) {
			log.error("Error occurs in sendToAffectedClients : "+ex.toString());
		}
		
	}


	

}
