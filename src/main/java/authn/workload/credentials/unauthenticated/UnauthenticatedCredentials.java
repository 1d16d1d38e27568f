/*
 * Backend for a workload with no OCMS client: getIdToken always gives empty and never throws or
 * does I/O, and create wraps it in WorkloadCredentials so it fits wherever OCMS credentials would.
 */
package authn.workload.credentials.unauthenticated;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.WorkloadTokenCredentials;

import com.google.auth.oauth2.IdToken;

import java.util.Optional;

/** Credentials for a workload that has no client: it has no token. */
public class UnauthenticatedCredentials implements WorkloadTokenCredentials {
  /** Create a {@link WorkloadCredentials} object using {@link UnauthenticatedCredentials}. */
  public static WorkloadCredentials create() {
    return new WorkloadCredentials(new UnauthenticatedCredentials());
  }

  @Override
  public Optional<IdToken> getIdToken() {
    return Optional.empty();
  }
}
