/*
 * Holds the one Gson JSON factory and the java.net HTTP transport factory that the OCMS code
 * shares, plus a lookup that turns a missing key into an OcmsException naming that key.
 */
package authn.workload.credentials.ocms;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.GenericData;
import com.google.auth.http.HttpTransportFactory;

/** Shared JSON and HTTP helpers for OCMS. */
final class OcmsUtils {
  static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
  static final HttpTransportFactory TRANSPORT_FACTORY = NetHttpTransport::new;

  private OcmsUtils() {}

  /** Returns the string stored under the given key, or throws if the key is missing. */
  static String getString(GenericData data, String key) throws OcmsException {
    Object value = data.get(key);
    if (value == null) {
      throw new OcmsException("Missing " + key + " in OCMS data");
    }
    // Non-string values are turned into text rather than rejected, so a number 3600 comes back as
    // "3600".
    return String.valueOf(value);
  }
}
