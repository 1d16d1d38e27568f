/*
 * Exercises OcmsClientStorage: a save and load round trip through an encrypted file, how garbled
 * or incomplete files fail, and how the client file is found from the environment setting, the
 * temp directory or a ServiceLoader provider. Tests that change shared state (the environment
 * supplier, the thread's context class loader) restore it in finally, so later tests see the
 * defaults.
 */
package authn.workload.credentials.ocms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authn.workload.credentials.ocms.spi.OcmsClientFileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcmsClientStorageTest {
  @TempDir Path dir;
  private final OcmsClientStorage storage = new OcmsClientStorage();

  @Test
  void savedClientLoadsBackFromEncryptedFile() throws IOException {
    // The sub folder doesn't exist yet, so save has to create missing parent directories.
    File file = dir.resolve("sub/client.ocms").toFile();
    storage.save(file, new OcmsClient("id-1", "secret-1", null));

    // Reading as ISO-8859-1 maps every byte to a char, so any plaintext copy of the secret in the
    // file would show up here.
    assertFalse(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).contains("secret-1"));
    OcmsClient loaded = storage.load(file);
    assertEquals("id-1", loaded.getClientId());
    assertEquals("secret-1", loaded.getClientSecret());
    assertNull(loaded.getRegistrationAccessToken());

    // Saving again over the same file replaces its content, this time with a registration access
    // token.
    storage.save(file, new OcmsClient("id-2", "secret-2", "rat-2"));
    assertEquals("rat-2", storage.load(file).getRegistrationAccessToken());
  }

  @Test
  void shortOrGarbledFileFailsToLoad() throws IOException {
    File file = dir.resolve("bad.ocms").toFile();
    // A five byte file and a 64 byte zeroed file must both fail, and with the same message naming
    // the file.
    for (byte[] content : new byte[][] {new byte[5], new byte[64]}) {
      Files.write(file.toPath(), content);
      var e = assertThrows(IOException.class, () -> storage.load(file));
      assertEquals("Failed to load OCMS client from " + file, e.getMessage());
    }
  }

  @Test
  void clientWithoutSecretFailsNamingTheKey() throws IOException {
    File file = dir.resolve("nosecret.ocms").toFile();
    // The file is encrypted as usual, but its JSON lacks clientSecret, so the failure comes from
    // reading the client, not from decryption, and the cause must name the key.
    OcmsTokenStoreTest.write(file, "{\"clientId\":\"id-1\"}");

    var e = assertThrows(IOException.class, () -> storage.load(file));
    assertEquals("Failed to load OCMS client from " + file, e.getMessage());
    assertInstanceOf(OcmsException.class, e.getCause());
    assertTrue(e.getCause().getMessage().contains("clientSecret"));
  }

  @Test
  void clientFileComesFromSettingOrTempDirectory() {
    var original = DefaultOcmsFileProvider.envSupplier;
    try {
      File file = dir.resolve("creds/client.ocms").toFile();
      // The token store is expected to keep its cache in the same directory as the client file.
      DefaultOcmsFileProvider.envSupplier = () -> Map.of("OCMS_CREDENTIALS_FILE", file.getPath());
      assertEquals(file, storage.getOcmsClientFile());
      assertEquals(file.getParentFile(), new OcmsTokenStore(true).getFilename(URI.create("http://x"), "c").getParentFile());

      // With OCMS_CREDENTIALS_FILE unset, the file falls back to credentials.ocms in
      // java.io.tmpdir.
      DefaultOcmsFileProvider.envSupplier = Map::of;
      assertEquals(new File(System.getProperty("java.io.tmpdir"), "credentials.ocms"), storage.getOcmsClientFile());
    } finally {
      DefaultOcmsFileProvider.envSupplier = original;
    }
  }

  @Test
  void registeredProviderWins() throws IOException {
    Path services = dir.resolve("META-INF/services");
    Files.createDirectories(services);
    // A services file, seen through a class loader made current for this thread, registers
    // FixedProvider, which must win over the default provider.
    Files.writeString(services.resolve(OcmsClientFileProvider.class.getName()), FixedProvider.class.getName());
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    try (var loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, original)) {
      thread.setContextClassLoader(loader);
      assertEquals(FixedProvider.FILE, storage.getOcmsClientFile());
    } finally {
      thread.setContextClassLoader(original);
    }
  }

  /**
   * Must be public with a no-argument constructor so that ServiceLoader can create it.
   */
  public static class FixedProvider implements OcmsClientFileProvider {
    static final File FILE = new File("/provided/client.ocms");

    @Override
    public File getOcmsClientFile() {
      return FILE;
    }
  }
}
