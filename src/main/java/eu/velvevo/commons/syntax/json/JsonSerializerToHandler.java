/*
 * A serializer that writes no text: each call is forwarded at once as the matching IJsonHandler
 * event, with no nesting or comma checks, so the handler sees the calls exactly in the order made.
 * Streamed strings are gathered in a StringBuilder and delivered as a single setString event.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

public class JsonSerializerToHandler extends JsonSerializerAbstract implements IJsonHandler.IJsonHandlerHolder {

  protected IJsonHandler fHandler;
  protected StringBuilder fSb;

  public JsonSerializerToHandler(IJsonHandler pHandler) {
    fHandler = pHandler;
  }

  public JsonSerializerToHandler(JsonHandlerBase pHandler) {
    fHandler = pHandler;
    // The handler is stored first, then told which holder drives it.
    pHandler.initHandler(this);
  }

  @Override
  public JsonSerializerToHandler setJsonHandler(IJsonHandler pHandler) {
    fHandler = pHandler;
    return this;
  }

  @Override
  public IJsonHandler getJsonHandler() {
    return fHandler;
  }

  @Override
  public IJsonSerializer startObject() {
    fHandler.startObject();
    return this;
  }

  @Override
  public IJsonSerializer startArray() {
    fHandler.startArray();
    return this;
  }

  @Override
  public IJsonSerializer endObject() {
    fHandler.endObject();
    return this;
  }

  @Override
  public IJsonSerializer endArray() {
    fHandler.endArray();
    return this;
  }

  @Override
  public IJsonSerializer key(CharSequence pKey) {
    fHandler.setKey(pKey);
    return this;
  }

  @Override
  public IJsonSerializer valString(Object pValue) {
    fHandler.setString(pValue.toString());
    return this;
  }

  @Override
  public IJsonSerializer valStringStart() {
    // The builder is reused across strings. valStringStart must therefore come before
    // valStringPush, and the handler must read or copy the value passed at valStringEnd before the
    // next streamed string clears it.
    if (fSb == null) {
      fSb = new StringBuilder();
    } else {
      fSb.setLength(0);
    }
    return this;
  }

  @Override
  public IJsonSerializer valStringPush(CharSequence pFragment) {
    fSb.append(pFragment);
    return this;
  }

  @Override
  public IJsonSerializer valStringEnd() {
    fHandler.setString(fSb);
    return this;
  }

  @Override
  public IJsonSerializer valNull() {
    fHandler.setNull();
    return this;
  }

  @Override
  public IJsonSerializer valBoolean(boolean pBoolean) {
    fHandler.setBoolean(pBoolean);
    return this;
  }

  @Override
  public IJsonSerializer valNumber(double pNumber) {
    fHandler.setNumber(pNumber);
    return this;
  }

  @Override
  public IJsonSerializer valNumber(Number pNumber) {
    // Every number reaches the handler as a double. The int and long overloads inherited from
    // JsonSerializerAbstract also end up here after boxing.
    fHandler.setNumber(pNumber.doubleValue());
    return this;
  }

  @Override
  public IJsonSerializer valWrittenExternally() {
    // There is no text output that a caller could have written into.
    throw new ScException("valWrittenExternally not available");
  }

}
