/*
 * Trims app storage by checking four directories: the cache, the databases folder next to it, the
 * external cache and the files directory. For each one it totals the sizes of the files directly
 * inside, and past 5 MB it deletes that whole directory tree. Each directory has its own try
 * block, so an exception in one is printed and the others are still checked.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class TileProductCache 
{
	/**
	 * Deletes children depth first and returns false at the first child that fails. The directory
	 * itself is removed last, so it is gone too when every child succeeds. A null argument returns
	 * false.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) 
	{
		if (fileOrDirectory != null && fileOrDirectory.isDirectory())
	    {
			for (String fileName : fileOrDirectory.list()) 
			{
				boolean deleted = deleteRecursive(new File(fileOrDirectory, fileName));
				
				if (!deleted) 
				{
					return false;
				}
			}
	    }

	    return fileOrDirectory != null && fileOrDirectory.delete();
	}
	
	private static long directorySize(File directory) 
	{
	    long length = 0;

	    // Only files at the top level count; subdirectories are skipped rather than descended
	    // into, and a null listing yields 0.
	    File[] files = directory.listFiles();
	    
	    if (files != null) 
	    {
		    for (File file : files) 
		    {
		        if (file.isFile()) 
		        {
		            length += file.length();
		        }
		    }
	    }

	    return length;
	}

	public static void clearCache(Context context) 
	{	
		// 1024 * 1024 * 5 = 5,242,880 bytes; a directory at exactly this size is kept, because the
		// checks use a strict greater-than.
		final int MAX_DIR_SIZE = 1024 *  1024 * 5;
		
		try
		{
			// the directory to the file cache
		    File cacheDir = context.getCacheDir();
		    
		    long dirSize = directorySize(cacheDir);

		    if( dirSize > MAX_DIR_SIZE )
		    {
		    	if (cacheDir != null && cacheDir.isDirectory()) 
		    	{
		    		// The cache directory itself is deleted, not just emptied, and the returned
		    		// success flag is not checked.
		    		deleteRecursive(cacheDir);
		    		Log.e("Cache", "context.getCacheDir() cleared");
		    	}
		    }
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
		    // the directory to the typical database location
		    File cacheDir = context.getCacheDir();
		    // The databases folder is found as a sibling of the cache directory, under their
		    // shared parent.
		    File cacheParentDir = new File( cacheDir.getParent() );
		    File databasesDir = new File( cacheParentDir ,"databases");
		    
		    long dirSize = directorySize(databasesDir);

		    if( dirSize > MAX_DIR_SIZE )
		    {
		    	if (databasesDir.isDirectory()) 
		    	{
		    		deleteRecursive(databasesDir);		
		    		Log.e("Cache", "databasesDir cleared");
		    	}
		    }
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
			// the directory to the external storage file cache
		    File externalCacheDir = context.getExternalCacheDir();
		    
		    long dirSize = directorySize(externalCacheDir);

		    if( dirSize > MAX_DIR_SIZE )
		    {
		    	if (externalCacheDir != null && externalCacheDir.isDirectory()) 
		    	{
		    		deleteRecursive(externalCacheDir);
		    		Log.e("Cache", "context.getExternalCacheDir() cleared");
		    	}
		    }
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
			// the internal files directory
		    File filesDir = context.getFilesDir();
		    
		    long dirSize = directorySize(filesDir);

		    if( dirSize > MAX_DIR_SIZE )
		    {
		    	if (filesDir != null && filesDir.isDirectory()) 
		    	{
		    		deleteRecursive(filesDir);
		    		Log.e("Cache", "context.getFilesDir() cleared");
		    	}
		    }
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
