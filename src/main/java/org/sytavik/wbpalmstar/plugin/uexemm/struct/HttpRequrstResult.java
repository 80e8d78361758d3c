package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * What a request got back: the body ("" when none was read) and the status code (-1 when none
 * was read).
 */
public class HttpRequrstResult {
	private String result = "";
	/**
	 * -1 is never an HTTP status, so it marks that no response was read.
	 */
	private int statusCode = -1;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
