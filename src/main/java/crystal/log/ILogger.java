/*
 * Defines a log store and filter that Logger fans entries out to: Logger.write calls canLog on
 * each registered implementation and calls write only when it returns true. The getLogs family and
 * getLogsFromLevel are the queries Logger forwards, either to the implementation with a given
 * LogID or to the first one registered.
 */
package crystal.log;

import crystal.log.LogEntry.LogLevel;

import java.util.Date;

/**
 * getLogID must differ between implementations added to Logger, because addListener rejects a
 * second one with an equal ID, and removeListener and the ID-based queries match on the ID alone.
 */
public interface ILogger{
		
	/**
	 * An abstract method that is triggered whenever a request to log something happens
	 * @param log the {@link LogEntry} that shall be logged
	 */
	public void write(LogEntry log);
	
	/**
	 * Checks if a particular log can be logged or not
	 * After adding this ILogger to Listener this can be used to filter the logs from writing depending on some logic 
	 * @param log the {@link LogEntry} which contains the log 
	 * @return true if the log can be logged
	 */
	public boolean canLog(LogEntry log);
	
	/**
	 * Gets the unique id of the Implementation, used by the inbuilt methods
	 * @return the ID of the custom implementation
	 */
	public int getLogID();
	
	/**
	 * Gets all application logs
	 * @return LogEntry[] array of all the application logs
	 */
	public LogEntry[] getLogs();
	
	/**
	 * Gets all logs on a particular Date 
	 * @param date the date as a java.util.Date object
	 * @return LogEntry[] array of all the application logs on this date
	 */
	public LogEntry[] getLogs(Date date);
	
	/**
	 * Gets all application logs of a particular level
	 * @param level the LogLevel as {@link LogEntry.LogLevel}
	 * @return LogEntry[] array of all the logs
	 */
	public LogEntry[] getLogs(LogLevel level);
	
	/**
	 * Gets all application logs from a date
	 * @param Date all the logs from the Date will be returned 
	 * @param level the LogLevel as {@link LogEntry.LogLevel}; the level returned will be minimum the passed level
	 * @return LogEntry[] array of all the logs
	 */
	public LogEntry[] getLogsFromLevel(Date Date,LogLevel level);	
	
	/**
	 * Gets all application logs from a date
	 * @param date all the logs from the Date will be returned 
	 * @param level the LogLevel as {@link LogEntry.LogLevel}
	 * @return LogEntry[] array of all the logs
	 */
	public LogEntry[] getLogs(Date date,LogLevel level);
	
	/**
	 * Gets all application logs from particular level
	 * @param level the minimun LogLevel as {@link LogEntry.LogLevel}
	 * @return LogEntry[] array of all the logs
	 */	
	public LogEntry[] getLogsFromLevel(LogLevel level);
	
	/**
	 * Deletes all the logs of this implementation
	 */	
	public void clear();
	
	/**
	 * Gets the name of your implementation, this is for your reference
	 * @return the Log Name
	 */
	public String getLogName();	
	
}
