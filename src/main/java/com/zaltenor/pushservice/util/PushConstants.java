/*
 * Collects the string literals the push service shares: JSON field names, SSE event names, QR
 * status values, a token verification path, channel names and keys for pulling client and gateway
 * updates. Each value is a wire-level name, so editing one changes what is sent or matched
 * wherever that constant is used. Constant names do not always match their values.
 */
package com.zaltenor.pushservice.util;

public class PushConstants {

	/**
	 * Names of SSE control events, kept apart from the business event names further down.
	 */
	public static final String SSE_KEEP_ALIVE ="keepAlive";
	public static final String SSE_CONNECTED ="sseConnected";
	/**
	 * Unlike the other values this one is upper case, and string comparison is case-sensitive, so
	 * it must be used exactly as written.
	 */
	public static final String PONG ="PONG";
	public static final String DEVICE_RANDOM_OBJ ="deviceRandomObj";
	public static final String RANDOM_JSONOBJECT = "randomJsonObject";
	public static final String RANDOM_ID = "randomId";
	public static final String DEVICE_ID = "deviceId";
	public static final String USER_ID = "userId";
	public static final String COMPANY_ID = "companyId";
	public static final String TIME_STAMP = "timeStamp";
	/**
	 * The value ends in capital "ID", not "Id" as in randomId, deviceId and userId.
	 */
	public static final String EVENT_ID = "eventID";
	
	// 事件名称
	public static final String EVENT_QRSCANNED ="qrScanned";
	public static final String EVENT_ALLOW_LOGIN ="allowLogin";
	public static final String EVENT_CANCEL_LOGIN ="cancelLogin";
	public static final String EVENT_PC_CONFIG ="companyPCConfigPublish";	
	public static final String EVENT_REMOVE_DEVICE ="removeDevice";
	public static final String EVENT_CLIENT_UPDATE ="clientUpdate";
	public static final String EVENT_DISABLE_USER ="disableUser";
	public static final String EVENT_REMOVE_USER ="removeUser";	
	
	public static final String EVENT_PUSH_MESSAGE ="pushMessage";
	public static final String EVENT_PUSH_NOTIFICATION ="pushNotification";
	
	public static final String DATA ="data";
	public static final String STATUS ="status";
	public static final String IDENTITY ="identity";
	/**
	 * The JSON key is "errCode" even though the constant is named ERRORCODE.
	 */
	public static final String ERRORCODE = "errCode";
	public static final String MESSAGE = "message";
	/**
	 * A hyphenated key, unlike the camelCase field names around it.
	 */
	public static final String ACCESSTOKEN = "access-token";
	
	// QR 状态
	public static final String SCANNED ="scanned";
	/**
	 * These are the QR states besides SCANNED; the values are lower-case words, not codes.
	 */
	public static final String TIMEOUT ="timeout";
	public static final String CANCELLED ="cancelled";

	// Access Token验证URL
	public static final String VERIFY_URL ="/client/v3/mobile/access_token/verify?accessToken=";
	
	// Channel Name Definition
	public static final String CHANNEL_USER_STRATEGY_PC              = "user.strategy.pc";                //员工策略刷新-->公司 
	/**
	 * Each action has a .pc and a .mobile channel that differ only in that suffix, except the PC
	 * configuration channel, which has no mobile counterpart.
	 */
	public static final String CHANNEL_USER_STRATEGY_MOBILE          = "user.strategy.mobile";            //员工策略刷新-->员工
	
	public static final String CHANNEL_DEL_DEVICE_PC                 = "delete.device.pc";                //设备注销-->公司 
	public static final String CHANNEL_DEL_DEVICE_MOBILE             = "delete.device.mobile";            //设备注销-->员工
	
	public static final String CHANNEL_PC_CONFIG                     = "company.pc.configuration";       //公司pc配置信息刷新
	
	public static final String CHANNEL_DISABLE_USER_PC               = "disable.user.pc";                 //员工禁用-->公司
	public static final String CHANNEL_DISABLE_USER_MOBILE           = "disable.user.mobile";             //员工禁用-->员工
	
	public static final String CHANNEL_DEL_USER_MOBILE               = "delete.user.mobile";              //员工注销-->员工      
	public static final String CHANNEL_DEL_USER_PC                   = "delete.user.pc";                  //员工注销-->公司
	
	public static final String CHANNEL_UPDATE_CLIENT_PC              = "client.update.pc";                //客户端升级-->公司
	public static final String CHANNEL_UPDATE_CLIENT_MOBILE          = "client.update.mobile";            //客户端升级-->员工
		
	/**
	 * The general channels use a camelCase prefix before the dot, unlike the all-lower-case
	 * channel names above.
	 */
	public static final String CHANNEL_GENERAL_PC                    = "generalChannel.pc";               //公司通用消息
	public static final String CHANNEL_GENERAL_MOBILE                = "generalChannel.mobile";           //员工通用消息
		
	
	public static final String TYPE = "type";	
	public static final String UPDATE_STRATEGY = "updateStrategy";
	

	//Pull Client Update
	public static final String PULL_VERSION = "pullVersion";
	public static final String PULL_CLIENT_UPDATE = "pullClientUpdate";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String URL = "url";
	public static final String MD5 = "md5";
	public static final String FILE_NAME = "fileName";
	/**
	 * Gateway pulls have their own request and app keys beside the client-update ones.
	 */
	public static final String PULL_GATEWAY = "pullGateway";	
	public static final String GATEWAY_APP = "gatewayApp";
}
