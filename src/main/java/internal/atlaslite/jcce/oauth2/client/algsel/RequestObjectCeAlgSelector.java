package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Negotiates and selects the client's supported content encryption 
 * algorithms for a request object.
 */
public class RequestObjectCeAlgSelector extends ClientJwtCeAlgSelector {

	/**
	 * Create a new content encryption algorithm selector.
	 * 
	 * @param client  The client to select algorithms with, based on
	 *                the provider metadata.
	 */
	public RequestObjectCeAlgSelector(
		final OAuth2ClientBase<?> client) {
		
		super(client);
	}


	/**
	 * Only OpenID Connect metadata carries this list; for other metadata, null lets every client
	 * algorithm through.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// only OpenID Connect provider metadata advertises these
		if (getClient().getProviderMd() instanceof OpenIdProviderMetadata)
			// proceed with what the provider advertises
			return ((OpenIdProviderMetadata)getClient().getProviderMd()).getRequestObjectEncryptionEncValuesSupported();
		else
			// no information
			return null;
	}
}
