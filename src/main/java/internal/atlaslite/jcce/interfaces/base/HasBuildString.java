package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that can write a multi-line debug description of itself.
 */
public interface HasBuildString
{

  /**
   * Appends the description at the indent level.
   *
   * @param buf the builder
   * @param indentLevel the indent level
   * @return the builder
   */
  StringBuilder buildString(StringBuilder buf, int indentLevel);

}
