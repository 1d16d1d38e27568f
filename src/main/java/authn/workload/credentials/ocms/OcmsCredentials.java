/*
 * Provides OAuth2 bearer tokens for a workload by posting a client-credentials request with basic
 * authentication to a token endpoint, with each request wrapped in a per-host circuit breaker. The
 * OAuth2Credentials base class calls refreshAccessToken when a token is needed. The first refresh
 * of each instance tries the encrypted token cache before going to the network. Later refreshes
 * use the cache only as a fallback when the request fails or the breaker is open. Tokens fetched
 * from the server are written to the cache in the background, and create or tryCreate wrap new
 * instances in WorkloadCredentials.
 */
package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.WorkloadTokenCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.GenericData;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.IdToken;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/** Credentials that use the OCMS OAuth2 client credentials grant. */
public class OcmsCredentials extends OAuth2Credentials implements WorkloadTokenCredentials {
  private static final Logger LOG = LoggerFactory.getLogger(OcmsCredentials.class);
  private static final String GRANT_TYPE = "client_credentials";
  private static final String OCMS_AUDIENCE = "https://hiiretail.com";
  /**
   * Shared by all instances; cache files are keyed by token URI and client id, so different
   * clients keep separate entries.
   */
  private static final OcmsTokenStore TOKEN_STORE = new OcmsTokenStore();
  // Use a map to reuse the circuit breaker for the same host.
  private static final Map<String, CircuitBreaker> CIRCUIT_BREAKERS = new ConcurrentHashMap<>();
  private static final int OCMS_CONNECT_TIMEOUT = 5_000; // millis
  private static final int OCMS_READ_TIMEOUT = 5_000; // millis
  // If more than 50% of requests are slow or fail, the circuit breaker will open.
  private static final float CB_THRESHOLD = 50f;
  /**
   * Rates are only evaluated after four recorded calls; for example, two failures out of four give
   * 50%, which resilience4j treats as reaching the threshold.
   */
  private static final int CB_MIN_CALLS = 4;
  /**
   * Calls longer than four seconds count as slow, and the slow-call rate uses the same threshold,
   * so a reachable but sluggish server can also open the breaker before the five-second read
   * timeout.
   */
  private static final Duration CB_SLOW_CALL_DURATION = Duration.ofSeconds(4);
  /**
   * While open, calls are rejected for 30 seconds, after which the breaker moves to half-open by
   * itself and lets trial calls through.
   */
  private static final Duration CB_OPEN_WAIT_DURATION = Duration.ofSeconds(30);

  /**
   * Read once at class load and non-final so tests can redirect it; it is also part of the cache
   * key and the breaker key.
   */
  @VisibleForTesting
  static URI tokenServerUri =
      URI.create(
          System.getenv()
              .getOrDefault("OCMS_SERVER_URL", "https://auth.retailsvc.com/oauth2/token"));

  private final String clientId;
  private final String clientSecret;
  /**
   * True until the first refreshAccessToken call claims it, so the cache-first path runs once per
   * instance even under concurrent refreshes.
   */
  private final AtomicBoolean checkAccessTokenStore;

  private OcmsCredentials(OcmsClient clientInfo) {
    this(clientInfo.getClientId(), clientInfo.getClientSecret());
  }

  private OcmsCredentials(String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.checkAccessTokenStore = new AtomicBoolean(true);
  }

  /**
   * Create a {@link WorkloadCredentials} object using {@link OcmsCredentials} as the backend
   * implementation. Will attempt to discover an OCMS client and use that client to get a
   * bearer token from OCMS when needed.
   *
   * @return Created {@link WorkloadCredentials} if we can find an OCMS client. Otherwise an
   *     exception is thrown.
   */
  public static WorkloadCredentials tryCreate() throws IOException {
    // An empty result becomes an OcmsException, while an IOException from loading propagates
    // unchanged.
    var clientInfo =
        OcmsClient.load().orElseThrow(() -> new OcmsException("No OCMS client credentials available."));
    return new WorkloadCredentials(new OcmsCredentials(clientInfo));
  }

  /**
   * Create a {@link WorkloadCredentials} object using {@link OcmsCredentials} as the backend
   * implementation. Will attempt to discover an OCMS client and to use that client to get a bearer
   * token from OCMS when needed. If an OCMS client cannot be found this method will return a {@link
   * WorkloadCredentials} object using {@link UnauthenticatedCredentials} as the backend
   * implementation.
   *
   * @return Created {@link WorkloadCredentials} if we can find an OCMS client. Otherwise a {@link
   *     WorkloadCredentials} object using {@link UnauthenticatedCredentials} as the backend
   *     implementation is returned.
   */
  public static WorkloadCredentials create() {
    try {
      return tryCreate();
    } catch (Exception e) {
      // Any failure, including runtime exceptions, leads to unauthenticated credentials; the stack
      // trace is attached only when debug logging is on.
      LOG.makeLoggingEventBuilder(Level.WARN)
          .setCause(LOG.isDebugEnabled() ? e : null)
          .log("No OCMS client credentials available. Workload will be unauthenticated.");
    }

    return UnauthenticatedCredentials.create();
  }

  @Override
  public Optional<IdToken> getIdToken() throws IOException {
    refreshIfExpired();
    // The cast relies on tokens being set through refreshAccessToken, which always returns an
    // IdToken.
    return Optional.ofNullable((IdToken) getAccessToken());
  }

  /** Refreshes the access token, using a cached token on the first call if one is available. */
  @Override
  public AccessToken refreshAccessToken() throws IOException {
    // By default a failed network refresh may fall back to the cache.
    Supplier<IdToken> fallbackSupplier = this::loadFromTokenStore;

    IdToken idToken = null;
    // compareAndSet lets exactly one caller take this branch; since it has just read the cache,
    // the fallback is turned off so a miss is not read twice.
    if (checkAccessTokenStore.compareAndSet(true, false)) {
      // This is the first time refreshAccessToken is called so we will attempt to load a cached
      // token.
      idToken = loadFromTokenStore();
      fallbackSupplier = () -> null; // We do not want to fallback to the cache
    }
    // Example: on the first call a valid cached token is returned with no request; with no cached
    // token the server is asked and a failure throws; on later calls the server is asked first and
    // the cache is the fallback.
    if (idToken == null) {
      idToken = tryRefreshAccessToken(fallbackSupplier);
    }

    return idToken;
  }

  /** Removes all cached circuit breakers. */
  @VisibleForTesting
  static void clearCircuitBreakers() {
    CIRCUIT_BREAKERS.clear();
  }

  private IdToken loadFromTokenStore() {
    return TOKEN_STORE.read(tokenServerUri, clientId).orElse(null);
  }

  /**
   * Every exception from the call, the response parsing or the token creation is recorded as the
   * cause and replaced by the supplier's result; only if that is null too is an OcmsException
   * thrown, carrying the last cause.
   */
  private IdToken tryRefreshAccessToken(Supplier<IdToken> cacheSupplier) throws IOException {
    Exception cause = null;
    IdToken idToken;
    try {
      // executeCallable records IOExceptions and slow calls against the breaker; when the breaker
      // is open it throws CallNotPermittedException without contacting the server.
      var data = getCircuitBreaker().executeCallable(this::doRefreshAccessToken);
      var accessToken = OcmsUtils.getString(data, "access_token");
      // The cache write runs on another thread, so disk I/O does not delay the return.
      TOKEN_STORE.saveAsync(tokenServerUri, clientId, accessToken);
      idToken = IdToken.create(accessToken);
    } catch (CallNotPermittedException e) {
      cause = e;
      LOG.debug("OCMS circuit breaker is open, attempting to use cached token", e);
      idToken = cacheSupplier.get();
    } catch (Exception e) {
      cause = e;
      LOG.debug("OCMS authentication failed, attempting to use cached token", e);
      idToken = cacheSupplier.get();
    }
    if (idToken == null) {
      throw new OcmsException("OCMS authentication failed", cause);
    }

    return idToken;
  }

  private GenericData doRefreshAccessToken() throws IOException {
    LOG.debug("Requesting OCMS token from [{}]", tokenServerUri);

    var tokenRequest = new GenericData();
    tokenRequest.set("grant_type", GRANT_TYPE);
    tokenRequest.set("audience", OCMS_AUDIENCE);
    var content = new UrlEncodedContent(tokenRequest);

    HttpRequestFactory requestFactory = OcmsUtils.TRANSPORT_FACTORY.create().createRequestFactory();
    HttpRequest request =
        requestFactory.buildPostRequest(new GenericUrl(tokenServerUri), content);

    // Retries are disabled, so each attempt is counted once by the breaker and the two timeouts
    // bound how long a call can take.
    request
        .setConnectTimeout(OCMS_CONNECT_TIMEOUT)
        .setReadTimeout(OCMS_READ_TIMEOUT)
        .setNumberOfRetries(0)
        .setLoggingEnabled(false)
        .getHeaders()
        .setBasicAuthentication(clientId, clientSecret)
        // Hashed client id header
        .set(
            "Hii-Client",
            Hashing.murmur3_128().hashString(clientId, StandardCharsets.UTF_8).toString());
    request.setParser(new JsonObjectParser(OcmsUtils.JSON_FACTORY));

    // execute throws HttpResponseException, an IOException, for non-success status codes, so
    // server errors count as breaker failures.
    HttpResponse response = request.execute();
    return response.parseAs(GenericData.class);
  }

  private CircuitBreaker getCircuitBreaker() {
    // Breakers are keyed by host, so every client using the same server shares one; a URI without
    // a host falls back to its full string.
    var hostKey = Optional.ofNullable(tokenServerUri.getHost()).orElseGet(tokenServerUri::toString);
    // computeIfAbsent builds at most one breaker per key, and entries are removed only by
    // clearCircuitBreakers.
    return CIRCUIT_BREAKERS.computeIfAbsent(
        hostKey,
        host ->
            CircuitBreaker.of(
                "ocms-" + host,
                CircuitBreakerConfig.custom()
                    // Configure how the circuit breaker detects failures
                    .failureRateThreshold(CB_THRESHOLD)
                    .minimumNumberOfCalls(CB_MIN_CALLS)
                    .slowCallDurationThreshold(CB_SLOW_CALL_DURATION)
                    .slowCallRateThreshold(CB_THRESHOLD)
                    .waitDurationInOpenState(CB_OPEN_WAIT_DURATION)
                    .automaticTransitionFromOpenToHalfOpenEnabled(true)
                    // Configure the reported failure exceptions
                    .recordExceptions(IOException.class)
                    .build()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    OcmsCredentials that = (OcmsCredentials) o;
    // Equality combines the base-class comparison with client id and secret, and hashCode uses the
    // same three parts.
    return clientId.equals(that.clientId) && clientSecret.equals(that.clientSecret);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), clientId, clientSecret);
  }
}
