/*
 * Stores settings for an outside HTTP endpoint and uses them to send JSON POST requests. The
 * settings are the URL, an enabled flag, the auth header kind, and a username and token encrypted
 * with the shared RSA key pair from GlobalKeyPairService. Create and update write the row through
 * ActiveObjects. Readers take the first row found and turn it into a full form with decrypted
 * credentials, or a read-only form without them. runExternalAPIRequest loads and decrypts the
 * settings, then posts the serialized request with the matching Authorization header. It turns a
 * non-200 status, an unparsable body or a FAIL status into ExternalAPIResponseException.
 */
package co.uk.dralavan.compliance.service.externalapi;

import co.uk.dralavan.compliance.entity.externalapi.ExternalAPIConfig;
import co.uk.dralavan.compliance.exception.externalapi.ExternalAPINotConfiguredException;
import co.uk.dralavan.compliance.exception.externalapi.ExternalAPIResponseException;
import co.uk.dralavan.compliance.json.externalapi.AuthHeader;
import co.uk.dralavan.compliance.json.externalapi.CustomResponseDeserializer;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigJson;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigPayload;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIConfigReadOnly;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIRequest;
import co.uk.dralavan.compliance.json.externalapi.ExternalAPIResponse;
import co.uk.dralavan.compliance.json.externalapi.ResponseStatus;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.Gson;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Objects;

import net.java.ao.DBParam;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ExternalAPIService {
    /**
     * Holds both the settings rows and, through GlobalKeyPairService, the key pair row.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    /**
     * Source of the single key pair used to encrypt every stored credential and decrypt it again.
     */
    private final GlobalKeyPairService globalKeyPairService;

    private static final Logger log = LoggerFactory.getLogger(ExternalAPIService.class);

    public ExternalAPIService(ActiveObjects activeObjects, GlobalKeyPairService globalKeyPairService) {
        this.activeObjects = activeObjects;
        this.globalKeyPairService = globalKeyPairService;
    }

    /**
     * Inserts a new row on every call; later changes go through updateAuthConfig, which edits the
     * row that getExternalConfigFromDB returns.
     */
    public ExternalAPIConfigJson createConfig(ExternalAPIConfigPayload payload)
            throws GeneralSecurityException
    {
        KeyPair keyPair = globalKeyPairService.getKeyPair();

        // A username is kept only for BASIC; for other kinds null is passed, so encrypted[0] comes
        // back null and the USERNAME column is stored empty.
        String username = payload.getAuthHeader().equals(AuthHeader.BASIC) ? payload.getUsername() : null;
        String[] encrypted = globalKeyPairService.encryptUsernameAndToken(keyPair, username, payload.getToken());

        // Boolean.TRUE.equals turns a missing enabled flag in the payload into a stored false.
        ExternalAPIConfig externalAPIConfig = activeObjects.create(ExternalAPIConfig.class,
                new DBParam("ENABLED", Boolean.TRUE.equals(payload.getEnabled())),
                new DBParam("URL", payload.getUrl()),
                new DBParam("AUTH_HEADER", payload.getAuthHeader().name()),
                new DBParam("USERNAME", encrypted[0]),
                new DBParam("TOKEN", encrypted[1]));

        // The stored row holds ciphertext, so this decrypts it and hands back the plain username
        // and token.
        return toExternalAPIConfigJson(externalAPIConfig, keyPair);
    }

    /**
     * Exposes URL, enabled flag and header kind only, needs no key pair, and returns null when no
     * row exists.
     */
    @Nullable
    public ExternalAPIConfigReadOnly getAuthConfigReadOnly() {
        ExternalAPIConfig configFromDB = getExternalConfigFromDB();

        return toExternalAPIConfigReadOnly(configFromDB);
    }

    @Nullable
    public ExternalAPIConfigJson getAuthConfig()
            throws GeneralSecurityException
    {
        ExternalAPIConfig configFromDB = getExternalConfigFromDB();
        // getKeyPair is called even when no row exists, and on first use it creates and stores the
        // pair.
        KeyPair keyPair = globalKeyPairService.getKeyPair();

        return toExternalAPIConfigJson(configFromDB, keyPair);
    }

    /**
     * Expects the username and token fields to still hold Base64 ciphertext; null fields stay null
     * because decryptString passes null through.
     */
    @Nullable
    private ExternalAPIConfigJson decryptUsernameAndToken(ExternalAPIConfigJson externalAPIConfigJson)
            throws GeneralSecurityException
    {
        KeyPair keyPair = globalKeyPairService.getKeyPair();

        String username = globalKeyPairService.decryptString(keyPair, externalAPIConfigJson.getUsername());
        String token = globalKeyPairService.decryptString(keyPair, externalAPIConfigJson.getToken());

        return new ExternalAPIConfigJson(externalAPIConfigJson.isEnabled(),
                externalAPIConfigJson.getUrl(),
                externalAPIConfigJson.getAuthHeader(),
                username,
                token);
    }

    @Nullable
    public ExternalAPIConfigJson getDecryptedConfig(ExternalAPIConfigJson externalAPIConfigJson)
            throws GeneralSecurityException
    {
        return decryptUsernameAndToken(externalAPIConfigJson);
    }

    /**
     * Applies a partial update (see updateAuthConfigFromDB) and returns the result with
     * credentials decrypted.
     */
    public ExternalAPIConfigJson updateAuthConfig(ExternalAPIConfigPayload payload)
            throws GeneralSecurityException
    {
        ExternalAPIConfig configFromDB = updateAuthConfigFromDB(payload);
        KeyPair keyPair = globalKeyPairService.getKeyPair();

        return toExternalAPIConfigJson(configFromDB, keyPair);
    }

    /**
     * Same update as updateAuthConfig, but the reply leaves the credentials out, so nothing is
     * decrypted.
     */
    public ExternalAPIConfigReadOnly updateAuthConfigReadOnly(ExternalAPIConfigPayload payload)
            throws GeneralSecurityException
    {
        ExternalAPIConfig configFromDB = updateAuthConfigFromDB(payload);
        return toExternalAPIConfigReadOnly(configFromDB);
    }

    /**
     * True once any settings row exists, whether or not it is enabled.
     */
    public boolean hasBeenConfigured() {
        return getExternalConfigFromDB() != null;
    }

    /**
     * Reaching the URL is the only check: the response status is not looked at, so only
     * connection-level failures surface, as IOException. No Authorization header is sent.
     */
    public void sendExternalAPIOptionsRequest(ExternalAPIConfigReadOnly config)
            throws IOException
    {
        log.debug("Sending test options request to External API...");

        try (CloseableHttpClient httpClient = HttpClientBuilder
                .create()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build())
        {
            httpClient.execute(new HttpOptions(config.getUrl()));
        }

        log.debug("Test options request for External API successful");
    }


    public ExternalAPIResponse runExternalAPIRequest(@Nonnull ExternalAPIRequest request)
            throws
                GeneralSecurityException, ExternalAPINotConfiguredException,
                ExternalAPIResponseException, IOException
    {
        ExternalAPIConfigJson config = getAuthConfig();
        // A stored but disabled config is refused the same way as a missing one.
        if (config == null || !config.isEnabled())
            throw new ExternalAPINotConfiguredException();

        log.debug("Sending External API request...");

        // LaxRedirectStrategy lets the client follow a redirect on this POST. The client is closed
        // when the block ends, so the body must be read inside it, which deserializeResponse does.
        try (CloseableHttpClient httpClient = HttpClientBuilder
                .create()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build())
        {
            HttpResponse response = performHttpRequest(request, config, httpClient);

            log.debug("Response from External API received, deserializing...");
            return deserializeResponse(response);
        }
    }

    /**
     * Only exactly 200 passes; 201 or 204 are rejected too, and the body is copied into the
     * exception for the caller.
     */
    private HttpResponse performHttpRequest(ExternalAPIRequest request,
                                            ExternalAPIConfigJson config,
                                            CloseableHttpClient httpClient)
            throws ExternalAPIResponseException, IOException
    {
        HttpPost httpPost = getHttpPost(request, config);
        HttpResponse response = httpClient.execute(httpPost);

        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK)
            throw new ExternalAPIResponseException(response.getStatusLine(), EntityUtils.toString(response.getEntity()));

        return response;
    }

    private HttpPost getHttpPost(ExternalAPIRequest request, ExternalAPIConfigJson config)
            throws UnsupportedEncodingException
    {
        HttpPost httpPost = new HttpPost(config.getUrl());

        httpPost.setHeader("Content-Type", "application/json");

        // Gson turns the request object into the JSON body, sent as UTF-8 to match the
        // Content-Type header.
        String body = new Gson().toJson(request);

        StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);

        // BEARER sends the token as is. BASIC sends Base64 of "username:token"; for example
        // "user:pass" becomes "Basic dXNlcjpwYXNz". Any other kind sends no Authorization header.
        if (config.getAuthHeader().equals(AuthHeader.BEARER)) {
            httpPost.setHeader("Authorization", "Bearer " + config.getToken());
        } else if (config.getAuthHeader().equals(AuthHeader.BASIC)) {
            String passPhrase = config.getUsername() + ":" + config.getToken();
            String encodedString = Base64.getEncoder().encodeToString(passPhrase.getBytes(StandardCharsets.UTF_8));
            httpPost.setHeader("Authorization", "Basic " + encodedString);
        }

        return httpPost;
    }

    private ExternalAPIResponse deserializeResponse(HttpResponse response)
            throws ExternalAPIResponseException, IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        // A fresh mapper and module are built on each call so ExternalAPIResponse is read by
        // CustomResponseDeserializer rather than Jackson's default binding.
        SimpleModule module = new SimpleModule("CustomJacksonDeserializer", new Version(1, 0, 0, "FINAL"));
        module.addDeserializer(ExternalAPIResponse.class, new CustomResponseDeserializer());
        mapper.registerModule(module);

        // The body is read once into a string so the same text can be parsed and also attached to
        // any exception below.
        String responseBody = EntityUtils.toString(response.getEntity());
        try {
            ExternalAPIResponse externalAPIResponse = mapper.readValue(responseBody, ExternalAPIResponse.class);

            // A 200 reply can still report FAIL; the service's own error message is used when
            // present, else a fixed message.
            if (externalAPIResponse.getStatus() == ResponseStatus.FAIL) {
                boolean hasErrorMsg = externalAPIResponse.getErrorMessage() != null;
                throw new ExternalAPIResponseException(response.getStatusLine(), responseBody, hasErrorMsg ? externalAPIResponse.getErrorMessage() : "External API returned a responseStatus of FAIL");
            }

            return externalAPIResponse;
        } catch (JsonParseException e) {
            throw new ExternalAPIResponseException(response.getStatusLine(), responseBody, "Body returned is improperly formatted or not JSON.");
        } catch (MismatchedInputException e) {
            throw new ExternalAPIResponseException(response.getStatusLine(), responseBody, "No body returned for response.");
        }
    }

    /**
     * A null header means the payload leaves the header unchanged, so a username may still be set;
     * BASIC also allows it.
     */
    private boolean shouldUpdateUsername(AuthHeader header) {
        return header == null || header.equals(AuthHeader.BASIC);
    }

    private ExternalAPIConfig updateAuthConfigFromDB(ExternalAPIConfigPayload payload)
            throws GeneralSecurityException
    {
        // Updating requires an existing row; with none, requireNonNull throws
        // NullPointerException.
        ExternalAPIConfig configFromDB = Objects.requireNonNull(getExternalConfigFromDB());

        // Null payload fields mean "keep the stored value" throughout this method.
        if (payload.getEnabled() != null)
            configFromDB.setEnabled(payload.getEnabled());

        // Disabling saves only the flag and ignores every other field in the same payload.
        if (Boolean.FALSE.equals(payload.getEnabled())) {
            configFromDB.save();
            return configFromDB;
        }

        if (payload.getUrl() != null)
            configFromDB.setUrl(payload.getUrl());

        if (payload.getAuthHeader() != null)
            configFromDB.setAuthHeader(payload.getAuthHeader().name());

        KeyPair keyPair = globalKeyPairService.getKeyPair();

        // Example: header BEARER gives a null username here, and the branch below clears the
        // stored one. Header null with username "bob" encrypts and stores "bob". An empty username
        // leaves the stored one alone.
        String username = shouldUpdateUsername(payload.getAuthHeader()) ? payload.getUsername() : null;
        String[] encrypted = globalKeyPairService.encryptUsernameAndToken(keyPair, username, payload.getToken());

        if (payload.getUsername() != null && !payload.getUsername().isEmpty() && shouldUpdateUsername(payload.getAuthHeader())) {
            configFromDB.setUsername(encrypted[0]);
        } else if (payload.getAuthHeader() == AuthHeader.BEARER) {
            configFromDB.setUsername(null);
        }

        // A null or empty token keeps the stored encrypted token; only a non-empty one replaces
        // it.
        if (payload.getToken() != null && !payload.getToken().isEmpty())
            configFromDB.setToken(encrypted[1]);

        configFromDB.save();
        return configFromDB;
    }

    private ExternalAPIConfig getExternalConfigFromDB() {
        // find has no ordering here; whichever row comes first is the one every reader and updater
        // works on, and null means not configured.
        ExternalAPIConfig[] configList = activeObjects.find(ExternalAPIConfig.class);
        if (configList.length == 0)
            return null;

        return configList[0];
    }

    /**
     * A null row passes through as null. The header is stored with name(), so valueOf reads it
     * back to the same constant.
     */
    private ExternalAPIConfigJson toExternalAPIConfigJson(ExternalAPIConfig config, KeyPair keyPair)
            throws GeneralSecurityException
    {
        if (config == null)
            return null;

        String username = globalKeyPairService.decryptString(keyPair, config.getUsername());
        String token = globalKeyPairService.decryptString(keyPair, config.getToken());

        return new ExternalAPIConfigJson(
                config.isEnabled(),
                config.getUrl(),
                AuthHeader.valueOf(config.getAuthHeader()),
                username,
                token);
    }

    /**
     * Builds the credential-free form from the row; no decryption and no key pair are involved.
     */
    private ExternalAPIConfigReadOnly toExternalAPIConfigReadOnly(ExternalAPIConfig config) {
        if (config == null)
            return null;

        return new ExternalAPIConfigReadOnly(
                config.isEnabled(),
                config.getUrl(),
                AuthHeader.valueOf(config.getAuthHeader()));
    }
}
