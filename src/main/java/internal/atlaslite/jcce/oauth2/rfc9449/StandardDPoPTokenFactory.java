package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTId;
import internal.atlaslite.jcce.util.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

/**
 * Creates DPoP proofs per RFC 9449 section 4.2: header "typ" "dpop+jwt", "alg" and "jwk" (the
 * public key); claims "jti", "htm", "htu" (without query and fragment), "iat", "nonce" when
 * given and "ath" when an access token is given.
 */
public class StandardDPoPTokenFactory
         implements DPoPTokenFactory
{
  
  /**
   * The factory holds no state, so one shared instance serves all callers.
   */
  private static final StandardDPoPTokenFactory INSTANCE = new StandardDPoPTokenFactory();
  
  
  /**
   * Returns the shared factory.
   *
   * @return the factory
   */
  public static StandardDPoPTokenFactory getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Private so that {@link #getInstance()} is the only way to obtain the factory.
   */
  private StandardDPoPTokenFactory()
  {
  }
  
  
  @Override
  public DPoPToken newInstance(
    final HttpUtil.HttpMethod htm,
    final String htu,
    final String alg,
    final PrivateKey signingKey,
    final PublicKey publicKey,
    final String accessToken,
    final String nonce)
  {
    // An empty URL is refused as well as a null one.
    if ((null == htm) || (null == htu) || htu.isEmpty() || (null == signingKey) || (null == publicKey))
    {
      throw new IllegalArgumentException("Method, URL, signing key and public key are required");
    }
    // Both tests must pass. For example, HS256 is a signature algorithm but symmetric, so it is
    // refused.
    if (!JWA.isSignatureAlgorithm(alg) || !JWA.isAsymmetricKeyAlgorithm(alg))
    {
      throw new IllegalArgumentException("Not an asymmetric signature algorithm: " + alg);
    }
    
    // The header carries only the public key's JWK, never the signing key.
    final Map<String,Object> jwk = new JWKey(publicKey).toPublicJson();
    if (null == jwk)
    {
      throw new IllegalArgumentException("The public key has no JWK form");
    }
    
    final JWSHeader header = new JWSHeader();
    header.setAlgorithm(alg);
    header.setType("dpop+jwt");
    header.setValue("jwk", jwk);
    
    final JWTClaims claims = GenericJWTClaimsFactory.getInstance().newInstance();
    claims.setClaim(new JWTId());
    claims.setJWValue("htm", htm.name());
    claims.setJWValue("htu", stripQueryAndFragment(htu));
    claims.setIssuedAt(System.currentTimeMillis());
    // An empty nonce is treated the same as no nonce.
    if ((null != nonce) && !nonce.isEmpty())
    {
      claims.setJWValue("nonce", nonce);
    }
    // Only null skips ath; an empty access token is still hashed.
    if (null != accessToken)
    {
      // ath always uses SHA-256, whatever the signing alg is.
      claims.setJWValue("ath", Base64Url.encode(sha256(accessToken)));
    }
    
    final DPoPToken token = new DPoPToken(header, claims);
    // This is set before returning so the proof is signed when it is serialized.
    token.setSigningParameters(alg, signingKey);
    return token;
  }
  
  
  /**
   * The URL up to its first '?' or '#'.
   */
  private static String stripQueryAndFragment(final String url)
  {
    // Whichever of '?' or '#' comes first ends the URL, so "/p?a#f" and "/p#f?a" both give "/p".
    int end = url.length();
    final int query = url.indexOf('?');
    if (query >= 0)
    {
      end = query;
    }
    final int fragment = url.indexOf('#');
    if ((fragment >= 0) && (fragment < end))
    {
      end = fragment;
    }
    return url.substring(0, end);
  }
  
  
  /**
   * SHA-256 of the ASCII octets of an access token.
   */
  private static byte[] sha256(final String token)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.US_ASCII));
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }
  
}
