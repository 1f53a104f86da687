package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.PasswordBasedDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;

/**
 * Creates and decrypts JWE objects in compact serialization (RFC 7516 section 7.1). Header
 * reading, algorithm checks and key selection are done here; the decryption itself by Nimbus.
 */
public class GenericJWEFactory
{
  
  /**
   * Parses the encoded protected header of a JWE.
   */
  public interface HeaderFactory
  {
    
    /**
     * Parses a JWE header from its base64url-encoded JSON.
     *
     * @param encodedHeader  The first part of a compact serialization.
     *
     * @return  The header.
     *
     * @throws JSONParseException  If the text is not base64url or not a JSON object.
     */
    JWEHeader newInstance(String encodedHeader)
              throws JSONParseException;
    
  }
  
  
  /**
   * The factory holds no per-call state, so one instance is shared.
   */
  private static final GenericJWEFactory INSTANCE = new GenericJWEFactory();
  
  private static final String DIR = "dir";
  
  /**
   * Headers are parsed through the protected JWEHeader(String) constructor, which is reachable
   * because the classes share a package.
   */
  private final HeaderFactory m_headerFactory = JWEHeader::new;
  
  
  /**
   * Creates a factory; use {@link #getInstance()} for the shared one.
   */
  protected GenericJWEFactory()
  {
  }
  
  
  /**
   * Returns the shared factory.
   *
   * @return  The factory; never {@code null}.
   */
  public static GenericJWEFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Tells whether the token looks like a JWE compact serialization: exactly five dot-separated
   * parts with a non-empty header.
   *
   * @param token  The token; may be {@code null}.
   *
   * @return  {@code true} if the token has the JWE shape.
   */
  public boolean isLikelyCompactSerialization(final String token)
  {
    // A leading dot means an empty header part.
    if (token == null || token.isEmpty() || token.charAt(0) == '.')
      return false;
    
    int dots = 0;
    for (int i = 0; i < token.length(); i++)
    {
      if (token.charAt(i) == '.')
        dots++;
    }
    // Four dots give five parts; inner parts may be empty, e.g. "h..iv.ct.tag" for "dir".
    return dots == 4;
  }
  
  
  /**
   * Returns the parser of encoded JWE headers.
   *
   * @return  The header factory.
   */
  public HeaderFactory getHeaderFactory()
  {
    return m_headerFactory;
  }
  
  
  /**
   * Creates an empty JWE to be encrypted.
   *
   * @return  A new JWE with an empty header.
   */
  public GenericJWE newInstance()
  {
    return new GenericJWE();
  }
  
  
  /**
   * Parses the header of a compact serialization without decrypting anything.
   *
   * @param compact  The compact JWE (the text before the first dot is read).
   *
   * @return  The header.
   *
   * @throws JSONParseException  If the header is not base64url or not a JSON object.
   */
  public JWEHeader parseHeader(final String compact)
         throws JSONParseException
  {
    if (compact == null)
      throw new JSONParseException("No JWE given");
    
    final int dot = compact.indexOf('.');
    // Without a dot the whole text is taken as the header.
    return m_headerFactory.newInstance((dot < 0) ? compact : compact.substring(0, dot));
  }
  
  
  /**
   * Decrypts a compact JWE and returns its plaintext. The header's "alg" must be "dir" or a
   * supported key management algorithm accepted by the validator, its "enc" a supported content
   * encryption algorithm. The key comes from the selector: for "dir" its secret key for "enc" and
   * the "kid"; for A*KW, A*GCMKW and PBES2-* its secret key for "alg" and the "kid"; for RSA and
   * ECDH-ES its private key for the "kid", else for the "x5t#S256", the "x5t" or the first "x5c"
   * certificate, in that order until one gives a key.
   *
   * @param compact       The compact JWE.
   * @param algValidator  Decides whether "alg" is acceptable; {@code null} accepts any supported
   *                      algorithm.
   * @param keySelector   Supplies the decryption key.
   *
   * @return  The plaintext bytes.
   *
   * @throws JWEKeyManagementException  If no fitting key is found or decryption fails.
   * @throws JWValidationException      If the JWE is malformed or its algorithms refused.
   * @throws JSONParseException         If the header is not a JSON object.
   */
  public byte[] decrypt(final String compact, final JOSEAlgValidator algValidator, final JOSEKeySelector keySelector)
         throws JWValidationException, JSONParseException
  {
    if (!isLikelyCompactSerialization(compact))
      throw new JWValidationException("Not a JWE compact serialization");
    
    final JWEHeader header = parseHeader(compact);
    final String alg = header.getAlgorithm();
    final String enc = header.getEncryptionAlgorithm();
    if (alg == null)
      throw new JWValidationException("JWE header has no algorithm");
    // The validator runs before the support check, so it sees any "alg" string, including
    // unsupported ones.
    if (algValidator != null && !algValidator.validateAlgorithm(alg))
      throw new JWValidationException("JWE algorithm refused: " + alg);
    if (!DIR.equals(alg) && !JWA.isKeyManagementAlgorithm(alg))
      throw new JWValidationException("Unsupported JWE algorithm: " + alg);
    if (!JWA.isContentEncryptionAlgorithm(enc))
      throw new JWValidationException("Unsupported JWE content encryption algorithm: " + enc);
    
    // Without a selector no key can be found, which is reported like a failed lookup.
    final Key key = (keySelector == null) ? null : selectKey(header, alg, enc, keySelector);
    if (key == null)
      throw new JWEKeyManagementException("No key found to decrypt the " + alg + " JWE");
    // For "dir" the key is the CEK itself, so it must fit "enc"; otherwise it must fit "alg".
    if (!JWA.isKeyFor(DIR.equals(alg) ? enc : alg, key))
      throw new JWEKeyManagementException("The key found does not fit " + (DIR.equals(alg) ? enc : alg));
    
    final JWEObject jwe;
    try
    {
      // Nimbus parses the whole token again; the project header served only for the checks and key
      // selection above.
      jwe = JWEObject.parse(compact);
    }
    catch (ParseException e)
    {
      throw new JWValidationException("Malformed JWE: " + e.getMessage(), e);
    }
    
    try
    {
      jwe.decrypt(newDecrypter(alg, key));
    }
    catch (JOSEException e)
    {
      // Wrong keys and failed tag checks both end here as key management failures.
      throw new JWEKeyManagementException("The " + alg + " JWE cannot be decrypted: " + e.getMessage(), e);
    }
    return jwe.getPayload().toBytes();
  }
  
  
  private static Key selectKey(final JWEHeader header, final String alg, final String enc, final JOSEKeySelector keySelector)
  {
    final String kid = header.getKeyId();
    // The "kid" may be null; the selector decides what a null id means.
    if (DIR.equals(alg))
      return keySelector.getSymmetricKey(enc, kid);
    if (!JWA.isAsymmetricKeyAlgorithm(alg))
      return keySelector.getSymmetricKey(alg, kid);
    
    Key key = null;
    boolean identified = false;
    // An empty "kid" counts as absent.
    if (kid != null && !kid.isEmpty())
    {
      identified = true;
      key = keySelector.getPrivateKey(alg, kid);
    }
    
    final byte[] x5tS256 = header.getX509SHA256Thumbprint();
    // Each identifier is tried only while no key has been found, in the order "kid", "x5t#S256",
    // "x5t", "x5c".
    if (key == null && x5tS256 != null)
    {
      identified = true;
      key = keySelector.getPrivateKey(alg, x5tS256);
    }
    
    final byte[] x5t = header.getX509SHA1Thumbprint();
    if (key == null && x5t != null)
    {
      identified = true;
      key = keySelector.getPrivateKey(alg, x5t);
    }
    
    final List<X509Certificate> x5c = header.getX509CertChain();
    if (key == null && x5c != null)
    {
      identified = true;
      // Only the leaf certificate, the first in "x5c", is used to look up the key.
      key = keySelector.getPrivateKey(alg, x5c.get(0));
    }
    
    // A header without any key identification leaves the choice to the selector.
    if (!identified)
      key = keySelector.getPrivateKey(alg, (String) null);
    // When the header names a key but no lookup finds one, null is returned instead of falling
    // back to the selector's default.
    return key;
  }
  
  
  private static JWEDecrypter newDecrypter(final String alg, final Key key)
          throws JWEKeyManagementException, JOSEException
  {
    if (DIR.equals(alg))
      return new DirectDecrypter(aesKey((SecretKey) key));
    if (JWA.isRSAAlgorithm(alg))
    {
      if (!(key instanceof PrivateKey))
        throw new JWEKeyManagementException("Decrypting " + alg + " needs a private key");
      return new RSADecrypter((PrivateKey) key);
    }
    if (JWA.isKeyAgreementAlgorithm(alg))
    {
      if (!(key instanceof ECPrivateKey))
        throw new JWEKeyManagementException("Decrypting " + alg + " needs an EC private key");
      return new ECDHDecrypter((ECPrivateKey) key);
    }
    if (alg.startsWith("PBES2-"))
      return new PasswordBasedDecrypter(key.getEncoded());
    // The remaining algorithms, A*KW and A*GCMKW, both go to the AES decrypter.
    return new AESDecrypter(aesKey((SecretKey) key));
  }
  
  
  /**
   * Returns the key's bytes as an AES key, whatever algorithm name the key was made with.
   */
  private static SecretKey aesKey(final SecretKey key)
  {
    return "AES".equals(key.getAlgorithm()) ? key : new SecretKeySpec(key.getEncoded(), "AES");
  }
  
}
