package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Negotiates and selects the client's supported key management 
 * algorithms for a request object.
 */
public class RequestObjectKmAlgSelector extends ClientJwtKmAlgSelector {

	
	/**
	 * Create a new key management algorithm selector.
	 * 
	 * @param client The client to select algorithms with, based on
	 *               the provider metadata.
	 */
	public RequestObjectKmAlgSelector(final OAuth2ClientBase<?> client) {

		super(client);
	}


	/**
	 * Non-OpenID metadata yields null, which the base class treats as accepting any key management
	 * algorithm.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// only OpenID Connect provider metadata advertises these
		if (getClient().getProviderMd() instanceof OpenIdProviderMetadata)
			// yield what the provider advertises
			return ((OpenIdProviderMetadata)getClient().getProviderMd()).getRequestObjectEncryptionAlgValuesSupported();
		else
			// no information
			return null;
	}
}
