/*
 * Holds cookie name/value pairs and renders them as a single Cookie header value.
 */
package com.tordaren.forinstagram.WebService;

import java.util.HashMap;
import java.util.Map;

/** The service's session cookies (sessionid, ds_user_id, csrftoken), sent with every call. */
public class CookieSession {
    /**
     * Public and mutable: LoginWebFragment clears and refills it in place.
     */
    public HashMap<String, String> cookies = new HashMap<>();

    /**
     * Joins entries as name=value with "; " between them, in the HashMap's unspecified order. For
     * example, {sessionid=a, csrftoken=b} gives "sessionid=a; csrftoken=b" or the reverse, and an
     * empty map gives an empty string.
     */
    public String header() {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) header.append("; ");
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }
}
