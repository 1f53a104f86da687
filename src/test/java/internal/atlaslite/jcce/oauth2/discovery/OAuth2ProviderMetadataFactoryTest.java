/*
 * Runs one loopback HttpServer for the whole class, serving provider metadata documents by request
 * path from a shared map, and has the OAuth2 and OpenID factories discover them. Each document
 * carries its own token_endpoint, so each assertion shows which location the factory read. The
 * tests cover location order and its 404 fallback, a 500 that stops discovery, each required
 * OpenID field, and the default for an absent field.
 */
package internal.atlaslite.jcce.oauth2.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase.LocationOrder;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadataFactory;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discovery through OAuth2ProviderMetadataFactory and OpenIdProviderMetadataFactory against
 * hand-written documents: location order and 404 fallback, required fields, and the default of
 * an absent field.
 */
class OAuth2ProviderMetadataFactoryTest
{
  /**
   * OpenID discovery appends its suffix after the issuer path, while RFC 8414 inserts its suffix
   * before the path.
   */
  private static final String OPENID = "/.well-known/openid-configuration";
  private static final String RFC8414 = "/.well-known/oauth-authorization-server";
  /**
   * Maps a request path to a JSON body and is filled before the factories are called. Each test
   * uses its own paths, so the static map can be shared between tests.
   */
  private static final Map<String,String> DOCS = new HashMap<>();
  private static HttpServer s_server;
  private static String s_base;


  @BeforeAll
  static void start()
           throws Exception
  {
    s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s_server.createContext("/", exchange ->
    {
      final String doc = DOCS.get(exchange.getRequestURI().getPath());
      final byte[] body = doc == null ? new byte[0] : doc.getBytes();
      // Unknown paths get 404 and an empty stored body gets 500. A length of -1 tells HttpServer
      // that no body follows, since 0 would mean a chunked body.
      exchange.sendResponseHeaders(doc == null ? 404 : body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    s_server.start();
    s_base = "http://127.0.0.1:" + s_server.getAddress().getPort();
  }


  @AfterAll
  static void stop()
  {
    s_server.stop(0);
  }


  /**
   * Serves a document with the fields OpenID requires, less those named.
   */
  private static Map<String,Object> serve(final String location, final String path, final String tokenEndpoint,
                                          final String... without)
  {
    // The issuer is the base plus the path the factory is given, so it matches the location
    // discovery asked for. The token endpoint is the marker the tests compare.
    final Map<String,Object> doc = new HashMap<>(Map.of("issuer", s_base + path, "token_endpoint", tokenEndpoint,
      "response_types_supported", List.of("code"), "authorization_endpoint", "a",
      "jwks_uri", "j", "subject_types_supported", List.of("public"),
      "id_token_signing_alg_values_supported", List.of("RS256")));
    doc.keySet().removeAll(List.of(without));
    DOCS.put(location, JSONSerializer.toJsonString(doc));
    return doc;
  }


  private static OAuth2ProviderMetadataBase<?> get(final OAuth2ProviderMetadataFactoryBase<?,?> factory, final String path)
           throws Exception
  {
    return factory.newInstanceFromProvider(s_base + path);
  }


  @Test
  void triesLocationsInOrder()
           throws Exception
  {
    // /t/both has both documents and /t/oidc and /t/rfc have one each. /t/err answers 500 at its
    // RFC 8414 location and has an OpenID document as well.
    serve(RFC8414 + "/t/both", "/t/both", "rfc");
    serve("/t/both" + OPENID, "/t/both", "oidc");
    serve("/t/oidc" + OPENID, "/t/oidc", "oidc");
    serve(RFC8414 + "/t/rfc", "/t/rfc", "rfc");
    DOCS.put(RFC8414 + "/t/err", "");
    serve("/t/err" + OPENID, "/t/err", "oidc");
    final OAuth2ProviderMetadataFactory oauth = OAuth2ProviderMetadataFactory.getNewInstance(null);
    final OpenIdProviderMetadataFactory openId = OpenIdProviderMetadataFactory.getNewInstance(null);
    // By default the OAuth2 factory prefers the RFC 8414 document and the OpenID factory prefers
    // its own. Each falls back to the other location on a 404.
    assertEquals("rfc", get(oauth, "/t/both").getTokenEndpoint());
    assertEquals("oidc", get(openId, "/t/both").getTokenEndpoint());
    assertEquals("oidc", get(oauth, "/t/oidc").getTokenEndpoint());
    assertEquals("rfc", get(openId, "/t/rfc").getTokenEndpoint());
    // A 500 is not treated like a 404, so discovery stops with that status instead of trying the
    // OpenID document.
    assertEquals(500, assertThrows(HttpException.class, () -> get(oauth, "/t/err")).getHttpStatus());
    oauth.setLocationOrder(LocationOrder.RFC8414_ONLY);
    // With RFC 8414 only, /t/oidc has no document at that location, so the 404 surfaces.
    assertEquals(404, assertThrows(HttpException.class, () -> get(oauth, "/t/oidc")).getHttpStatus());
    openId.setLocationOrder(LocationOrder.OPENID_ONLY);
    assertThrows(HttpException.class, () -> get(openId, "/t/rfc"));
    openId.setLocationOrder(LocationOrder.RFC8414_FIRST);
    assertEquals("rfc", get(openId, "/t/both").getTokenEndpoint());
  }


  @Test
  void checksRequiredFields()
           throws Exception
  {
    final OpenIdProviderMetadataFactory openId = OpenIdProviderMetadataFactory.getNewInstance(null);
    // Uses the fields of a complete document as the list of fields to drop. Each field is left out
    // of its own document in turn, and each omission must fail validation, seven cases in all.
    for (String field : serve("/v", "/v", "oidc").keySet())
    {
      serve("/v/" + field + OPENID, "/v/" + field, "oidc", field);
      assertThrows(ProviderMetadataValidationException.class, () -> get(openId, "/v/" + field), field);
    }
  }


  @Test
  void readsDefaults()
           throws Exception
  {
    // An RFC 8414 document without the fields that only OpenID requires is accepted by the OAuth2
    // factory. token_endpoint_auth_methods_supported is absent, so client_secret_basic is read as
    // the default.
    serve(RFC8414 + "/l", "/l", "t", "authorization_endpoint", "jwks_uri", "subject_types_supported");
    final OAuth2ProviderMetadataBase<?> md = get(OAuth2ProviderMetadataFactory.getNewInstance(null), "/l");
    assertEquals(List.of("client_secret_basic"), md.getTokenEndpointAuthMethodsSupported());
  }
}
