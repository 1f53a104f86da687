package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.Collection;
import java.util.Map;

/**
 * OpenID Provider metadata (OpenID Connect Discovery 1.0 section 3). The constructor checks
 * the fields that specification requires: {@code issuer}, {@code authorization_endpoint},
 * {@code token_endpoint}, {@code jwks_uri}, {@code response_types_supported},
 * {@code subject_types_supported} and {@code id_token_signing_alg_values_supported}.
 */
public class OpenIdProviderMetadata
         extends OAuth2ProviderMetadataBase<OpenIdProviderMetadata>
{

  /**
   * Creates the metadata from a parsed document and checks the required fields.
   *
   * @param values the document's members (tree values)
   * @throws ProviderMetadataValidationException if a required field is absent
   */
  OpenIdProviderMetadata(final Map<String, Object> values)
         throws ProviderMetadataValidationException
  {
    // The base constructor runs first, as Java requires, so its checks come before the ones below.
    super(values);
    // The fields are checked in this order, and the first absent one is the one reported.
    requireString("authorization_endpoint");
    requireString("jwks_uri");
    requireArray("subject_types_supported");
    requireArray("id_token_signing_alg_values_supported");
  }


  /**
   * Returns {@code userinfo_endpoint}.
   *
   * @return the userinfo endpoint URL or null
   */
  public String getUserInfoEndpoint()
  {
    // This field is optional in discovery, so its absence gives null rather than an exception.
    return getString("userinfo_endpoint");
  }


  /**
   * Returns {@code request_object_signing_alg_values_supported}.
   *
   * @return the algorithms, empty when absent
   */
  public Collection<? extends String> getRequestObjectSigningAlgValuesSupported()
  {
    // An absent list comes back empty, so callers can iterate without a null check.
    return getStringList("request_object_signing_alg_values_supported");
  }


  /**
   * Returns {@code request_object_encryption_alg_values_supported}.
   *
   * @return the algorithms, empty when absent
   */
  public Collection<? extends String> getRequestObjectEncryptionAlgValuesSupported()
  {
    return getStringList("request_object_encryption_alg_values_supported");
  }


  /**
   * Returns {@code request_object_encryption_enc_values_supported}.
   *
   * @return the algorithms, empty when absent
   */
  public Collection<? extends String> getRequestObjectEncryptionEncValuesSupported()
  {
    return getStringList("request_object_encryption_enc_values_supported");
  }
}
