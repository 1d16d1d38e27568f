/*
 * Wraps one WorkloadTokenCredentials backend in a concrete class and passes each getIdToken call
 * straight to it, so callers hold one type whether the backend is OCMS or unauthenticated.
 */
package authn.workload.credentials;

import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Optional;

/** The workload's credentials, backed by one {@link WorkloadTokenCredentials} implementation. */
public class WorkloadCredentials implements WorkloadTokenCredentials {
  private final WorkloadTokenCredentials backend;

  public WorkloadCredentials(WorkloadTokenCredentials backend) {
    this.backend = backend;
  }

  @Override
  public Optional<IdToken> getIdToken() throws IOException {
    return backend.getIdToken();
  }
}
