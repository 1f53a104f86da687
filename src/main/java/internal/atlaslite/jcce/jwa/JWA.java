package internal.atlaslite.jcce.jwa;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * The JSON Web Algorithms (RFC 7518) this library supports: the algorithm sets, predicates on
 * algorithm names and the test whether a JCA key can be used with an algorithm.
 */
public final class JWA
{
  
  /**
   * Minimum RSA modulus size in bits (RFC 7518 sections 3.3, 3.5, 4.2 and 4.3).
   */
  private static final int MIN_RSA_BITS = 2048;
  
  /**
   * The listing order is the preference order that getSignatureAlgorithms returns.
   */
  private static final Collection<String> SIGNATURE_ALGS = finalSet(
    "RS256", "RS384", "RS512",
    "PS256", "PS384", "PS512",
    "ES256", "ES384", "ES512",
    "HS256", "HS384", "HS512");
  
  private static final Collection<String> KEY_MANAGEMENT_ALGS = finalSet(
    "RSA-OAEP", "RSA-OAEP-256", "RSA1_5",
    "A128KW", "A192KW", "A256KW",
    "A128GCMKW", "A192GCMKW", "A256GCMKW",
    "ECDH-ES", "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW",
    "PBES2-HS256+A128KW", "PBES2-HS384+A192KW", "PBES2-HS512+A256KW");
  
  private static final Collection<String> CONTENT_ENCRYPTION_ALGS = finalSet(
    "A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512",
    "A128GCM", "A192GCM", "A256GCM");
  
  /**
   * Key lengths in bytes: the minimum for the HMAC algorithms, the exact length for AES key
   * wrapping and the exact CEK length for the content encryption algorithms.
   */
  private static final Map<String,Integer> SECRET_KEY_BYTES = new HashMap<>();
  
  /**
   * Standard curve name (JCA) per JWS EC signature algorithm.
   */
  private static final Map<String,String> EC_SIGNATURE_CURVES = new HashMap<>();
  
  /**
   * The curves usable for ECDH-ES, by JCA standard name.
   */
  private static final String[] ECDH_CURVES = { "secp256r1", "secp384r1", "secp521r1" };
  
  /**
   * Lazily resolved parameters of the standard curves, by JCA standard name.
   */
  private static final Map<String,ECParameterSpec> CURVE_SPECS = new HashMap<>();
  
  /**
   * The maps are filled only here and read afterwards, so class initialization makes them visible
   * to every thread without locking.
   */
  static
  {
    SECRET_KEY_BYTES.put("HS256", 32);
    SECRET_KEY_BYTES.put("HS384", 48);
    SECRET_KEY_BYTES.put("HS512", 64);
    SECRET_KEY_BYTES.put("A128KW", 16);
    SECRET_KEY_BYTES.put("A192KW", 24);
    SECRET_KEY_BYTES.put("A256KW", 32);
    SECRET_KEY_BYTES.put("A128GCMKW", 16);
    SECRET_KEY_BYTES.put("A192GCMKW", 24);
    SECRET_KEY_BYTES.put("A256GCMKW", 32);
    // A CBC-HMAC CEK joins the MAC key and the AES key, e.g. A128CBC-HS256 needs 16 + 16 = 32
    // bytes.
    SECRET_KEY_BYTES.put("A128CBC-HS256", 32);
    SECRET_KEY_BYTES.put("A192CBC-HS384", 48);
    SECRET_KEY_BYTES.put("A256CBC-HS512", 64);
    SECRET_KEY_BYTES.put("A128GCM", 16);
    SECRET_KEY_BYTES.put("A192GCM", 24);
    SECRET_KEY_BYTES.put("A256GCM", 32);
    
    EC_SIGNATURE_CURVES.put("ES256", "secp256r1");
    EC_SIGNATURE_CURVES.put("ES384", "secp384r1");
    EC_SIGNATURE_CURVES.put("ES512", "secp521r1");
  }
  
  
  private JWA()
  {
  }
  
  
  private static Collection<String> finalSet(final String... algs)
  {
    // LinkedHashSet keeps the listed order and drops duplicates; the unmodifiable view keeps
    // callers from changing the sets.
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(algs)));
  }
  
  
  /**
   * Returns the JWS algorithms (RFC 7518 section 3.1, without "none") in order of preference.
   *
   * @return  An unmodifiable collection: RS*, PS*, ES* and HS*.
   */
  public static Collection<? extends String> getSignatureAlgorithms()
  {
    return SIGNATURE_ALGS;
  }
  
  
  /**
   * Returns the JWE key management algorithms (RFC 7518 section 4.1) except "dir".
   *
   * @return  An unmodifiable collection of the 16 algorithms.
   */
  public static Collection<? extends String> getKeyManagementAlgorithms()
  {
    return KEY_MANAGEMENT_ALGS;
  }
  
  
  /**
   * Returns the JWE content encryption algorithms (RFC 7518 section 5.1).
   *
   * @return  An unmodifiable collection of the 6 "enc" values.
   */
  public static Collection<? extends String> getContentEncryptionAlgorithms()
  {
    return CONTENT_ENCRYPTION_ALGS;
  }
  
  
  /**
   * Tells whether the name is a supported JWS algorithm (including the HMAC ones).
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for a JWS algorithm; {@code false} for {@code null}, "none" and others.
   */
  public static boolean isSignatureAlgorithm(final String alg)
  {
    return (alg != null) && SIGNATURE_ALGS.contains(alg);
  }
  
  
  /**
   * Tells whether the name is an HMAC JWS algorithm.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for HS256, HS384 and HS512.
   */
  public static boolean isMacAlgorithm(final String alg)
  {
    return "HS256".equals(alg) || "HS384".equals(alg) || "HS512".equals(alg);
  }
  
  
  /**
   * Tells whether the name is a supported JWE key management algorithm ("dir" is not).
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for a member of {@link #getKeyManagementAlgorithms()}.
   */
  public static boolean isKeyManagementAlgorithm(final String alg)
  {
    return (alg != null) && KEY_MANAGEMENT_ALGS.contains(alg);
  }
  
  
  /**
   * Tells whether the name is a key wrapping or key encryption algorithm: RSA1_5, RSA-OAEP*,
   * A*KW, A*GCMKW and PBES2-*. The ECDH-ES+A*KW algorithms count as key agreement only.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for a key wrapping algorithm.
   */
  public static boolean isKeyWrappingAlgorithm(final String alg)
  {
    return isKeyManagementAlgorithm(alg) && !isKeyAgreementAlgorithm(alg);
  }
  
  
  /**
   * Tells whether the name is a key agreement algorithm: ECDH-ES and ECDH-ES+A*KW.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for an ECDH-ES algorithm.
   */
  public static boolean isKeyAgreementAlgorithm(final String alg)
  {
    // The membership check comes first; it excludes null before startsWith and rejects names like
    // "ECDH-ES+foo".
    return isKeyManagementAlgorithm(alg) && alg.startsWith("ECDH-ES");
  }
  
  
  /**
   * Tells whether the name is a supported content encryption ("enc") algorithm.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for a member of {@link #getContentEncryptionAlgorithms()}.
   */
  public static boolean isContentEncryptionAlgorithm(final String alg)
  {
    return (alg != null) && CONTENT_ENCRYPTION_ALGS.contains(alg);
  }
  
  
  /**
   * Tells whether the algorithm uses an asymmetric (RSA or EC) key.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for RS*, PS*, ES*, RSA1_5, RSA-OAEP* and ECDH-ES*; {@code false} for
   *          HS*, A*KW, A*GCMKW, PBES2-*, "dir", the "enc" values and unknown names.
   */
  public static boolean isAsymmetricKeyAlgorithm(final String alg)
  {
    return isRSAAlgorithm(alg) || isECAlgorithm(alg);
  }
  
  
  /**
   * Tells whether the algorithm uses an RSA key.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for RS*, PS*, RSA1_5 and RSA-OAEP*.
   */
  public static boolean isRSAAlgorithm(final String alg)
  {
    // Signature names are tested first, because RS* and PS* share no prefix with the RSA key
    // management names.
    if (isSignatureAlgorithm(alg))
      return alg.startsWith("RS") || alg.startsWith("PS");
    // The "RSA" prefix covers RSA1_5 and both RSA-OAEP variants, and only after membership is
    // confirmed.
    return isKeyManagementAlgorithm(alg) && alg.startsWith("RSA");
  }
  
  
  /**
   * Tells whether the algorithm uses an elliptic curve key.
   *
   * @param alg  The algorithm name; may be {@code null}.
   *
   * @return  {@code true} for ES* and ECDH-ES*.
   */
  public static boolean isECAlgorithm(final String alg)
  {
    return (isSignatureAlgorithm(alg) && alg.startsWith("ES")) || isKeyAgreementAlgorithm(alg);
  }
  
  
  /**
   * Tells whether a JCA key can be used with the algorithm: an RSA key of at least 2048 bits for
   * RS*, PS*, RSA1_5 and RSA-OAEP*; an EC key on P-256, P-384 or P-521 as ES256, ES384, ES512
   * require and on any of them for ECDH-ES*; a secret key of at least the hash size for HS*, of
   * exactly the AES key size for A*KW and A*GCMKW, of exactly the CEK size for an "enc" value,
   * and any non-empty secret key for PBES2-*. Public, private and secret keys are accepted alike.
   *
   * @param alg  The algorithm name; may be {@code null}.
   * @param key  The key; may be {@code null}.
   *
   * @return  {@code true} if the key fits the algorithm.
   */
  public static boolean isKeyFor(final String alg, final Key key)
  {
    if ((alg == null) || (key == null))
      return false;
    
    // The asymmetric branches return before the secret-key tests, so an RSA or EC algorithm never
    // accepts a SecretKey.
    if (isRSAAlgorithm(alg))
      return isRSAKey(key);
    
    if (isECAlgorithm(alg))
    {
      if (!(key instanceof ECKey))
        return false;
      final ECParameterSpec params = ((ECKey) key).getParams();
      if (isSignatureAlgorithm(alg))
        return isCurve(params, EC_SIGNATURE_CURVES.get(alg));
      for (final String curve : ECDH_CURVES)
      {
        if (isCurve(params, curve))
          return true;
      }
      return false;
    }
    
    if (!(key instanceof SecretKey))
      return false;
    final int length = getSecretLength((SecretKey) key);
    // Keys whose bytes are not available, where getEncoded returns null, report length 0 and are
    // refused here.
    if (length <= 0)
      return false;
    
    if (isMacAlgorithm(alg))
      return length >= SECRET_KEY_BYTES.get(alg);
    // PBES2 uses the key as a password, so any non-empty length is accepted.
    if (alg.startsWith("PBES2-") && isKeyManagementAlgorithm(alg))
      return true;
    
    final Integer required = SECRET_KEY_BYTES.get(alg);
    // Other names need an exact length; names without an entry, such as "dir", get null and are
    // refused.
    return (required != null) && (length == required);
  }
  
  
  private static boolean isRSAKey(final Key key)
  {
    // bitLength counts from the top set bit, so a 2048-bit modulus gives exactly 2048 and a
    // 2047-bit one is refused.
    return (key instanceof RSAKey) && (((RSAKey) key).getModulus().bitLength() >= MIN_RSA_BITS);
  }
  
  
  private static int getSecretLength(final SecretKey key)
  {
    final byte[] encoded = key.getEncoded();
    if (encoded == null)
      return 0;
    
    final int length = encoded.length;
    // getEncoded hands out the key bytes; only the length is needed, so the copy is zeroed before
    // returning.
    Arrays.fill(encoded, (byte) 0);
    return length;
  }
  
  
  private static boolean isCurve(final ECParameterSpec params, final String curveName)
  {
    if ((params == null) || (curveName == null))
      return false;
    
    final ECParameterSpec std = getCurveSpec(curveName);
    // The parameters are compared field by field, because ECParameterSpec carries no curve name
    // and keys from different providers hold different but equal objects.
    return (std != null) &&
           std.getCurve().equals(params.getCurve()) &&
           std.getOrder().equals(params.getOrder()) &&
           std.getGenerator().equals(params.getGenerator()) &&
           (std.getCofactor() == params.getCofactor());
  }
  
  
  private static ECParameterSpec getCurveSpec(final String curveName)
  {
    // HashMap is not thread-safe, and the map is filled lazily from any thread.
    synchronized (CURVE_SPECS)
    {
      ECParameterSpec spec = CURVE_SPECS.get(curveName);
      // A cached null counts as resolved, so an unavailable curve is looked up only once.
      if ((spec == null) && !CURVE_SPECS.containsKey(curveName))
      {
        try
        {
          final AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
          params.init(new ECGenParameterSpec(curveName));
          spec = params.getParameterSpec(ECParameterSpec.class);
        }
        catch (GeneralSecurityException e)
        {
          spec = null; // curve not available in this runtime; keys on it are never accepted
        }
        CURVE_SPECS.put(curveName, spec);
      }
      return spec;
    }
  }
  
}
