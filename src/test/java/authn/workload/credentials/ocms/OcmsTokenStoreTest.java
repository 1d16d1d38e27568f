/*
 * Checks OcmsTokenStore, the encrypted token cache kept per token URI and client: a saved token
 * reads back, one close to expiry is ignored, and a store built with false neither reads nor
 * writes. Its jwt and write helpers are shared with OcmsCredentialsTest.
 */
package authn.workload.credentials.ocms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.auth.oauth2.IdToken;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class OcmsTokenStoreTest {
  private static final URI TOKEN_URI = URI.create("http://127.0.0.1:1/oauth2/token");

  /**
   * Builds a token with the given subject and an exp that many seconds from now; the header and
   * the fixed last segment only give it the shape of a JWT.
   */
  static String jwt(String subject, long expiresInSeconds) {
    var encoder = Base64.getUrlEncoder().withoutPadding();
    String payload =
        "{\"sub\":\"" + subject + "\",\"exp\":" + (Instant.now().getEpochSecond() + expiresInSeconds) + "}";
    return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
        + "."
        + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
        + ".c2ln";
  }

  private static Optional<IdToken> awaitCached(OcmsTokenStore store, URI uri, String clientId)
      throws InterruptedException {
    Optional<IdToken> token = store.read(uri, clientId);
    // saveAsync writes in the background, so this polls up to 50 times, 100 ms apart (about five
    // seconds), before giving up with empty.
    for (int i = 0; i < 50 && token.isEmpty(); i++) {
      Thread.sleep(100);
      token = store.read(uri, clientId);
    }
    return token;
  }

  @Test
  void savedTokenIsReadBack() throws Exception {
    var store = new OcmsTokenStore(true);
    Files.deleteIfExists(store.getFilename(TOKEN_URI, "store-valid").toPath());
    String token = jwt("store-valid", 3600);
    store.saveAsync(TOKEN_URI, "store-valid", token);
    assertEquals(token, awaitCached(store, TOKEN_URI, "store-valid").orElseThrow().getTokenValue());
  }

  @Test
  void nearExpiryOrDisabledStoreGivesNothing() throws Exception {
    var store = new OcmsTokenStore(true);
    // 170 seconds left is inside the three minute margin, so the store must act as if nothing is
    // cached.
    write(store.getFilename(TOKEN_URI, "store-expiring"), jwt("store-expiring", 170));
    assertTrue(store.read(TOKEN_URI, "store-expiring").isEmpty());

    var disabled = new OcmsTokenStore(false);
    write(store.getFilename(TOKEN_URI, "store-disabled"), jwt("store-disabled", 3600));
    assertTrue(disabled.read(TOKEN_URI, "store-disabled").isEmpty());
    Files.delete(store.getFilename(TOKEN_URI, "store-disabled").toPath());
    // The file was deleted first, so its absence after 300 ms shows that the disabled store wrote
    // nothing.
    disabled.saveAsync(TOKEN_URI, "store-disabled", jwt("store-disabled", 3600));
    Thread.sleep(300);
    assertFalse(store.getFilename(TOKEN_URI, "store-disabled").exists());
  }

  /** Writes text to an encrypted file, as the token store does. */
  static void write(File file, String text) throws IOException {
    new OcmsCryptoStorage()
        .save(file, text, (data, out) -> out.write(data.getBytes(StandardCharsets.UTF_8)));
  }
}
