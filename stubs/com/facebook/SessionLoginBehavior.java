/* Stand-in for the Facebook SDK 3.x (not the real SDK): how a login is shown. The local service
 * logs in without any UI, so both behave alike. */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
