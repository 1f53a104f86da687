package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.GenericJWSFactory;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Reads and validates signed JWTs: a JWE is first decrypted, then the JWS signature is verified,
 * the claims are parsed and "exp", "nbf" and "iat" are checked against the clock skew. A token
 * bound to a DPoP key ("cnf" with "jkt") is checked against the DPoP proof of the request that
 * presented it (RFC 9449 section 7) when request data is given.
 *
 * @param <J> the token type
 * @param <C> the claim set type
 */
public abstract class SignedJWTFactory<J extends SignedJWT<C>, C extends JWTClaims>
{
  
  /**
   * How long after its "iat" a DPoP proof is accepted, in milliseconds (before the clock skew).
   */
  private static final long DPOP_PROOF_LIFETIME = 5L * 60L * 1000L;
  
  private final AbstractJWTClaimsFactory<C> m_claimsFactory;
  
  /**
   * volatile, so a skew set on one thread is seen by validations on other threads without locking.
   */
  private volatile long m_maxClockSkew;
  
  
  /**
   * Creates the factory.
   *
   * @param claimsFactory the factory of the tokens' claim sets
   */
  protected SignedJWTFactory(final AbstractJWTClaimsFactory<C> claimsFactory)
  {
    m_claimsFactory = claimsFactory;
  }
  
  
  /**
   * Sets the clock skew allowed when checking the time claims.
   *
   * @param millis the skew in milliseconds; a negative value counts as 0
   */
  public void setMaxClockSkew(final long millis)
  {
    // A negative skew is clamped to 0, so the skew can only widen the time windows, never narrow
    // them.
    m_maxClockSkew = Math.max(0L, millis);
  }
  
  
  /**
   * Returns the clock skew allowed when checking the time claims.
   *
   * @return the skew in milliseconds (0 until set)
   */
  public long getMaxClockSkew()
  {
    return m_maxClockSkew;
  }
  
  
  /**
   * Tells whether a token looks like the compact serialization of a JWS (3 parts) or a JWE
   * (5 parts). Nothing is decoded.
   *
   * @param token the token
   * @return true if it may be a JWT
   */
  public boolean isLikelyCompactSerialization(final String token)
  {
    // Null is refused here, before either format check is asked.
    return (null != token) &&
           (GenericJWSFactory.getInstance().isLikelyCompactSerialization(token) ||
            GenericJWEFactory.getInstance().isLikelyCompactSerialization(token));
  }
  
  
  /**
   * Reads and validates a token.
   *
   * @param token the compact serialization of a JWS, or of a JWE holding one
   * @param encAlgValidator accepts the JWE "alg"
   * @param encKeySelector gives the key that decrypts a JWE
   * @param sigAlgValidator accepts the JWS "alg"
   * @param sigKeySelector gives the key that verifies the signature
   * @param requestData the request that presented the token, for the DPoP check; null skips it
   * @return the validated token
   * @throws JWEKeyManagementException if no key decrypts the JWE
   * @throws JWSignatureValidationException if the signature cannot be verified
   * @throws JWValidationException if the token is invalid otherwise
   * @throws JSONParseException if the header or claims are not valid JSON
   */
  public J newInstance(
    final String token,
    final JOSEAlgValidator encAlgValidator,
    final JOSEKeySelector encKeySelector,
    final JOSEAlgValidator sigAlgValidator,
    final JOSEKeySelector sigKeySelector,
    final HasHttpRequestData requestData)
           throws JWValidationException,
                  JSONParseException
  {
    if ((null == token) || token.isEmpty())
    {
      throw new JWValidationException("Token may not be null or empty");
    }
    String jws = token;
    // A 5-part token is decrypted once, and its plaintext must then be a JWS; a JWE inside a JWE
    // is not unwrapped again.
    if (GenericJWEFactory.getInstance().isLikelyCompactSerialization(token))
    {
      if (null == encKeySelector)
      {
        throw new JWEKeyManagementException("No key selector to decrypt the token");
      }
      final byte[] plain = GenericJWEFactory.getInstance().decrypt(token, encAlgValidator, encKeySelector);
      // Trimmed so that whitespace around the decrypted text does not fail the 3-part check.
      jws = new String(plain, StandardCharsets.UTF_8).trim();
    }
    if (!GenericJWSFactory.getInstance().isLikelyCompactSerialization(jws))
    {
      throw new JWValidationException("Token is not a signed JWT");
    }
    if (null == sigKeySelector)
    {
      throw new JWSignatureValidationException("No key selector to verify the token");
    }
    // The claims are parsed only from the payload that verify returns.
    final byte[] payload = GenericJWSFactory.getInstance().verify(jws, sigAlgValidator, sigKeySelector);
    final JWSHeader header = GenericJWSFactory.getInstance().parseHeader(jws);
    final C claims = m_claimsFactory.newInstance(new String(payload, StandardCharsets.UTF_8));
    // The token keeps the inner JWS as its serialization, not the JWE it came in.
    final J jwt = newToken(header, claims, jws);
    
    // Order: times first, then the subclass checks, then DPoP. validateToken therefore only sees
    // tokens whose time claims are valid.
    validateTimes(claims);
    validateToken(jwt, requestData);
    if (null != requestData)
    {
      // Gets the token as presented (the JWE when it was encrypted), because "ath" is the hash of
      // that exact string.
      validateDPoPBinding(token, claims, requestData);
    }
    return jwt;
  }
  
  
  /**
   * Creates the token object for a verified serialization.
   *
   * @param header the JWS header
   * @param claims the claims
   * @param serialization the compact JWS serialization
   * @return the token
   */
  protected abstract J newToken(JWSHeader header, C claims, String serialization);
  
  
  /**
   * Further checks of a verified token whose time claims are valid; does nothing here.
   *
   * @param token the token
   * @param requestData the request that presented it, or null
   * @throws JWValidationException if the token is not acceptable
   */
  protected void validateToken(final J token, final HasHttpRequestData requestData)
              throws JWValidationException
  {
    // Nothing beyond the common checks.
  }
  
  
  /**
   * Checks "exp", "nbf" and "iat" against the current time with the clock skew.
   */
  private void validateTimes(final C claims)
               throws JWValidationException
  {
    final long now = System.currentTimeMillis();
    final long skew = getMaxClockSkew();
    
    // A present but non-numeric claim is refused here rather than treated as absent.
    final Long exp = getTime(claims, "exp", claims.getExpiration());
    if (null != exp)
    {
      // The token expires once now reaches exp + skew. With exp 10_000 and skew 2_000, it is
      // accepted up to 11_999 and refused from 12_000.
      if (now >= exp.longValue() + skew)
      {
        throw new JWValidationException("Token has expired");
      }
    }
    else if (m_claimsFactory.isRequireExpiration())
    {
      throw new JWValidationException("Token has no expiration time");
    }
    
    final Long nbf = getTime(claims, "nbf", claims.getNotBefore());
    // Accepted once now + skew reaches nbf. With nbf 10_000 and skew 2_000, it is valid from
    // 8_000.
    if ((null != nbf) && (now + skew < nbf.longValue()))
    {
      throw new JWValidationException("Token is not valid yet");
    }
    
    final Long iat = getTime(claims, "iat", claims.getIssuedAt());
    if ((null != iat) && (now + skew < iat.longValue()))
    {
      throw new JWValidationException("Token is issued in the future");
    }
  }
  
  
  /**
   * Returns a time claim, refusing one that is present but not a number.
   */
  private static Long getTime(final JWTClaims claims, final String name, final Long value)
                      throws JWValidationException
  {
    // The getters return null both when the claim is absent and when it is not a number; hasValue
    // tells the two apart.
    if ((null == value) && claims.hasValue(name))
    {
      throw new JWValidationException("Claim " + name + " is not a NumericDate");
    }
    return value;
  }
  
  
  /**
   * Checks the DPoP proof of the request against a token bound to a DPoP key (RFC 9449 sections
   * 4.3 and 7).
   */
  private void validateDPoPBinding(
    final String token,
    final JWTClaims claims,
    final HasHttpRequestData requestData)
               throws JWValidationException
  {
    final Object cnf = claims.getJWValue("cnf");
    // A token without cnf.jkt is not DPoP-bound and passes without any proof.
    if (!(cnf instanceof Map) || (null == ((Map<?,?>) cnf).get("jkt")))
    {
      return;
    }
    // String.valueOf, so a non-string jkt is compared by its text.
    final String jkt = String.valueOf(((Map<?,?>) cnf).get("jkt"));
    
    String proof = requestData.getHeader("DPoP");
    if ((null == proof) || proof.trim().isEmpty())
    {
      throw new JWValidationException("The request has no DPoP proof for a DPoP-bound token");
    }
    proof = proof.trim();
    // A repeated header arrives joined with commas, and a compact JWS never contains a comma, so a
    // comma means more than one proof.
    if (proof.indexOf(',') >= 0)
    {
      throw new JWValidationException("The request has more than one DPoP proof");
    }
    if (!GenericJWSFactory.getInstance().isLikelyCompactSerialization(proof))
    {
      throw new JWValidationException("The DPoP proof is not a JWS");
    }
    
    try
    {
      final JWSHeader header = GenericJWSFactory.getInstance().parseHeader(proof);
      if (!"dpop+jwt".equalsIgnoreCase(header.getType()))
      {
        throw new JWValidationException("The DPoP proof's typ is not dpop+jwt");
      }
      final String alg = header.getAlgorithm();
      // The proof must be verifiable with the public key it carries, so "none" and HMAC algorithms
      // are refused here.
      if (!JWA.isSignatureAlgorithm(alg) || !JWA.isAsymmetricKeyAlgorithm(alg))
      {
        throw new JWValidationException("The DPoP proof's alg is not an asymmetric signature algorithm: " + alg);
      }
      final Object jwkValue = header.getValue("jwk");
      if (!(jwkValue instanceof Map))
      {
        throw new JWValidationException("The DPoP proof has no jwk header");
      }
      @SuppressWarnings("unchecked")
      final Map<String,Object> jwkMap = (Map<String,Object>) jwkValue;
      // "d" is the private part of an asymmetric key and "k" is a symmetric key value; either
      // means the header carries more than a public key.
      if (jwkMap.containsKey("d") || jwkMap.containsKey("k"))
      {
        throw new JWValidationException("The DPoP proof's jwk holds a private key");
      }
      final JWKey jwk = new JWKey(jwkMap);
      // Verified with the proof's own key, and only under the alg already checked above.
      final byte[] payload = verifySignature(proof, alg, jwk.getPublicKey());
      final JWTClaims proofClaims = GenericJWTClaimsFactory.getInstance().newInstance(
        new String(payload, StandardCharsets.UTF_8));
      
      if (!proofClaims.hasValue("jti"))
      {
        throw new JWValidationException("The DPoP proof has no jti");
      }
      final String htm = proofClaims.getStringValue("htm");
      // htm is compared exactly, so the case must match the request method.
      if ((null == htm) || !htm.equals(requestData.getMethod()))
      {
        throw new JWValidationException("The DPoP proof's htm does not match the request method");
      }
      final String htu = proofClaims.getStringValue("htu");
      // Both URLs are normalized, so query, fragment, letter case of scheme and host, and a
      // default port make no difference.
      if ((null == htu) || !normalizeUrl(htu).equals(normalizeUrl(requestData.getUrl())))
      {
        throw new JWValidationException("The DPoP proof's htu does not match the request URL");
      }
      final Long iat = getTime(proofClaims, "iat", proofClaims.getIssuedAt());
      final long now = System.currentTimeMillis();
      final long skew = getMaxClockSkew();
      // With skew 0 the proof's iat must lie in [now - 300_000, now]. With skew 30_000 the range
      // is [now - 330_000, now + 30_000].
      if ((null == iat) ||
          (iat.longValue() > now + skew) ||
          (iat.longValue() < now - DPOP_PROOF_LIFETIME - skew))
      {
        throw new JWValidationException("The DPoP proof's iat is missing or out of range");
      }
      // The key that signed the proof must have the thumbprint the token is bound to.
      if (!jkt.equals(jwk.getThumbprint()))
      {
        throw new JWValidationException("The DPoP proof's key does not match the token's cnf.jkt");
      }
      final String ath = proofClaims.getStringValue("ath");
      // A missing ath is null, so equals gives false and the proof is refused.
      if (!Base64Url.encode(sha256(token)).equals(ath))
      {
        throw new JWValidationException("The DPoP proof's ath is missing or does not match the token");
      }
    }
    catch (final JSONParseException | IllegalArgumentException e)
    {
      // Parse errors and IllegalArgumentException (for example from JWKey) are reported as an
      // unreadable proof.
      throw new JWValidationException("The DPoP proof cannot be read", e);
    }
  }
  
  
  /**
   * Verifies a DPoP proof's signature with the public key its header carries and returns the
   * proof's payload.
   */
  private static byte[] verifySignature(final String proof, final String alg, final PublicKey key)
                      throws JWValidationException,
                             JSONParseException
  {
    if (null == key)
    {
      throw new JWValidationException("The DPoP proof's jwk is not a public key");
    }
    try
    {
      // alg::equals accepts only the algorithm already checked, and the selector always gives the
      // proof's key.
      return GenericJWSFactory.getInstance().verify(proof, alg::equals, new ProofKeySelector(key));
    }
    catch (final JWSignatureValidationException e)
    {
      throw new JWValidationException("The DPoP proof's signature is invalid", e);
    }
  }
  
  
  /**
   * SHA-256 of the ASCII octets of a token.
   */
  private static byte[] sha256(final String token)
  {
    try
    {
      // A compact serialization is base64url text and dots, so ASCII gives the token's exact
      // octets.
      return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.US_ASCII));
    }
    catch (final NoSuchAlgorithmException e)
    {
      // Java platforms are required to provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }
  
  
  /**
   * A URL without query and fragment, scheme and host in lower case, the default port dropped
   * and an empty path as "/" (RFC 9449 section 4.3, RFC 3986 section 6.2.2 and 6.2.3).
   */
  private static String normalizeUrl(final String url)
                        throws JWValidationException
  {
    if (null == url)
    {
      throw new JWValidationException("No request URL to check the DPoP proof against");
    }
    try
    {
      final URI uri = new URI(url);
      // A missing scheme or host becomes an empty string, so such a URL only matches a similar
      // one.
      final String scheme = (null == uri.getScheme()) ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      final String host = (null == uri.getHost()) ? "" : uri.getHost().toLowerCase(Locale.ROOT);
      int port = uri.getPort();
      if ((("http".equals(scheme)) && (80 == port)) || (("https".equals(scheme)) && (443 == port)))
      {
        port = -1;
      }
      // The raw path is used, so percent-encoding is compared as sent.
      final String path = ((null == uri.getRawPath()) || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
      return scheme + "://" + host + ((port >= 0) ? (":" + port) : "") + path;
    }
    catch (final URISyntaxException e)
    {
      throw new JWValidationException("Not a valid URL: " + url, e);
    }
  }
  
  
  /**
   * Gives the public key of a DPoP proof's "jwk" for any public key lookup, and nothing else.
   */
  private static final class ProofKeySelector
           implements JOSEKeySelector
  {
    
    private final PublicKey m_key;
    
    
    /**
     * Creates the selector.
     *
     * @param key the proof's public key
     */
    ProofKeySelector(final PublicKey key)
    {
      m_key = key;
    }
    
    
    @Override
    public PublicKey getPublicKey(final String alg, final String kid)
    {
      // Every public-key lookup gets the proof key, whatever kid, thumbprint or certificate it
      // asks for.
      return m_key;
    }
    
    
    @Override
    public PublicKey getPublicKey(final String alg, final byte[] certThumbprint)
    {
      return m_key;
    }
    
    
    @Override
    public PublicKey getPublicKey(final String alg, final X509Certificate cert)
    {
      return m_key;
    }
    
    
    @Override
    public PrivateKey getPrivateKey(final String alg, final String kid)
    {
      // No private or symmetric key is ever given out.
      return null;
    }
    
    
    @Override
    public PrivateKey getPrivateKey(final String alg, final byte[] certThumbprint)
    {
      return null;
    }
    
    
    @Override
    public PrivateKey getPrivateKey(final String alg, final X509Certificate cert)
    {
      return null;
    }
    
    
    @Override
    public SecretKey getSymmetricKey(final String alg, final String kid)
    {
      return null;
    }
    
  }
  
}
