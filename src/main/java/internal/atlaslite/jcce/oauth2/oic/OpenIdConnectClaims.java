package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwt.JWTClaims;

/**
 * The claims of an OpenID Connect ID token.
 */
public interface OpenIdConnectClaims
         extends JWTClaims
{
}
