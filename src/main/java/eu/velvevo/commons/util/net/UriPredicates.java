/*
 * Builds URI predicates from SAX attributes and evaluates them. parseUriFilter reads the
 * attributes and substitutes properties through replaceSystemProps. It then returns an exact
 * template matcher, a pattern and port-range matcher, an address-resolution matcher, an AND of the
 * last two, or an always-true predicate when nothing is set. Each matcher is configured through
 * chained setters that return the instance, and its toString summarises its criteria.
 */
package eu.velvevo.commons.util.net;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

public class UriPredicates {
  
  public static class UriMatcher implements IPredicate<URI> {
    protected URI fTemplate;
    
    @Override
    public boolean match(@NotNull URI pUrl) {
      // Scheme and host go through Objects.equals, so two absent values match. Ports must be
      // equal, and an absent port is -1 on both sides. The host comparison is case-sensitive.
      try {
        boolean vResult = Objects.equals(fTemplate.getScheme(),pUrl.getScheme()) 
                       && Objects.equals(fTemplate.getHost(),pUrl.getHost())
                       && (pUrl.getPort() == fTemplate.getPort());
        if (vResult && fTemplate.getPath().length() > 0) {
          vResult = pUrl.getPath().startsWith(fTemplate.getPath());
        }
        return vResult;
      }
      catch (Exception ex) {
        LogMgr.publishException(ex);
        return false;
      }
    }

    public UriMatcher setTemplate(URI pTemplate) {
      fTemplate = pTemplate;
      return this;
    }

    @Override
    public String toString() {
      return fTemplate.toString();
    }
    
  }
  
  public static class UriFuzzyMatcher implements IPredicate<URI> {
    
    protected String[] fProtocols;    
    protected Pattern fDomainPattern;
    
    protected int fMinPort = -1;
    protected int fMaxPort = -1;
    
    protected Pattern fPathPattern;

    @Override
    public boolean match(@NotNull URI pUrl) {
      try {
        // A URI with no port has port -1, so any minimum of 0 or more rejects it; a bound of -1 is
        // not checked.
        if (fMinPort >= 0 && pUrl.getPort() < fMinPort) return false;
        if (fMaxPort >= 0 && pUrl.getPort() > fMaxPort) return false;
        // matches requires the whole host to fit the pattern; a URI without a host throws here,
        // and the exception is logged and the URI rejected.
        if (fDomainPattern != null && !fDomainPattern.matcher(pUrl.getHost()).matches()) return false;
        if (fProtocols != null) {
          String vP = pUrl.getScheme();
          if (vP == null) return false;
          boolean vOk = false;
          for (String vProtocol : fProtocols) {
            // The comparison ignores case, so HTTP matches a configured http.
            if (vProtocol.equalsIgnoreCase(vP)) {
              vOk = true;
              break;
            }
          }
          if (!vOk) return false;
        }
        // The pattern must cover the whole path; with no pattern any path passes.
        if (fPathPattern == null || fPathPattern.matcher(pUrl.getPath()).matches()) return true;
        return false;
      }
      catch (Exception ex) {
        LogMgr.publishException(ex);
        return false;
      }
    }

    public UriFuzzyMatcher setProtocols(String[] pProtocols) {
      fProtocols = pProtocols;
      // Lower-cases the given array in place, so the caller's array is changed too, and it is kept
      // by reference.
      for (int i=0; i<pProtocols.length; i++) {
        pProtocols[i] = pProtocols[i].toLowerCase();
      }
      return this;
    }

    public UriFuzzyMatcher setDomainPattern(Pattern pDomainPattern) {
      fDomainPattern = pDomainPattern;
      return this;
    }

    public UriFuzzyMatcher setMinPort(int pMinPort) {
      fMinPort = pMinPort;
      return this;
    }

    public UriFuzzyMatcher setMaxPort(int pMaxPort) {
      fMaxPort = pMaxPort;
      return this;
    }

    /**
     * Sets both bounds to one port; parseUriFilter calls it after the min and max setters, so a
     * port attribute overrides them.
     */
    public UriFuzzyMatcher setPort(int pPort) {
      fMinPort = pPort;
      fMaxPort = pPort;
      return this;
    }

    public UriFuzzyMatcher setPathPattern(Pattern pPathPattern) {
      fPathPattern = pPathPattern;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      
      // protocols
      if (fProtocols == null) {
        vSb.append('*');
      } else {
        // Each protocol is followed by a comma, e.g. [http,https,]://[*]:80-90 for two protocols,
        // no domain pattern and ports 80 to 90.
        vSb.append('[');
        for (String vP : fProtocols) {
          vSb.append(vP).append(',');
        }
        vSb.append(']');
      }
      
      // domain
      vSb.append("://[").append(fDomainPattern != null ? fDomainPattern.pattern() : "*").append(']');
      
      //  port
      vSb.append(':');
      if (fMaxPort < 0 && fMinPort < 0) {
        vSb.append('*');
      } else if (fMaxPort == fMinPort) {
        vSb.append(fMaxPort);
      } else {
        vSb.append(fMinPort).append('-').append(fMaxPort);
      }

      // path
      if (fPathPattern != null) {
        vSb.append('[').append(fPathPattern.pattern()).append(']');
      }
      return vSb.toString();
    }
  }
  
  public static class InetAddrMatcher implements IPredicate<URI> {
    protected Boolean fIpLocal;
    protected Boolean fIpPrivate;
    
    protected Pattern fIp4Pattern;
    protected Pattern fIp6Pattern;

    public static boolean isPrivateAddr(InetAddress pAddr) {
      return pAddr.isSiteLocalAddress(); 
    }
    
    @Override
    public boolean match(@NotNull URI pUrl) {
      try {
        // Resolves the host to every address it maps to. Each address must pass every configured
        // test, so one failing address rejects the URI.
        InetAddress[] vAddrs = InetAddress.getAllByName(pUrl.getHost());
        for (InetAddress vAddr : vAddrs) {
          // A null flag means the test is skipped; otherwise the loopback status must equal the
          // wanted value.
          if (fIpLocal != null &&  vAddr.isLoopbackAddress() != fIpLocal) return false;
          if (fIpPrivate != null &&  isPrivateAddr(vAddr) != fIpPrivate) return false;
          String vIp = vAddr.getHostAddress();
          // Each pattern applies only to addresses of its own family and is matched against the
          // text from getHostAddress.
          if (fIp4Pattern != null && vAddr instanceof Inet4Address) {
            if (!fIp4Pattern.matcher(vIp).matches()) return false;
          } else if (fIp6Pattern != null && vAddr instanceof Inet6Address) {
            if (!fIp6Pattern.matcher(vIp).matches()) return false;
          }
        }
        return true;
      } catch (UnknownHostException ex) {
        // A host that cannot be resolved is accepted, not rejected.
        return true; // si pb de résolution on laisse passer...
      }
    }

    public InetAddrMatcher setIpLocal(Boolean pIpLocal) {
      this.fIpLocal = pIpLocal;
      return this;
    }

    public InetAddrMatcher setIpPrivate(Boolean pIpPrivate) {
      this.fIpPrivate = pIpPrivate;
      return this;
    }

    public InetAddrMatcher setIp4Pattern(Pattern pIp4Pattern) {
      fIp4Pattern = pIp4Pattern;
      return this;
    }

    public InetAddrMatcher setIp6Pattern(Pattern pIp6Pattern) {
      fIp6Pattern = pIp6Pattern;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder vSb = new StringBuilder();
      vSb.append('[');
      if (fIpLocal != null) vSb.append("ipLocal=").append(fIpLocal).append(' ');
      if (fIpPrivate != null) vSb.append("ipPrivate=").append(fIpPrivate).append(' ');
      if (fIp4Pattern != null) vSb.append("ip4=/").append(fIp4Pattern.pattern()).append("/ ");
      if (fIp6Pattern != null) vSb.append("ip6=/").append(fIp6Pattern.pattern()).append("/ ");
      vSb.append(']');
      return vSb.toString();
    }
    
  }
  
  public static IPredicate<URI> parseUriFilter(Attributes pAtts, Map<String, Object> pContextualProps) {
    try {
      String vUrl = pAtts.getValue("url");
      // A url attribute takes precedence, and every other attribute is then ignored.
      if (vUrl != null) {
        return new UriMatcher().setTemplate(new URI(replaceSystemProps(vUrl, pContextualProps)));
      }
      IPredicate<URI> vResult = null;
      String vProtocols = replaceSystemProps(pAtts.getValue("protocols"), pContextualProps);
      String vDomain = replaceSystemProps(pAtts.getValue("domainPattern"), pContextualProps);
      String vMinPort = replaceSystemProps(pAtts.getValue("minPort"), pContextualProps);
      String vMaxPort = replaceSystemProps(pAtts.getValue("maxPort"), pContextualProps);
      String vPort = replaceSystemProps(pAtts.getValue("port"), pContextualProps);
      String vPath = replaceSystemProps(pAtts.getValue("pathPattern"), pContextualProps);
      // Any one of these six attributes, once substituted, creates the fuzzy matcher; criteria
      // that are not set stay open.
      if (vProtocols != null || vDomain != null || vMinPort != null || vMaxPort != null  || vPort != null || vPath != null) {
        UriFuzzyMatcher vMatcher = new UriFuzzyMatcher();
        vResult = vMatcher;
        if (vProtocols != null)  vMatcher.setProtocols(ObjectConverter.getStringList(vProtocols));
        // The domain pattern is compiled case-insensitive, while the path pattern below is
        // case-sensitive.
        if (vDomain != null)     vMatcher.setDomainPattern(Pattern.compile(vDomain, Pattern.CASE_INSENSITIVE));
        // A value of -1 leaves that bound unchecked in UriFuzzyMatcher.
        if (vMinPort != null)    vMatcher.setMinPort(ObjectConverter.getInt(vMinPort, -1));
        if (vMaxPort != null)    vMatcher.setMaxPort(ObjectConverter.getInt(vMaxPort, -1));
        if (vPort != null)       vMatcher.setPort(ObjectConverter.getInt(vPort, -1));
        if (vPath != null)       vMatcher.setPathPattern(Pattern.compile(vPath));
      }
      
      String vIpLocal = replaceSystemProps(pAtts.getValue("ipLocal"), pContextualProps);
      String vIpPrivate = replaceSystemProps(pAtts.getValue("ipPrivate"), pContextualProps);
      String vIp4Pattern = replaceSystemProps(pAtts.getValue("ip4Pattern"), pContextualProps);
      String vIp6Pattern = replaceSystemProps(pAtts.getValue("ip6Pattern"), pContextualProps);
      if (vIpLocal != null || vIpPrivate != null || vIp4Pattern != null || vIp6Pattern != null) {
        InetAddrMatcher vMatcher = new InetAddrMatcher();
        if (vResult == null) {
          vResult = vMatcher;
        } else {
          // Both matchers must accept. The address matcher is added before its setters run, which
          // works because the AND holds the same object.
          PredicateUtils.PredicateAnd<URI> vAnd = new PredicateUtils.PredicateAnd<>(2);
          vAnd.add(vResult);
          vAnd.add(vMatcher);
          vResult = vAnd;
        }
        if (vIpLocal != null)    vMatcher.setIpLocal(Options.isTrue(vIpLocal));
        if (vIpPrivate != null)  vMatcher.setIpPrivate(Options.isTrue(vIpPrivate));
        if (vIp4Pattern != null) vMatcher.setIp4Pattern(Pattern.compile(vIp4Pattern));
        if (vIp6Pattern != null) vMatcher.setIp6Pattern(Pattern.compile(vIp6Pattern));
      }
      // With no usable attribute the filter accepts every URI.
      return vResult != null ? vResult : (IPredicate<URI>) IPredicate.PREDICATE_TRUE;
    }
    catch (Exception ex) {
      // Bad URI syntax, bad regular expressions and other failures are wrapped by
      // TunneledException.wrap and rethrown.
      throw TunneledException.wrap(ex);
    }
  }
  
  protected static String replaceSystemProps(String pValue, Map<String, Object> pContextualProps) {
    if (pValue == null) return null;
    // Substitutes properties from the given map through SystemPropsParser, then trims. A value
    // that is blank after trimming becomes null, so callers treat it as absent; e.g. "  " gives
    // null.
    String vResult = SystemPropsParser.replaceProps(pValue, pContextualProps).trim();
    return vResult.length() == 0 ? null : vResult;
  }
  
}
