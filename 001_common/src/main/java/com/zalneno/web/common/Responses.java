/*
 * Defines the string codes that response objects carry. SUCCESS, FAILURE and ILLEGAL are the
 * defaults preset by the success, failure and illegal response constructors. COMMON_FAILURE_MSG is
 * the fallback text the exception handlers use. The remaining codes are booking-specific outcomes,
 * each paired with a short note on its meaning.
 */
package com.zalneno.web.common;

public interface Responses {

	public static final String SUCCESS = "000000";
	public static final String FAILURE = "999999";
	public static final String ILLEGAL = "444444";

	/**
	 * Written into the response by the exception handlers when no message has been set.
	 */
	public static final String COMMON_FAILURE_MSG = "系统繁忙，请稍后重试";

	// 预订检查无登录
	public static final String TO_APPOINT_NO_LOGIN = "100011";
	// 预订检查账户未完善
	public static final String TO_APPOINT_NO_PERFECT = "100012";
	// 预约录入不符合条件
	public static final String TO_APPOINT_ENTRY_NO_MATCH = "100013";
	// 超过最大取消订单次数
	public static final String TO_APPOINT_CANCEL_ORDER_UP_TO_LIMIT = "100014";
	// 存在未支付的订单
	public static final String TO_APPOINT_EXIST_NO_PAY_ORDER = "100015";
	// 在预约时段内
	public static final String TO_APPOINT_IN_SEPARATE_TIME = "100016";

	// 预订执行用户名为空
	public static final String DO_APPOINT_EMPTY_PERSON = "100021";
	// 用户匹配一次人数已满
	public static final String DO_APPOINT_PERSON_LIMIT = "100022";

	// 用户账号异常
	public static final String DO_APPOINT_USER_EXCEPTION = "100023";
	
	// 存在未支付订单
	public static final String DO_APPOINT_EXIST_NO_PAY_ORDER = "100024";

	// 用户证件过期
	public static final String DO_APPOINT_OUT_OF_DATE = "100025";
	
	// 门票数量不足
	public static final String DO_APPOINT_TICKET_LACK = "100026";
	
	// 存在异常证件号
	public static final String DO_APPOINT_EXIST_EXCEPTION_PERSON = "100126";
	
	// 游览日期有误
	public static final String DO_APPOINT_TRAVELDATE_EXCEPTION = "100128";
	
	// 用户为异常状态
	public static final String DO_EXCEPTION_PERSON = "100027";
	
	// 处于预订间隔期
	public static final String DO_IS_INTERVAL = "100028";
	// 是否有用户有证件
	public static final String DO_HAS_CRED = "100029";
	
	// 用户证件已失效
	public static final String DO_IDCARD_INVALID = "100030";
	
}
