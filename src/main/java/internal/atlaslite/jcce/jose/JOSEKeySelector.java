package internal.atlaslite.jcce.jose;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Supplies the keys for verifying and decrypting JOSE objects, found by the key identification
 * their header carries. Every method returns {@code null} when it has no fitting key.
 */
public interface JOSEKeySelector
{
  
  /**
   * Returns the public key for the algorithm with the key id.
   *
   * @param alg  The "alg" the key is to be used with.
   * @param kid  The key id ("kid"); may be {@code null}.
   *
   * @return  The key, or {@code null}.
   */
  PublicKey getPublicKey(String alg, String kid);
  
  
  /**
   * Returns the public key for the algorithm whose certificate has the thumbprint.
   *
   * @param alg           The "alg" the key is to be used with.
   * @param certThumbprint  The SHA-1 ("x5t") or SHA-256 ("x5t#S256") certificate thumbprint.
   *
   * @return  The key, or {@code null}.
   */
  PublicKey getPublicKey(String alg, byte[] certThumbprint);
  
  
  /**
   * Returns the public key for the algorithm that belongs to the certificate.
   *
   * @param alg   The "alg" the key is to be used with.
   * @param cert  The leaf certificate of the header's "x5c".
   *
   * @return  The key, or {@code null}.
   */
  PublicKey getPublicKey(String alg, X509Certificate cert);
  
  
  /**
   * Returns the private key for the algorithm with the key id.
   *
   * @param alg  The "alg" the key is to be used with.
   * @param kid  The key id ("kid"); may be {@code null}.
   *
   * @return  The key, or {@code null}.
   */
  PrivateKey getPrivateKey(String alg, String kid);
  
  
  /**
   * Returns the private key for the algorithm whose certificate has the thumbprint.
   *
   * @param alg           The "alg" the key is to be used with.
   * @param certThumbprint  The SHA-1 ("x5t") or SHA-256 ("x5t#S256") certificate thumbprint.
   *
   * @return  The key, or {@code null}.
   */
  PrivateKey getPrivateKey(String alg, byte[] certThumbprint);
  
  
  /**
   * Returns the private key for the algorithm that belongs to the certificate.
   *
   * @param alg   The "alg" the key is to be used with.
   * @param cert  The leaf certificate of the header's "x5c".
   *
   * @return  The key, or {@code null}.
   */
  PrivateKey getPrivateKey(String alg, X509Certificate cert);
  
  
  /**
   * Returns the secret key for the algorithm with the key id.
   *
   * @param alg  The algorithm the key is to be used with (for "dir", the "enc" value).
   * @param kid  The key id; may be {@code null}, and may be a client id.
   *
   * @return  The key, or {@code null}.
   */
  SecretKey getSymmetricKey(String alg, String kid);
  
}
