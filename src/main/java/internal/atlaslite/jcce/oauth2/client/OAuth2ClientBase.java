package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.ManifoldKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jw.JWJsonParserFactory;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.GenericJWSFactory;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.JWT;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.oauth2.StandardRFC9068AccessTokenFactory;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.ClientCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaimsFactory;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.TokenResponseBase;
import internal.atlaslite.jcce.oauth2.client.util.TokenFormat;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.rfc9449.DPoPToken;
import internal.atlaslite.jcce.oauth2.rfc9449.StandardDPoPTokenFactory;
import internal.atlaslite.jcce.uri.FormQuery;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.SecretKey;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base class for concrete OAuth 2.0 client implementations, providing
 * the functionality they share.
 */
public abstract class OAuth2ClientBase<M extends OAuth2ProviderMetadataBase<M>>
{
	/**
	 * System property for setting the maximum clock skew when validating JWS signature 
	 * and time-related claims within JWTs validated by this client (in milliseconds).
	 */
	public static final String PROP_MAX_CLOCK_SKEW = "com.microfocus.jcce.OAuth2Client.maxClockSkew";	
	
	/**
	 * Enumeration for describing how the client will identify itself within
	 * OAuth messages.
	 */
	public enum ClientIdentificationType
	{
		/** 
		 * Don't include any identification information.
		 */
		NONE,

		/** 
		 * Rely solely on authentication to identify the client.
		 */
		AUTH,

		/** 
		 * Include explicit client identification regardless of authentication. 
		 */
		ID_ONLY;
	}

	/**
	 * Returned when no client secret is available for authentication.
	 */
	protected static final char[] EMPTY_CLIENT_SECRET = new char[0];
	
	/**
	 * JSON field names indicating sensitive (secret) values.
	 */
	protected static final Collection<? extends String> DEFAULT_SENSITIVE_JSON_FIELDS =
			CollectionUtil.finalCollection( new String[]{
					"access_token",
					"refresh_token",
					"id_token" });
	
	private final CommonLogger m_logger;
	private final String m_issuer;
	private final String m_clientId;
	private HasClientSecrets m_clientCredentials;
	private SignedJWTFactory<SignedJWT<JWTClaims>,JWTClaims> m_jwtFactory;
	private SSLSocketFactory m_socketFactory;
	private Map<String,SSLSocketFactory> m_tlsClientSocketFactories;
	private HostnameVerifier m_hostnameVerifier;
	
	private M m_providerMd;
	private final OAuth2ProviderMetadataFactoryBase<M,?> m_mdFactory;
	private final ReadWriteLock m_mdLock = new ReadWriteLock();
	
	private final JOSEAlgValidator m_sigAlgValidator;
	private final JOSEAlgValidator m_encAlgValidator;
	
	private ProviderKeySet m_keys;
	private final ReadWriteLock m_keysLock = new ReadWriteLock();
	
	private ClientAuthType m_clientAuthType;
	
	private Map<String,String> m_addlAllAuthParams;
	private Map<String,String> m_addlImplicitAuthParams;
	private Map<String,String> m_addlCodeAuthParams;
	private Map<String,String> m_addlPasswordAuthParams;
	private Map<String,String> m_addlClientAuthParams;
	private Map<String,String> m_addlExtAuthParams;
	private Map<String,String> m_addlRefreshAuthParams;
	private static final int DEFAULT_ADDL_AUTH_PARAM_COUNT = 2;

	private final ReadWriteLock m_encKeySelectorLock = new ReadWriteLock();
	private JOSEKeySelector m_encKeySelector;
	private JOSEKeySelector m_combinedEncKeySelector;
	private boolean m_autoUpdateJwks = false;
	private boolean m_treatAccessTokenAsOpaque = false;
	private boolean m_useBasicFormEncoding = false;
	private boolean m_requireRFC9068AccessTokens = false;
	private long m_maxClockSkew = -1;
	
	private final ReadWriteLock m_dpopNonceLock = new ReadWriteLock();
	private Map<String,String> m_dpopNonces = null;
	
	private String m_defaultDPoPAlg;

	/**
	 * Base constructor.
	 *  
	 * @param issuer the issuer identifier of the OP.
	 */
	protected OAuth2ClientBase( final String issuer ) {
		this( issuer, null, null );
	}
	protected OAuth2ClientBase(
			final String issuer,
			final CommonLogger logger )
	{
		this( issuer, null, null, logger );
	}
	protected OAuth2ClientBase(
			final String issuer,
			final String defClientId,
			final HasClientSecrets clientCredentials )
	{
		this( issuer, defClientId, clientCredentials, null );
	}
	protected OAuth2ClientBase(
			final String issuer,
			final String defClientId,
			final HasClientSecrets clientCredentials,
			final CommonLogger logger )
	{
		// An issuer is mandatory because metadata discovery starts from it. A default client id
		// with no credentials supplier is rejected, since token requests for that id could not
		// authenticate.
		if ( ! StringUtil.isDefined( issuer ) )
		{
			throw new IllegalArgumentException(
					"Issuer URI may not be null or empty" );
		}
		else if ( StringUtil.isDefined( defClientId ) && null == clientCredentials )
		{
			throw new IllegalArgumentException(
					"If default client identifier is specified then client "
					+ "secret supplier must also be supplied" );
		}
		
		// Logging always goes through a non-null logger, so no call site needs a null check.
		m_logger = null != logger ? logger : NullCommonLogger.INSTANCE;
		m_issuer = issuer;
		m_clientId = StringUtil.notEmpty( defClientId );
		setClientCredentials( clientCredentials );
		
		// The JWT factory must exist before setMaxClockSkew below, which configures it.
		m_jwtFactory = GenericSignedJWTFactory.getNewInstance();
		m_mdFactory = getProviderMdFactory();
		m_sigAlgValidator = new SigningAlgValidator();
		m_encAlgValidator = new EncryptionAlgValidator();
		
		// Null arguments pick the defaults: STRONGEST authentication, system-property or 500 ms
		// clock skew, and RS256 for DPoP.
		this.setClientAuthType( null );
		this.setMaxClockSkew( -1 );
		this.setDefaultDPoPAlg( null );
	}
	
	/**
	 * Overridable method to obtain the provider metadata factory for this client.
	 * 
	 * @return the provider metadata factory for this client
	 */
	protected abstract OAuth2ProviderMetadataFactoryBase<M,?> getProviderMdFactory();
	
	/**
	 * Sets the order (priority) in which to check metadata locations.
	 * 
	 * @param order the new order in which to check metadata locations
	 * 
	 * @see OAuth2ProviderMetadataFactoryBase#setLocationOrder(OAuth2ProviderMetadataFactoryBase.LocationOrder)
	 */
	public void setProviderMdLocationOrder( final OAuth2ProviderMetadataFactoryBase.LocationOrder order ) {
		m_mdFactory.setLocationOrder( order );
	}
	
	public OAuth2ProviderMetadataFactoryBase.LocationOrder getProviderMdLocationOrder() {
		return m_mdFactory.getLocationOrder();
	}
	
	protected String getDefaultClientId() {
		return m_clientId;
	}
	
	public HasClientSecrets getClientCredentials() {
		return m_clientCredentials;
	}
	public void setClientCredentials( final HasClientSecrets supplier ) {
		m_clientCredentials = supplier;
	}
	
	public SSLSocketFactory getSocketFactory() {
		return m_socketFactory;
	}
	public void setSocketFactory( final SSLSocketFactory factory ) {
		m_socketFactory = factory;
		// The factory is passed on so metadata discovery uses the same TLS settings as token
		// requests.
		m_mdFactory.setSocketFactory( factory );
	}
	
	/**
	 * Assigns a separate socket factory to be used exclusively for the specified client
	 * when negotiating TLS sessions using mTLS client authentication.
	 * 
	 * <p>Generally, there should be no reason to call this method if using
	 * {@link ClientAuthType#JWT} or {@link ClientAuthType#PRIVATE_KEY} client authentication.</p>
	 * 
	 * <p>If {@link ClientAuthType#TLS_CLIENT_AUTH} or {@link ClientAuthType#SELF_SIGNED_TLS_CLIENT_AUTH}
	 * client authentication is being used, then a separate SSL socket factory for each client being
	 * used must be supplied since the client may need to use a different client certificate with each
	 * when negotiating TLS sessions.</p>
	 * 
	 * @param clientId the client identifier for which to assign the socket factory
	 * @param factory the socket factory to be used for the client, or {@code null}
	 *  to reset it to the default socket factory
	 */
	public void addTlsClientSocketFactory(
			final String clientId,
			final SSLSocketFactory factory ) {
		// A blank client id is ignored. A null factory removes the override, so the default socket
		// factory applies again.
		if ( StringUtil.isDefined( clientId ) ) {
			if ( null == factory ) {
				if ( null != m_tlsClientSocketFactories ) {
					m_tlsClientSocketFactories.remove( clientId );
				}
			}
			else {
				if ( null == m_tlsClientSocketFactories ) {
					m_tlsClientSocketFactories = new HashMap<String,SSLSocketFactory>();
				}
				m_tlsClientSocketFactories.put( clientId, factory );
			}
		}
	}
	
	/**
	 * Returns the socket factory to be used for the specified client identifier when
	 * negotiating TLS sessions using mTLS client authentication.
	 * 
	 * @param clientId the client identifier for which to obtain the socket factory
	 * 
	 * @return the socket factory to be used for the client
	 */
	protected SSLSocketFactory getSocketFactory( final String clientId ) {
		
		SSLSocketFactory factory = null;
		if ( StringUtil.isDefined( clientId ) && null != m_tlsClientSocketFactories ) {
			factory = m_tlsClientSocketFactories.get( clientId );
		}
		
		// Any client without its own factory uses the shared default socket factory.
		return null != factory ? factory : getSocketFactory();
	}
	
	public HostnameVerifier getHostnameVerifier() {
		return m_hostnameVerifier;
	}
	public void setHostnameVerifier( final HostnameVerifier verifier ) {
		m_hostnameVerifier = verifier;
		m_mdFactory.setHostnameVerifier( verifier );
	}
	
	public ClientAuthType getClientAuthType() {
		return m_clientAuthType;
	}
	public void setClientAuthType( final ClientAuthType clientAuthType ) {
		m_clientAuthType = null != clientAuthType ? clientAuthType : ClientAuthType.STRONGEST;
	}
	
	/**
	 * Sets the maximum clock skew to be allowed when validating JWS signatures and
	 * times within JWTs validated by this OAuth 2.0 client instance (in milliseconds).
	 * 
	 * <p>If a negative value is specified, then the default value for this property
	 * is determined, attempting to check for the {@link #PROP_MAX_CLOCK_SKEW} system
	 * property. If the {@link #PROP_MAX_CLOCK_SKEW} system property is not specified,
	 * then the default value of 500 milliseconds is used.</p>
	 * 
	 * @param maxClockSkew the maximum clock skew to be allowed (in milliseconds), or
	 * a negative value to use default calculated value
	 * 
	 * @see #PROP_MAX_CLOCK_SKEW
	 */
	public void setMaxClockSkew( long maxClockSkew ) {
	
		m_maxClockSkew = maxClockSkew;
		// The raw value, including a negative one, is kept so a rebuilt JWT factory can redo the
		// same resolution. Only the factory receives the resolved number. For example, -1 with the
		// property set to "2000" applies 2000 ms, and an unparsable property applies 500 ms.
		if ( maxClockSkew < 0 ) {
			
			final String fromProps = System.getProperty( PROP_MAX_CLOCK_SKEW );
			if ( StringUtil.isDefined( fromProps ) ) {
				maxClockSkew = NumberUtil.parseLong( fromProps, 500L );
			}
			else {
				maxClockSkew = 500L;
			}
		}
		
		getJwtFactory().setMaxClockSkew( maxClockSkew );
	}
	
	/**
	 * Returns whether the provider metadata factory validates {@code issuer} values.
	 * 
	 * @return {@code true} if issuer values to be validated, {@code false} otherwise
	 */
	public boolean isValidateIssuer() {
		return m_mdFactory.isValidateIssuer();
	}
	/**
	 * Sets whether the provider metadata factory validates {@code issuer} values.
	 * 
	 * @param validate {@code true} if {@code issuer} values are to be validated, {@code false} otherwise
	 */
	public void setValidateIssuer( final boolean validate )
	{
		m_mdFactory.setValidateIssuer( validate );
	}
	
	/**
	 * Sets the key selector for keys for decrypting encrypted tokens.
	 * 
	 * @param selector the key selector to use for encryption keys
	 */
	public void setEncKeySelector( final JOSEKeySelector selector ) {
		
		try ( ReadWriteLock.LockState state = m_encKeySelectorLock.lockForWrite() ) {
			m_encKeySelector = selector;
			// The combined selector is cleared so the next read rebuilds it around the new
			// selector.
			m_combinedEncKeySelector = null;
		}
	}
	
	/**
	 * Returns the key selector for keys for decrypting encrypted tokens.
	 * 
	 * @return the key selector for keys for decrypting encrypted tokens
	 */
	public JOSEKeySelector getEncKeySelector() throws MalformedURLException, JWValidationException, ProviderMetadataValidationException, IOException, HttpException {

		// This is double-checked creation. The read lock serves the common cases. Without a
		// configured selector, the provider keys are returned directly. The combined selector is
		// built under the write lock, and null is checked again because another thread may have
		// built it in between.
		try ( ReadWriteLock.LockState state = m_encKeySelectorLock.lockForRead() ) {
			if ( null == m_encKeySelector ) {
				return getProviderKeys().getKeySelector();
			}
			else if ( null != m_combinedEncKeySelector ) {
				return m_combinedEncKeySelector;
			}
		}
		
		try ( ReadWriteLock.LockState state = m_encKeySelectorLock.lockForWrite() ) {
			if ( null == m_combinedEncKeySelector ) {
				// The configured selector is consulted before the provider keys. The order matters
				// when both hold a key with the same id.
				m_combinedEncKeySelector = new ManifoldKeySelector( m_encKeySelector, getProviderKeys().getKeySelector() );
			}
			
			return m_combinedEncKeySelector;
		}
	}
	
	/**
	 * Returns storage map for additional authentication parameters to deliver to the provider for
	 * a given grant type.
	 * 
	 * @param grantType the grant type, or {@code null} if the map should be returned regardless of 
	 * grant type
	 * @param create whether a map should be created if one doesn't already exist
	 * 
	 * @return additional parameters map, or {@code null} if one does not exist and <code>create</code>
	 * parameter value is {@code false}
	 */
	protected Map<String,String> getAddlAuthParamsMap(
			GrantType grantType,
			final boolean create ) {
		
		/*
		 *  Use the all grant type if none specified.
		 */
		if ( null == grantType ) {
			// A null grant type is treated as the common ALL parameters.
			grantType = GrantType.ALL;
		}
		
		// Each grant type has its own lazily created map. With create false, the result is null
		// until a parameter has been set for that grant type.
		switch( grantType ) {
			case IMPLICIT:
				if ( create && null == m_addlImplicitAuthParams ) {
					m_addlImplicitAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlImplicitAuthParams;
				
			case CODE:
				if ( create && null == m_addlCodeAuthParams ) {
					m_addlCodeAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlCodeAuthParams;
				
			case PASSWORD:
				if ( create && null == m_addlPasswordAuthParams ) {
					m_addlPasswordAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlPasswordAuthParams;
				
			case CLIENT:
				if ( create && null == m_addlClientAuthParams ) {
					m_addlClientAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlClientAuthParams;
				
			case EXTENSION:
				if ( create && null == m_addlExtAuthParams ) {
					m_addlExtAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlExtAuthParams;
				
			case REFRESH:
				if ( create && null == m_addlRefreshAuthParams ) {
					m_addlRefreshAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlRefreshAuthParams;
				
			case ALL:
				if ( create && null == m_addlAllAuthParams ) {
					m_addlAllAuthParams = new HashMap<String,String>(
							CollectionUtil.getHashInitialCapacity( DEFAULT_ADDL_AUTH_PARAM_COUNT ) );
				}
				return m_addlAllAuthParams;
				
			default:
				throw new IllegalStateException(
						"Unsupported grant type enum value " + grantType.toXml() );
		}
	}
	
	/**
	 * Returns a combination of the common and grant type specific additional authentication
	 * parameters.
	 * 
	 * @param grantType the grant type to apply (in addition to the common parameters). If
	 * {@code null} then just the common parameters are returned.
	 * 
	 * @return the unmodifiable read-only combined parameters
	 */
	public Collection<? extends Map.Entry<? extends String,? extends String>> getCombinedAdditionalAuthParams( GrantType grantType ) {
		
		final Map<String,String> all = getAddlAuthParamsMap( GrantType.ALL, false );
		Map<String,String> grant = null;
		// ALL is never merged with itself, so a request for ALL returns only the common map.
		if ( null != grantType && GrantType.ALL != grantType ) {
			grant = getAddlAuthParamsMap( grantType, false );
		}
		
		if ( null == grant ) {
			if ( null != all ) {
				return Collections.unmodifiableCollection( all.entrySet() );
			}
			return Collections.emptyList();
		}
		else if ( null == all ) {
			return Collections.unmodifiableCollection( grant.entrySet() );
		}
		
		/*
		 *  Use grant type specific parameters to
		 *  override common parameters.
		 */
		final Map<String,String> combined = new HashMap<String,String>(
				CollectionUtil.getHashInitialCapacity( all.size() + grant.size() ) );
		// The grant-specific map is copied in second so its values override common values for the
		// same name. For example, common {scope=a} and grant {scope=b} combine to {scope=b}.
		combined.putAll( all );
		combined.putAll( grant );
		
		return Collections.unmodifiableCollection( combined.entrySet() );
	}
	
	/**
	 * Returns the additional parameters associated with the specific grant type. Note
	 * that these parameters will not mutate any additional parameters that are common
	 * across all grant types.
	 * 
	 * @param grantType the grant type for which to retrieve the parameters
	 * 
	 * @return the unmodifiable read-only parameters
	 */
	public Collection<? extends Map.Entry<? extends String,? extends String>> getAdditionalAuthParams(final GrantType grantType) {
		
		final Map<String,String> map = getAddlAuthParamsMap( grantType, false );
		if ( null != map ) {
			return Collections.unmodifiableCollection( map.entrySet() );
		}
		return Collections.emptyList();
	}
	
	/**
	 * Sets the additional authentication parameters as a raw JSON string.
	 * 
	 * @param json the JSON string from which to read the additional parameters
	 * 
	 * @throws JSONParseException if the JSON string is not properly formatted.
	 */
	public void setAdditionalAuthParams( final String json ) 
		throws JSONParseException
	{
		final Reader reader = new StringReader( json );
		
		final JSONParser parser = JWJsonParserFactory.getInstance().newParser( reader );
		// The handler writes the parsed parameters into this client through its setters.
		parser.setHandler( new AdditionalAuthParams( this ) );
		parser.parse();
	}
	
	/**
	 * Returns the additional grant type parameters as a JSON string.
	 * 
	 * @param indent indicates whether the JSON string should be formatted for easier
	 * readability (newlines and indenting of nested objects)
	 * 
	 * @return the additional auth parameters as a JSON string
	 * 
	 * @throws IOException if an I/O error occurs while generating the JSON
	 */
	public String getAdditionalAuthParams( final boolean indent )
		throws IOException
	{
		final StringWriter writer = new StringWriter();
		final JSONSerializer serializer = new JSONSerializer( writer );
		serializer.setIndent( indent );
		if ( indent ) {
			serializer.setWhitespace( "  " );
		}
		final AdditionalAuthParams addlParams = new AdditionalAuthParams( this );
		addlParams.toJson( serializer );
		
		return writer.toString();
	}
	
	/**
	 * Sets the additional parameters for the specific grant type. This call
	 * will replace any existing additional parameters for the grant type.
	 * Note that these parameters will not mutate any additional parameters
	 * that are common across all grant type.
	 * 
	 * @param grantType the grant type for which to set the parameters
	 * @param params the parameters to assign
	 */
	public void setAdditionalAuthParams(
			final GrantType grantType,
			final Map<? extends String,? extends String> params  ) {
		setAdditionalAuthParams( grantType, null != params ? params.entrySet() : null );
	}
	/**
	 * Sets the additional parameters for the specific grant type. This call
	 * will replace any existing additional parameters for the grant type.
	 * Note that these parameters will not mutate any additional parameters
	 * that are common across all grant type.
	 * 
	 * @param grantType the grant type for which to set the parameters
	 * @param entries the parameters to assign
	 */
	public void setAdditionalAuthParams(
			final GrantType grantType,
			final Collection<? extends Map.Entry<? extends String,? extends String>> entries  ) {
		
		final Map<String,String> map =
				getAddlAuthParamsMap( grantType, true );
		// Setting replaces the whole grant-type map. Null or empty entries leave it empty but
		// created.
		map.clear();
	
		if ( ! CollectionUtil.isEmpty( entries ) ) {
			for ( final Map.Entry<? extends String,? extends String> param :
				entries ) {
				
				map.put( param.getKey(), param.getValue() );
			}
		}
	}
	
	/**
	 * Adds an additional parameter for a particular grant type. Note that the
	 * parameter will not mutate any additional parameters that are common
	 * across all grant types.
	 * 
	 * @param grantType the grant type for which to add the parameter
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void addAdditionalAuthParam(
			final GrantType grantType,
			final String name,
			final String value )
	{
		// Blank names are ignored and no map is created for them.
		if ( StringUtil.isDefined( name ) ) {
			final Map<String,String> params = getAddlAuthParamsMap( grantType, true );
			params.put( name, value );
		}
	}
	
	/**
	 * Removes an additional parameter for a particular grant type. Note that the
	 * parameter will not mutate any additional parameters that are common
	 * across all grant types.
	 * 
	 * @param grantType the grant type for which to remove the parameter
	 * @param name the name of the parameter to remove
	 * @return {@code true} if the parameter was removed, {@code false} if the parameter
	 * was not originally assigned.
	 */
	public boolean removeAdditionalAuthParam(
			final GrantType grantType,
			final String name )
	{
		final Map<String,String> params = getAddlAuthParamsMap( grantType, false );
		if ( StringUtil.isDefined( name ) && null != params ) {
			return null != params.remove( name );
		}
		return false;
	}
	
	/**
	 * Returns the default DPoP signing algorithm.
	 * 
	 * @return the default DPoP signing algorithm
	 */
	public String getDefaultDPoPAlg() {
		return m_defaultDPoPAlg;
	}
	
	/**
	 * Sets the default DPoP signing algorithm.
	 * 
	 * <p>NOTE: If the default algorithm is not available (either not supported 
	 * by the provider or no private key available for signing), then another 
	 * provider-supported algorithm for which a signing key is available will
	 * be used.</p>
	 * 
	 * @param algorithm the default DPoP signing algorithm; if not defined or not an
	 * asymmetric signature algorithm, "RS256" is used
	 */
	public void setDefaultDPoPAlg( String algorithm ) {
		// Only asymmetric signature algorithms can sign a DPoP proof. Anything else, including MAC
		// algorithms and null, is replaced by RS256.
		if ( ! StringUtil.isDefined( algorithm )
				|| ! JWA.isSignatureAlgorithm( algorithm )
				|| ! JWA.isAsymmetricKeyAlgorithm( algorithm ) ) {
			algorithm = "RS256";
		}
		
		m_defaultDPoPAlg = algorithm;
	}

	/**
	 * Returns the DPoP nonce value to be used with requests for a given
	 * client identifier.
	 *  
	 * @param clientId the client identifier for which a DPoP nonce value 
	 * should be used
	 * 
	 * @return the DPoP nonce to be used, or {@code null} if not DPoP nonce
	 * value is to be used.
	 */
	public String getDPoPNonce( final String clientId ) {
		String nonce = null;
		
        // Nonces are stored per client, because each client identifier receives its own nonce from
        // the server.
        try ( ReadWriteLock.LockState state = m_dpopNonceLock.lockForRead() ) {
        	if ( null != m_dpopNonces ) {
        		nonce = m_dpopNonces.get( clientId );
        	}
        }
        
        return nonce;
	}
	
	/**
	 * Assigns the DPoP nonce value to be used with requests for a given client identifier.
	 * 
	 * @param clientId the client identifier for which a DPoP nonce should be used.
	 * @param nonce the nonce value to be used
	 */
	public void setDPoPNonce( final String clientId, final String nonce ) {
		
        try ( ReadWriteLock.LockState state = m_dpopNonceLock.lockForWrite() ) {
        	if ( null == m_dpopNonces ) {
        		m_dpopNonces = new HashMap<String,String>();
        	}
        	
        	// A blank nonce removes the entry, so the next proof is sent without a nonce rather
        	// than with an empty one.
        	if ( StringUtil.isDefined( nonce ) ) {
        		m_dpopNonces.put( clientId, nonce );
        	}
        	else {
        		m_dpopNonces.remove( clientId );
        	}
        }
	}
	
	protected JOSEAlgValidator getSigAlgValidator() {
		return m_sigAlgValidator;
	}
	
	protected JOSEAlgValidator getEncAlgValidator() {
		return m_encAlgValidator;
	}
	
	protected ReadWriteLock getMdLock() {
		return m_mdLock;
	}
	
	protected ReadWriteLock getKeysLock() {
		return m_keysLock;
	}

	/**
	 * Returns the issuer identifier specified when this OAuth 2.0 client instance was created.
	 * @return the issuer identifier specified when this OAuth 2.0 client instance was created.
	 */
	public String getIssuer() {
		return m_issuer;
	}
	
	protected CommonLogger getLogger() {
		return m_logger;
	}
	
	/**
	 * Retrieves the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint without the requiring an ID Token.
	 * While the standard mechanism for obtaining attributes are via the
	 * <b>"claims"</b> request parameter included during one of the
	 * authorization code, implicit, or credentials flows, it is also
	 * possible to query for attributes separately as long as a valid
	 * access token can be obtained from the OP.
	 *  
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint. The attribute values returned will be those associated with the
	 * user associated with the access token. 
	 * @param attrs the attributes to be included in the response.
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws MalformedURLException if the
	 * {@code userinfo_endpoint} URL parameter was malformed.
	 * @throws ProviderMetadataValidationException if the OP Metadata was deemed invalid
	 * @throws IOException if an I/O error occurred executing the request
	 * @throws HttpException if the HTTP request failed.
	 * @throws InvalidUserDataException if there was a problem validating the response
	 * data
	 */
	public Map<? extends String,? extends Collection<? extends String>> readAttrs(
			final String accessToken,
			final Collection<? extends String> attrs )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			InvalidUserDataException
	{
		return readAttrs( accessToken, (String) null, attrs );
	}
	/**
	 * Retrieves the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint without the requiring an ID Token.
	 * While the standard mechanism for obtaining attributes are via the
	 * <b>"claims"</b> request parameter included during one of the
	 * authorization code, implicit, or credentials flows, it is also
	 * possible to query for attributes separately as long as a valid
	 * access token can be obtained from the OP.
	 *  
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint. The attribute values returned will be those associated with the
	 * user associated with the access token.
	 * @param overrideClientId the client identifier to use for looking up appropriate client
	 * credentials. May be {@code null} to use the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws MalformedURLException if the
	 * {@code userinfo_endpoint} URL parameter was malformed.
	 * @throws ProviderMetadataValidationException if the OP Metadata was deemed invalid
	 * @throws IOException if an I/O error occurred executing the request
	 * @throws HttpException if the HTTP request failed.
	 * @throws InvalidUserDataException if there was a problem validating the response
	 * data
	 */
	public Map<? extends String,? extends Collection<? extends String>> readAttrs(
			final String accessToken,
			final String overrideClientId,
			final Collection<? extends String> attrs )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			InvalidUserDataException
	{
		Map<? extends String,? extends Collection<? extends String>> values = null;
		
		try ( LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) )
		{
			values = readAttrs( accessToken, overrideClientId, attrs, msg, 0 );
		}
		
		return values;
	}
	/**
	 * Retrieves attributes associated with an access token presented to
	 * the <b>UserInfo</b> endpoint.
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint. The attribute values returned will be those associated with the
	 * user associated with the access token.
	 * @param attrs the attributes to be included in the response.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws MalformedURLException if the
	 * {@code userinfo_endpoint} URL parameter was malformed.
	 * @throws ProviderMetadataValidationException if the OP Metadata was deemed invalid
	 * @throws IOException if an I/O error occurred executing the request
	 * @throws HttpException if the HTTP request failed.
	 * @throws InvalidUserDataException if there was a problem validating the response
	 * data
	 */
	public Map<? extends String,? extends Collection<? extends String>> readAttrs(
			final String accessToken,
			final Collection<? extends String> attrs,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			InvalidUserDataException
	{
		return readAttrs( accessToken, null, attrs, msg, indentLevel );
	}
	/**
	 * Retrieves attributes associated with an access token presented to
	 * the <b>UserInfo</b> endpoint.
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint. The attribute values returned will be those associated with the
	 * user associated with the access token.
	 * @param clientId the client identifier to use for looking up appropriate client
	 * credentials when attempted to authorize the request. May be {@code null} to use
	 * the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws MalformedURLException if the
	 * {@code userinfo_endpoint} URL parameter was malformed.
	 * @throws ProviderMetadataValidationException if the OP Metadata was deemed invalid
	 * @throws IOException if an I/O error occurred executing the request
	 * @throws HttpException if the HTTP request failed.
	 * @throws InvalidUserDataException if there was a problem validating the response
	 * data
	 */
	public abstract Map<? extends String,? extends Collection<? extends String>> readAttrs(
			String accessToken,
			String clientId,
			Collection<? extends String> attrs,
			LogMessageBuilder msg,
			int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			InvalidUserDataException;
	
	public SignedJWTFactory<SignedJWT<JWTClaims>,JWTClaims> getJwtFactory() {
	
		return m_jwtFactory;
	}
	
	public boolean isRequireRFC9068AccessTokens() {
		
		return m_requireRFC9068AccessTokens;
	}
	
	public void setRequireRFC9068AccessTokens( final boolean require ) {
		
		/*
		 *  Only replace the JWT factory
		 *  if the setting changed.
		 */
		final boolean changed = require != isRequireRFC9068AccessTokens();
		
		// Switching between RFC 9068 and generic validation creates a new factory, so the clock
		// skew is applied to it again. An unchanged setting keeps the existing factory and its
		// state.
		m_requireRFC9068AccessTokens = require;
		if ( changed )
		{
			if ( isRequireRFC9068AccessTokens() )
			{
				m_jwtFactory = StandardRFC9068AccessTokenFactory.getNewInstance();
			}
			else
			{
				m_jwtFactory = GenericSignedJWTFactory.getNewInstance();
			}
			setMaxClockSkew( m_maxClockSkew );
		}
	}
	
	public M getProviderMd()
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException
	{
		M md;
		// The metadata is fetched lazily once per client. The second null check under the write
		// lock prevents two threads from both fetching it. Nothing in this class clears it once
		// set.
		try ( ReadWriteLock.LockState state = getMdLock().lockForRead() ) {
			md = m_providerMd;
		}
		
		if ( null == md )
		{
			try ( ReadWriteLock.LockState state = getMdLock().lockForWrite() ) {
				if ( null == m_providerMd ) {
					m_providerMd = m_mdFactory.newInstanceFromProvider( getIssuer() );
				}
				md = m_providerMd;
			}
		}
		
		return md;
	}
	
	public ProviderKeySet getProviderKeys()
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			JWValidationException
	{
		ProviderKeySet keys;
		try ( ReadWriteLock.LockState state = getKeysLock().lockForRead() ) {
			keys = m_keys;
		}
		
		if ( null == keys )
		{
			// The JWKS URI is read before the keys lock is taken, so metadata fetching, which has
			// its own lock, never nests inside the keys lock.
			final String endpoint = getProviderMd().getJwksUri();
			
			try ( ReadWriteLock.LockState state = getKeysLock().lockForWrite() ) {
				if ( null == m_keys ) {
					// The key set captures the credentials, socket factory and hostname verifier
					// current at first use. Later setter calls do not reach an already created key
					// set.
					m_keys = new ProviderKeySet(
							endpoint,
							getClientCredentials(),
							getSocketFactory(),
							getHostnameVerifier(),
							getLogger()
					); 
				}
				keys = m_keys;
			}
		}
		
		return keys;
	}
	
	public void resetProviderKeys()
	{
		// The key set object is kept and only reset, so holders of its selector see refreshed
		// keys. The combined selector is cleared under its own lock so it is rebuilt as well.
		try ( ReadWriteLock.LockState state = getKeysLock().lockForWrite() ) {
			if ( null != m_keys ) {
				m_keys.reset();
			}
		}
		try ( ReadWriteLock.LockState state = m_encKeySelectorLock.lockForWrite() ) {
			m_combinedEncKeySelector = null;
		}
	}
	
	public boolean isAutoUpdateJwks() {
	
		return m_autoUpdateJwks;
	}
	
	public void setAutoUpdateJwks( boolean autoUpdateJwks )
	{
		m_autoUpdateJwks = autoUpdateJwks;
	}
	
	/**
	 * Returns whether access tokens are to be treated as opaque (i.e. not decoded and analyzed).
	 * 
	 * @return whether access tokens are to be treated as opaque
	 */
	public boolean isTreatAccessTokenAsOpaque() {
		
		return m_treatAccessTokenAsOpaque;
	}
	
	/**
	 * Sets whether access tokens are to be treated as opaque (i.e. not decoded and analyzed).
	 * 
	 * @param opaque whether access tokens are to be treated as opaque
	 */
	public void setTreatAccessTokenAsOpaque( boolean opaque ) {
		
		m_treatAccessTokenAsOpaque = opaque;
	}
	
	/**
	 * Returns whether basic form-encoding is to be applied to supported 
	 * request parameters.
	 * 
	 * @return whether basic form-encoding is to be applied
	 */
	public boolean isUseBasicFormEncoding() {
		return m_useBasicFormEncoding;
	}
	
	/**
	 * Sets whether basic form-encoding is to be applied to supported 
	 * request parameters.
	 * 
	 * @param use whether basic form-encoding is to be applied to supported 
	 * request parameters.
	 */
	public void setUseBasicFormEncoding( final boolean use ) {
		m_useBasicFormEncoding = use;
	}
	
	/**
	 * Processes claims found in a JWT and returns relevant
	 * attribute names for retrieval.
	 * 
	 * @param attrs the attribute map in which to populate with the values associated
	 * with the attribute names within the JWT
	 * @param jwt the JWT from which to retrieve the attribute values
	 * @param attrNames the attribute names of interest. If {@code null} or empty, then all
	 * claims within the JWT are returned.
	 * @return the attribute names listed as excluded by the token that should be retrieved
	 * separately, or {@code null} if there are none.
	 */
	protected Collection<? extends String> getAttrsFromToken(
			final Map<String,Collection<? extends String>> attrs,
			final JWT<?,?> jwt,
			Collection<? extends String> attrNames ) {
		
		Collection<String> moreAttrs = null;
		// Requested names that are present in the token are copied. A requested name that is
		// absent is fetched separately only when the token's "excluded" claim lists it.
		if ( ! CollectionUtil.isEmpty( attrNames ) )
		{
			/*
			 *  We have already validated all claims
			 *  within the token, so just retrieve them.
			 */
			for ( final String name : attrNames ) 
			{
				final Collection<String> values =
						jwt.getClaims().getArrayOfStringsValue( name );
				
				if ( ! CollectionUtil.isEmpty( values ) ) {
					attrs.put( name, values );
				}
				else if ( jwt.getClaims().getArrayOfStringsValue(
						"excluded" ).contains( name ) ) {
					
					/*
					 *  This attribute was excluded from the token -
					 *  adding it to the names to retrieve separately.
					 */
					if ( null == moreAttrs ) {
						moreAttrs = new ArrayList<String>();
					}
					moreAttrs.add( name );
				}
			}
		}
		else {
			/*
			 *  We have already validated all claims
			 *  within the token, so just retrieve them.
			 */
			for ( final String name : jwt.getClaims().getValueNames() ) {
				
				final Collection<String> values =
						jwt.getClaims().getArrayOfStringsValue( name );
				// With no names requested, every claim is copied except "excluded", whose values
				// become the names to fetch from userinfo.
				if ( "excluded".equals( name ) ) {
					
					/*
					 *  These attributes were excluded from the token -
					 *  adding them to the names to retrieve separately.
					 */
					if ( null == moreAttrs ) {
						moreAttrs = new ArrayList<String>();
					}
					for ( final String attr : values ) {
						
						moreAttrs.add( attr );
					}
				}
				else {
					attrs.put( name, values );
				}
			}
		}
		
		return moreAttrs;
	}
	
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param attrs the attributes to be included in the response.
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final Collection<? extends String> attrs )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, null, attrs, null );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param attrs the attributes to be included in the response.
	 * @param data the HTTP request data for use with DPoP tokens
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final Collection<? extends String> attrs,
			final HasHttpRequestData data )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, null, attrs, data );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param overrideClientId the client identifier to use for looking up appropriate client
	 * credentials when attempted to authorize the request. May be {@code null} to use
	 * the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final String overrideClientId,
			final Collection<? extends String> attrs )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, overrideClientId, attrs, null );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param overrideClientId the client identifier to use for looking up appropriate client
	 * credentials when attempted to authorize the request. May be {@code null} to use
	 * the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * @param data the HTTP request data for use with DPoP tokens
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final String overrideClientId,
			final Collection<? extends String> attrs,
			final HasHttpRequestData data )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		Map<? extends String,? extends Collection<? extends String>> values = null;
		
		try ( LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) )
		{
			values = getAttrs( accessToken, overrideClientId, attrs, data, msg, 0 );
		}
		
		return values;
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param attrs the attributes to be included in the response.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final Collection<? extends String> attrs,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, null, attrs, null, msg, indentLevel );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param attrs the attributes to be included in the response.
	 * @param data the HTTP request data for use with DPoP tokens
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final Collection<? extends String> attrs,
			final HasHttpRequestData data,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, null, attrs, data, msg, indentLevel );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param overrideClientId the client identifier to use for looking up appropriate client
	 * credentials when attempted to authorize the request. May be {@code null} to use
	 * the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b> endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final String overrideClientId,
			final Collection<? extends String> attrs,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		return getAttrs( accessToken, overrideClientId, attrs, null, msg, indentLevel );
	}
	/**
	 * Returns the values associated with one or more attributes
	 * from the <b>UserInfo</b> endpoint and/or the values contained within a
	 * JWT.
	 * 
	 * <p>This method first evaluates the provided accessToken to determine if it appears
	 * to be a JWS or JWE. If it does not, or access tokens are treated as opaque, then this
	 * method will query the userinfo endpoint for the attribute values. Otherwise the token
	 * is decrypted and/or validated using the keys from the provider metadata JWKS document.
	 * If the signature is not valid and automatic JWKS updates are enabled, the JWKS document
	 * is refreshed and the operation is tried once more, assuming the provider has rotated
	 * keys. If the signature still cannot be validated, the validation exception is thrown.</p>
	 * 
	 * <p>The requested attributes found within the token are taken from the token. Attributes
	 * the token lists as excluded are retrieved from the userinfo endpoint. If no values were
	 * obtained from a token, all attributes are retrieved from the userinfo endpoint.</p>
	 * 
	 * @param accessToken the access token to be presented to the <b>UserInfo</b>
	 * endpoint and/or to be validated for attribute values. The attribute values returned will be 
	 * those associated with the user associated with the access token.
	 * @param overrideClientId the client identifier to use for looking up appropriate client
	 * credentials when attempted to authorize the request. May be {@code null} to use
	 * the default client identifier.
	 * @param attrs the attributes to be included in the response.
	 * @param data the HTTP request data for use with DPoP tokens
	 * @param msg the log message builder for logging messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the attributes and their values as returned by the <b>UserInfo</b>
	 * endpoint.
	 * 
	 * @throws IOException if an I/O error occurs while accessing the OP or analyzing the attributes
	 * @throws MalformedURLException if an error occurred while obtaining the JWKS endpoint
	 * @throws JWValidationException if an error occurs while validating or decrypting the
	 * JWT
	 * @throws HttpException if an HTTP/S error occurs while accessing the provider's JWKS or
	 * customer attributes
	 */
	public Map<? extends String,? extends Collection<? extends String>> getAttrs(
			final String accessToken,
			final String overrideClientId,
			Collection<? extends String> attrs,
			final HasHttpRequestData data,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws MalformedURLException,
			ProviderMetadataValidationException,
			JWValidationException,
			IOException,
			HttpException,
			JSONParseException,
			InvalidUserDataException
	{
		final Map<String,Collection<? extends String>> values =
				new HashMap<String,Collection<? extends String>>( CollectionUtil.getHashInitialCapacity( null != attrs ? attrs.size() : 16 ) );
		Map<? extends String,? extends Collection<? extends String>> moreValues = null;
		
		if ( ! isTreatAccessTokenAsOpaque() && getJwtFactory().isLikelyCompactSerialization( accessToken ) )
		{
			// With automatic JWKS updates enabled the token gets two attempts. The second runs
			// only after a signature failure has reset the cached provider keys, so a provider
			// that has rotated its signing keys is picked up without a restart. Without automatic
			// updates there is one attempt, and a signature failure goes straight to the caller.
			int tries = isAutoUpdateJwks() ? 2 : 1;
			while ( tries > 0 )
			{
				try
				{
					final SignedJWT<JWTClaims> jwt = getJwtFactory().newInstance(
							accessToken,
							getEncAlgValidator(),
							getEncKeySelector(),
							getSigAlgValidator(),
							getProviderKeys().getKeySelector(),
							data );
					// Setting tries to zero as soon as the token parses stops the loop on success,
					// even when a retry was still allowed.
					tries = 0;
					
					final Collection<? extends String> moreAttrs = getAttrsFromToken( values, jwt, attrs );
					if ( ! CollectionUtil.isEmpty( moreAttrs ) )
					{
						/*
						 * Retrieve the attributes excluded from
						 * the token via user info from the OP.
						 */
						moreValues = readAttrs( accessToken, overrideClientId, moreAttrs, msg, indentLevel );
						
						// From here on the requested names are narrowed to the excluded ones. The
						// merge step below then copies only those names from the userinfo response
						// and does not overwrite values already taken from the token.
						attrs = moreAttrs;
					}
				}
				catch ( final JWSignatureValidationException e )
				{
					// The counter is decremented before the test. On the last attempt it reaches
					// zero, so the signature exception is rethrown rather than looping again.
					if ( --tries > 0 )
					{
						/*
						 *  Reset keys to refresh from the provider metadata.
						 */
						resetProviderKeys();
						continue;
					}
					throw e;
				}
				catch ( final JWEKeyManagementException ignore )
				{
					// A JWE whose key cannot be resolved is not an error here. The loop ends with
					// no values, and the userinfo fallback below then fetches everything.
					tries = 0;
				}
			}
		}
		// An empty map means the token was opaque, could not be parsed for its key, or held no
		// usable claims. In every such case all requested attributes come from the userinfo
		// endpoint.
		if ( CollectionUtil.isEmpty( values ) )
		{
			/*
			 * No JWT to process (or JWE encountered)
			 * retrieve everything from the user info
			 * endpoint.
			 */
			moreValues = readAttrs( accessToken, overrideClientId, attrs, msg, indentLevel );
		}
		
		/*
		 *  Add any additional values from the OP
		 *  into the combined set.
		 */
		if ( null != moreValues )
		{
			// When names were requested, only those names are copied from the userinfo result, and
			// values for a name replace any earlier value. With no names, every non-empty userinfo
			// entry is added unless the token already supplied that key, so token values take
			// precedence.
			if ( ! CollectionUtil.isEmpty( attrs ) )
			{
				for ( final String name : attrs )
				{
					final Collection<? extends String> vals = moreValues.get( name );
					if ( ! CollectionUtil.isEmpty( vals ) )
					{
						values.put( name, vals );
					}
				}
			}
			else
			{
				for ( final Map.Entry<? extends String,? extends Collection<? extends String>> mval :
					moreValues.entrySet() )
				{
					if ( ! values.containsKey( mval.getKey() )
							&& ! CollectionUtil.isEmpty( mval.getValue() ) )
					{
						values.put( mval.getKey(), mval.getValue() );
					}
				}
			}
		}
		
		return values;
	}
	
	protected char[] setClientAuthentication(final JsonRequest<?,OAuth2ErrorException> request,
			final FormUrlEncodedContentWriter writer,
			final String clientId ) 
		throws MalformedURLException,
			ProviderMetadataValidationException,
			IOException,
			HttpException,
			JWValidationException
	{
		char[] clientSecret = null;

		ClientAuthType authType = getClientAuthType();
		
		// Without a credentials supplier no secret is ever fetched. STRONGEST then falls back to
		// Basic with an empty secret, and PARAMETERS sends client_id alone.
		if ( null == getClientCredentials() ) {
			switch ( authType ) {
				case JWT:
				case PRIVATE_KEY:
					throw new IllegalStateException(
							"Client authentication type "
							+ authType
							+ " + not supported"
					);
					
				case STRONGEST:
					authType = ClientAuthType.BASIC;
					break;
				
				case PARAMETERS:
					break;
				
				default:
			}
		}
		else {
			// With a supplier, the secret is fetched for every remaining type. STRONGEST becomes
			// Basic and falls through to that fetch.
			switch ( authType ) {
				case JWT:
				case PRIVATE_KEY:
					throw new IllegalStateException(
							"Client authentication type "
							+ authType
							+ " + not supported"
					);
					
				case STRONGEST:
					authType = ClientAuthType.BASIC;
					// fall through
				
				default:
					/*
					 *  Obtain the client secret for the
					 *  authentication methods below.
					 */
					clientSecret = getClientCredentials().getClientSecret( clientId );
			}
		}
		
		// Every type other than PARAMETERS, including the mTLS types, ends up here as a Basic
		// Authorization header.
		switch ( authType ) {
			case PARAMETERS:
				writer.addValue( "client_id", clientId );
				if ( null != clientSecret ) {
					writer.addValue( "client_secret", clientSecret );
				}
				
				break;
				
			default:
				request.setAuthorization( HttpUtil.newBasicAuthorization(
						oauth2Encode( clientId ),
						null != clientSecret ? oauth2Encode( clientSecret ) : EMPTY_CLIENT_SECRET ) );
		}
		
		// The caller owns the returned secret array and must zero it after use.
		return clientSecret;
	}
	
	protected String oauth2Encode( final String s ) {
		
		if ( StringUtil.isDefined( s ) && isUseBasicFormEncoding() ) {
			return FormQuery.encode( s ).toString();
		}
		return s;
	}
	/**
	 * The encoded copy is returned as a new array, and the original stays with the caller to be
	 * wiped. Null or empty input is returned as is.
	 */
	protected char[] oauth2Encode( char[] chars ) {
		
		if ( ! ArrayUtil.isEmpty( chars ) && isUseBasicFormEncoding() ) {
			final StringBuilder str = new StringBuilder();
			str.append( chars );
			
			final CharSequence encoded = FormQuery.encode( str );
			
			// Characters are copied one at a time, so no intermediate String of the secret is
			// created beyond the StringBuilder.
			chars = new char[ encoded.length() ];
			for ( int i = 0; i < encoded.length(); ++i ) {
				
				chars[ i ] = encoded.charAt( i );
			}
		}
		return chars;
	}
	
	protected <T> T issueRequest(final String url,
			final FormUrlEncodedContentWriter writer,
			final ResponseReader<T> reader,
			final String overrideClientId,
			final GrantType grantType,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel ) 
		throws IOException,
			HttpException,
			OAuth2ErrorException 
	{
		return issueRequest( url, writer, reader, overrideClientId, addlParams, null, grantType, msg, indentLevel );
	}
	
	protected <T> T issueRequest(final String url,
			final FormUrlEncodedContentWriter writer,
			final ResponseReader<T> reader,
			final String overrideClientId,
			final HasAdditionalParameters addlParams,
			ClientIdentificationType identType,
			final GrantType grantType,
			final LogMessageBuilder msg,
			final int indentLevel ) 
		throws IOException,
			HttpException,
			OAuth2ErrorException 
	{
		if ( null == identType ) {
			identType = ClientIdentificationType.AUTH;
		}
		
		/*
		 *  Wrap debug messages to elide sensitive data.
		 */
		if ( msg.isLoggableVerbose() && reader instanceof ContentFormatterBase ) {
			final JsonLoggingContentFormatter fmt = new JsonLoggingContentFormatter();
			fmt.setSensitiveMemberNames( DEFAULT_SENSITIVE_JSON_FIELDS );
			if ( msg.isDebugMode() ) {
				fmt.setIndent( true );
				fmt.setWhitespace( "  " );
			}
			( ( ContentFormatterBase ) reader ).setFormatter( fmt );
		}
		
		// A blank override falls back to the default client identifier. The default can itself be
		// null when the client was built without one.
		final String clientId = StringUtil.isDefined( overrideClientId ) ?
				overrideClientId : getDefaultClientId();
		
		final JsonRequest<T,OAuth2ErrorException> req;
		try
		{
			req = new JsonRequest<T,OAuth2ErrorException>(
					HttpUtil.HttpMethod.POST,
					url,
					reader,
					writer,
					OAuth2ErrorException.getFactory(),
					null,
					getSocketFactory( clientId ),
					getHostnameVerifier() );
		}
		catch ( final MalformedURLException e )
		{
			// MalformedURLException is turned into an unchecked exception here. The URL comes from
			// provider metadata or the caller, not from request data.
			throw new IllegalStateException(
					"Invalid endpoint URL: " + url,
					e );
		}
		req.setLogMessageBuilder( msg );
		req.setLogIndentLevel( indentLevel );
		
		char[] clientSecret = null;
		try
		{
			// AUTH sends credentials, either as a Basic header or as form parameters. ID_ONLY
			// sends a bare client_id, as mTLS endpoints need. NONE sends neither.
			if ( identType == ClientIdentificationType.AUTH )
			{
				try
				{
					clientSecret = setClientAuthentication( req, writer, clientId );
				}
				catch ( final ProviderMetadataValidationException|JWValidationException pme )
				{
					throw new IllegalStateException( pme );
				}
			}
			else if ( identType == ClientIdentificationType.ID_ONLY )
			{
				writer.addValue( "client_id", clientId );
			}
			
			// Configured extra parameters are written before the caller's addlParams, so
			// caller-supplied parameters follow the configured ones in the form body.
			for ( final Map.Entry<? extends String,? extends String> param :
				getCombinedAdditionalAuthParams( grantType ) )
			{
				writer.addValue( param.getKey(), param.getValue() );
			}
			
			if ( null != addlParams ) {
				addlParams.addParameters( writer );
				addlParams.addRequestHeaders( req );
			}
			
			try {
				return req.issue();
			} catch ( final OAuth2ErrorException e ) {
				
				// Only one retry is made. If the second issue also fails, its exception goes to
				// the caller and does not re-enter this handler.
				final Map.Entry<? extends Boolean,? extends String> dpop = repeatWithDPoP( e, req );
				if ( null != dpop && dpop.getKey().booleanValue() ) {
					// Any proof already sent is removed first. The new proof must carry the
					// server's nonce, and two DPoP headers would be rejected.
					req.removeRequestHeader( "DPoP" );
					
					try {
						req.addRequestHeader(
								"DPoP",
								newDPoPProofJWT( clientId, req.getMethod(), url, dpop.getValue() ) );
					} catch ( KeyManagementException e1 ) {
						throw new IOException( "Server requires DPoP; Unable to create DPoP proof", e1 );
					}	
					
					return req.issue();
				}
				throw e;
			}
		}
		finally
		{
			// The client secret is wiped on every exit path, including failures and the DPoP
			// retry, so the plaintext does not stay in memory longer than the request. For that
			// reason setClientAuthentication hands back the array it obtained instead of keeping a
			// copy.
			if ( null != clientSecret )
			{
				Arrays.fill( clientSecret, '\0' );
			}
		}
	}
	
	/**
	 * This is a shared immutable "no retry" answer, so the common path allocates nothing.
	 */
	private static final Map.Entry<? extends Boolean,? extends String> NO_DPOP = CollectionUtil.newEntry( false, null );
	
	private Map.Entry<? extends Boolean,? extends String> repeatWithDPoP(
			final OAuth2ErrorException e,
			final HttpRequest<?,?> request ) {
		
		// A retry with a DPoP proof happens in two cases. One is a 400 invalid_request that says
		// DPoP is missing (sub-error "nodpop") or carries a DPoP-Nonce header. The other is a
		// use_dpop_nonce error that carries a nonce. The returned value is the nonce to embed,
		// which may be null in the "nodpop" case.
		if ( ( e.getHttpStatus() == 400
					&& "invalid_request".equals( e.getError() ) 
					&& ( "nodpop".equals( e.getSubError() ) || StringUtil.isDefined( request.getResponseHeader( "DPoP-Nonce" ) ) ) )
				|| ( "use_dpop_nonce".equals( e.getError() ) && StringUtil.isDefined( request.getResponseHeader( "DPoP-Nonce" ) ) ) ) {
			
			return CollectionUtil.newEntry( true, request.getResponseHeader( "DPoP-Nonce" ) );
		}
		
		return NO_DPOP;
	}
	
	protected <T extends TokenResponseBase> T tokenRequest(final String grantType,
			final String overrideClientId,
			T reader,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		return tokenRequest(
				grantType,
				overrideClientId,
				reader,
				addlParams,
				null,
				msg,
				indentLevel
				);
	}
	protected <T extends TokenResponseBase> T tokenRequest(final String grantType,
			final String overrideClientId,
			T reader,
			final HasAdditionalParameters addlParams,
			ClientIdentificationType identType,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addValue( "grant_type", grantType );
		
		String tokenUrl = null;
		try
		{
			switch( getClientAuthType() )
			{
				// mTLS client authentication must use the provider's mTLS endpoint alias and send
				// only client_id. The regular endpoint is used when no alias is published.
				case TLS_CLIENT_AUTH:
				case SELF_SIGNED_TLS_CLIENT_AUTH:
					tokenUrl = getProviderMd().getMtlsEndpointAlias( "token_endpoint" );
					identType = ClientIdentificationType.ID_ONLY;
					break;
					
				default:
			}
			
			if ( null == tokenUrl )
			{
				tokenUrl = getProviderMd().getTokenEndpoint();
			}
		}
		catch ( final HttpException | ProviderMetadataValidationException tokenEndpointError )
		{
			throw new IllegalStateException( tokenEndpointError );
		}
		
		HasAdditionalParameters addlParamsTemp = addlParams;
		// DPoP requests are refused locally when the provider metadata lists no DPoP signing
		// algorithms, instead of sending a proof the provider would reject.
		if ( null != addlParams && addlParams.isUseDPoP() ) {
			
			/*
			 *  DPoP may only be used if the provider advertises support for it.
			 */
			boolean ok = true;
			try {
				ok = ! CollectionUtil.isEmpty( getProviderMd().getDPoPSigningAlgValuesSupported() );
			} catch ( ProviderMetadataValidationException e ) {
				throw new IOException( "Error attempting to determine if provider supports DPoP.", e );
			}
			
			if ( ! ok ) {
				throw new IOException( "DPoP requested but provider does not advertise support for DPoP." );
			}
			
			final String proof;
			try {
				// The first proof carries no explicit nonce. newDPoPProofJWT then reuses any nonce
				// stored earlier for this client, resolved as issueRequest resolves it.
				proof = newDPoPProofJWT( StringUtil.isDefined( overrideClientId ) ? overrideClientId : getDefaultClientId(),
						HttpUtil.HttpMethod.POST, tokenUrl, null );
			} catch ( final KeyManagementException e ) {
				
				throw new IOException( "Unable to create DPoP proof JWT.", e );
			}
			
			// The delegate adds the DPoP header after the caller's own headers, so a caller cannot
			// replace the proof by accident.
			addlParamsTemp = 
					new HasAdditionalParametersDelegate( addlParams ) {
				
				@Override
				public void addRequestHeaders( HttpRequest<?,?> request ) {
					super.addRequestHeaders( request );
					
					request.addRequestHeader( "DPoP", proof );
				}
			};
		}
		
		try
		{
			reader = issueRequest(
						tokenUrl,
						writer,
						new JsonContentReader<T>( reader ),
						overrideClientId,
						addlParamsTemp,
						identType,
						GrantType.fromParameterValue( grantType ),
						msg,
						indentLevel );
		}
		catch ( final MalformedURLException e )
		{
			// The nested try makes sure a failure to re-read the metadata while building the
			// message still ends as an IllegalStateException.
			try
			{
				throw new IllegalStateException(
						"Invalid token URL: " + getProviderMd().getTokenEndpoint(),
						e );
			}
			catch ( final Throwable e1 )
			{
				throw new IllegalStateException(
						e1 );
			}
		}
		
		return reader;
	}
	
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken( final String refreshToken )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return refreshAccessToken( refreshToken, msg, 0 );
		}
	}
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return refreshAccessToken( refreshToken, (String) null, msg, indentLevel );
	}
	
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param scope set of scope names to request for the new access token.
	 * If {@code null} or an empty collection, then the original scope
	 * values for the refresh token will be used.
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return refreshAccessToken( refreshToken, scope, msg, 0 );
		}
	}
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param scope set of scope names to request for the new access token.
	 * If {@code null} or an empty collection, then the original scope
	 * values for the refresh token will be used.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return refreshAccessToken( refreshToken, scope, null, null, msg, indentLevel );
	}
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken( final String refreshToken, final String clientId )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return refreshAccessToken( refreshToken, clientId, msg, 0 );
		}
	}
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return refreshAccessToken( refreshToken, null, clientId, null, msg, indentLevel );
	}
	
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param scope set of scope names to request for the new access token.
	 * If {@code null} or an empty collection, then the original scope
	 * values for the refresh token will be used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final String clientId, 
			final HasAdditionalParameters addlParams)
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return refreshAccessToken( refreshToken, scope, clientId, addlParams, msg, 0 );
		}
	}
	/**
	 * Requests a new access token using the given refresh token.
	 * 
	 * @param refreshToken the refresh token returned during an initial
	 * authorization code flow
	 * @param scope set of scope names to request for the new access token.
	 * If {@code null} or an empty collection, then the original scope
	 * values for the refresh token will be used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * 
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final String clientId, 
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return tokenRequest(
				"refresh_token",
				clientId,
				new AccessTokenResponse(),
				new HasAdditionalParametersDelegate( addlParams )
				{
					@Override
					public void addParameters( final FormUrlEncodedContentWriter writer )
					{
						writer.addSensitiveValue( "refresh_token", refreshToken );
						// An empty or null scope is left out, so the provider reuses the scope
						// already granted to the refresh token.
						if ( ! CollectionUtil.isEmpty( scope ) )
						{
							writer.addValue( "scope", StringUtil.toSingleString( scope, " " ) );
						}
						
						super.addParameters( writer );
					}
				},
				msg,
				indentLevel
				);
	}
	
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authcode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken( final String authcode, final String redirectUri )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return requestAccessToken( authcode, redirectUri, msg, 0 );
		}
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return requestAccessToken( authCode, redirectUri, (String) null, msg, indentLevel );
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow that used a <b>code-verifier</b> Proof Key
	 * for Code Exchange (PKCE) parameter.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param verifier the <b>code-verifier</b> parameter to include in the token request
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final CodeVerifierParameter verifier )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return requestAccessToken( authCode, redirectUri, verifier, msg, 0 );
		}
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow that used a <b>code-verifier</b> Proof Key
	 * for Code Exchange (PKCE) parameter.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param verifier the <b>code-verifier</b> parameter to include in the token request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final CodeVerifierParameter verifier,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return requestAccessToken( authCode, redirectUri, null, verifier, msg, indentLevel );
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final String clientId )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return requestAccessToken( authCode, redirectUri, clientId, msg, 0 );
		}
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return requestAccessToken( authCode, redirectUri, clientId, null, msg, indentLevel );
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to include in the token request
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final String clientId,
			final HasAdditionalParameters addlParams )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
		
			return requestAccessToken( authCode, redirectUri, clientId, addlParams, msg, 0 );
		}
	}
	/**
	 * Requests an access token using the provided authorization code obtained
	 * during an authorization code flow.
	 * 
	 * <p>NOTE: If the <b>redirect_uri</b> was provided with the original authorization
	 * request, it must also be specified with this request.</p>
	 * 
	 * @param authCode the authorization code to use to obtain the tokens
	 * @param redirectUri the <b>redirect_uri</b> to use with the authorization
	 * code, if one was used.
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to include in the token request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the access token response, whose {@link AccessTokenResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return tokenRequest(
				"authorization_code",
				clientId,
				new AccessTokenResponse(),
				new HasAdditionalParametersDelegate( addlParams )
				{
					@Override
					public void addParameters( final FormUrlEncodedContentWriter writer )
					{
						// The code is marked sensitive, which keeps it out of logged request
						// bodies.
						writer.addSensitiveValue( "code", authCode );
						if ( StringUtil.isDefined( redirectUri ) )
						{
							writer.addValue( "redirect_uri", redirectUri );
						}
						
						super.addParameters( writer );
					}
				},
				msg,
				indentLevel
				);
	}
	
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return resourceOwnerCredentialsGrant( username, password, msg, 0 );
		}
	}
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return resourceOwnerCredentialsGrant( username, password, (String) null, msg, indentLevel );
	}
	
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password,
			final String clientId )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return resourceOwnerCredentialsGrant( username, password, clientId, msg, 0 );
		}
	}
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password,
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return resourceOwnerCredentialsGrant( username, password, clientId, null, msg, indentLevel );
	}
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to include in the token request
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password,
			final String clientId,
			final HasAdditionalParameters addlParams )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return resourceOwnerCredentialsGrant( username, password, clientId, addlParams, msg, 0 );
		}
	}
	/**
	 * Requests tokens using the provided credentials belonging to
	 * the resource owner.
	 * 
	 * @param username the user name of the resource owner/client
	 * @param password the password of the resource owner/client
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to include in the token request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the resource owner credentials response, whose {@link ResourceOwnerCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username,
			final String password,
			final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return tokenRequest(
				"password",
				clientId,
				new ResourceOwnerCredentialsResponse(),
				new HasAdditionalParametersDelegate( addlParams )
				{
					@Override
					public void addParameters( final FormUrlEncodedContentWriter writer )
					{
						writer.addValue( "username", username );
						// The password is marked sensitive so it is masked in request logs.
						writer.addSensitiveValue( "password", password );
						
						super.addParameters( writer );
					}
				},
				msg,
				indentLevel
				);
	}
	
	/**
	 * Requests tokens using the configured client's credentials.
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant()
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return clientCredentialsGrant( msg, 0 );
		}
	}
	/**
	 * Requests tokens using the configured client's credentials.
	 * 
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant( final LogMessageBuilder msg, final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return clientCredentialsGrant( (String) null, msg, indentLevel );
	}
	
	/**
	 * Requests tokens using the provided client's credentials.
	 * 
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant( final String clientId )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return clientCredentialsGrant( clientId, msg, 0 );
		}
	}
	/**
	 * Requests tokens using the provided client's credentials.
	 * 
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant(
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		return clientCredentialsGrant( clientId, null, msg, indentLevel );
	}
	
	/**
	 * Requests tokens using the provided client's credentials.
	 * 
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to send with the request
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant(
			final String clientId,
			final HasAdditionalParameters addlParams )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return clientCredentialsGrant( clientId, addlParams, msg, 0 );
		}
	}
	/**
	 * Requests tokens using the provided client's credentials.
	 * 
	 * @param clientId the client identifier to use with the request. May be {@code null}
	 * to use the default client identifier, if one exists.
	 * @param addlParams the additional parameters to send with the request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the client credentials response, whose {@link ClientCredentialsResponse#getTokenEndpointResponse()}
	 * method returns the provider's OAuth response
	 * @throws IOException if an I/O error occurred processing the request
	 * @throws HttpException if an HTTP/S error occurs issuing the request
	 * @throws OAuth2ErrorException if the a response is returned indicating a problem
	 * with the request or while issuing the token
	 */
	public ClientCredentialsResponse clientCredentialsGrant(
			final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException, 
			HttpException,
			OAuth2ErrorException
	{
		// Client credentials sends only grant_type plus any extra parameters, and the client
		// authentication supplies the identity.
		return tokenRequest(
				"client_credentials",
				clientId,
				new ClientCredentialsResponse(),
				addlParams,
				msg,
				indentLevel
				);
	}
	
	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken( final String token )
		throws OAuth2ErrorException,
			IOException,
			HttpException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			revokeToken( token, msg, 0 );
		}
	}

	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken( final String token, final LogMessageBuilder msg, final int indentLevel )
			throws OAuth2ErrorException,
				IOException,
				HttpException {
		revokeToken( token, (String) null, msg, indentLevel );
	}
	
	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken( final String token, final String tokenTypeHint )
		throws OAuth2ErrorException,
			IOException,
			HttpException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			revokeToken( token, tokenTypeHint, msg, 0 );
		}
	}

	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken( final String token, final String tokenTypeHint, final LogMessageBuilder msg, final int indentLevel )
			throws OAuth2ErrorException,
				IOException,
				HttpException {
		
		revokeToken( token, tokenTypeHint, (String) null, msg, indentLevel );
	}
	
	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken( final String token, final String tokenTypeHint, final String clientId )
		throws OAuth2ErrorException,
			IOException,
			HttpException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			revokeToken( token, tokenTypeHint, clientId, msg, 0 );
		}
	}

	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws OAuth2ErrorException,
			IOException,
			HttpException
	{
		revokeToken( token, tokenTypeHint, clientId, null, msg, indentLevel );
	}
	
	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final HasAdditionalParameters addlParams )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			revokeToken( token, tokenTypeHint, clientId, addlParams, msg, 0 );
		}
	}

	/**
	 * Revokes a token (access or refresh).
	 * 
	 * @param token the token to be revoked
	 * @param tokenTypeHint an optional hint about the type of token being submitted
	 * for revocation. If specified, must be either "access_token" or "refresh_token"
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7009">OAuth 2.0 Token Revocation</a>
	 */
	public void revokeToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addSensitiveValue( "token", token );
		
		if ( StringUtil.isDefined( tokenTypeHint ) ) {
			
			writer.addValue( "token_type_hint", tokenTypeHint );
		}
		
		ClientIdentificationType identType = null;
		String revokeUrl = null;
		try
		{
			switch( getClientAuthType() )
			{
			// The mTLS types switch to the revocation endpoint alias and client_id-only
			// identification, and otherwise fall back to the standard endpoint.
			case TLS_CLIENT_AUTH:
			case SELF_SIGNED_TLS_CLIENT_AUTH:
				revokeUrl = getProviderMd().getMtlsEndpointAlias( "revocation_endpoint" );
				identType = ClientIdentificationType.ID_ONLY;
				break;
				
			default:
			}
			
			if ( null == revokeUrl )
			{
				revokeUrl = getProviderMd().getRevocationEndpoint();
			}
		}
		catch ( final HttpException|ProviderMetadataValidationException e )
		{
			throw new IllegalStateException(
					e );
		}
		
		try
		{
			// A null reader means the response body is not parsed. Revocation only reports success
			// or failure.
			issueRequest(
					revokeUrl,
					writer,
					null,
					clientId,
					addlParams,
					identType,
					null,
					msg,
					indentLevel );
		}
		catch ( final MalformedURLException e )
		{
			try
			{
				throw new IllegalStateException(
						"Invalid revocation URL: " + getProviderMd().getRevocationEndpoint(),
						e );
			}
			catch ( final Throwable e1 )
			{
				throw new IllegalStateException(
						e1 );
			}
		}
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken( final String token )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return introspectToken( token, msg, 0 );
		}
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken( final String token, final LogMessageBuilder msg, final int indentLevel )
			throws IOException,
				HttpException,
				OAuth2ErrorException
	{
		return introspectToken( token, (String) null, msg, indentLevel  );
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken( final String token, final String tokenTypeHint )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return introspectToken( token, tokenTypeHint, msg, 0 );
		}
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken( final String token, final String tokenTypeHint, final LogMessageBuilder msg, final int indentLevel )
			throws IOException,
				HttpException,
				OAuth2ErrorException
	{
		return introspectToken( token, tokenTypeHint, (String) null, msg, indentLevel  );
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken( final String token, final String tokenTypeHint, final String clientId )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return introspectToken( token, tokenTypeHint, clientId, msg, 0 );
		}
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		return introspectToken( token, tokenTypeHint, clientId, null, msg, indentLevel );
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final HasAdditionalParameters addlParams )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		try ( final LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getLogger() ) ) {
			
			return introspectToken( token, tokenTypeHint, clientId, addlParams, msg, 0 );
		}
	}
	
	/**
	 * Performs an introspection of a token.
	 * 
	 * @param token the token to be introspected
	 * @param tokenTypeHint <b>token_type_hint</b> to include with the introspection 
	 * request to hint at the desired type. May be null.
	 * @param clientId the client identifier to use with the request. May be 
	 * {@code null} to use the default client identifier, if one exists.
	 * @param addlParams additional parameters to include with the request
	 * @param msg the log message builder to use for messages
	 * @param indentLevel indicates the indent level to use for logging messages
	 * 
	 * @return the introspection claims
	 * 
	 * @throws OAuth2ErrorException if an error was returned by the provider sending the request
	 * @throws IOException if an I/O error occurs attempting to send the request
	 * @throws HttpException if an HTTP error occurs attempting to send the request
	 * 
	 * @see <a href="https://datatracker.ietf.org/doc/html/rfc7662">OAuth 2.0 Token Introspection</a>
	 * @see <a href="https://github.com/openid/oauth-introspection/blob/main/oauth-token-introspection.md">OAuth 2.0 Token Introspection Extensions</a>
	 */
	public IntrospectionClaims introspectToken(
			final String token,
			final String tokenTypeHint,
			final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder msg,
			final int indentLevel )
		throws IOException,
			HttpException,
			OAuth2ErrorException
	{
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addSensitiveValue( "token", token );
		
		if ( StringUtil.isDefined( tokenTypeHint ) ) {
			
			writer.addValue( "token_type_hint", tokenTypeHint );
		}
		
		ClientIdentificationType identType = null;
		String introspectUrl = null;
		try
		{
			switch( getClientAuthType() )
			{
			// The mTLS types use the introspection endpoint alias and identify by client_id only.
			case TLS_CLIENT_AUTH:
			case SELF_SIGNED_TLS_CLIENT_AUTH:
				introspectUrl = getProviderMd().getMtlsEndpointAlias( "introspection_endpoint" );
				identType = ClientIdentificationType.ID_ONLY;
				break;
				
			default:
			}
			
			if ( null == introspectUrl )
			{
				introspectUrl = getProviderMd().getIntrospectionEndpoint();
			}
		}
		catch ( final HttpException|ProviderMetadataValidationException e )
		{
			throw new IllegalStateException(
					e );
		}
		
		try
		{
			return issueRequest(
					introspectUrl,
					writer,
					new JsonContentReader<IntrospectionClaims>( IntrospectionClaimsFactory.getInstance().newInstance() ),
					clientId,
					addlParams,
					identType,
					null,
					msg,
					indentLevel );
		}
		catch ( final MalformedURLException e )
		{
			try
			{
				throw new IllegalStateException(
						"Invalid revocation URL: " + getProviderMd().getRevocationEndpoint(),
						e );
			}
			catch ( final Throwable e1 )
			{
				throw new IllegalStateException(
						e1 );
			}
		}
	}
	
	/**
	 * Determines the type of token format for the
	 * specified token.
	 * 
	 * <p>NOTE: If you expect the token to be encrypted with a symmetric key
	 * (i.e. "dir" algorithm is encountered in the JWE),
	 * then you should use {@link #getTokenFormat(String, Collection)}.</p>
	 * 
	 * @param token the token for which to determine the format
	 * 
	 * @return the type of token format identified
	 * 
	 * @throws IOException if there is an error network-layer error attempting
	 * to resolve the provider meta-data
	 * @throws HttpException if there is a HTTP/S error attempting
	 * to resolve the provider meta-data
	 * @throws ProviderMetadataValidationException if there is an
	 * OP meta-data error
	 */
	public TokenFormat getTokenFormat( final String token )
		throws ProviderMetadataValidationException, IOException, HttpException {
		
		// The default client id is offered as a candidate symmetric key id, so "dir" JWEs keyed by
		// client id are recognised.
		if ( StringUtil.isDefined( getDefaultClientId() ) ) {
			
			return getTokenFormat( token, Collections.singleton( getDefaultClientId() ) );
		}
		
		return getTokenFormat( token, null );
	}
	/**
	 * Determines the type of token format for the
	 * specified token.
	 * 
	 * <p>NOTE: If you are not expecting symmetric keys
	 * within JWEs, you should use {@link #getTokenFormat(String)}.</p>
	 * 
	 * @param token the token for which to determine the format
	 * @param clientIds one or more client identifiers for which the 
	 * relevant symmetric key should be identified
	 * 
	 * @return the type of token format identified
	 * 
	 * @throws IOException if there is an error network-layer error attempting
	 * to resolve the provider meta-data
	 * @throws HttpException if there is a HTTP/S error attempting
	 * to resolve the provider meta-data
	 * @throws ProviderMetadataValidationException if there is an
	 * OP meta-data error
	 */
	public TokenFormat getTokenFormat( final String token, final Collection<? extends String> clientIds )
			throws ProviderMetadataValidationException, IOException, HttpException {
		
		if ( StringUtil.isDefined( token ) ) {
			
			// Check for JWS.
			if ( GenericJWSFactory.getInstance().isLikelyCompactSerialization( token ) ) {
				
				// Part 0 of the compact form is the protected header. It is parsed only to choose
				// the key and never to verify the token.
				final String[] parts = token.split( "\\." );
				
				try {
					
					final JWSHeader hdr = GenericJWSFactory.getInstance().getHeaderFactory().newInstance( parts[ 0 ] );
					final String alg = hdr.getAlgorithm();
					
					if ( JWA.isSignatureAlgorithm( alg ) && ! JWA.isMacAlgorithm( alg ) ) {
						PublicKey key = null;
						
						// Key lookup tries kid, then the SHA-1 thumbprint, then the SHA-256
						// thumbprint, then the first certificate of the chain. The first header
						// present decides, even if it finds no key.
						if ( StringUtil.isDefined( hdr.getKeyId() ) )
						{
							key = getProviderKeys().getKeySelector().getPublicKey( alg, hdr.getKeyId() );
						}
						else if ( null != hdr.getX509SHA1Thumbprint() )
						{
							key = getProviderKeys().getKeySelector().getPublicKey( alg, hdr.getX509SHA1Thumbprint() );
						}
						else if ( null != hdr.getX509SHA256Thumbprint() )
						{
							key = getProviderKeys().getKeySelector().getPublicKey( alg, hdr.getX509SHA256Thumbprint() );
						}
						else if ( null != hdr.getX509CertChain() )
						{
							key = getProviderKeys().getKeySelector().getPublicKey(
									alg,
									( X509Certificate ) CollectionUtil.getFirst( hdr.getX509CertChain() ) );
						}
						
						// The result is SIGNED only when a matching provider key exists. A token
						// with an unknown key falls through to OPAQUE.
						if ( null != key ) {
							return TokenFormat.SIGNED;
						}
						
					}
					else if ( JWA.isMacAlgorithm( alg ) ) {
						// MAC-signed tokens are recognised only by kid, since they have no
						// certificate or thumbprint to look up.
						if ( StringUtil.isDefined( hdr.getKeyId() )
								&& null != getProviderKeys().getKeySelector().getSymmetricKey( alg, hdr.getKeyId() ) ) {
							
							return TokenFormat.SIGNED;
						}
					}
					
				}
				catch ( final JWValidationException | JSONParseException ignore ) {}
			}
			else if ( GenericJWEFactory.getInstance().isLikelyCompactSerialization( token ) ) {
				
				final String[] parts = token.split( "\\." );
				
				try {
					
					final JWEHeader hdr = GenericJWEFactory.getInstance().getHeaderFactory().newInstance( parts[ 0 ] );
					final String alg = hdr.getAlgorithm();
					
					// A "dir" token has no wrapped key, so the content-encryption algorithm
					// selects the secret. When there is no kid, each client identifier is tried as
					// a key id until one matches.
					if ( "dir".equals( alg ) ) {
						
						SecretKey key = null;
						
						if ( StringUtil.isDefined( hdr.getKeyId() ) ) {
							
							key = getEncKeySelector().getSymmetricKey( hdr.getEncryptionAlgorithm(), hdr.getKeyId() );
						}
						else if ( ! CollectionUtil.isEmpty( clientIds ) ) {
							
							final Iterator<? extends String> itor = clientIds.iterator();
							while ( null == key && itor.hasNext() ) {
								
								key = getEncKeySelector().getSymmetricKey( hdr.getEncryptionAlgorithm(), itor.next() );
							}
						}
						
						if ( null != key ) {
							return TokenFormat.ENCRYPTED_SYMMETRIC;
						}
					}
					else if ( ! JWA.isAsymmetricKeyAlgorithm( alg ) ) {
						if ( null != getEncKeySelector().getSymmetricKey( alg, hdr.getKeyId() ) ) {
							return TokenFormat.ENCRYPTED_SYMMETRIC;
						}
					}
					else {
						PrivateKey key = null;
						
						if ( StringUtil.isDefined( hdr.getKeyId() ) ) {
							key = getEncKeySelector().getPrivateKey( alg, hdr.getKeyId() );
						}
						else if ( null != hdr.getX509SHA1Thumbprint() ) {
							key = getEncKeySelector().getPrivateKey( alg, hdr.getX509SHA1Thumbprint() );
						}
						else if ( null != hdr.getX509SHA256Thumbprint() ) {
							key = getEncKeySelector().getPrivateKey( alg, hdr.getX509SHA256Thumbprint() );
						}
						else if ( null != hdr.getX509CertChain() ) {
							key = getEncKeySelector().getPrivateKey(
									alg,
									( X509Certificate ) CollectionUtil.getFirst( hdr.getX509CertChain() ) );
						}
						
						if ( null != key ) {
							return TokenFormat.ENCRYPTED_ASYMMETIC;
						}
					}
				}
				catch ( final JWValidationException | JSONParseException ignore ) {}
			}
		}
		
		// Blank tokens and tokens with no resolvable key all count as OPAQUE.
		return TokenFormat.OPAQUE;
	}
	
	protected String newDPoPProofJWT( String clientId, HttpUtil.HttpMethod method, String url, String nonce ) throws KeyManagementException, IOException {
		
		if ( null == getClientCredentials() ) {
			
			throw new KeyManagementException( "No HasClientCredentials implement is available from which to obtain the DPoP proof signing key." );
		}
		
		// A nonce passed in comes from a server response and is stored for later proofs. When none
		// is passed, the stored nonce for this client is used, which may be null.
		if ( ! StringUtil.isDefined( nonce ) ) {
			nonce = getDPoPNonce( clientId );
		}
		else {
			setDPoPNonce( clientId, nonce );
		}
		
		Collection<? extends String> algs;
		try {
			algs = getProviderMd().getDPoPSigningAlgValuesSupported();
		} catch ( ProviderMetadataValidationException | IOException | HttpException e ) {
			throw new IOException( "Error obtaining provider metadata.", e );
		}
		
		PrivateKey key = null;
		PublicKey pub = null;
		
		// The configured default algorithm is preferred. It counts only when the provider lists it
		// and the client holds both the private and public keys for it.
		String alg = getDefaultDPoPAlg();
		if ( algs.contains( alg ) ) {
			final JWKey jwk = getClientCredentials().getDPoPSigningKey( clientId, alg );
			if ( null != jwk && null != jwk.getKey() && null != jwk.getPublicKey() ) {
				
				key = ( PrivateKey ) jwk.getKey();
				pub = jwk.getPublicKey();
			}
		}
		
		if ( null == key ) {
			// Otherwise the first provider-listed algorithm with a complete key pair is used, in
			// the provider's order, skipping the default already tried.
			for ( String alt : algs ) {
				if ( alt.equals( alg ) ) {
					continue;
				}
				
				final JWKey jwk = getClientCredentials().getDPoPSigningKey( clientId, alt );
				if ( null != jwk && null != jwk.getKey() && null != jwk.getPublicKey() ) {
					
					key = ( PrivateKey ) jwk.getKey();
					pub = jwk.getPublicKey();
					
					alg = alt;
					
					break;
				}
			}
			
			// The proof cannot be unsigned, so the absence of any usable key is an error that
			// lists the provider's algorithms.
			if ( null == key ) {
				throw new KeyManagementException( "No key available for DPoP proof signing. Provider-supported algorithms: " + StringUtil.toSingleString( algs ) );
			}
		}
		
		DPoPToken token = StandardDPoPTokenFactory.getInstance().newInstance(
				method,
				url,
				alg,
				key,
				pub,
				null,
				nonce );
		
		try {
			
			return token.getCompactSerialization();
			
		} catch ( IllegalStateException | JWValidationException e ) {
			// Serialization failure at this point is unexpected because the key and algorithm were
			// already chosen together, so it is surfaced as unchecked.
			throw new IllegalStateException( "Unexpected error serializing DPoP proof JWT.", e );
		}
	}
}
