package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadata;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactory;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

/**
 * Base OAuth 2.0 client that can be used for the basic OAuth 2.0 protocol.
 */
public class OAuth2Client extends OAuth2ClientJwtBase<OAuth2ProviderMetadata> {

    /**
     * Creates an OAuth 2.0 client with the given client ID. This has no passwords set.
     * @param clientId The client ID to use.
     */
    public OAuth2Client(String clientId) {
        // All constructors funnel into the four-argument form; missing issuer, secrets and logger
        // are passed as null.
        this(clientId, null, null, null);
    }

    /**
     * Creates an OAuth 2.0 client with the given client ID. This has no passwords set.
     * @param clientId The client ID to use.
     * @param logger Client log writer.
     */
    public OAuth2Client(String clientId, CommonLogger logger) {
        this(clientId, null, null, logger);
    }

    /**
     * Creates an OAuth 2.0 client with the given client ID, issuer and client secrets.
     * @param clientId The client ID to use.
     * @param issuer The issuer identifier.
     * @param clientSecrets Password manager for the client.
     */
    public OAuth2Client(String clientId, String issuer, HasClientSecrets clientSecrets) {
        this(clientId, issuer, clientSecrets, null);
    }

    /**
     * Creates an OAuth 2.0 client with the given client ID, issuer, client secrets and logger.
     * @param clientId The client ID to use.
     * @param issuer The issuer identifier.
     * @param clientSecrets Password manager for the client.
     * @param logger Client log writer.
     */
    public OAuth2Client(String clientId, String issuer, HasClientSecrets clientSecrets, CommonLogger logger) {
        super(clientId, issuer, clientSecrets, logger);
    }

    @Override
    protected OAuth2ProviderMetadataFactoryBase<OAuth2ProviderMetadata, ?> getProviderMdFactory() {
        // A new factory is created on each call using the client's current logger.
        return OAuth2ProviderMetadataFactory.getNewInstance(getLogger());
    }

    /**
     * The read attributes endpoint is not supported by the default implementation.
     * @throws UnsupportedOperationException Always thrown to indicate that this endpoint
     * is not supported in the default implementation.
     */
    @Override
    public Map<? extends String, ? extends Collection<? extends String>> readAttrs(String resource, String pat,
            Collection<? extends String> attrs, LogMessageBuilder perfMsg, int perfPrefix)
            throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
        // This client always throws here, so callers that need attribute reads must use a subclass
        // that overrides this method.
        throw new UnsupportedOperationException("Default OAuth 2.0 client does not support a read attributes endpoint");
    }
}
