package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jwa.JWA;

/**
 * A JOSE algorithm validator that accepts only
 * signature algorithms.
 */
class SigningAlgValidator implements JOSEAlgValidator {
	@Override
	public boolean validateAlgorithm(final String alg) {

		// Every non-signature algorithm, such as an encryption algorithm, is rejected.
		return JWA.isSignatureAlgorithm(alg);
	}
}
