/*
 * IOException subtype for OCMS client and token failures, so callers that already handle
 * IOException catch it too.
 */
package authn.workload.credentials.ocms;

import java.io.IOException;

/** Thrown when OCMS client credentials are missing, invalid or cannot be used. */
public class OcmsException extends IOException {
  public OcmsException(String message) {
    super(message);
  }

  public OcmsException(String message, Throwable cause) {
    super(message, cause);
  }
}
