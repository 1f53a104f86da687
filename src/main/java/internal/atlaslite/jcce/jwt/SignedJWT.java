package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.GenericJWSFactory;
import internal.atlaslite.jcce.jws.JWSHeader;

import java.nio.charset.StandardCharsets;
import java.security.Key;

/**
 * A JWT in a JWS (RFC 7515): signed on serialization with the algorithm in its header and the
 * key given by {@link #setSigningParameters(String, Key)}, or unsigned when the algorithm is
 * "none".
 *
 * @param <C> the claim set type
 */
public class SignedJWT<C extends JWTClaims>
         extends JWT<C,JWSHeader>
{
  
  private Key m_signingKey;
  
  /**
   * The serialization the token was read from; dropped when new signing parameters are set.
   */
  private String m_serialization;
  
  
  /**
   * Creates a new, not yet signed token.
   *
   * @param header the JWS header
   * @param claims the claim set
   */
  public SignedJWT(final JWSHeader header, final C claims)
  {
    // A null serialization marks the token as not yet signed.
    this(header, claims, null);
  }
  
  
  /**
   * Creates a token read from a compact serialization. The caller has parsed (and validated)
   * the serialization into the header and claims.
   *
   * @param header the JWS header
   * @param claims the claim set
   * @param serialization the compact serialization the token was read from, or null
   */
  public SignedJWT(final JWSHeader header, final C claims, final String serialization)
  {
    super(header, claims);
    m_serialization = serialization;
  }
  
  
  /**
   * Sets the signature algorithm (written to the header's "alg") and the signing key.
   *
   * @param alg the JWS algorithm, e.g. "RS256" or "HS256"
   * @param key the private key, or the secret key for an HMAC algorithm
   */
  public void setSigningParameters(final String alg, final Key key)
  {
    getHeader().setAlgorithm(alg);
    m_signingKey = key;
    // Dropping the stored serialization makes the next getCompactSerialization sign with the new
    // parameters instead of returning the old text.
    m_serialization = null;
  }
  
  
  /**
   * Returns the compact serialization: the original one for a token read from it and not given
   * new signing parameters since; otherwise the header and claims signed now ("header.payload."
   * for the algorithm "none").
   */
  @Override
  public String getCompactSerialization()
           throws JWValidationException
  {
    // The stored text is returned even if the header or claims changed since reading. Only
    // setSigningParameters causes a new signature.
    if (null != m_serialization)
    {
      return m_serialization;
    }
    final String alg = getHeader().getAlgorithm();
    if ((null == alg) || alg.isEmpty())
    {
      throw new JWValidationException("No signature algorithm is set");
    }
    // "none" is the only algorithm that may go without a key; in that case the null key is passed
    // on to sign.
    if (!"none".equals(alg) && (null == m_signingKey))
    {
      throw new JWValidationException("No signing key is set for algorithm " + alg);
    }
    // The signed payload is the claims' JSON text encoded as UTF-8.
    return GenericJWSFactory.getInstance().sign(
      getHeader(),
      getClaims().toJson().getBytes(StandardCharsets.UTF_8),
      m_signingKey);
  }
  
}
