package internal.atlaslite.jcce.oauth2.oic.claims;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * The OpenID Connect {@code address} claim (OpenID Connect Core 5.1.1).
 */
public class AddressValue
{

  private String m_streetAddress;
  private String m_locality;
  private String m_region;
  private String m_postalCode;
  private String m_country;


  /**
   * Creates an empty address.
   */
  public AddressValue()
  {
  }


  /**
   * Sets {@code street_address} (may hold several lines).
   *
   * @param value the street address, may be null
   */
  public void setStreetAddress(final String value)
  {
    m_streetAddress = value;
  }


  /**
   * Sets {@code locality} (city).
   *
   * @param value the locality, may be null
   */
  public void setLocality(final String value)
  {
    m_locality = value;
  }


  /**
   * Sets {@code region} (state, province).
   *
   * @param value the region, may be null
   */
  public void setRegion(final String value)
  {
    m_region = value;
  }


  /**
   * Sets {@code postal_code}.
   *
   * @param value the postal code, may be null
   */
  public void setPostalCode(final String value)
  {
    m_postalCode = value;
  }


  /**
   * Sets {@code country}.
   *
   * @param value the country, may be null
   */
  public void setCountry(final String value)
  {
    m_country = value;
  }


  /**
   * Tells whether any component is set (non-empty).
   *
   * @return true when at least one component has a value
   */
  public boolean haveAnyComponents()
  {
    // This uses the same test as buildFormatted, so it is true exactly when buildFormatted returns
    // non-empty text.
    return StringUtil.isDefined(m_streetAddress) || StringUtil.isDefined(m_locality)
           || StringUtil.isDefined(m_region) || StringUtil.isDefined(m_postalCode)
           || StringUtil.isDefined(m_country);
  }


  /**
   * Builds the {@code formatted} full mailing address: the street address, then
   * "locality region postal_code", then the country, joined with newlines; absent parts are
   * left out.
   *
   * @return the formatted address, empty when no component is set
   */
  public String buildFormatted()
  {
    final StringBuilder middle = new StringBuilder();
    // The middle line joins locality, region and postal code with single spaces. With locality L,
    // no region and postal code P, it is "L P".
    for (final String part : new String[] { m_locality, m_region, m_postalCode })
    {
      if (StringUtil.isDefined(part))
      {
        if (middle.length() > 0)
        {
          middle.append(' ');
        }
        middle.append(part);
      }
    }
    final StringBuilder buf = new StringBuilder();
    // An empty middle line is skipped like any absent line, so the result has no blank lines and
    // no trailing newline.
    for (final String line : new String[] { m_streetAddress, middle.toString(), m_country })
    {
      if (StringUtil.isDefined(line))
      {
        if (buf.length() > 0)
        {
          buf.append('\n');
        }
        buf.append(line);
      }
    }
    return buf.toString();
  }
}
