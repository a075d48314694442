package com.selrenor.appocrcustomer.push;

/**
 * A received push: its text, its type code (the "A" extra) and the type's parameters.
 */
public class PushMessage {
	private String message;
	private String type;
	private String[] params;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}
}
