package internal.atlaslite.jcce.oauth2.discovery;

import internal.atlaslite.jcce.logging.CommonLogger;

import java.util.Map;

/**
 * Factory of OAuth 2.0 authorization server metadata (RFC 8414); tries the RFC 8414 location
 * first by default.
 */
public class OAuth2ProviderMetadataFactory
         extends OAuth2ProviderMetadataFactoryBase<OAuth2ProviderMetadata, OAuth2ProviderMetadataFactory>
{

  private OAuth2ProviderMetadataFactory(final CommonLogger logger)
  {
    // RFC 8414 location first, then OpenID Connect Discovery; setLocationOrder can change this
    // after creation.
    super(LocationOrder.RFC8414_FIRST, logger);
  }


  /**
   * Creates a new factory.
   *
   * @param logger logs the fetches, may be null
   * @return the factory
   */
  public static OAuth2ProviderMetadataFactory getNewInstance(final CommonLogger logger)
  {
    return new OAuth2ProviderMetadataFactory(logger);
  }


  /**
   * Creates RFC 8414 metadata from a parsed document.
   */
  @Override
  protected OAuth2ProviderMetadata newMetadata(final Map<String, Object> values)
            throws ProviderMetadataValidationException
  {
    // The required fields and their types are checked in the base constructor.
    return new OAuth2ProviderMetadata(values);
  }
}
