/*
 * Checks release JSON for a newer version and, for installs outside the Play Store, downloads and
 * installs the APK itself. checkForUpdate is the static entry point: Samsung installs are skipped,
 * Play Store installs open the store URL, and others launch this activity with the APK URL. The
 * activity first secures both storage permissions, then runs ApkDownloadTask, which writes into
 * the public Downloads folder under a wake lock, reports progress, and fires the system installer.
 * The installStarted and wasPausedAfterInstall flags let onResume detect a return from the
 * installer, which is treated as a failed install; the back key is disabled, so the screen closes
 * only through finish calls.
 */
package net.welrania.free.vpn.proxy.client.updater;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.protoconfid.sdk.AppUtils;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.DialogUtils;
import net.welrania.protoconfid.sdk.PackageUtils;
import net.welrania.protoconfid.sdk.StringUtils;

import org.json.JSONObject;

public class UpdateActivity extends Activity
{
	/**
	 * Extra key written by launchUpdateInstaller and read back in onCreate.
	 */
	private static String apkUrlExtra = "apk_url";
	
	private String apkUrl;
	private File downloadedFile;
	/**
	 * installStarted becomes true only after the installer intent is sent; wasPausedAfterInstall
	 * then records that this activity left the foreground, so onResume can tell a return from the
	 * installer.
	 */
	private boolean installStarted = false;
	private boolean wasPausedAfterInstall = false;
	
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		// Indeterminate until the download starts; startDownload switches it to determinate so the
		// published percentages show.
		progressBar.setIndeterminate(true);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras == null)
		{
			finish();
			return;
		}
		
		// apkUrl may still be null here; startDownload checks for that.
		apkUrl = extras.getString(apkUrlExtra);
		
		// Both permissions are needed: if either is denied, both are requested together and the
		// download starts later from onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
		{
			requestStoragePermissions();
		}
		else
		{
			startDownload();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 5523 must match the request code used in requestStoragePermissions.
		if(requestCode == 5523)
		{
			// Both results must be granted; otherwise the dialog's button asks again, so the user
			// loops here until both permissions are given.
			if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				startDownload();
			}
			else
			{
				DialogUtils.showAlertDialogRes(this, R.string.permission_is_needed_for_update_download, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						requestStoragePermissions();
					}
				});
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses before the installer is launched are ignored, such as the permission prompt.
		if(installStarted)
		    wasPausedAfterInstall = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		//
		// The installer was started but this activity came back to the foreground
		//
		
		if(installStarted && wasPausedAfterInstall)
		{
			Log.e("21VPN", "unknown error occured while patching application...");
			showInstallError(true);
		}
	}
	
	private void requestStoragePermissions()
	{
		ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5523);
	}
	
	private void startDownload()
	{
		// A missing apk_url extra ends here; showInstallError(false) simply finishes the activity.
		if(apkUrl==null)
		{
			Log.e("21VPN", "downloadUpdate - apkUrl == null");
			showInstallError(false);
			return;
		}
		
		progressBar.setIndeterminate(false);
		
		new ApkDownloadTask(apkUrl).execute();
	}
	
	// AsyncTask<Params, Progress, Result>

	private class ApkDownloadTask extends AsyncTask<Void, Integer, File>
	{
		private String sourceUrl;
		private File outputFile;
		
		private PowerManager.WakeLock wakeLock;
		
		public ApkDownloadTask(String url)
        {
			// The file name comes from the sanitized URL, with a fixed fallback when that is null
			// or empty; the file sits in public Downloads, which is why storage permissions are
			// requested first.
			String filename = StringUtils.sanitize(url);

            if(filename==null || filename.length()<1)
			    filename = "21vpn-update.apk";

            outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);

			sourceUrl = url;
		}
		
		protected File doInBackground(Void... voids)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			
			try
			{
				URL url = new URL(sourceUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Any status other than 200 yields null, which onPostExecute treats as a failed
				// download.
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				
				// false truncates any earlier file of the same name instead of appending to it.
				output = new FileOutputStream(outputFile, false);
				
				byte data[] = new byte[4096];
				long total = 0;

				int count=-1;

				while((count=input.read(data)) != -1)
                {
					if(isCancelled())
					{
						input.close();
						return null;
					}

					total += count;
					
					// getContentLength returns -1 when the size is unknown, so progress is
					// published only for a positive length; e.g. 2048 of 8192 bytes gives 25.
					if(fileLength > 0)
						publishProgress((int)(total * 100 / fileLength));
					
					output.write(data, 0, count);
				}
				
				// The finally block still closes both streams and disconnects before this value
				// reaches onPostExecute.
				return outputFile;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
            {
				try
                {
					if(output != null)
						output.close();
					
					if(input != null)
						input.close();
				}
				catch(IOException ignored)
                {

                }
				
				if(connection != null)
					connection.disconnect();
			}
			
			// Reached only after an exception, so the caller sees null just as for a bad status.
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			PowerManager pm = (PowerManager) UpdateActivity.this.getSystemService( Context.POWER_SERVICE );
			
			if(pm!=null)
			{
				wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() );
				// 600 * 1000L is ten minutes in milliseconds, so the lock expires on its own even
				// if it is never released below.
				wakeLock.acquire(600 * 1000L);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			progressBar.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(File file)
		{
			try
			{
				if(wakeLock!=null && wakeLock.isHeld())
					wakeLock.release();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// One button finishes through showInstallError(false); the other restarts the whole
			// download with startDownload.
			if(file == null)
			{
				DialogUtils.showYesNoText(
					UpdateActivity.this,
					getString(R.string.patch_error_unknown),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showInstallError(false);
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							startDownload();
						}
					});
				
				return;
			}
			
			try
			{
			    downloadedFile = file;
				
				// From Android N, file URIs can't be handed to another app, so a content URI with
				// a read grant is used; older versions pass the file URI directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// getUriForFile throws when the authority has no matching provider setup,
					// which lands in the catch below and offers the retry dialog.
					Uri uri = FileProvider.getUriForFile(UpdateActivity.this, "net.welrania.free.vpn.proxy.client.provider", file);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					startActivity(intent);
				}
				else
				{
					Uri uri = Uri.fromFile(downloadedFile);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(intent);
				}
				
				// Set only after startActivity succeeded, which arms the onPause and onResume
				// check.
				installStarted = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				showInstallError(true);
			}
		}
	}
	
	/**
	 * Left empty so that only the dialogs and finish calls can close the update screen.
	 */
	@Override
	public void onBackPressed()
	{
		// disable back key
	}
	
	private void showInstallError(boolean canRetry)
	{
		// With canRetry, the message gets the file path or, failing that, the URL appended;
		// "download from web" opens apkUrl and finishes, while OK calls back with false, which
		// finishes.
		if(canRetry)
		{
			String appendMessage = "";
			
			if(downloadedFile != null)
				appendMessage = StringUtils.sanitize(downloadedFile.getAbsolutePath());
			else if(apkUrl != null)
				appendMessage = StringUtils.sanitize(apkUrl);
			
			DialogUtils.showYesNoDialog(this,
					getString(R.string.update_install_fatal_error) + appendMessage,
					R.string.download_from_web,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AppUtils.openUrl(UpdateActivity.this, apkUrl);
							finish();
						}
					},
					android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showInstallError(false);
						}
					});
		}
		else
		{
			finish();
		}
	}
	
    /**
     * Lets checkForUpdate decide what the chosen URL leads to: a store page or the in-app
     * installer.
     */
    interface UpdateCallback
    {
    	void onUrlChosen(String url);
    }
	
	public static void checkForUpdate(final Context context, JSONObject releaseInfo)
	{
        PackageInfo info = PackageUtils.getPackageInfo(context);

        if(info==null || releaseInfo==null)
            return;

		// Samsung installs get no update dialog at all.
		if(PackageUtils.isInstalledFromSamsung(context))
            return;

		if(PackageUtils.isInstalledFromPlayStore(context))
        {
            // Release entries are keyed by source plus package name; a missing key gives null, and
            // showUpdateDialog then returns without a dialog.
            JSONObject gPlayInfo = releaseInfo.optJSONObject("google_play_" + info.packageName);

            showUpdateDialog(context, info, gPlayInfo, new UpdateCallback()
            {
                @Override
                public void onUrlChosen(String url)
                {
                    AppUtils.openUrl(context, url);
                }
            });
        }
		else
        {
            JSONObject releaseApkInfo = releaseInfo.optJSONObject("release_apk_" + info.packageName);

            showUpdateDialog(context, info, releaseApkInfo, new UpdateCallback()
            {
                @Override
                public void onUrlChosen(String url)
                {
                    launchUpdateInstaller(context, url);
                }
            });
        }
	}
	
	private static void showUpdateDialog(final Context context, PackageInfo info, JSONObject versionObject, final UpdateCallback callback)
    {
		if(context==null || versionObject==null || info==null)
		    return;

		// optInt returns 0 when version_code is absent, so the dialog never appears then for a
		// positive local code; e.g. local 42 against server 43 shows it.
		int serverVersionCode = versionObject.optInt("version_code");
		int localVersionCode = info.versionCode;
        // optString returns an empty string when "url" is absent, and that value is still passed
        // to the callback.
        final String url = versionObject.optString("url");
		
		if(localVersionCode != -1)
		{
		    if(localVersionCode < serverVersionCode) // localVersionCode should be lesser
		    {
				Analytics.logEvent("update_shown");
				
		        DialogUtils.showYesNoText(context,
                        String.format(context.getString(R.string.new_version_available), versionObject.optString("version_name", "N/A")),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
								Analytics.logEvent("update_refused");
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
								Analytics.logEvent("update_granted");
                                if(callback != null)
                                	callback.onUrlChosen(url);
                            }
                        }
                );
		    }
		}
	}
	
	private static void launchUpdateInstaller(Context context, String apkUrl)
	{
	    if(context == null)
	        return;
	    
	    Intent intent= new Intent(context, UpdateActivity.class);
	    intent.putExtra(apkUrlExtra, apkUrl);
	    // CLEAR_TASK together with NEW_TASK starts UpdateActivity in a fresh task and removes the
	    // caller's activities, so the update screen stands alone.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
}
