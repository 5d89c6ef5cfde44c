package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for json handlers. It takes care of resetting the json handler to be the parent handler when the handled value is closed. This occurs when: - the object or array is closed, - a simple value like a number
 * or a string is received at top level.
 */
public abstract class JsonHandlerBase implements IJsonHandler {
  protected IJsonHandlerHolder fHolder;
  protected IJsonHandler fParent;
  protected int fDepth;
  protected boolean fContainerAlreadyStarted;

  /**
   * Saves the holder's current handler as parent, then installs this one; exit() puts the parent
   * back.
   */
  public JsonHandlerBase initHandler(IJsonHandlerHolder pHolder) {
    fHolder = pHolder;
    fParent = pHolder.getJsonHandler();
    fDepth = 0;
    fContainerAlreadyStarted = false;
    pHolder.setJsonHandler(this);
    return this;
  }

  /**
   * Use this when the parent has already consumed the opening brace. Replaying it here brings the
   * depth to 1, and the final close is also passed on to the parent.
   */
  public JsonHandlerBase initHandlerInObject(@NotNull IJsonHandlerHolder pHolder) {
    initHandler(pHolder);
    fContainerAlreadyStarted = true;
    //On freshly emit the object opening beacon
    startObject();
    return this;
  }

  public JsonHandlerBase initHandlerInArray(@NotNull IJsonHandlerHolder pHolder) {
    initHandler(pHolder);
    fContainerAlreadyStarted = true;
    //On freshly emit the array opening beacon
    startArray();
    return this;
  }

  public JsonHandlerBase initHandler(IJsonHandlerHolder pHolder, boolean pContainerAlreadyStarted) {
    // Only false is accepted here; true must go through initHandlerInObject() or
    // initHandlerInArray().
    if (pContainerAlreadyStarted) throw new ScException("Impl change. Use initHandlerInObject() or initHandlerInArray() instead");
    return initHandler(pHolder);
  }

  @Override
  public final void startObject() {
    fDepth++;
    xStartObject();
  }

  protected void xStartObject() {}

  @Override
  public final void endObject() {
    xEndObject();
    // Depth back to 0 means the outermost container of this value has closed, so control returns
    // to the parent.
    if (--fDepth <= 0) {
      //Exit the json handling, then the parent, active again, gets the close
      exit();
      if (fContainerAlreadyStarted && fParent != null) fParent.endObject();
    }
  }

  protected void xEndObject() {}

  @Override
  public final void startArray() {
    fDepth++;
    xStartArray();
  }

  protected void xStartArray() {}

  @Override
  public final void endArray() {
    xEndArray();
    if (--fDepth <= 0) {
      exit();
      if (fContainerAlreadyStarted && fParent != null) fParent.endArray();
    }
  }

  protected void xEndArray() {}

  @Override
  public void setKey(@NotNull CharSequence pKey) {}

  @Override
  public final void setString(@NotNull CharSequence pValue) {
    xSetString(pValue);
    // A scalar received at depth 0 is the whole handled value, so the handler exits right after
    // it.
    if (fDepth <= 0) exit();
  }

  protected void xSetString(@NotNull CharSequence pValue) {}

  @Override
  public final void setNumber(double pValue) {
    xSetNumber(pValue);
    if (fDepth <= 0) exit();
  }

  protected void xSetNumber(double pValue) {}

  @Override
  public final void setBoolean(boolean pValue) {
    xSetBoolean(pValue);
    if (fDepth <= 0) exit();
  }

  protected void xSetBoolean(boolean pValue) {}

  @Override
  public final void setNull() {
    xSetNull();
    if (fDepth <= 0) exit();
  }

  protected void xSetNull() {}

  /**
   * The parent is restored before onExit(), so onExit() already sees the parent as the holder's
   * handler.
   */
  private final void exit() {
    fHolder.setJsonHandler(fParent);
    onExit();
  }

  /**
   * Called at the exit of the handler, after the parent handler has been restored in the holder.
   */
  protected void onExit() {}

}
