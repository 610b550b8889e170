/*
 * Handles QR-code login between a device and a phone, using Redis map caches for shared state and
 * SseService to notify the device. getQrCode must come first: it stores a random id mapped to the
 * device id and creation time, and returns the URL to encode. The phone then posts that id with
 * its access token to pushQrLogin. pushQrLogin rejects stale or unknown ids, checks the token with
 * the manager service and records which token scanned the device. cancelLogin and allow check the
 * token again, and act only if it matches the recorded one.
 */
package com.zaltenor.pushservice.controller;

import com.zaltenor.pushservice.service.SseService;
import com.zaltenor.pushservice.util.Utilities;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 接收二维码登录请求处理类
 */
@RestController
@CrossOrigin
public class QrLoginController {
	private static Logger log = LoggerFactory.getLogger(QrLoginController.class);
	private static final String QRCODE = "qrcode";
	/**
	 * This map is keyed by device id and holds the access token of the phone that scanned that
	 * device's code, for two minutes.
	 */
	private static final String SCANNED = "deviceScannedToken";

	@Value("${manager.url}")
	private String managerUrl;

	@Value("${manager.domain}")
	private String managerDomain;

	@Value("${secretKey}")
	private String secretKey;

	@Autowired
	private RedissonClient redissonClient;

	@Autowired
	SseService sseService;

	/**
	 * 获取二维码的信息
	 * 
	 * @param deviceId 设备ID
	 * @return
	 */
	@RequestMapping(value = { "/client/v3/push/qrlogin/qrcode" }, method = { RequestMethod.GET }, produces = {
			"text/plain;charset=UTF-8" })
	public String getQrCode(@RequestParam(name = "deviceId") String deviceId) {
		try {
			if (!Utilities.noNullNoEmpty(deviceId)) {
				return "bad request, missing parameter deviceId";
			}
			// generate an UUID for current login device
			String randomUUID = UUID.randomUUID().toString().replace("-", "");
			String qrCodeUrl = managerDomain + "/client/v3/push/qrlogin?randomId=" + randomUUID + "&deviceId="
					+ deviceId;

			// The map name must match the one read in pushQrLogin, which is where the entry is
			// looked up.
			RMapCache<String, JSONObject> randomMap = redissonClient.getMapCache("deviceRandomObj");
			JSONObject deviceObj = new JSONObject();
			deviceObj.put("deviceId", deviceId);
			deviceObj.put("timeStamp", System.currentTimeMillis());

			// key == UUID; JSONObject{deviceID, timestamp}
			// timestamp:for validation
			// set randomId expire after 2 minutes
			randomMap.put(randomUUID, deviceObj, 2, TimeUnit.MINUTES);
			log.info(" persistent connection deviceId ==" + deviceId + "====randomID == " + randomUUID);
			JSONObject qrcodeObj = new JSONObject();
			qrcodeObj.put("qrcode", qrCodeUrl);
			return qrcodeObj.toString();
		} catch (Exception e) {
			log.error("getQrCode, exception  == " + e.toString());
			// Any failure is logged and null is returned instead of a JSON body.
			return null;
		}
	}

	/**
	 * 移动端扫描后推送登录信息
	 * 
	 * @param body        请求数据
	 * @param accessToken
	 * @return
	 */
	@RequestMapping(value = { "/client/v3/push/qrlogin" }, method = { RequestMethod.POST }, produces = {
			"text/plain;charset=UTF-8" })
	public String pushQrLogin(@RequestBody String body, @RequestHeader("access-token") String accessToken) {
		// {"errCode":"E1003","message":"用户不属于该公司!"}
		// {"errCode":"E1002","message":"推送端token校验失败!"}
		// {"errCode":"E1001","message":"客户端token校验失败!"}
		// {"errCode":"E1000","message":"二维码过期"}
		// {"errCode":"E1999","message":"服务器内部错误!"}
		JSONObject result = new JSONObject();
		long currentStamp = System.currentTimeMillis();
		// A missing randomId, deviceId or companyId makes get throw a JSONException, which is
		// reported as E1999 below.
		try {
			JSONObject bodyObj = new JSONObject(body);
			String randomId = bodyObj.get("randomId").toString();
			String deviceId = bodyObj.get("deviceId").toString();
			String companyId = bodyObj.get("companyId").toString();
			log.info("scan deviceId == " + deviceId);

			RMapCache<String, JSONObject> rMap = redissonClient.getMapCache("deviceRandomObj");
			JSONObject vo = rMap.get(randomId);
			// A null entry means the id expired from the cache or was never issued. The device
			// named in the body is told the code timed out.
			if (vo == null) {
				sseService.sendQrcodeTimeoutEvent(deviceId);
				result.put("errCode", "E1000");
				result.put("message", "二维码过期");
				return result.toString();
			}
			long timestamp = vo.getLong("timeStamp");
			log.info("the qrcode is scanned, elapsed time is ==" + (currentStamp - timestamp));
			// The limit is 1000 * 60 = 60000 ms. For an entry stamped at t, a scan at t + 75000
			// gives 75000 > 60000, so it is rejected even though the cache entry is still alive.
			if (currentStamp - timestamp > 1000 * 60) {
				sseService.sendQrcodeTimeoutEvent(deviceId);
				result.put("errCode", "E1000");
				result.put("message", "二维码过期");
				return result.toString();
			}
			// query values are passed as URI variables so they get encoded
			String host = managerUrl + "/client/v3/mobile/access_token/verify?accessToken={accessToken}&companyId={companyId}";
			log.info(host);
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders requestHeaders = new HttpHeaders();
			// 组织JWT格式的Token，加入头部
			JwtBuilder builder = Jwts.builder().setSubject("foo").claim("bar", "baz")
					.signWith(SignatureAlgorithm.HS256, secretKey.getBytes("UTF-8"));
			log.info("PUSH JWT token created");
			requestHeaders.add("access-token", builder.compact());
			HttpEntity<String> requestEntity = new HttpEntity<>(null, requestHeaders);
			HttpMethod requestMethod = HttpMethod.GET;
			// RestTemplate's default error handler throws on 4xx and 5xx replies. A 403 carries
			// "403" in its message and becomes E1001 in the catch below.
			ResponseEntity<String> response = restTemplate.exchange(host, requestMethod, requestEntity, String.class,
					accessToken, companyId);

			// If the body is null, the errCode check is skipped and the scan is accepted.
			if (response.getBody() != null) {
				JSONObject responseBody = new JSONObject(response.getBody());
				log.error("getBody ==" + responseBody.toString());
				String errCode = responseBody.get("errCode").toString();
				// E1003 from the manager is passed on as is. Any other code except "0" is reported
				// as E1002.
				if ("E1003".equals(errCode)) {
					result.put("errCode", "E1003");
					result.put("message", "用户不属于该公司!");
					return result.toString();

				} else if (!"0".equals(errCode)) {
					result.put("errCode", "E1002");
					result.put("message", "推送端token校验失败!");
					return result.toString();
				}
			}

			JSONObject dataObj = new JSONObject();
			dataObj.put("deviceId", deviceId);
			result.put("errCode", "0");
			result.put("data", dataObj);
			// only the phone that scanned the code may cancel or allow its device's login
			RMapCache<String, String> scannedMap = redissonClient.getMapCache(SCANNED);
			// The key is the device id stored when the code was issued, not the one from the
			// request body, so cancel and allow are tied to the device that requested the QR code.
			scannedMap.put(vo.get("deviceId").toString(), accessToken, 2, TimeUnit.MINUTES);
			sseService.sendQrScannedEvent(vo.get("deviceId").toString());
			return result.toString();

		} catch (Exception e) {
			log.error("pushQrLogin exception === " + e.toString());
			// The E1001 and E1999 codes are chosen by whether the exception message mentions 403.
			if( e.getMessage() != null && e.getMessage().indexOf("403")!= -1 ){
				result.put("errCode", "E1001");
				result.put("message", "客户端token校验失败!");
				return result.toString();

			}else{
				result.put("errCode", "E1999");
				result.put("message", "服务器内部错误!");
				return result.toString();
			}
		}
	}

	/**
	 * 用户取消登陆的操作
	 * 
	 * @param accessToken
	 * @param deviceId
	 * @return
	 */
	@RequestMapping(value = { "/client/v3/push/qrlogin/cancel" }, method = { RequestMethod.PUT }, produces = {
			"text/plain;charset=UTF-8" })
	public String cancelLogin(@RequestHeader("access-token") String accessToken,
			@RequestParam(name = "deviceId") String deviceId) throws Exception {
		// {"errCode":"E1002","message":"推送端token校验失败!"}
		// {errCode: 0, message: ""}
		JSONObject result = new JSONObject();

		// Only the token is verified here; no company id is sent.
		String host = managerUrl + "/client/v3/mobile/access_token/verify?accessToken={accessToken}";

		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders requestHeaders = new HttpHeaders();
		// 组织JWT格式的Token，加入头部
		JwtBuilder builder = Jwts.builder().setSubject("foo").claim("bar", "baz")
				.signWith(SignatureAlgorithm.HS256, secretKey.getBytes("UTF-8"));
		requestHeaders.add("access-token", builder.compact());
		HttpEntity<String> requestEntity = new HttpEntity<>(null, requestHeaders);
		HttpMethod requestMethod = HttpMethod.GET;
		// Unlike allow, this method has no catch, so failures from exchange or JSON parsing
		// propagate to Spring.
		ResponseEntity<String> response = restTemplate.exchange(host, requestMethod, requestEntity, String.class,
				accessToken);

		if (response.getBody() != null) {
			JSONObject responseBody = new JSONObject(response.getBody());
			log.info("method cancel login, getBody == " + responseBody.toString());
			String errCode = responseBody.get("errCode").toString();
			if (!"0".equals(errCode)) {
				result.put("errCode", "E1002");
				result.put("message", "推送端token校验失败!");
				return result.toString();
			}
		}

		// get returns null once the two-minute entry expires or if another phone scanned the code.
		// Either way the tokens differ and E1000 is returned.
		if (!accessToken.equals(redissonClient.<String, String>getMapCache(SCANNED).get(deviceId))) {
			result.put("errCode", "E1000");
			result.put("message", "二维码过期");
			return result.toString();
		}
		sseService.sendCancelLoginEvent(deviceId);
		result.put("errCode", "0");
		result.put("message", "");
		return result.toString();

	}

	/**
	 * 允许登录
	 */
	@RequestMapping(value = "/client/v3/push/qrlogin/allow", method = { RequestMethod.POST }, produces = {
			"text/plain;charset=UTF-8" })
	public String allow(@RequestBody String body, @RequestHeader("access-token") String accessToken,
			@RequestParam(name = "deviceId") String deviceId) throws Exception {
		JSONObject result = new JSONObject();
		try {
			JSONObject bodyObj = new JSONObject(body);
			// A body without identity throws here and is reported as E1999 or E1001 by the catch.
			String identity = bodyObj.get("identity").toString();

			String host = managerUrl + "/client/v3/mobile/access_token/verify?accessToken={accessToken}";
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders requestHeaders = new HttpHeaders();
			// 组织JWT格式的Token，加入头部
			JwtBuilder builder = Jwts.builder().setSubject("foo").claim("bar", "baz")
					.signWith(SignatureAlgorithm.HS256, secretKey.getBytes("UTF-8"));
			requestHeaders.add("access-token", builder.compact());
			HttpEntity<String> requestEntity = new HttpEntity<>(null, requestHeaders);
			HttpMethod requestMethod = HttpMethod.GET;
			ResponseEntity<String> response = restTemplate.exchange(host, requestMethod, requestEntity, String.class,
					accessToken);

			if (response.getBody() != null) {
				JSONObject responseBody = new JSONObject(response.getBody());
				log.info("method allow, getBody == " + responseBody.toString());
				String errCode = responseBody.get("errCode").toString();
				if (!"0".equals(errCode)) {
					result.put("errCode", "E1002");
					result.put("message", "推送端token校验失败!");
					return result.toString();
				}
			}

			// This is the same scanned-token check as in cancelLogin: only the phone that scanned
			// the code can allow the login.
			if (!accessToken.equals(redissonClient.<String, String>getMapCache(SCANNED).get(deviceId))) {
				result.put("errCode", "E1000");
				result.put("message", "二维码过期");
				return result.toString();
			}
			result.put("errCode", "0");
			result.put("message", "");
			// The success result is built before the event is sent. If the send throws, the catch
			// replaces the reply with an error code.
			sseService.sendAllowLoginEvent(deviceId, identity);
			return result.toString();
		} catch (Exception e) {
			log.error("method allow, exception is " + e.getMessage());
			if( e.getMessage() != null && e.getMessage().indexOf("403")!= -1 ){
				result.put("errCode", "E1001");
				result.put("message", "客户端token校验失败!");
				return result.toString();

			}else{
				result.put("errCode", "E1999");
				result.put("message", "服务器内部错误!");
				return result.toString();
			}
		}

	}

}
