/*
 * Lets code choose where the encrypted client file lives. The default directory is the parent of
 * the file's absolute path, so a bare relative name such as client.ocms still gives a real
 * directory rather than null.
 */
package authn.workload.credentials.ocms.spi;

import java.io.File;

/**
 * Provides the OCMS client file to use. A provider registered with {@link java.util.ServiceLoader}
 * takes precedence over the default one.
 */
public interface OcmsClientFileProvider {
  /** Returns the file that holds the encrypted OCMS client. */
  File getOcmsClientFile();

  /** Returns the directory of the OCMS client file, where cached tokens are kept too. */
  default File getOcmsClientDirectory() {
    return getOcmsClientFile().getAbsoluteFile().getParentFile();
  }
}
