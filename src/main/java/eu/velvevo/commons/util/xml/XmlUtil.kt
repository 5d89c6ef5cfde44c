package eu.velvevo.commons.util.xml

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

/**
 * Shares one namespace-aware DocumentBuilderFactory with secure processing requested. Parsers that
 * reject that feature keep their default settings.
 */
public object XmlUtil {

  public val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
    isNamespaceAware = true
    try {
      setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    } catch (e: ParserConfigurationException) {
      // Nothing to do
    }
  }

}
