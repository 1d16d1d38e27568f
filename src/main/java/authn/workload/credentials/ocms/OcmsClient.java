/*
 * Holds one client's id, secret and optional registration access token as immutable values, and
 * loads a saved client through OcmsClientStorage from the file that storage resolves. load gives
 * empty only when that file doesn't exist; a file that exists but can't be read or parsed makes
 * storage.load throw instead.
 */
package authn.workload.credentials.ocms;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/** An OCMS client: the client id and secret used to get tokens from OCMS. */
public final class OcmsClient {
  private final String clientId;
  private final String clientSecret;
  private final String registrationAccessToken;

  public OcmsClient(String clientId, String clientSecret, String registrationAccessToken) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.registrationAccessToken = registrationAccessToken;
  }

  /** Loads the OCMS client from its file, if that file exists. */
  public static Optional<OcmsClient> load() throws IOException {
    var storage = new OcmsClientStorage();
    File file = storage.getOcmsClientFile();
    if (!file.exists()) {
      return Optional.empty();
    }
    return Optional.of(storage.load(file));
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getRegistrationAccessToken() {
    return registrationAccessToken;
  }
}
