/*
 * Exercises the logging package under Robolectric: the application logger and its
 * uncaught-exception handler, the SQLite logger's level, date and buffer queries, listener
 * registration errors, and the mail export of the data folder. Logger keeps its listeners and
 * entries in static state that outlives each test's application. The @Before step therefore trims
 * that listener list to one entry and clears the entries before every test. Without that reset,
 * assertions such as the single "opened" entry would see entries left by earlier tests.
 */
package crystal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import crystal.android.actionbar.LogEnabledApplication;
import crystal.log.LogEntry.LogLevel;
import crystal.log.impl.sqlite.SqliteLogger;
import crystal.webservice.service.WebLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Static listeners outlive a test's application: keep only the one this application added. */
	@Before
	public void onlyThisApplicationsLogger() {
		// Index 0 is removed over and over, so the entry that survives is the last one added.
		List<ILogger> listeners = Logger.getListeners();
		while (listeners.size() > 1)
			listeners.remove(0);
		// Clearing after the trim means getLogs sees only what this test writes, so "[opened]" can
		// be asserted as the whole INFO list.
		Logger.clear();
	}

	private static List<String> texts(LogEntry[] logs) {
		List<String> texts = new ArrayList<String>();
		for (LogEntry log : logs)
			texts.add(log.getText());
		return texts;
	}

	@Test
	public void applicationLogsWritesAndUncaughtExceptions() throws Exception {
		// Every test's application installs the handler again over the last one; start the chain
		// afresh from a recording handler, as in a process where it is installed once.
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// This recording handler becomes the next link in the chain, so the test can check at the
		// end that the logger passed the exception on after logging it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn.add(e);
			}
		});
		// This must come after the recording handler is set: installed in the other order, the
		// recorder would replace the logger's handler and nothing would be logged.
		Logger.setUncatchExceptions((LogEnabledApplication) app);
		Logger.write("Home", "opened", LogLevel.INFO);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The cause makes the logged trace include a cause line and a trailing " ... N
				// more" line, which the asserts below look for.
				throw new IllegalStateException("boom", new IOException("disk"));
			}
		});
		thread.start();
		// The handler runs on the dying thread, so join waits for it before anything is read back.
		thread.join();

		assertEquals("[opened]", texts(Logger.getLogs(LogLevel.INFO)).toString());
		assertEquals("opened", Logger.getLogs()[0].getText());
		// getLogsFromLevel returns the given level and higher ones; the uncaught exception is
		// logged one line per entry: a summary, the exception line, its frames, the cause, and
		// last the elided-frames line.
		List<String> errors = texts(Logger.getLogsFromLevel(LogLevel.WARN));
		assertEquals("boom was Unhandled", errors.get(0));
		assertEquals("java.lang.IllegalStateException: boom", errors.get(1));
		assertTrue(errors.get(2).startsWith("at crystal.log.LoggingTest$"));
		assertTrue(errors.contains(" java.io.IOException: disk"));
		assertTrue(errors.get(errors.size() - 1).matches(" \\.\\.\\. \\d+ more"));
		assertEquals("Uncatch Exception", Logger.getLogs(LogLevel.ERROR)[0].getTag());
		assertEquals("boom", passedOn.get(0).getMessage());

		// getLog hands back the same instance for the same application, and entries written to it
		// stay out of Logger's store, as the zero DEBUG count shows.
		WebLog web = WebLog.getLog(app);
		assertSame(web, WebLog.getLog(app));
		web.write(new LogEntry(new Date(), "Sync", "posted", LogLevel.DEBUG));
		// Only the last DEBUG entry is checked, so entries already held by the web log do not
		// affect the result.
		assertEquals("posted", web.getLogs(LogLevel.DEBUG)[web.getLogs(LogLevel.DEBUG).length - 1].getText());
		assertEquals(0, Logger.getLogs(LogLevel.DEBUG).length);
	}

	@Test
	public void sqliteLoggerQueriesByLevelAndDateAndTrimsToItsBuffer() throws Exception {
		// The buffer holds 4 entries: of six writes at 0 to 5000 ms, only m2..m5 are kept, which
		// are DEBUG, WARN, VERBOSE and ERROR.
		SqliteLogger log = new SqliteLogger(app, "Rules", 4);
		log.clear();
		LogLevel[] levels = { LogLevel.VERBOSE, LogLevel.ERROR, LogLevel.DEBUG, LogLevel.WARN, LogLevel.VERBOSE, LogLevel.ERROR };
		for (int i = 0; i < levels.length; i++)
			log.write(new LogEntry(new Date(1000L * i), "T", "m" + i, levels[i]));

		assertEquals("[m2, m3, m4, m5]", texts(log.getLogs()).toString());
		// An exact-level query finds only m5; the from-level query for WARN finds m3 (WARN) and m5
		// (ERROR).
		assertEquals("[m5]", texts(log.getLogs(LogLevel.ERROR)).toString());
		assertEquals("[m3, m5]", texts(log.getLogsFromLevel(LogLevel.WARN)).toString());
		// A date bound keeps entries at or after it: 3500 leaves m4 at 4000 and m5 at 5000, and
		// 2500 with WARN and up leaves m3 and m5.
		assertEquals("[m4, m5]", texts(log.getLogs(new Date(3500))).toString());
		assertEquals("[m5]", texts(log.getLogs(new Date(3000), LogLevel.ERROR)).toString());
		assertEquals("[m3, m5]", texts(log.getLogsFromLevel(new Date(2500), LogLevel.WARN)).toString());
		// Querying from exactly 5000 still returns m5, so the date bound is inclusive; the entry
		// comes back with its date, tag and level intact.
		LogEntry last = log.getLogs(new Date(5000), LogLevel.ERROR)[0];
		assertEquals(new Date(5000), last.getLogDate());
		assertEquals("T", last.getTag());
		assertEquals(LogLevel.ERROR, last.getLevel());

		log.clear();
		assertEquals(0, log.getLogsFromLevel(LogLevel.VERBOSE).length);

		try {
			// The first listener is already registered, so adding it again must throw
			// ListenerAlreadyAddedException; an id that no listener holds must throw
			// ListenerNotFound.
			Logger.addListener(Logger.getListeners().get(0));
			throw new AssertionError("same listener added twice");
		} catch (ListenerAlreadyAddedException expected) {
		}
		try {
			Logger.getLogs(12345, LogLevel.INFO);
			throw new AssertionError("unknown listener");
		} catch (ListenerNotFound expected) {
		}
	}

	@Test
	public void copyLogsZipsTheDataFolderAndOpensAMail() throws Exception {
		// A marker file in the files folder lets the test check that the zip holds the data folder
		// as "files/marker.txt".
		FileOutputStream marker = new FileOutputStream(new File(app.getFilesDir(), "marker.txt"));
		marker.write('x');
		marker.close();
		LogUtil.copyLogsAndSendMail(app, "Logs", "See attached", "support@example.com");

		// The mail goes out wrapped in a chooser, so the SEND_MULTIPLE intent is read from the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See attached", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The first attachment's URI path is the zip itself; its folder name and "Dump_" prefix
		// are checked, and then its entries are listed.
		File zip = new File(files.get(0).getPath());
		assertEquals("NFC Attendance", zip.getParentFile().getName());
		assertTrue(zip.getName().startsWith("Dump_"));
		List<String> entries = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
			entries.add(entry.getName());
		in.close();
		assertTrue(entries.toString(), entries.contains("files/marker.txt"));

		// With a null recipient no activity is started and no toast is shown.
		LogUtil.copyLogsAndSendMail(app, "Logs", "See attached", null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}
}
