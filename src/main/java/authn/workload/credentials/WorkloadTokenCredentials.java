package authn.workload.credentials;

import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Optional;

/** Credentials that can give the workload a bearer token. */
public interface WorkloadTokenCredentials {
  /** Returns the workload's token, or empty when the workload is unauthenticated. */
  Optional<IdToken> getIdToken() throws IOException;
}
