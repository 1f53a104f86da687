// A plain stand-in for the OpenID provider that the client library talks to (used by the tests and
// the example); it is not part of the library. This file holds its keys and JOSE helpers (Nimbus).
package stubs.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The provider's RSA signing and encryption keys (made at start) and its JOSE operations. */
final class Keys
{
  static final SecureRandom RANDOM = new SecureRandom();

  final RSAKey m_sig;
  final RSAKey m_enc;

  @SuppressWarnings( "deprecation" ) // x5t (SHA-1) is still published for clients that select by it
  Keys() throws Exception
  {
    final String id = UUID.randomUUID().toString().substring( 0, 8 );
    final RSAKey sig = new RSAKeyGenerator( 2048 ).generate();
    final byte[] cert = selfSignedCert( sig, "CN=Stand-in provider" );
    m_sig = new RSAKey.Builder( sig ).keyUse( KeyUse.SIGNATURE ).keyID( "sig-" + id )
        .x509CertChain( List.of( Base64.encode( cert ) ) )
        .x509CertSHA256Thumbprint( Base64URL.encode( hash( "SHA-256", cert ) ) )
        .x509CertThumbprint( Base64URL.encode( hash( "SHA-1", cert ) ) ).build();
    m_enc = new RSAKeyGenerator( 2048 ).keyUse( KeyUse.ENCRYPTION ).keyID( "enc-" + id ).generate();
  }

  /** The public JWKS. */
  JWKSet publicJwks()
  {
    return new JWKSet( List.of( m_sig, m_enc ) ).toPublicJWKSet();
  }

  /** Signs claims with the provider key (RS*, PS*) or the client secret (HS*, kid = client id). */
  String sign( final JWTClaimsSet claims, final String typ, final String alg, final Settings.Client c )
      throws JOSEException
  {
    final JWSAlgorithm a = JWSAlgorithm.parse( alg );
    final boolean hmac = JWSAlgorithm.Family.HMAC_SHA.contains( a );
    final SignedJWT jwt = new SignedJWT( new JWSHeader.Builder( a ).type( new JOSEObjectType( typ ) )
        .keyID( hmac ? c.id() : m_sig.getKeyID() ).build(), claims );
    jwt.sign( hmac ? new MACSigner( c.secret().getBytes( StandardCharsets.UTF_8 ) ) : new RSASSASigner( m_sig ) );
    return jwt.serialize();
  }

  /** Encrypts a signed token (nested JWT, cty JWT) as the client is registered for, else as is. */
  String protect( final String signed, final Settings.Client c ) throws JOSEException
  {
    final JWEAlgorithm alg = c.encAlg();
    if ( alg == null ) return signed;
    final JWEEncrypter enc;
    String kid = c.id();
    if ( JWEAlgorithm.Family.RSA.contains( alg ) ) {
      final RSAKey key = (RSAKey) c.jwks().getKeys().stream()
          .filter( k -> k instanceof RSAKey && k.getKeyUse() != KeyUse.SIGNATURE ).findFirst()
          .orElseThrow( () -> new JOSEException( "no RSA encryption key for " + c.id() ) );
      enc = new RSAEncrypter( key );
      kid = key.getKeyID();
    }
    else {
      enc = new DirectEncrypter( fromSecret( c.secret(), c.encEnc().cekBitLength() ) );
    }
    final JWEObject jwe = new JWEObject( new JWEHeader.Builder( alg, c.encEnc() ).contentType( "JWT" )
        .keyID( kid ).build(), new Payload( signed ) );
    jwe.encrypt( enc );
    return jwe.serialize();
  }

  /** The decrypter for a JWE sent to the provider: its enc key, or a key from the client secret. */
  JWEDecrypter decrypter( final JWEHeader h, final Settings.Client c ) throws JOSEException
  {
    final JWEAlgorithm alg = h.getAlgorithm();
    if ( JWEAlgorithm.Family.RSA.contains( alg ) ) return new RSADecrypter( m_enc );
    if ( c == null || c.secret() == null ) throw new JOSEException( "no key for " + alg );
    if ( JWEAlgorithm.DIR.equals( alg ) ) {
      return new DirectDecrypter( fromSecret( c.secret(), h.getEncryptionMethod().cekBitLength() ) );
    }
    return new AESDecrypter( fromSecret( c.secret(), kwBits( alg ) ) );
  }

  /** Whether the JWS verifies with the client's secret (HS*) or one of its public keys. */
  static boolean verify( final SignedJWT jws, final Settings.Client c )
  {
    final JWSAlgorithm alg = jws.getHeader().getAlgorithm();
    try {
      if ( JWSAlgorithm.Family.HMAC_SHA.contains( alg ) ) {
        return c.secret() != null && jws.verify( new MACVerifier( c.secret().getBytes( StandardCharsets.UTF_8 ) ) );
      }
      for ( final JWK k : c.jwks().getKeys() ) {
        if ( k.getKeyUse() == KeyUse.ENCRYPTION ) continue;
        final JWSVerifier v = verifier( k, alg );
        if ( v != null && jws.verify( v ) ) return true;
      }
    }
    catch ( final JOSEException e ) {
      // not verified
    }
    return false;
  }

  /** A verifier for an asymmetric public JWK and algorithm, or null. */
  static JWSVerifier verifier( final JWK k, final JWSAlgorithm alg ) throws JOSEException
  {
    if ( k instanceof RSAKey r && JWSAlgorithm.Family.RSA.contains( alg ) ) return new RSASSAVerifier( r );
    if ( k instanceof ECKey e && JWSAlgorithm.Family.EC.contains( alg ) ) return new ECDSAVerifier( e );
    return null;
  }

  /** OpenID Connect Core 10.2: left-truncated SHA-2 hash of the secret's UTF-8 octets. */
  static SecretKey fromSecret( final String secret, final int bits )
  {
    final String hashAlg = bits <= 256 ? "SHA-256" : bits <= 384 ? "SHA-384" : "SHA-512";
    return new SecretKeySpec( Arrays.copyOf( hash( hashAlg, secret.getBytes( StandardCharsets.UTF_8 ) ), bits / 8 ), "AES" );
  }

  static int kwBits( final JWEAlgorithm alg )
  {
    return Integer.parseInt( alg.getName().substring( 1, 4 ) );
  }

  /** The at_hash of OpenID Connect Core 3.1.3.6 for a token and the ID token's alg. */
  static String tokenHash( final String token, final String alg )
  {
    final String h = alg.endsWith( "384" ) ? "SHA-384" : alg.endsWith( "512" ) ? "SHA-512" : "SHA-256";
    final byte[] d = hash( h, token.getBytes( StandardCharsets.US_ASCII ) );
    return Base64URL.encode( Arrays.copyOf( d, d.length / 2 ) ).toString();
  }

  static byte[] hash( final String alg, final byte[] data )
  {
    try {
      return MessageDigest.getInstance( alg ).digest( data );
    }
    catch ( final Exception e ) {
      throw new IllegalStateException( e );
    }
  }

  static String random()
  {
    final byte[] b = new byte[ 24 ];
    RANDOM.nextBytes( b );
    return Base64URL.encode( b ).toString();
  }

  /** A minimal self-signed X.509 v3 certificate (DER), SHA256withRSA, valid ten years. */
  static byte[] selfSignedCert( final RSAKey key, final String cn ) throws Exception
  {
    final byte[] algId = der( 0x30, der( 0x06, new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xF7, 0x0D, 1, 1, 0x0B } ), der( 0x05 ) );
    final byte[] name = der( 0x30, der( 0x31, der( 0x30, der( 0x06, new byte[] { 0x55, 4, 3 } ),
        der( 0x0C, cn.substring( 3 ).getBytes( StandardCharsets.UTF_8 ) ) ) ) );
    final SimpleDateFormat f = new SimpleDateFormat( "yyMMddHHmmss'Z'" );
    f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    final long now = System.currentTimeMillis();
    final byte[] validity = der( 0x30, der( 0x17, f.format( new Date( now - 86400000L ) ).getBytes( StandardCharsets.US_ASCII ) ),
        der( 0x17, f.format( new Date( now + 3650L * 86400000L ) ).getBytes( StandardCharsets.US_ASCII ) ) );
    final byte[] tbs = der( 0x30, der( 0xA0, der( 0x02, new byte[] { 2 } ) ),
        der( 0x02, new BigInteger( 63, RANDOM ).add( BigInteger.ONE ).toByteArray() ), algId, name,
        validity, name, key.toPublicKey().getEncoded() );
    final Signature s = Signature.getInstance( "SHA256withRSA" );
    s.initSign( key.toPrivateKey() );
    s.update( tbs );
    final byte[] sig = s.sign();
    final byte[] bits = new byte[ sig.length + 1 ];
    System.arraycopy( sig, 0, bits, 1, sig.length );
    return der( 0x30, tbs, algId, der( 0x03, bits ) );
  }

  /** A DER TLV of the given tag whose content is the concatenated parts. */
  static byte[] der( final int tag, final byte[]... parts )
  {
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    for ( final byte[] p : parts ) content.writeBytes( p );
    final int n = content.size();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write( tag );
    if ( n < 0x80 ) out.write( n );
    else if ( n < 0x100 ) { out.write( 0x81 ); out.write( n ); }
    else if ( n < 0x10000 ) { out.write( 0x82 ); out.write( n >> 8 ); out.write( n ); }
    else { out.write( 0x83 ); out.write( n >> 16 ); out.write( n >> 8 ); out.write( n ); }
    out.writeBytes( content.toByteArray() );
    return out.toByteArray();
  }
}
