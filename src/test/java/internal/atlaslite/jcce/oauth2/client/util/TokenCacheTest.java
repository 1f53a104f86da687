/*
 * Fills TokenCache instances with named items and checks what survives. It covers manual cleanup
 * after a delete and an already-expired put, a large cache built without bounds, and cleanup
 * driven by a scheduled executor. Both tests read the cleanup summary from a buffer behind the
 * logger.
 */
package internal.atlaslite.jcce.oauth2.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.client.ProviderFixture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * TokenCache keeps payloads until they expire and drops expired ones on cleanup, by hand or
 * on a scheduled executor.
 */
public class TokenCacheTest
{
  /**
   * The record component's accessor supplies the loggable name the interface asks for.
   */
  record Item(String getLoggableName) implements HasLoggableName
  {
  }


  /**
   * A StringBuffer is used because in the executor test the cleanup thread appends while the test
   * thread reads.
   */
  private final StringBuffer m_log = new StringBuffer();
  private final CommonLogger m_logger = ProviderFixture.logger(m_log);


  @Test
  void payloadsLiveUntilExpiryAndCleanupDropsTheRest()
  {
    final long later = System.currentTimeMillis() + 60000;
    // With no executor and a one-hour period, cleanup runs only when it is called by hand below.
    final TokenCache<Item> cache = TokenCache.newInstance(0, 0, 1, TimeUnit.HOURS, null, m_logger);
    cache.put("live", new Item("a"), later);
    cache.put("gone", new Item("b"), later);
    // This entry expired a millisecond ago, so cleanup counts it as expired.
    cache.put("old", new Item("c"), System.currentTimeMillis() - 1);
    cache.delete("gone");
    cache.cleanup();
    // gone was already deleted, so cleanup drops only old and keeps live.
    assertTrue(m_log.toString().contains("dropped 1 expired item(s), kept 1"), m_log.toString());
    assertEquals("a", cache.get("live").getLoggableName());
    assertNull(cache.get("gone"));
    assertNull(cache.get("old"));
    // After 300 puts the first key is still present, so nothing is evicted at this size.
    final TokenCache<Item> unbounded = TokenCache.newInstance(60000L);
    for (int i = 0; i < 300; ++i)
    {
      unbounded.put("k" + i, new Item("v"), later);
    }
    assertEquals("v", unbounded.get("k0").getLoggableName());
  }


  @Test
  void executorRunsCleanup()
           throws Exception
  {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    try
    {
      // Sets a 20 ms period on the executor. The loop polls the log for up to 100 × 20 ms, about
      // two seconds.
      final TokenCache<Item> cache = TokenCache.newInstance(0, 0, 20, TimeUnit.MILLISECONDS, executor, m_logger);
      cache.put("old", new Item("c"), System.currentTimeMillis() - 1);
      for (int i = 0; i < 100 && !m_log.toString().contains("dropped 1"); ++i)
      {
        Thread.sleep(20);
      }
      assertTrue(m_log.toString().contains("dropped 1"), m_log.toString());
      assertNull(cache.get("old"));
    }
    finally
    {
      // Stops the periodic cleanup so its thread does not outlive the test.
      executor.shutdownNow();
    }
  }

}
