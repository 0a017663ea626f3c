/* Stand-in for twitpic4j (not served by any registry here): the picture service's error. */
package com.harrison.lee.twitpic4j.exception;

public class TwitPicException extends Exception {
    public TwitPicException(String message) {
        super(message);
    }
}
