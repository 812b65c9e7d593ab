/* Stand-in for the Facebook SDK 3.x (not the real SDK): the user cancelled a dialog. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException() {
        super("User canceled operation");
    }
}
