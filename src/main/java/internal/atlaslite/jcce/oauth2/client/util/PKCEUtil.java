package internal.atlaslite.jcce.oauth2.client.util;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for constructing and validating PKCE (as defined in RFC 7636).
 */
public abstract class PKCEUtil
    {
    /**
     * Generate a verifier from 32 random bytes, per
     * Section 4.1 of RFC 7636.
     */
    public static String generateVerifier()
        {
        return generateVerifier(32);
        }
    
    /**
     * Generate a Base-64 URL-safe string without padding,
     * suitable to use as a PKCE Verifier.
     * 
     * @param numBytes
     *            The number of random bytes that this
     *            should represent.
     *            <p>
     *            Please keep in mind that the size of the
     *            resulting string will be at least 4/3 times
     *            the size of the initial byte array, as
     *            Base-64 encodes 4 units (characters, here)
     *            for every 3 sets of bytes.  Note: This
     *            method does not pad the resulting string,
     *            so the result will be no larger than
     *            <code>CEIL(numBytes / 3) * 4</code>.
     *            <p>
     *            Section 4.1 of RFC 7636 requires a
     *            <em>minimum</em> of 32 bytes, but does
     *            <em>not</em> require padding the encoded
     *            result, so providing <code>32</code> should
     *            result in a string that is <b>at least</b>
     *            <code>42</code> characters in length (after
     *            padding characters are stripped).
     * @see    #encode
     */
    public static String generateVerifier(final int numBytes)
        {
        // Thirty-two bytes is the floor this method enforces: 32 bytes encode to 43 characters,
        // which meets the 43-character minimum verifier length of RFC 7636.
        if(numBytes < 32)
            {
            throw(new IllegalArgumentException("At least 32 " +
                "random bytes must be generated."));
            }

        // Ninety-six bytes encode to exactly 128 characters with no padding, the RFC 7636 maximum
        // verifier length, so a larger value would produce an out-of-range verifier.
        if(numBytes > 96)
            {
            throw(new IllegalArgumentException("No more " +
                "than 96 random bytes may be generated."));
            }

        final byte[] rawVer = new byte[numBytes];
        RandomUtil.fillWithRandom(rawVer);
        return(encode(rawVer));
        }

    /**
     * Create a challenge from a verifier. 
     * 
     * @param   verifier
     *          The original verifier.
     * @param   hasher
     *          The algorithm used for hashing,
     *          if any.
     *          <p>
     *          When not present (<code>null</code>) or <code>NONE</code>,
     *          the <strong>Verifier</strong> value is returned as-is (no
     *          hashing or encoding is performed).
     * @return  Returns a Base-64 URL-encoded hash of the verifier, or the
     *          verifier itself when no hashing is performed.
     * @see     #encode
     */
    public static String createChallenge(final String verifier,
        final HashAlgorithm hasher) throws NoSuchAlgorithmException
        {
        // The verifier is hashed as US-ASCII bytes; a null or NONE hasher returns the verifier
        // unchanged, which matches the "plain" challenge method. A null verifier with a real
        // hasher fails on getBytes.
        return((hasher == null) || (hasher == HashAlgorithm.NONE) ?
               verifier : encode(HashDigests.digest(verifier.getBytes(StringUtil.US_ASCII),hasher)));
        }

    /**
     * Encode an array of bytes into a Base64 URL-safe encoding
     * without padding characters, per Section 4.1 of RFC 7636.
     * 
     * @param bytes The bytes in question.
     * @return Return the Base64 URL-encoded value.
     */
    public static String encode(final byte[] bytes)
        {
        // RFC 7636 specs that padding characters should be omitted
        // from the Base-64 encoded string.
        final String ret = Base64Util.encodeURL(bytes);
        // Padding can only appear at the end, so cutting at the first '=' drops all of it; for 32
        // bytes the 44-character padded form becomes 43 characters.
        final int eqIndexOf = ret.indexOf('=');
        // The test is greater than zero, so an empty input, whose encoding has no '=', is returned
        // as an empty string.
        return(eqIndexOf>0 ? ret.substring(0,eqIndexOf) : ret);
        }
    }
