// Stand-in for the Bamboo host: the login page's URI, returning to the given URI.
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {
    public URI getLoginUri(URI returnUri) {
        return URI.create("/login?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
