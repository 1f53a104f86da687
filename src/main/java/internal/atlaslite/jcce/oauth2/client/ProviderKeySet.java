package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * A common implementation to access the keys of a provider.
 * <p>
 * The keys are retrieved from the provider's JWKS URI on first
 * use and cached until {@link #reset()} is invoked.
 */
public class ProviderKeySet {


	// Instance members
	// ------------------------------------------------------------------------

	private final ReadWriteLock m_lock = new ReadWriteLock();
	private final String m_jwksUri;
	private final JWKeySetFactory m_factory;
	private final HasClientSecrets m_clientCredentials;

	private JWKeySet m_keySet;
	private JOSEKeySelector m_keys;


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri The issuer JWKS URI. Must not be {@code null}
	 * @param clientCredentials The client's secrets as registered for the
	 *                          client, for symmetric encryption keys. May be 
	 *                          {@code null}
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets clientCredentials ) {
		
		this(jwksUri, clientCredentials, null, null, null, null);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri The issuer JWKS URI. Must not be {@code null}
	 * @param clientCredentials The client's secrets as registered at the
	 *                          authorisation server, for symmetric 
	 *                          encryption keys. May be {@code null}
	 * @param logger            The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets clientCredentials,
		final CommonLogger logger ) {
		
		this(jwksUri, clientCredentials, null, null, null, logger);
	}



	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri       The issuer JWKS URI. Must not be {@code null}
	 * @param secrets       The client's secrets, for symmetric 
	 *                      encryption/decryption. May be {@code null}.
	 * @param socketFactory The optional SSL socket factory to assign; may be
	 *                      {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory ) {
		
		this(jwksUri, secrets, socketFactory, null, null, null);
	}



	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri       The issuer JWKS URI. Must not be {@code null}
	 * @param secrets       The client's secrets as registered at the 
	 *                      authorisation server, for symmetric 
	 *                      encryption keys. May be {@code null}
	 * @param socketFactory The optional SSL socket factory to assign; may be
	 *                      {@code null}.
	 * @param logger        The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory,
		final CommonLogger logger ) {
		
		this(jwksUri, secrets, socketFactory, null, null, logger);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri         The issuer JWKS URI. Must not be {@code null}
	 * @param secrets         The client's secrets as registered at the 
	 *                        authorisation server, for symmetric 
	 *                        encryption keys. May be {@code null}
	 * @param trustedCertsKey The optional trusted roots for TLS/SSL connection
	 *                        to the provider JWKS URI; may be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final KeyStore trustedCertsKey ) {
		
		this(jwksUri, secrets, null, null, trustedCertsKey, null);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri         The issuer JWKS URI. Must not be {@code null}
	 * @param secrets         The client's secrets as registered at the 
	 *                        authorisation server, for symmetric 
	 *                        encryption keys. May be {@code null}
	 * @param trustedCertsKey The optional trusted roots for TLS/SSL connection
	 *                        to the JWKS URI; may be {@code null}.
	 * @param logger          The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final KeyStore trustedCertsKey,
		final CommonLogger logger ) {
		
		this(jwksUri, secrets, null, null, trustedCertsKey, logger);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri         The issuer JWKS URI. Must not be {@code null}
	 * @param secrets         The client's secrets as registered at the 
	 *                        authorisation server, for symmetric 
	 *                        encryption keys. May be {@code null}
	 * @param socketFactory   The optional SSL socket factory to assign; may be
	 *                        {@code null}.
	 * @param trustedCertsKey The optional trusted roots for TLS/SSL connection
	 *                        to the provider JWKS URI; may be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory,
		final KeyStore trustedCertsKey ) {
		
		this(jwksUri, secrets, socketFactory, null, trustedCertsKey, null);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri         The issuer JWKS URI. Must not be {@code null}
	 * @param secrets         The client's secrets as registered at the 
	 *                        authorisation server, for symmetric 
	 *                        encryption keys. May be {@code null}
	 * @param socketFactory   The optional SSL socket factory to assign; may be
	 *                        {@code null}.
	 * @param trustedCertsKey The optional trusted roots for TLS/SSL connection
	 *                        to the provider JWKS URI; may be {@code null}.
	 * @param logger          The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory,
		final KeyStore trustedCertsKey,
		final CommonLogger logger ) {
		
		this(jwksUri, secrets, socketFactory, null, trustedCertsKey, logger);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri          The issuer JWKS URI. Must not be {@code null}
	 * @param secrets          The client's secrets as registered at the 
	 *                         authorisation server, for symmetric 
	 *                         encryption keys. May be {@code null}
	 * @param socketFactory    The optional SSL socket factory to assign; may be
	 *                         {@code null}.
	 * @param hostnameVerifier The optional SSL hostname verifier to use; may be
	 *                         {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory,
		final HostnameVerifier hostnameVerifier ) {
		
		this(jwksUri, secrets, socketFactory, hostnameVerifier, null, null);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri          The issuer JWKS URI. Must not be {@code null}
	 * @param secrets          The client's secrets as registered at the 
	 *                         authorisation server, for symmetric 
	 *                         encryption keys. May be {@code null}
	 * @param socketFactory    The optional SSL socket factory to assign; may be
	 *                         {@code null}.
	 * @param hostnameVerifier The optional SSL hostname verifier to use; may be
	 *                         {@code null}.
	 * @param logger           The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets secrets,
		final SSLSocketFactory socketFactory,
		final HostnameVerifier hostnameVerifier,
		final CommonLogger logger ) {
		
		this(
			jwksUri, 
			secrets,
			socketFactory,
			hostnameVerifier,
			null,
			logger);
	}


	/**
	 * Creates a new (uninitialised) provider keyset accessor.
	 * 
	 * @param jwksUri          The issuer JWKS URI. Must not be {@code null}
	 * @param clientCredentials The client's secrets as registered at the 
	 *                          authorisation server, for symmetric 
	 *                          encryption keys. May be {@code null}
	 * @param socketFactory    The optional SSL socket factory to assign; may be
	 *                         {@code null}.
	 * @param hostnameVerifier The optional SSL hostname verifier to use; may be
	 *                         {@code null}.
	 * @param trustedCertsKey  The optional trusted roots for TLS/SSL connection
	 *                         to the provider JWKS URI; may be {@code null}.
	 * @param logger           The logger to use. May be {@code null}.
	 */
	public ProviderKeySet(
		final String jwksUri,
		final HasClientSecrets clientCredentials,
		final SSLSocketFactory socketFactory,
		final HostnameVerifier hostnameVerifier,
		final KeyStore trustedCertsKey,
		final CommonLogger logger ) {
		
		// All other constructors delegate here, filling the arguments they lack with null.
		super();

		// An empty URI is rejected as well as null, so every instance always has a JWKS URI to
		// fetch from.
		if (StringUtil.isDefined(jwksUri) == false)
			throw new IllegalArgumentException("JWKS URI may not be null or empty");

		m_jwksUri = jwksUri;
		m_clientCredentials = clientCredentials;

		// The factory is created per instance, so the TLS settings below apply only to this key
		// set's fetches; null settings are passed through as given.
		m_factory = JWKeySetFactory.getNewInstance(logger);
		m_factory.setSocketFactory(socketFactory);
		m_factory.setHostnameVerifier(hostnameVerifier);
		m_factory.setTrustStore(trustedCertsKey);
	}


	/**
	 * Obtains the instance lock guarding the cached keys.
	 * 
	 * @return The lock; never {@code null}.
	 */
	protected ReadWriteLock getLock() {
		// Subclasses share this lock, so their cached state is guarded by the same lock as the
		// keys.
		return m_lock;
	}


	/**
	 * Retrieves the issuer's JWKS URI.
	 * 
	 * @return As above.
	 */
	public String getJwksUri() {
		
		return m_jwksUri;
	}


	/**
	 * Retrieves the client's secrets, for symmetric 
	 * encryption/decryption.
	 * 
	 * @return As above; may be {@code null}.
	 */
	protected HasClientSecrets getClientCredentials() {
		
		return m_clientCredentials;
	}


	/**
	 * Obtains the JWKS factory to use.
	 * 
	 * @return As above.
	 */
	protected JWKeySetFactory getFactory() {
		
		return m_factory;
	}


	/**
	 * Resets the current status of retrieved keys.
	 * <p>
	 * The next invocation of {@link #getKeySet()} or {@link #getKeySelector()}
	 * will re-retrieve the keys.
	 */
	public void reset() {
		
		// Both cache fields are cleared under one write lock, so readers see either the old pair
		// or an empty cache, never a mix of the two.
		try (final ReadWriteLock.LockState state = getLock().lockForWrite()) {
			
			m_keySet = null;
			m_keys = null;
		}
	}


	/**
	 * Obtains the key set keys for encryption and validation operations.
	 * 
	 * @return The key information.
	 *
	 * @throws MalformedURLException  If the JWKS URI doesn't represent a
	 *                                valid absolute URL.
	 * @throws JWValidationException  If the JWKS response cannot be validated.
	 * @throws HttpException          If obtaining the JWKS failed for a 
	 *                                non-I/O related reason.
	 * @throws IOException            If an I/O error occurred.
	 */
	public JWKeySet getKeySet() 
		throws MalformedURLException, 
		       JWValidationException, 
		       IOException, 
		       HttpException {
		
		// Cached keys are returned under the read lock alone; the write lock is taken only when
		// the cache is empty.
		JWKeySet keySet = null;

		// Check if we can get away with a read lock to return cached info
		try (final ReadWriteLock.LockState state = getLock().lockForRead()) {
			
			keySet = m_keySet;
		}

		if (keySet == null) {

			// We don't yet have the key set, so lock for writing
			try (final ReadWriteLock.LockState state = getLock().lockForWrite()) {
				
				// The keys are fetched again here because another thread may have filled the cache
				// between releasing the read lock and taking the write lock; without this check
				// the JWKS would be downloaded twice.
				if (m_keySet == null) {
					
					// If the fetch throws, both fields stay null and the exception propagates, so
					// the next call retries the download instead of caching a failure.
					m_keySet = getFactory().newInstanceFromProvider(getJwksUri());
		    		// The selector is built under the same write lock as the key set, so a reader
		    		// never sees a key set paired with a stale or missing selector.
		    		m_keys = new ProviderKeySelector(m_keySet, getClientCredentials());
				}
				
				// The value is copied to a local while still locked, so a concurrent reset()
				// cannot make this method return null.
				keySet = m_keySet;
			}
		}

		return keySet;
	}


	/**
	 * Obtains a key selector for the key set keys.
	 *
	 * @return The key selector.
	 *
	 * @throws MalformedURLException  If the JWKS URI doesn't represent a
	 *                                valid absolute URL.
	 * @throws JWValidationException  If the JWKS response cannot be validated.
	 * @throws HttpException          If obtaining the JWKS failed for a 
	 *                                non-I/O related reason.
	 * @throws IOException            If an I/O error occurred.
	 */
	public JOSEKeySelector getKeySelector() 
		throws MalformedURLException, 
		       JWValidationException, 
		       IOException, 
		       HttpException {
		
		// The write lock is held across the retrieval and the read, so a concurrent reset() cannot
		// clear the selector in between; getKeySet() takes the same lock again.
		try (final ReadWriteLock.LockState state = getLock().lockForWrite()) {
			
			// Ensure keyset was retrieved
			getKeySet();
			
			return m_keys;
		}
	}
}
