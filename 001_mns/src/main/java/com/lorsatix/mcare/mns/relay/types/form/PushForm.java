/*
 * Column-mapped holder for one push form row, carrying the form's id and type, the menu it opens
 * and its access address; it has no behaviour beyond its accessors and toString.
 */
package com.lorsatix.mcare.mns.relay.types.form;

/**
 * A hospital's push form, mapped by column name from select.message.form.list. formType is PAGE,
 * MAP or GUIDE.
 */
public class PushForm {

	private String formId;
	private String formType;
	private String menuName;
	private String menuId;
	private String accessUriAddr;
	/**
	 * Kept as the raw column string; nothing here converts it to a boolean.
	 */
	private String includeNameYn;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getAccessUriAddr() {
		return accessUriAddr;
	}

	public void setAccessUriAddr(String accessUriAddr) {
		this.accessUriAddr = accessUriAddr;
	}

	public String getIncludeNameYn() {
		return includeNameYn;
	}

	public void setIncludeNameYn(String includeNameYn) {
		this.includeNameYn = includeNameYn;
	}

	@Override
	public String toString() {
		return "PushForm [formId=" + formId + ", formType=" + formType + ", menuName=" + menuName + ", menuId=" + menuId
				+ ", accessUriAddr=" + accessUriAddr + ", includeNameYn=" + includeNameYn + "]";
	}
}
