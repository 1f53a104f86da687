package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base handler that ignores every value and keeps track of the nesting of objects and arrays and
 * of the member names. Subclasses override the callbacks they need and call the super
 * implementation of {@link #startObject()}, {@link #endObject()}, {@link #startArray()},
 * {@link #endArray()} and {@link #name(String)} so the counters stay correct.
 */
public class JsonHandlerBase
       implements JSONHandler
{

  /**
   * The open containers, outermost first.
   */
  private final List<Frame> m_frames = new ArrayList<>();
  /**
   * Counted separately from the frames so the depth getters need no scan.
   */
  private int m_objects;
  private int m_arrays;


  /**
   * Creates a handler with no open container.
   */
  public JsonHandlerBase()
  {
  }


  /**
   * Returns the number of open containers (objects and arrays), the root object included: the
   * members of the root object are at depth 1.
   *
   * @return the depth
   */
  protected int getDepth()
  {
    return m_frames.size();
  }


  /**
   * Returns the number of open objects, not counting the root object: 0 for the members of the
   * root object. Arrays are not counted.
   *
   * @return the object depth
   */
  protected int getObjectDepth()
  {
    // Example: in {"a":{"b":1}} the member b has object depth 1 and a has 0; a root array makes
    // the root count.
    return (!m_frames.isEmpty() && m_frames.get(0).m_object) ? m_objects - 1 : m_objects;
  }


  /**
   * Returns the number of open arrays.
   *
   * @return the array depth
   */
  protected int getArrayDepth()
  {
    return m_arrays;
  }


  /**
   * Returns the last member name given in the innermost open object. Inside an array this is
   * the name of the member holding the array.
   *
   * @return the member name, or null
   */
  protected String getMemberName()
  {
    // Inside an array this returns the array's own name, because a Frame seeds its member with
    // that name.
    return m_frames.isEmpty() ? null : m_frames.get(m_frames.size() - 1).m_member;
  }


  /**
   * Returns the member name under which the innermost open object other than the root was
   * started.
   *
   * @return the object name, or null
   */
  protected String getObjectName()
  {
    // Stops at i > 0, so the root object is never returned and the result is null for its direct
    // members.
    for (int i = m_frames.size() - 1; i > 0; --i)
    {
      if (m_frames.get(i).m_object)
      {
        return m_frames.get(i).m_name;
      }
    }
    return null;
  }


  /**
   * Returns the member name under which the innermost open array was started.
   *
   * @return the array name, or null
   */
  protected String getArrayName()
  {
    // Uses i >= 0, because unlike objects a root array is reported; its name is null.
    for (int i = m_frames.size() - 1; i >= 0; --i)
    {
      if (!m_frames.get(i).m_object)
      {
        return m_frames.get(i).m_name;
      }
    }
    return null;
  }


  /**
   * Records the start of an object.
   */
  @Override
  public JSONHandler startObject()
         throws IOException
  {
    // Read before the frame is pushed, so the new object takes the parent's current member name as
    // its name.
    m_frames.add(new Frame(true, getMemberName()));
    ++m_objects;
    return this;
  }


  /**
   * Records the end of the innermost object.
   */
  @Override
  public JSONHandler endObject()
         throws IOException
  {
    // An unmatched end is ignored rather than failing; the parser pairs starts and ends itself.
    if (!m_frames.isEmpty())
    {
      m_frames.remove(m_frames.size() - 1);
      --m_objects;
    }
    return this;
  }


  /**
   * Records the start of an array.
   */
  @Override
  public JSONHandler startArray()
         throws IOException
  {
    // As for objects, the name comes from the parent's current member, e.g. "keys" in
    // {"keys":[...]}.
    m_frames.add(new Frame(false, getMemberName()));
    ++m_arrays;
    return this;
  }


  /**
   * Records the end of the innermost array.
   */
  @Override
  public JSONHandler endArray()
         throws IOException
  {
    if (!m_frames.isEmpty())
    {
      m_frames.remove(m_frames.size() - 1);
      --m_arrays;
    }
    return this;
  }


  /**
   * Records the member name of the next value.
   */
  @Override
  public JSONHandler name(final String name)
         throws IOException
  {
    if (!m_frames.isEmpty())
    {
      m_frames.get(m_frames.size() - 1).m_member = name;
    }
    return this;
  }


  /**
   * Ignores the value.
   */
  @Override
  public JSONHandler stringValue(final String value)
         throws IOException
  {
    return this;
  }


  /**
   * Ignores the value.
   */
  @Override
  public JSONHandler numberValue(final String value)
         throws IOException
  {
    return this;
  }


  /**
   * Ignores the value.
   */
  @Override
  public JSONHandler booleanValue(final boolean value)
         throws IOException
  {
    return this;
  }


  /**
   * Ignores the value.
   */
  @Override
  public JSONHandler nullValue()
         throws IOException
  {
    return this;
  }



  /**
   * One open container: its kind, the name it was started under and, for an object, the last
   * member name given in it (an array keeps its own name there).
   */
  private static final class Frame
  {
    private final boolean m_object;
    private final String m_name;
    private String m_member;


    private Frame(final boolean object, final String name)
    {
      m_object = object;
      m_name = name;
      // An array seeds its member with its own name, so a container nested in {"keys":[{...}]} is
      // named "keys".
      m_member = object ? null : name;
    }
  }

}
