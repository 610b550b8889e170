/*
 * Holds error codes, each paired with the message text returned with it, plus the code that marks
 * success. Error codes follow an E1xxx pattern, with E1999 for internal server errors.
 */
package com.zaltenor.pushservice.util;

/**
 * All kinds of response status 
 */
public class MessageConstants {

	public static final String QR_ERROR_CODE = "E1000";
	
	public static final String QR_EXPIRE = "二维码过期";
	
	public static final String TOKEN_CLIENT_VERIFY_CODE = "E1001";
	
	public static final String TOKEN_CLIENT_VERIFY_FAIL = "客户端token校验失败!";
	
	public static final String TOKEN_PUSH_VERIFY_CODE = "E1002";
	
	public static final String TOKEN_PUSH_VERIFY_FAIL = "推送端token校验失败!";
	
	public static final String COMPANY_PUSH_VERIFY_CODE = "E1003";
	
	public static final String COMPANY_PUSH_VERIFY_FAIL = "用户不属于该公司!";
	
	public static final String SERVER_INTERNAL_CODE = "E1999";
	
	public static final String SERVER_INTERNAL_ERROR = "服务器内部错误!";
	
	/**
	 * Success is the plain string "0" and has no paired message constant.
	 */
	public static final String RETURN_SUCCESS_CODE = "0";
	
	
}
