/*
 * Parses one backend reply string into a success flag, data, error code and message, each read
 * with a default so a missing key never throws. Callers test isSuccess first, then read getData or
 * the error fields.
 */
package com.telmevio.api;

import org.json.JSONObject;

/**
 * Reads the backend's JSON reply: {"success": true, "data": "..."} or
 * {"success": false, "errorCode": 222, "errorMessage": "..."}. A reply that is not valid JSON is
 * no success.
 */
public class HttpResponse {
	
	private boolean success = false;
	private String data = "";
	private int errorCode = 0;
	private String errorMessage = "";
	
	public HttpResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A reply that lacks success counts as a failure even when it is valid JSON.
			success = json.optBoolean("success", false);
			data = json.optString("data", "");
			errorCode = json.optInt("errorCode", 0);
			errorMessage = json.optString("errorMessage", "");
		} catch(Exception e) { //not JSON, or no reply at all
			success = false;
		}
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getData() {
		return data;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * @return the backend's message, "" when there is none
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
