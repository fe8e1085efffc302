// Stand-in for the Facebook SDK 3 (sign-in service) enum com.facebook.HttpMethod.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
