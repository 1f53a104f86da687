package internal.atlaslite.jcce.util;

/**
 * Creates a value on the first {@link #get()} and returns the same value afterwards
 * (thread safe). A failed allocation is not kept: the next call tries again.
 *
 * @param <T> the value type
 */
public class LazyAllocator<T>
{

  /**
   * Creates the value of a {@link LazyAllocator}.
   *
   * @param <T> the value type
   */
  public interface HasAllocate<T>
  {
    /**
     * Creates the value.
     *
     * @return the value
     */
    T allocate();
  }


  private final HasAllocate<T> m_allocator;
  /**
   * Volatile, and written after m_value, so the unlocked first check never sees true together with
   * a stale m_value.
   */
  private volatile boolean m_allocated;
  private T m_value;


  /**
   * Creates a lazy allocator.
   *
   * @param allocator the callback that creates the value
   */
  public LazyAllocator(final HasAllocate<T> allocator)
  {
    if (allocator == null)
    {
      throw new IllegalArgumentException("Allocator may not be null");
    }
    m_allocator = allocator;
  }


  /**
   * Returns the value, creating it on the first call. A RuntimeException from the allocation
   * leaves the value unset, so the next call allocates again.
   *
   * @return the value
   */
  public T get()
  {
    if (!m_allocated)
    {
      synchronized (this)
      {
        // Checked again under the lock so that two racing threads allocate only once.
        if (!m_allocated)
        {
          m_value = m_allocator.allocate();
          // Set only after allocate() returns; an exception leaves it false, so the next get()
          // retries.
          m_allocated = true;
        }
      }
    }
    return m_value;
  }
}
