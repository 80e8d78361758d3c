package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * The CA certificate settings of a login: whether CA auth is on, the CA's URL, the check code and
 * password of the user's certificate, the user's name and the path of the downloaded certificate.
 */
public class AppCanCertInfo {
	/**
	 * false until setIsCaAuth(true); every string field starts null.
	 */
	private boolean isCaAuth;
	private String certPwd;
	private String caUrl;
	private String checkCode;
	private String userName;
	private String certPath;

	public boolean getIsCaAuth() {
		return isCaAuth;
	}

	public void setIsCaAuth(boolean isCaAuth) {
		this.isCaAuth = isCaAuth;
	}

	public String getCertPwd() {
		return certPwd;
	}

	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	public String getCaUrl() {
		return caUrl;
	}

	public void setCaUrl(String caUrl) {
		this.caUrl = caUrl;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * EUExEMM sets this from the form's "loginName", or from the certificate JSON for
	 * queryUserCert.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
}
