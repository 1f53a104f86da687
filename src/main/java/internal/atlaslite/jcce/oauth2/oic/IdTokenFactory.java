package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * Reads and validates ID tokens.
 *
 * @param <T> the token type
 * @param <C> the claim set type
 */
public abstract class IdTokenFactory<T extends IdToken, C extends JWTClaims>
{
  
  /**
   * Sets the clock skew allowed when checking the time claims.
   *
   * @param millis the skew in milliseconds; a negative value counts as 0
   */
  public abstract void setMaxClockSkew(long millis);
  
  
  /**
   * Reads and validates an ID token, as
   * {@link internal.atlaslite.jcce.jwt.SignedJWTFactory#newInstance(String, JOSEAlgValidator,
   * JOSEKeySelector, JOSEAlgValidator, JOSEKeySelector, HasHttpRequestData)} does, plus the
   * checks OpenID Connect requires of the token itself.
   *
   * @param token the compact serialization of a JWS, or of a JWE holding one
   * @param encAlgValidator accepts the JWE "alg"
   * @param encKeySelector gives the key that decrypts a JWE
   * @param sigAlgValidator accepts the JWS "alg"
   * @param sigKeySelector gives the key that verifies the signature
   * @param requestData the request that presented the token, for the DPoP check; null skips it
   * @return the validated token
   * @throws JWValidationException if the token is invalid; a
   * {@link internal.atlaslite.jcce.jws.JWSignatureValidationException} when the signature cannot
   * be verified
   * @throws JSONParseException if the header or claims are not valid JSON
   */
  public abstract T newInstance(
    String token,
    JOSEAlgValidator encAlgValidator,
    JOSEKeySelector encKeySelector,
    JOSEAlgValidator sigAlgValidator,
    JOSEKeySelector sigKeySelector,
    HasHttpRequestData requestData)
           throws JWValidationException,
                  JSONParseException;
  
}
