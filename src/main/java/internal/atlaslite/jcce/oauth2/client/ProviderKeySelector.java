/*
 * Picks keys for verifying and decrypting JOSE objects from a provider's JWK set, and derives
 * symmetric keys from the client's secrets. Public-key lookups scan the key set by algorithm, key
 * ID, certificate thumbprint, certificate or encoded key. Every private-key method and the
 * algorithm-only symmetric lookup return null. Symmetric lookup by key ID tries the key set first,
 * then derives a key from the matching client secret and caches it under a read-write lock.
 */
package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/*pp*/ class ProviderKeySelector
    implements JOSEKeySelector
{
    /**
     * Guards only m_clientKeys; the key set and credentials are read without it.
     */
    private final ReadWriteLock   m_lock              = new ReadWriteLock();
    private final JWKeySet        m_jwks;
    private final HasClientSecrets
                                  m_clientCredentials;
    /**
     * Derived secret keys, keyed by the secret's SHA-256 digest followed by the algorithm name;
     * null until the first derivation, and entries may hold null for secrets that yielded no key.
     */
    private       Map<String,SecretKey>
                                  m_clientKeys;


    /*pp*/ ProviderKeySelector( JWKeySet jwks, HasClientSecrets creds )
    {
        m_jwks              = jwks;
        m_clientCredentials = creds;
    }


    protected ReadWriteLock getLock()
    {
        return m_lock;
    }

    protected JWKeySet getJwks()
    {
        return m_jwks;
    }

    protected HasClientSecrets getClientCredentials()
    {
        return m_clientCredentials;
    }


    /**
     * Returns whether the specified key is suitable for the specified algorithm.
     *
     * @param alg  The algorithm name.
     * @param key  The candidate key, or {@code null} for none.
     *
     * @return  {@code true} if the key is not {@code null} and it is suitable for use with the specified algorithm;
     *          {@code false} otherwise.
     */
    protected boolean isKeyFor( String alg, JWKey key )
    {
        // The key's type must fit the algorithm before its "use" or "key_ops" restrictions are
        // weighed.
        if( key == null || !JWA.isKeyFor(alg, key.getKey()) )
            return false;

        boolean isKeyForAlgUse_;
        // A restricted key passes when its "use" matches the algorithm's family or its "key_ops"
        // holds the matching operation: RS256 with use "sig" passes, while with use "enc" it
        // passes only if key_ops holds "verify". Algorithms in no listed family fail.
        if( !StringUtil.isDefined(key.getUse()) && CollectionUtil.isEmpty(key.getKeyOps()) )
        {
            // A key without "use" or "key_ops" restrictions may be used for any algorithm it fits.
            isKeyForAlgUse_ = true;
        }
        else if( JWA.isSignatureAlgorithm(alg) )
            isKeyForAlgUse_ = "sig".equals(key.getUse()) || key.getKeyOps().contains("verify");
        else if( JWA.isKeyWrappingAlgorithm(alg) )
            isKeyForAlgUse_ = "enc".equals(key.getUse()) || key.getKeyOps().contains("unwrapKey");
        else if( JWA.isKeyAgreementAlgorithm(alg) )
            isKeyForAlgUse_ = "enc".equals(key.getUse()) || key.getKeyOps().contains("deriveKey");
        else if( "dir".equals(alg) )
            isKeyForAlgUse_ = "enc".equals(key.getUse()) || key.getKeyOps().contains("decrypt");
        else
            isKeyForAlgUse_ = false;

        return isKeyForAlgUse_;
    }


    public PublicKey getPublicKey( String alg )
    {
        // Returns the first suitable key in the key set's order, so that order decides when
        // several keys fit.
        for( JWKey key : getJwks().getKeys() )
        {
            if( (key.getPublicKey() != null) && isKeyFor(alg, key) )
                return key.getPublicKey();
        }

        return null;
    }

    @Override
    public PublicKey getPublicKey( String alg, String kid )
    {
        // Only the key carrying this ID is considered; there is no fallback to other keys in the
        // set.
        JWKey providerKey = getJwks().getKey( kid );
        if( (providerKey != null) && (providerKey.getPublicKey() != null) && isKeyFor(alg, providerKey) )
            return providerKey.getPublicKey();
        else
            return null;
    }

    @Override
    public PublicKey getPublicKey( String alg, byte[] certTp )
    {
        for( JWKey key : getJwks().getKeys() )
        {
            // The given thumbprint may match either of the key's two stored thumbprint forms.
            if( (key.getPublicKey() != null) && isKeyFor(alg, key) &&
                ( Arrays.equals(key.getCertificateThumbprint(), certTp) ||
                  Arrays.equals(key.getCertificateThumbprint_S256(), certTp) ) )
            {
                return key.getPublicKey();
            }
        }

        return null;
    }

    @Override
    public PublicKey getPublicKey( String alg, X509Certificate cert )
    {
        try
        {
            byte[] certMatchBytes = null;
            for( JWKey key : getJwks().getKeys() )
            {
                // Unlike the ID and thumbprint lookups, this checks key type alone through
                // JWA.isKeyFor, so "use" and "key_ops" restrictions do not apply here.
                if( (key.getPublicKey() != null) && JWA.isKeyFor(alg, key.getPublicKey()) &&
                    !CollectionUtil.isEmpty(key.getCertChain()) )
                {
                    // The certificate is encoded lazily, only once a candidate key with a chain
                    // exists, and then reused for each comparison.
                    if( certMatchBytes == null )
                        certMatchBytes = cert.getEncoded();

                    // Only the first certificate of each key's chain is compared.
                    if( Arrays.equals(certMatchBytes, CollectionUtil.getFirst(key.getCertChain()).getEncoded()) )
                        return key.getPublicKey();
                }
            }
        }
        catch( CertificateEncodingException e )
        {
            // An encoding failure ends the search with null, just as no match would.
            ; // Not much we can do; ignore the error and return null
        }

        return null;
    }

    public PublicKey getPublicKey( String alg, PublicKey issuerKey )
    {
        // Keys are compared by their encoded form.
        byte[] issuerKeyBytes = null;
        for( JWKey key : getJwks().getKeys() )
        {
            if( (key.getPublicKey() != null) && JWA.isKeyFor(alg, key.getPublicKey()) )
            {
                // The issuer key is encoded once, on the first candidate; if it has no encoded
                // form, the lookup returns null.
                if( issuerKeyBytes == null )
                    if( (issuerKeyBytes = issuerKey.getEncoded()) == null )
                        return null; // can't be compared

                if( Arrays.equals(issuerKeyBytes, key.getPublicKey().getEncoded()) )
                    return key.getPublicKey();
            }
        }

        return null;
    }


    public PrivateKey getPrivateKey( String alg )
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey( String alg, String kid )
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey( String alg, byte[] certTp )
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey( String alg, X509Certificate cert )
    {
        return null;
    }

    public PrivateKey getPrivateKey( String alg, PublicKey pubKey )
    {
        return null;
    }

    public SecretKey getSymmetricKey( String alg )
    {
        return null;
    }

    @Override
    public SecretKey getSymmetricKey( String alg, String kid )
    {
        // A key-set entry with this ID that fits the algorithm wins, and the client secret is
        // consulted only otherwise.
        JWKey key = getJwks().getKey( kid );
        if( (key != null) && JWA.isKeyFor(alg, key.getKey()) )
            return (SecretKey)key.getKey();

        SecretKey key_ = null;
        if( getClientCredentials() != null )
        {
            char[] clientCred = getClientCredentials().getClientSecret( kid );
            if( !ArrayUtil.isEmpty(clientCred) )
            {
                byte[] utf8 = StringUtil.toUTF8Bytes( clientCred );
                try
                {
                    String credDigest = HashDigests.sha256Digest( utf8 );
                    // Appending the algorithm gives each secret and algorithm pair its own entry,
                    // so one secret used for two algorithms is derived and cached twice.
                    String tableKey   = credDigest + alg;

                    boolean found = false;
                    // The read-locked pass is the fast path; "found" separates a cached null from
                    // an absent entry, so a secret that yielded no key is not derived again.
                    try( ReadWriteLock.LockState lock = getLock().lockForRead() )
                    {
                        if( m_clientKeys != null )
                        {
                            if( (found = m_clientKeys.containsKey(tableKey)) )
                                key_ = m_clientKeys.get( tableKey );
                        }
                    }

                    if( !found )
                    {
                        try( ReadWriteLock.LockState lock = getLock().lockForWrite() )
                        {
                            // Checks again under the write lock, because another thread may have
                            // stored the entry between releasing the read lock and taking this
                            // one.
                            if( m_clientKeys != null && m_clientKeys.containsKey(tableKey) )
                            {
                                key_ = m_clientKeys.get( tableKey );
                            }
                            else
                            {
                                try
                                {
                                    key_ = IdTokenSecretKeyGenerator.keyFromSecret( clientCred, alg );
                                }
                                catch( JWAInvalidKeyException | IllegalArgumentException e )
                                {
                                    ; // no key can be derived from the secret; a null entry is cached
                                }

                                // The map is created lazily and only while the write lock is held.
                                if( m_clientKeys == null )
                                    m_clientKeys = new HashMap<>();
                                m_clientKeys.put( tableKey, key_ );
                            }
                        }
                    }
                }
                finally
                {
                    // The secret's characters and its UTF-8 bytes are wiped whether or not
                    // derivation succeeded or threw.
                    ArrayUtil.secureClear( clientCred );
                    ArrayUtil.secureClear( utf8 );
                }
            }
        }
        // Null when no key-set entry matched and there are no credentials, the secret is empty, or
        // no key could be derived from it.
        return key_;
    }

}
