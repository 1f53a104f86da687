package internal.atlaslite.jcce.json;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONSerializer output: compact and indented text, string escaping, null and nesting.
 */
class JSONSerializerTest
{
  @Test
  void writesCompactAndIndentedJson()
         throws Exception
  {
    final Map<String, Object> tree = new LinkedHashMap<>();
    tree.put("s", "q\"b\\/\n\t\u0001\u00e9");
    tree.put("n", null);
    tree.put("o", Map.of("x", List.of(1.5, true)));
    tree.put("e", new LinkedHashMap<>());
    tree.put("a", Arrays.asList(List.of(), null));
    assertEquals("{\"s\":\"q\\\"b\\\\/\\n\\t\\u0001\u00e9\",\"n\":null,\"o\":{\"x\":[1.5,true]},"
                 + "\"e\":{},\"a\":[[],null]}", JSONSerializer.toJsonString(tree));

    final StringWriter out = new StringWriter();
    final JSONSerializer json = new JSONSerializer(out);
    json.setIndent(true);
    json.setWhitespace("  ");
    tree.remove("s");
    json.writeValue(tree);
    assertEquals("{\n  \"n\": null,\n  \"o\": {\n    \"x\": [\n      1.5,\n      true\n    ]\n  },\n"
                 + "  \"e\": {},\n  \"a\": [\n    [],\n    null\n  ]\n}", out.toString());
  }
}
