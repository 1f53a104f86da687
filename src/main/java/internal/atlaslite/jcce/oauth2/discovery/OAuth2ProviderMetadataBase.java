package internal.atlaslite.jcce.oauth2.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Authorization server metadata (RFC 8414) read from the parsed metadata document. The
 * constructor checks the fields RFC 8414 requires: {@code issuer}, {@code token_endpoint} and
 * {@code response_types_supported}. List getters return an empty collection for an absent field.
 *
 * @param <M> the concrete metadata type
 */
public abstract class OAuth2ProviderMetadataBase<M extends OAuth2ProviderMetadataBase<M>>
{

  /** RFC 8414 default of {@code token_endpoint_auth_methods_supported}. */
  private static final Collection<String> DEFAULT_TOKEN_ENDPOINT_AUTH_METHODS =
    Collections.singletonList("client_secret_basic");

  private final Map<String, Object> m_values;


  /**
   * Creates the metadata from a parsed document and checks the required fields.
   *
   * @param values the document's members (tree values)
   * @throws ProviderMetadataValidationException if a required field is absent or of the wrong type
   */
  protected OAuth2ProviderMetadataBase(final Map<String, Object> values)
            throws ProviderMetadataValidationException
  {
    // unmodifiableMap is a read-only view, not a copy, so later changes to the caller's map show
    // through this object.
    m_values = Collections.unmodifiableMap(values);
    // Checked in this order; the first field that fails is the one named in the exception.
    requireString("issuer");
    requireString("token_endpoint");
    requireArray("response_types_supported");
  }


  /**
   * Returns {@code issuer}.
   *
   * @return the issuer identifier
   */
  public String getIssuer()
  {
    // Never null after construction, because requireString("issuer") has passed.
    return getString("issuer");
  }


  /**
   * Returns {@code jwks_uri}.
   *
   * @return the JWK Set URL or null
   */
  public String getJwksUri()
  {
    return getString("jwks_uri");
  }


  /**
   * Returns {@code token_endpoint}.
   *
   * @return the token endpoint URL
   */
  public String getTokenEndpoint()
  {
    return getString("token_endpoint");
  }


  /**
   * Returns {@code revocation_endpoint} (RFC 7009).
   *
   * @return the revocation endpoint URL or null
   */
  public String getRevocationEndpoint()
  {
    return getString("revocation_endpoint");
  }


  /**
   * Returns {@code introspection_endpoint} (RFC 7662).
   *
   * @return the introspection endpoint URL or null
   */
  public String getIntrospectionEndpoint()
  {
    return getString("introspection_endpoint");
  }


  /**
   * Returns the mutual-TLS alias of an endpoint from {@code mtls_endpoint_aliases} (RFC 8705).
   *
   * @param endpointName the endpoint's metadata name, e.g. "token_endpoint"
   * @return the alias URL, or null when not published
   */
  public String getMtlsEndpointAlias(final String endpointName)
  {
    // Returns null when the aliases member is absent or not an object, or when the entry is absent
    // or not a string.
    final Object aliases = m_values.get("mtls_endpoint_aliases");
    if (aliases instanceof Map)
    {
      final Object alias = ((Map<?, ?>) aliases).get(endpointName);
      if (alias instanceof String)
      {
        return (String) alias;
      }
    }
    return null;
  }


  /**
   * Returns {@code token_endpoint_auth_methods_supported}; [client_secret_basic] when absent
   * (RFC 8414 default).
   *
   * @return the client authentication methods
   */
  public Collection<? extends String> getTokenEndpointAuthMethodsSupported()
  {
    // containsKey, not a null check. A member that is present but null or not an array gives an
    // empty list, not the default.
    if (!m_values.containsKey("token_endpoint_auth_methods_supported"))
    {
      return DEFAULT_TOKEN_ENDPOINT_AUTH_METHODS;
    }
    return getStringList("token_endpoint_auth_methods_supported");
  }


  /**
   * Returns {@code token_endpoint_auth_signing_alg_values_supported}.
   *
   * @return the algorithms, empty when absent
   */
  public Collection<? extends String> getTokenEndpointAuthSigningAlgValuesSupported()
  {
    return getStringList("token_endpoint_auth_signing_alg_values_supported");
  }


  /**
   * Returns {@code dpop_signing_alg_values_supported} (RFC 9449) in document order.
   *
   * @return the algorithms, empty when absent
   */
  public Collection<? extends String> getDPoPSigningAlgValuesSupported()
  {
    return getStringList("dpop_signing_alg_values_supported");
  }


  /**
   * Returns a string member.
   *
   * @param name the member name
   * @return the value, or null when absent or not a string
   */
  protected String getString(final String name)
  {
    final Object value = m_values.get(name);
    // A value of the wrong type, such as a number, is treated like an absent member.
    return value instanceof String ? (String) value : null;
  }


  /**
   * Returns the strings of an array member, in order (non-string elements left out).
   *
   * @param name the member name
   * @return the unmodifiable list, empty when absent or not an array
   */
  protected Collection<? extends String> getStringList(final String name)
  {
    final Object value = m_values.get(name);
    if (!(value instanceof Collection))
    {
      return Collections.emptyList();
    }
    // Non-string elements are skipped, so ["a",1,"b"] gives ["a","b"]. Each call builds a new
    // list.
    final List<String> list = new ArrayList<>(((Collection<?>) value).size());
    for (final Object item : (Collection<?>) value)
    {
      if (item instanceof String)
      {
        list.add((String) item);
      }
    }
    return Collections.unmodifiableList(list);
  }


  /**
   * Checks that a member is a non-empty string.
   *
   * @param name the member name
   * @throws ProviderMetadataValidationException if it is not
   */
  protected void requireString(final String name)
            throws ProviderMetadataValidationException
  {
    final String value = getString(name);
    // A member that is present but not a string counts as missing, and so does "".
    if (value == null || value.isEmpty())
    {
      throw new ProviderMetadataValidationException(
        "Provider metadata lacks the required string field \"" + name + "\"");
    }
  }


  /**
   * Checks that a member is a non-empty array.
   *
   * @param name the member name
   * @throws ProviderMetadataValidationException if it is not
   */
  protected void requireArray(final String name)
            throws ProviderMetadataValidationException
  {
    final Object value = m_values.get(name);
    // An empty array fails just like an absent or non-array member.
    if (!(value instanceof Collection) || ((Collection<?>) value).isEmpty())
    {
      throw new ProviderMetadataValidationException(
        "Provider metadata lacks the required array field \"" + name + "\"");
    }
  }
}
