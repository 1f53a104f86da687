package internal.atlaslite.jcce.xml;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that implement {@link XMLEnum} lookups.
 */
public final class XMLEnumImpl
{

  private XMLEnumImpl()
  {
  }


  /**
   * Finds the constant among {@code defaultValue.enumValues()} whose accepted names
   * ({@link XMLEnum#xmlValues()}) match the text, ignoring case when the constant says so.
   *
   * @param <T> the enumeration type
   * @param xml the configuration text, may be null
   * @param defaultValue the constant returned when nothing matches or the text is null
   * @return the matching constant or the default
   */
  public static <T extends XMLEnum<T>> T fromXml(final String xml, final T defaultValue)
  {
    // Null text returns the default and never a constant by accident; addName drops null names
    // anyway.
    if (xml == null || defaultValue == null)
    {
      return defaultValue;
    }
    // Constants are tried in enumValues() order, so when two accept the same name the earlier one
    // wins.
    for (final T value : defaultValue.enumValues())
    {
      final Collection<? extends String> names = value.xmlValues();
      // A null name collection means the constant can never be matched by text.
      if (names == null)
      {
        continue;
      }
      for (final String name : names)
      {
        // Each candidate's own isIgnoreCase() decides, not the default's.
        if (value.isIgnoreCase() ? xml.equalsIgnoreCase(name) : xml.equals(name))
        {
          return value;
        }
      }
    }
    return defaultValue;
  }


  /**
   * Returns the unmodifiable collection of accepted names: the name and the aliases, without
   * nulls and duplicates, in order. When {@code ignoreCase} is set, its {@code contains}
   * ignores case (and duplicates are found ignoring case).
   *
   * @param ignoreCase whether names are matched ignoring case
   * @param xml the configuration name, may be null
   * @param aliases further accepted names, may be null or hold nulls
   * @return the accepted names
   */
  public static Collection<? extends String> getEnumXmlValues(final boolean ignoreCase,
                                                             final String xml,
                                                             final String... aliases)
  {
    final XmlValues values = new XmlValues(ignoreCase);
    values.addName(xml);
    if (aliases != null)
    {
      for (final String alias : aliases)
      {
        values.addName(alias);
      }
    }
    return values;
  }


  /**
   * Unmodifiable list of names whose contains() honours the case setting.
   */
  private static final class XmlValues
           extends AbstractCollection<String>
  {
    private final boolean m_ignoreCase;
    /**
     * Capacity 2 fits a name and one alias without growing.
     */
    private final List<String> m_names = new ArrayList<>(2);


    private XmlValues(final boolean ignoreCase)
    {
      m_ignoreCase = ignoreCase;
    }


    private void addName(final String name)
    {
      // Duplicates are found with contains(), so when case is ignored, "A" after "a" is dropped
      // and the first spelling is kept.
      if (name != null && !contains(name))
      {
        m_names.add(name);
      }
    }


    @Override
    public boolean contains(final Object o)
    {
      // Null and non-String arguments are never contained.
      if (!(o instanceof String))
      {
        return false;
      }
      for (final String name : m_names)
      {
        if (m_ignoreCase ? name.equalsIgnoreCase((String) o) : name.equals(o))
        {
          return true;
        }
      }
      return false;
    }


    @Override
    public Iterator<String> iterator()
    {
      // Unmodifiable view, so iterator().remove() throws; names are added only through the private
      // addName.
      return Collections.unmodifiableList(m_names).iterator();
    }


    @Override
    public int size()
    {
      return m_names.size();
    }
  }
}
