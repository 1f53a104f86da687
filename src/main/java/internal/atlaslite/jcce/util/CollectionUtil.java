package internal.atlaslite.jcce.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers for collections and maps.
 */
public final class CollectionUtil
{

  private CollectionUtil()
  {
  }


  /**
   * Returns an unmodifiable collection of the array elements, in array order.
   *
   * @param <T> the element type
   * @param items the elements, may be null (empty result)
   * @return the unmodifiable collection
   */
  public static <T> Collection<T> finalCollection(final T[] items)
  {
    if (items == null || items.length == 0)
    {
      // Null and empty input both give the shared empty list, so callers cannot tell them apart.
      return Collections.emptyList();
    }
    // The ArrayList copy detaches the result from the array, so later writes to items do not show
    // through as they would with Arrays.asList alone.
    return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
  }


  /**
   * Returns an unmodifiable copy of a collection, in its iteration order.
   *
   * @param <T> the element type
   * @param items the elements, may be null (empty result)
   * @return the unmodifiable collection
   */
  public static <T> Collection<T> finalize(final Collection<? extends T> items)
  {
    if (items == null || items.isEmpty())
    {
      return Collections.emptyList();
    }
    // Copied, so later changes to items do not show in the result.
    return Collections.unmodifiableList(new ArrayList<T>(items));
  }


  /**
   * Tells whether a collection is null or empty.
   *
   * @param c the collection, may be null
   * @return true when null or empty
   */
  public static boolean isEmpty(final Collection<?> c)
  {
    return c == null || c.isEmpty();
  }


  /**
   * Tells whether a map is null or empty.
   *
   * @param m the map, may be null
   * @return true when null or empty
   */
  public static boolean isEmpty(final Map<?, ?> m)
  {
    return m == null || m.isEmpty();
  }


  /**
   * Returns the initial capacity a hash map or set needs to hold the given number of entries
   * without rehashing at the default load factor of 0.75.
   *
   * @param expectedSize the number of entries expected
   * @return the initial capacity
   */
  public static int getHashInitialCapacity(final int expectedSize)
  {
    if (expectedSize < 1)
    {
      // Zero and negative sizes still give a valid positive capacity.
      return 1;
    }
    // Example: 12 entries give ceil(12 / 0.75) + 1 = 17. The long arithmetic and the cap keep huge
    // sizes from overflowing past Integer.MAX_VALUE.
    return (int) Math.min(Integer.MAX_VALUE, (long) Math.ceil(expectedSize / 0.75d) + 1L);
  }


  /**
   * Returns the first element in iteration order.
   *
   * @param <T> the element type
   * @param c the collection, may be null
   * @return the first element, or null for a null or empty collection
   */
  public static <T> T getFirst(final Collection<? extends T> c)
  {
    if (c == null)
    {
      return null;
    }
    final Iterator<? extends T> it = c.iterator();
    // An empty collection and a null first element both return null and cannot be told apart.
    return it.hasNext() ? it.next() : null;
  }


  /**
   * Returns an immutable map entry.
   *
   * @param <K> the key type
   * @param <V> the value type
   * @param key the key
   * @param value the value
   * @return the entry
   */
  public static <K, V> Map.Entry<K, V> newEntry(final K key, final V value)
  {
    return new AbstractMap.SimpleImmutableEntry<>(key, value);
  }
}
