/*
 * Supplies the OCMS client file path used when no service-loaded provider exists: the
 * OCMS_CREDENTIALS_FILE environment value when it is set, otherwise credentials.ocms under the JVM
 * temp directory, made absolute.
 */
package authn.workload.credentials.ocms;

import authn.workload.credentials.ocms.spi.OcmsClientFileProvider;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Implementation for providing a default OCMS client file to use.
 *
 * <p>The environment is read through a {@link Supplier} instead of calling {@link System#getenv}
 * directly so that it can be replaced.
 */
class DefaultOcmsFileProvider implements OcmsClientFileProvider {
  /**
   * Mutable static so tests can swap in a fixed environment map; every getOcmsClientFile call
   * reads it again, so a replacement takes effect on the next call.
   */
  @VisibleForTesting static Supplier<Map<String, String>> envSupplier = System::getenv;

  @Override
  public File getOcmsClientFile() {
    // OCMS_CREDENTIALS_FILE overrides the default file in the temp directory.
    return new File(
        envSupplier
            .get()
            .getOrDefault(
                "OCMS_CREDENTIALS_FILE",
                new File(System.getProperty("java.io.tmpdir"), "credentials.ocms")
                    .getAbsolutePath()));
  }
}
