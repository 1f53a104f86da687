/*
 * Holds one key and answers every lookup with it, but only when it is of the requested kind
 * (public, private or secret); otherwise the lookup returns null. The alg, kid, thumbprint and
 * certificate arguments are ignored, so the same key serves every algorithm. The static pair
 * helper makes the RSA and EC key pairs that the other tests pass in.
 */
package internal.atlaslite.jcce.jose;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import javax.crypto.SecretKey;

/**
 * Test helper: a key selector that gives its one key for every lookup of that key's kind, and
 * fresh key pairs.
 */
public final class FixedKeySelector
         implements JOSEKeySelector
{
  private final Key m_key;


  public FixedKeySelector(final Key key)
  {
    m_key = key;
  }


  /**
   * Returns a new RSA (curve null) or EC key pair.
   */
  public static KeyPair pair(final String curve)
  {
    try
    {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(curve == null ? "RSA" : "EC");
      // RSA uses a 2048-bit modulus with public exponent F4 (65537); EC uses the named curve, e.g.
      // secp256r1.
      generator.initialize(curve == null ? new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)
                                         : new ECGenParameterSpec(curve));
      return generator.generateKeyPair();
    }
    catch (GeneralSecurityException e)
    {
      // Wraps generation failures, such as an unknown curve name, in an unchecked exception, so
      // static field initializers can call pair.
      throw new IllegalStateException(e);
    }
  }


  /**
   * Tests the held key against the requested interface, so an RSA private key asked for as a
   * PublicKey gives null instead of a ClassCastException.
   */
  private <K> K get(final Class<K> kind)
  {
    return kind.isInstance(m_key) ? kind.cast(m_key) : null;
  }


  public PublicKey getPublicKey(final String alg, final String kid)
  {
    return get(PublicKey.class);
  }


  public PublicKey getPublicKey(final String alg, final byte[] certThumbprint)
  {
    return get(PublicKey.class);
  }


  public PublicKey getPublicKey(final String alg, final X509Certificate cert)
  {
    return get(PublicKey.class);
  }


  public PrivateKey getPrivateKey(final String alg, final String kid)
  {
    return get(PrivateKey.class);
  }


  public PrivateKey getPrivateKey(final String alg, final byte[] certThumbprint)
  {
    return get(PrivateKey.class);
  }


  public PrivateKey getPrivateKey(final String alg, final X509Certificate cert)
  {
    return get(PrivateKey.class);
  }


  public SecretKey getSymmetricKey(final String alg, final String kid)
  {
    return get(SecretKey.class);
  }
}
