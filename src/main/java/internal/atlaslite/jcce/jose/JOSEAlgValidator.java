package internal.atlaslite.jcce.jose;

/**
 * Decides whether the "alg" of a JOSE header is acceptable to a caller.
 */
public interface JOSEAlgValidator
{
  
  /**
   * Tells whether the algorithm is acceptable.
   *
   * @param alg  The header's "alg" value; may be {@code null}.
   *
   * @return  {@code true} to accept the algorithm.
   */
  boolean validateAlgorithm(String alg);
  
}
