/*
 * Holds a user's name as a Serializable value, so a token service can send it as a Java-serialized
 * object.
 */
package com.torridex.sso.pojo;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;

	public User(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String toString() {
		return "User [userName=" + userName + "]";
	}

}
