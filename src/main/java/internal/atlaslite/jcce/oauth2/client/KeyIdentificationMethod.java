package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Key identification methods for the JSON Web Key (JWK) that gets used for the specified token.
 */
public enum KeyIdentificationMethod implements XMLEnum<KeyIdentificationMethod> {
    /** Automatically select the key identification method. */
    AUTO                ("auto"),
    /** Use all of the key identifier attributes. */
    ALL                 ("all"),
    /** Use the "kid" attribute for a key identifier. */
    KEY_ID              ("kid"),
    /** Use the "x5t" attribute for a key identifier. */
    CERT_THUMBPRINT     ("x5t"),
    /** Use the "x5t#S256" attribute for a key identifier. */
    CERT_THUMBPRINT_S256("x5t#S256"),
    /** Use the "x5c" certificate chain for a key identifier. */
    CERT_CHAIN          ("x5c"),
    /** Use the "x5u" certificate chain URL for a key identifier. */
    CERT_URL            ("x5u");

    private final String m_xml;

    /**
     * Each method has exactly one XML name and no alias.
     */
    KeyIdentificationMethod(String xml) {
        m_xml = xml;
    }

    @Override
    public KeyIdentificationMethod fromXml(String xml) {
        // Parsing is delegated to the shared enum helper, with this constant passed as the
        // fallback.
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public String toXml() {
        return m_xml;
    }

    @Override
    public KeyIdentificationMethod[] enumValues() {
        return KeyIdentificationMethod.values();
    }
}
