/*
 * Writes each message to logcat at the chosen level and, when logToFile is on, appends a
 * timestamped line to a text file in the app's private files directory. The allowLogging flag
 * switches off both outputs. The file name is fixed on the first write from kLoggingFileNameRoot
 * plus the current date string without whitespace, so later entries at every level go to that one
 * file for the rest of the process. Each write opens the file in append mode, writes one entry and
 * closes it, and any I/O failure is silently dropped.
 */
package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * custom logger for logging to file and to logcat
 * 
 * eLog - error messages or exceptions
 * dLog - debug information
 * iLog - informational messages or data elements
 * wLog - warnings
 * vLog - verbose
 *
 */
public class Logger {	
	/**
	 * Used by the overloads without a tag argument, both for logcat and as the file entry header,
	 * except eLog(fmt, context), whose file entry gets an empty header.
	 */
	public static String kLogTag = "ForecastSDK";
	/**
	 * Read on every call, so changing it takes effect for the next entry.
	 */
	public static boolean logToFile = true;
	/**
	 * Turning this off also stops file output, whatever logToFile says.
	 */
	public static boolean allowLogging = true;
	public static String kLoggingFileNameRoot = "BaronForecastLog";
	/**
	 * Empty until the first file write builds and caches the name; changing kLoggingFileNameRoot
	 * after that has no effect.
	 */
	private static String kLoggingFileName = "";


	public static void eLog(String tag, String fmt, Context context) {
		if(allowLogging == true) {
			Log.e(tag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt), context);
			}
		}
	}

	/**
	 * Logcat receives the full stack trace, but the file entry records only the exception's
	 * localized message.
	 */
	public static void eLog(String tag, String fmt, Exception e, Context context) {
		if(allowLogging == true) {
			Log.e(tag, fmt, e);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt, e), context);
			}
		}
	}	

	public static void eLog(String fmt, Context context) {
		if(allowLogging == true) {
			Log.e(kLogTag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(fmt), context);
			}
		}
	}	
	
	public static void dLog(String tag, String fmt, Context context) {
		if(allowLogging == true) {
			Log.d(tag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt), context);
			}
		}
	}

	public static void dLog(String fmt, Context context) {
		if(allowLogging == true) {
			Log.d(kLogTag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(kLogTag, fmt), context);
			}
		}
	}

	public static void iLog(String tag, String fmt, Context context) {
		if(allowLogging == true) {
			Log.i(tag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt), context);
			}
		}
	}

	public static void iLog(String fmt, Context context) {
		if(allowLogging == true) {
			Log.i(kLogTag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(kLogTag, fmt), context);
			}
		}
	}
	
	public static void wLog(String tag, String fmt, Context context) {
		if(allowLogging == true) {
			Log.w(tag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt), context);
			}
		}
	}

	public static void wLog(String fmt, Context context) {
		if(allowLogging == true) {
			Log.w(kLogTag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(kLogTag, fmt), context);
			}
		}
	}
	
	public static void vLog(String tag, String fmt, Context context) {
		if(allowLogging == true) {
			Log.v(tag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(tag, fmt), context);
			}
		}
	}

	public static void vLog(String fmt, Context context) {
		if(allowLogging == true) {
			Log.v(kLogTag, fmt);
			if(logToFile == true) {
				writeEntryToFile(new BaronLogEntry(kLogTag, fmt), context);
			}
		}
	}	

	private static void writeEntryToFile(BaronLogEntry entry, Context context) {
		// With a null context nothing reaches the file, though the logcat line has already been
		// written.
		if(context == null) {
			return;
		}
		if(kLoggingFileName.isEmpty()) {
			// All whitespace is stripped from the Date string before it is appended, and ".txt"
			// closes the name.
			Date d = new Date();
			String ts = d.toString();
			ts = ts.replaceAll("\\s+","");

			kLoggingFileName = kLoggingFileNameRoot;
			kLoggingFileName += ts;
			kLoggingFileName += ".txt";
		}
		
		try{
			// MODE_APPEND creates the file if absent and otherwise writes at its end, so entries
			// pile up across calls.
			FileOutputStream fileOutputStream = context.openFileOutput(kLoggingFileName, Context.MODE_APPEND);	   
			try {
				OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
				out.write(entry.toString());
				out.flush();
				out.close();
			} finally {
				// Runs even if writing throws; closing the writer above has already closed this
				// stream on the normal path.
				fileOutputStream.close();
			}
			
			File lf = context.getFileStreamPath(kLoggingFileName);
			lf.getAbsolutePath();
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * One log line: creation time, header, message and, when present, the exception's localized
	 * message.
	 */
	private static class BaronLogEntry {		
		private String header;
		private String message;
		private Date entryDate;
		private Exception exception;

		public BaronLogEntry(String tag, String fmt, Exception e) {
			header = tag;
			message = fmt;
			exception = e;
			entryDate = new Date();
		}
		
		public BaronLogEntry(String tag, String fmt) {
			header = tag;
			message = fmt;
			exception = null;
			entryDate = new Date();
		}

		/**
		 * An empty header, not null, so toString still uses the bracketed form with empty
		 * brackets.
		 */
		public BaronLogEntry(String fmt) {
			header = "";
			message = fmt;
			exception = null;
			entryDate = new Date();
		}
		
		public String toString() {
			// Three formats: with exception, with header, and bare; e.g. tag "Net" and message
			// "done" give the date, then ":  [Net] -  done" and a newline. The bare form is
			// reached only when a caller passes a null tag.
			if(exception != null) {
				String entryMessage = entryDate.toString() + ":  [" + header + "] -  " + message + "... EXCEPTION: " + exception.getLocalizedMessage() + "\n";
				return entryMessage;									
			} else {
				if(header != null) {
					String entryMessage = entryDate.toString() + ":  [" + header + "] -  " + message + "\n";
					return entryMessage;					
				} else {
					String entryMessage = entryDate.toString() + ": " + message + "\n";
					return entryMessage;					
				}
			}			
		}	
	}
}
