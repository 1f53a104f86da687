package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.jwa.JWA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A JSON Web Key Set (RFC 7517 section 5): the keys in document order, with lookups by key id,
 * algorithm, "use" and "key_ops".
 */
public class JWKeySet
{
  
  private final List<JWKey> m_keys;
  
  
  /**
   * Creates a key set.
   *
   * @param keys  The keys in document order; {@code null} entries are skipped.
   */
  public JWKeySet(final Collection<? extends JWKey> keys)
  {
    final List<JWKey> list = new ArrayList<>();
    if (keys != null)
    {
      for (final JWKey key : keys)
      {
        if (key != null)
          list.add(key);
      }
    }
    m_keys = Collections.unmodifiableList(list);
  }
  
  
  /**
   * Returns all keys.
   *
   * @return  An unmodifiable list of the keys in document order.
   */
  public Collection<JWKey> getKeys()
  {
    return m_keys;
  }
  
  
  /**
   * Returns the first key with the key id.
   *
   * @param kid  The key id; may be {@code null}.
   *
   * @return  The key, or {@code null} if none has the id or the id is {@code null}.
   */
  public JWKey getKey(final String kid)
  {
    if (kid == null)
      return null;
    for (final JWKey key : m_keys)
    {
      if (kid.equals(key.getKeyId()))
        return key;
    }
    return null;
  }
  
  
  /**
   * Returns the first key that fits the algorithm and lists the operation in "key_ops".
   *
   * @param alg    The algorithm.
   * @param keyOp  The operation, e.g. "wrapKey" or "deriveKey".
   *
   * @return  The key, or {@code null}.
   */
  public JWKey findKeyForOp(final String alg, final String keyOp)
  {
    for (final JWKey key : m_keys)
    {
      if (JWA.isKeyFor(alg, key.getKey()) && key.getKeyOps().contains(keyOp))
        return key;
    }
    return null;
  }
  
  
  /**
   * Returns the first key that fits the algorithm and has the "use" value.
   *
   * @param alg  The algorithm.
   * @param use  The use, e.g. "enc" or "sig".
   *
   * @return  The key, or {@code null}.
   */
  public JWKey findKeyForUse(final String alg, final String use)
  {
    for (final JWKey key : m_keys)
    {
      if (JWA.isKeyFor(alg, key.getKey()) && (use != null) && use.equals(key.getUse()))
        return key;
    }
    return null;
  }
  
  
  /**
   * Returns the first key that fits the algorithm, whatever its "use" and "key_ops".
   *
   * @param alg        The algorithm.
   * @param publicKey  {@code true} to consider only keys with a public key, tested by that public
   *                   key; {@code false} to test each key's {@link JWKey#getKey()}.
   *
   * @return  The key, or {@code null}.
   */
  public JWKey findKeyForAlg(final String alg, final boolean publicKey)
  {
    for (final JWKey key : m_keys)
    {
      if (publicKey ? JWA.isKeyFor(alg, key.getPublicKey()) : JWA.isKeyFor(alg, key.getKey()))
        return key;
    }
    return null;
  }
  
}
