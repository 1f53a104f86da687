package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.claims.JWTId;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.oauth2.OAuth2BearerJWT;
import internal.atlaslite.jcce.oauth2.OAuth2BearerJWTFactory;
import internal.atlaslite.jcce.oauth2.OAuth2ClientJWTFactory;
import internal.atlaslite.jcce.oauth2.client.algsel.BearerJwtCeAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.BearerJwtKmAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.BearerJwtSigAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.ClientAuthCeAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.ClientAuthKmAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.ClientAuthSigAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.ClientJwtAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.RequestObjectCeAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.RequestObjectKmAlgSelector;
import internal.atlaslite.jcce.oauth2.client.algsel.RequestObjectSigAlgSelector;
import internal.atlaslite.jcce.oauth2.client.data.JwtBearerResponse;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Key;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.SecretKey;

/**
 * 
 * OAuth 2.0 client library core logic
 *
 * This is the base class used by standard OAuth 2.0 and OpenID Connect client
 * libraries. Application code will typically instantiate a class derived from
 * this class to work with a particular OAuth 2.0 provider.
 * 
 * It supports JWT-based client authentication and identification mechanisms
 * including JWT Bearer Tokens and Request Objects. It can handle encryption of
 * JWTs as well as signing and encryption algorithm selection and key
 * identification.
 *
 */

public abstract class OAuth2ClientJwtBase<M extends OAuth2ProviderMetadataBase<M>>
    extends OAuth2ClientBase<M>
{

    /**
     * Lifetimes are in milliseconds: 120000 ms is two minutes.
     */
    private static final long DEFAULT_CLIENT_JWT_TTL = 120000;  // 2 minutes
    private static final long DEFAULT_BEARER_JWT_TTL = 600000;  // 10 minutes

    /**
     * EITHER lets signing try asymmetric keys first and fall back to symmetric ones.
     */
    protected enum JwaAlgType { SYMMETRIC, ASYMMETRIC, EITHER };
    
    private String m_jwtHmacAlg;
    private String m_jwtRsaSigAlg;
    private String m_jwtEcSigAlg;
    private String m_jwtSymKwAlg;
    private String m_jwtRsaKwAlg;
    private String m_jwtEcKaAlg;
    private String m_jwtCeAlg;
    private long m_jwtTTL;
    private long m_bearerJwtTTL;
    
    private KeyIdentificationMethod m_clientAuthSigKeyIdMethod;
    private KeyIdentificationMethod m_clientAuthKmKeyIdMethod;
    private KeyIdentificationMethod m_bearerJwtSigKeyIdMethod;
    private KeyIdentificationMethod m_bearerJwtKmKeyIdMethod;
    private KeyIdentificationMethod m_requestObjectSigKeyIdMethod;
    private KeyIdentificationMethod m_requestObjectKmKeyIdMethod;

    private ClientIdentificationType m_bearerJwtClientIdType;

    private final ReadWriteLock m_clientToIssuerLock = new ReadWriteLock();
    private Map<String,String> m_clientToIssuer;
    
    /**
     * Selectors are built on first use and hold a reference to this client, so they see its
     * current settings.
     */
    private final LazyAllocator<ClientAuthSigAlgSelector>  m_clientAuthSigAlgSelector  = new LazyAllocator<ClientAuthSigAlgSelector>(new LazyAllocator.HasAllocate<ClientAuthSigAlgSelector>() { @Override public ClientAuthSigAlgSelector  allocate() { return new ClientAuthSigAlgSelector (OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<RequestObjectSigAlgSelector> m_requestObjectSigAlgSelector = new LazyAllocator<RequestObjectSigAlgSelector>(new LazyAllocator.HasAllocate<RequestObjectSigAlgSelector>() { @Override public RequestObjectSigAlgSelector allocate() { return new RequestObjectSigAlgSelector(OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<BearerJwtSigAlgSelector>     m_bearerJwtSigAlgSelector     = new LazyAllocator<BearerJwtSigAlgSelector>(new LazyAllocator.HasAllocate<BearerJwtSigAlgSelector>() { @Override public BearerJwtSigAlgSelector    allocate() { return new BearerJwtSigAlgSelector   (OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<ClientAuthKmAlgSelector>  m_clientAuthKmAlgSelector  = new LazyAllocator<ClientAuthKmAlgSelector>(new LazyAllocator.HasAllocate<ClientAuthKmAlgSelector>() { @Override public ClientAuthKmAlgSelector  allocate() { return new ClientAuthKmAlgSelector (OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<RequestObjectKmAlgSelector> m_requestObjectKmAlgSelector = new LazyAllocator<RequestObjectKmAlgSelector>(new LazyAllocator.HasAllocate<RequestObjectKmAlgSelector>() { @Override public RequestObjectKmAlgSelector allocate() { return new RequestObjectKmAlgSelector(OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<BearerJwtKmAlgSelector>     m_bearerJwtKmAlgSelector     = new LazyAllocator<BearerJwtKmAlgSelector>(new LazyAllocator.HasAllocate<BearerJwtKmAlgSelector>() { @Override public BearerJwtKmAlgSelector    allocate() { return new BearerJwtKmAlgSelector   (OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<ClientAuthCeAlgSelector>  m_clientAuthCeAlgSelector  = new LazyAllocator<ClientAuthCeAlgSelector>(new LazyAllocator.HasAllocate<ClientAuthCeAlgSelector>() { @Override public ClientAuthCeAlgSelector  allocate() { return new ClientAuthCeAlgSelector (OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<RequestObjectCeAlgSelector> m_requestObjectCeAlgSelector = new LazyAllocator<RequestObjectCeAlgSelector>(new LazyAllocator.HasAllocate<RequestObjectCeAlgSelector>() { @Override public RequestObjectCeAlgSelector allocate() { return new RequestObjectCeAlgSelector(OAuth2ClientJwtBase.this); } });
    private final LazyAllocator<BearerJwtCeAlgSelector>     m_bearerJwtCeAlgSelector     = new LazyAllocator<BearerJwtCeAlgSelector>(new LazyAllocator.HasAllocate<BearerJwtCeAlgSelector>() { @Override public BearerJwtCeAlgSelector    allocate() { return new BearerJwtCeAlgSelector   (OAuth2ClientJwtBase.this); } });

    /**
     * 
     * Request object signature policy
     * 
     * AUTO:
     * Sign with the client's signing key if available, else sign with the client secret.
     * 
     * NONE:
     * Create an unsigned request object.
     * 
     * PRIVATE_KEY:
     * Always sign with the client's signing key
     * 
     * CLIENT_SECRET:
     * Always sign with the client secret
     *
     */
    
    public enum RequestObjectSignature { AUTO, NONE, PRIVATE_KEY, CLIENT_SECRET };
    
    /**
     * 
     * JWT bearer token signature policy
     * 
     * AUTO:
     * Use the configured signature algorithms to decide (sign with client's signing key, else
     * sign with the client secret)
     * 
     * PRIVATE_KEY:
     * Always sign with client's signing key
     * 
     * CLIENT_SECRET:
     * Always sign with the client secret
     *
     */
    
    public enum JwtBearerSignature { AUTO, PRIVATE_KEY, CLIENT_SECRET };
    
    /**
     *  
     * Creates a new client library instance configured to perform operations on behalf of a 
     * specified client identifier.
     * 
     * @param clientId the client identifier for client operations not explicitly specifying a
     * 		client identifier. For OAuth2 clients, the provider issuer is implicitly this value.
     * 
     */
    
    protected OAuth2ClientJwtBase(String clientId) {
    	this(clientId, null, null, null);
    }

    /**
     *  
     * Creates a new OAuth2 client library instance configured to perform operations on behalf
     * of a specified client identifier, and supporting logging.
     * 
     * @param clientId the client identifier for client operations not explicitly specifying a
     * 		client identifier. For OAuth2 clients, the provider issuer is implicitly this value.
     * @param logger scoped logger used for all logging operations
     * 
     */
    
    protected OAuth2ClientJwtBase(String clientId, CommonLogger logger) {
    	this(clientId, null, null, logger);
    }

    /**
     *  
     * Creates a new OAuth2 client library instance configured to perform operations on behalf
     * of a specified client identifier and supplying client credentials.
     * 
     * @param clientId the client identifier for client operations not explicitly specifying a
     * 		client identifier. For OAuth2 clients, the provider issuer is implicitly this value
     * unless a different issuer is explicitly registered.
     * @param credentials client credentials processor, which must be capable of returning all
     * client authentication data, including secrets, public keys, and client-specific keys and
     * algorithm preferences
     * 
     */
    
    protected OAuth2ClientJwtBase(String clientId, String issuer, HasClientSecrets credentials) {
    	this(clientId, issuer, credentials, null);
    }

    /**
     *  
     * Creates a new OAuth2 client library instance configured to perform operations on behalf
     * of a specified client identifier and supplying client credentials and logging.
     * 
     * @param clientId the client identifier for client operations not explicitly specifying a
     * 		client identifier. For OAuth2 clients, the provider issuer is implicitly this value
     * unless a different issuer is explicitly registered.
     * @param credentials client credentials processor, which must be capable of returning all
     * client authentication data, including secrets, public keys, and client-specific keys and
     * algorithm preferences
     * @param logger scoped logger used for all logging operations
     * 
     */
    
    protected OAuth2ClientJwtBase(String clientId, String issuer, HasClientSecrets credentials, CommonLogger logger) {
    	// Without an issuer the client identifier names the provider issuer, as documented above.
    	super(null != issuer ? issuer : clientId, null != issuer ? clientId : null, credentials, logger);
    	// The setters apply defaults: nulls clear algorithms, -1 gives default lifetimes, and null
    	// gives the AUTH client identifier type.
    	setJwtSignatureAlgorithms(null, null, null);
    	setJwtTimeToLive(-1);
    	setBearerJwtTimeToLive (-1);
    	setBearerJwtClientIdType(null);

    	m_clientAuthSigKeyIdMethod     = KeyIdentificationMethod.AUTO;
    	m_clientAuthKmKeyIdMethod      = KeyIdentificationMethod.AUTO;
    	  m_bearerJwtSigKeyIdMethod    = KeyIdentificationMethod.AUTO;
		  m_bearerJwtKmKeyIdMethod     = KeyIdentificationMethod.AUTO;
	  m_requestObjectSigKeyIdMethod    = KeyIdentificationMethod.AUTO;
		  m_requestObjectKmKeyIdMethod = KeyIdentificationMethod.AUTO;
    }
    
    /**
     * 
     * Lookup issuer given client identifier
     * 
     * This is defined as a dynamic method to allow overriding for special cases, but is normally
     * implemented using a simple client-to-issuer table.
     * 
     * @param clientId a valid OAuth2 or OpenID Connect client identifier issued by some OAuth2
     *  provider.
     * @return the OAuth2 issuer identifier corresponding to the specified client
     */
    
    public String getIssuerFromClientId(String clientId) {
    	String issuer = null;
    	
    	// Reads take the shared lock so lookups can run alongside each other but never during an
    	// update.
    	try (ReadWriteLock.LockState l = m_clientToIssuerLock.lockForRead()) {
    		if (m_clientToIssuer != null) issuer = m_clientToIssuer.get(clientId);
    	}
    	// An unregistered client, or an empty map, maps to itself as issuer.
    	if (issuer == null) issuer = clientId;
    	
    	return issuer;
    }

    /**
     * 
     * Update client to issuer map
     * 
     * Set the issuer corresponding to a specified client identifier. To remove a mapping,
     * pass null or empty string for the issuer.
     * 
     * @param clientId new client identifier
     * @param issuer new client issuer identifier
     */
    
    public void setIssuerForClientId(String clientId, String issuer) {
    	// Undefined client identifiers are ignored, so they can never be mapped.
    	if (!StringUtil.isDefined(clientId)) return;
    	
    	try (ReadWriteLock.LockState l = m_clientToIssuerLock.lockForWrite()) {
    		if (m_clientToIssuer == null) {
    			// Removing from a map that was never created is a no-op, and the map is created
    			// only on the first real mapping.
    			if (!StringUtil.isDefined(issuer)) return;
    			m_clientToIssuer = new HashMap<String,String>();
    		}
    		if (StringUtil.isDefined(issuer)) m_clientToIssuer.put(    clientId, issuer);
    		else                                 m_clientToIssuer.remove(clientId);
    	}
    }

    /**
     * 
     * Set the JWT signature algorithms to use for client-produced JWTs
     * 
     * Note that specifying null or empty leaves the algorithm to the algorithm
     * selector for a given JWT type.
     * 
     * @param hmacAlg HMAC algorithm; must be a symmetric JWA signature algorithm; null or empty to let selector choose
     * @param rsaSigAlg RSA signature algorithm; must be an asymmetric, non-EC JWA signature algorithm; null or empty to let selector choose
     * @param ecSigAlg Elliptic Curve signature algorithm; must be an EC JWA signature algorithm; null or empty to let selector choose
     * @throws IllegalArgumentException if any algorithm is invalid or unsupported
     */
    
    public void setJwtSignatureAlgorithms(String hmacAlg, String rsaSigAlg, String ecSigAlg)
    	throws IllegalArgumentException
    {
    	// An HMAC algorithm must be a symmetric signature algorithm; null or empty clears it so
    	// the selector chooses.
    	if (!StringUtil.isDefined(hmacAlg) ||  //$NON-NLS-1$
    			(JWA.isSignatureAlgorithm(hmacAlg) && !JWA.isAsymmetricKeyAlgorithm(hmacAlg))) {
    		// Empty input is stored as null so later null checks treat it as unset.
    		m_jwtHmacAlg = StringUtil.notEmpty(hmacAlg);
    	}
    	else {
    		throw new IllegalArgumentException("Invalid HMAC algorithm: " + hmacAlg);
    	}
    	// RSA slot accepts asymmetric non-EC signature algorithms only; EC goes in its own slot.
    	if (!StringUtil.isDefined(rsaSigAlg) ||  //$NON-NLS-1$
    			(JWA.isSignatureAlgorithm(rsaSigAlg) && JWA.isAsymmetricKeyAlgorithm(rsaSigAlg) && !JWA.isECAlgorithm(rsaSigAlg))) {
    		m_jwtRsaSigAlg = StringUtil.notEmpty(rsaSigAlg);
    	}
    	else {
    		throw new IllegalArgumentException("Invalid RSA signature algorithm: " + rsaSigAlg);
    	}
    	if (!StringUtil.isDefined(ecSigAlg) ||  //$NON-NLS-1$
    			(JWA.isSignatureAlgorithm(ecSigAlg) && JWA.isAsymmetricKeyAlgorithm(ecSigAlg) && JWA.isECAlgorithm(ecSigAlg))) {
    		m_jwtEcSigAlg = StringUtil.notEmpty(ecSigAlg);
    	}
    	else {
    		throw new IllegalArgumentException("Invalid Elliptic Curve signature algorithm: " + ecSigAlg);
    	}
    }
    
    /**
     * 
     * Set the JWT encryption algorithm to use for client-produced JWTs
     * 
     * This method will set the content encryption algorithm to the specified algorithm
     * and clear any currently-set key management or key agreement algorithms.
     * 
     * @param ceAlg JWA content encryption algorithm code; null or empty to clear it
     * @throws IllegalArgumentException if the specified encryption algorithm is invalid
     * 		or unsupported
     */
    
    public void setJwtEncryption(String ceAlg)
    	throws IllegalArgumentException
    {
    	setJwtEncryption(ceAlg, null, null, null);
    }

    /**
     * 
     * Set the JWT encryption algorithms to use for client-produced JWTs
     * 
     * Encryption is enabled if any of the algorithms is set.
     * 
     * @param ceAlg JWA content encryption algorithm code
     * @param symKwAlg symmetric key wrapping algorithm, typically used when the intended
     * 		recipient has a client secret (this algorithm will only be used if the recipient's
     * 		public key is not known or can't be used); must be a symmetric JWA key wrapping
     * 		or direct encryption (i.e., 'dir') algorithm
     * @param rsaKwAlg key wrapping algorithm, normally used when the intended recipient's
     * 		public RSA key is known; must be an asymmetric JWA key wrapping algorithm
     * @param ecKaAlg key agreement algorithm, normally used when the intended recipient's
     * 		public Elliptic Curve key is known; must be an asymmetric JWA key agreement algorithm
     * @throws IllegalArgumentException if any specified algorithm is invalid or unsupported
     */
    
    public void setJwtEncryption(String ceAlg, String symKwAlg, String rsaKwAlg, String ecKaAlg)
        throws IllegalArgumentException
    {
    	// All four algorithms are validated before any field changes, so an invalid argument
    	// leaves the previous settings intact.
    	if (!StringUtil.isDefined(ceAlg) ||  //$NON-NLS-1$
    			 JWA.isContentEncryptionAlgorithm(ceAlg)) {
    	}
    	else {
    		throw new IllegalArgumentException("Invalid content encryption algorithm: " + ceAlg);
    	}
    	if (!StringUtil.isDefined(symKwAlg) ||  //$NON-NLS-1$
    			((JWA.isKeyWrappingAlgorithm(symKwAlg) || "dir".equals(symKwAlg)) && !JWA.isAsymmetricKeyAlgorithm(symKwAlg))) {
    	}
    	else {
    		throw new IllegalArgumentException("Invalid symmetric key wrapping algorithm: " + symKwAlg);
    	}
    	if (!StringUtil.isDefined(rsaKwAlg) ||  //$NON-NLS-1$
    			(JWA.isKeyWrappingAlgorithm(rsaKwAlg) && JWA.isAsymmetricKeyAlgorithm(rsaKwAlg))) {
    	}
    	else {
    		throw new IllegalArgumentException("Invalid RSA key wrapping algorithm: " + rsaKwAlg);
    	}
    	if (!StringUtil.isDefined(ecKaAlg) ||  //$NON-NLS-1$
    			(JWA.isKeyAgreementAlgorithm(ecKaAlg) && JWA.isAsymmetricKeyAlgorithm(ecKaAlg))) {
    	}
    	else {
    		throw new IllegalArgumentException("Invalid Elliptic Curve key agreement algorithm: " + ecKaAlg);
    	}
    	// Every call replaces all four settings; unspecified ones are cleared, which is how the
    	// one-argument overload clears key management.
    	m_jwtCeAlg   = StringUtil.notEmpty(ceAlg);         //$NON-NLS-1$
    	m_jwtSymKwAlg = StringUtil.notEmpty(symKwAlg);     //$NON-NLS-1$
    	m_jwtRsaKwAlg = StringUtil.notEmpty(rsaKwAlg);     //$NON-NLS-1$
    	m_jwtEcKaAlg  = StringUtil.notEmpty(ecKaAlg);      //$NON-NLS-1$
    }
    
    /**
     * 
     * Get the currently set content encryption algorithm code for JWT content
     * 
     * @return the currently set content encryption algorithm code (value will be 
     * 		null if none is set)
     */
    
    public String getJwtCeAlgorithm() {
    	return m_jwtCeAlg;
    }
    
    /**
     * 
     * Get the currently set key-wrapping algorithm code for JWT encryption using 
     * symmetric keys
     * 
     * Note that the key wrapping algorithm is *not* normally used when the intended
     * recipient has a public key registered with its OAuth2 provider.
     * 
     * @return the currently set key-wrapping algorithm code for use with symmetric
     * 		keys (value will be null if none is set)
     */
    
    public String getSymmetricKeyWrappingAlgorithm() {
    	return m_jwtSymKwAlg;
    }

    /**
     * 
     * Get the currently set RSA key-wrapping algorithm code for JWT encryption
     * 
     * This is only normally used when the intended recipient has an RSA public key
     * registered with its OAuth2 provider.
     * 
     * @return the currently set RSA key-wrapping algorithm code (value will be 
     * 		null if none is set)
     */
    
    public String getRsaKeyWrappingAlgorithm() {
    	return m_jwtRsaKwAlg;
    }

    /**
     * 
     * Get the currently set Elliptic Curve key agreement algorithm code for JWT encryption
     * 
     * This is only normally used when the intended recipient has an Elliptic Curve public
     * key registered with its OAuth2 provider.
     * 
     * @return the currently set Elliptic Curve key agreement algorithm code (value will be 
     * 		null if none is set)
     */
    
    public String getEcKeyAgreementAlgorithm() {
    	return m_jwtEcKaAlg;
    }

    /**
     * 
     * Test whether a given OAuth2 client library instance will encrypt any JWTs
     * 
     * @return true if and only if any form of JWT encryption is enabled (i.e., either a
     * 		content encryption algorithm, a symmetric key wrapping algorithm, an RSA
     * 		key wrapping algorithm, or an Elliptic Curve key agreement algorithm is set)
     */

    public boolean isJwtEncryptionEnabled() {
    	// Any single algorithm being set enables encryption, even without a content encryption
    	// algorithm, which is then chosen by the selector.
    	return StringUtil.isDefined(getJwtCeAlgorithm())           ||
    	       StringUtil.isDefined(getSymmetricKeyWrappingAlgorithm()) ||
    	       StringUtil.isDefined(getRsaKeyWrappingAlgorithm())  ||
    	       StringUtil.isDefined(getEcKeyAgreementAlgorithm());
    }

    /**
     * 
     * Get the currently set JWT signature algorithm code for HMAC
     * 
     * @return the defined algorithm code, or null if none is explicitly set (caller
     * 		should determine appropriate defaults as needed)
     */
    
    public String getJwtHmacAlgorithm() {
    	return m_jwtHmacAlg;
    }

    /**
     * 
     * Get the JWT signature algorithm to use for signing JWTs with asymmetric keys of
     * the specified type
     * 
     * @param keyType the asymmetric key algorithm type used for signatures; must be
     * 		either 'RSA' or 'EC' for Elliptic Curve
     * @return the defined algorithm code or null if none is explicitly set
     * @throws IllegalArgumentException if the key type is invalid
     */
    
    public String getJwtSignatureAlgorithm(String keyType) 
    	throws IllegalArgumentException
    {
    	// Only 'RSA' and 'EC' are valid; anything else, including empty, throws rather than
    	// returning null.
    	if (!StringUtil.isDefined(keyType)) {
    		throw new IllegalArgumentException("Key type must be specified");
    	}
    	switch (keyType) {
    	case "RSA":
    		return m_jwtRsaSigAlg;
    	case "EC":
    		return m_jwtEcSigAlg;
    	default:
    		throw new IllegalArgumentException("Invalid key type: " + keyType);
    	}
    }

    /**
     * 
     * Get the currently set time-to-live to use to calculate JWT expiration times
     * 
     * @return JWT time-to-live, in milliseconds
     */
    
    public long getJwtTimeToLive() {
    	return m_jwtTTL;
    }

    /**
     * 
     * Set the time-to-live to use to calculate JWT expiration times
     * 
     * Note that passing zero or a negative number will reset the client library instance's
     * JWT time-to-live to the library default.
     * 
     * @param timeToLive JWT time-to-live, in milliseconds
     */
    
    public void setJwtTimeToLive(long timeToLive) {
    	// Zero or negative resets to the default 120000 ms, two minutes.
    	m_jwtTTL = (timeToLive > 0) ? timeToLive : DEFAULT_CLIENT_JWT_TTL;
    }
    
    /**
     * 
     * Get the currently set time-to-live to use to calculate JWT Bearer Token expiration
     * times
     * 
     * @return JWT time-to-live, in milliseconds
     */
    
    public long getBearerJwtTimeToLive() {
    	return m_bearerJwtTTL;
    }

    /**
     * 
     * Set the time-to-live to use to calculate JWT Bearer Token expiration times
     * 
     * Note that passing zero or a negative number will reset the client library instance's
     * bearer JWT time-to-live to the library default.
     * 
     * @param timeToLive JWT Bearer Token time-to-live, in milliseconds
     */
    
    public void setBearerJwtTimeToLive(long timeToLive) {
    	// Zero or negative resets to the default 600000 ms, ten minutes.
    	m_bearerJwtTTL = (timeToLive > 0) ? timeToLive : DEFAULT_BEARER_JWT_TTL;
    }
    
    /**
     * 
     * Get the client identifier type to be used for Bearer JWT token grants
     * 
     * @return the identifier type to use for Bearer JWTs
     */
    
    public ClientIdentificationType getBearerJwtClientIdType() {
    	return m_bearerJwtClientIdType;
    }

    /**
     * 
     * Set the client identifier type to be used for Bearer JWT token grants
     * 
     * @param type the identifier type to use for Bearer JWTs (null selects AUTH)
     */
    
    public void setBearerJwtClientIdType(ClientIdentificationType type) {
    	// Null selects AUTH, so this getter never returns null.
    	m_bearerJwtClientIdType = (type != null) ? type : ClientIdentificationType.AUTH;
    }
    
    /**
     * 
     * Get the currently set signing key identification method prescribed for use
     * with client authentication JWTs
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getClientAuthSigKeyIdMethod() {
    	return m_clientAuthSigKeyIdMethod;
    }
    
    /**
     * 
     * Set the signing key identification method prescribed for use with client
     * authentication JWTs
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setClientAuthSigKeyIdMethod(KeyIdentificationMethod method) {
    	// Null resets to AUTO; the same rule holds for every key identification setter.
    	m_clientAuthSigKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }

    /**
     * 
     * Get the currently set key identification method prescribed for use
     * with client authentication encryption keys
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getClientAuthKmKeyIdMethod() {
    	return m_clientAuthKmKeyIdMethod;
    }
    
    /**
     * 
     * Set the key identification method prescribed for use with client
     * authentication encryption keys
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setClientAuthKmKeyIdMethod(KeyIdentificationMethod method) {
    	m_clientAuthKmKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }

    /**
     * 
     * Get the currently set signing key identification method prescribed for use
     * with JWT Bearer Tokens
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getBearerJwtSigKeyIdMethod() {
    	return m_bearerJwtSigKeyIdMethod;
    }
    
    /**
     * 
     * Set the signing key identification method prescribed for use with JWT
     * Bearer Tokens
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setBearerJwtSigKeyIdMethod(KeyIdentificationMethod method) {
    	m_bearerJwtSigKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }

    /**
     * 
     * Get the currently set encryption key identification method prescribed for use
     * with JWT Bearer Tokens
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getBearerJwtKmKeyIdMethod() {
    	return m_bearerJwtKmKeyIdMethod;
    }
    
    /**
     * 
     * Set the encryption key identification method prescribed for use with JWT
     * Bearer Tokens
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setBearerJwtKmKeyIdMethod(KeyIdentificationMethod method) {
    	m_bearerJwtKmKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }

    /**
     * 
     * Get the currently set signing key identification method prescribed for use
     * with request objects
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getRequestObjectSigKeyIdMethod() {
    	return m_requestObjectSigKeyIdMethod;
    }
    
    /**
     * 
     * Set the signing key identification method prescribed for use with request
     * objects
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setRequestObjectSigKeyIdMethod(KeyIdentificationMethod method) {
    	m_requestObjectSigKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }

    /**
     * 
     * Get the currently set encryption key identification method prescribed for use
     * with request objects
     * 
     * @return the identification method, as a key identification method enum
     */
    
    public KeyIdentificationMethod getRequestObjectKmKeyIdMethod() {
    	return m_requestObjectKmKeyIdMethod;
    }
    
    /**
     * 
     * Set the encryption key identification method prescribed for use with request
     * objects
     * 
     * @param method the identification method, as a key identification method enum
     * 		
     */
    
    public void setRequestObjectKmKeyIdMethod(KeyIdentificationMethod method) {
    	m_requestObjectKmKeyIdMethod = (method != null) ? method : KeyIdentificationMethod.AUTO;
    }
    
    /**
     * 
     * Internal convenience method to set the appropriate key identification data in a JOSE
     * header object.
     * 
     * The key is identified by key identifier, X.509 certificate thumbprint, and/or
     * X.509 certificate chain, depending on the specified key type and identification 
     * method.
     * 
     * @param header the header in which key identification data is to be set
     * @param alg the algorithm for which the key is to be used
     * @param method the key identification method to use
     * @param key the key containing the key registration information to be inserted into the
     * 		JOSE header
     */
    
    protected void setKeyIdentification(JOSEHeader header, String alg, KeyIdentificationMethod method, JWKey key) {
    	// Asymmetric keys can be identified by key ID or certificate data; symmetric keys only by
    	// key ID.
    	if (JWA.isAsymmetricKeyAlgorithm(alg)) {
        	if (method == KeyIdentificationMethod.AUTO) {
        		// Use common precedence order
        		if (StringUtil.isDefined(key.getKeyId())) {
        			header.setKeyId(key.getKeyId());
        		}
        		else if (!ArrayUtil.isEmpty(key.getCertificateThumbprint_S256())) {
        			header.setX509SHA256Thumbprint(key.getCertificateThumbprint_S256());
        		}
        		else if (!ArrayUtil.isEmpty(key.getCertificateThumbprint())) {
        			header.setX509SHA1Thumbprint(key.getCertificateThumbprint());
        		}
        		else if (!CollectionUtil.isEmpty(key.getCertChain())){
        			header.setX509CertChain(key.getCertChain());
        		}
        	}
        	else {
        		// ALL sets every identifier, including ones that may be null or empty on this key.
        		if (method == KeyIdentificationMethod.ALL) {
        			// Include everything we have!
        			header.setKeyId(key.getKeyId());
        			header.setX509SHA256Thumbprint(key.getCertificateThumbprint_S256());
        			header.setX509SHA1Thumbprint(key.getCertificateThumbprint());
        			header.setX509CertChain(key.getCertChain());
        		}
        		else {
        			if (method == KeyIdentificationMethod.CERT_THUMBPRINT_S256) {
        				header.setX509SHA256Thumbprint(key.getCertificateThumbprint_S256());
        			}
        			else if (method == KeyIdentificationMethod.CERT_THUMBPRINT) {
        				header.setX509SHA1Thumbprint(key.getCertificateThumbprint());
        			}
        			else if (method == KeyIdentificationMethod.CERT_CHAIN) {
        				header.setX509CertChain(key.getCertChain());
            		}
        			else {
        				// Any other method falls back to the key identifier
        				header.setKeyId(key.getKeyId());
        			}
        		}
        	}
    	}
    	else {
    		// Symmetric keys are identified by key identifier only
    		header.setKeyId(key.getKeyId());
    	}
    }

    /**
     * 
     * Internal convenience method to get the underlying ClientAuthSigAlgSelector
     * 
     * @return the client authentication signature algorithm selector
     */
    
    protected ClientAuthSigAlgSelector getClientAuthSigAlgSelector() {
    	return m_clientAuthSigAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying RequestObjectSigAlgSelector
     * 
     * @return the request object signature algorithm selector
     */
    
    protected RequestObjectSigAlgSelector getRequestObjectSigAlgSelector() {
    	return m_requestObjectSigAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying BearerJwtSigAlgSelector
     * 
     * @return the Bearer JWT token signature algorithm selector
     */
    
    protected BearerJwtSigAlgSelector getBearerJwtSigAlgSelector() {
    	return m_bearerJwtSigAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying ClientAuthKmAlgSelector
     * 
     * @return the client authentication JWT-internal key-management algorithm selector
     */
    
    protected ClientAuthKmAlgSelector getClientAuthKmAlgSelector() {
    	return m_clientAuthKmAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying RequestObjectKmAlgSelector
     * 
     * @return the request object JWT-internal key-management algorithm selector
     */
    
    protected RequestObjectKmAlgSelector getRequestObjectKmAlgSelector() {
    	return m_requestObjectKmAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying BearerJwtKmAlgSelector
     * 
     * @return the Bearer JWT token JWT-internal key-management algorithm selector
     */
    
    protected BearerJwtKmAlgSelector getBearerJwtKmAlgSelector() {
    	return m_bearerJwtKmAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying ClientAuthCeAlgSelector
     * 
     * @return the client authentication JWT-internal content encryption algorithm selector
     */
    
    protected ClientAuthCeAlgSelector getClientAuthCeAlgSelector() {
    	return m_clientAuthCeAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying RequestObjectCeAlgSelector
     * 
     * @return the request object JWT-internal content encryption algorithm selector
     */
    
    protected RequestObjectCeAlgSelector getRequestObjectCeAlgSelector() {
    	return m_requestObjectCeAlgSelector.get();
    }

    /**
     * 
     * Internal convenience method to get the underlying BearerJwtCeAlgSelector
     * 
     * @return the Bearer JWT token JWT-internal content encryption algorithm selector
     */
    
    protected BearerJwtCeAlgSelector getBearerJwtCeAlgSelector() {
    	return m_bearerJwtCeAlgSelector.get();
    }
    
    /**
     *
     * Simple holder for JWK plus signature algorithm
     *
     */

    protected static class KeyAndAlg {
        private final JWKey m_key;
        private final String m_alg;

        KeyAndAlg(JWKey key, String alg) {
            m_key = key;
            m_alg = alg;
        }

        public JWKey getKey() { return m_key; }
        public String getAlg() { return m_alg; }

    }

    /**
     * 
     * Internal method to obtain a key and signature algorithm to use with a
     * client-produced JWT.
     * @param clientId client whose keys are to be used
     * @param algType whether a symmetric, an asymmetric, or either kind of signature
     * 		algorithm is to be used
     * @param selector the algorithm selector used when no algorithm is configured
     * @return the client's JWT signing parameters, as a KeyAndAlg object, or null if none
     * 		could be found (this method will fall back to deriving a key from the raw
     * 		client secret if an HMAC key can't be determined outright)
     * @throws IllegalStateException if no client credentials are set
     * @throws MalformedURLException if there is a problem constructing a provider 
     * 		metadata URL
     * @throws ProviderMetadataValidationException if required provider discovery data 
     * 		is missing or can't be retrieved or verified
     * @throws IOException if there is a network error obtaining auto-discovery data
     * @throws HttpException if an HTTP error occurs while attempting
     * 		to query provider metadata
     * @throws JWAInvalidKeyException if a key can't be used
     * @throws IllegalArgumentException if an invalid client identifier is specified
     */
    
    protected KeyAndAlg getClientJwtSigParams(String clientId, JwaAlgType algType, ClientJwtAlgSelector selector) 
    	throws MalformedURLException, ProviderMetadataValidationException, 
    		IOException, HttpException, JWAInvalidKeyException, IllegalArgumentException 
    {
    	char[] passwd = null;
    	
    	try {
	    	if (getClientCredentials() == null) throw new IllegalStateException("Client credentials must be provided to sign a client-produced JWT");
	    	
	    	JWKey jwKey = null;
	    	String alg = null;
	    	
	    	// Asymmetric attempts come first and RSA is tried before EC; the first algorithm for
	    	// which the client has a signing key wins.
	    	if (algType != JwaAlgType.SYMMETRIC) {
	    		// Try Private Key JWT, in order
	    		alg = getJwtSignatureAlgorithm("RSA");
	    		if (alg == null) alg = selector.selectAlgorithm("RSA");
	    		if (alg != null) jwKey = getClientCredentials().getClientSigningKey(clientId, alg);
	    		if (jwKey == null) {
	    			alg = getJwtSignatureAlgorithm("EC");
		    		if (alg == null) alg = selector.selectAlgorithm("EC");
		    		if (alg != null) jwKey = getClientCredentials().getClientSigningKey(clientId, alg);
	    		}
	    	}
	    	// Reached for SYMMETRIC, or for EITHER when no asymmetric key was found; ASYMMETRIC
	    	// never falls back to the client secret.
	    	if (jwKey == null && algType != JwaAlgType.ASYMMETRIC) {
	    		// Either we explicitly want an HMAC, or asymmetric didn't work and symmetric is allowed
	    		Iterable<? extends String> candidates = null;
	    		alg = getJwtHmacAlgorithm();
	    		// A configured HMAC algorithm narrows the candidates to that one algorithm;
	    		// otherwise every symmetric algorithm the selector supports is tried in its order.
	    		if (alg != null) candidates = Collections.singleton(alg);
	    		else             candidates = selector.getSupportedSymmetricAlgs();
	    		Iterator<? extends String> algs = candidates.iterator();
	    		while (jwKey == null && algs.hasNext()) {
	    			alg = algs.next();
	    			jwKey = getClientCredentials().getClientSecretKey(clientId, alg);
	    		}
	    		// Stored symmetric keys take precedence; only when none exists for any candidate
	    		// is a key derived from the raw secret.
	    		if (jwKey == null) {
	    			// No stored symmetric JWK; derive one from the client secret.
	    			passwd = getClientCredentials().getClientSecret(clientId);
	    			if (!ArrayUtil.isEmpty(passwd)) {
		    			algs = candidates.iterator();
		    			while (jwKey == null && algs.hasNext()) {
		    				alg = algs.next();
		    				// Candidates whose key length the secret can't satisfy are skipped, so
		    				// a short secret may yield no key and a null result.
		    				if (IdTokenSecretKeyGenerator.isSecretLongEnough(passwd, alg)) {
		    					jwKey = new JWKey(IdTokenSecretKeyGenerator.keyFromSecret(passwd, alg));
		    				}
		    			}
	    			}
	    		}
	    	}
	    	// Returns null rather than throwing when nothing fits; callers decide whether that is
	    	// an error.
	    	return ((jwKey != null) && (alg!= null))
	    			? new KeyAndAlg(jwKey, alg)
	    			: null;
    	}
    	finally {
    		// The secret copy is zeroed on every exit, including exceptions, so it does not linger
    		// in memory.
    		if (passwd != null)  Arrays.fill(passwd,  '\0');
    	}
    }

    /**
     * 
     * Create and sign a JWT request object for the current client id.
     * 
     * Required claims will be added to the request object in addition to those submitted, if not
     * present:
     * 
     * iss: client id or registered client issuer id
     * aud: provider issuer identifier URL
     * 
     * @param claims the claims to be bound to the request object
     * @return the serialized request object JWT
     * @throws ProviderMetadataValidationException if provider metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider data
     * @throws HttpException if an HTTP-level exception occurs while retrieving provider data
     * @throws JWValidationException
     */
    
    public String createRequestObject(JWTClaims claims) 
    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException 
    {
    	return createRequestObject(claims, getDefaultClientId());
    }

    /**
     * 
     * Create a JWT request object for the current client id with the specified client signature policy.
     * 
     * Required claims will be added to the request object in addition to those submitted, if not
     * present:
     * 
     * iss: client id or registered client issuer id
     * aud: provider issuer identifier URL
     * 
     * @param claims the claims to be bound to the request object
     * @param signature the signature policy *override* for this JWT (the AUTO setting uses the
     * 		client key-pair if available, and falls back to the client secret otherwise)
     * @return the serialized request object JWT
     * @throws ProviderMetadataValidationException if provider metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider data
     * @throws HttpException if an HTTP-level exception occurs while retrieving provider data
     * @throws JWValidationException
     */
    
    public String createRequestObject(JWTClaims claims, RequestObjectSignature signature) 
	    throws ProviderMetadataValidationException, IOException, HttpException, 
	    	JWValidationException 
	{
		return createRequestObject(claims, getDefaultClientId(), signature);
	}

    /**
     * 
     * Create a JWT request object for the specified client id with the default client signature 
     * policy.
     * 
     * Required claims will be added to the request object in addition to those submitted, if not
     * present:
     * 
     * iss: client id or registered client issuer id
     * aud: provider issuer identifier URL
     * 
     * @param claims the claims to be bound to the request object
     * @param clientId the client identifier to use
     * @return the serialized request object JWT
     * @throws ProviderMetadataValidationException if provider metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider data
     * @throws HttpException if an HTTP-level exception occurs while retrieving provider data
     * @throws JWValidationException
     */

    public String createRequestObject(JWTClaims claims, String clientId) 
    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException 
    {
    	return createRequestObject(claims, clientId, RequestObjectSignature.AUTO);
    }

    /**
     * 
     * Create a JWT request object for the specified client id with the specified client signature
     * policy.
     * 
     * Required claims will be added to the request object in addition to those submitted, if not
     * present (unless the request object is unsigned):
     * 
     * iss: client id or registered client issuer id
     * aud: provider issuer identifier URL
     * 
     * @param claims the claims to be bound to the request object
     * @param signature the signature policy *override* for this JWT (the AUTO setting uses the
     * 		client key-pair if available, and falls back to the client secret otherwise)
     * @param clientId client identifier, which will be used for any local or remote client 
     * 		configuration information and as the issuer claim if not set
     * @return the serialized request object JWT
     * @throws ProviderMetadataValidationException if provider metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider data
     * @throws HttpException if an HTTP-level exception occurs while retrieving provider data
     * @throws JWValidationException
     */

    public String createRequestObject(JWTClaims claims, String clientId, RequestObjectSignature signature) 
    	throws ProviderMetadataValidationException, IOException, HttpException,
    		JWValidationException
    {
    	if (!StringUtil.isDefined(clientId))     clientId = getDefaultClientId();
    	if (signature == null)               signature    = RequestObjectSignature.AUTO;
		SignedJWT jwt;
		// Stays null here, so encryption fetches the secret itself only if a symmetric key must be
		// derived.
		char[] passwd = null;
    	
    	try {
    		// First we create an unsigned JWT from our claims.  Unlike normal JWTs, request
    		// objects may be created unsigned.
    		
    		jwt = GenericSignedJWTFactory.getInstance().newInstance();
    		// Caller claims are copied first, so required claims added below never overwrite
    		// values the caller supplied.
    		for (String claimName : claims.getValueNames()) jwt.getClaims().setJWValue(claimName, claims.getJWValue(claimName, Object.class));
    	
    		// Unsigned request objects get no 'iss' or 'aud' and need no client identifier.
    		if (signature != RequestObjectSignature.NONE) {
	    		if (!StringUtil.isDefined(clientId)) throw new IllegalStateException("Client identifier must be specified when signing a request object");
	        
	    		// Add required claims, if not present
	    		
	    		if (!jwt.getClaims().hasValue("iss")) jwt.getClaims().setIssuer(getIssuerFromClientId(clientId));
	        	// Audience defaults to the provider issuer, which needs provider metadata and may
	        	// trigger discovery.
	        	if (!jwt.getClaims().hasValue("aud")) jwt.getClaims().setAudience(getProviderMd().getIssuer());            //$NON-NLS-1$
		
	        	// Sign the JWT!
	        	
	        	JwaAlgType sigType = JwaAlgType.EITHER;
	        	if (signature == RequestObjectSignature.PRIVATE_KEY) {
	        		sigType = JwaAlgType.ASYMMETRIC;
	        	}
	        	else if (signature == RequestObjectSignature.CLIENT_SECRET) {
	        		sigType = JwaAlgType.SYMMETRIC;
	        	}
	        	
	        	KeyAndAlg kAndA = getClientJwtSigParams(clientId, sigType, getRequestObjectSigAlgSelector());
	        	// A null key pair means no key matched the policy; this fails rather than emitting
	        	// an unsigned object.
	        	if (kAndA == null) throw new IllegalStateException("Unable to find suitable signing algorithm and key for request object");
	        	jwt.setSigningParameters(kAndA.getAlg(), kAndA.getKey().getKey());
	        	setKeyIdentification(jwt.getHeader(), kAndA.getAlg(), getRequestObjectSigKeyIdMethod(), kAndA.getKey());
    		}
    		else {
    			// Unsigned: header algorithm is reported as "none"
    			jwt.getHeader().setAlgorithm("none");
    		}
    			
    		// Apply encryption *after* signing.
		    	
    		return encryptRequestObjectJwt(clientId, passwd, jwt.getCompactSerialization());
    	}
    	finally {
    		if (passwd != null)  Arrays.fill(passwd,  '\0');
    	}
    }
    
    /**
     * 
     * Encrypt a serialized client authentication JWT. If JWT encryption is not enabled,
     * it is returned as-is.
     * 
     * This method is called after the client
     * JWT is signed and serialized.
     * 
     * @param clientId client whose key is to be used for encryption
     * @param clientSecret if non-null, the client's secret to be used for symmetric encryption;
     * 		if null, it will be retrieved from client credentials only if a symmetric key
     * 		needs to be derived
     * @param serializedJwt compact serialization of the JWT
     * @return the encrypted JWT, or the input JWT if encryption is not enabled
     * @throws JWValidationException if a key is present but can't be used for encryption
     * 		(indicating a configuration error)
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider metadata for key info
     * @throws HttpException if an HTTP problem occurs while retrieving provider metadata for key info
     */
    
    protected String encryptClientAuthJwt(String clientId, char[] clientSecret, String serializedJwt)
    	throws JWValidationException, ProviderMetadataValidationException, IOException, HttpException
    {
    	// Client authentication JWEs include the client as 'sub' and use the client authentication
    	// selectors and key identification method.
    	return encryptClientJwt(clientId, clientSecret, true, serializedJwt, getClientAuthKmAlgSelector(), getClientAuthCeAlgSelector(), getClientAuthKmKeyIdMethod());
    }

    /**
     * 
     * Encrypt a serialized request object JWT. If JWT encryption is not enabled,
     * it is returned as-is.
     * 
     * This method is called after the request object is signed and serialized.
     * 
     * @param clientId client whose key is to be used for encryption
     * @param clientSecret if non-null, the client's secret to be used for symmetric encryption;
     * 		if null, it will be retrieved from client credentials only if a symmetric key
     * 		needs to be derived
     * @param serializedJwt compact serialization of the JWT
     * @return the encrypted JWT, or the input JWT if encryption is not enabled
     * @throws JWValidationException if a key is present but can't be used for encryption
     * 		(indicating a configuration error)
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider metadata for key info
     * @throws HttpException if an HTTP problem occurs while retrieving provider metadata for key info
     */
    
    protected String encryptRequestObjectJwt(String clientId, char[] clientSecret, String serializedJwt)
        	throws JWValidationException, ProviderMetadataValidationException, IOException, HttpException
    {
    	return encryptClientJwt(clientId, clientSecret, true, serializedJwt, getRequestObjectKmAlgSelector(), getRequestObjectCeAlgSelector(), getRequestObjectKmKeyIdMethod());
    }

    /**
     * 
     * Encrypt a serialized JWT Bearer Token. If JWT encryption is not enabled,
     * it is returned as-is.
     * 
     * This method is called after the JWT is signed and serialized.
     * 
     * @param clientId client whose key is to be used for encryption
     * @param clientSecret if non-null, the client's secret to be used for symmetric encryption;
     * 		if null, it will be retrieved from client credentials only if a symmetric key
     * 		needs to be derived
     * @param serializedJwt compact serialization of the JWT
     * @return the encrypted JWT, or the input JWT if encryption is not enabled
     * @throws JWValidationException if a key is present but can't be used for encryption
     * 		(indicating a configuration error)
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider metadata for key info
     * @throws HttpException if an HTTP problem occurs while retrieving provider metadata for key info
     */
    
    protected String encryptBearerJwt(String clientId, char[] clientSecret, String serializedJwt)
        	throws JWValidationException, ProviderMetadataValidationException, IOException, HttpException
    {
    	// Bearer JWEs omit 'sub' in the header.
    	return encryptClientJwt(clientId, clientSecret, false, serializedJwt, getBearerJwtKmAlgSelector(), getBearerJwtCeAlgSelector(), getBearerJwtKmKeyIdMethod());
    }

    /**
     * 
     * Encrypt a serialized client-produced JWT using suitable keys. If JWT encryption
     * is not enabled, it is returned as-is.
     * 
     * This method is called after the client
     * JWT is signed and serialized.
     * 
     * Steps:
     * 1) Try the configured RSA key wrapping, EC key agreement, then symmetric key wrapping
     * 		or direct encryption algorithm
     * 2) Try selector-chosen RSA key wrapping and EC key agreement with provider keys marked
     * 		for encryption, then with unmarked provider keys, then symmetric algorithms using
     * 		client secret keys or a key derived from the client secret
     * 3) If no key can be obtained, throw an IllegalStateException
     * 
     * @param clientId client whose key is to be used for encryption
     * @param clientSecret if non-null, the client's secret to be used for symmetric encryption;
     * 		if null, it will be retrieved from client credentials only if a symmetric key
     * 		needs to be derived
     * @param includeSubject true if and only if the clientId is to
     * 		be included as the 'sub' header value of the JWE
     * @param serializedJwt compact serialization of the JWT
     * @param kmSelector the appropriate key-management algorithm selector for the JWE instance
     * @param ceSelector the appropriate content-encryption algorithm selector for the JWE
     * 		instance
     * @param method the key identification method to be used to identify the key to the 
     * 		recipient, to allow that recipient to find it to decrypt the JWE
     * @return the encrypted JWT, or the input JWT if encryption is not enabled
     * @throws JWValidationException if a key is present but can't be used for encryption
     * 		(indicating a configuration error)
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while retrieving provider metadata for key info
     * @throws HttpException if an HTTP problem occurs while retrieving provider metadata for key info
     */
    
    protected String encryptClientJwt(String clientId, char[] clientSecret, boolean includeSubject, String serializedJwt, ClientJwtAlgSelector kmSelector, 
    		ClientJwtAlgSelector ceSelector, KeyIdentificationMethod method)
        	throws JWValidationException, ProviderMetadataValidationException, IOException, HttpException
    {
    	// When no encryption algorithm of any kind is set, the signed JWT passes through unchanged
    	// and no provider keys are fetched.
    	if (!isJwtEncryptionEnabled()) return serializedJwt;
    	
		// Records ownership of the secret so the finally block zeroes only a secret this method
		// fetched, never the caller's array.
		boolean secretWasProvided = (clientSecret != null);
    	
    	try {
	    	String ceAlg = getJwtCeAlgorithm();
	    	
	    	// Provider keys are fetched before any branch, so enabling encryption always needs
	    	// reachable provider key data even if a symmetric key ends up used.
	    	JWKeySet keySet = getProviderKeys().getKeySet();
	    	String keyAlg = null;
	    	JWKey keyWrapKey = null;
	    	
	    	// Attempt to find suitable public key.
	    	
	    	if ((keyAlg = getRsaKeyWrappingAlgorithm()) != null) {
	    		// Supplied public key, public key key wrapping
	    		keyWrapKey = keySet.findKeyForOp(keyAlg, "wrapKey");
	    		if (keyWrapKey == null) {
	    			keyWrapKey = keySet.findKeyForUse(keyAlg, "enc");
	    		}
	    	}
	    	if ((keyWrapKey == null) && (keyAlg = getEcKeyAgreementAlgorithm()) != null) {
	    		// Supplied public key, key agreement
	    		keyWrapKey = keySet.findKeyForOp(keyAlg, "deriveKey");
	    		if (keyWrapKey == null) {
	    			keyWrapKey = keySet.findKeyForUse(keyAlg, "enc");
	    		}
	    	}
	    	if ((keyWrapKey == null) && (keyAlg = getSymmetricKeyWrappingAlgorithm()) != null) {
	    		// Supplied symmetric key
	    		if (getClientCredentials() != null) {
	    			if (!"dir".equals(keyAlg)) {
	    				// Supplied symmetric key, key wrapping
		    			keyWrapKey = getClientCredentials().getClientSecretKey(clientId, keyAlg);
		    			// Only runs when the client has no stored symmetric key for keyAlg; the
		    			// secret is fetched from credentials at most once, and the assignment
		    			// inside the condition keeps it in clientSecret so the finally block can
		    			// zero it. A caller-supplied secret is reused and never cleared here.
		    			if ((keyWrapKey == null) && ((clientSecret != null) || ((clientSecret = getClientCredentials().getClientSecret(clientId)) != null))) {
		    				if (IdTokenSecretKeyGenerator.isSecretLongEnough(clientSecret, keyAlg)) {
		    					keyWrapKey = new JWKey(IdTokenSecretKeyGenerator.keyFromSecret(clientSecret, keyAlg));
		    				}
		    			}
	    			}
	    			else {
	    				// Symmetric CEK and direct encryption.
	    				Iterable<? extends String> candidates = null;
	    				if (ceAlg != null) candidates = Collections.singleton(ceAlg);
	    				else               candidates = ceSelector.getSupportedSymmetricAlgs();
	    				String clientAlg = null;
	    				Iterator<? extends String> algs = candidates.iterator();
	    				while ((keyWrapKey == null) && algs.hasNext()) {
	    					clientAlg = algs.next();
		    				keyWrapKey = getClientCredentials().getClientSecretKey(clientId, clientAlg);
		    			}
	    				if (keyWrapKey != null) {
	    					// With 'dir' the stored key is itself the content encryption key, so
	    					// the content algorithm must match the algorithm the key was found
	    					// under, overriding any selector choice later.
	    					ceAlg = clientAlg;   // Use the actual content encryption algorithm
		    			}
		    			else if (((clientSecret != null) || ((clientSecret = getClientCredentials().getClientSecret(clientId)) != null))) {
		    				algs = candidates.iterator();
		    				while ((keyWrapKey == null) && algs.hasNext()) {
		    					clientAlg = algs.next();
		    					if (IdTokenSecretKeyGenerator.isSecretLongEnough(clientSecret, clientAlg)) {
			    					keyWrapKey = new JWKey(IdTokenSecretKeyGenerator.keyFromSecret(clientSecret, clientAlg));
			    					// The derived key becomes the CEK directly, so ceAlg is pinned
			    					// to the algorithm whose length rule the secret passed; for
			    					// example a secret long enough for the first candidate stops
			    					// the loop there.
			    					ceAlg = clientAlg;  // Use the actual content encryption algorithm
			    				}
		    				}
		    			}
	    			}
	    		}
	    	}
	    	// Selector-driven RSA lookup runs only when no RSA algorithm was configured, so an
	    	// explicit configuration that found no key never silently switches to a different RSA
	    	// algorithm.
	    	if ((keyWrapKey == null) && (getRsaKeyWrappingAlgorithm() == null)) {
	    		// Client-algorithm selector, public key, key wrapping
	    		if ((keyAlg = kmSelector.selectAlgorithm("RSA")) != null) {
		    		keyWrapKey = keySet.findKeyForOp(keyAlg, "wrapKey");
		    		if (keyWrapKey == null) {
		    			keyWrapKey = keySet.findKeyForUse(keyAlg, "enc");
		    		}
	    		}
	    	}
	    	if ((keyWrapKey == null) && (getEcKeyAgreementAlgorithm() == null)) {
	    		// Client-algorithm selector, supplied public key, key agreement
	    		if ((keyAlg = kmSelector.selectAlgorithm("EC")) != null) {
	    			keyWrapKey = keySet.findKeyForOp(keyAlg, "deriveKey");
		    		if (keyWrapKey == null) {
		    			keyWrapKey = keySet.findKeyForUse(keyAlg, "enc");
		    		}
	    		}
	    	}
	    	if ((keyWrapKey == null) && (getRsaKeyWrappingAlgorithm() == null)) {
	    		// Client-algorithm selector, public key without declared use or operations
	    		if ((keyAlg = kmSelector.selectAlgorithm("RSA")) != null) {
	    			keyWrapKey = keySet.findKeyForAlg(keyAlg, true);
	    			// This pass accepts only keys with no declared use and no key operations; keys
	    			// marked for another purpose such as signing are rejected rather than reused
	    			// for encryption.
	    			if ((keyWrapKey != null) && ((!keyWrapKey.getKeyOps().isEmpty()) || (keyWrapKey.getUse() != null))) {
	    				keyWrapKey = null;
	    			}
	    		}
	    	}
	    	if ((keyWrapKey == null) && (getEcKeyAgreementAlgorithm() == null)) {
	    		// Client-algorithm selector, public key without declared use or operations
	    		if ((keyAlg = kmSelector.selectAlgorithm("EC")) != null) {
	    			keyWrapKey = keySet.findKeyForAlg(keyAlg, true);
	    			if ((keyWrapKey != null) && ((!keyWrapKey.getKeyOps().isEmpty()) || (keyWrapKey.getUse() != null))) {
	    				keyWrapKey = null;
	    			}
	    		}
	    	}
	    	// Selector-driven symmetric fallback runs only when no symmetric algorithm was
	    	// configured, mirroring the RSA and EC rules above.
	    	if ((keyWrapKey == null) && (getSymmetricKeyWrappingAlgorithm() == null)) {
	    		// Client-algorithm selector, client secret
	    		Iterator<? extends String> algs = kmSelector.getSupportedSymmetricAlgs().iterator();
	    		while ((keyWrapKey == null) && algs.hasNext()) {
	    			keyAlg = algs.next();
	    			keyWrapKey = getClientCredentials().getClientSecretKey(clientId, keyAlg);
	    		}
	    		if ((keyWrapKey == null) && ((clientSecret != null) || ((clientSecret = getClientCredentials().getClientSecret(clientId)) != null))) {
	    			// Unlike the other derivation paths, the selector picks the algorithm from the
	    			// secret itself, so no separate length check is made here.
	    			if ((keyAlg = kmSelector.selectAlgorithm(clientSecret)) != null) {
	    				keyWrapKey = new JWKey(IdTokenSecretKeyGenerator.keyFromSecret(clientSecret, keyAlg));
	    			}
	    		}
	    	}
	   		// Reaching here means encryption is enabled but every configured and selector-chosen
	   		// path failed; the JWT is never sent unencrypted in that case.
	   		if (keyWrapKey == null) throw new IllegalStateException("Unable to obtain or derive key for JWT encryption key wrapping or key agreement");
		
	    	// Content encryption algorithm: use our selector if we don't have a defined algorithm.
		    	
	    	if (ceAlg == null) {
	    		ceAlg = ceSelector.selectAlgorithm("oct");
	    		if (ceAlg == null) throw new IllegalStateException("Unable to select suitable content encryption algorithm");
	    	}
		    	
	    	// Content encryption key: generated for key wrapping/agreement, or the key itself for direct encryption.
		
	    	GenericJWE jwe = GenericJWEFactory.getInstance().newInstance();
	    	jwe.setRawPayload(StringUtil.toUTF8Bytes(serializedJwt));
	    	// Client authentication and request object JWEs carry the client identifier as 'sub';
	    	// bearer JWTs pass includeSubject false and omit it.
	    	if (includeSubject) jwe.getHeader().setStringValue("sub", clientId);
	    	jwe.getHeader().setStringValue("iss", getIssuerFromClientId(clientId));
	    	setKeyIdentification(jwe.getHeader(), keyAlg, method, keyWrapKey);
	    	// Key wrapping and agreement use a generated CEK (null asks for one); 'dir' supplies
	    	// no key-management key and uses the found symmetric key as the CEK.
	    	if (!"dir".equals(keyAlg)) {
	    		jwe.setKeyManagement(keyAlg, keyWrapKey.getKey());
	    		jwe.setCEK(ceAlg, null);
	    	}
	    	else {
	    		jwe.setKeyManagement(keyAlg, (Key) null);
	    		jwe.setCEK(ceAlg, (SecretKey) keyWrapKey.getKey());
	    	}
	    	jwe.getHeader().setContentType(MediaType.APPLICATION_JWT);
	    	return jwe.getCompactSerialization();
    	}
    	finally {
    		// Clear out client secret if we retrieved it
    		if ((clientSecret != null) && !secretWasProvided) Arrays.fill(clientSecret, '\0');
    	}
    }

    /**
     * 
     * Generic internal client-authentication method used to provide client authentication data
     * for a token endpoint request
     * 
     * @param request request to which authorization may be added
     * @param writer form-URL-encoded content to which client authentication data may be added
     * @param clientId client identifier for which to provide authentication data
     * @return client secret, in case it was retrieved (may be null)
     * @throws MalformedURLException if there is a problem constructing a provider metadata URL
     * @throws ProviderMetadataValidationException if provider metadata can't be retrieved or is invalid
     * @throws IOException if an I/O exception occurs while downloading provider metadata
     * @throws HttpException if an HTTP exception occurs while downloading provider metadata
     * @throws JWValidationException 
     */
    
    @Override
    protected char[] setClientAuthentication(
    	JsonRequest<?, OAuth2ErrorException> request, FormUrlEncodedContentWriter writer, String clientId
    ) throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException,
    		JWValidationException
    {
		KeyAndAlg kAndA = null;
		char[] secret = null;
		ClientAuthType clientAuthType = getClientAuthType();

    	// Get client assertion signing JWK in some cases, if not, fall back to parameters
    	// or HTTP basic
    	
    	if (getClientCredentials() == null) {
    		switch (clientAuthType) {
    		case JWT:
    		case PRIVATE_KEY:
        		throw new IllegalStateException("Client authentication type " + clientAuthType + " + specified but no client credential supplier is set");
    		case STRONGEST:
    			// With no credentials at all, fall back to basic authentication
    			clientAuthType = ClientAuthType.BASIC;
    			break;
    		default:
    			// All other client authentication types do not require credentials.
    			break;
    		}
    	}
    	else {
    		switch (clientAuthType) {
    		case JWT:
    			kAndA = getClientJwtSigParams(clientId, JwaAlgType.SYMMETRIC, getClientAuthSigAlgSelector());
    			break;
    		case PRIVATE_KEY:
    			kAndA = getClientJwtSigParams(clientId, JwaAlgType.ASYMMETRIC, getClientAuthSigAlgSelector());
    			break;
    		case STRONGEST:
    			// STRONGEST tries private_key_jwt first, only when the provider advertises it,
    			// then client_secret_jwt, then basic with the raw secret.
    			if (getProviderMd().getTokenEndpointAuthMethodsSupported().contains("private_key_jwt")) {
    				clientAuthType = ClientAuthType.PRIVATE_KEY;
    				kAndA = getClientJwtSigParams(clientId, JwaAlgType.ASYMMETRIC, getClientAuthSigAlgSelector());
    			}
    			if (kAndA == null) {
    				// The type is set to JWT even when the provider lacks client_secret_jwt, so
    				// the following check can still downgrade it to BASIC.
    				clientAuthType = ClientAuthType.JWT;
    				if (getProviderMd().getTokenEndpointAuthMethodsSupported().contains("client_secret_jwt")) {
	    				kAndA = getClientJwtSigParams(clientId, JwaAlgType.SYMMETRIC, getClientAuthSigAlgSelector());
    				}
	    		}
				if (kAndA == null) {
					clientAuthType = ClientAuthType.BASIC;
	    			secret = getClientCredentials().getClientSecret(clientId);
	    		}
	    		break;
    		default:
    			secret = getClientCredentials().getClientSecret(clientId);
    			break;
    		}
    	}
    	
    	switch (clientAuthType) {
    	case JWT:
    	case PRIVATE_KEY:
    		{
	    		// Explicit JWT or PRIVATE_KEY types that found no usable key fail here instead of
	    		// falling back to weaker authentication.
	    		if (kAndA == null) throw new IllegalStateException("No client key could be found or derived to sign the JWT");
	
	    		SignedJWT clientAssertion = OAuth2ClientJWTFactory.getInstance().newInstance();
	    		
	    		// Prepare JWT claims
	    		
	    		clientAssertion.getClaims().setIssuer(getIssuerFromClientId(clientId));
	    		clientAssertion.getClaims().setSubject(clientId);
	    		clientAssertion.getClaims().setAudience(getProviderMd().getIssuer());
				long timeStamp = System.currentTimeMillis();
	    	    clientAssertion.getClaims().setIssuedAt(timeStamp);
	    	    // Expiration is issued-at plus the client JWT time-to-live; with the default, a
	    	    // token issued at t expires at t + 120000 ms.
	    	    clientAssertion.getClaims().setExpiration(timeStamp + getJwtTimeToLive());
	    	    clientAssertion.getClaims().setClaim(new JWTId());
	    	    
	    		// Prepare JOSE header parameters and sign JWT
	    	    
	    		clientAssertion.setSigningParameters(kAndA.getAlg(), kAndA.getKey().getKey());
	    		setKeyIdentification(clientAssertion.getHeader(), kAndA.getAlg(), getClientAuthSigKeyIdMethod(), kAndA.getKey());

	    		// Now add the signed JWT, AFTER encrypting it.
	    		
	    		writer.addValue("client_assertion",      encryptClientAuthJwt(clientId, secret, clientAssertion.getCompactSerialization()));   //$NON-NLS-1$
	        	writer.addValue("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");                            //$NON-NLS-1$
	    		break;
    		}
    	case PARAMETERS:
    		writer.addValue("client_id",     clientId);     //$NON-NLS-1$
			if (secret != null) {
	    		writer.addValue("client_secret", secret);   //$NON-NLS-1$
			}
    		break;
    	default:
    		// Both parts are encoded before basic authorization; a missing secret sends the empty
    		// client secret constant instead of null.
    		request.setAuthorization(HttpUtil.newBasicAuthorization(oauth2Encode(clientId), (secret != null) ? oauth2Encode(secret) : EMPTY_CLIENT_SECRET));
    		break;
    	}
    	// The secret is returned, not cleared, so the caller owns it and must zero it after the
    	// request is sent.
    	return secret;
    }

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the client
     * library's default client identifier, and with the matching grant policy
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, JwtBearerSignature signature) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	    	JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(subject, signature, (HasAdditionalParameters) null);
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the client
     * library's default client identifier, and with the matching grant policy
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param parameters additional parameters to be added to the token request
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, JwtBearerSignature signature, HasAdditionalParameters parameters) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	    	JWValidationException, OAuth2ErrorException
	{
    	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
    		return jwtBearerGrant(subject, signature, parameters, lmb, 0);
    	}
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the client
     * library's default client identifier, and with the matching grant policy, and with the specified
     * logging environment
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, JwtBearerSignature signature, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	        	JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(subject, signature, null, lmb, logIndent);
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the client
     * library's default client identifier, and with the matching grant policy, and with the specified
     * logging environment
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param parameters additional parameters to be added to the token request
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, JwtBearerSignature signature, HasAdditionalParameters parameters, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	        	JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(subject, getDefaultClientId(), signature, parameters, lmb, logIndent);
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and with the matching grant policy
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, String clientId, JwtBearerSignature signature) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	    	JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(subject, clientId, signature, null);
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and with the matching grant policy
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param parameters additional parameters to be added to the token request
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, String clientId, JwtBearerSignature signature, HasAdditionalParameters parameters) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	    	JWValidationException, OAuth2ErrorException
	{
    	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
    		return jwtBearerGrant(subject, clientId, signature, parameters, lmb, 0);
    	}
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and matching grant policy, with the specified logging environment
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, String clientId, JwtBearerSignature signature, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	        	JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(subject, clientId, signature, null, lmb, logIndent);
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and matching grant policy, with the specified logging environment
     * 
     * @param subject the subject of the JWT bearer grant (which normally is the same as the local user
     * 		to associate with the supplied bearer token and provider response, but may be overloaded as
     * 		appropriate)
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param parameters additional parameters to be added to the token request
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(String subject, String clientId, JwtBearerSignature signature, HasAdditionalParameters parameters, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
	        	JWValidationException, OAuth2ErrorException
	{
    	// Null or empty subjects are rejected before any claims are built.
    	if (!StringUtil.isDefined(subject)) throw new IllegalArgumentException("Subject identifier may not be null or empty");
    	
    	JWTClaims claims = GenericJWTClaimsFactory.getInstance().newInstance();
    	claims.setSubject(subject);
    	return jwtBearerGrant(claims, clientId, signature, parameters, lmb, logIndent);
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * claims and client identifier, and the specified signature policy
     * 
     * @param claims claims to create a signed JWT for the JWT bearer grant
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(JWTClaims claims, String clientId, JwtBearerSignature signature) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(claims, clientId, signature, null);
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * claims and client identifier, and the specified signature policy
     * 
     * @param claims claims to create a signed JWT for the JWT bearer grant
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param parameters additional parameters to be added to the token request
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(JWTClaims claims, String clientId, JwtBearerSignature signature, HasAdditionalParameters parameters) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException, OAuth2ErrorException
	{
    	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
        	return jwtBearerGrant(claims, clientId, signature, parameters, lmb, 0);
    	}
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and matching grant policy, with the specified logging environment
     * 
     * @param claims claims to create a signed JWT for the JWT bearer grant
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(JWTClaims claims, String clientId, JwtBearerSignature signature, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException, OAuth2ErrorException
	{
    	return jwtBearerGrant(claims, clientId, signature, null, lmb, logIndent);
	}

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider, using the specified
     * client identifier, and matching grant policy, with the specified logging environment
     * 
     * @param claims claims to create a signed JWT for the JWT bearer grant
     * @param signature bearer JWT signature policy
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param parameters additional parameters to be added to the token request
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws ProviderMetadataValidationException if metadata can't be retrieved or is invalid
     * @throws JWValidationException if the generated JWT fails validation
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     */
    
    public JwtBearerResponse jwtBearerGrant(JWTClaims claims, String clientId, JwtBearerSignature signature, HasAdditionalParameters parameters, LogMessageBuilder lmb, int logIndent) 
	    	throws ProviderMetadataValidationException, IOException, HttpException, 
    		JWValidationException, OAuth2ErrorException
	{
    	if (claims == null) throw new IllegalArgumentException("Claims object may not be null");
    	// A bearer grant JWT must identify a subject, so it is checked before any signing work.
    	if (!claims.hasValue("sub")) throw new IllegalArgumentException("JWT claims must contain 'sub' claim");
    	if (!StringUtil.isDefined(clientId)) clientId = getDefaultClientId();
    	if (signature == null)           signature = JwtBearerSignature.AUTO;
    	
		OAuth2BearerJWT jwt;
		// Never assigned, so bearer encryption fetches and clears any secret it needs itself.
		char[] clientSecret = null;
		
		try {
			// Create empty JWT and copy claims
			
			jwt = OAuth2BearerJWTFactory.getInstance().newInstance();
			for (String claimName : claims.getValueNames()) {
				((SignedJWT) jwt).getClaims().setJWValue(claimName, claims.getJWValue(claimName, Object.class));
			}

    		// Now add our required claims (unless they were submitted with the claims)
    		
			if (StringUtil.isDefined(clientId)) {
		    	if (!((SignedJWT) jwt).getClaims().hasValue("iss")) ((SignedJWT) jwt).getClaims().setIssuer(getIssuerFromClientId(clientId));
			}
			else {
				throw new IllegalStateException("Client identifier must be specified when signing a request object");
			}
	    	if (!((SignedJWT) jwt).getClaims().hasValue("aud")) ((SignedJWT) jwt).getClaims().setAudience(getProviderMd().getIssuer());                             //$NON-NLS-1$
	    	// Expiration is set only when the caller gave none; with the default, now + 600000 ms,
	    	// ten minutes.
	    	if (!((SignedJWT) jwt).getClaims().hasValue("exp")) {
	    		((SignedJWT) jwt).getClaims().setExpiration(System.currentTimeMillis() + getBearerJwtTimeToLive());
	    	}
	    	// A fresh JWT ID is added only when the caller did not supply one.
	    	if (!((SignedJWT) jwt).getClaims().hasValue("jti")) ((SignedJWT) jwt).getClaims().setClaim(new JWTId()); //$NON-NLS-1$
	    	
	    	// Sign the JWT!
	    	
	    	JwaAlgType algType = null;
	    	
	    	if (signature == JwtBearerSignature.PRIVATE_KEY) {
	    		algType = JwaAlgType.ASYMMETRIC;
	    	}
	    	else if (signature == JwtBearerSignature.CLIENT_SECRET) {
	    		algType = JwaAlgType.SYMMETRIC;
	    	}
	    	else if (!StringUtil.isDefined(getJwtSignatureAlgorithm("RSA"))  && !StringUtil.isDefined(getJwtSignatureAlgorithm("EC"))) {
	    		// No explicit asymmetric, so symmetric is OK
	    		if (StringUtil.isDefined(getJwtHmacAlgorithm())) algType = JwaAlgType.SYMMETRIC;
	    		else                                                 algType = JwaAlgType.EITHER;
	    	}
	    	else {
	    		algType = JwaAlgType.ASYMMETRIC;
	    	}
	    	
	    	KeyAndAlg kAndA = getClientJwtSigParams(clientId, algType, getBearerJwtSigAlgSelector());
	    	if (kAndA == null) throw new IllegalStateException("Unable to find suitable signing algorithm and key for bearer JWT");
	    	((SignedJWT) jwt).setSigningParameters(kAndA.getAlg(), kAndA.getKey().getKey());
	    	setKeyIdentification(((SignedJWT) jwt).getHeader(), kAndA.getAlg(), getBearerJwtSigKeyIdMethod(), kAndA.getKey());
	    	
			// Apply encryption after signing, then submit.
		    	
			return jwtBearerGrant(clientId, encryptBearerJwt(clientId, clientSecret, ((SignedJWT) jwt).getCompactSerialization()), parameters, lmb, logIndent);
		}
		finally {
			if (clientSecret != null)  Arrays.fill(clientSecret,  '\0');
		}
	}
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider with a configured
     * client ID and pre-composed signed and encrypted JWT.  The composed JWT is <b>NOT</b> verified
     * for security or structural integrity.
     * 
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param serializedJwt compact serialization of the JWT to be submitted for the JWT bearer grant
     * @return the JWT bearer token grant response
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     */
	
    public JwtBearerResponse jwtBearerGrant(String clientId, String serializedJwt)
    	throws OAuth2ErrorException, IOException, HttpException
    {
    	return jwtBearerGrant(clientId, serializedJwt, (HasAdditionalParameters) null);
    }

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider with a configured
     * client ID and pre-composed signed and encrypted JWT.  The composed JWT is <b>NOT</b> verified
     * for security or structural integrity.
     * 
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param serializedJwt compact serialization of the JWT to be submitted for the JWT bearer grant
     * @param parameters additional parameters to be added to the token request
     * @return the JWT bearer token grant response
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     */
	
    public JwtBearerResponse jwtBearerGrant(String clientId, String serializedJwt, HasAdditionalParameters parameters)
    	throws OAuth2ErrorException, IOException, HttpException
    {
    	try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
    		return jwtBearerGrant(clientId, serializedJwt, parameters, lmb, 0);
    	}
    }
    
    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider with a configured
     * client ID and pre-composed signed and encrypted JWT.  The composed JWT is <b>NOT</b> verified
     * for security or structural integrity.
     * 
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param serializedJwt compact serialization of the JWT to be submitted for the JWT bearer grant
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     */
	
    public JwtBearerResponse jwtBearerGrant(String clientId, String serializedJwt, LogMessageBuilder lmb, int logIndent)
    	throws OAuth2ErrorException, IOException, HttpException
    {
    	return jwtBearerGrant(clientId, serializedJwt, (HasAdditionalParameters) null, lmb, logIndent);
    }    

    /**
     * 
     * Convenience method to obtain a JWT Bearer Token from the configured provider with a configured
     * client ID and pre-composed signed and encrypted JWT.  The composed JWT is <b>NOT</b> verified
     * for security or structural integrity.
     * 
     * @param clientId the client identifier to be used for obtaining credentials and returned tokens
     * @param serializedJwt compact serialization of the JWT to be submitted for the JWT bearer grant
     * @param parameters additional parameters to be added to the token request
     * @param lmb logging repository for all logging messages created during the operation
     * @param logIndent indentation level to apply to all logging messages
     * @return the JWT bearer token grant response
     * @throws OAuth2ErrorException if an OAuth 2.0 protocol error occurs
     * @throws IOException if a network exception occurs during transmission
     * @throws HttpException if the HTTP request fails due to an HTTP communication issue
     */
	
    public JwtBearerResponse jwtBearerGrant(String clientId, String serializedJwt, HasAdditionalParameters parameters, LogMessageBuilder lmb, int logIndent)
    	throws OAuth2ErrorException, IOException, HttpException
    {
		if (!StringUtil.isDefined(serializedJwt)) throw new IllegalArgumentException("Serialized JWT may not be null or empty");
		
		// Local subclass adds the assertion after any caller parameters.
		class LocalParameters extends HasAdditionalParametersDelegate {

			public LocalParameters(HasAdditionalParameters delegate) {
				super(delegate);
			}

			@Override
			public void addParameters(FormUrlEncodedContentWriter protoParams) {
				super.addParameters(protoParams);
				// The caller's parameters are written first, then the assertion, so the assertion
				// is always present in the form.
				protoParams.addValue("assertion", serializedJwt);
			}
    		
		};
		
		JwtBearerResponse res = tokenRequest(
        	"urn:ietf:params:oauth:grant-type:jwt-bearer",
        	clientId,
        	new JwtBearerResponse(),
        	new LocalParameters(parameters),
        	getBearerJwtClientIdType(),
        	lmb,
        	logIndent
        );
    	// The submitted JWT is kept on the response, along with the provider's reply.
    	res.setBearerJwt(serializedJwt);
		return res;
    }
    
}
