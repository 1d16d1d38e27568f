/*
 * Tests OcmsCredentials against a real token server run as a child Java process: discovery from
 * the saved client file, refusal, the circuit breaker and the token cache. Each test starts with
 * no client file, cleared circuit breakers and the server's URI, because OcmsCredentials keeps
 * these in static state shared by all tests.
 */
package authn.workload.credentials.ocms;

import static authn.workload.credentials.ocms.OcmsTokenStoreTest.jwt;
import static authn.workload.credentials.ocms.OcmsTokenStoreTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.api.client.json.webtoken.JsonWebSignature;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OcmsCredentialsTest {
  private static final OcmsClientStorage STORAGE = new OcmsClientStorage();
  private static Process stub;
  private static URI stubUri;

  /** Starts the token server stand-in as the README does, on a free port. */
  @BeforeAll
  static void startStub() throws IOException {
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // Port 0 lets the server take a free port, and both clients are registered with the secret
    // "secret"; the first line the process prints is its token URI.
    stub =
        new ProcessBuilder(java, "stubs/OcmsTokenServer.java", "0", "job-client:secret", "refused-client:secret")
            .redirectErrorStream(true)
            .start();
    var out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    stubUri = URI.create(out.readLine());
    // The rest of the process output is copied on a virtual thread, so the child never blocks on a
    // full pipe and its request log shows in the test output.
    Thread.ofVirtual().start(() -> out.lines().forEach(System.out::println));
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @BeforeEach
  void reset() throws IOException {
    Files.deleteIfExists(STORAGE.getOcmsClientFile().toPath());
    OcmsCredentials.clearCircuitBreakers();
    OcmsCredentials.tokenServerUri = stubUri;
  }

  private static void saveClient(String clientId, String clientSecret) throws IOException {
    STORAGE.save(STORAGE.getOcmsClientFile(), new OcmsClient(clientId, clientSecret, null));
  }

  /**
   * Binds a free port and closes it at once, so the URI points at a port where nothing listens and
   * connecting normally fails with ConnectException.
   */
  private static URI deadUri() throws IOException {
    try (var socket = new ServerSocket(0)) {
      return URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/oauth2/token");
    }
  }

  @Test
  void withoutClientFileThereIsNoOcmsClient() throws IOException {
    var e = assertThrows(OcmsException.class, OcmsCredentials::tryCreate);
    assertEquals("No OCMS client credentials available.", e.getMessage());
    // Unlike tryCreate, create absorbs the missing client and returns credentials without a token.
    assertTrue(OcmsCredentials.create().getIdToken().isEmpty());
    assertTrue(UnauthenticatedCredentials.create().getIdToken().isEmpty());
  }

  @Test
  void discoveredClientGetsTokenFromServer() throws IOException {
    saveClient("job-client", "secret");
    // Both factory methods must find the saved client and get a token whose subject is the client
    // id.
    for (WorkloadCredentials credentials : new WorkloadCredentials[] {OcmsCredentials.tryCreate(), OcmsCredentials.create()}) {
      String token = credentials.getIdToken().orElseThrow().getTokenValue();
      var payload = JsonWebSignature.parse(OcmsUtils.JSON_FACTORY, token).getPayload();
      assertEquals("job-client", payload.getSubject());
      assertEquals("https://hiiretail.com", payload.getAudience());
    }
  }

  @Test
  void refusedClientFailsAuthentication() throws IOException {
    // The server knows refused-client only with the secret "secret", so it answers 401.
    saveClient("refused-client", "wrong");
    var e = assertThrows(OcmsException.class, () -> OcmsCredentials.tryCreate().getIdToken());
    assertEquals("OCMS authentication failed", e.getMessage());
  }

  @Test
  void circuitBreakerOpensAfterFourFailures() throws IOException {
    // Every call fails to connect; after four such failures the breaker is open, and the fifth
    // call is refused without a request, with CallNotPermittedException as the cause.
    OcmsCredentials.tokenServerUri = deadUri();
    saveClient("breaker-client", "secret");
    var credentials = OcmsCredentials.tryCreate();
    for (int i = 0; i < 4; i++) {
      var e = assertThrows(OcmsException.class, credentials::getIdToken);
      assertInstanceOf(ConnectException.class, e.getCause());
    }
    var e = assertThrows(OcmsException.class, credentials::getIdToken);
    assertInstanceOf(CallNotPermittedException.class, e.getCause());
  }

  @Test
  void cachedTokenIsUsedFirstAndAsFallback() throws IOException {
    URI uri = deadUri();
    OcmsCredentials.tokenServerUri = uri;
    saveClient("cached-client", "secret");
    // Cache entries are keyed by token URI and client id; with the server unreachable, any token
    // has to come from the cache.
    var cacheFile = new OcmsTokenStore(true).getFilename(uri, "cached-client");
    // 200 s left: past the cache's 3 minute margin, but stale for OAuth2Credentials, which refreshes again.
    String first = jwt("cached-client", 200);
    write(cacheFile, first);
    var credentials = OcmsCredentials.tryCreate();
    assertEquals(first, credentials.getIdToken().orElseThrow().getTokenValue());

    String second = jwt("cached-client", 3600);
    write(cacheFile, second);
    // This extra call lets the credentials refresh and pick up the rewritten cache before the
    // token is checked; with the server down, the newer token can only come from the cache.
    credentials.getIdToken();
    assertEquals(second, credentials.getIdToken().orElseThrow().getTokenValue());
  }
}
