/*
 * Walks the QR login flow end to end. A device asks for a QR code whose randomId the service
 * keeps, with the device id, in the Redis map cache deviceRandomObj. A scan is then posted with an
 * access token that the application checks against the stub server, and the device's SSE stream
 * gets qrScanned, cancelled or allowLogin events. scan, cancel and allow send the access-token
 * header, and newRandomId fetches a fresh code for each attempt. scanErrors covers each error code
 * the stub server can cause, plus unknown and aged randomIds.
 */
package com.zaltenor.pushservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenor.pushservice.controller.QrLoginController;

import java.net.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.redisson.api.RMapCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * QR login through the controller, Redis, the stand-in manager server and the device's SSE stream.
 */
class QrLoginJobsTest extends PushServiceTestSupport {

	private static final String DEVICE = "2_u1_pc1";
	/**
	 * The exact data a device gets after a successful scan.
	 */
	private static final String SCANNED_EVENT = "{\"eventID\":\"qrScanned\",\"data\":{\"status\":\"scanned\"}}";

	@Value("${manager.domain}")
	String managerDomain;

	@Autowired
	QrLoginController qrLoginController;

	@Test
	void qrCodeKeepsRandomIdInRedis() throws Exception {
		String qrcode = new JSONObject(get("/client/v3/push/qrlogin/qrcode?deviceId=" + DEVICE)).getString("qrcode");
		String prefix = managerDomain + "/client/v3/push/qrlogin?randomId=";
		assertTrue(qrcode.startsWith(prefix) && qrcode.endsWith("&deviceId=" + DEVICE), qrcode);
		// The randomId runs from the end of the prefix to the first '&'.
		String randomId = qrcode.substring(prefix.length(), qrcode.indexOf('&'));
		RMapCache<String, JSONObject> randomMap = redissonClient.getMapCache("deviceRandomObj");
		assertEquals(DEVICE, randomMap.get(randomId).getString("deviceId"));
		// An empty deviceId gets a plain-text error instead of JSON.
		assertEquals("bad request, missing parameter deviceId", get("/client/v3/push/qrlogin/qrcode?deviceId="));
	}

	@Test
	void scanWithGoodTokenTellsTheDevice() throws Exception {
		SseStream stream = register(DEVICE);
		// tok2 belongs to company 2 on the stub server, matching companyId "2", so errCode is "0".
		JSONObject answer = new JSONObject(scan(newRandomId(), "tok2", "2"));
		assertEquals("0", answer.getString("errCode"));
		assertEquals(DEVICE, answer.getJSONObject("data").getString("deviceId"));
		assertEquals(SCANNED_EVENT, stream.next());
	}

	@Test
	void scanErrors() throws Exception {
		SseStream stream = register(DEVICE);
		// An unknown randomId gets E1000, and the device's stream still gets a qrScanned event
		// with status timeout.
		assertEquals("E1000", errCode(scan("unknown", "tok2", "2")));
		assertEquals("{\"eventID\":\"qrScanned\",\"data\":{\"status\":\"timeout\"}}", stream.next());

		RMapCache<String, JSONObject> randomMap = redissonClient.getMapCache("deviceRandomObj");
		// Stamped 61 000 ms before now; the scan then gets E1000 just as an unknown id does.
		randomMap.put("old", new JSONObject().put("deviceId", DEVICE).put("timeStamp", System.currentTimeMillis() - 61000));
		assertEquals("E1000", errCode(scan("old", "tok2", "2")));

		// The stub server answers 403 for a token it doesn't list, which the application reports
		// as E1001.
		assertEquals("E1001", errCode(scan(newRandomId(), "unknown-token", "2")));
		// tok3 belongs to company 3 while companyId is "2", so the stub server answers E1003.
		assertEquals("E1003", errCode(scan(newRandomId(), "tok3", "2")));
		// With the controller's secretKey no longer equal to the stub server's secret, the JWT
		// check on the access-token header fails and the server answers E1002; finally restores it
		// because the controller bean is shared by later tests.
		ReflectionTestUtils.setField(qrLoginController, "secretKey", "another-secret");
		try {
			assertEquals("E1002", errCode(scan(newRandomId(), "tok2", "2")));
		} finally {
			ReflectionTestUtils.setField(qrLoginController, "secretKey", SECRET);
		}
	}

	@Test
	void cancelTellsTheDevice() throws Exception {
		SseStream stream = register(DEVICE);
		scan(newRandomId(), "tok2", "2");
		assertEquals(SCANNED_EVENT, stream.next());
		// After tok2 scanned, a cancel with tok3 is refused and sends nothing, so the next event
		// must be the cancelled one.
		assertEquals("E1000", errCode(cancel("tok3")));
		assertEquals("{\"errCode\":\"0\",\"message\":\"\"}", cancel("tok2"));
		assertEquals("{\"eventID\":\"qrScanned\",\"data\":{\"status\":\"cancelled\"}}", stream.next());
	}

	@Test
	void allowHandsTheIdentityToTheDevice() throws Exception {
		SseStream stream = register(DEVICE);
		scan(newRandomId(), "tok2", "2");
		assertEquals(SCANNED_EVENT, stream.next());
		// Likewise a refused allow sends nothing; the identity posted with tok2 then reaches the
		// device.
		assertEquals("E1000", errCode(allow("tok3", "mallory")));
		assertEquals("{\"errCode\":\"0\",\"message\":\"\"}", allow("tok2", "alice"));
		assertEquals("{\"eventID\":\"allowLogin\",\"data\":{\"identity\":\"alice\"}}", stream.next());
	}

	private String cancel(String accessToken) throws Exception {
		return send(HttpRequest.newBuilder(uri("/client/v3/push/qrlogin/cancel?deviceId=" + DEVICE))
				.PUT(HttpRequest.BodyPublishers.noBody()), accessToken);
	}

	private String allow(String accessToken, String identity) throws Exception {
		return send(HttpRequest.newBuilder(uri("/client/v3/push/qrlogin/allow?deviceId=" + DEVICE))
				.POST(HttpRequest.BodyPublishers.ofString("{\"identity\":\"" + identity + "\"}")), accessToken);
	}

	private String newRandomId() throws Exception {
		String qrcode = new JSONObject(get("/client/v3/push/qrlogin/qrcode?deviceId=" + DEVICE)).getString("qrcode");
		// "randomId=" is 9 characters long; the id ends at the first '&'.
		return qrcode.substring(qrcode.indexOf("randomId=") + 9, qrcode.indexOf('&'));
	}

	private String scan(String randomId, String accessToken, String companyId) throws Exception {
		// Built with JSONObject, so the values are escaped into the body.
		String body = new JSONObject().put("randomId", randomId).put("deviceId", DEVICE).put("companyId", companyId)
				.toString();
		return send(HttpRequest.newBuilder(uri("/client/v3/push/qrlogin")).POST(HttpRequest.BodyPublishers.ofString(body)),
				accessToken);
	}

	private static String errCode(String answer) {
		// getString throws if the answer has no errCode, failing the test.
		return new JSONObject(answer).getString("errCode");
	}
}
