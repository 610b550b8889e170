/*
 * Publishes messages on the mobile Redis channels and checks each push that the server from
 * stubs/StandInServer.java prints: the type inside its transmissionContent and its set of target
 * aliases. The lists test.listA and test.listB are rewritten in Redis before each test. Pushes are
 * taken off the shared queue one at a time in arrival order, so a test expecting several pushes
 * fixes their order too.
 */
package com.zaltenor.pushservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zaltenor.pushservice.service.MobileGTPush;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RList;
import org.redisson.client.codec.StringCodec;

/**
 * The mobile channels: each message makes a push of the job's type reach the push server's stand-in,
 * for the SHA1 aliases of exactly the ids meant.
 */
class MobileJobsTest extends PushServiceTestSupport {

	@BeforeEach
	void fillLists() {
		// The queue is static and fed for the whole run, so pushes left by earlier tests are
		// dropped here.
		pushes.clear();
		fill("test.listA", "id1", "id2");
		fill("test.listB", "id3");
	}

	@Test
	void strategyPushesToTheIdsOfEachList() throws Exception {
		publish("user.strategy.mobile", "5.1:test.listA,test.listB");
		// One push per list is expected, listA's first, since assertPush takes them in queue
		// order.
		assertPush("updateStrategy", "id1", "id2");
		assertPush("updateStrategy", "id3");
	}

	@Test
	void deleteDevicePushesToTheIds() throws Exception {
		publish("delete.device.mobile", "id1,id2");
		assertPush("removeDevice", "id1", "id2");
	}

	@Test
	void deleteUserPushesToTheIds() throws Exception {
		publish("delete.user.mobile", "id1,id2");
		assertPush("removeUser", "id1", "id2");
	}

	@Test
	void disableUserPushesToTheIds() throws Exception {
		publish("disable.user.mobile", "id1,id2");
		assertPush("disableUser", "id1", "id2");
	}

	@Test
	void clientUpdatePushesToTheIdsOfEachList() throws Exception {
		publish("client.update.mobile", "test.listA,test.listB");
		assertPush("clientUpdate", "id1", "id2");
		assertPush("clientUpdate", "id3");
	}

	@Test
	void generalChannelGatewayToAListAndPasswordToIds() throws Exception {
		// The middle field picks the push type: for gatewayApp the last field names a list, for
		// updatePassword it lists ids directly.
		publish("generalChannel.mobile", "x:gatewayApp:test.listB");
		assertPush("gatewayApp", "id3");
		publish("generalChannel.mobile", "x:updatePassword:id1,id2");
		assertPush("updatePassword", "id1", "id2");
	}

	private void fill(String listName, String... ids) {
		RList<String> list = redissonClient.getList(listName, StringCodec.INSTANCE);
		list.clear();
		// Set.of throws on duplicate ids, and the stored order is whatever the set iterates.
		list.addAll(Set.of(ids));
	}

	private void assertPush(String type, String... ids) throws Exception {
		// Waits up to 10 seconds; null means no push came.
		String push = pushes.poll(10, TimeUnit.SECONDS);
		assertNotNull(push, "no push of type " + type);
		JSONObject body = new JSONObject(push);
		// transmissionContent is itself a JSON string, parsed a second time to reach type.
		assertEquals(type, new JSONObject(body.getString("transmissionContent")).getString("type"));
		Set<String> aliases = new HashSet<>();
		JSONArray targets = body.getJSONArray("targets");
		for (int i = 0; i < targets.length(); i++) {
			aliases.add(targets.getJSONObject(i).getString("alias"));
		}
		Set<String> expected = new HashSet<>();
		for (String id : ids) {
			expected.add(MobileGTPush.sha1(id));
		}
		// Compared as sets, so target order doesn't matter: ids id1 and id2 expect exactly
		// {MobileGTPush.sha1("id1"), MobileGTPush.sha1("id2")}.
		assertEquals(expected, aliases);
	}
}
