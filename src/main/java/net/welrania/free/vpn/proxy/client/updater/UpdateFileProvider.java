/*
 * Serves files from the public Downloads folder as read-only descriptors, resolving each URI path
 * against that folder after StringUtils.sanitize. Only the two-argument openFile does real work;
 * the three-argument version goes to ContentProvider's default, which forwards to the two-argument
 * one, while query, getType, insert, update and delete return null or zero.
 */
package net.welrania.free.vpn.proxy.client.updater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import net.welrania.protoconfid.sdk.StringUtils;

public class UpdateFileProvider extends ContentProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Without a context the provider is not attached yet, so no file is opened.
		if(getContext()==null)
			return null;

		String fileLocation = StringUtils.sanitize(uri.getPath());

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileLocation);

		// Directories are refused with null; a missing file makes ParcelFileDescriptor.open throw
		// FileNotFoundException to the caller.
		if(file.isDirectory())
            return null;

		// The file is opened read-only, whatever mode the caller asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException
	{
		return super.openFile(uri, mode, signal);
	}
	
	@Override
	public boolean onCreate()
	{
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}
	
	@Override
	public String getType(Uri uri)
	{
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
