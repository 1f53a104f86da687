package internal.atlaslite.jcce.collections;

import static org.junit.jupiter.api.Assertions.*;

import internal.atlaslite.jcce.interfaces.base.HasIsExpired;
import internal.atlaslite.jcce.logging.CommonLogger;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * FlipCache: expired entries are never returned and are dropped by cleanup (also when an
 * executor runs it), the fixed maximum flips the two generations, and below 1 means no maximum.
 */
class FlipCacheTest
{
  private static final class Item
          implements HasIsExpired
  {
    boolean m_expired;

    @Override
    public boolean isExpired()
    {
      return m_expired;
    }
  }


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
    assertNull(cache.get("a"));
    assertNotNull(cache.get("b"));
    cache.put("d", new Item());
    assertNotNull(cache.get("b"));
    assertNull(cache.get("c"));
    assertNotNull(cache.get("d"));

    cache = cache(3, "a", "b", "c");
    cache.get("c").m_expired = true;
    cache.put("d", new Item());
    assertNull(cache.get("c"));
    assertNotNull(cache.get("a"));
    assertNotNull(cache.get("b"));

    cache = cache(0);
    for (int i = 0; i < 100; ++i)
    {
      cache.put("k" + i, new Item());
    }
    cache.get("k0").m_expired = true;
    assertNull(cache.get("k0"));
    assertNotNull(cache(-1, "a", "b").get("a"));
  }


  @Test
  void cleanupDropsExpiredEntries()
         throws Exception
  {
    final BlockingQueue<String> logged = new LinkedBlockingQueue<>();
    final CommonLogger logger = new CommonLogger()
    {
      @Override
      public boolean isLoggable(final Level level)
      {
        return true;
      }

      @Override
      public void log(final Level level, final String message)
      {
        logged.add(message);
      }
    };
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    try
    {
      final FlipCache<String, Item> cache =
        new FlipCache<>(4, 0, 20, TimeUnit.MILLISECONDS, executor, logger);
      final Item a = new Item();
      cache.put("a", a);
      cache.put("b", new Item());
      assertNotNull(logged.poll(2, TimeUnit.SECONDS), "no scheduled cleanup");
      a.m_expired = true;
      final long end = System.nanoTime() + 2_000_000_000L;
      String msg = "";
      while (!msg.contains("dropped 1 expired item(s), kept 1") && System.nanoTime() < end)
      {
        msg = String.valueOf(logged.poll(100, TimeUnit.MILLISECONDS));
      }
      assertTrue(msg.contains("dropped 1"), "no later cleanup dropped the expired entry");
      assertNull(cache.get("a"));
    }
    finally
    {
      executor.shutdownNow();
    }
  }
}
