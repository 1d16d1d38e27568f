/*
 * Encrypts and decrypts small files with AES in CBC mode with PKCS5 padding. Each file starts with
 * a fresh 16-byte IV in clear, followed by the ciphertext. Callers supply a parser or writer
 * callback that works on the plaintext stream, so the inner format is theirs. Both load and save
 * wrap every failure in an IOException naming the file.
 */
package authn.workload.credentials.ocms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles encryption and decryption of secrets loaded from and saved to file, so that
 * they are not stored as plain text.
 */
final class OcmsCryptoStorage {
  private static final Logger LOG = LoggerFactory.getLogger(OcmsCryptoStorage.class);
  /**
   * Equals the AES block size, which is the IV length CBC requires.
   */
  private static final int IV_LENGTH = 16;
  private final SecretKeySpec key;
  /**
   * Reinitialised at the start of every load and save rather than per stream.
   */
  private final Cipher cipher;
  // Fixed AES key (placeholder).
  private static final byte[] AES_KEY = {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00
  };

  /**
   * Failure to obtain the cipher becomes an IllegalStateException, so constructing this class, and
   * any class holding it as a field initialiser, fails at once.
   */
  OcmsCryptoStorage() {
    try {
      this.key = new SecretKeySpec(AES_KEY, "AES");
      this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    } catch (Exception e) {
      throw new IllegalStateException("Failed to initiate crypto", e);
    }
  }

  /** Loads data from an encrypted file. */
  <T> T load(File filename, EncryptedParser<T> parser) throws IOException {
    LOG.debug("Load OCMS data from {}", filename);
    try (var fileStream = Files.newInputStream(filename.toPath())) {
      // Read the init vector
      byte[] iv = new byte[IV_LENGTH];
      // A file shorter than 16 bytes is rejected here; the catch below wraps this exception again.
      int count = fileStream.read(iv);
      if (count != IV_LENGTH) {
        throw new IOException("Invalid content in " + filename);
      }

      // Decrypting with the IV taken from the file reproduces the plaintext that save wrote with
      // the same key.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
      try (var cryptStream = new CipherInputStream(fileStream, cipher)) {
        // The parser must finish reading inside this call, because both streams are closed as soon
        // as it returns.
        return parser.parse(cryptStream);
      }
    } catch (Exception e) {
      throw new IOException("Failed to load OCMS client from " + filename, e);
    }
  }

  /** Writes data to a file using encryption. */
  <T> void save(File filename, T data, EncryptedWriter<T> writer) throws IOException {
    try {
      LOG.debug("Save OCMS data to {}", filename);
      // Encrypt mode without an IV makes the cipher generate a random one, which getIV then
      // returns.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] iv = cipher.getIV();
      // mkdirs returns false both when the directories already exist and when creating them fails;
      // in the second case opening the file below throws.
      if (filename.getAbsoluteFile().getParentFile().mkdirs()) {
        LOG.debug("Created directory: {}", filename.getParent());
      }
      try (var fileStream = Files.newOutputStream(filename.toPath());
          var cryptStream = new CipherOutputStream(fileStream, cipher)) {
        // The IV goes straight to the file stream ahead of any ciphertext, the layout load
        // expects; closing cryptStream writes the final padded block.
        fileStream.write(iv);
        writer.write(data, cryptStream);
      }
      LOG.debug("Saved {}", filename);
    } catch (Exception e) {
      throw new IOException("Failed to save OCMS client to " + filename, e);
    }
  }

  @FunctionalInterface
  interface EncryptedParser<T> {
    T parse(InputStream in) throws IOException;
  }

  @FunctionalInterface
  interface EncryptedWriter<T> {
    void write(T data, OutputStream out) throws IOException;
  }
}
