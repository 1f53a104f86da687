package internal.atlaslite.jcce.oauth2.client.util;

import internal.atlaslite.jcce.collections.FlipCache;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsExpired;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A collection of OAuth2 tokens, expirations, and UserInfo payloads.
 * 
 * @param <T> The type of objects to expose.
 */
public class TokenCache<T extends HasLoggableName>
    {
    /**
     * Used whenever the caller passes an initial size below 1, including every single-argument and
     * two-argument factory call.
     */
    private static final int DEFAULT_CACHE_SIZE = 200;
    private final FlipCache<String,TokenAndPayload<T>> m_cache;

    private TokenCache(final int initMaxItemCount,
        final int maxItemCount, final long itemExpiryPeriod,
        final TimeUnit expiryTU, final ScheduledExecutorService executor,
        final CommonLogger logger)
        {
        // Protect against nonsense.
        final int initMaxItemCountFinal = (initMaxItemCount < 1 ?
            DEFAULT_CACHE_SIZE : initMaxItemCount);

        // A null time unit falls back to milliseconds, so a bare period is read as milliseconds.
        // The item count, period, executor and logger go to FlipCache unchecked.
        this.m_cache = new FlipCache<>(initMaxItemCountFinal,maxItemCount,
            itemExpiryPeriod,(expiryTU==null?TimeUnit.MILLISECONDS:expiryTU),
            executor,logger);
        }

    /*========================*
     * Factory Methods        *
     *========================*/

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period, and the default number be a
     * maximum item count that starts at 200
     * and grows from there (filling--no giant gaps).
     * <p>
     * The default units of measurement are milliseconds
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param maxItemAlivePeriod  The maximum amount of time (measured in
     *                            milliseconds) that an item should be kept
     *                            before being considered out of date and
     *                            being flushed.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final long maxItemAlivePeriod)
        {
        // A null time unit is passed on and becomes milliseconds in the constructor.
        return(newInstance(maxItemAlivePeriod,null));
        }

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period, and the default number be a
     * maximum item count that starts at 200
     * and grows from there (filling--no giant gaps).
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param maxItemAlivePeriod  The maximum amount of time that an item should
     *                            be kept before being considered out of date and
     *                            being flushed.
     * @param expiryTU            The time units used for the above parameter.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final long maxItemAlivePeriod,
        final TimeUnit expiryTU)
        {
        // An initial size of 0 selects the default size of 200.
        return(newInstance(0,maxItemAlivePeriod,expiryTU));
        }

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period and pool size.
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param startPoolSize       The initial size to fill out the pools.
     *                            Providing a value less than 1 will result in
     *                            using a default pool size. 
     * @param maxItemAlivePeriod  The maximum amount of time that an item should
     *                            be kept before being considered out of date and
     *                            being flushed.
     * @param expiryTU            The time units used for the above parameter.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final int startPoolSize,
        final long maxItemAlivePeriod, final TimeUnit expiryTU)
        {
        // The maximum item count is set equal to the initial size, and neither an executor nor a
        // logger is attached, so cleanup must be called by hand.
        return(newInstance(startPoolSize,startPoolSize,maxItemAlivePeriod,expiryTU,null,null));
        }

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period, initial pool size and maximum item count.
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param startPoolSize       The initial size to fill out the pools.
     *                            Providing a value less than 1 will result in
     *                            using a default pool size. 
     * @param maxItemCount        The maximum number of items to be stored in the cache
     *                            at once.  Note that once the cache is full, previous
     *                            items start getting removed.
     * @param maxItemAlivePeriod  The maximum amount of time that an item should
     *                            be kept before being considered out of date and
     *                            being flushed.
     * @param expiryTU            The time units used for the above parameter.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final int startPoolSize,
        final int maxItemCount, final long maxItemAlivePeriod, final TimeUnit expiryTU)
        {
        // No executor is attached here, so expired entries leave the cache only when cleanup is
        // called.
        return(newInstance(startPoolSize,maxItemCount,maxItemAlivePeriod,expiryTU,null,null));
        }

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period, initial pool size and maximum item count.
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param startPoolSize       The initial size to fill out the pools.
     *                            Providing a value less than 1 will result in
     *                            using a default pool size. 
     * @param maxItemCount        The maximum number of items to be stored in the cache
     *                            at once.
     * @param maxItemAlivePeriod  The maximum amount of time that an item should
     *                            be kept before being considered out of date and
     *                            being flushed.
     * @param expiryTU            The time units used for the above parameter.
     * @param executor            An associated {@link ScheduledExecutorService} that will manage
     *                            the scheduled invocation of {@link #cleanup} to remove all
     *                            expired items.  This can be {@code null}, which prevents this
     *                            automatic invocation.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final int startPoolSize,
        final int maxItemCount, final long maxItemAlivePeriod, final TimeUnit expiryTU,
        final ScheduledExecutorService executor)
        {
        return(newInstance(startPoolSize,maxItemCount,maxItemAlivePeriod,expiryTU,executor,null));
        }

    /**
     * Create a new TokenAndPayload queue with the specified
     * expiry period, initial pool size and maximum item count.
     * 
     * @param <T>                 The type of the UserInfo class.
     * @param startPoolSize       The initial size to fill out the pools.
     *                            Providing a value less than 1 will result in
     *                            using a default pool size. 
     * @param maxItemCount        The maximum number of items to be stored in the cache
     *                            at once.
     * @param maxItemAlivePeriod  The maximum amount of time that an item should
     *                            be kept before being considered out of date and
     *                            being flushed.
     * @param expiryTU            The time units used for the above parameter.
     * @param executor            An associated {@link ScheduledExecutorService} that will manage
     *                            the scheduled invocation of {@link #cleanup} to remove all
     *                            expired items.  This can be {@code null}, which prevents this
     *                            automatic invocation.
     * @param logger              An associated {@link CommonLogger} to document errors.
     *                            This can be {@code null}.
     * @return Returns the newly-created cache.
     */
    public static <T extends HasLoggableName> TokenCache<T> newInstance(final int startPoolSize,
        final int maxItemCount, final long maxItemAlivePeriod, final TimeUnit expiryTU,
        final ScheduledExecutorService executor, final CommonLogger logger)
        {
        return(new TokenCache<>(startPoolSize,maxItemCount,maxItemAlivePeriod,expiryTU,executor, logger));
        }

    /**
     * @see FlipCache
     */
    protected FlipCache<String, TokenAndPayload<T>> getCache()
        {
        return(this.m_cache);
        }

    /**
     * Place a new payload and its expiration
     * on the list.
     * 
     * @param sessionID The session's public ID.
     * @param payload   The payload to store.
     * @param expires   The expiry, measured in milliseconds (See
     *                  {@link System#currentTimeMillis()}}).
     */
    public void put(final String sessionID, final T payload, final long expires)
        {
        // A second put for the same session ID goes to FlipCache with the same key, whatever that
        // does with an existing entry.
        this.getCache().put(sessionID,new TokenAndPayload<T>(payload,expires));
        }

    /**
     * Fetch the payload associated with the
     * provided session ID.
     * 
     * @param sessionID The session's public ID.
     * @return The payload, or {@code null} if none is cached.
     */
    public T get(final String sessionID)
        {
        // The payload is returned whether or not its expiration has passed; expiry is left to the
        // cache and to cleanup.
        final TokenAndPayload<T> tokenPayload = this.m_cache.get(sessionID);
        // A null result means either no entry exists or the stored payload itself was null.
        return(tokenPayload != null ? tokenPayload.getPayload() : null);
        }

    /**
     * @see FlipCache#remove
     */
    public void delete(final String key)
        {
        this.getCache().remove(key);
        }

    /**
     * @see FlipCache#cleanup
     */
    public void cleanup()
        {
        this.getCache().cleanup();
        }

    /**
     * A single entry of a {@link TokenCache}: a payload and its expiration.
     */
    private static class TokenAndPayload<T extends HasLoggableName> implements HasIsExpired, HasBuildString
        {
        private final T m_payload;
        private final long m_expiration;

        private TokenAndPayload(final T payload, final long expiration)
            {
            this.m_payload = payload;
            this.m_expiration = expiration;
            }

        /**
         * Get the payload associated with this object.
         */
        public T getPayload()
            {
            return(this.m_payload);
            }

        /**
         * Return the expiration (as 
         * {@link System#currentTimeMillis()}).
         */
        public long getExpiration()
            {
            return(this.m_expiration);
            }

        /*==================================*
         * HasIsExpired Interface Methods   *
         *==================================*/

        @Override
        public boolean isExpired()
            {
            // Comparison is strict, so an entry whose expiration equals the current millisecond is
            // not yet expired. This assumes put was given an absolute epoch time, not a duration.
            return(this.getExpiration() < System.currentTimeMillis());
            }

        /*===================================*
         * HasBuildString Interface Methods  *
         *===================================*/

        @Override
        public StringBuilder buildString(final StringBuilder sb, final int indentLevel)
            {
            StringUtil.toStringSimpleClass(sb,this,indentLevel);
            // The payload is printed abbreviated, which keeps long token values short in log
            // output.
            StringUtil.toStringAbbreviated(sb,"Item",this.getPayload(),indentLevel+1);
            StringUtil.toStringLogDate(sb,"Expiration",this.getExpiration(),indentLevel+1);
            return(sb);
            }

        /*===================================*
         * Base Object Override Methods      *
         *===================================*/

        /**
         * Return a human-readable representation of this instance.
         */
        @Override
        public final String toString()
            {
            return(this.buildString(new StringBuilder(128),0).toString());
            }

        } // End of private inner class (TokenAndPayload).

    }
