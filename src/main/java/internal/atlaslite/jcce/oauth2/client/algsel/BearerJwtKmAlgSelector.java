package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Selects the key management algorithms that are supported
 * for bearer tokens of a client.<p/>
 * 
 * No provider metadata is supplied for bearer tokens, so any
 * of the client's key management algorithms may be used.
 */
public class BearerJwtKmAlgSelector extends ClientJwtKmAlgSelector {

	/**
	 * Create a new key management algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select algorithms with.
	 */
	public BearerJwtKmAlgSelector(final OAuth2ClientBase<?> client) {

		super(client);
	}


	/**
	 * Null makes the base class accept every client key management algorithm, since no provider
	 * list means no restriction.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// no information
		return null;
	}
}
