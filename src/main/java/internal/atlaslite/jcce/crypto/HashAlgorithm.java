package internal.atlaslite.jcce.crypto;

/**
 * Message digest algorithms.
 */
public enum HashAlgorithm
{
  /** No hashing. */
  NONE(null),
  /** SHA-256. */
  SHA256("SHA-256");

  private final String m_jcaName;


  /**
   * A null name means no hashing, which HashDigests.digest turns into a copy of the data.
   */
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
