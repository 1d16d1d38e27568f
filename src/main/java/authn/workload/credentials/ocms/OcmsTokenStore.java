/*
 * Caches one access token per token URI and client id in an encrypted file, and does so only when
 * OCMS_USE_TOKEN_STORE parses as true. read decrypts the file and returns the token only if it
 * stays valid for more than three further minutes, while saveAsync writes a new token on a virtual
 * thread. Failures to read or write are logged and not thrown, so a broken cache just behaves as
 * empty.
 */
package authn.workload.credentials.ocms;

import authn.workload.credentials.ocms.spi.OcmsClientFileProvider;

import com.google.auth.oauth2.IdToken;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class for storing access tokens in cache. */
final class OcmsTokenStore {
  private static final Logger LOG = LoggerFactory.getLogger(OcmsTokenStore.class);
  /**
   * Three minutes expressed in seconds, 180.
   */
  private static final long EXPIRATION_MARGIN = Duration.ofMinutes(3).toSeconds();
  private final OcmsCryptoStorage cryptoStorage = new OcmsCryptoStorage();
  /**
   * Resolved once when the store is built, from the first service-loaded provider or the default
   * one.
   */
  private final File parentFile = getOcmsClientDirectory();
  private final boolean enabled;

  OcmsTokenStore() {
    // parseBoolean yields true only for "true" in any letter case, so any other value or an unset
    // variable leaves the cache off.
    this(Boolean.parseBoolean(System.getenv().getOrDefault("OCMS_USE_TOKEN_STORE", "false")));
  }

  OcmsTokenStore(boolean enabled) {
    this.enabled = enabled;
  }

  private File getOcmsClientDirectory() {
    var providers = ServiceLoader.load(OcmsClientFileProvider.class);
    OcmsClientFileProvider provider =
        providers.findFirst().orElse(new DefaultOcmsFileProvider());
    return provider.getOcmsClientDirectory();
  }

  @VisibleForTesting
  File getFilename(URI tokenUri, String clientId) {
    // The SHA-256 of the URI, an underscore and the client id becomes 64 hex characters, as in
    // .cache_<hex>.ocms, so the name shows neither value and each pair gets its own file.
    var fileName =
        ".cache_"
            + Hashing.sha256().hashString(tokenUri + "_" + clientId, StandardCharsets.UTF_8)
            + ".ocms";
    return new File(parentFile, fileName);
  }

  /** Tries to read an access token from cache. */
  public Optional<IdToken> read(URI tokenUri, String clientId) {
    if (enabled) {
      var filename = getFilename(tokenUri, clientId);
      try {
        // A missing or unreadable file is a cache miss, not an error.
        if (filename.isFile() && filename.canRead()) {
          return cryptoStorage.load(filename, this::parseToken);
        }
      } catch (Exception e) {
        LOG.error("Failed to load OCMS access token from cache [{}]", filename, e);
      }
    }
    return Optional.empty();
  }

  private Optional<IdToken> parseToken(InputStream in) throws IOException {
    // Example: at time T the threshold is T plus 180 seconds, so a token expiring 120 seconds
    // after T is treated as absent and a fresh one is fetched.
    var expiryThreshold = Date.from(Instant.now().plusSeconds(EXPIRATION_MARGIN));
    // IdToken.create parses the text as a JWT; a malformed token throws, and read logs it as a
    // load failure.
    IdToken token = IdToken.create(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    if (token.getExpirationTime().after(expiryThreshold)) {
      LOG.debug("Loaded a valid access token");
      return Optional.of(token);
    }
    return Optional.empty();
  }

  /** Tries to save access token to cache in a separate thread. */
  public void saveAsync(URI tokenUri, String clientId, String accessToken) {
    if (enabled) {
      // The write runs on a named virtual thread; the caller neither waits for it nor learns
      // whether it succeeded.
      Thread.ofVirtual().name("ocms-token-writer").start(() -> saveToken(getFilename(tokenUri, clientId), accessToken));
    }
  }

  private void saveToken(File filename, String accessToken) {
    try {
      // The token is stored as its raw UTF-8 bytes, which is what parseToken reads back.
      cryptoStorage.save(
          filename, accessToken, (data, out) -> out.write(data.getBytes(StandardCharsets.UTF_8)));
      LOG.debug("Saved an access token to {}", filename);
    } catch (Exception e) {
      LOG.error("Failed to write OCMS access token to cache [{}]", filename, e);
    }
  }
}
