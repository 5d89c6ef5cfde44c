package eu.velvevo.commons.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface permettant de stocker les logs.
 */
public interface ILogMsgHandlerAsObject {
	/**
	 * Stores a log.
	 * @param pLogMsg Log to store.
	 * @param pContext context description (optional, can be null).
	 */
	public abstract void handleLogMsgAsObject(@NotNull ILogMsg pLogMsg, @Nullable String pContext);
}
