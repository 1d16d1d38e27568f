/*
 * Reads and writes an OcmsClient as a JSON object holding clientId, clientSecret and
 * registrationAccessToken. Encryption and the file streams are left to OcmsCryptoStorage, which
 * receives a parser or writer callback that works on the plaintext stream. getOcmsClientFile
 * chooses where the file lives: the first OcmsClientFileProvider found by ServiceLoader, or
 * DefaultOcmsFileProvider when there is none.
 */
package authn.workload.credentials.ocms;

import authn.workload.credentials.ocms.spi.OcmsClientFileProvider;

import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.util.GenericData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class for loading and saving {@link OcmsClient} to file. */
public final class OcmsClientStorage {
  private static final Logger LOG = LoggerFactory.getLogger(OcmsClientStorage.class);
  private final OcmsCryptoStorage cryptoStorage = new OcmsCryptoStorage();

  public File getOcmsClientFile() {
    // ServiceLoader is queried on every call, so a provider registered on the classpath always
    // wins over the default.
    var providers = ServiceLoader.load(OcmsClientFileProvider.class);

    OcmsClientFileProvider provider =
        providers.findFirst().orElse(new DefaultOcmsFileProvider());
    return provider.getOcmsClientFile();
  }

  /** Loads OCMS client data from given file. */
  public OcmsClient load(File filename) throws IOException {
    LOG.info("Load OCMS client from {}", filename);
    // The lambda runs on the decrypted stream, and any exception it throws is wrapped by
    // cryptoStorage.load into an IOException naming the file.
    return cryptoStorage.load(
        filename,
        in -> {
          try (JsonParser parser =
              OcmsUtils.JSON_FACTORY.createJsonParser(in, StandardCharsets.UTF_8)) {
            var data = parser.parse(GenericData.class);
            String clientId = OcmsUtils.getString(data, "clientId");
            String clientSecret = OcmsUtils.getString(data, "clientSecret");
            // The token is optional: a missing key gives null, and any value that is present is
            // turned into a string with String.valueOf.
            String registrationAccessToken =
                Optional.ofNullable(data.get("registrationAccessToken")).map(String::valueOf).orElse(null);
            return new OcmsClient(clientId, clientSecret, registrationAccessToken);
          }
        });
  }

  /** Writes given OCMS client data to a file. */
  public void save(File filename, OcmsClient ocmsClient) throws IOException {
    cryptoStorage.save(
        filename,
        ocmsClient,
        (data, out) -> {
          // The JSON keys written here must match the ones load reads, or a saved client cannot be
          // loaded back.
          try (JsonGenerator jsonGenerator =
              OcmsUtils.JSON_FACTORY.createJsonGenerator(out, StandardCharsets.UTF_8)) {
            GenericData json = new GenericData();
            json.put("clientId", data.getClientId());
            json.put("clientSecret", data.getClientSecret());
            json.put("registrationAccessToken", data.getRegistrationAccessToken());
            jsonGenerator.serialize(json);
          }
        });
  }
}
