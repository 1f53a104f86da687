package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Selects the content encryption algorithms that are supported
 * for bearer tokens of a client.<p/>
 * 
 * No provider metadata is supplied for bearer tokens.
 */
public class BearerJwtCeAlgSelector extends ClientJwtCeAlgSelector {

	/**
	 * Create a new content encryption algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select for.
	 */
	public BearerJwtCeAlgSelector(final OAuth2ClientBase<?> client) {

		super(client);
	}


	/**
	 * Null makes the base class accept every client content encryption algorithm, since an empty
	 * provider list means no restriction.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// no information
		return null;
	}
}
