package internal.atlaslite.jcce.json;

import static org.junit.jupiter.api.Assertions.*;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The streaming parser driving a JsonHandlerBase: depth counters and names, escapes, number
 * text and the parse errors.
 */
class JsonParsingTest
{
  private static final class Recorder
          extends JsonHandlerBase
  {
    final List<String> m_events = new ArrayList<>();

    @Override
    public JSONHandler startObject()
           throws IOException
    {
      super.startObject();
      m_events.add("{" + getObjectName());
      return this;
    }

    @Override
    public JSONHandler endObject()
           throws IOException
    {
      m_events.add("}" + getObjectName());
      return super.endObject();
    }

    @Override
    public JSONHandler stringValue(final String value)
    {
      m_events.add(getMemberName() + "=" + value + "@" + getDepth() + getObjectDepth()
                   + getArrayDepth() + "," + getObjectName() + "," + getArrayName());
      return this;
    }

    @Override
    public JSONHandler numberValue(final String value)
    {
      return stringValue(value);
    }

    @Override
    public JSONHandler nullValue()
    {
      return stringValue(null);
    }
  }


  private static List<String> parse(final String json, final JSONHandler handler)
          throws JSONParseException
  {
    final JSONParser parser = JSONParserFactory.newInstance().newParser(new StringReader(json));
    parser.setHandler(handler);
    parser.parse();
    return handler instanceof Recorder ? ((Recorder) handler).m_events : null;
  }


  @Test
  void countsDepthsAndNamesAndDeliversNumberText()
         throws Exception
  {
    assertEquals(List.of("{null", "a=1@100,null,null", "arr=-0.5E+2@201,null,arr",
                         "arr=12345678901234567890@201,null,arr", "{o", "c=null@210,o,null", "{in",
                         "d=x@320,in,null", "}in", "}o", "z=0@100,null,null", "}null"),
                 parse("{\"a\":1,\"arr\":[-0.5E+2,12345678901234567890],\"o\":{\"c\":null,"
                       + "\"in\":{\"d\":\"x\"}},\"z\":0}", new Recorder()));
  }


  @Test
  void decodesEscapesAndSurrogatePairs()
         throws Exception
  {
    assertEquals("\"\\/\b\f\n\r\t\u00e9\ud83d\ude00",
                 JSONValueHandler.parse("\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00E9\\ud83d\\uDE00\""));
  }


  @Test
  void refusesMalformedInputAndSurfacesHandlerRefusals()
  {
    for (String bad : new String[] {"{\"a\":1} x", "\"\\x\"", "\"\\u12G4\"", "\"\\u\uff10041\"",
                                    "\"abc", "{\"a\":1", "{\"a\" 1}", "[1,]", "01", "-", "1.",
                                    "1e+", ".5", "tru", "\"a\u0001\"", ""})
    {
      assertThrows(JSONParseException.class, () -> JSONValueHandler.parse(bad), bad);
    }
    final JSONParseException refusal = new JSONParseException("refused");
    final JsonHandlerBase refusing = new JsonHandlerBase()
    {
      @Override
      public JSONHandler numberValue(final String value)
             throws IOException
      {
        throw "1".equals(value) ? new ParsingValidationException(refusal) : new IOException("io");
      }
    };
    assertSame(refusal, assertThrows(JSONParseException.class, () -> parse("[1]", refusing)));
    assertInstanceOf(IOException.class,
                     assertThrows(JSONParseException.class, () -> parse("[2]", refusing)).getCause());
  }
}
