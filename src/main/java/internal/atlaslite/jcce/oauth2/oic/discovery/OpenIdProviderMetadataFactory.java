package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.Map;

/**
 * Factory of OpenID Provider metadata (OpenID Connect Discovery 1.0); tries the OpenID
 * location first by default.
 */
public class OpenIdProviderMetadataFactory
         extends OAuth2ProviderMetadataFactoryBase<OpenIdProviderMetadata, OpenIdProviderMetadataFactory>
{

  /**
   * The constructor is private, so getNewInstance is the only entry point.
   */
  private OpenIdProviderMetadataFactory(final CommonLogger logger)
  {
    // OPENID_FIRST makes the OpenID discovery location the first one tried.
    super(LocationOrder.OPENID_FIRST, logger);
  }


  /**
   * Creates a new factory.
   *
   * @param logger logs the fetches, may be null
   * @return the factory
   */
  public static OpenIdProviderMetadataFactory getNewInstance(final CommonLogger logger)
  {
    return new OpenIdProviderMetadataFactory(logger);
  }


  /**
   * Creates OpenID Provider metadata from a parsed document.
   */
  @Override
  protected OpenIdProviderMetadata newMetadata(final Map<String, Object> values)
            throws ProviderMetadataValidationException
  {
    // Every document becomes OpenIdProviderMetadata, so its required-field checks apply to each
    // one.
    return new OpenIdProviderMetadata(values);
  }
}
