/*
 * Compiles a dot-separated path into an evaluator in which each segment looks up a Map key or a
 * List index. A chain feeds each result into the next segment.
 */
package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class JsonPath {


  public interface IJsonPath {
    Object execute(Object pThis);
  }
  
  protected static Pattern sSplitter = Pattern.compile("\\.");
   
  /**
   * For example, "a.0.b" becomes a chain of three fields. A null or empty path yields null rather
   * than an evaluator.
   */
  public static IJsonPath compilePath(String pPath) {
    if (pPath == null || pPath.length() == 0) return null;
    String[] vParts = sSplitter.split(pPath);
    if (vParts.length > 1) {
      PathChain vResult = new PathChain(vParts.length);
      for (String vPart : vParts) {
        vResult.add(new PathField(vPart));
      }
      return vResult;
    } else {
      return new PathField(vParts[0]);
    }
  }
  
  protected static class PathChain extends ArrayList<IJsonPath> implements IJsonPath {
    public PathChain() {}
    public PathChain(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    @Override
    public Object execute(Object pThis) {
      Object vResult = pThis;
      for (IJsonPath vPath : this) {
        vResult = vPath.execute(vResult);
      }
      return vResult;
    }
  }
  
  protected static class PathField implements IJsonPath {
    protected String fName;

    public PathField(String pName) {
      fName = pName;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object execute(Object pThis) {
      // A missing key, a non-numeric or out-of-range index, or any other value type gives null.
      // PathChain passes null onward, so the later segments also return null.
      if (pThis instanceof Map) {
        return ((Map) pThis).get(fName);
      } else if (pThis instanceof List) {
        try {
          int vOffset = Integer.parseInt(fName);
          return ((List) pThis).get(vOffset);
        } catch (Exception e) {
          return null;
        }
      } else return null;
    }
  }
}
