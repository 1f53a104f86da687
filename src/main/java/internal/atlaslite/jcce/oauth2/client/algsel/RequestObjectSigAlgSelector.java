package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Negotiates and selects the client's supported digital signature 
 * algorithms for a request object.
 */
public class RequestObjectSigAlgSelector extends ClientJwtAlgSelector {

	/**
	 * Create a new digital signature algorithm selector.
	 * 
	 * @param client The client to select algorithms with, based on
	 *               the provider metadata.
	 */
	public RequestObjectSigAlgSelector(
		final OAuth2ClientBase<?> client) {
		
		super(client);
	}


	/**
	 * Any JWA signature algorithm is a candidate; the OpenID request object list below narrows it
	 * when present.
	 */
	@Override
	protected Collection<? extends String> getAllOperationAlgs() {
		// all algorithms
		return JWA.getSignatureAlgorithms();
	}


	/**
	 * The metadata is read twice, so it must return the same object both times for the cast to
	 * hold.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// only OpenID Connect provider metadata advertises these
		if (getClient().getProviderMd() instanceof OpenIdProviderMetadata)
			// proceed with what the provider advertises
			return ((OpenIdProviderMetadata)getClient().getProviderMd()).getRequestObjectSigningAlgValuesSupported();
		else
			// no information
			return null;
	}
}
