package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Implementation of parameter handling for access token grant requests that got an Oauth 2.0
 * authorization code that uses PKCE.
 */
public class CodeVerifierParameter implements HasAdditionalParameters {

    private final String m_verifier;
    private final HasAdditionalParameters m_addlParams;

    /**
     * Creates a new verifier for an authorization request.
     * @param verifier The code verifier.
     * @throws IllegalArgumentException If there is no value for the code verifier.
     */
    public CodeVerifierParameter(String verifier) {
        this(verifier, null);
    }

    /**
     * Creates a new verifier for an authorization request.
     * @param verifier The code verifier.
     * @param addlParams A sub-handler to call to provide other parameters.
     * @throws IllegalArgumentException If there is no value for the code verifier.
     */
    public CodeVerifierParameter(String verifier, HasAdditionalParameters addlParams) {
        super();
        // PKCE needs a verifier, so an empty one fails at construction instead of producing a
        // token request without it.
        if (!StringUtil.isDefined(verifier)) {
            throw new IllegalArgumentException("The code_verifier value may not be null or empty");
        }
        m_verifier = verifier;
        m_addlParams = addlParams;
    }

    protected String getVerifier() {
        return m_verifier;
    }

    protected HasAdditionalParameters getAddlParams() {
        return m_addlParams;
    }

    @Override
    public void addParameters(FormUrlEncodedContentWriter contentWriter) {
        // The verifier is added as a sensitive value, and any chained parameters are appended
        // after it.
        contentWriter.addSensitiveValue("code_verifier", getVerifier());
        if (getAddlParams() != null) {
            getAddlParams().addParameters(contentWriter);
        }
    }

    @Override
    public void addRequestHeaders(HttpRequest<?, ?> request) {
        // The sub-handler's headers are added as well, so chaining keeps them.
        if (getAddlParams() != null) {
            getAddlParams().addRequestHeaders(request);
        }
    }

    @Override
    public boolean isUseDPoP() {
        // DPoP is used when the sub-handler asks for it.
        return (getAddlParams() != null) && getAddlParams().isUseDPoP();
    }

}
