package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jwk.JWKey;

/**
 * Hidden password authentication handler for the OAuth 2.0 client. By using a handler, the
 * password does not need to be stored as part of the client instance.
 */
public interface HasClientSecrets {

    /**
     * Returns the client secret to authenticate the client with the specified ID.
     * @param clientId The ID of the client whose password is to be retrieved.
     * @return The client password, or {@code null} if the specified client is not supported.
     */
    char[] getClientSecret(String clientId);
    
    /**
     * Returns the private key to use to decrypt messages that are encrypted with the
     * specified key to the specified client.
     * @param clientId The ID of the client whose key is to be retrieved.
     * @param kid The ID of the client key to use.
     * @return The encryption key for the client.
     */
    default JWKey getClientSecretKey(String clientId, String kid) {
        // By default no decryption key is available, so encrypted responses cannot be decrypted
        // unless this is overridden.
        return null;
    }

    /**
     * Returns the private key to use to sign messages to the specified client.
     * @param clientId The ID of the client whose key is to be retrieved.
     * @param kid For decryption, the key ID to use; ignored for signing.
     * @return The signing (or decryption) key for the client, or {@code null} if the key
     * cannot be determined.
     */
    default JWKey getClientSigningKey(String clientId, String kid) {
        // By default no signing key is available; implementations must override this for JWT-based
        // client authentication.
        return null;
    }

    /**
     * Returns the private key to use for DPoP message security.
     * @param clientId The ID of the client whose DPoP proof key is to be retrieved.
     * @param kid The key ID of the DPoP proof key to use.
     * @return The private DPoP proof key, or {@code null} if DPoP message security is not used.
     */
    default JWKey getDPoPSigningKey(String clientId, String kid) {
        // A null result means DPoP proofs cannot be signed for this client.
        return null;
    }

}
