// Example: saves the client given as arguments (if any), then prints the workload's token.
// Run it as the README shows, with OCMS_SERVER_URL and OCMS_CREDENTIALS_FILE set.

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsClient;
import authn.workload.credentials.ocms.OcmsClientStorage;
import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Optional;

public class OcmsExample {
  public static void main(String[] args) throws IOException {
    // With exactly two arguments, taken as client id and secret, the client is saved to the file
    // the storage resolves before the credentials are created, so create can find it; the
    // registration access token is left null.
    if (args.length == 2) {
      var storage = new OcmsClientStorage();
      storage.save(storage.getOcmsClientFile(), new OcmsClient(args[0], args[1], null));
    }
    WorkloadCredentials credentials = OcmsCredentials.create();
    Optional<IdToken> token = credentials.getIdToken();
    // Empty comes back when no client file exists, because create yields token-less credentials
    // where tryCreate would throw.
    if (token.isEmpty()) {
      System.out.println("No token: the workload is unauthenticated.");
      return;
    }
    var payload = JsonWebSignature.parse(GsonFactory.getDefaultInstance(), token.get().getTokenValue()).getPayload();
    System.out.println("Token for subject " + payload.getSubject() + ", expires " + token.get().getExpirationTime());
  }
}
