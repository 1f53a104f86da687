package internal.atlaslite.jcce.crypto;

/**
 * Message digest algorithms.
 */
public enum HashAlgorithm
{
  /** No hashing. */
  NONE(null),
  /** SHA-1. */
  SHA1("SHA-1"),
  /** SHA-256. */
  SHA256("SHA-256"),
  /** SHA-384. */
  SHA384("SHA-384"),
  /** SHA-512. */
  SHA512("SHA-512");

  private final String m_jcaName;


  HashAlgorithm(final String jcaName)
  {
    m_jcaName = jcaName;
  }


  /**
   * Returns the JCA MessageDigest name, or null for {@link #NONE}.
   *
   * @return the JCA name
   */
  public String getJcaName()
  {
    return m_jcaName;
  }
}
