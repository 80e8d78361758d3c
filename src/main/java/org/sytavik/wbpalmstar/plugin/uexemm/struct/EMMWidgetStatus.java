/*
 * Holds one parsed start-report reply as public, mutable string fields, all filled by the single
 * constructor without checks or conversion, so any field may be null or empty exactly as passed
 * in.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class EMMWidgetStatus {
	public String status;
	public String pushMes;
	public String reportMethod;
	public String info;
	public String widgetStatus;
	public String mySpaceStatus;
	public String mySpaceMoreApp;
	public String widgetAdStatus;
	public String appParam;
	public String eraseData;
	public String newAppUrl;
	public String pkgType;
	public String authType;
	public String widgetPlugins;
	public String widgetWnds;
	public String forceUpdate;
	public String needConfirm;
	public String auditType;
	/**update property*/
	public String updateHints;
	
	/**close property */
	public String closeHints;
	
	public String strategyId;
	
	/**
	 * The parameter order differs from the field order: info comes before pushMes, widgetStatus
	 * before reportMethod, and needConfirm before forceUpdate. Callers passing arguments by
	 * position must follow this signature, not the field list.
	 */
	public EMMWidgetStatus(String status, String info, String pushMes, String widgetStatus,
			String reportMethod, String mySpaceStatus, String mySpaceMoreApp, String widgetAdStatus,
			String appParam, String eraseData, String newAppUrl, String pkgType, String authType, 
			String widgetPlugins, String widgetWnds, String needConfirm, String forceUpdate, String auditType,
			String updateHints, String closeHints, String strategyId){
		this.status = status;
		this.info = info;
		this.pushMes = pushMes;
		this.widgetStatus = widgetStatus;
		this.reportMethod = reportMethod;
		this.mySpaceStatus = mySpaceStatus;
		this.mySpaceMoreApp = mySpaceMoreApp;
		this.widgetAdStatus = widgetAdStatus;
		this.appParam = appParam;
		this.eraseData = eraseData;
		this.newAppUrl = newAppUrl;
		this.pkgType = pkgType;
		this.authType = authType;
		this.widgetPlugins = widgetPlugins;
		this.widgetWnds = widgetWnds;
		this.needConfirm = needConfirm;
		this.forceUpdate = forceUpdate;
		this.auditType = auditType;
		this.updateHints = updateHints;
		this.closeHints = closeHints;
		this.strategyId = strategyId;
	}

}
