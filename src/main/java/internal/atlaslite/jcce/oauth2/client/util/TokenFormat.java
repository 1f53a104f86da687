package internal.atlaslite.jcce.oauth2.client.util;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Configuration option to determine the format of the access token 
 * produced by the Authorization and Token Servers.
 */
public enum TokenFormat implements XMLEnum<TokenFormat>
    {
    /**
     * The OAuth2 token is simply an opaque string useable as a bearer
     * token to produce claims metadata of some kind.
     */
    OPAQUE (  "opaque" ),

    /**
     * The OAuth2 token is a signed JWT.
     */
    SIGNED (  "signed JWT" ),

    /**
     * The OAuth2 token is a JWT encrypted using symmetric encryption.
     */
    ENCRYPTED_SYMMETRIC (  "symmetrically-encrypted JWT" ),

    /**
     * The OAuth2 token is a JWT encrypted using asymmetric encryption.
     */
    ENCRYPTED_ASYMMETIC (  "asymmetrically-encrypted JWT" ),
    /**
     * The lone semicolon ends the constant list so that the field and methods can follow.
     */
    ;

    private final String m_xml;

    private TokenFormat(final String xml)
        {
        this.m_xml = xml;
        }

    /**
     * This is an instance method, so lookup needs an existing constant as the receiver, and any
     * constant works.
     */
    @Override
    public TokenFormat fromXml(final String xml)
        {
        return(XMLEnumImpl.fromXml(xml,this));
        }

    @Override
    public String toXml()
        {
        // These strings are the XML form, so changing one breaks reading of configuration already
        // written with the old value.
        return(this.m_xml);
        }

    @Override
    public TokenFormat[] enumValues()
        {
        return(values());
        }
    }
