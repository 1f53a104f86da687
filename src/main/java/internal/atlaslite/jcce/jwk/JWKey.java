package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.Base64Url;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

/**
 * A JSON Web Key (RFC 7517): a JCA key (RSA, EC or secret) with its JWK members "kid", "use",
 * "key_ops", "x5c", "x5t" and "x5t#S256". JWK to JCA conversion and thumbprints use Nimbus.
 */
public class JWKey
{
  
  private final Key m_key;
  private final PublicKey m_publicKey;
  private final String m_kid;
  private final String m_use;
  private final Collection<String> m_keyOps;
  private final List<X509Certificate> m_certChain;
  private final byte[] m_x5t;
  private final byte[] m_x5tS256;
  
  /**
   * Nimbus' view of the key for thumbprints and public JSON; {@code null} if it cannot be made.
   */
  private final JWK m_jwk;
  
  
  /**
   * Wraps a JCA key without any JWK members. A secret key becomes an "oct" key; a public key an
   * "RSA" or "EC" public key; an RSA CRT private key also gets its public key.
   *
   * @param key  The key.
   *
   * @throws IllegalArgumentException  If the key is {@code null}.
   */
  public JWKey(final Key key)
  {
    if (key == null)
      throw new IllegalArgumentException("Key may not be null");
    
    // Stays null for private keys other than RSA CRT keys and for secret keys, so getPublicKey
    // returns null for them.
    PublicKey publicKey = null;
    JWK jwk = null;
    try
    {
      if (key instanceof SecretKey)
      {
        jwk = new OctetSequenceKey.Builder((SecretKey) key).build();
      }
      else if (key instanceof RSAPublicKey)
      {
        publicKey = (PublicKey) key;
        jwk = new RSAKey.Builder((RSAPublicKey) key).build();
      }
      else if (key instanceof RSAPrivateCrtKey)
      {
        final RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
        // The public key is rebuilt from the CRT key's modulus and public exponent.
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        jwk = new RSAKey.Builder((RSAPublicKey) publicKey).privateKey(crt).build();
      }
      else if (key instanceof ECPublicKey)
      {
        publicKey = (PublicKey) key;
        final Curve curve = Curve.forECParameterSpec(((ECPublicKey) key).getParams());
        // A curve Nimbus does not know leaves the key usable but without a JWK view.
        jwk = (curve == null) ? null : new ECKey.Builder(curve, (ECPublicKey) key).build();
      }
      else if (key instanceof PublicKey)
      {
        // Other public key types keep their public key but get no JWK view.
        publicKey = (PublicKey) key;
      }
    }
    catch (GeneralSecurityException | IllegalArgumentException | IllegalStateException e)
    {
      jwk = null; // the key stays usable; only its JWK view (thumbprint, public JSON) is missing
    }
    
    m_key       = key;
    m_publicKey = publicKey;
    m_kid       = null;
    m_use       = null;
    // An empty list, never null, so callers can iterate without a check.
    m_keyOps    = Collections.emptyList();
    m_certChain = null;
    m_x5t       = null;
    m_x5tS256   = null;
    m_jwk       = jwk;
  }
  
  
  /**
   * Reads a public or private JWK of type "RSA", "EC" or "oct".
   *
   * @param jwk  The JWK as a tree of JSON values.
   *
   * @throws JWValidationException  If the JWK is incomplete, inconsistent or of another type.
   */
  public JWKey(final Map<String,Object> jwk)
         throws JWValidationException
  {
    if (jwk == null)
      throw new JWValidationException("No JWK given");
    
    final JWK parsed;
    try
    {
      // Runtime exceptions are wrapped too, so any failure to read the map surfaces as a
      // JWValidationException.
      parsed = JWK.parse(jwk);
    }
    catch (ParseException | RuntimeException e)
    {
      throw new JWValidationException("Invalid JWK: " + e.getMessage(), e);
    }
    
    final Key key;
    final PublicKey publicKey;
    try
    {
      if (parsed instanceof RSAKey)
      {
        final RSAKey rsa = (RSAKey) parsed;
        publicKey = rsa.toRSAPublicKey();
        // A private JWK exposes its private key as the key; the public key is kept separately.
        key = rsa.isPrivate() ? rsa.toRSAPrivateKey() : publicKey;
      }
      else if (parsed instanceof ECKey)
      {
        final ECKey ec = (ECKey) parsed;
        publicKey = ec.toECPublicKey();
        key = ec.isPrivate() ? ec.toECPrivateKey() : publicKey;
      }
      else if (parsed instanceof OctetSequenceKey)
      {
        final String alg = (parsed.getAlgorithm() == null) ? null : parsed.getAlgorithm().getName();
        // "HS256" gives "HmacSHA256"; no "alg" or any other value, such as "A128KW", gives "AES".
        final String jcaName = (alg == null || !alg.startsWith("HS")) ? "AES" : "HmacSHA" + alg.substring(2);
        publicKey = null;
        key = new SecretKeySpec(((OctetSequenceKey) parsed).toByteArray(), jcaName);
      }
      else
      {
        // Other key types are rejected. This exception is not caught below and reaches the caller
        // unchanged.
        throw new JWValidationException("Unsupported JWK key type: " + parsed.getKeyType());
      }
    }
    catch (JOSEException | IllegalArgumentException e)
    {
      throw new JWValidationException("JWK cannot be converted to a key: " + e.getMessage(), e);
    }
    
    m_key       = key;
    m_publicKey = publicKey;
    m_kid       = parsed.getKeyID();
    m_use       = (parsed.getKeyUse() == null) ? null : parsed.getKeyUse().getValue();
    // "key_ops" is read from the raw map so that every entry can be checked to be a string.
    m_keyOps    = readKeyOps(jwk.get("key_ops"));
    // An empty "x5c" counts as absent. Otherwise the chain is copied into an unmodifiable list,
    // leaf first.
    m_certChain = (parsed.getParsedX509CertChain() == null || parsed.getParsedX509CertChain().isEmpty())
                  ? null : Collections.unmodifiableList(new ArrayList<>(parsed.getParsedX509CertChain()));
    // Each thumbprint comes from its member when present, else from the leaf certificate.
    m_x5t       = readThumbprint(jwk.get("x5t"), m_certChain, "SHA-1");
    m_x5tS256   = readThumbprint(jwk.get("x5t#S256"), m_certChain, "SHA-256");
    m_jwk       = parsed;
  }
  
  
  private static Collection<String> readKeyOps(final Object value)
          throws JWValidationException
  {
    if (value == null)
      return Collections.emptyList();
    if (!(value instanceof Collection))
      throw new JWValidationException("JWK key_ops is not an array");
    
    final List<String> ops = new ArrayList<>();
    for (final Object op : (Collection<?>) value)
    {
      if (!(op instanceof String))
        throw new JWValidationException("JWK key_ops holds a non-string value");
      ops.add((String) op);
    }
    return Collections.unmodifiableList(ops);
  }
  
  
  /**
   * A thumbprint member is decoded as given and is not compared with the chain.
   */
  private static byte[] readThumbprint(final Object value, final List<X509Certificate> chain, final String digest)
          throws JWValidationException
  {
    try
    {
      if (value instanceof String)
        return Base64Url.decode((String) value);
      if (value != null)
        throw new JWValidationException("JWK certificate thumbprint is not a string");
      if (chain == null)
        return null;
      
      // Absent thumbprints are computed from the leaf certificate, so keys published with "x5c"
      // alone can still be found by thumbprint.
      return MessageDigest.getInstance(digest).digest(chain.get(0).getEncoded());
    }
    catch (IllegalArgumentException e)
    {
      throw new JWValidationException("JWK certificate thumbprint is not base64url", e);
    }
    catch (GeneralSecurityException e)
    {
      throw new JWValidationException("JWK certificate thumbprint cannot be computed", e);
    }
  }
  
  
  /**
   * Returns the JCA key: the private key of a private JWK, the secret key of an "oct" JWK, the
   * public key of a public JWK.
   *
   * @return  The key; never {@code null}.
   */
  public Key getKey()
  {
    return m_key;
  }
  
  
  /**
   * Returns the public key.
   *
   * @return  The public key, or {@code null} for a secret key or a private key whose public
   *          part is not known.
   */
  public PublicKey getPublicKey()
  {
    return m_publicKey;
  }
  
  
  /**
   * Returns the "kid" member.
   *
   * @return  The key id, or {@code null}.
   */
  public String getKeyId()
  {
    return m_kid;
  }
  
  
  /**
   * Returns the "use" member.
   *
   * @return  "sig", "enc" or another value, or {@code null}.
   */
  public String getUse()
  {
    return m_use;
  }
  
  
  /**
   * Returns the "key_ops" member.
   *
   * @return  The key operations; empty, never {@code null}, when absent.
   */
  public Collection<String> getKeyOps()
  {
    // Either the immutable empty list or an unmodifiable list.
    return m_keyOps;
  }
  
  
  /**
   * Returns the SHA-1 certificate thumbprint: the "x5t" member, or computed from the "x5c" leaf.
   *
   * @return  The thumbprint bytes, or {@code null}.
   */
  public byte[] getCertificateThumbprint()
  {
    // Cloned so callers cannot change the stored bytes.
    return (m_x5t == null) ? null : m_x5t.clone();
  }
  
  
  /**
   * Returns the SHA-256 certificate thumbprint: the "x5t#S256" member, or computed from the
   * "x5c" leaf.
   *
   * @return  The thumbprint bytes, or {@code null}.
   */
  public byte[] getCertificateThumbprint_S256()
  {
    return (m_x5tS256 == null) ? null : m_x5tS256.clone();
  }
  
  
  /**
   * Returns the "x5c" member as certificates.
   *
   * @return  The certificate chain, leaf first, or {@code null} when absent.
   */
  public List<X509Certificate> getCertChain()
  {
    return m_certChain;
  }
  
  
  /**
   * Returns the JWK's public members: the public key parameters and "kty", "kid", "use",
   * "key_ops", "alg", "x5c", "x5t" and "x5t#S256" where present.
   *
   * @return  A new map of tree values, or {@code null} for a secret key or a key with no JWK form.
   */
  public Map<String,Object> toPublicJson()
  {
    // Secret keys have a JWK view but no public part, so they give null.
    if (m_publicKey == null || m_jwk == null)
      return null;
    // toPublicJWK drops the private members before the JSON is made.
    return m_jwk.toPublicJWK().toJSONObject();
  }
  
  
  /**
   * Returns the JWK thumbprint (RFC 7638) computed with SHA-256.
   *
   * @return  The base64url thumbprint, or {@code null} if the key has no JWK form.
   */
  public String getThumbprint()
  {
    if (m_jwk == null)
      return null;
    try
    {
      // The thumbprint is returned as base64url text.
      return m_jwk.computeThumbprint().toString();
    }
    catch (JOSEException e)
    {
      // A failed computation gives null, as for a key without a JWK form.
      return null;
    }
  }
  
}
