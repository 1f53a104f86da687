package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jws.Base64Url;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.LinkedHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.impl.AESGCMKW;
import com.nimbusds.jose.crypto.impl.AESKW;
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.crypto.impl.PBKDF2;
import com.nimbusds.jose.crypto.impl.PRFParams;
import com.nimbusds.jose.crypto.impl.RSA1_5;
import com.nimbusds.jose.crypto.impl.RSA_OAEP;
import com.nimbusds.jose.crypto.impl.RSA_OAEP_SHA2;
import com.nimbusds.jose.crypto.opts.CipherMode;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;

/**
 * A JWE to be encrypted into compact serialization (RFC 7516 section 7.1). The header is this
 * project's own JSON, including the parameters key management adds ("epk", "iv", "tag", "p2s",
 * "p2c"); key management and content encryption are computed by Nimbus.
 */
public class GenericJWE
{
  
  /**
   * "dir" is handled apart from the key management algorithms JWA recognizes: it has no key to
   * manage.
   */
  private static final String DIR = "dir";
  
  /**
   * PBKDF2 iteration count for PBES2 (RFC 7518 section 4.8.1.2 asks for at least 1000).
   */
  private static final int PBES2_ITERATIONS = 100000;
  
  /**
   * 16 random bytes of salt, new for each serialization and sent in the header as "p2s".
   */
  private static final int PBES2_SALT_BYTES = 16;
  
  private static final int GCMKW_IV_BYTES = 12;
  
  /**
   * One shared generator for ephemeral keys, generated CEKs, salts and IVs.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  
  private final JWEHeader m_header = new JWEHeader();
  private byte[] m_payload;
  private String m_alg;
  private Key m_key;
  private String m_enc;
  private SecretKey m_cek;
  
  
  /**
   * Creates an empty JWE; {@link GenericJWEFactory#newInstance()} is the public way.
   */
  protected GenericJWE()
  {
  }
  
  
  /**
   * Sets the plaintext.
   *
   * @param payload  The plaintext bytes.
   */
  public void setRawPayload(final byte[] payload)
  {
    // The array is kept as given, not copied, so changes to it before serialization change the
    // plaintext.
    m_payload = payload;
  }
  
  
  /**
   * Returns the protected header; "alg" and "enc" are written into it on serialization.
   *
   * @return  The header.
   */
  public JWEHeader getHeader()
  {
    return m_header;
  }
  
  
  /**
   * Sets the key management algorithm (also written as the header's "alg") and the recipient's
   * key: an RSA public key for RSA1_5 and RSA-OAEP*, an EC public key for ECDH-ES*, the AES key
   * for A*KW and A*GCMKW, the password as a secret key for PBES2-*, and no key ({@code null})
   * for "dir".
   *
   * @param alg  The "alg" value.
   * @param key  The key management key.
   */
  public void setKeyManagement(final String alg, final Key key)
  {
    m_alg = alg;
    m_key = key;
    m_header.setAlgorithm(alg);
  }
  
  
  /**
   * Sets the content encryption algorithm (also written as the header's "enc") and the content
   * encryption key.
   *
   * @param enc  The "enc" value.
   * @param cek  The CEK: required for "dir"; {@code null} to generate one for key wrapping (for
   *             ECDH-ES without key wrapping the CEK is always derived).
   */
  public void setCEK(final String enc, final SecretKey cek)
  {
    m_enc = enc;
    m_cek = cek;
    m_header.setEncryptionAlgorithm(enc);
  }
  
  
  /**
   * Encrypts the payload and returns the compact serialization. Each call encrypts anew.
   *
   * @return  The compact JWE.
   *
   * @throws JWAInvalidKeyException  If a key does not fit its algorithm.
   * @throws JWValidationException   If an algorithm or the payload is missing or unsupported, or
   *                                 encryption fails.
   */
  public String getCompactSerialization()
         throws JWValidationException
  {
    final String alg = m_alg;
    final String enc = m_enc;
    // A null "alg" fails here before anything else is checked or written.
    if (alg == null || (!DIR.equals(alg) && !JWA.isKeyManagementAlgorithm(alg)))
      throw new JWValidationException("Unsupported JWE key management algorithm: " + alg);
    if (!JWA.isContentEncryptionAlgorithm(enc))
      throw new JWValidationException("Unsupported JWE content encryption algorithm: " + enc);
    if (m_payload == null)
      throw new JWValidationException("JWE has no payload");
    // A CEK given by the caller is checked against "enc" up front, so a size mismatch is reported
    // as a key error, not as a library failure.
    if (m_cek != null && !JWA.isKeyFor(enc, m_cek))
      throw new JWAInvalidKeyException("The content encryption key does not fit " + enc);
    
    // Written again because the header returned by getHeader() may have been edited since the
    // setters ran; the header must carry the algorithms actually used.
    m_header.setAlgorithm(alg);
    m_header.setEncryptionAlgorithm(enc);
    
    try
    {
      final EncryptionMethod method = EncryptionMethod.parse(enc);
      // Keys go to the library under the "AES" name, whatever JCA name the caller's key has.
      SecretKey cek = (m_cek == null) ? null : aesKey(m_cek);
      byte[] encryptedKey = null;
      
      if (DIR.equals(alg))
      {
        if (cek == null)
          throw new JWAInvalidKeyException("Direct encryption needs a content encryption key");
      }
      else if (JWA.isKeyAgreementAlgorithm(alg))
      {
        if (!(m_key instanceof ECPublicKey) || !JWA.isKeyFor(alg, m_key))
          throw new JWAInvalidKeyException("The key does not fit " + alg);
        
        final ECPublicKey recipient = (ECPublicKey) m_key;
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The ephemeral key pair is made on the recipient's curve, which ECDH requires.
        generator.initialize(recipient.getParams(), RANDOM);
        final KeyPair ephemeral = generator.generateKeyPair();
        final Curve curve = Curve.forECParameterSpec(recipient.getParams());
        final ECKey epk = new ECKey.Builder(curve, (ECPublicKey) ephemeral.getPublic()).build();
        // "epk" must be in the header before the KDF header is built from it and before the header
        // is encoded as additional authenticated data.
        m_header.setValue("epk", new LinkedHashMap<>(epk.toJSONObject()));
        
        final SecretKey sharedSecret = ECDH.deriveSharedSecret(recipient, ephemeral.getPrivate(), null);
        // The Concat KDF input is taken from this header's "alg", "enc" and any party info, so the
        // Nimbus header is parsed from the current JSON.
        final com.nimbusds.jose.JWEHeader kdfHeader = com.nimbusds.jose.JWEHeader.parse(m_header.toJson());
        final SecretKey sharedKey = ECDH.deriveSharedKey(kdfHeader, sharedSecret, new ConcatKDF("SHA-256"));
        if ("ECDH-ES".equals(alg))
        {
          // Plain ECDH-ES uses the derived key as the CEK; any CEK set by the caller is ignored
          // and no encrypted key is sent.
          cek = aesKey(sharedKey);
        }
        else
        {
          // ECDH-ES with key wrapping: the derived key only wraps the CEK.
          cek = (cek != null) ? cek : ContentCryptoProvider.generateCEK(method, RANDOM);
          encryptedKey = AESKW.wrapCEK(cek, aesKey(sharedKey), null);
        }
      }
      else if (JWA.isRSAAlgorithm(alg))
      {
        if (!(m_key instanceof RSAPublicKey) || !JWA.isKeyFor(alg, m_key))
          throw new JWAInvalidKeyException("The key does not fit " + alg + " (an RSA public key is needed)");
        
        final RSAPublicKey recipient = (RSAPublicKey) m_key;
        cek = (cek != null) ? cek : ContentCryptoProvider.generateCEK(method, RANDOM);
        if ("RSA1_5".equals(alg))
          encryptedKey = RSA1_5.encryptCEK(recipient, cek, null);
        else if ("RSA-OAEP".equals(alg))
          encryptedKey = RSA_OAEP.encryptCEK(recipient, cek, CipherMode.ENCRYPT_DECRYPT, null);
        else
          encryptedKey = RSA_OAEP_SHA2.encryptCEK(recipient, cek, 256, CipherMode.ENCRYPT_DECRYPT, null);
      }
      else
      {
        if (!(m_key instanceof SecretKey) || !JWA.isKeyFor(alg, m_key))
          throw new JWAInvalidKeyException("The key does not fit " + alg);
        
        cek = (cek != null) ? cek : ContentCryptoProvider.generateCEK(method, RANDOM);
        if (alg.startsWith("PBES2-"))
        {
          // "p2s" and "p2c" must be in the header before it is encoded, because the recipient
          // derives the same key from them.
          final byte[] salt = new byte[PBES2_SALT_BYTES];
          RANDOM.nextBytes(salt);
          m_header.setValue("p2s", Base64Url.encode(salt));
          m_header.setValue("p2c", Long.valueOf(PBES2_ITERATIONS));
          
          final JWEAlgorithm jweAlg = JWEAlgorithm.parse(alg);
          final SecretKey kek = PBKDF2.deriveKey(m_key.getEncoded(), PBKDF2.formatSalt(jweAlg, salt),
                                                 PBES2_ITERATIONS, PRFParams.resolve(jweAlg, null), null);
          encryptedKey = AESKW.wrapCEK(cek, aesKey(kek), null);
        }
        else if (alg.endsWith("GCMKW"))
        {
          // The IV goes into "iv" and the GCM tag into "tag"; both must be set before the header
          // is encoded.
          final byte[] iv = new byte[GCMKW_IV_BYTES];
          RANDOM.nextBytes(iv);
          final com.nimbusds.jose.util.Container<byte[]> ivHolder = new com.nimbusds.jose.util.Container<>(iv);
          final AuthenticatedCipherText wrapped = AESGCMKW.encryptCEK(cek, ivHolder, aesKey((SecretKey) m_key), null);
          m_header.setValue("iv", Base64Url.encode(ivHolder.get()));
          m_header.setValue("tag", Base64Url.encode(wrapped.getAuthenticationTag()));
          encryptedKey = wrapped.getCipherText();
        }
        else
        {
          encryptedKey = AESKW.wrapCEK(cek, aesKey((SecretKey) m_key), null);
        }
      }
      
      // The additional authenticated data is the encoded header exactly as it is serialized.
      final String encodedHeader = m_header.getEncoded();
      // The Nimbus "dir" header only selects content encryption with the CEK; it is never
      // serialized. The additional authenticated data is the project's own encoded header.
      final JWECryptoParts parts = new DirectEncrypter(cek).encrypt(
        new com.nimbusds.jose.JWEHeader(JWEAlgorithm.DIR, method),
        m_payload,
        encodedHeader.getBytes(StandardCharsets.US_ASCII));
      
      // The encrypted key part is empty for "dir" and plain ECDH-ES, giving two adjacent dots.
      return encodedHeader + '.' +
             ((encryptedKey == null) ? "" : Base64Url.encode(encryptedKey)) + '.' +
             parts.getInitializationVector().toString() + '.' +
             parts.getCipherText().toString() + '.' +
             parts.getAuthenticationTag().toString();
    }
    catch (JOSEException | GeneralSecurityException | ParseException e)
    {
      // Library and JCA failures are wrapped with the algorithm pair in the message; the cause is
      // kept.
      throw new JWValidationException("JWE encryption with " + alg + " and " + enc + " failed: " + e.getMessage(), e);
    }
  }
  
  
  /**
   * Returns the key's bytes as an AES key, whatever algorithm name the key was made with.
   */
  private static SecretKey aesKey(final SecretKey key)
  {
    return "AES".equals(key.getAlgorithm()) ? key : new SecretKeySpec(key.getEncoded(), "AES");
  }
  
}
