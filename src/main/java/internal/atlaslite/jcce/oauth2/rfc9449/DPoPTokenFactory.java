package internal.atlaslite.jcce.oauth2.rfc9449;

import internal.atlaslite.jcce.util.HttpUtil;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Creates DPoP proof JWTs (RFC 9449).
 */
public interface DPoPTokenFactory
{
  
  /**
   * Creates a DPoP proof for a request.
   *
   * @param htm the request method
   * @param htu the request URL; query and fragment are left out of the proof
   * @param alg the asymmetric JWS algorithm
   * @param signingKey the private key that signs the proof
   * @param publicKey the matching public key, sent in the "jwk" header
   * @param accessToken the access token the request presents, hashed into "ath"; null for none
   * @param nonce the server-provided nonce; null for none
   * @return the proof, ready to be serialized
   * @throws IllegalArgumentException if an argument is missing or the algorithm is not an
   * asymmetric signature algorithm
   */
  public DPoPToken newInstance(
    HttpUtil.HttpMethod htm,
    String htu,
    String alg,
    PrivateKey signingKey,
    PublicKey publicKey,
    String accessToken,
    String nonce);
  
}
