/* Stand-in for the Facebook SDK 3.x (not the real SDK): an error of the Facebook service. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
