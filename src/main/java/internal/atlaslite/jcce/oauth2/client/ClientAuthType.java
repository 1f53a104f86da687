package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.util.Collection;

/**
 * The various client authentication schemes defined by OIDC Core or OIDC Core Extensions.
 */
public enum ClientAuthType implements XMLEnum<ClientAuthType> {
    /** Strongest available method; also known by the alias "default". */
    STRONGEST   ("strongest", "default"),
    /** Basic HTTP authentication. */
    BASIC       ("client_secret_basic", "basic"),
    /** Client credentials in the body of the request. */
    PARAMETERS  ("client_secret_post", "parameters"),
    /** Signed assertion with a shared secret. */
    JWT         ("client_secret_jwt", "jwt"),
    /** Signed assertion with a private key. */
    PRIVATE_KEY ("private_key_jwt", "private_key"),
    /** TLS mutual authentication. */
    TLS_CLIENT_AUTH ("tls_client_auth", "pki_tls"),
    /** Self-signed certificate TLS authentication. */
    SELF_SIGNED_TLS_CLIENT_AUTH ("self_signed_tls_client_auth", "self_signed_tls");
    private final String m_xml;
    private final String m_alias;
    private final Collection<? extends String> m_xmlValues;

    ClientAuthType(String xml, String alias) {
        m_xml = xml;
        m_alias = alias;
        // Both the standard name and the short alias are accepted when reading.
        m_xmlValues = XMLEnumImpl.getEnumXmlValues(isIgnoreCase(), m_xml, m_alias);
    }

    /**
     * Returns the short alias name for the authentication method.
     */
    protected String getAlias() {
        return m_alias;
    }

    @Override
    public ClientAuthType fromXml(String xml) {
        // The first constant whose accepted values contain the input wins; names and aliases do
        // not overlap, so order only matters if they ever do.
        for (ClientAuthType type : values()) {
            if (type.xmlValues().contains(xml)) {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toXml() {
        return m_xml;
    }

    @Override
    public ClientAuthType[] enumValues() {
        return ClientAuthType.values();
    }

    @Override
    public Collection<? extends String> xmlValues() {
        return m_xmlValues;
    }
}
