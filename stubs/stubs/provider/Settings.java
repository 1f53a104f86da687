// A plain stand-in for the OpenID provider that the client library talks to (used by the tests and
// the example); it is not part of the library. This file reads its clients and users from the
// settings file stubs/provider.properties.
package stubs.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** The stand-in provider's settings: clients, users, lifetimes and TLS key material. */
final class Settings
{
  /** A registered client. */
  record Client( String id, String secret, Set<String> authMethods, Set<String> grants,
      List<String> redirectUris, String scope, JWKSet jwks, X509Certificate tlsCert,
      String idTokenAlg, JWEAlgorithm encAlg, EncryptionMethod encEnc,
      boolean requireDPoP )
  {
    boolean allows( final String method ) { return authMethods.contains( method ); }

    boolean isPublic() { return allows( "none" ); }
  }

  /** A registered user. */
  record User( String name, String password, String sub, Map<String,Object> claims ) {}

  final Path m_dir;
  final Properties m_props = new Properties();
  final Map<String,Client> m_clients = new LinkedHashMap<>();
  final Map<String,User> m_users = new LinkedHashMap<>();

  /** Reads the file named by system property provider.settings, else stubs/provider.properties. */
  static Settings load() throws Exception
  {
    return new Settings( Path.of( System.getProperty( "provider.settings", "stubs/provider.properties" ) ) );
  }

  Settings( final Path file ) throws Exception
  {
    m_dir = file.toAbsolutePath().getParent();
    try ( Reader in = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) ) {
      m_props.load( in );
    }
    for ( final String id : list( get( "clients", "" ) ) ) {
      final String p = "client." + id + ".";
      final String jwks = get( p + "jwks", null );
      final String cert = get( p + "tlsCertificate", null );
      final List<String> enc = list( get( p + "tokenEncryption", "" ) );
      X509Certificate x509 = null;
      if ( cert != null ) {
        try ( InputStream in = Files.newInputStream( path( cert ) ) ) {
          x509 = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
        }
      }
      m_clients.put( id, new Client( id, get( p + "secret", null ),
          Set.copyOf( list( get( p + "authMethods", "client_secret_basic" ) ) ),
          Set.copyOf( list( get( p + "grants", "authorization_code" ) ) ),
          list( get( p + "redirectUris", "" ) ), get( p + "scope", "openid" ),
          jwks != null ? JWKSet.parse( jwks ) : new JWKSet(), x509,
          get( p + "idTokenAlg", "RS256" ),
          enc.isEmpty() ? null : JWEAlgorithm.parse( enc.get( 0 ) ),
          enc.isEmpty() ? null : EncryptionMethod.parse( enc.size() > 1 ? enc.get( 1 ) : "A128GCM" ),
          Boolean.parseBoolean( get( p + "requireDPoP", "false" ) ) ) );
    }
    for ( final String name : list( get( "users", "" ) ) ) {
      final String p = "user." + name + ".";
      m_users.put( name, new User( name, get( p + "password", null ), get( p + "sub", name ),
          JSONObjectUtils.parse( get( p + "claims", "{}" ) ) ) );
    }
  }

  String get( final String key, final String dflt )
  {
    final String v = m_props.getProperty( key );
    return v == null || v.isBlank() ? dflt : v.trim();
  }

  long getLong( final String key, final long dflt )
  {
    return Long.parseLong( get( key, Long.toString( dflt ) ) );
  }

  /** A file named in the settings, relative to the settings file's folder. */
  Path path( final String name )
  {
    return m_dir.resolve( name );
  }

  /** The user with the given name or subject. */
  User user( final String nameOrSub )
  {
    if ( nameOrSub == null ) return null;
    final User u = m_users.get( nameOrSub );
    if ( u != null ) return u;
    return m_users.values().stream().filter( x -> nameOrSub.equals( x.sub() ) ).findFirst().orElse( null );
  }

  static List<String> list( final String s )
  {
    return s == null || s.isBlank() ? List.of() : Arrays.asList( s.trim().split( "[,\\s]+" ) );
  }
}
