/*
 * Writes and reads the client's extra authorization parameters as a JSON object that holds one
 * object per grant type. toJson asks the client for each grant type's parameters and writes them
 * under that type's XML name. Reading goes through this class's own JSON event callbacks, which
 * check each grant-type name and store each scalar value on the client.
 */
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Handler for parsing additional parameters to add to authorize or token requests.
 * <p>
 * The additional parameters are a map with the keys being the {@link GrantType} enum XML name
 * for the extra parameters. The value corresponding to that key is another map of the additional
 * parameter names and values to add for that type of request.</p>
 */
class AdditionalAuthParams extends JsonHandlerBase implements HasFromJson, HasToJson {

    private final OAuth2ClientBase<?> m_client;

    AdditionalAuthParams(OAuth2ClientBase<?> client) {
        super();
        m_client = client;
    }

    protected OAuth2ClientBase<?> getClient() {
        return m_client;
    }

    @Override
    public void toJson(JSONHandler json) throws IOException {
        json.startObject();
        for (GrantType grantType : GrantType.values()) {
            // Grant types with no parameters are skipped, so the output holds only the types that
            // have entries.
            Collection<? extends Map.Entry<? extends String, ? extends String>> params = getClient().getAdditionalAuthParams(grantType);
            if (!CollectionUtil.isEmpty(params)) {
                json.name(grantType.toXml()).startObject();
                for (Map.Entry<? extends String, ? extends String> param : params) {
                    json.name(param.getKey());
                    // A parameter stored with no value is written as JSON null, and reading it
                    // back calls nullValue, which stores a null value again.
                    if (param.getValue() == null) {
                        json.nullValue();
                    }
                    else {
                        json.stringValue(param.getValue());
                    }
                }
                json.endObject();
            }
        }
        json.endObject();
    }

    @Override
    public JSONHandler getHandler() {
        // The same instance is both the handler and the parser target, so the depth and name
        // tracking from the base class drives the callbacks below.
        return this;
    }

    @Override
    public JSONHandler startObject() throws IOException {
        super.startObject();
        // The name must map to a grant type and back to the same name, ignoring case. Any other
        // name fails the whole parse rather than being dropped.
        if (getObjectDepth() == 1 && getDepth() == 2 && StringUtil.isDefined(getObjectName()) &&
                !GrantType.ALL.fromXml(getObjectName()).toXml().equalsIgnoreCase(getObjectName())) {
            throw new ParsingValidationException(new JSONParseException("Invalid grant type: " + getObjectName()));
        }
        return this;
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException {
        // Values at other depths, or with no member name, are ignored.
        if (getObjectDepth() == 1 && getDepth() == 2 && StringUtil.isDefined(getMemberName())) {
            GrantType grantType = GrantType.ALL.fromXml(getObjectName());
            getClient().addAdditionalAuthParam(grantType, getMemberName(), value);
        }
        return this;
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException {
        // Numbers, booleans and nulls all go through stringValue, so every parameter is kept as a
        // string. For example, true becomes "true".
        return stringValue(value);
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException {
        return stringValue(Boolean.toString(value));
    }

    @Override
    public JSONHandler nullValue() throws IOException {
        return stringValue((String)null);
    }

}
