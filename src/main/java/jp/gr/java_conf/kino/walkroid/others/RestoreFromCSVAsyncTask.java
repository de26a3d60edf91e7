/*
 * Restores daily step logs from a CSV attachment on a background thread. doInBackground checks the
 * name the content URI reports, copies the stream into a ".tmp" file in the cache directory, and
 * backs up the current database. It then merges each CSV row into the Log.Daily provider through
 * getLogByDate followed by insertData or updateData. Any exception or failed check makes
 * doInBackground return false, and only then does onPostExecute show a centered toast.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.NoSuchElementException;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.models.LogData;
import jp.gr.java_conf.kino.walkroid.providers.Log;

public class RestoreFromCSVAsyncTask extends AsyncTask<Uri, Void, Boolean>
{
	
	private static final String TAG = "RestoreFromCSVAsyncTask";
	private Context context;
	
	public RestoreFromCSVAsyncTask(Context c)
	{
		// The application context is kept instead of the caller's, so the background task does not
		// hold on to an Activity.
		this.context = c.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(Uri... params)
	{
		if(params.length == 0) return false;
		
		Uri uri = params[0];
		if(uri == null) return false;

		// A rejected name stops here, before anything is copied or the database is touched.
		if(!checkAttachedFile(uri)) return false;
		
		try
		{
			String fname = copyToLocal(uri);
			if(fname == null) return false;
			// Rows are written one by one, so when a later row throws, the rows before it stay
			// inserted or updated even though the task reports false.
			restoreFromCSVFile(fname);
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// Success is silent; only a false result produces feedback.
		if(!result)
		{
			Toast toast = Toast.makeText(context, context.getString(R.string.restoring_from_csv_failed), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	private boolean checkAttachedFile(Uri uri)
	{
		// check the attached file
		Cursor cursor;
		try
		{
			cursor = context.getContentResolver().query(uri, null, null, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		// With a null or empty cursor the name cannot be checked and the file is accepted; the row
		// parsing in restoreFromCSVFile rejects bad content later.
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// The first column of the first row is treated as the file name and must equal the
			// csv_file_name string exactly.
			String fname = cursor.getString(0);
			cursor.close();
			MyLog.d(TAG, "file from uri:" + fname);
			
			if(!fname.equals(context.getString(R.string.csv_file_name)))
			{
				// invalid file name
				MyLog.e(TAG, "invalid file name:" + fname);
				return false;
			}
		}
		else
		{
			// nothing to check. seems to return ok now
			// anyway, will check if the downloaded file is correct or not when processing the file
			if(cursor != null) cursor.close();
		}

		return true;
	}
	
	private String copyToLocal(Uri uri) throws IOException
	{
		InputStream attachment;
		try
		{
			attachment = context.getContentResolver().openInputStream(uri);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			MyLog.e(TAG, "not found:" + uri);
			throw e;
		}
		
		File csvFile = getCSVFileName();
		if(csvFile == null)
		{
			return null;
		}
		else
		{
			// The copy goes beside the cache CSV path with ".tmp" appended, so a name "a.csv"
			// becomes "a.csv.tmp" in the cache directory.
			String fname = csvFile + ".tmp";
			FileOutputStream tmp;
			try
			{
				tmp = new FileOutputStream(fname);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				MyLog.e(TAG, "not found:" + fname);
				MyUtils.closeQuietly(attachment);
				throw e;
			}
			byte[] buffer = new byte[1024];
			int len;
			try
			{
				// Copies in 1024-byte chunks until read stops returning a positive count.
				while((len = attachment.read(buffer)) > 0)
				{
					tmp.write(buffer, 0, len);
				}
			    tmp.close();
			    attachment.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				MyLog.e(TAG, "io error. copy from " + attachment + " to " + tmp);
				// Both streams are closed quietly so that the rethrown IOException is the one
				// reported to doInBackground.
				MyUtils.closeQuietly(tmp);
				MyUtils.closeQuietly(attachment);
				throw e;
			}
			
			return fname;
		}
	}
	
	private File getCSVFileName()
	{
		String fname = context.getResources().getString(R.string.csv_file_name);
		File dir = context.getCacheDir();
		// With no cache directory this returns null, which copyToLocal passes on and
		// doInBackground turns into false.
		if(dir == null)
		{
			return null;
		}
		else
		{
			return new File(dir, fname);
		}
	}
	
	private void restoreFromCSVFile(String fname) throws IOException
	{
		// The backup is taken before the CSV is opened, so the database state from before the
		// merge is saved even if parsing fails on the first row.
		MyLog.d(TAG, "restoreFromCSVFile");

		// save current local data to backup directory
		saveToBackup();

		BufferedReader br = null;
		try
		{
			File csv = new File(fname);
			FileReader fr = new FileReader(csv);
			br = new BufferedReader(fr);
			// The first line is a header; a file holding only the header changes nothing.
			br.readLine(); // skipping first line
			String line;
			while((line = br.readLine()) != null)
			{
				CSVTokenizer st = new CSVTokenizer(line);
				int year;
				int month;
				int date;
				int steps;
				int walkTime;
				try
				{
					// Columns are read in the order year, month, date, steps, one skipped column,
					// then walkTime. A missing column or a non-numeric value throws and aborts the
					// whole restore.
					year = Integer.valueOf(st.nextToken());
					month = Integer.valueOf(st.nextToken());
					date = Integer.valueOf(st.nextToken());
					steps = Integer.valueOf(st.nextToken());
					st.nextToken(); // not required but will be on CSV file
				}
				catch(NoSuchElementException e)
				{
					MyLog.e(TAG, "restoreFromCSVFile. there's no required column in the backup file");
					throw e;
				}
				catch(Exception e)
				{
					MyLog.e(TAG, "restoreFromCSVFile. something wrong");
					throw e;
				}

				try
				{
					walkTime = Integer.valueOf(st.nextToken()); // not required 
				}
				catch(NoSuchElementException e)
				{
					// if there's no walk_time column, assume that this backup file was generated by older walkroid. just ignore
					MyLog.w(TAG, "restoreFromCSVFile. " + e);
					// A row without the sixth column still restores, with walkTime set to
					// Constants.NO_DATA.
					walkTime = Constants.NO_DATA;
				}
				catch(Exception e)
				{
					MyLog.e(TAG, "restoreFromCSVFile. something wrong 2");
					throw e;
				}

				LogData d = getLogByDate(year, month, date);
				if(d == null)
				{
					// A day with no local row is inserted even when its steps are zero.
					insertData(year, month, date, steps, walkTime);
				}
				else
				{
					// check id and local is same or not
					// there's maybe 3 cases -> conflicted or same or empty record
					if(steps == 0)
					{
						// if steps is empty, just ignore data
						continue;
					}
					else
					{
						// Nonzero backup steps replace a local row whose steps are zero.
						if(d.steps() == 0)
						{
							// local is empty, so I will adopt value in the backupped file 
							updateData(d.id(), year, month, date, steps, walkTime);
						}
						else
						{
							// Equal steps with a different walkTime skip this branch but are not
							// updated below, because d.steps() < steps is false.
							if(steps == d.steps() && walkTime == d.walkTime())
							{
								// same
								MyLog.w(TAG, "restoreFromCSVFile: found same data. do nothing. " + d);
							}
							else
							{
								// The larger step count wins: local 500 with backup 800 is updated
								// to 800, while local 800 with backup 500 is kept and only logged.
								if (d.steps() < steps)
								{
									updateData(d.id(), year, month, date, steps, walkTime);
								}
								MyLog.w(TAG, "restoreFromCSVFile: confliction occured");
								MyLog.w(TAG, "local: "  + d);
								MyLog.w(TAG, "backup: year=" + year + ", month=" + month + ", date=" + date + ", steps=" + steps + ", walkTime=" + walkTime);
							}
						}
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			MyLog.w(TAG, e.toString());
			throw e;
		}
		catch(Exception e)
		{
			MyLog.e(TAG, e.toString());
			throw e;
		}
		finally
		{
			MyUtils.closeQuietly(br);
		}
	}
	
	private LogData getLogByDate(int year, int month, int date)
	{
		// Returns the first row matching year, month and date, or null when the cursor is null or
		// empty.
		LogData d = null;
		String[] projection =
			{Log.Daily._ID,
			Log.Daily.YEAR,
			Log.Daily.MONTH,
			Log.Daily.DATE,
			Log.Daily.STEPS,
			Log.Daily.WALK_TIME
		};
		String selection = "year=? AND month=? AND date=?";
		String[] selectionArgs = {String.valueOf(year), String.valueOf(month), String.valueOf(date)};
		Cursor cursor = context.getContentResolver().query(Log.Daily.CONTENT_URI, projection, selection, selectionArgs, null);
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				long id = cursor.getLong(cursor.getColumnIndex(Log.Daily._ID));
				int year2 = cursor.getInt(cursor.getColumnIndex(Log.Daily.YEAR));
				int month2 = cursor.getInt(cursor.getColumnIndex(Log.Daily.MONTH));
				int date2 = cursor.getInt(cursor.getColumnIndex(Log.Daily.DATE));
				int steps = cursor.getInt(cursor.getColumnIndex(Log.Daily.STEPS));
				int walkTime = cursor.getInt(cursor.getColumnIndex(Log.Daily.WALK_TIME));
				d = new LogData(id, year2, month2, date2, steps, walkTime);
			}
			cursor.close();
		}
		return d;
	}
	
	private void insertData(int year, int month, int date, int steps, int walkTime)
	{
		// create day of week
		LogData d = new LogData(-1L, year, month, date, steps, walkTime);
		// The day of week comes from LogData, computed from the date, so the stored DOW matches
		// year, month and date.
		int dow = d.dow();
		ContentValues values = new ContentValues();
		values.put(Log.Daily.YEAR, year);
		values.put(Log.Daily.MONTH, month);
		values.put(Log.Daily.DATE, date);
		values.put(Log.Daily.DOW, dow);
		values.put(Log.Daily.STEPS, steps);
		values.put(Log.Daily.WALK_TIME, walkTime);
		context.getContentResolver().insert(Log.Daily.CONTENT_URI, values);
	}
	
	private void updateData(long id, int year, int month, int date, int steps, int walkTime)
	{
		// create day of week
		LogData d = new LogData(id, year, month, date, steps, walkTime);
		int dow = d.dow();
		ContentValues values = new ContentValues();
		values.put(Log.Daily.YEAR, year);
		values.put(Log.Daily.MONTH, month);
		values.put(Log.Daily.DATE, date);
		values.put(Log.Daily.DOW, dow);
		values.put(Log.Daily.STEPS, steps);
		values.put(Log.Daily.WALK_TIME, walkTime);
		// The row id appended to the content URI limits the update to that single row.
		Uri uri = ContentUris.withAppendedId(Log.Daily.CONTENT_URI, id);
		context.getContentResolver().update(uri, values, null, null);
	}
	
	private void saveToBackup()
	{
		// create timestamp
		String format = context.getString(R.string.timestamp_format);
		// The timestamp is built from the format in resources and passed to MyUtils.backup to
		// label this backup.
		String timeStamp = DateFormat.format(format, Calendar.getInstance()).toString();

		// backup current databases
		MyUtils.backup(context, timeStamp, false);
	}
	
}
