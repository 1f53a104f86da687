package internal.atlaslite.jcce.oauth2.oic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * OpenID Connect Core helpers.
 */
public final class OpenIdConnect
{

  private OpenIdConnect()
  {
  }


  /**
   * Computes the left half of a token hash (OpenID Connect Core 3.1.3.6, {@code at_hash} and
   * {@code c_hash}): the ASCII octets of the token are hashed with the SHA-2 function that
   * matches the size of the ID token's JWS {@code alg} (SHA-256 for *256, SHA-384 for *384,
   * SHA-512 for *512), and the left-most half of the hash is returned. The caller
   * base64url-encodes it.
   *
   * @param alg the ID token's JWS algorithm
   * @param token the token (e.g. the access token)
   * @return the left half of the hash
   * @throws NoSuchAlgorithmException if no hash function belongs to the algorithm
   */
  public static byte[] calcTokenHash(final String alg, final String token)
         throws NoSuchAlgorithmException
  {
    final String hash = getHashName(alg);
    // The algorithm is checked before the token, so an unsupported alg with a null token throws
    // NoSuchAlgorithmException.
    if (hash == null)
    {
      throw new NoSuchAlgorithmException("No token hash function for algorithm " + alg);
    }
    if (token == null)
    {
      throw new IllegalArgumentException("Token may not be null");
    }
    // Half the digest is kept. For example, RS256 hashes to 32 octets with SHA-256 and 16 are
    // returned, which is 22 base64url characters.
    final byte[] digest = MessageDigest.getInstance(hash).digest(token.getBytes(StandardCharsets.US_ASCII));
    return Arrays.copyOf(digest, digest.length / 2);
  }


  /**
   * Returns the JCA name of the SHA-2 function that belongs to a JWS algorithm, or null.
   */
  private static String getHashName(final String alg)
  {
    if (alg == null)
    {
      return null;
    }
    // The name must be exactly five characters, such as "ES384". Names like "EdDSA" or "ES256K"
    // get null.
    if (alg.length() != 5 || !(alg.startsWith("HS") || alg.startsWith("RS") || alg.startsWith("PS")
                               || alg.startsWith("ES")))
    {
      return null;
    }
    switch (alg.substring(2))
    {
      case "256":
        return "SHA-256";
      case "384":
        return "SHA-384";
      case "512":
        return "SHA-512";
      default:
        return null;
    }
  }
}
