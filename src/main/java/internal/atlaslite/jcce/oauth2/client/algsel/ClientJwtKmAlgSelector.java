package internal.atlaslite.jcce.oauth2.client.algsel;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.oauth2.client.OAuth2ClientBase;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * Selects the key management algorithms that are supported
 * for the relevant operation of a client. The class is designed
 * to present a set of available algorithms to be used, based
 * on what a client supports and the provider supports.<p/>
 * 
 * RSA key transport, AES key wrap, AES GCM key wrap and
 * ECDH-ES algorithms are used.
 */
public abstract class ClientJwtKmAlgSelector extends ClientJwtAlgSelector {

	
	/**
	 * The list of key management algorithms in order of preference.
	 */
	private static final Collection<? extends String> KEY_MANAGEMENT_ALGS;


	static {
		// list of key management algorithms
		KEY_MANAGEMENT_ALGS = CollectionUtil.finalCollection(new String[] {

			// RSA OAEP
			"RSA-OAEP",
			"RSA-OAEP-256",
				
			// AES KW
			"A256KW",
			"A192KW",
			"A128KW",

			// AES GCM KW
			"A256GCMKW",
			"A192GCMKW",
			"A128GCMKW",

			// ECDH-ES
			"ECDH-ES",
			"ECDH-ES+A256KW",
			"ECDH-ES+A192KW",
			"ECDH-ES+A128KW",

			// RSA PKCS #1 v1.5
			"RSA1_5"});

		// verify; three JWA key management algorithms are deliberately not listed
		if (KEY_MANAGEMENT_ALGS.size() + 3 != JWA.getKeyManagementAlgorithms().size())
			// we have an update to the implementation
			throw new IllegalStateException("Not all JWA key management algorithms accounted for");
	}


	/**
	 * Create a new key management algorithm selector.
	 * 
	 * @param client The OAuth 2.0 client to select algorithms with,
	 *               based on the provider metadata.
	 */
	protected ClientJwtKmAlgSelector(final OAuth2ClientBase<?> client) {

		super(client);
	}


	/**
	 * The order of this list sets the preference: RSA-OAEP is tried first and RSA1_5 last, since
	 * selection returns the first match.
	 */
	@Override
	protected Iterable<? extends String> getAllOperationAlgs() {
		// key management algorithms
		return KEY_MANAGEMENT_ALGS;
	}
}
