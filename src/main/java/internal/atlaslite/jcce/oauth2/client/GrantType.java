package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.util.Collection;

/**
 * Enumeration of OAuth 2.0 and OpenID Connect grant types that the client supports.
 */
public enum GrantType implements XMLEnum<GrantType> {
    /** Special grant type for processing additional authorization parameters that do not
     * depend on the type of grant request.
     */
    ALL             ("all", "all"),
    /** Implicit grant. */
    IMPLICIT        ("implicit", "implicit"),
    /** Authorization code grant. */
    CODE            ("code", "authorization_code"),
    /** Resource owner password grant. */
    PASSWORD        ("password", "password"),
    /** Client credentials grant. */
    CLIENT          ("client_credentials", "client_credentials"),
    /** Refresh token grant. */
    REFRESH         ("refresh", "refresh_token"),
    /** Caller-defined extension grants; any grant_type parameter value that is an extension
     * grant URN maps to this type.
     */
    EXTENSION       ("ext", null);

    private final String m_xml;
    /**
     * EXTENSION has no fixed grant_type value, so it is null here and matched by prefix instead.
     */
    private final String m_paramValue; // grant_type request parameter value
    private final Collection<? extends String> m_xmlValues;

    GrantType(String xml, String paramValue) {
        m_xml = xml;
        m_paramValue = paramValue;
        // Both the XML name and the grant_type parameter value are accepted when reading, e.g.
        // "code" and "authorization_code" both map to CODE.
        m_xmlValues = XMLEnumImpl.getEnumXmlValues(isIgnoreCase(), xml, new String[] { paramValue });
    }

    @Override
    public GrantType fromXml(String xml) {
        return XMLEnumImpl.fromXml(xml, this);
    }

    /**
     * Returns the grant type enumeration for the specified grant_type request parameter value.
     * If the parameter value does not correspond to a known grant type, this returns {@code null}.
     * @param paramValue The grant_type parameter value to map to a grant type enumeration value.
     * @return The grant type for the parameter value.
     */
    public static GrantType fromParameterValue(String paramValue) {
        GrantType instance = null;
        if (StringUtil.isDefined(paramValue)) {
            // Any extension grant URN maps to EXTENSION without checking the rest of the value.
            if (paramValue.startsWith("urn:ietf:params:oauth:grant-type:")) {
                instance = GrantType.EXTENSION;
            }
            else {
                for (GrantType type : GrantType.values()) {
                    // Comparing the input first means EXTENSION's null value never matches and
                    // null input never throws; matching is case-sensitive.
                    if (paramValue.equals(type.m_paramValue)) {
                        instance = type;
                        break;
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public String toXml() {
        return m_xml;
    }

    @Override
    public GrantType[] enumValues() {
        return GrantType.values();
    }

    @Override
    public Collection<? extends String> xmlValues() {
        return m_xmlValues;
    }
}
