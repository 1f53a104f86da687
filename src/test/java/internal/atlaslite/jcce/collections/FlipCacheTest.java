/*
 * Checks that a FlipCache with a fixed maximum keeps an entry that was read since it was put and
 * drops expired entries before live ones. Each case fills a cache through the cache helper, then
 * reads and puts in a set order, because the reads decide which entries survive.
 */
package internal.atlaslite.jcce.collections;

import static org.junit.jupiter.api.Assertions.*;

import internal.atlaslite.jcce.interfaces.base.HasIsExpired;
import org.junit.jupiter.api.Test;

/**
 * FlipCache: the fixed maximum flips the two generations, dropping expired entries first.
 */
class FlipCacheTest
{
  private static final class Item
          implements HasIsExpired
  {
    /**
     * Tests set this after the put to make an entry count as expired.
     */
    boolean m_expired;

    @Override
    public boolean isExpired()
    {
      return m_expired;
    }
  }


  /**
   * Puts a fresh, unexpired Item under each key in the order given, so the first key is the
   * oldest.
   */
  private static FlipCache<String, Item> cache(final int max, final String... keys)
  {
    final FlipCache<String, Item> cache = new FlipCache<>(4, max, 0, null, null, null);
    for (String key : keys)
    {
      cache.put(key, new Item());
    }
    return cache;
  }


  @Test
  void fixedMaximumKeepsRecentlyReadAndDropsExpiredFirst()
  {
    FlipCache<String, Item> cache = cache(2, "a", "b", "c");
    // With a maximum of 2, putting a third key pushes out the oldest, a.
    assertNull(cache.get("a"));
    assertNotNull(cache.get("b"));
    // b has just been read, so after d is put b survives, and c, which was not read, is dropped.
    cache.put("d", new Item());
    assertNotNull(cache.get("b"));
    assertNull(cache.get("c"));
    assertNotNull(cache.get("d"));

    cache = cache(3, "a", "b", "c");
    // With a maximum of 3 and c expired, putting d drops c, and the older live entries a and b
    // stay.
    cache.get("c").m_expired = true;
    cache.put("d", new Item());
    assertNull(cache.get("c"));
    assertNotNull(cache.get("a"));
    assertNotNull(cache.get("b"));
  }
}
