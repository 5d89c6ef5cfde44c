package eu.velvevo.commons.util.coder;

import java.util.Locale;

public class LocaleUtils
{

  /**
   * @param pLocale sous la forme "fr-FR" ou "fr_FR"
   */
  public static Locale getLocale(String pLocale)
  {
    // '_' is turned into '-' because forLanguageTag expects hyphen-separated BCP 47 tags.
    return Locale.forLanguageTag(pLocale.replace('_', '-'));
  }
}
