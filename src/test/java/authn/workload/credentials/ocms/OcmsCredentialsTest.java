package authn.workload.credentials.ocms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OcmsCredentialsTest {
  private final OcmsClientStorage storage = new OcmsClientStorage();

  @BeforeEach
  void removeClientFile() throws IOException {
    Files.deleteIfExists(storage.getOcmsClientFile().toPath());
  }

  @Test
  void tryCreateNeedsClientFile() throws IOException {
    var e = assertThrows(OcmsException.class, OcmsCredentials::tryCreate);
    assertEquals("No OCMS client credentials available.", e.getMessage());

    storage.save(storage.getOcmsClientFile(), new OcmsClient("discovered", "secret", null));
    assertNotNull(OcmsCredentials.tryCreate());
  }

  @Test
  void createFallsBackToUnauthenticated() throws IOException {
    assertTrue(OcmsCredentials.create().getIdToken().isEmpty());
    assertTrue(UnauthenticatedCredentials.create().getIdToken().isEmpty());
  }
}
