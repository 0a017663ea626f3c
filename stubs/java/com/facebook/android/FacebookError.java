/* Stand-in for the old Facebook Android SDK's error type (see Facebook.java). */
package com.facebook.android;

public class FacebookError extends Throwable {
    public FacebookError(String message) {
        super(message);
    }
}
