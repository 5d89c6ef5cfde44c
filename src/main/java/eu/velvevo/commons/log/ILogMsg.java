package eu.velvevo.commons.log;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A log message that can be written as JSON, XML or text, and can be linked to parent messages.
 */
public interface ILogMsg extends Serializable, IJsonisable {
	/**
	 * Defines the logs' types. Logs can be:
	 * <ul><li>Info : to display a simple information message.</li>
	 *     <li>Warning : to raise a case which isn't absolutely correct, but which can be processed anyway.</li>
	 *     <li>Error : to raise an error case.</li>
	 *     <li>FatalError : to raise an error blocking the whole server.</li>
	 *     <li>Halt : message always displayed.</li>
	 * </ul>
	 */
	public enum LogType {
		Info(1),
		Warning(2),
		/**
		 * Exception and Error share level 3, so the level alone cannot tell them apart.
		 */
		Exception(3),
		Error(3),
		FatalError(4),
		/**
		 * Halt has level 0, the lowest value, and is the message that is always displayed.
		 */
		Halt(0);

		protected int fLevel;

		LogType(int pLevel) {
			fLevel = pLevel;
		}

		public int getLevel() {
			return fLevel;
		}
}

	public abstract LogType getMsgType();
	public abstract String getDescription();
	public abstract Object [] getVariables();
	public abstract String getDetails();

	/**
	 * Get the thread name that was executing when the log was created.
	 * @return The thread name.
	 */
	public abstract String getThreadName();

	/**
	 * Get the user associated with the log.
	 * @return The user (null if none).
	 */
	@Nullable
	public abstract String getUser();

	/**
	 * Get the app context.
	 * @return The app context.
	 */
	public abstract String getAppContext();

  /**
   * Returns the timestamp from when the event is created
   * @return the timestamp.
   */
  public abstract Date getTimeStamp();

	public abstract void setParentMsg(ILogMsg pParentLog);
	public abstract void setDescription(String pDescription);
	/**
	 * Takes a String array while getVariables returns Object values.
	 */
	public abstract void setVariables(String [] pListVariables);
	public abstract void setDetails(String pDetails);
	public abstract void setAppContext(String pAppContext);

  /**
   * Returns a reference to the parent logMsg associated.
   * @return The parent LogMsg.
   */
  public abstract ILogMsg getParentMsg();

  /**
   * Returns a reference to the ancestor logMsg associated. That is to say, the most distant logMsg.
   * @return The most distant logMsg.
   */
  public abstract ILogMsg getFirstAncestorMsg();

	/**
	 * Writes the information about a LogEvent following the xml structure.
	 * @param pXmlWriter Xml writer.
	 * @param pWithDetails true for adding details (informations like the stacktrace or the sql request).
	 */
	public abstract void writeAsXmlFormat(IXmlWriter pXmlWriter, boolean pWithDetails) throws Exception;

	/**
	 * Writes this log as text, with the details only when pWithDetails is true.
	 */
	public abstract void writeAsTextFormat(Appendable pAppendable, boolean pWithDetails);

	/**
	 * Returns this log as a formatted String.
	 * @param pWithDetails true to add the details.
	 * @return this log as a formatted String.
	 */
	public abstract String readAsTextFormat(boolean pWithDetails);
}
