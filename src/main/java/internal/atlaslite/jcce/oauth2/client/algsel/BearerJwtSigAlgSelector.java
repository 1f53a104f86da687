package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Selects the digital signature algorithms that are supported
 * for bearer tokens of a client.<p/>
 * 
 * No provider metadata is supplied for bearer tokens.
 */
public class BearerJwtSigAlgSelector extends ClientJwtAlgSelector {

	/**
	 * Create a new digital signature algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select for.
	 */
	public BearerJwtSigAlgSelector(final OAuth2ClientBase<?> client) {
		
		super(client);
	}


	/**
	 * Every JWA signature algorithm is a candidate, in the order JWA returns them.
	 */
	@Override
	protected Iterable<? extends String> getAllOperationAlgs() {
		// get all algorithms
		return JWA.getSignatureAlgorithms();
	}


	/**
	 * Null means no provider restriction, so selection depends only on key suitability and secret
	 * length.
	 */
	@Override
	protected Collection<? extends String> getProviderSupportedAlgs() throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// no information
		return null;
	}
}
