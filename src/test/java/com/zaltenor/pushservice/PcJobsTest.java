/*
 * Drives the SSE endpoints over HTTP and the pc Redis channels, checking what each device's stream
 * receives. publishToStreams does most of the work: it opens four streams, publishes, reads one
 * event from each expected receiver and requires all of them to be equal. It then proves the
 * others got nothing by sending each one a keepalive and requiring PONG as its next data. Because
 * the PONG comes on the same stream in order, any event queued ahead of it fails the check.
 * Streams are unregistered at the end, so one test can call it twice.
 */
package com.zaltenor.pushservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * SSE connection jobs and the pc channels: each message reaches the streams of the right company's
 * right users and not the others.
 */
class PcJobsTest extends PushServiceTestSupport {

	@Test
	void registeredDeviceGetsPongOnKeepalive() throws Exception {
		SseStream stream = register("2_u1_pc1");
		get("/client/v3/push/keepalive/2_u1_pc1");
		// The keepalive answer comes on the device's stream, not in the HTTP response body.
		assertEquals("PONG", stream.next());
	}

	@Test
	void unregisteredDeviceStreamEnds() throws Exception {
		SseStream stream = register("2_u1_pc1");
		get("/client/v3/push/unregister/2_u1_pc1");
		// ended counts down once the response body ends, i.e. once the server has closed the
		// stream.
		assertTrue(stream.ended.await(10, TimeUnit.SECONDS));
		get("/client/v3/push/keepalive/2_u1_pc1");
		// Once the stream has ended nothing more is read, so the queue must not hold anything that
		// came before the end either.
		assertTrue(stream.data.isEmpty());
	}

	@Test
	void strategyReachesNamedUsersOfTheCompany() throws Exception {
		// Only 2_u1_pc1 and 2_u2_pc1 may get the event; 2_u3_pc1 and 3_u1_pc1 must see PONG first.
		JSONObject data = publishToStreams("user.strategy.pc", "2.1:2.1.u1,2.1.u2", "2_u1_pc1", "2_u2_pc1");
		assertEquals("pushNotification", data.getString("eventID"));
		assertEquals("pullVersion", data.getJSONObject("data").getString("name"));
	}

	@Test
	void deleteDeviceReachesTheUser() throws Exception {
		// The message names device dev9, not the open pc1, yet the event reaches the user's pc1
		// stream with dev9 in its content.
		JSONObject data = publishToStreams("delete.device.pc", "2_u1_dev9", "2_u1_pc1").getJSONObject("data");
		assertEquals("removeDevice", data.getString("name"));
		assertEquals("dev9", data.getJSONObject("content").getString("deviceId"));
	}

	@Test
	void disableAndDeleteUserReachTheUser() throws Exception {
		JSONObject data = publishToStreams("disable.user.pc", "2_u1", "2_u1_pc1").getJSONObject("data");
		assertEquals("disableUser", data.getString("name"));
		assertEquals("u1", data.getJSONObject("content").getString("userId"));
		data = publishToStreams("delete.user.pc", "2_u1", "2_u1_pc1").getJSONObject("data");
		assertEquals("removeUser", data.getString("name"));
		assertEquals("u1", data.getJSONObject("content").getString("userId"));
	}

	@Test
	void clientUpdateReachesTheWholeCompany() throws Exception {
		// The five comma-separated values map in order to url, type, version, md5 and fileName, as
		// the assertions below show.
		JSONObject data = publishToStreams("client.update.pc", "2:http://host/c.exe,exe,1.2,abc123,c.exe", "2_u1_pc1",
				"2_u2_pc1", "2_u3_pc1").getJSONObject("data");
		assertEquals("pullClientUpdate", data.getString("name"));
		assertEquals("http://host/c.exe", data.getString("url"));
		assertEquals("exe", data.getString("type"));
		assertEquals("1.2", data.getString("version"));
		assertEquals("abc123", data.getString("md5"));
		assertEquals("c.exe", data.getString("fileName"));
	}

	@Test
	void generalChannelGatewayToCompanyAndPasswordToUser() throws Exception {
		// gatewayApp reaches all three company-2 streams; updatePassword, with 2_u1 appended,
		// reaches only 2_u1_pc1.
		assertEquals("pullGateway", publishToStreams("generalChannel.pc", "2.1:gatewayApp", "2_u1_pc1", "2_u2_pc1",
				"2_u3_pc1").getJSONObject("data").getString("name"));
		assertEquals("passwordChanged", publishToStreams("generalChannel.pc", "2.1:updatePassword:2_u1", "2_u1_pc1")
				.getJSONObject("data").getString("name"));
	}

	/**
	 * Publishes the message with streams open for users u1, u2, u3 of company 2 and u1 of company 3;
	 * checks that the receivers get the same event and the others nothing before a PONG.
	 */
	private JSONObject publishToStreams(String channel, String message, String... receivers) throws Exception {
		List<String> expected = Arrays.asList(receivers);
		List<SseStream> open = List.of(register("2_u1_pc1"), register("2_u2_pc1"), register("2_u3_pc1"),
				register("3_u1_pc1"));
		publish(channel, message);
		String received = null;
		for (SseStream stream : open) {
			if (expected.contains(stream.deviceId)) {
				String data = stream.next();
				// Every expected receiver must get the same data string as the first one read.
				assertTrue(received == null || received.equals(data));
				received = data;
			}
		}
		for (SseStream stream : open) {
			if (!expected.contains(stream.deviceId)) {
				get("/client/v3/push/keepalive/" + stream.deviceId);
				// A non-receiver's first data must be the PONG its keepalive caused.
				assertEquals("PONG", stream.next(), stream.deviceId + " got an event meant for others");
			}
		}
		// Unregistering here, and not only in @AfterEach, frees the ids so that a second call can
		// register them again.
		for (SseStream stream : open) {
			get("/client/v3/push/unregister/" + stream.deviceId);
		}
		// The shared data parsed as JSON, holding the eventID and data fields.
		return new JSONObject(received);
	}
}
