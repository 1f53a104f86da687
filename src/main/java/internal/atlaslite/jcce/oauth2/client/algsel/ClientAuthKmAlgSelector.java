package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Selects the key management algorithms that are supported for 
 * client assertions by a client.<p/>
 * 
 * No provider metadata information is supplied for such assertions.
 */
public class ClientAuthKmAlgSelector extends ClientJwtKmAlgSelector {

	
	/**
	 * Create a new key management algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select algorithms with.
	 */
	public ClientAuthKmAlgSelector(final OAuth2ClientBase<?> client) {

		super(client);
	}


	/**
	 * Null lifts any provider restriction, so the client's full key management list, in preference
	 * order, is used.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// no information
		return null;
	}
}
