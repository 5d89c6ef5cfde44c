/*
 * Defines the callbacks a streaming JSON reader sends: containers open and close, keys come before
 * object members, each scalar arrives in one call, and a holder swaps the active handler.
 */
package eu.velvevo.commons.syntax.json;

import org.jetbrains.annotations.NotNull;

public interface IJsonHandler {

  public interface IJsonHandlerHolder {
    IJsonHandlerHolder setJsonHandler(IJsonHandler pHandler);

    IJsonHandler getJsonHandler();
  }

  void startObject();

  void endObject();

  void startArray();

  void endArray();

  void setKey(@NotNull CharSequence pKey);

  void setString(@NotNull CharSequence pValue);

  void setNumber(double pValue);

  void setBoolean(boolean pValue);

  void setNull();

}
