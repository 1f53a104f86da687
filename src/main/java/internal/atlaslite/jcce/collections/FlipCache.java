package internal.atlaslite.jcce.collections;

import internal.atlaslite.jcce.interfaces.base.HasIsExpired;
import internal.atlaslite.jcce.logging.CommonLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * A thread-safe cache kept in two generations. New and recently read entries live in the
 * current generation. {@link #cleanup()} drops expired entries and moves the live ones of the
 * previous generation forward into the current one. When a fixed maximum item count is reached,
 * expired entries are dropped and, if the cache is still full, a flip happens: the previous
 * generation is dropped and the current one becomes the previous one. A maximum below 1 means
 * no fixed maximum. Expired entries are never returned.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class FlipCache<K, V extends HasIsExpired>
{

  private final Object m_lock = new Object();
  private final int m_initCapacity;
  private final int m_maxItemCount;
  private final CommonLogger m_logger;
  private Map<K, V> m_current;
  private Map<K, V> m_previous;


  /**
   * Creates a cache.
   *
   * @param initMaxItemCount the expected number of items (initial size of a generation)
   * @param maxItemCount the fixed maximum item count; below 1 means no fixed maximum
   * @param itemExpiryPeriod the period at which the executor runs {@link #cleanup()}
   * @param expiryUnit the unit of the period
   * @param executor runs {@link #cleanup()} at the period when not null (and the period is
   *                 positive)
   * @param logger logs cleanups, may be null
   */
  public FlipCache(final int initMaxItemCount, final int maxItemCount, final long itemExpiryPeriod,
                   final TimeUnit expiryUnit, final ScheduledExecutorService executor,
                   final CommonLogger logger)
  {
    // Capacity is at least 16 and never above a fixed maximum. For example, 4 expected items with
    // maximum 10 gives 16, then 10.
    int init = Math.max(initMaxItemCount, 16);
    if (maxItemCount > 0)
    {
      init = Math.min(init, maxItemCount);
    }
    m_initCapacity = init;
    m_maxItemCount = maxItemCount;
    m_logger = logger;
    m_current = newGeneration();
    m_previous = newGeneration();
    if (executor != null && itemExpiryPeriod > 0)
    {
      // Fixed delay counts from the end of the previous run, so a slow cleanup never overlaps the
      // next one. A null unit means milliseconds.
      executor.scheduleWithFixedDelay(this::cleanup, itemExpiryPeriod, itemExpiryPeriod,
                                      expiryUnit == null ? TimeUnit.MILLISECONDS : expiryUnit);
    }
  }


  /**
   * Inserts or replaces an entry.
   *
   * @param key the key
   * @param value the value
   */
  public void put(final K key, final V value)
  {
    synchronized (m_lock)
    {
      // Keeps a key in one generation only. Otherwise size() would count it twice, and a stale
      // copy could come back after a flip.
      m_previous.remove(key);
      // Replacing a key already in the current generation does not grow the cache, so it never
      // triggers makeRoom.
      if (m_maxItemCount > 0 && !m_current.containsKey(key) && size() >= m_maxItemCount)
      {
        makeRoom();
      }
      m_current.put(key, value);
    }
  }


  /**
   * Returns the value of a key; an entry of the previous generation moves to the current one.
   *
   * @param key the key
   * @return the value, or null when absent or expired (an expired entry is removed)
   */
  public V get(final K key)
  {
    synchronized (m_lock)
    {
      V value = m_current.get(key);
      if (value == null)
      {
        // Removed from the previous generation either way. An expired entry is not carried forward
        // and is dropped here.
        value = m_previous.remove(key);
        if (value != null && !value.isExpired())
        {
          m_current.put(key, value);
        }
      }
      // Also covers an entry of the current generation that expired since it was stored.
      if (value != null && value.isExpired())
      {
        m_current.remove(key);
        return null;
      }
      return value;
    }
  }


  /**
   * Removes an entry.
   *
   * @param key the key
   */
  public void remove(final K key)
  {
    synchronized (m_lock)
    {
      m_current.remove(key);
      m_previous.remove(key);
    }
  }


  /**
   * Drops every expired entry and moves the live entries of the previous generation into the
   * current one.
   */
  public void cleanup()
  {
    final int dropped;
    final int kept;
    synchronized (m_lock)
    {
      // Each key sits in only one generation, so before minus kept is the number of expired
      // entries dropped.
      final int before = size();
      final Map<K, V> merged = newGeneration();
      copyLive(m_previous, merged);
      // Copied after the previous generation, so on a shared key the current value wins.
      copyLive(m_current, merged);
      m_current = merged;
      m_previous = newGeneration();
      kept = m_current.size();
      dropped = before - kept;
    }
    // Logs outside the lock so logging never holds up other threads.
    if (m_logger != null && m_logger.isLoggable(Level.FINE))
    {
      m_logger.log(Level.FINE, "Cache cleanup dropped " + dropped + " expired item(s), kept " + kept);
    }
  }


  /**
   * Number of entries in both generations (lock held).
   */
  private int size()
  {
    return m_current.size() + m_previous.size();
  }


  /**
   * Called with the lock held when the fixed maximum is reached: drops expired entries, then
   * flips; if everything was in one generation, also drops its eldest entry.
   */
  private void makeRoom()
  {
    removeExpired(m_current);
    removeExpired(m_previous);
    // Dropping expired entries alone made room, so no flip is needed.
    if (size() < m_maxItemCount)
    {
      return;
    }
    m_previous = m_current;
    m_current = newGeneration();
    // The new current generation is empty, so size() equals the old current's size. Its eldest
    // entries are removed in insertion order until one fits. With maximum 3 and 3 entries: one is
    // removed, then put adds the new one.
    final Iterator<K> eldest = m_previous.keySet().iterator();
    while (size() >= m_maxItemCount && eldest.hasNext())
    {
      eldest.next();
      eldest.remove();
    }
  }


  private Map<K, V> newGeneration()
  {
    // Sized so m_initCapacity entries fit without rehashing at the default 0.75 load factor. For
    // example, 16 gives 22.
    return new LinkedHashMap<>(Math.max(16, (int) (m_initCapacity / 0.75f) + 1));
  }


  private void copyLive(final Map<K, V> from, final Map<K, V> to)
  {
    for (final Map.Entry<K, V> entry : from.entrySet())
    {
      if (entry.getValue() != null && !entry.getValue().isExpired())
      {
        to.put(entry.getKey(), entry.getValue());
      }
    }
  }


  private static <K, V extends HasIsExpired> void removeExpired(final Map<K, V> map)
  {
    // A null value counts as expired.
    map.values().removeIf(value -> value == null || value.isExpired());
  }
}
