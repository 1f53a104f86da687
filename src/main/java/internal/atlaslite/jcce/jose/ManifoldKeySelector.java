package internal.atlaslite.jcce.jose;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.crypto.SecretKey;

/**
 * A key selector that consults several selectors in order and returns the first key found.
 */
public class ManifoldKeySelector
         implements JOSEKeySelector
{
  
  private final List<JOSEKeySelector> m_selectors;
  
  
  /**
   * Creates a selector over the given selectors, consulted in argument order.
   *
   * @param selectors  The selectors; {@code null} entries are skipped.
   */
  public ManifoldKeySelector(final JOSEKeySelector... selectors)
  {
    // Copies into a new list, so later changes to the caller's array have no effect. Null entries
    // are dropped here, so lookups need no null check.
    final List<JOSEKeySelector> list = new ArrayList<>();
    if (selectors != null)
    {
      for (final JOSEKeySelector selector : selectors)
      {
        if (selector != null)
          list.add(selector);
      }
    }
    // The selector list is fixed after construction.
    m_selectors = Collections.unmodifiableList(list);
  }
  
  
  /**
   * Order decides the result: the earliest selector that returns a key wins, and a null result
   * passes the lookup to the next selector. An exception from a selector ends the search. With no
   * selectors the result is null.
   */
  private <K> K first(final Function<JOSEKeySelector,K> lookup)
  {
    for (final JOSEKeySelector selector : m_selectors)
    {
      final K key = lookup.apply(selector);
      if (key != null)
        return key;
    }
    return null;
  }
  
  
  /**
   * Returns the first selector's public key for the algorithm and key id.
   */
  @Override
  public PublicKey getPublicKey(final String alg, final String kid)
  {
    // Each method below delegates to first, so every key type follows the same order and null
    // rule.
    return first(s -> s.getPublicKey(alg, kid));
  }
  
  
  /**
   * Returns the first selector's public key for the algorithm and certificate thumbprint.
   */
  @Override
  public PublicKey getPublicKey(final String alg, final byte[] certThumbprint)
  {
    return first(s -> s.getPublicKey(alg, certThumbprint));
  }
  
  
  /**
   * Returns the first selector's public key for the algorithm and certificate.
   */
  @Override
  public PublicKey getPublicKey(final String alg, final X509Certificate cert)
  {
    return first(s -> s.getPublicKey(alg, cert));
  }
  
  
  /**
   * Returns the first selector's private key for the algorithm and key id.
   */
  @Override
  public PrivateKey getPrivateKey(final String alg, final String kid)
  {
    return first(s -> s.getPrivateKey(alg, kid));
  }
  
  
  /**
   * Returns the first selector's private key for the algorithm and certificate thumbprint.
   */
  @Override
  public PrivateKey getPrivateKey(final String alg, final byte[] certThumbprint)
  {
    return first(s -> s.getPrivateKey(alg, certThumbprint));
  }
  
  
  /**
   * Returns the first selector's private key for the algorithm and certificate.
   */
  @Override
  public PrivateKey getPrivateKey(final String alg, final X509Certificate cert)
  {
    return first(s -> s.getPrivateKey(alg, cert));
  }
  
  
  /**
   * Returns the first selector's secret key for the algorithm and key id.
   */
  @Override
  public SecretKey getSymmetricKey(final String alg, final String kid)
  {
    return first(s -> s.getSymmetricKey(alg, kid));
  }
  
}
