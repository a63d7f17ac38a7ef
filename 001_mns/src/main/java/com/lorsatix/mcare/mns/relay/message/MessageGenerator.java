/*
 * Turns a pending message row (infMap) and its push form into two record maps for the repository.
 * genHelperMessage builds the helper entry, whose userMsg is a JSON string, and genPushMessage
 * builds the push contents entry, whose contentsMsg is a JSON string. Both use genTitle for the
 * displayed title, and converAction picks the tap action from the form type. The caller must put
 * the helper sequence into infMap under "access" before calling genPushMessage.
 */
package com.lorsatix.mcare.mns.relay.message;

import com.lorsatix.mcare.mns.Hospital;
import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MessageGenerator {

	private static final Logger logger = LoggerFactory.getLogger(MessageGenerator.class);
	private static final String FORM_TYPE_PAGE = "PAGE";
	private static final String FORM_TYPE_MAP = "MAP";
	private static final String FORM_TYPE_GUIDE = "GUIDE";

	/**
	 * The service home URL given to converAction is hospital.url followed by hospital.context, so
	 * hospital must be non-null.
	 */
	public static Map<String, Object> genHelperMessage(PushForm pushForm, Map<String, Object> infMap, Hospital hospital) throws JSONException {
		JSONObject contObj = new JSONObject();
		JSONObject menuAction = converAction(pushForm, infMap, hospital.url + hospital.context);

		// title, menuAction, stage, menuName, hospitalName
		contObj.put("title", genTitle(pushForm, infMap));

		// GUIDE forms and unknown form types yield a null action, so the JSON then has no
		// menuAction key at all.
		if (menuAction != null)
			contObj.put("menuAction", menuAction);
		contObj.put("stage", infMap.get("STAGE_ORDER"));

		// menuName comes from PARAM_VALUE for MAP forms and from the form for PAGE forms, and
		// GUIDE forms get none.
		if (FORM_TYPE_MAP.equals(pushForm.getFormType())) {
			contObj.put("menuName", infMap.get("PARAM_VALUE"));
		} else if (FORM_TYPE_PAGE.equals(pushForm.getFormType())) {
			contObj.put("menuName", pushForm.getMenuName());
		}
		
		contObj.put("hospitalName", hospital.name);

		// pId, userMsg, menuId, sendDt
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pId", infMap.get("P_ID"));
		map.put("userMsg", contObj.toString());
		map.put("menuId", pushForm.getMenuId());
		map.put("sendDt", infMap.get("REQ_DT"));

		return map;
	}

	public static Map<String, Object> genPushMessage(PushForm pushForm, Map<String, Object> infMap) throws JSONException {
		// access : 헬퍼 시퀀스
		// accKey : REQ_DT에서 ss만 잘라서 사용
		String title = genTitle(pushForm, infMap);
		String key = (String) infMap.get("REQ_DT");
		// Keeps the two characters at index 17 and 18, so REQ_DT must be a String of at least 19
		// characters or the cast or substring throws.
		key = key.substring(17, 19);

		JSONObject conObj = new JSONObject();
		conObj.put("pId", infMap.get("P_ID"));
		conObj.put("title", title);
		conObj.put("regDt", infMap.get("REQ_DT"));
		conObj.put("accKey", key);
		conObj.put("access", infMap.get("access"));
		conObj.put("hospitalKey", infMap.get("HOSPITAL_VALUE"));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("contentsMsg", conObj.toString());
		map.put("senderId", infMap.get("SENDER_ID"));
		map.put("pId", infMap.get("P_ID"));
		map.put("reserveSendDt", infMap.get("RESERVE_SEND_DT"));
		
		return map;
	}

	private static JSONObject converAction(PushForm pushForm, Map<String, Object> infMap, String serviceHomeUrl) throws JSONException {
		JSONObject actionObj = new JSONObject();
		if (FORM_TYPE_PAGE.equals(pushForm.getFormType())) {
			actionObj.put("functionType", "browsing");
			actionObj.put("type", "command");

			JSONObject paramObj = new JSONObject();
			// Joins serviceHomeUrl, accessUriAddr and the query string directly, with no separator
			// added between the parts.
			paramObj.put("url", serviceHomeUrl + pushForm.getAccessUriAddr() + "?info=helper&menuId=" + pushForm.getMenuId());
			actionObj.put("value", paramObj);

		} else if (FORM_TYPE_MAP.equals(pushForm.getFormType())) {
			actionObj.put("functionType", "openMap");
			actionObj.put("type", "command");

			JSONObject paramObj = new JSONObject();
			paramObj.put("dest", infMap.get("PARAM_VALUE"));
			actionObj.put("value", paramObj);

		} else if (FORM_TYPE_GUIDE.equals(pushForm.getFormType())) {
			return null;
		} else {
			// Unknown form types are logged and then handled like GUIDE, so genHelperMessage still
			// builds a message, only without an action.
			logger.error("준비되지 않은 타입 : " + pushForm);
			return null;
		}
		return actionObj;
	}

	private static String genTitle(PushForm pushForm, Map<String, Object> infMap) {
		StringBuilder builder = new StringBuilder();
		// With includeNameYn set to Y in any case and a non-empty P_NAME, the title becomes name,
		// "님, " and message, e.g. A and B give "A님, B".
		if (pushForm.getIncludeNameYn() != null && "Y".equalsIgnoreCase(pushForm.getIncludeNameYn())) {
			String name = (String) infMap.get("P_NAME");
			if (!StringUtils.isEmpty(name)) {
				builder.append(name).append("님, ");
			}
		}
		// A null MESSAGE_VALUE is appended as the text "null".
		builder.append((String) infMap.get("MESSAGE_VALUE"));
		return builder.toString();
	}

}
