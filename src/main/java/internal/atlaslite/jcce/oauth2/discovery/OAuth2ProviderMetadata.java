package internal.atlaslite.jcce.oauth2.discovery;

import java.util.Map;

/**
 * OAuth 2.0 authorization server metadata (RFC 8414).
 */
public class OAuth2ProviderMetadata
         extends OAuth2ProviderMetadataBase<OAuth2ProviderMetadata>
{

  /**
   * Creates the metadata from a parsed document and checks the fields RFC 8414 requires.
   *
   * @param values the document's members (tree values)
   * @throws ProviderMetadataValidationException if a required field is absent
   */
  OAuth2ProviderMetadata(final Map<String, Object> values)
         throws ProviderMetadataValidationException
  {
    // All checks happen in the base constructor; this class adds no fields or rules of its own.
    super(values);
  }
}
