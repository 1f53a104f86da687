package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Selects algorithm(s) based on a series of conditions.
 */
public abstract class ClientJwtAlgSelector {

	private final OAuth2ClientBase<?> m_client;

	// Lazily computed symmetric algorithms; checked exceptions are wrapped in an IllegalStateException
	private final LazyAllocator<Iterable<? extends String>> m_supportedSymmetricAlgs = new LazyAllocator<Iterable<? extends String>>(
        new LazyAllocator.HasAllocate<Iterable<? extends String>>(){

			@Override
			public Iterable<? extends String> allocate() {
                
				try {
                        
                    final List<String> supported = new ArrayList<String>();
                    for (final String alg : getAllOperationAlgs()) {
						// The provider list is fetched twice per candidate, so
						// getProviderSupportedAlgs should be cheap or cached.
						if (

							// skip asymmetric cipher algorithms
							JWA.isAsymmetricKeyAlgorithm(alg) == false &&

							// we support it if provider advertises nothing or if advertises it
							(
								CollectionUtil.isEmpty(getProviderSupportedAlgs()) ||
								getProviderSupportedAlgs().contains(alg))
						) 
                            supported.add(alg);
                    }
                        
                    return CollectionUtil.finalize(supported);
                    
				} catch (HttpException | ProviderMetadataValidationException | IOException e) {
                    	
					// Checked exceptions cannot leave allocate(), so they are wrapped here and
					// unwrapped again in getSupportedSymmetricAlgs.
					throw new IllegalStateException(e);
				}
            }
        });



	/**
	 * Create a new JSON Web Key algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select algorithms
	 *               with, based on the provider metadata.
	 */
	protected ClientJwtAlgSelector(final OAuth2ClientBase<?> client) {
		super();

		m_client = client;
	}


	/**
	 * Obtains the client.
	 * 
	 * @return The client.
	 */
	protected OAuth2ClientBase<?> getClient() {
		
		return m_client;
	}


	/**
	 * The supported set of JOSE algorithms for this type of
	 * algorithm selection, in order of preference.
	 * 
	 * @return The algorithms.
	 * 
	 */
	protected abstract Iterable<? extends String> getAllOperationAlgs();


	/**
	 * Obtains the algorithms that the provider supports.
	 * 
	 * @return The algorithms that the provider advertises through
	 *         metadata; {@code null} or empty to accept any
	 *         algorithm.
	 * 
     * @throws MalformedURLException            If the (issuer) base URL does not yield
     *                                          a valid absolute URL.
     * @throws ProviderMetadataValidationException
     *                                          If the provider metadata response
     *                                          cannot be validated.
     * @throws IOException                      If an I/O error occurred.
     * @throws HttpException                    If the metadata endpoint does not
     *                                          yield a successful response.
	 */
	protected abstract Collection<? extends String> getProviderSupportedAlgs()
        throws
            MalformedURLException, 
            ProviderMetadataValidationException, 
            IOException, 
            HttpException;


	/**
	 * Negotiates a symmetric JOSE algorithm for which the given
	 * secret is long enough.
	 * 
	 * @param secretKey The secret to use.
	 * 
	 * @return A JOSE algorithm that meets the requirements, or 
	 *         {@code null} if no algorithm was found.
	 * 
     * @throws MalformedURLException            If the (issuer) base URL does not yield
     *                                          a valid absolute URL.
     * @throws ProviderMetadataValidationException
     *                                          If the provider metadata response
     *                                          cannot be validated.
     * @throws IOException                      If an I/O error occurred.
     * @throws HttpException                    If the metadata endpoint does not
     *                                          yield a successful response.
	 * 
	 */
	public String selectAlgorithm(
		final char[] secretKey) 
        throws
            MalformedURLException, 
            ProviderMetadataValidationException, 
            IOException, 
            HttpException {
		
		// The order of getAllOperationAlgs decides the result: the first algorithm that passes all
		// three tests is returned.
		for (final String alg : getAllOperationAlgs()) {
			
            // we deal with secret keys
            if (
                // skip asymmetric cipher algorithms
                JWA.isAsymmetricKeyAlgorithm(alg) == false &&

                    // we support it if provider advertises nothing or if advertises it
                    (
                        CollectionUtil.isEmpty(getProviderSupportedAlgs()) ||
                        getProviderSupportedAlgs().contains(alg)) &&

            		// secret key is long enough
            		IdTokenSecretKeyGenerator.isSecretLongEnough(secretKey, alg)) 
                return alg;
		}

        return null;
	}


	/**
	 * Negotiates a JOSE algorithm applicable to the given key.
	 * 
	 * @param key The key to use.
	 * 
	 * @return A JOSE algorithm that meets the requirements, or 
	 *         {@code null} if no algorithm was found.
	 * 
     * @throws MalformedURLException            If the (issuer) base URL does not yield
     *                                          a valid absolute URL.
     * @throws ProviderMetadataValidationException
     *                                          If the provider metadata response
     *                                          cannot be validated.
     * @throws IOException                      If an I/O error occurred.
     * @throws HttpException                    If the metadata endpoint does not
     *                                          yield a successful response.
	 * 
	 */
	public String selectAlgorithm(
		final JWKey key) 
        throws
            MalformedURLException, 
            ProviderMetadataValidationException, 
            IOException, 
            HttpException {
		
		// Only key suitability and the provider list are checked; no symmetric or asymmetric
		// filter is applied here.
		for (final String alg : getAllOperationAlgs()) 
			if (
				// the key is usable with the algorithm
				JWA.isKeyFor(alg, key.getKey())) 

					// we support it if provider advertises nothing or if advertises it
					if (
						CollectionUtil.isEmpty(getProviderSupportedAlgs()) ||
						getProviderSupportedAlgs().contains(alg)) 
						return alg;
		
        return null;
	}


	/**
	 * Negotiates a JOSE algorithm for a generic key type.
	 * 
	 * @param keyType A key type, either {@code RSA}, {@code EC}
	 *                or another type.
	 * 
	 * @return A JOSE algorithm that meets the requirements, or 
	 *         {@code null} if no algorithm was found.
	 * 
     * @throws MalformedURLException            If the (issuer) base URL does not yield
     *                                          a valid absolute URL.
     * @throws ProviderMetadataValidationException
     *                                          If the provider metadata response
     *                                          cannot be validated.
     * @throws IOException                      If an I/O error occurred.
     * @throws HttpException                    If the metadata endpoint does not
     *                                          yield a successful response.
	 * 
	 */
	public String selectAlgorithm(
		final String keyType) 
        throws
            MalformedURLException, 
            ProviderMetadataValidationException, 
            IOException, 
            HttpException {
		
		// Key type matching is exact and case sensitive, so "rsa" falls through to the symmetric
		// branch. A null key type also falls through.
		if ("RSA".equals(keyType)) {

			for (final String alg : getAllOperationAlgs()) 
				if (
					// we deal with RSA keys
					JWA.isRSAAlgorithm(alg) && 

						// we support it if provider advertises nothing or if advertises it
						(
							CollectionUtil.isEmpty(getProviderSupportedAlgs()) ||
							getProviderSupportedAlgs().contains(alg)))
					return alg;

		} else if ("EC".equals(keyType)) {

			for (final String alg : getAllOperationAlgs()) 
				if (

					// we deal with EC keys
					JWA.isECAlgorithm(alg) &&

					//	we support it if provider advertises nothing or if advertises it
					(
						CollectionUtil.isEmpty(getProviderSupportedAlgs()) ||
						getProviderSupportedAlgs().contains(alg)))
					return alg;

		} else {

			// Any key type other than RSA or EC selects among the algorithms that are not
			// asymmetric.
			for (final String alg : getAllOperationAlgs()) 
				if (
					// skip asymmetric cipher algorithms
					JWA.isAsymmetricKeyAlgorithm(alg) == false &&

						// we support it if provider advertises nothing or if advertises it
						(
							CollectionUtil.isEmpty(getProviderSupportedAlgs()) || 
							getProviderSupportedAlgs().contains(alg)))
					return alg;
		}
		
        return null;
	}


	/**
	 * Negotiates the client's supported symmetric algorithms.
	 * 
	 * @return The client's symmetric algorithms.
	 * 
     * @throws MalformedURLException            If the (issuer) base URL does not yield
     *                                          a valid absolute URL.
     * @throws ProviderMetadataValidationException
     *                                          If the provider metadata response
     *                                          cannot be validated.
     * @throws IOException                      If an I/O error occurred.
     * @throws HttpException                    If the metadata endpoint does not
     *                                          yield a successful response.
	 * 
	 */
	public Iterable<? extends String> getSupportedSymmetricAlgs() 
        throws
            MalformedURLException, 
            ProviderMetadataValidationException, 
            IOException, 
            HttpException {
		
        try {

            return m_supportedSymmetricAlgs.get();
            
        } catch (final IllegalStateException e) {
			
            // The original checked exception is rethrown so callers see the declared types.
            // MalformedURLException is an IOException, so it is covered by the IOException branch.
            if (e.getCause() instanceof ProviderMetadataValidationException) 
    			throw (ProviderMetadataValidationException)e.getCause();
                
            else if (e.getCause() instanceof IOException) 
    			throw (IOException)e.getCause();
                
            else if (e.getCause() instanceof HttpException) 
    			throw (HttpException)e.getCause();
            else
                throw e;
            
        }
	}
}
