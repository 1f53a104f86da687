package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

/**
 * Interface for adding additional parameters to OAuth 2.0 authorization grant and
 * token revocation requests.
 */
public interface HasAdditionalParameters {

    /**
     * Adds additional parameters to an authorization request or a token revocation request.
     * @param contentWriter The writer for the {@code application/x-www-form-urlencoded}-formatted
     * request content.
     */
    default void addParameters(FormUrlEncodedContentWriter contentWriter) {
        /* This is the default implementation: do nothing. */
    }

    /**
     * Adds any additional HTTP headers to the specified request.
     * @param request The HTTP request for which to add one or more headers.
     */
    default void addRequestHeaders(HttpRequest<?, ?> request) {
        /* This is the default implementation: do nothing. */
    }
    
    /**
     * Returns {@code true} if Demonstrating Proof of Possession message security is used.
     * @return {@code true} if Demonstrating Proof of Possession message security is used.
     */
    default boolean isUseDPoP() {
        // DPoP is off unless an implementation says otherwise.
        return false;
    }
}
