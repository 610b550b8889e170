/*
 * Bridges Redis pub/sub to server-sent events. Once Spring Boot has started, run subscribes string
 * listeners to a set of PC and mobile topics. Each listener checks that the channel name matches,
 * parses what it needs from the message text and calls a matching SseService method. Messages on
 * PC topics are split into company, user or device fields before sending. Most mobile topics pass
 * the raw text on under the channel name. Each listener catches its own exceptions, so a bad
 * message is logged and dropped and later messages are still handled.
 */
package com.zaltenor.pushservice.component;

import com.zaltenor.pushservice.service.SseService;
import com.zaltenor.pushservice.util.Utilities;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.redisson.client.codec.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class RedisChannelListener implements CommandLineRunner {

	private static Logger log = LoggerFactory.getLogger(RedisChannelListener.class);

	@Autowired
	private RedissonClient redissonClient;

	@Autowired
	private SseService sseService;

	// run method could be entry point for different message listeners, it would
	// be executed after the Spring boot initialized
	@Override
	public void run(String... args) {
		// StringCodec makes payloads arrive as plain Java strings, which lets the listeners below
		// use indexOf, substring and split on them.
		RTopic strategyPCTopic = redissonClient.getTopic("user.strategy.pc", StringCodec.INSTANCE);
		RTopic deleteDevicePCTopic = redissonClient.getTopic("delete.device.pc", StringCodec.INSTANCE);
		RTopic strategyMobileTopic = redissonClient.getTopic("user.strategy.mobile", StringCodec.INSTANCE);
		RTopic deleteDeviceMobileTopic = redissonClient.getTopic("delete.device.mobile", StringCodec.INSTANCE);
		redissonClient.getTopic("company.pc.configuration", StringCodec.INSTANCE);
		RTopic disablePCUserTopic = redissonClient.getTopic("disable.user.pc", StringCodec.INSTANCE);
		RTopic deletePCUserTopic = redissonClient.getTopic("delete.user.pc", StringCodec.INSTANCE);
		RTopic updatePCClientTopic = redissonClient.getTopic("client.update.pc", StringCodec.INSTANCE);

		RTopic disableMobileUserTopic = redissonClient.getTopic("disable.user.mobile", StringCodec.INSTANCE);
		RTopic deleteMobileUserTopic = redissonClient.getTopic("delete.user.mobile", StringCodec.INSTANCE);
		RTopic updateMobileClientTopic = redissonClient.getTopic("client.update.mobile", StringCodec.INSTANCE);

		RTopic generalPCTopic = redissonClient.getTopic("generalChannel.pc", StringCodec.INSTANCE);
		RTopic generalMobileTopic = redissonClient.getTopic("generalChannel.mobile", StringCodec.INSTANCE);

		// Messages look like "companyId.userIds:content". Only the company id and the text after
		// the first colon reach SseService.
		strategyPCTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				// Every received message is logged with its channel before any parsing, including
				// messages that are later dropped.
				log.info("publish msg to channel: " + channel);
				try {
					// The prefix before the first colon must contain a dot. "2.user1,user2:data"
					// gives the prefix "2.user1,user2", which splits into two parts, so it passes.
					// A message with no colon makes substring(0, -1) throw, and the catch below
					// logs it.
					if (channel.equals("user.strategy.pc") && msg.substring(0, msg.indexOf(":")).split("\\.").length > 1) {
						// to separate msg to "companyId" & "userIds" & "data"
						// e.g. "2.user1,user2:data"
						String companyId = msg.substring(0, msg.indexOf(":")).split("\\.")[0];
						// Only the first colon separates the fields, so colons inside the content
						// are kept. For "2.u1:a:b" the content is "a:b".
						String strategyContent = msg.substring(msg.indexOf(":") + 1);
						sseService.publishStrategy(companyId, strategyContent);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->strategyTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		
		// Messages are underscore-separated as "companyId_userId_deviceId".
		deleteDevicePCTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// At least three parts are required. "7_u1_d9" gives company "7", user "u1"
					// and device "d9". Any parts after the third are ignored, and "7_u1" is
					// dropped without a log entry.
					if (channel.equals("delete.device.pc") && msg.split("_").length > 2) {
						// to separate msg to "companyId" & "userId" & "deviceId"
						String companyID = msg.split("_")[0];
						String userID = msg.split("_")[1];
						String deviceID = msg.split("_")[2];
						sseService.sendRemoveDevice(companyID, userID,deviceID);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->deleteDeviceTopic：onMessage exception : " + ex.toString());
				}
			}
		});

		// update strategy
		strategyMobileTopic.addListener(String.class, new MessageListener<String>() {
			// The text after the first colon is published as the mobile strategy, with the channel
			// name as the event name.
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					if (channel.equals("user.strategy.mobile")) {
						// remove userInfo, to get strategy list
						// e.g. "5.1:["strategyList"]"
						String strategyList = msg.substring(msg.indexOf(":") + 1);
						sseService.publishMobileStrategy("user.strategy.mobile", strategyList);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->strategyTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// delete a mobile device
		deleteDeviceMobileTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// The raw message is passed through unparsed, with the channel name naming the
					// event. The same pattern is used for mobile user delete, disable and client
					// update below.
					if (channel.equals("delete.device.mobile")) {
						sseService.publishMobileStrategy("delete.device.mobile", msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->strategyTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// delete a mobile user
		deleteMobileUserTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {

					if (channel.equals("delete.user.mobile")) {
						sseService.publishMobileStrategy("delete.user.mobile", msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->deleteMobileUserTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// disable a mobile user
		disableMobileUserTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {

					if (channel.equals("disable.user.mobile")) {
						sseService.publishMobileStrategy("disable.user.mobile", msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->disableMobileUserTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// update client version of mobile device
		updateMobileClientTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {

					if (channel.equals("client.update.mobile")) {
						sseService.publishMobileStrategy("client.update.mobile", msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->updateMobileClientTopic：onMessage exception : " + ex.toString());
				}
			}
		});

		// disable a pc user
		disablePCUserTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// At least two underscore parts are required. "2_user1,user2_data" gives
					// company "2" and users "user1,user2", and the trailing "data" is not
					// forwarded.
					if (channel.equals("disable.user.pc") && msg.split("_").length > 1) {
						// to separate msg to "companyId" & "userIds" & "data"
						// e.g. "2_user1,user2_data"
						String companyID = msg.split("_")[0];
						String userID = msg.split("_")[1];
						sseService.sendDisablePCUser(companyID, userID);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->disablePCUserTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// delete a pc user
		deletePCUserTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// The parsing is the same as for disabling a PC user. Only the SseService call
					// differs.
					if (channel.equals("delete.user.pc") && msg.split("_").length > 1) {
						// to separate msg to "companyId" & "userIds" & "data"
						// e.g. "2_user1,user2_data"
						String companyID = msg.split("_")[0];
						String userID = msg.split("_")[1];
						sseService.sendDeletePCUser(companyID, userID);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->deletePCUserTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// update client version of pc device
		updatePCClientTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// The whole message goes to SseService only when Utilities.noNullNoEmpty
					// accepts it. There is no further parsing.
					if (channel.equals("client.update.pc") && Utilities.noNullNoEmpty(msg)) {
						sseService.sendClientUpdatePC(msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->updatePCClientTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// publish msg to pc-generalChannel
		generalPCTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// General PC broadcasts carry the message unchanged.
					if (channel.equals("generalChannel.pc") && Utilities.noNullNoEmpty(msg)) {
						sseService.sendGeneral_PC(msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->generalPCTopic：onMessage exception : " + ex.toString());
				}
			}
		});
		// publish msg to mobile-generalChannel
		generalMobileTopic.addListener(String.class, new MessageListener<String>() {
			@Override
			public void onMessage(CharSequence channel, String msg) {
				log.info("publish msg to channel: " + channel);
				try {
					// General mobile broadcasts carry the message unchanged, on the same terms as
					// the PC general channel.
					if (channel.equals("generalChannel.mobile") && Utilities.noNullNoEmpty(msg)) {
						sseService.sendGeneral_Mobile(msg);
					}
				} catch (Exception ex) {
					log.error("RedisChannelListener->generalMobileTopic：onMessage exception : " + ex.toString());
				}
			}
		});

  }
}
