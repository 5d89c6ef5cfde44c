/*
 * A SAX handler that rebuilds a log message chain from XML. Each message element creates a LogMsg;
 * the first becomes the root, and each nested one is set as the parent of the message enclosing
 * it. A stack holds the open messages, and details text is buffered between its tags, then
 * attached to the message on top of the stack. After parsing, getLoadedObject returns the root.
 */
package eu.velvevo.commons.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

/**
 * Lit un message au format XML écrit par {@link ILogMsg#writeAsXmlFormat}, avec ses messages parents.
 */
public class LogXmlParser extends FragmentSaxHandlerBase implements IObjectLoader<ILogMsg>
{

  protected final Deque<LogMsg> fStack = new ArrayDeque<>();

  protected LogMsg fRoot;

  protected StringBuilder fDetails;

  @Override
  public ILogMsg getLoadedObject()
  {
    return fRoot;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)
  {
    // Falls back to the qualified name when the parser gives no local name.
    String vName = pLocalName.isEmpty() ? pQName : pLocalName;
    if(vName.equals("message")) {
      List<String> vVars = new ArrayList<>();
      // Reads var1, var2 and so on up to the first missing number, so var1 and var3 without var2
      // yield a single variable.
      for(String vVar; (vVar = pAttributes.getValue("var" + (vVars.size() + 1))) != null;) vVars.add(vVar);
      String vTs = pAttributes.getValue("ts");
      // A missing ts gives 0. The type must be the exact name of a LogType constant, or valueOf
      // throws.
      LogMsg vMsg = new LogMsg(pAttributes.getValue("desc"), ILogMsg.LogType.valueOf(pAttributes.getValue("type")),
          vTs != null ? Long.parseLong(vTs) : 0, pAttributes.getValue("thread"), vVars.toArray());
      vMsg.fUser = pAttributes.getValue("user");
      vMsg.fAppContext = pAttributes.getValue("appCtx");
      if(fStack.isEmpty()) fRoot = vMsg;
      else fStack.peek().setParentMsg(vMsg);
      fStack.push(vMsg);
      return true;
    }
    if(vName.equals("details")) {
      fDetails = new StringBuilder();
      return true;
    }
    // Other elements are not handled here.
    return false;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException
  {
    // Character data is kept only inside a details element and is ignored elsewhere.
    if(fDetails != null) fDetails.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName)
  {
    String vName = pLocalName.isEmpty() ? pQName : pLocalName;
    if(vName.equals("message")) {
      fStack.pop();
    } else if(vName.equals("details") && fDetails != null) {
      // The details go to the innermost open message.
      fStack.peek().setDetails(fDetails.toString());
      fDetails = null;
    }
  }
}
