package internal.atlaslite.jcce.jws;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.List;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64URL;

/**
 * Creates, signs and verifies JWS objects in compact serialization (RFC 7515 section 7.1).
 * Header reading, algorithm checks and key selection are done here; the signature itself is
 * computed and checked by Nimbus.
 */
public class GenericJWSFactory
{
  
  /**
   * Parses the encoded protected header of a JWS.
   */
  public interface HeaderFactory
  {
    
    /**
     * Parses a JWS header from its base64url-encoded JSON.
     *
     * @param encodedHeader  The first part of a compact serialization.
     *
     * @return  The header.
     *
     * @throws JSONParseException  If the text is not base64url or not a JSON object.
     */
    JWSHeader newInstance(String encodedHeader)
              throws JSONParseException;
    
  }
  
  
  private static final GenericJWSFactory INSTANCE = new GenericJWSFactory();
  
  private static final String NONE = "none";
  
  private final HeaderFactory m_headerFactory = JWSHeader::new;
  
  
  /**
   * Creates a factory; use {@link #getInstance()} for the shared one.
   */
  protected GenericJWSFactory()
  {
  }
  
  
  /**
   * Returns the shared factory.
   *
   * @return  The factory; never {@code null}.
   */
  public static GenericJWSFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Tells whether the token looks like a JWS compact serialization: exactly three dot-separated
   * parts with a non-empty header. A five-part JWE is not one.
   *
   * @param token  The token; may be {@code null}.
   *
   * @return  {@code true} if the token has the JWS shape.
   */
  public boolean isLikelyCompactSerialization(final String token)
  {
    if (token == null)
      return false;
    
    final int first = token.indexOf('.');
    if (first <= 0)
      return false;
    final int second = token.indexOf('.', first + 1);
    return (second > 0) && (token.indexOf('.', second + 1) < 0);
  }
  
  
  /**
   * Returns the parser of encoded JWS headers.
   *
   * @return  The header factory.
   */
  public HeaderFactory getHeaderFactory()
  {
    return m_headerFactory;
  }
  
  
  /**
   * Parses the header of a compact serialization without verifying anything.
   *
   * @param compact  The compact JWS (the text before the first dot is read).
   *
   * @return  The header.
   *
   * @throws JSONParseException  If the header is not base64url or not a JSON object.
   */
  public JWSHeader parseHeader(final String compact)
         throws JSONParseException
  {
    if (compact == null)
      throw new JSONParseException("No JWS given");
    
    final int dot = compact.indexOf('.');
    return m_headerFactory.newInstance((dot < 0) ? compact : compact.substring(0, dot));
  }
  
  
  /**
   * Signs the payload and returns the compact serialization. The algorithm is the header's
   * "alg": "none" gives an unsecured JWS ("header.payload."), HS* need a secret key, RS*, PS*
   * and ES* a private key.
   *
   * @param header   The protected header; its "alg" must be set.
   * @param payload  The payload bytes; {@code null} counts as empty.
   * @param key      The signing key; ignored for "none".
   *
   * @return  The compact JWS.
   *
   * @throws JWAInvalidKeyException  If the key does not fit the algorithm.
   * @throws JWValidationException   If the algorithm is missing or unsupported, or signing fails.
   */
  public String sign(final JWSHeader header, final byte[] payload, final Key key)
         throws JWValidationException
  {
    if (header == null)
      throw new JWValidationException("No JWS header given");
    
    final String alg = header.getAlgorithm();
    if (alg == null)
      throw new JWValidationException("JWS header has no algorithm");
    
    final String encodedHeader = header.getEncoded();
    final String signingInput = encodedHeader + '.' + Base64Url.encode((payload == null) ? new byte[0] : payload);
    if (NONE.equals(alg))
      return signingInput + '.';
    
    if (!JWA.isSignatureAlgorithm(alg))
      throw new JWValidationException("Unsupported JWS algorithm: " + alg);
    
    try
    {
      final JWSSigner signer = newSigner(alg, key);
      final Base64URL signature = signer.sign(com.nimbusds.jose.JWSHeader.parse(new Base64URL(encodedHeader)),
                                              signingInput.getBytes(StandardCharsets.US_ASCII));
      return signingInput + '.' + signature.toString();
    }
    catch (ParseException e)
    {
      throw new JWValidationException("JWS header cannot be used for signing: " + e.getMessage(), e);
    }
    catch (JOSEException e)
    {
      throw new JWValidationException("JWS signing with " + alg + " failed: " + e.getMessage(), e);
    }
  }
  
  
  /**
   * Verifies a compact JWS and returns its payload. The header's "alg" must be present, not
   * "none", supported and accepted by the validator. The key comes from the selector: for HS* its
   * secret key for the "kid"; otherwise its public key for the "kid", else for the "x5t#S256",
   * the "x5t" or the first "x5c" certificate, in that order until one gives a key.
   *
   * @param compact       The compact JWS.
   * @param algValidator  Decides whether "alg" is acceptable; {@code null} accepts any supported
   *                      algorithm.
   * @param keySelector   Supplies the verification key.
   *
   * @return  The payload bytes.
   *
   * @throws JWSignatureValidationException  If no fitting key is found or the signature is wrong.
   * @throws JWValidationException           If the JWS is malformed or its algorithm refused.
   * @throws JSONParseException              If the header is not a JSON object.
   */
  public byte[] verify(final String compact, final JOSEAlgValidator algValidator, final JOSEKeySelector keySelector)
         throws JWValidationException, JSONParseException
  {
    if (!isLikelyCompactSerialization(compact))
      throw new JWValidationException("Not a JWS compact serialization");
    
    final String[] parts = compact.split("\\.", -1);
    final JWSHeader header = m_headerFactory.newInstance(parts[0]);
    final String alg = header.getAlgorithm();
    if (alg == null || NONE.equals(alg))
      throw new JWValidationException("Unsigned JWS refused (alg " + alg + ")");
    if (algValidator != null && !algValidator.validateAlgorithm(alg))
      throw new JWValidationException("JWS algorithm refused: " + alg);
    if (!JWA.isSignatureAlgorithm(alg))
      throw new JWValidationException("Unsupported JWS algorithm: " + alg);
    
    final Key key = (keySelector == null) ? null : selectKey(header, alg, keySelector);
    if (key == null)
      throw new JWSignatureValidationException("No key found to verify the " + alg + " signature");
    if (!JWA.isKeyFor(alg, key))
      throw new JWSignatureValidationException("The key found does not fit " + alg);
    
    final JWSObject jws;
    try
    {
      jws = JWSObject.parse(compact);
    }
    catch (ParseException e)
    {
      throw new JWValidationException("Malformed JWS: " + e.getMessage(), e);
    }
    
    try
    {
      if (!jws.verify(newVerifier(alg, key)))
        throw new JWSignatureValidationException("Invalid " + alg + " signature");
    }
    catch (JOSEException e)
    {
      throw new JWSignatureValidationException("The " + alg + " signature cannot be verified: " + e.getMessage(), e);
    }
    
    try
    {
      return Base64Url.decode(parts[1]);
    }
    catch (IllegalArgumentException e)
    {
      throw new JWValidationException("JWS payload is not base64url encoded", e);
    }
  }
  
  
  private static Key selectKey(final JWSHeader header, final String alg, final JOSEKeySelector keySelector)
  {
    final String kid = header.getKeyId();
    if (JWA.isMacAlgorithm(alg))
      return keySelector.getSymmetricKey(alg, kid);
    
    Key key = null;
    boolean identified = false;
    if (kid != null && !kid.isEmpty())
    {
      identified = true;
      key = keySelector.getPublicKey(alg, kid);
    }
    
    final byte[] x5tS256 = header.getX509SHA256Thumbprint();
    if (key == null && x5tS256 != null)
    {
      identified = true;
      key = keySelector.getPublicKey(alg, x5tS256);
    }
    
    final byte[] x5t = header.getX509SHA1Thumbprint();
    if (key == null && x5t != null)
    {
      identified = true;
      key = keySelector.getPublicKey(alg, x5t);
    }
    
    final List<X509Certificate> x5c = header.getX509CertChain();
    if (key == null && x5c != null)
    {
      identified = true;
      key = keySelector.getPublicKey(alg, x5c.get(0));
    }
    
    // A header without any key identification leaves the choice to the selector.
    if (!identified)
      key = keySelector.getPublicKey(alg, (String) null);
    return key;
  }
  
  
  private static JWSSigner newSigner(final String alg, final Key key)
          throws JWAInvalidKeyException, JOSEException
  {
    if (!JWA.isKeyFor(alg, key))
      throw new JWAInvalidKeyException("The key does not fit " + alg);
    
    if (JWA.isMacAlgorithm(alg))
      return new MACSigner((SecretKey) key);
    if (!(key instanceof PrivateKey))
      throw new JWAInvalidKeyException("Signing with " + alg + " needs a private key");
    if (JWA.isECAlgorithm(alg))
      return new ECDSASigner((ECPrivateKey) key);
    return new RSASSASigner((PrivateKey) key);
  }
  
  
  private static JWSVerifier newVerifier(final String alg, final Key key)
          throws JWSignatureValidationException, JOSEException
  {
    if (JWA.isMacAlgorithm(alg))
      return new MACVerifier((SecretKey) key);
    if (JWA.isECAlgorithm(alg) && (key instanceof ECPublicKey))
      return new ECDSAVerifier((ECPublicKey) key);
    if (JWA.isRSAAlgorithm(alg) && (key instanceof RSAPublicKey))
      return new RSASSAVerifier((RSAPublicKey) key);
    throw new JWSignatureValidationException("Verifying " + alg + " needs a public key");
  }
  
}
