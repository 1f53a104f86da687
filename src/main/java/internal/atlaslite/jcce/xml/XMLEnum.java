package internal.atlaslite.jcce.xml;

import java.util.Collection;

/**
 * An enumeration with a configuration (XML) name per constant.
 *
 * @param <T> the enumeration type itself
 */
public interface XMLEnum<T extends XMLEnum<T>>
{

  /**
   * Returns the constant whose accepted names match the text, or this constant when none does.
   *
   * @param xml the configuration text, may be null
   * @return the matching constant or this one
   */
  T fromXml(String xml);


  /**
   * Returns the configuration name of this constant.
   *
   * @return the name
   */
  String toXml();


  /**
   * Returns all constants of the enumeration.
   *
   * @return the constants
   */
  T[] enumValues();


  /**
   * Returns the names accepted for this constant when reading; by default only {@link #toXml()}.
   *
   * @return the accepted names
   */
  default Collection<? extends String> xmlValues()
  {
    // Only toXml() is accepted here, matched per isIgnoreCase(); a null toXml() gives an empty
    // collection.
    return XMLEnumImpl.getEnumXmlValues(isIgnoreCase(), toXml());
  }


  /**
   * Tells whether names are matched ignoring case; true by default.
   *
   * @return true when matching ignores case
   */
  default boolean isIgnoreCase()
  {
    // Case is ignored by default, so "Abc" and "abc" select the same constant.
    return true;
  }
}
