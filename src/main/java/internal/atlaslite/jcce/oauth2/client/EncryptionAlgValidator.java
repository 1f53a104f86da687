package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jwa.JWA;

/**
 * Implementation of the JOSE algorithm validator for key management "alg" values of encrypted
 * objects: "dir" or any key management algorithm.
 */
class EncryptionAlgValidator implements JOSEAlgValidator {

    @Override
    public boolean validateAlgorithm(String value) {
        // "dir" is accepted explicitly as well as any key management algorithm.
        return "dir".equals(value) || JWA.isKeyManagementAlgorithm(value);
    }

}
