package internal.atlaslite.jcce.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock whose acquisitions are released by closing the returned {@link LockState},
 * for use in try-with-resources.
 */
public class ReadWriteLock
{

  /**
   * A held lock; {@link #close()} releases it (once).
   */
  public static final class LockState
           implements AutoCloseable
  {
    private final Lock m_lock;
    /**
     * Not volatile: a LockState must be closed by the thread that acquired it, since unlock() from
     * another thread throws.
     */
    private boolean m_released;


    private LockState(final Lock lock)
    {
      m_lock = lock;
    }


    /**
     * Releases the lock; further calls do nothing.
     */
    @Override
    public void close()
    {
      if (!m_released)
      {
        // Marked before unlocking so that a second close() never releases a further hold the same
        // thread took on the reentrant lock.
        m_released = true;
        m_lock.unlock();
      }
    }
  }


  private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();


  /**
   * Creates a new read/write lock.
   */
  public ReadWriteLock()
  {
  }


  /**
   * Acquires the shared (read) lock.
   *
   * @return the held lock, to be closed
   */
  public LockState lockForRead()
  {
    final Lock lock = m_lock.readLock();
    lock.lock();
    return new LockState(lock);
  }


  /**
   * Acquires the exclusive (write) lock.
   *
   * @return the held lock, to be closed
   */
  public LockState lockForWrite()
  {
    final Lock lock = m_lock.writeLock();
    lock.lock();
    return new LockState(lock);
  }
}
