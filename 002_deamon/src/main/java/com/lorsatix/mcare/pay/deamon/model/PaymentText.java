/*
 * Builds the fixed-width text records sent for one card payment from a row map of payment data.
 * The no-arg constructor stamps the send date and time and fills the constant and blank fields.
 * The map constructor then runs each value through a setter that pads it to its width.
 * convertRealtimeText joins every field behind a four-digit length. convertBatchText joins a
 * "D"-prefixed subset and reads PG_TYPE from the stored map, so it needs a record built with the
 * map constructor.
 */
package com.lorsatix.mcare.pay.deamon.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class PaymentText {
	
	private static final String T13_COMPANY_NO = "5018206653";	// 사업장 사업자번호
	private static final String T15_DEVICE_NO = "39996502";		// 단말기번호
	
	/**
	 * Set only by the map constructor and read again by convertBatchText; left null by the no-arg
	 * constructor.
	 */
	private Map<String, Object> payDataMap;
	
	/**
	 * Each t-field holds text already padded to its width, so the convert methods only
	 * concatenate; %-Ns pads but never cuts, so a longer value shifts every later field.
	 */
	private String t2_textId;			// 전문 고유 번호
	private String t3_vanCode = String.format("%-10s", "KIS");				// VAN사 코드
	private String t4_textCode = String.format("%-4s","100");				// 전문 코드
	private String t5_bizCode = String.format("%-3s", "100");				// 업무 코드 
	private String t6_sendDate;				// 전송 일자
	private String t7_sendTime;				// 전송 시간
	private String t8_returnCode;			// 응답 코드
	private String t9_searchDate;			// 조회 일자
	private String t10_searchNo;			// 조회 관리 번호
	private String t11_reserved1;			// 예비
	private String t12_payId;				// 결제 고유 번호
	private String t13_companyNo;			// 사업장 사업자번호
	private String t14_affiliateNo;			// 가맹점 번호
	private String t15_deviceNo;			// 단말기 번호
	private String t16_cardNo;				// 카드 번호
	private String t17_approvalAmount;		// 승인 금액
	private String t18_approvalDate;		// 승인 일자
	private String t19_approvalTime;		// 승인 시간
	private String t20_approvalNo;			// 승인 번호
	private String t21_cancelDate;			// 취소 일자
	private String t22_cancelTime;			// 취소 시간
	private String t23_monthlyPayment;		// 할부 개월 
	private String t24_vat;					// 부가세
	private String t25_issueCode;			// 발급사 코드
	private String t26_buyingCode;			// 매입사 코드
	private String t27_dealFlag;			// 거절 FLAG (필수 아님)
	private String t28_approvalType;		// 승인 형태
	private String t29_cardType;			// 카드 종류(신용IC, 국가유공자)
	private String t30_orgPayId;			// 원결제관리번호(취소시)
	private String t31_additional;			// 부가 정보
	private String t32_reserved2;			// 예비 


	/**
	 * A single Calendar instant feeds both send date and send time, so they cannot fall on
	 * different sides of midnight; unused fields become spaces and VAT becomes ten zeros.
	 */
	public PaymentText(){
		Calendar c1 = Calendar.getInstance();
		this.t6_sendDate = new SimpleDateFormat("yyyyMMdd").format(c1.getTime());
		this.t7_sendTime = new SimpleDateFormat("HHmmss").format(c1.getTime());
		this.t8_returnCode = String.format("%-4s", "");
		this.t9_searchDate = String.format("%-8s", "");
		this.t10_searchNo = String.format("%-10s", "");
		this.t11_reserved1 = String.format("%-33s", "");

		this.t13_companyNo = String.format("%-10s", T13_COMPANY_NO);
		this.t15_deviceNo = String.format("%-10s", T15_DEVICE_NO);
		this.t22_cancelTime = String.format("%-6s", "");
		this.t24_vat = String.format("%010d", 0);
		this.t27_dealFlag = String.format("%-3s","");
		this.t32_reserved2 = String.format("%-56s", "");
	}

	
	/**
	 * MSG_SEQ and ORDER_ID must be non-null BigDecimal and TRANS_DT and EXAM_DT non-null Date, or
	 * the casts and date formatting throw.
	 */
	public PaymentText(Map<String, Object> taskData) {
		// Runs first so the defaults and send stamp exist before the map values overwrite their
		// fields.
		this();
		
		this.payDataMap = taskData;
		
		String cardCompanyType = (String)taskData.get("CARD_COMPANY_TYPE");
		
		// longValue drops any fraction; MSG_SEQ 42 becomes "0000000042".
		setT2_textId(((BigDecimal)taskData.get("MSG_SEQ")).longValue());
		setT12_payId(((BigDecimal)taskData.get("ORDER_ID")).longValue());
		// A card code with no mapping gives null, then "", so the field becomes 15 spaces.
		setT14_affiliateNo( getStringNullBlink( getKocesAffiliateNo(cardCompanyType) ) );
		setT16_cardNo(getStringNullBlink(taskData.get("CARD_NO_VALUE")));
		// Amount and quota go through getIntNullZero, the original order id through getLongNullZero,
		// so each must be a numeric String or absent.
		setT17_approvalAmount(getIntNullZero(taskData.get("AMOUNT_VALUE")));
		// The same TRANS_DT supplies both the approval date and the approval time.
		setT18_approvalDate((Date)taskData.get("TRANS_DT"));
		setT19_approvalTime((Date)taskData.get("TRANS_DT"));
		setT20_approvalNo(getStringNullBlink(taskData.get("TRANS_VALUE")));
		setT21_cancelDate((Date)taskData.get("CANCEL_ORIGIN_TRANS_DT"));
		setT23_monthlyPayment(getIntNullZero(taskData.get("CARD_QUOTA_VALUE")));
		// Issue and buying code both take the card company type, each padded to 6.
		setT25_issueCode(getStringNullBlink( cardCompanyType ));
		setT26_buyingCode(getStringNullBlink( cardCompanyType ));
		setT28_approvalType(getStringNullBlink(taskData.get("MSG_TYPE")));
		setT29_cardType(getStringNullBlink(taskData.get("CARD_TYPE")));
		// With no original order id this is 0, written as thirteen zeros.
		setT30_orgPayId(getLongNullZero(taskData.get("CANCEL_ORIGIN_ORDER_ID")));
		
		String pId = getStringNullBlink(taskData.get("P_ID"));
		String orderType = getStringNullBlink(taskData.get("ORDER_TYPE"));
		String pgType = getStringNullBlink(taskData.get("PG_TYPE"));
		Date examDt = (Date)taskData.get("EXAM_DT");
		String deptType = getStringNullBlink(taskData.get("DEPARTMENT_TYPE"));
		
		setT31_additional(pId, orderType, pgType, examDt, deptType);
	}

	
	// 카드사 코드에 해당하는 가맹점 번호, 없으면 null
	private String getKocesAffiliateNo(String kocesCardCode) {
		
		// A switch on a null String throws NullPointerException, hence the early return.
		if (kocesCardCode == null){
			return null;
		}
		
		switch (kocesCardCode) {
			case "06":
				return "00981866643";
			case "16":
				return "0079903666";
			case "18":
				return "135096973";
			case "26":
				return "700042197";
			case "27":
				return "411753143";
			case "29":
				return "88979687";
			case "31":
				return "159996377";
			case "47":
				return "9971080608";
			default:
				return null;
		}
	}
	
	public void setT2_textId(long msgSeq) {
		this.t2_textId = String.format("%010d", msgSeq);
	}

	public void setT12_payId(long t12_payId) {
		this.t12_payId = String.format("%013d", t12_payId);
	}

	public void setT14_affiliateNo(String t14_affiliateNo) {
		this.t14_affiliateNo = String.format("%-15s", t14_affiliateNo);
	}

	public void setT16_cardNo(String t16_cardNo) {
		this.t16_cardNo = String.format("%-16s", t16_cardNo);
	}

	public void setT17_approvalAmount(int t17_approvalAmount) {
		this.t17_approvalAmount = String.format("%010d", t17_approvalAmount);
	}

	public void setT18_approvalDate(Date d) {
		this.t18_approvalDate = new SimpleDateFormat("yyyyMMdd").format(d);
	}

	public void setT19_approvalTime(Date d) {
		this.t19_approvalTime = new SimpleDateFormat("HHmmss").format(d);
	}

	public void setT20_approvalNo(String t20_approvalNo) {
		this.t20_approvalNo = String.format("%-8s", t20_approvalNo);
	}

	/**
	 * Only cancellations carry an original transaction date; otherwise the 8 characters stay blank
	 * to keep the width.
	 */
	public void setT21_cancelDate(Date d) {
		if(d != null){
			this.t21_cancelDate = new SimpleDateFormat("yyyyMMdd").format(d);
		}
		else{
			this.t21_cancelDate = String.format("%-8s", "");
		}
	}

	public void setT23_monthlyPayment(int t23_monthlyPayment) {
		// A quota of 3 becomes "03"; an absent quota gives "00".
		this.t23_monthlyPayment = String.format("%02d", t23_monthlyPayment);
	}

	public void setT25_issueCode(String t25_issueCode) {
		this.t25_issueCode = String.format("%-6s", t25_issueCode);
	}

	public void setT26_buyingCode(String t26_buyingCode) {
		this.t26_buyingCode = String.format("%-6s", t26_buyingCode);
	}

	public void setT28_approvalType(String t28_approvalType) {
		this.t28_approvalType = String.format("%-2s", t28_approvalType);
	}

	public void setT29_cardType(String t29_cardType) {
		this.t29_cardType = String.format("%-2s", t29_cardType);
	}

	public void setT30_orgPayId(long t30_orgPayId) {
		this.t30_orgPayId = String.format("%013d", t30_orgPayId);
	}

	/**
	 * The parts take 10+1+10+8+10 = 39 characters, padded to 40; examDt must not be null.
	 */
	public void setT31_additional(String pId, String orderType, String pgType, Date examDt, String deptType) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-10s", pId));
		sb.append(String.format("%-1s", orderType));
		sb.append(String.format("%-10s", pgType));
		sb.append(new SimpleDateFormat("yyyyMMdd").format(examDt));
		sb.append(String.format("%-10s", deptType));
		
		this.t31_additional = String.format("%-40s", sb.toString());
	}

	/**
	 * With every field at its width the body is 346 characters, so the prefix is "0350".
	 */
	public String convertRealtimeText(){
		StringBuffer str = new StringBuffer();
		str.append(t2_textId).append(t3_vanCode).append(t4_textCode)
		.append(t5_bizCode).append(t6_sendDate).append(t7_sendTime)
		.append(t8_returnCode).append(t9_searchDate).append(t10_searchNo)
		.append(t11_reserved1).append(t12_payId).append(t13_companyNo)
		.append(t14_affiliateNo).append(t15_deviceNo).append(t16_cardNo)
		.append(t17_approvalAmount).append(t18_approvalDate).append(t19_approvalTime)
		.append(t20_approvalNo).append(t21_cancelDate).append(t22_cancelTime)
		.append(t23_monthlyPayment).append(t24_vat).append(t25_issueCode)
		.append(t26_buyingCode).append(t27_dealFlag).append(t28_approvalType)
		.append(t29_cardType).append(t30_orgPayId).append(t31_additional)
		.append(t32_reserved2);
		
		// 전문 앞에 길이 필드(4자리 포함) 추가
		str.insert(0, String.format("%04d", str.length() + 4));
		return str.toString();
	}
	
	/**
	 * Starts at the pay id and drops the header fields; at full widths the record is 1 + 194 + 55
	 * = 250 characters.
	 */
	public String convertBatchText(){
		StringBuffer str = new StringBuffer();
		str.append("D").append(t12_payId).append(t13_companyNo)
		.append(t14_affiliateNo).append(t15_deviceNo).append(t16_cardNo)
		.append(t17_approvalAmount).append(t18_approvalDate).append(t19_approvalTime)
		.append(t20_approvalNo).append(t21_cancelDate).append(t22_cancelTime)
		.append(t23_monthlyPayment).append(t24_vat).append(t25_issueCode)
		.append(t26_buyingCode).append(t27_dealFlag).append(t28_approvalType)
		.append(t29_cardType).append(t30_orgPayId).append(t31_additional);
		
		// PG_TYPE fills the trailing 55-char area of the batch record; without one it is blank.
		String reserved = String.format("%-55s", getStringNullBlink(payDataMap.get("PG_TYPE")));
		
		str.append(reserved);
		return str.toString();
	}

	@Override
	public String toString() {
		return "PaymentText [t2_textId=" + t2_textId + ", t3_vanCode=" + t3_vanCode + ", t4_textCode=" + t4_textCode
				+ ", t5_bizCode=" + t5_bizCode + ", t6_sendDate=" + t6_sendDate + ", t7_sendTime=" + t7_sendTime
				+ ", t8_returnCode=" + t8_returnCode + ", t9_searchDate=" + t9_searchDate + ", t10_searchNo="
				+ t10_searchNo + ", t11_reserved1=" + t11_reserved1 + ", t12_payId=" + t12_payId + ", t13_companyNo="
				+ t13_companyNo + ", t14_affiliateNo=" + t14_affiliateNo + ", t15_deviceNo=" + t15_deviceNo
				+ ", t16_cardNo=" + t16_cardNo + ", t17_approvalAmount=" + t17_approvalAmount + ", t18_approvalDate="
				+ t18_approvalDate + ", t19_approvalTime=" + t19_approvalTime + ", t20_approvalNo=" + t20_approvalNo
				+ ", t21_cancelDate=" + t21_cancelDate + ", t22_cancelTime=" + t22_cancelTime
				+ ", t23_monthlyPayment=" + t23_monthlyPayment + ", t24_vat=" + t24_vat + ", t25_issueCode="
				+ t25_issueCode + ", t26_buyingCode=" + t26_buyingCode + ", t27_dealFlag=" + t27_dealFlag
				+ ", t28_approvalType=" + t28_approvalType + ", t29_cardType=" + t29_cardType + ", t30_orgPayId="
				+ t30_orgPayId + ", t31_additional=" + t31_additional + ", t32_reserved2=" + t32_reserved2  + "\n]";
	}


	/**
	 * Null maps to "" because %s formats null as the text "null", which would land in the record.
	 */
	private String getStringNullBlink(Object obj) {
		String str = "";
		if (obj != null) {
			str = String.valueOf(obj);
		}
		return str;
	}


	private int getIntNullZero(Object value) {
		int i = 0;
		// The equals check matches only an empty String; any other non-String value fails the
		// cast.
		if(value != null && !value.equals("")){
			i = Integer.valueOf((String) value);
		}
		
		return i;
	}

	/**
	 * As getIntNullZero, for the 13-digit order ids.
	 */
	private long getLongNullZero(Object value) {
		long l = 0;
		if(value != null && !value.equals("")){
			l = Long.valueOf((String) value);
		}
		
		return l;
	}

}
