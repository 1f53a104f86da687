package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric keys made from a client secret (OpenID Connect Core section 10). For the HMAC
 * algorithms HS256/HS384/HS512 the key is the secret's UTF-8 octets (10.1). For the AES key
 * wrapping algorithms (A*KW, A*GCMKW) and for the content encryption algorithms used with
 * {@code dir} the key is the left-most bits of a SHA-2 hash of those octets (10.2): SHA-256
 * for keys up to 256 bits, SHA-384 for 384 bits, SHA-512 for 512 bits.
 */
public final class IdTokenSecretKeyGenerator
{

  private IdTokenSecretKeyGenerator()
  {
  }


  /**
   * Tells whether the secret is long enough for the algorithm: its UTF-8 octets must be at
   * least as many as the key has (HS256/384/512: 32/48/64; A128KW: 16; A256CBC-HS512: 64 ...).
   *
   * @param secret the client secret, may be null
   * @param alg the JWS, JWE key management or JWE content encryption algorithm
   * @return false for a short or empty secret or an unsupported algorithm
   */
  public static boolean isSecretLongEnough(final char[] secret, final String alg)
  {
    final int keyBytes = getKeyBytes(alg);
    // The algorithm is checked first, so a null or unsupported alg gives false even for a null
    // secret.
    if (keyBytes < 0 || ArrayUtil.isEmpty(secret))
    {
      return false;
    }
    // Length counts UTF-8 octets, not chars. For example, 16 'é' characters make 32 octets and
    // pass for HS256.
    final byte[] octets = StringUtil.toUTF8Bytes(secret);
    try
    {
      return octets.length >= keyBytes;
    }
    finally
    {
      // The encoded copy holds the secret, so it is cleared on every path, including exceptions.
      ArrayUtil.secureClear(octets);
    }
  }


  /**
   * Makes the key for the algorithm from the secret; the secret itself is left unchanged.
   *
   * @param secret the client secret
   * @param alg the JWS, JWE key management or JWE content encryption algorithm
   * @return the key
   * @throws JWAInvalidKeyException if the secret is empty or, for HS*, shorter than the hash
   * @throws IllegalArgumentException if the algorithm is not supported or the secret is null
   */
  public static SecretKey keyFromSecret(final char[] secret, final String alg)
         throws JWAInvalidKeyException
  {
    final int keyBytes = getKeyBytes(alg);
    if (keyBytes < 0)
    {
      throw new IllegalArgumentException("Cannot make a key from a client secret for algorithm " + alg);
    }
    if (secret == null)
    {
      throw new IllegalArgumentException("Client secret may not be null");
    }
    final byte[] octets = StringUtil.toUTF8Bytes(secret);
    try
    {
      // Only the HMAC keys are the raw octets; every other algorithm is hashed below.
      if (alg.startsWith("HS"))
      {
        if (octets.length < keyBytes)
        {
          throw new JWAInvalidKeyException("Client secret of " + octets.length
                                           + " octets is too short for " + alg + ", which needs "
                                           + keyBytes);
        }
        // For HS384, 48 * 8 gives "HmacSHA384". SecretKeySpec keeps its own copy, so clearing the
        // octets in the finally leaves the key intact.
        return new SecretKeySpec(octets, "HmacSHA" + (keyBytes * 8));
      }
      if (octets.length == 0)
      {
        throw new JWAInvalidKeyException("Empty client secret cannot make a key for " + alg);
      }
      // This picks the smallest SHA-2 digest that covers the key: 16, 24 and 32 octets use
      // SHA-256, 48 use SHA-384 and 64 use SHA-512.
      final String hash = keyBytes <= 32 ? "SHA-256" : keyBytes <= 48 ? "SHA-384" : "SHA-512";
      final byte[] digest = MessageDigest.getInstance(hash).digest(octets);
      // Only the left-most octets are kept. For example, A128KW takes the first 16 of the 32-octet
      // SHA-256 digest.
      final byte[] key = Arrays.copyOf(digest, keyBytes);
      try
      {
        return new SecretKeySpec(key, "AES");
      }
      finally
      {
        // Both arrays hold key material. SecretKeySpec has already copied the key, so clearing
        // them is harmless.
        ArrayUtil.secureClear(digest);
        ArrayUtil.secureClear(key);
      }
    }
    catch (final NoSuchAlgorithmException e)
    {
      // every Java platform has the SHA-2 functions
      throw new IllegalStateException(e);
    }
    finally
    {
      ArrayUtil.secureClear(octets);
    }
  }


  /**
   * Returns the key size in octets for the algorithm, or -1 when unsupported.
   */
  private static int getKeyBytes(final String alg)
  {
    // A null alg maps to -1, so callers treat it like any unsupported algorithm.
    if (alg == null)
    {
      return -1;
    }
    switch (alg)
    {
      case "HS256":
      case "A256KW":
      case "A256GCMKW":
      case "A256GCM":
      case "A128CBC-HS256":
        return 32;
      case "HS384":
      case "A192CBC-HS384":
        return 48;
      case "HS512":
      case "A256CBC-HS512":
        return 64;
      case "A128KW":
      case "A128GCMKW":
      case "A128GCM":
        return 16;
      case "A192KW":
      case "A192GCMKW":
      case "A192GCM":
        return 24;
      default:
        return -1;
    }
  }
}
