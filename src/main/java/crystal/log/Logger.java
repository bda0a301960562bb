/*
 * Routes log entries to every registered ILogger and forwards queries to one of them. Listeners is
 * a shared static list guarded by the class lock, since every method is static synchronized. write
 * hands each entry to every implementation whose canLog accepts it, while queries pick an
 * implementation by LogID or, without an ID, the first one added. The Throwable overload breaks an
 * exception into one entry per line in the usual stack-trace layout, and setUncatchExceptions
 * hooks that into the default uncaught exception handler.
 */
package crystal.log;

import crystal.android.actionbar.LogEnabledApplication;
import crystal.log.LogEntry.LogLevel;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Date;

/**
 * Logger is used for writing logs and for handling of implemented logs
 *
 */
public class Logger {
	
	/**
	 * The listeners are the registered implementations of {@link ILogger}
	 */
	private static volatile ArrayList<ILogger> Listeners=new ArrayList<ILogger>();
	
	/**
	 * Kept only so getApplication can return it; it is null until setUncatchExceptions is called.
	 */
	private static LogEnabledApplication application;

	/**
	 * Use this method to write a custom Log Entry
	 * @param log the complete Log Entry as LogEntry, all the listeners will be notified 
	 */
	public synchronized static void write(LogEntry log){			
		// Listeners are visited in the order they were added; an exception thrown by one
		// propagates to the caller and skips the ones after it.
		for(ILogger listener:Listeners){
			if(listener.canLog(log))
				listener.write(log);
		}
	}
	
	/**
	 * use this method to write a log entry as Tag - Text - Level
	 * @param Tag the tag 
	 * @param Text the text information that has to be logged
	 * @param Level the LogLevel, this has to be of type {@link LogLevel}
	 */
	public synchronized static void write(String Tag, String Text, LogLevel Level){
		write(new Date(), Tag, Text, Level);
	}
	
	/**
	 * Full text entry of a Log Entry
	 * @param LogDate the Log Date as java.util.Date
	 * @param Tag the tag 
	 * @param Text the text information that has to be logged
	 * @param Level the LogLevel, this has to be of type {@link LogLevel}
	 */
	public synchronized static void write(Date LogDate, String Tag, String Text, LogLevel Level){
		// Every convenience overload ends here, wrapping its fields into a LogEntry before
		// dispatch.
		write(new LogEntry(LogDate, Tag, Text, Level));
	}

	/**
	 * Writes a custom throwable with text and level
	 * @param Tag the tag to be used{@link LogEntry}
	 * @param Text the text message that has to be logged
	 * @param Level the LogLevel, this has to be of type{@link LogEntry.LogLevel}
	 * @param ex the exception that has to be logged, it's message and stack trace will be written
	 */
	public synchronized static void write(String Tag, String Text, LogLevel Level, Throwable ex){
		// One timestamp is used for every line, so all entries of a single exception share the
		// same LogDate.
		Date LogDate=new Date();
		write(LogDate, Tag, Text, Level);
		// Any exception while formatting, such as one from a null ex, is printed to standard error
		// and swallowed; the Text entry above has already been written by then.
		try{
			// toString gives the class name and message, as in the first line of a printed stack
			// trace.
			write(LogDate, Tag, ex.toString(), Level);
			StackTraceElement[] stack=ex.getStackTrace();
			for(StackTraceElement std : stack){
				write(LogDate, Tag, "at "+std, Level);
			}
			StackTraceElement[] parentStack=stack;
			// Each cause is printed the way Throwable.printStackTrace does it: its header, then
			// only the frames it does not share at the bottom with the previous trace, then a
			// count of the frames left out.
			for(Throwable currentThrowable=ex.getCause();currentThrowable!=null;currentThrowable=currentThrowable.getCause()){
				write(LogDate, Tag, "Caused by: ", Level);
				write(LogDate, Tag, " "+currentThrowable, Level);
				stack=currentThrowable.getStackTrace();
				// The comparison is against the trace printed just before, so each cause is
				// trimmed relative to the exception it caused.
				int duplicates=countDuplicates(stack, parentStack);
				for(int i=0;i<stack.length-duplicates;i++)
					write(LogDate, Tag, "at "+stack[i], Level);
				if(duplicates>0){
					write(LogDate, Tag, " ... "+duplicates+" more", Level);	
				}
				parentStack=stack;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Counts how many frames two traces share at their ends, walking both backwards from the last
	 * frame and stopping at the first mismatch or when either runs out; for example, current [a,
	 * b, m, n] and parent [x, m, n] match on n and m, then b differs from x, giving 2, so the
	 * cause prints a and b followed by " ... 2 more".
	 */
	private synchronized static int countDuplicates(StackTraceElement[] current,StackTraceElement[] parent){
		int duplicates=0;
		int parentIndex=parent.length;
		// Both indexes start one past the end, and the && short-circuits, so parentIndex is only
		// decremented while current still has frames left.
		for(int i=current.length;--i>=0 && --parentIndex>=0;){
			StackTraceElement parentFrame=parent[parentIndex];
			if(!parentFrame.equals(current[i]))
				break;
			duplicates++;
		}
		return duplicates;
	}
	
	/**
	 * Adds a Listener (a custom implementation of ILogger)
	 * @param listener a custom implementation of ILogger
	 * @throws ListenerAlreadyAddedException implementation (of same LogID) can only be added once
	 */
	public synchronized static void addListener(ILogger listener) throws ListenerAlreadyAddedException{		
		// Uniqueness is by LogID, not by object identity, so two distinct objects reporting the
		// same ID cannot both be registered.
		for(ILogger checkExistListener:Listeners){
			if(checkExistListener.getLogID()==listener.getLogID())
				throw new ListenerAlreadyAddedException("Listener was already with "+listener.getLogID() + " LogID");
		}
		Listeners.add(listener);
	}

	/**
	 * Removes a listener from the Log
	 * @param listener a custom implementation of ILogger
	 */
	public synchronized static void removeListener(ILogger listener){
		// Matches by LogID like addListener and removes only the first match; an unknown ID leaves
		// the list unchanged.
		for(int i=0;i<Listeners.size();i++){
			if(Listeners.get(i).getLogID()==listener.getLogID()){
				Listeners.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Clears all the Listeners loggs
	 */
	public synchronized static void clear(){
		// Clears the stored logs of every implementation, while the listeners themselves stay
		// registered.
		for(ILogger listener:Listeners){
			listener.clear();
		}		
	}
	
	/**
	 * Gets all the logs of a particular implementation
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @return all logs of a particular implementation
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogs(int LogID) throws ListenerNotFound{
		// Returns the first implementation whose ID matches; because addListener keeps IDs unique,
		// there is at most one.
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogs();
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}

	/**
	 * Gets all the logs of the first implementation
	 * @return all logs of the first implementation
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */
	public synchronized static LogEntry[] getLogs() throws ListenerNotFound{
		// The overloads without a LogID always use index 0, the earliest added implementation
		// still registered.
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogs();
	}

	/**
	 * Gets all the logs with LogDate
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @param LogDate the date of the log
	 * @return logs with date from a particular implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogs(int LogID,Date LogDate) throws ListenerNotFound{
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogs(LogDate);
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}
	
	/**
	 * Gets all the logs with date
	 * @param LogDate the date of the log
	 * @return logs with date from the first implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */
	public synchronized static LogEntry[] getLogs(Date LogDate) throws ListenerNotFound{
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogs(LogDate);
	}
	
	/**
	 * Gets all the logs with level from a particular implementation {@link ILogger}
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @param Level the Level of the log
	 * @return logs with levels from a particular implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogs(int LogID,LogLevel Level) throws ListenerNotFound{
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogs(Level);
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}
	
	/**
	 * Gets all the logs with levels from the first implementation {@link ILogger}
	 * @param Level the Level of the log
	 * @return logs with levels from the first implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */	
	public synchronized static LogEntry[] getLogs(LogLevel Level) throws ListenerNotFound{
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogs(Level);
	}	
	
	/**
	 * Gets all the logs of the date with level from a particular implementation {@link ILogger}
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @param LogDate the Date of the log
	 * @param Level the Level of the log
	 * @return logs with levels from a particular implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogs(int LogID,Date LogDate,LogLevel Level) throws ListenerNotFound{
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogs(LogDate,Level);
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}
	
	/**
	 * Gets all the logs of the date with levels from the first implementation {@link ILogger}
	 * @param Level the Level of the log
	 * @param LogDate the Date of the log
	 * @return logs with levels from the first implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */	
	public synchronized static LogEntry[] getLogs(Date LogDate,LogLevel Level) throws ListenerNotFound{
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogs(LogDate,Level);
	}	
	
	/**
	 * Gets all the logs of the date with minimum level from a particular implementation {@link ILogger}
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @param LogDate the Date from which log that has been written will be returned
	 * @param Level the minimum level, if the logs are grater or equal to this level it will be returned
	 * @return logs with levels from a particular implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogsFromLevel(int LogID,Date LogDate,LogLevel Level) throws ListenerNotFound{
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogsFromLevel(LogDate,Level);
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}
	
	/**
	 * Gets all the logs of the date with levels from the first implementation {@link ILogger}
	 * @param LogDate the Date from which log that has been written will be returned
	 * @param Level the Level of the log, minimum of the passed level will be returned
	 * @return logs with levels from the first implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */	
	public synchronized static LogEntry[] getLogsFromLevel(Date LogDate,LogLevel Level) throws ListenerNotFound{
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogsFromLevel(LogDate, Level);
	}
	
	/**
	 * Gets all the logs with minimum level from a particular implementation {@link ILogger}
	 * @param LogID the ID of the implementation {@link ILogger}
	 * @param Level the minimum level, if the logs are grater or equal to this level it will be returned
	 * @return logs with levels from a particular implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} with LogID
	 */
	public synchronized static LogEntry[] getLogsFromLevel(int LogID,LogLevel Level) throws ListenerNotFound{
		for(ILogger listener:Listeners){
			if(listener.getLogID()==LogID)
				return listener.getLogsFromLevel(Level);
		}
		throw new ListenerNotFound("Listener with LogID " + LogID + " is not found");
	}
	
	/**
	 * Gets all the logs with minimum level from the first implementation {@link ILogger}
	 * @param Level the Level of the log, minimum of the passed level will be returned
	 * @return logs with levels from the first implementation {@link ILogger}
	 * @throws ListenerNotFound if there is no {@link ILogger} added
	 */	
	public synchronized static LogEntry[] getLogsFromLevel(LogLevel Level) throws ListenerNotFound{
		if(Listeners.size()==0)
			throw new ListenerNotFound("No Listener Added");
		else
			return Listeners.get(0).getLogsFromLevel(Level);
	}
	
	/**
	 * Returns the list the other methods iterate, not a copy, so changes made through it affect
	 * which implementations receive entries.
	 */
	public synchronized static ArrayList<ILogger> getListeners(){
		return Listeners;
	}
	
	
	/**
	 * Installs a default uncaught exception handler that logs the exception
	 * and then passes it on to the previous default handler
	 * @param application the application to keep a reference to
	 */
	public synchronized static void setUncatchExceptions(LogEnabledApplication application){
		Logger.application=application;
		// The previous handler is captured before it is replaced, so the normal crash handling
		// still runs after logging; calling this again wraps the current handler, so each call
		// adds one more logging pass.
		final UncaughtExceptionHandler defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

			public void uncaughtException(Thread thread, Throwable ex) {
				// getMessage can be null, which string concatenation turns into "null was
				// Unhandled".
				write("Uncatch Exception", ex.getMessage()+" was Unhandled",LogLevel.ERROR, ex);
				if(defaultHandler!=null)
					defaultHandler.uncaughtException(thread, ex);
			}
		});
	}
	
	public static LogEnabledApplication getApplication(){
		return application;
	}
	
}
