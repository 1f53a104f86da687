/*
 * Forwards each parameter, header and DPoP call to an optional wrapped handler. When there is
 * none, it adds nothing and reports DPoP as off, which matches the interface defaults. A subclass
 * can override a method and call super to add its own work to the chain.
 */
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;

/**
 * Handler for chaining the {@link HasAdditionalParameters} handler methods.
 */
public class HasAdditionalParametersDelegate implements HasAdditionalParameters {

    private final HasAdditionalParameters m_delegate;

    public HasAdditionalParametersDelegate(HasAdditionalParameters delegate) {
        super();
        m_delegate = delegate;
    }

    protected HasAdditionalParameters getDelegate() {
        return m_delegate;
    }

    @Override
    public void addParameters(FormUrlEncodedContentWriter contentWriter) {
        if (getDelegate() != null) {
            getDelegate().addParameters(contentWriter);
        }
    }

    @Override
    public void addRequestHeaders(HttpRequest<?, ?> request) {
        if (getDelegate() != null) {
            getDelegate().addRequestHeaders(request);
        }
    }

    @Override
    public boolean isUseDPoP() {
        // DPoP is reported only when a delegate exists and asks for it.
        return (getDelegate() != null) && getDelegate().isUseDPoP();
    }

}
