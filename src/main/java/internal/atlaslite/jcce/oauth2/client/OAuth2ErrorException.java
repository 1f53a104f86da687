package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpExceptionFactory;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

/**
 * Exception subclass that includes the OAuth 2.0 error code, subcode, error description, and
 * error URI.
 */
public class OAuth2ErrorException extends HttpException {
    private static final String PARAM_SUB_ERROR = "sub_error";
    /**
     * A single stateless factory is shared by all callers.
     */
    private static final Factory FACTORY = new Factory();

    /**
     * Returns the factory that creates these exceptions from JSON error responses.
     * @return The exception factory.
     */
    public static HttpExceptionFactory<OAuth2ErrorException> getFactory() {
        return FACTORY;
    }

    /**
     * The parser factory is created only on first use, which is during construction of this
     * exception.
     */
    private final LazyAllocator<JSONParserFactory> m_parserFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<JSONParserFactory>() {

        @Override
        public JSONParserFactory allocate() {
            return JSONParserFactory.newInstance();
        }
    });

    private String m_error;
    private String m_subError;
    private String m_errorDescription;
    private String m_errorUri;

    /**
     * Initializes the exception from an HTTP response. If the content cannot be parsed, the
     * parsing error message is used as the error code.
     * @param status The HTTP status code.
     * @param statusMsg The HTTP status message.
     * @param cont The JSON response content.
     * @param contentCharset The character set of the content.
     */
    private OAuth2ErrorException(int status, String statusMsg, InputStream cont, Charset contentCharset) {
        super(status, statusMsg);
        // The response body is parsed inside the constructor, so fields are populated before the
        // exception is thrown.
        final JSONParser parser = m_parserFactory.get().newParser(cont, contentCharset);
        parser.setHandler(new Handler(this));
        try {
            parser.parse();
        }
        catch (JSONParseException e) {
            m_error = e.getMessage();
        }
    }

    /**
     * Returns the OAuth 2.0 error code.
     * @return The error code.
     */
    public String getError() {
        return m_error;
    }

    /**
     * Returns the OAuth 2.0 error sub code.
     * @return The optional error sub code.
     */
    public String getSubError() {
        return m_subError;
    }

    /**
     * Returns the OAuth 2.0 error description.
     * @return The error description.
     */
    public String getErrorDescription() {
        return m_errorDescription;
    }

    /**
     * Returns the OAuth 2.0 error URI.
     * @return The error URI.
     */
    public String getErrorUri() {
        return m_errorUri;
    }

    @Override
    public String getMessage() {
        StringBuilder msg = new StringBuilder(256);
        // The status and error always appear, e.g. "400:invalid_grant"; optional parts are
        // appended with ':' only when present, giving e.g. "400:invalid_grant:bad code".
        msg.append(getHttpStatus()).append(':').append(getError());
        if (StringUtil.isDefined(getSubError())) {
            msg.append(':').append(getSubError());
        }
        if (StringUtil.isDefined(getErrorDescription())) {
            msg.append(':').append(getErrorDescription());
        }
        if (StringUtil.isDefined(getErrorUri())) {
            msg.append(':').append(getErrorUri());
        }
        return msg.toString();
    }

    @Override
    public StringBuilder buildString(StringBuilder buf, int indent) {
        StringUtil.toStringSimpleClass(buf, this, indent);
        StringUtil.toString(buf, "Status", getHttpStatus(), indent+1);
        StringUtil.toString(buf, "Error", getError(), indent+1);
        StringUtil.toString(buf, "Sub-error", getSubError(), indent+1);
        StringUtil.toString(buf, "Description", getErrorDescription(), indent+1);
        StringUtil.toString(buf, "URI", getErrorUri(), indent+1);
        return buf;
    }

    /**
     * <p>
     * JSON parser handler implementation for processing OAuth 2.0 error response content.</p>
     */
    private static class Handler extends JsonHandlerBase {
        private final OAuth2ErrorException m_instance;

        private Handler(OAuth2ErrorException instance) {
            m_instance = instance;
        }

        protected OAuth2ErrorException getInstance() {
            return m_instance;
        }

        @Override
        public JSONHandler stringValue(String value) throws IOException {
            // Only top-level string members are read; nested values and unknown member names are
            // ignored, and a later duplicate member overwrites an earlier one.
            if (getObjectDepth() == 0 && getDepth() == 1 && StringUtil.isDefined(getMemberName())) {
                switch (getMemberName()) {
                case "error":
                    getInstance().m_error = value;
                    break;
                case "error_description":
                    getInstance().m_errorDescription = value;
                    break;
                case "error_uri":
                    getInstance().m_errorUri = value;
                    break;
                case PARAM_SUB_ERROR:
                    getInstance().m_subError = value;
                    break;
                }
            }
            return this;
        }
    }

    private static class Factory implements HttpExceptionFactory<OAuth2ErrorException> {

        @Override
        public OAuth2ErrorException newException(int statusCode, String reasonPhrase, InputStream cont,
                MediaType contentType, Charset contentCharset) throws IOException {
            // The media type is not checked here; the caller is expected to match it against the
            // supported types.
            return new OAuth2ErrorException(statusCode, reasonPhrase, cont, contentCharset);
        }

        @Override
        public Collection<? extends MediaType> getSupportedMediaTypes() {
            // Only JSON error bodies are handled by this factory.
            return Collections.singleton(MediaType.APPLICATION_JSON);
        }
    }
}
