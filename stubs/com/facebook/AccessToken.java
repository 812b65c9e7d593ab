/* Stand-in for the Facebook SDK 3.x (not the real SDK): a login's token, its expiry and the
 * permissions granted with it. */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final Date expires;
    final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    /** lastRefresh and source (where the token came from) are not kept by the local service. */
    public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
                                                            Object source, List<String> permissions) {
        return new AccessToken(token, expires, permissions);
    }
}
