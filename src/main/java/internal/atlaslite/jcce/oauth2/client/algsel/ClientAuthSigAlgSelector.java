package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Selects the client's supported digital signature algorithms for
 * client authentication at the token endpoint.
 */
public class ClientAuthSigAlgSelector extends ClientJwtAlgSelector {

	
	/**
	 * Create a new digital signature algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select algorithms with, 
	 *               based on the provider metadata.
	 */
	public ClientAuthSigAlgSelector(final OAuth2ClientBase<?> client) {
		
		super(client);
	}


	/**
	 * Candidates are taken in the order JWA returns them, so the first that fits the key and the
	 * provider list wins.
	 */
	@Override
	protected Collection<? extends String> getAllOperationAlgs() {
		// get all algorithms
		return JWA.getSignatureAlgorithms();
	}


	/**
	 * This may fetch provider metadata, so its exceptions propagate out of every selectAlgorithm
	 * call; a null or empty list accepts all algorithms.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// proceed with what the provider advertises through metadata
		return getClient().getProviderMd().getTokenEndpointAuthSigningAlgValuesSupported();
	}
}
