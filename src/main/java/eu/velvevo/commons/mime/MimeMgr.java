package eu.velvevo.commons.mime;

import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Permet de gérer les entrées extension-MimeType utilisées notamment par les serveurs HTTP.
 * Possibilité d'ajouter nos propres types MIME : les entrées non marquées comme association
 * par défaut sont placées avant les entrées existantes de même extension ou de même type,
 * si bien que les entrées par défaut gardent la priorité lors des recherches.
 */
@SuppressWarnings("javadoc")
public class MimeMgr {

  /**
   * Built once at class load and shared: every caller of getDefaultMimeMgr gets this same
   * instance, so addEntry on it changes lookups for all of them.
   */
  protected static MimeMgr sDefaultMimeMgr = new MimeMgr().addDefaultEntries();

  /**
   * Extensions et types MIME associés, rangés en parallèle : l'entrée d'indice i de fExt
   * correspond à celle de même indice dans fMime. Les recherches parcourent les listes depuis la fin.
   */
  protected ArrayList<String> fExt = new ArrayList<>();
  protected ArrayList<String> fMime = new ArrayList<>();

  /**
   * @return une instance MimeMgr par défaut peuplée avec les associations standards
   */
  public static MimeMgr getDefaultMimeMgr() {
    return sDefaultMimeMgr;
  }

  /**
   * Extrait le charset code d'un Content-Type. Ex : "text/html; charset=UTF-8" est le Content-Type et l'appel retournera "utf-8".
   *
   * @param pContentType
   *          le Content-Type.
   * @return "utf-8", "iso-8859-1" ou le charset complet dans le cas contraire.
   * @deprecated use extractCharsetFromContentType(String pContentType, String pDefault) with a not null pDefault.
   */
  @Deprecated
  public static String extractCharsetFromContentType(String pContentType) {
    return extractCharsetFromContentType(pContentType, null);
  }

  /**
   * Extrait le charset code d'un Content-Type. Ex : "text/html; charset=UTF-8" est le Content-Type et l'appel retournera "utf-8".
   *
   * @param pContentType
   *          le Content-Type.
   * @return "utf-8", "iso-8859-1" ou le charset complet dans le cas contraire, pDefault si aucun charset n'est spécifié.
   */
  public static String extractCharsetFromContentType(String pContentType, String pDefault) {
    // Only the first "charset=" is examined, and that search is case-sensitive, so "Charset=utf-8"
    // yields pDefault.
    if(pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf("charset=");
      if(vIdx >= 0) {
        // Skip the 8 characters of "charset=" so vIdx points at the first character of the value.
        vIdx += 8;
        // Only a prefix is compared, ignoring case, so "UTF-8" gives the normalized "utf-8". Other
        // values are returned as written.
        if(pContentType.regionMatches(true, vIdx, "utf-8", 0, 5)) return "utf-8";
        if(pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, 10)) return "iso-8859-1";

        // A "charset=" at the very end has an empty value, so pDefault is returned.
        if(pContentType.length() == vIdx) return pDefault;
        // The value runs to the next space or ";", else to the end: "text/html;
        // charset=windows-1252" gives "windows-1252".
        int vIdxEnd = pContentType.indexOf(" ", vIdx);
        int vIdxSemicolon = pContentType.indexOf(";", vIdx);
        if(vIdxEnd < 0 || (vIdxSemicolon >= 0 && vIdxSemicolon < vIdxEnd)) vIdxEnd = vIdxSemicolon;
        if(vIdxEnd < 0) return pContentType.substring(vIdx);
        return pContentType.substring(vIdx, vIdxEnd);
      }
    }
    return pDefault;
  }

  /**
   * Extraction d'un MimeType d'un contentType, c'est à dire tout jusqu'au ';', le contentType s'il n'y a pas de ';'.
   */
  public static String extractMimeFromContentType(String pContentType) {
    if(pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf(";");
      // The part before ";" is returned untrimmed. Null, or a value without ";", comes back
      // unchanged.
      if(vIdx >= 0) return pContentType.substring(0, vIdx);
    }
    return pContentType;
  }

  /**
   * Calcule l'extension s'il y en a une ! null s'il en n'y a pas.
   */
  public static String extractLastExtFromUrl(String pUrl) {
    if(pUrl != null) {
      // The query string is ignored: "/a/b.html?x=1" gives ".html", and "/a?b.c" gives null
      // because its only dot lies after "?".
      int vIdxQs = pUrl.indexOf('?');
      if(vIdxQs < 0) vIdxQs = pUrl.length();
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if(vIdx >= 0) {
        // A dot followed by a later "/" before the query belongs to a directory, so "/a.b/c" gives
        // null. The result keeps its dot, and "file." gives ".".
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if(vSlash < 0 || vSlash > vIdxQs) {
          return pUrl.substring(vIdx, vIdxQs);
        }
      }
    }
    return null;
  }

  /**
   * Calcule l'extension s'il y en a une ! null s'il en n'y a pas, sans le point.
   */
  public static String extractLastExtFromUrlNoPoint(String pUrl) {
    if(pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if(vIdxQs < 0) vIdxQs = pUrl.length();
      // Same rules as extractLastExtFromUrl, without the dot: "/a/b.html?x=1" gives "html".
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if(vIdx >= 0) {
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if(vSlash < 0 || vSlash > vIdxQs) {
          return pUrl.substring(vIdx + 1, vIdxQs);
        }
      }
    }
    return null;
  }

  /**
   * A null or empty charset leaves the MIME type alone. Otherwise "text/html" with "utf-8" gives
   * "text/html; charset=utf-8".
   */
  public static String buildContentType(String pMime, String pCharset) {
    if(pCharset == null || pCharset.length() == 0) return pMime;
    return pMime + "; charset=" + pCharset;
  }

  public String searchExtFromContentType(String pContentType) {
    // Matching ignores case but not surrounding spaces, unlike searchExtFromMime, which trims. A
    // null Content-Type matches nothing.
    String vMimeType = extractMimeFromContentType(pContentType);
    // Scanning from the end makes the last matching default entry win: "text/html" gives "htm",
    // which is added after "html".
    for(int i = fMime.size() - 1; i >= 0; i--) {
      String vMime = fMime.get(i);
      if(vMime.equalsIgnoreCase(vMimeType)) return fExt.get(i);
    }
    return null;
  }

  public String searchExtFromMime(String pMimeType) {
    if(pMimeType != null) {
      String vMimeType = pMimeType.trim();
      for(int i = fMime.size() - 1; i >= 0; i--) {
        String vMime = fMime.get(i);
        if(vMime.equalsIgnoreCase(vMimeType)) return fExt.get(i);
      }
    }
    return null;
  }

  /**
   * Accepts the extension with or without one leading dot, in any case: ".PNG" and "png" both give
   * "image/png". A lone "." matches no default entry.
   */
  public String searchMimeFromExt(String pExt) {
    if(pExt == null || pExt.length() == 0) {
      return null;
    }
    int vOffset = 0;
    int vLenExt = pExt.length();
    if(pExt.charAt(0) == '.') {
      vOffset = 1;
      vLenExt--;
    }
    // The length test makes this an exact match. Scanning from the end returns a default mapping
    // ahead of non-default entries with the same extension.
    for(int i = fExt.size() - 1; i >= 0; i--) {
      String vExt = fExt.get(i);
      if(vLenExt == vExt.length() && vExt.regionMatches(true, 0, pExt, vOffset, vExt.length())) return fMime.get(i);
    }
    return null;
  }

  public String searchMimeFromExt(File pFile) {
    if(pFile == null) return null;
    CharSequence vName = pFile.getName();
    // Seul le nom du fichier est examiné (pas le chemin) ; l'extension est prise après le dernier ".".
    int vPoint = HCharSeqUtil.lastIndexOf(vName, '.', vName.length());
    // A name like ".htaccess" is treated as having the extension "htaccess".
    return vPoint > -1 ? searchMimeFromExt(vName.subSequence(vPoint + 1, vName.length()).toString()) : null;
  }

  public String searchMimeFromUrl(String pUrl) {
    return searchMimeFromExt(extractLastExtFromUrl(pUrl));
  }

  /**
   * Default entries are appended, so under end-first search a later default overrides an earlier
   * one. A non-default entry goes just before the first existing entry sharing its extension or
   * MIME type, ignoring case, so that entry keeps priority. With no such entry, it is appended
   * like a default.
   */
  public void addEntry(String pExt, String pMime, boolean pIsDefaultAssociation) {
    if(!pIsDefaultAssociation) {
      int vOffset = fExt.size();
      for(int i = 0; i < fExt.size(); i++) {
        String vExt = fExt.get(i);
        if(vExt.equalsIgnoreCase(pExt)) {
          vOffset = i;
          break;
        }
        String vMime = fMime.get(i);
        if(vMime.equalsIgnoreCase(pMime)) {
          vOffset = i;
          break;
        }
      }
      fExt.add(vOffset, pExt);
      fMime.add(vOffset, pMime);
    } else {
      fExt.add(pExt);
      fMime.add(pMime);
    }
  }

  /**
   * Remplissage du MimeMgr
   */
  public MimeMgr addDefaultEntries() {
    // Order matters, because a non-default entry only yields to entries already present. "dtd" is
    // appended since no text/plain entry exists yet, and the later "txt" then wins for
    // "text/plain". "map" is inserted before "json", so "application/json" gives "json".
    addEntry("avi", "video/x-msvideo", true);
    addEntry("bin", "application/octet-stream", true);
    addEntry("bmp", "image/bmp", true);
    addEntry("cer", "application/x-x509-ca-cert", true);
    addEntry("class", "application/java", true);
    addEntry("css", "text/css", true);
    addEntry("dcr", "application/x-director", true);
    addEntry("doc", "application/msword", true);
    addEntry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
    addEntry("dtd", "text/plain", false);
    addEntry("dv", "video/x-dv", true);
    addEntry("dvi", "application/x-dvi", true);
    addEntry("eps", "application/postscript", true);
    addEntry("exe", "application/octet-stream", true);
    addEntry("flac", "audio/flac", true);
    addEntry("flv", "video/x-flv", true);
    addEntry("gif", "image/gif", true);
    addEntry("htc", "text/x-component", true);
    addEntry("html", "text/html", true);
    addEntry("htm", "text/html", true);
    addEntry("jar", "application/java-archive", true);
    addEntry("java", "text/plain", false);
    addEntry("jnlp", "application/x-java-jnlp-file", true);
    addEntry("jpeg", "image/jpeg", true);
    addEntry("jpg", "image/jpeg", true);
    addEntry("ico", "image/x-icon", true);
    addEntry("ical", "text/calendar", true);
    addEntry("js", "text/javascript", true);
    addEntry("json", "application/json", true);
    addEntry("latex", "application/x-latex", true);
    addEntry("map", "application/json", false);
    addEntry("mid", "audio/x-midi", true);
    addEntry("mjs", "text/javascript", false);
    addEntry("mkv", "video/x-matroska", true);
    addEntry("mov", "video/quicktime", true);
    addEntry("m3u8", "application/vnd.apple.mpegurl", true);
    addEntry("m4a", "audio/mp4a-latm", true);
    addEntry("mp3", "audio/mpeg", true);
    addEntry("mp4", "video/mp4", true);
    addEntry("mpd", "application/dash+xml", true);
    addEntry("mpg", "video/mpeg", true);
    addEntry("mpeg", "video/mpeg", true);
    addEntry("mml", "text/mathml", true);
    addEntry("odt", "application/vnd.oasis.opendocument.text", true);
    addEntry("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp", "application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg", "application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf", "application/vnd.oasis.opendocument.formula", true);
    addEntry("oga", "audio/ogg", true);
    addEntry("ogg", "application/ogg", true);
    addEntry("ogv", "video/ogg", true);
    addEntry("opus", "audio/ogg", true);
    addEntry("pdf", "application/pdf", true);
    addEntry("pic", "image/pict", true);
    addEntry("png", "image/png", true);
    addEntry("pps", "application/vnd.ms-powerpoint", false);
    addEntry("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", true);
    addEntry("ppt", "application/vnd.ms-powerpoint", true);
    addEntry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", true);
    addEntry("ps", "application/postscript", true);
    addEntry("qt", "video/quicktime", true);
    addEntry("qti", "image/x-quicktime", true);
    addEntry("rdf", "text/xml", true);
    addEntry("rm", "application/vnd.rn-realmedia", true);
    addEntry("rnc", "application/relax-ng-compact-syntax", true);
    addEntry("rng", "text/xml", true);
    addEntry("rtf", "application/rtf", true);
    addEntry("scar", "application/scenari.scar", true);
    addEntry("scwsp", "application/scenari.scwsp", true);
    addEntry("wsppack", "application/scenari.wsppack", true);
    addEntry("skinpack", "application/scenari.skinpack", true);
    addEntry("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd", "audio/basic", true);
    addEntry("svg", "image/svg+xml", true);
    addEntry("svgz", "image/svg+xml", false);
    addEntry("svm", "image/x-svm", true);
    addEntry("swf", "application/x-shockwave-flash", true);
    addEntry("tar", "application/x-tar", true);
    addEntry("tex", "application/x-tex", true);
    addEntry("txt", "text/plain", true);
    addEntry("vtt", "text/vtt", true);
    addEntry("wav", "audio/x-wav", true);
    addEntry("webm", "video/webm", true);
    addEntry("webp", "image/webp", true);
    addEntry("wmf", "image/x-wmf", true);
    addEntry("xhtml", "application/xhtml+xml", true);
    addEntry("xls", "application/vnd.ms-excel", true);
    addEntry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
    addEntry("xpi", "application/x-xpinstall", true);
    addEntry("xsl", "text/xml", false);
    addEntry("xbl", "text/xml", false);
    addEntry("xul", "text/xml", false);
    addEntry("xml", "text/xml", true);
    addEntry("zip", "application/zip", true);
    return this;
  }
}
