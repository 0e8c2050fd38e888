/*
 * Shared string and int constants. They cover message type codes paired with Chinese display
 * labels, call direction codes, region names, record list labels with their numeric status codes,
 * and payment, transfer, receipt, device and document type codes. Photo action values, SDK flags
 * and a feedback length limit are defined here too. Values are unique only within their own group:
 * CALL_OUT, CALL_TYPE_M800, RECHARGE_TYPE_CARD, TRANSFER_IN and APPLY_RECEIPT_BY_MONEY are all
 * "0".
 */
package com.calnetia.zhuoyi.util;

public class MessageTypes {

    /**
     * Each code from here to MESSAGE_TYPE_INVOICE has a matching _SHOW label below, in the same
     * order.
     */
    public final static String MESSAGE_TYPE_BUY = "buy";

    public final static String MESSAGE_TYPE_FEEDBACK = "feedback";

    public final static String MESSAGE_TYPE_NEWS = "news";

    /**
     * The normal type's code is "msg", and its label is MESSAGE_TYPE_NORMAL_SHOW.
     */
    public final static String MESSAGE_TYPE_NORMAL = "msg";

    public final static String MESSAGE_TYPE_TRANSFER = "transfer";

    public final static String MESSAGE_TYPE_INVOICE = "invoice";

    public final static String MESSAGE_TYPE_BUY_SHOW = "订单消息";

    public final static String MESSAGE_TYPE_FEEDBACK_SHOW = "反馈消息";

    public final static String MESSAGE_TYPE_NEWS_SHOW = "公司活动";

    public final static String MESSAGE_TYPE_NORMAL_SHOW = "消息";

    public final static String MESSAGE_TYPE_TRANSFER_SHOW = "转赠消息";

    public final static String MESSAGE_TYPE_INVOICE_SHOW = "发票消息";

    public final static String CALL_OUT = "0";

    public final static String CALL_IN = "1";

    public final static String CALL_TYPE_M800 = "0";

    public final static String AREA_OCEANIA = "大洋洲";

    public final static String AREA_ASIAN = "亚洲";

    public final static String AREA_AFRICA = "非洲";

    public final static String AREA_AMERICA = "美洲";

    public final static String AREA_EU = "欧洲";

    public final static String LIST_TYPE_ALL = "全部";

    public final static String LIST_TYPE_APPLY = "申请中";

    public final static String LIST_TYPE_SUCCESS = "申请成功";

    public final static String LIST_TYPE_FAIL = "申请失败";

    public final static String LIST_TYPE_RECHARGE = "充值记录";

    public final static String LIST_TYPE_BUY = "消费记录";

    public final static String LIST_TYPE_TRANSFER = "转赠记录";

    public final static String LIST_TYPE_CANCELD = "已取消";

    /**
     * These are the numeric partners of some LIST_TYPE labels above: apply 0, success 1, fail -1,
     * cancelled 11, and 10 for the all filter. The recharge, buy and transfer labels have no
     * number here.
     */
    public final static int LIST_TYPE_STATUS_ALL = 10;

    public final static int LIST_TYPE_STATUS_APPLY = 0;

    public final static int LIST_TYPE_STATUS_CANCELD = 11;

    public final static int LIST_TYPE_STATUS_SUCCESS = 1;

    public final static int LIST_TYPE_STATUS_FAIL = -1;

    public final static String RECHARGE_TYPE_CARD = "0";

    public final static String RECHARGE_TYPE_ALIPAY = "1";

    public final static String RECHARGE_TYPE_WEIXIN = "2";

    public final static String RECHARGE_TYPE_UNIONPAY = "3";

    public final static String OPERATION_TYPE_RECHARGE = "充值操作";

    public final static String OPERATION_TYPE_BUY = "消费操作";

    public final static String OPERATION_TYPE_TRANSFER_OUT = "转赠操作转出";

    public final static String OPERATION_TYPE_TRANSFER_IN = "转赠操作转入";

    /**
     * The direction codes run the opposite way from CALL_OUT and CALL_IN: out is "1" here but "0"
     * for calls.
     */
    public final static String TRANSFER_OUT = "1";

    public final static String TRANSFER_IN = "0";

    public final static String APPLY_RECEIPT_BY_BILL = "1";

    public final static String APPLY_RECEIPT_BY_MONEY = "0";

    public final static String DEVICE_TYPE_ANDROID = "2";

    public final static String TYPE_PASSPORT = "1";

    public final static String TYPE_HONGKONG = "2";

    public final static String TYPE_TAIWAN = "3";

    /**
     * Values 1 to 3 overlap SDK_PAY_FLAG 1 and SDK_CHECK_FLAG 2 below, so the two groups can only
     * be told apart by the context they are used in.
     */
    public final static int TAKE_PHOTO = 1;

    public final static int CHOOSE_FROM_GALLERY = 2;

    public final static int CROP_PHOTO = 3;

    public final static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	public final static String CODE_TYPE_REGISTER = "1";

	public final static String CODE_TYPE_RESET = "2";

	public static final int SDK_PAY_FLAG = 1;
	public static final int SDK_CHECK_FLAG = 2;
            //反馈字数限制
    public static final int FEEDBACK_WORD_COUNT_LIMIT = 240;



}
