package internal.atlaslite.jcce.net.content;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * JSON bodies in logs: sensitive members (with all they hold) or all values elided, and a
 * body that is not JSON shown only by its size.
 */
class JsonLoggingContentFormatterTest
{
  @Test
  void elidesSensitiveMembersOrAll()
  {
    final byte[] body = ("{\"access_token\":\"at\",\"n\":3,\"id\":{\"sub\":\"s\",\"l\":[1]},"
                         + "\"ok\":true,\"x\":[\"y\"]}").getBytes(StandardCharsets.UTF_8);
    final JsonLoggingContentFormatter fmt = new JsonLoggingContentFormatter();
    // Every value beneath a sensitive member is elided, even inside nested objects and arrays.
    // Other members stay as they are.
    fmt.setSensitiveMemberNames(List.of("access_token", "id"));
    assertEquals("{\"access_token\":\"*****\",\"n\":3,\"id\":{\"sub\":\"*****\",\"l\":[\"*****\"]},"
                 + "\"ok\":true,\"x\":[\"y\"]}", fmt.format(body, null));
    // With all values sensitive, numbers and booleans also become the string "*****".
    fmt.setAllSensitive(true);
    assertEquals("{\"access_token\":\"*****\",\"n\":\"*****\",\"id\":{\"sub\":\"*****\",\"l\":[\"*****\"]},"
                 + "\"ok\":\"*****\",\"x\":[\"*****\"]}", fmt.format(body, null));
    // Cut-off JSON gives only the byte count: {"a":"b" is 8 bytes.
    assertEquals("<unparsable content, 8 bytes>",
                 fmt.format("{\"a\":\"b\"".getBytes(StandardCharsets.UTF_8), null));
  }
}
