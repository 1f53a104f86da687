package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.JWT;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.oauth2.client.data.UserInfoResponse;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.BadNonceException;
import internal.atlaslite.jcce.oauth2.oic.BadTokenHashException;
import internal.atlaslite.jcce.oauth2.oic.IdToken;
import internal.atlaslite.jcce.oauth2.oic.IdTokenFactory;
import internal.atlaslite.jcce.oauth2.oic.MissingNonceException;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnect;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.oauth2.oic.StandardIdToken;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadataFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * An OAuth 2.0 client that validates OpenID Connect ID tokens and obtains user claims from them, from JWT access
 * tokens and from the provider's userinfo endpoint.
 */
public class OpenIdConnectClient
    extends OAuth2ClientJwtBase<OpenIdProviderMetadata>
{

    /**
     * Built once per client in the constructor and returned by getIdTokenFactory, so every ID
     * token this client validates goes through the same factory.
     */
    private final IdTokenFactory<StandardIdToken, OpenIdConnectClaims> m_idTokenFactory;


    /**
     * Creates a new instance.
     *
     * @param clientId The client's identifier.
     */
    public OpenIdConnectClient( String clientId )
    {
        // Passes null for issuer, secrets and logger, so the identifier also names the issuer.
        // Without client secrets, symmetric keys can be found only through the provider key set.
        this( clientId, null, null, null );
    }

    /**
     * Creates a new instance.
     *
     * @param clientId The client's identifier.
     * @param logger   The logger to use, or {@code null} if no logging is to be used.
     */
    public OpenIdConnectClient( String clientId, CommonLogger logger )
    {
        this( clientId, null, null, logger );
    }

    /**
     * Creates a new instance.
     *
     * @param clientId     The client's identifier.
     * @param issuer       The provider's issuer identifier.
     * @param creds        The client's secrets.
     */
    public OpenIdConnectClient( String clientId, String issuer, HasClientSecrets creds )
    {
        this( clientId, issuer, creds, null );
    }

    /**
     * Creates a new instance.
     *
     * @param clientId     The client's identifier.
     * @param issuer       The provider's issuer identifier.
     * @param creds        The client's secrets.
     * @param logger       The logger to use, or {@code null} if no logging is to be used.
     */
    public OpenIdConnectClient( String clientId, String issuer, HasClientSecrets creds, CommonLogger logger )
    {
        // The superclass must be set up first, because the token factory below is used together
        // with the key and algorithm selectors it supplies.
        super( clientId, issuer, creds, logger );
        m_idTokenFactory = StandardIdTokenFactory.getNewInstance();
        m_idTokenFactory.setMaxClockSkew( getJwtFactory().getMaxClockSkew() );
    }


    /**
     * Also hands the resolved skew to the ID token factory, which the base constructor's call
     * cannot reach because the factory is made afterwards.
     */
    @Override
    public void setMaxClockSkew( long maxClockSkew )
    {
        super.setMaxClockSkew( maxClockSkew );
        if( m_idTokenFactory != null )
            m_idTokenFactory.setMaxClockSkew( getJwtFactory().getMaxClockSkew() );
    }


    /**
     * Overriding this changes how ID tokens are parsed and checked in the full getClaims overload.
     * The result is cast to OpenIdConnectClaims there, so a replacement must return claims of that
     * type.
     */
    protected IdTokenFactory<StandardIdToken, OpenIdConnectClaims> getIdTokenFactory()
    {
        return m_idTokenFactory;
    }


    /**
     * A new metadata factory is built on each call and given the current logger, so the factory
     * holds no state between lookups.
     */
    @Override
    protected OAuth2ProviderMetadataFactoryBase<OpenIdProviderMetadata, ?> getProviderMdFactory()
    {
        return OpenIdProviderMetadataFactory.getNewInstance( getLogger() );
    }


    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // try-with-resources closes the builder when the call returns or throws, so the
        // accumulated log entries are written once per top-level call.
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            // The cast to HasHttpRequestData is needed to pick this overload, because a bare null
            // would match both the String nonce and the request data overloads.
            return getClaims( idToken, requestedClaims, (HasHttpRequestData)null, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  requestData      Optional HTTP request data to use while validating the token.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              Collection<? extends String> requestedClaims,
                                                              HasHttpRequestData requestData )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, requestedClaims, requestData, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  logMsgBuilder    The log message builder to use to accumulate log data.
     * @param  indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // The cast tells the compiler which overload is meant; without it, null could match both
        // the nonce and the request data versions.
        return getClaims( idToken, requestedClaims, (HasHttpRequestData)null, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  requestData      Optional HTTP request data to use while validating the token.
     * @param  logMsgBuilder    The log message builder to use to accumulate log data.
     * @param  indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   HasHttpRequestData requestData,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // No access token and no nonce are passed, so only claims signed into the ID token are
        // returned and the userinfo endpoint is never called.
        return getClaims( idToken, null, requestedClaims, null, requestData, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                          used.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   String nonce )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, requestedClaims, nonce, null, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                          used.
     * @param  requestData      Optional HTTP request data to use while validating the token.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              Collection<? extends String> requestedClaims,
                                                              String nonce, HasHttpRequestData requestData )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, requestedClaims, nonce, requestData, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                          used.
     * @param  logMsgBuilder    The log message builder to use to accumulate log data.
     * @param  indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   String nonce,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // With a null access token, the at_hash check and every provider lookup are skipped, even
        // if some requested claims are missing from the ID token.
        return getClaims( idToken, null, requestedClaims, nonce, null, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param  requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                          signed claims to be returned.
     * @param  idToken          The signed JWT ID token from which to extract claims.
     * @param  nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                          used.
     * @param  requestData      Optional HTTP request data to use while validating the token.
     * @param  logMsgBuilder    The log message builder to use to accumulate log data.
     * @param  indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   String nonce,
                                                                                   HasHttpRequestData requestData,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        return getClaims( idToken, null, requestedClaims, nonce, requestData, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              String accessToken, Collection<? extends String> requestedClaims )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            // The cast stops a null from being taken as a nonce by the overload with the same
            // parameter shape.
            return getClaims( idToken, accessToken, requestedClaims, (HasHttpRequestData)null, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param requestData      Optional HTTP request data to use while validating the token.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              String accessToken, Collection<? extends String> requestedClaims,
                                                              HasHttpRequestData requestData )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, accessToken, requestedClaims, requestData, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param logMsgBuilder    The log message builder to use to accumulate log data.
     * @param indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   String accessToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // No nonce is passed, so the ID token's nonce claim is not checked at all.
        return getClaims( idToken, accessToken, requestedClaims, null, null, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param requestData      Optional HTTP request data to use while validating the token.
     * @param logMsgBuilder    The log message builder to use to accumulate log data.
     * @param indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                                                   String accessToken,
                                                                                   Collection<? extends String> requestedClaims,
                                                                                   HasHttpRequestData requestData,
                                                                                   LogMessageBuilder logMsgBuilder,
                                                                                   int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        return getClaims( idToken, accessToken, requestedClaims, null, requestData, logMsgBuilder, indentLevel );
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                         used.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              String accessToken, Collection<? extends String> requestedClaims,
                                                              String nonce )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, accessToken, requestedClaims, nonce, null, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                         used.
     * @param requestData      Optional HTTP request data to use while validating the token.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              String accessToken, Collection<? extends String> requestedClaims,
                                                              String nonce, HasHttpRequestData requestData )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        try ( LogMessageBuilder logMsgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()) )
        {
            return getClaims( idToken, accessToken, requestedClaims, nonce, requestData, logMsgBuilder, 0 );
        }
    }

    /**
     * Returns the values of the specific, signed claims available in a signed ID token.
     *
     * @param requestedClaims  The names of the requested signed claims. A {@code null} or empty value will cause all
     *                         signed claims to be returned.
     * @param idToken          The signed JWT ID token from which to extract claims.
     * @param accessToken      The OAuth 2.0 access token to use for validation of the ID token and access to the user
     *                         info endpoint, if needed.
     * @param nonce            A nonce value used in this authentication request, or {@code null} if a nonce was not
     *                         used.
     * @param requestData      Optional HTTP request data to use while validating the token.
     * @param logMsgBuilder    The log message builder to use to accumulate log data.
     * @param indentLevel      The level of indentation to use for the log entries.
     *
     * @return The requested claim values contained in the specified signed ID token
     *
     * @throws JWValidationException  A JWT or ID token validation issue occurred.
     * @throws JSONParseException     The claim values could not be parsed as JSON.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     */
    public Map<? extends String,? extends Collection<? extends String>> getClaims( String idToken,
                                                              String accessToken, Collection<? extends String> requestedClaims,
                                                              String nonce, HasHttpRequestData requestData,
                                                              LogMessageBuilder logMsgBuilder, int indentLevel )
        throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException,
               HttpException
    {
        // All other overloads end up here. The order of the steps matters: verify the signature,
        // then the nonce, then at_hash, and only then read claims, so no claim comes from a token
        // that failed a check.
        IdToken parsedToken = null;

        // With JWKS auto-update on, a signature failure gets one retry after the cached provider
        // keys are reset. This covers a provider that rotated its keys after the client cached
        // them. With auto-update off, there is one attempt and no retry.
        int tries = isAutoUpdateJwks() ? 2 : 1;
        while (tries > 0)
        {
            try
            {
                parsedToken = getIdTokenFactory().newInstance( idToken, getEncAlgValidator(), getEncKeySelector(),
                                                               getSigAlgValidator(), getProviderKeys().getKeySelector(),
                                                               requestData );
                // Setting tries to zero ends the loop after a successful parse. Without it, a
                // valid token would be parsed a second time.
                tries = 0; // no retries needed
            }
            catch( JWSignatureValidationException e )
            {
                // The pre-decrement means that with 2 tries the first failure resets the keys and
                // loops again, and the second failure is rethrown. Only signature failures are
                // retried; other validation errors propagate at once.
                if( --tries > 0 )
                    resetProviderKeys();
                else
                    throw e;
            }
        }

        // The nonce is checked only when the caller supplies one. A token that carries a nonce is
        // accepted without comparison when the caller passes null or an undefined value.
        if( StringUtil.isDefined(nonce) )
        {
            String idTokenNonce = ((OpenIdConnectClaims)parsedToken.getClaims()).getStringValue( "nonce" );
            // Missing and mismatched nonces throw different exceptions, so callers can tell a
            // token with no nonce from a token with the wrong one.
            if( !StringUtil.isDefined(idTokenNonce) )
                throw new MissingNonceException();
            else if( !nonce.equals(idTokenNonce) )
                throw new BadNonceException( nonce, idTokenNonce );
        }

        // at_hash is checked only when both the claim and the access token are present. If either
        // is absent, the access token is not bound to this ID token.
        String atHashValue = ((OpenIdConnectClaims)parsedToken.getClaims()).getStringValue( "at_hash" );
        if( StringUtil.isDefined(atHashValue) && StringUtil.isDefined(accessToken) )
        {
            String idTokenHash;
            try
            {
                // The hash algorithm follows the ID token's signing algorithm in the header. An
                // algorithm with no matching digest surfaces as a JWValidationException.
                idTokenHash = Base64Url.encode( OpenIdConnect.calcTokenHash(parsedToken.getHeader().getAlgorithm(),
                                                                            accessToken) );
            }
            catch( NoSuchAlgorithmException e )
            {
                throw new JWValidationException( "Unsupported signature algorithm", e );
            }
            try
            {
                // Both sides are base64url strings, so the comparison is exact and case-sensitive.
                if( !idTokenHash.equals(atHashValue) )
                    throw new BadTokenHashException( "at_hash", idTokenHash, atHashValue );
            }
            catch( IllegalArgumentException e )
            {
                throw new BadTokenHashException( "at_hash", idTokenHash, atHashValue, e);
            }
        }

        String subjectValue = ((OpenIdConnectClaims)parsedToken.getClaims()).getSubject();
        // When no claims are requested, an initial size of 16 is used. Otherwise the map is sized
        // to the number of requested names.
        Map<String,Collection<? extends String>> claims =
          new HashMap<>( CollectionUtil.getHashInitialCapacity(requestedClaims != null ? requestedClaims.size() : 16) );
        // The returned collection lists names that must still be read from the provider. It is
        // merged with further claims below and then sent to the userinfo endpoint.
        Collection<? extends String> attrsToReadFromProvider = getAttrsFromToken(claims, (JWT)parsedToken, requestedClaims);

        // Token-based lookup is skipped when every requested claim was already found in the ID
        // token. With no requested claims, "all claims" can never be complete, so lookup always
        // continues when an access token is present.
        if( (CollectionUtil.isEmpty(requestedClaims) || claims.size() < requestedClaims.size()) &&
            StringUtil.isDefined(accessToken) )
        {
            boolean useUserInfo = true;
            SignedJWT accessJwt;
            // An access token is read as a JWT only when opaque handling is off and it looks like
            // compact serialization. Otherwise it is only used as a bearer token for userinfo.
            boolean useJwt = !isTreatAccessTokenAsOpaque() && getJwtFactory().isLikelyCompactSerialization( accessToken );
            if( useJwt )
            {
                useUserInfo = false;

                boolean errorDecoding = false;
                try
                {
                    // The access JWT is verified with the same provider keys but without the
                    // signature retry used for the ID token, so a signature failure here
                    // propagates to the caller.
                    accessJwt = getJwtFactory().newInstance( accessToken, getEncAlgValidator(), getEncKeySelector(),
                                                             getSigAlgValidator(), getProviderKeys().getKeySelector(), requestData );

                    Collection<String> requestedAttrs = null;
                    if( !CollectionUtil.isEmpty(requestedClaims) )
                    {
                        // Only names still missing are asked of the access token. This keeps ID
                        // token values from being looked up again; when the same name appears in
                        // both, the ID token value wins.
                        requestedAttrs = new HashSet<>( requestedClaims );
                        requestedAttrs.removeAll( claims.keySet() );
                    }
                    Collection<? extends String> accessJwtClaims = getAttrsFromToken( claims, accessJwt, requestedAttrs );
                    if( !CollectionUtil.isEmpty(accessJwtClaims) )
                    {
                        if( !CollectionUtil.isEmpty(attrsToReadFromProvider) )
                        {
                            // Names to be read from the provider that come from either token are
                            // combined. The set removes names that both tokens report.
                            Collection<String> mergedAttrs =
                              new HashSet<>( CollectionUtil.getHashInitialCapacity(attrsToReadFromProvider.size() +
                                                                                   accessJwtClaims.size()) );
                            mergedAttrs.addAll( attrsToReadFromProvider );
                            mergedAttrs.addAll( accessJwtClaims );
                            attrsToReadFromProvider = mergedAttrs;
                        }
                        else
                        {
                            attrsToReadFromProvider = accessJwtClaims;
                        }
                    }
                }
                catch( JWEKeyManagementException e )
                {
                    // If the access token cannot be decrypted, processing falls back to the
                    // userinfo endpoint instead of failing the whole call.
                    errorDecoding = true;
                }

                if( errorDecoding )
                    useUserInfo = true;
            }

            if( useUserInfo )
            {
                // Claims not found in the tokens are read from the userinfo endpoint.
                Collection<String> requestedAttrs = null;
                if( !CollectionUtil.isEmpty(requestedClaims) )
                {
                    // The userinfo request asks only for names still missing, plus any names the
                    // tokens pointed to. When no claims were requested and no names are pending,
                    // the request list stays null.
                    requestedAttrs = new HashSet<>( requestedClaims );
                    requestedAttrs.removeAll( claims.keySet() );
                }
                if( !CollectionUtil.isEmpty(attrsToReadFromProvider) )
                {
                    if( requestedAttrs == null )
                        requestedAttrs = new HashSet<>();
                    requestedAttrs.addAll( attrsToReadFromProvider );
                }
                attrsToReadFromProvider = requestedAttrs;
            }
        }

        // When no claims were requested and neither token listed provider names, the collection is
        // empty and userinfo is not called. So "all claims" covers only what the tokens themselves
        // hold.
        if( !CollectionUtil.isEmpty(attrsToReadFromProvider) && StringUtil.isDefined(accessToken) )
        {
            // The ID token's subject is passed so that userinfo data for another user is rejected.
            Map<String,Collection<String>> attrs =
              (Map<String,Collection<String>>)readAttrs( accessToken, subjectValue, attrsToReadFromProvider,
                                                         logMsgBuilder, indentLevel );
            for( Map.Entry<String,Collection<String>> claim : attrs.entrySet() )
            {
                // Values already taken from the tokens are never replaced by userinfo values.
                if( !claims.containsKey(claim.getKey()) )
                    claims.put( claim.getKey(), claim.getValue() );
            }
        }

        return claims;
    }

    /**
     * Reads the requested claims from the provider's userinfo endpoint.
     *
     * @param  requestedClaims  The names of the requested claims to return.
     * @param expecSubject      The expected <tt>sub</tt> value to be contained in the user data, or {@code null}
     *                          if <tt>sub</tt> validation is not to be performed. If not {@code null}, the returned
     *                          <tt>sub</tt> claim value must match the expected value or an
     *                          {@link InvalidUserDataException} will be thrown.
     * @param accessToken       The access token used to authorize the userinfo request.
     * @param logMsgBuilder     The log message builder to use to accumulate log data.
     * @param indentLevel       The level of indentation to use for the log entries.
     *
     * @return  The requested user data.
     *
     * @throws MalformedURLException  The client's provider metadata document contains a malformed URI value.
     * @throws ProviderMetadataValidationException  The provider's metadata document could not be obtained or was
     *                                              invalid.
     * @throws IOException            An I/O error occurred.
     * @throws HttpException          The request could not be completed successfully.
     * @throws InvalidUserDataException  The user data did not pass validation.
     */
    @Override
    public Map<? extends String,? extends Collection<? extends String>> readAttrs(
                                                                    String accessToken,
                                                                    String expecSubject,
                                                                    Collection<? extends String> requestedClaims,
                                                                    LogMessageBuilder logMsgBuilder, int indentLevel )
        throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException,
               InvalidUserDataException
    {
        // Provider metadata is fetched before anything else. A provider without a userinfo
        // endpoint gets UnsupportedOperationException, which is not one of the declared checked
        // exceptions.
        OpenIdProviderMetadata md = getProviderMd();
        if( !StringUtil.isDefined(md.getUserInfoEndpoint()) )
            throw new UnsupportedOperationException( "No userinfo endpoint in provider metadata" );

        StringUtil.labelTerse( logMsgBuilder, "Reading claims from userinfo endpoint", indentLevel );

        // A new reader is created for each request, so response parsing keeps no state between
        // calls.
        JsonContentReader reader = new JsonContentReader( new UserInfoResponse() );
        if( logMsgBuilder.isLoggableVerbose() )
        {
            JsonLoggingContentFormatter formatter = new JsonLoggingContentFormatter();
            // All content is marked sensitive before verbose logging, because userinfo responses
            // carry personal data.
            formatter.setAllSensitive( true );
            if( logMsgBuilder.isDebugMode() )
            {
                formatter.setIndent( true );
                formatter.setWhitespace( "  " );
            }
            reader.setFormatter( formatter );
        }
        JsonRequest req =
          new JsonRequest( HttpUtil.HttpMethod.GET, md.getUserInfoEndpoint(), reader, null,
                           OAuth2ErrorException.getFactory(), null, getSocketFactory(), getHostnameVerifier() );
        // The access token is sent as a Bearer authorization header.
        req.setAuthorization( HttpUtil.newAuthorization("Bearer", accessToken) );
        req.setLogMessageBuilder( logMsgBuilder );
        req.setLogIndentLevel( indentLevel + 1 );

        Map<? extends String,? extends Collection<? extends String>> claims = ((UserInfoResponse)req.issue()).getClaims();

        // The returned "sub" claim must match the expected subject, if one is given.
        if( StringUtil.isDefined(expecSubject) )
        {
            // Only the first "sub" value is compared. A missing or empty sub fails whenever an
            // expected subject is given.
            String subjectValue = CollectionUtil.getFirst( claims.get("sub") );
            if( !StringUtil.isDefined(subjectValue) || !expecSubject.equals(subjectValue) )
                throw new InvalidUserDataException( "Returned 'sub' value in userinfo claims does not match the " +
                                                    "specified subject value." );
        }

        return claims;
    }

}
