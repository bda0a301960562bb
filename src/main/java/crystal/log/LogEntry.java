/*
 * Holds one log record: a date, tag, text and LogLevel, fixed at construction and read through
 * getters. Each level maps to and from a small integer id, so levels can be stored as numbers and
 * compared by order.
 */
package crystal.log;

import java.util.Date;

/**
 * One log line: when, tag, text and level.
 */
public class LogEntry {

	/**
	 * Levels with ids rising with severity; SqliteLogger stores the id and its "from level"
	 * queries rely on that order.
	 */
	public enum LogLevel {
		VERBOSE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5);

		private final int id;

		LogLevel(int id) {
			this.id = id;
		}

		public int getID() {
			return id;
		}

		/**
		 * The level with the given id, or null when no level has it.
		 */
		public static LogLevel getLevel(int id) {
			// Linear search over the five levels. An id read from storage outside 1 to 5 gives
			// null, which callers must handle.
			for (LogLevel level : values()) {
				if (level.id == id)
					return level;
			}
			return null;
		}
	}

	private Date LogDate;
	private String Tag;
	private String Text;
	private LogLevel Level;

	public LogEntry(Date LogDate, String Tag, String Text, LogLevel Level) {
		this.LogDate = LogDate;
		this.Tag = Tag;
		this.Text = Text;
		this.Level = Level;
	}

	public Date getLogDate() {
		return LogDate;
	}

	public String getTag() {
		return Tag;
	}

	public String getText() {
		return Text;
	}

	public LogLevel getLevel() {
		return Level;
	}
}
