package internal.atlaslite.jcce.oauth2;

/**
 * A JWT used as an authorization grant (RFC 7523 section 2.1). Every instance is a
 * {@link internal.atlaslite.jcce.jwt.SignedJWT}.
 */
public interface OAuth2BearerJWT
{
}
