package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * Selects the content encryption algorithms that are supported
 * for the relevant operation of a client.
 */
public abstract class ClientJwtCeAlgSelector extends ClientJwtAlgSelector {

	
	/**
	 * The list of content encryption algorithms from strongest
	 * first to weakest last.
	 */
	private static final Collection<? extends String> CE_ALGS;


	static {
		// list of content encryption algorithms 
		CE_ALGS = CollectionUtil.finalCollection(new String[] {

			// AES GCM
			"A256GCM",		
			"A192GCM",		
			"A128GCM",

			// AES SHA-2 CBC
			"A256CBC-HS512",	// 2 * 256 = 512 bits			
			"A192CBC-HS384",	// 2 * 192 = 384 bits
			"A128CBC-HS256"});	// 2 * 128 = 256 bits
		
		// verify
		if (CE_ALGS.size() != JWA.getContentEncryptionAlgorithms().size())
			// we have an update to the implementation
			throw new IllegalStateException("Not all JWA content encryption algorithms accounted for");
	}


	/**
	 * Create a new content encryption algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select for.
	 */
	protected ClientJwtCeAlgSelector(final OAuth2ClientBase<?> client) {
		
		super(client);
	}


	/**
	 * This list is shared by every subclass; only the provider list differs between them.
	 */
	@Override
	protected Iterable<? extends String> getAllOperationAlgs() {
		// the static content encryption algorithms
		return CE_ALGS;
	}
}
