/*
 * Static helpers for file handling, file-name splitting, external storage, device feature checks
 * and small conversions. The methods keep no state and can be called in any order. copyFolder and
 * deleteFile walk a directory tree recursively; copyFolder hands each plain file to copyFile,
 * which copies through NIO channels. The feature checks ask the PackageManager, either from a
 * Context the caller passes or from the application context.
 */
package com.beldanix.onsight.supportclasses;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;

public class OclUtils
{
	private static final String TAG = "OclUtils";
	
	public static final int CUBE_MINIMUM_API_LEVEL = 21;
	
	/**
	 * Utility function. Does not actually verify that the file exists!
	 */
	public static String Path(String path, String child)
	{
		// Only joins the parts by File's rules, so ("/sdcard", "a.txt") gives "/sdcard/a.txt".
		File file = new File(path, child);
		return file.getPath();
	}
	
	public static boolean FileExists(String path, String child)
	{
		File file = new File(path, child);
		return file.exists();
	}
	
	public static String getHostName()
	{
		// Returns the device model string from Build, not a network host name.
		return Build.MODEL;
	}
	
    public static void copyFile(File src, File dst) throws IOException, FileNotFoundException
	{
    	// The channels are declared before the try so that the finally block can close whichever
    	// ones were opened, even if opening dst fails.
    	FileChannel inChannel = null, outChannel = null;
    	try
    	{
    		inChannel = new FileInputStream(src).getChannel();
    		outChannel = new FileOutputStream(dst).getChannel();
    		// A single transferFrom call may move fewer bytes than requested, so it is repeated
    		// from where the last one ended until the whole source is copied or nothing moves.
    		long size = inChannel.size();
    		long position = 0;
    		long moved;
    		// For example, with size 10 a first transfer of 6 bytes moves position to 6, and the
    		// next call asks for the remaining 4.
    		while ((position < size) && ((moved = outChannel.transferFrom(inChannel, position, size - position)) > 0))
    		{
    			position += moved;
    		}
    	}
    	finally
    	{
    		if (inChannel != null)
    			inChannel.close();
    		if (outChannel != null)
    			outChannel.close();
    	}
	}
	
	public static void copyFolder(File src, File dst) throws IOException, FileNotFoundException
	{
		// A missing source returns quietly without copying anything.
		if(src.exists())
		{
			if(src.isDirectory())
			{
				if(!dst.exists())
				{
					// The destination directory and any missing parents are created before
					// children are copied into it.
					dst.mkdirs();
				}
		
				// Only names come back, and each one is resolved against both src and dst, so the
				// destination mirrors the source tree.
				String files[] = src.list();
		
				for (String file : files)
				{
					File srcFile = new File(src, file);
					File destFile = new File(dst, file);
		
					copyFolder(srcFile,destFile);
				}
			} 
			else
			{
				// A plain file is copied with copyFile, which overwrites any existing dst.
				copyFile(src, dst);
			}
		}
	}
	
	public static void deleteFile(File src, boolean deleteDirectories) throws IOException, FileNotFoundException
	{
		if(src.exists())
		{
			if (src.isDirectory())
			{
				// Subdirectories are always removed with deleteDirectories set to true, so the
				// flag only decides whether the top-level src directory itself survives.
				for(File srcFile : src.listFiles())
				{
					if (srcFile.isDirectory())
					{
						deleteFile(srcFile, true);
					}
					else
					{
						srcFile.delete();
					}
				}
			}
			
			// A plain file is always deleted. A directory is deleted only when deleteDirectories
			// is true; otherwise it is emptied and kept.
			if (src.isDirectory() == false || src.isDirectory() == true && deleteDirectories)
			{
				src.delete();
			}
		}
	}
	
	public static void moveFile(File src, File dst) throws IOException, FileNotFoundException
	{
		// A missing source returns without an exception.
		if(src.exists())
		{
			// A failed rename, for example onto another storage volume, is thrown as an IOException.
			if (!src.renameTo(dst))
			{
				throw new IOException("moveFile: failed to move " + src.getPath() + " to " + dst.getPath());
			}
		}
	}
	
	public static String getFileExtension(String fullName)
	{
	    String fileExtension = "";
	    
	    int i = fullName.lastIndexOf('.');

	    // Requiring i > 0 treats a leading dot as part of the name: "photo.jpg" gives "jpg",
	    // "a.tar.gz" gives "gz", and ".bashrc" or "readme" give "".
	    if (i > 0)
	    {
	        fileExtension = fullName.substring(i+1);
	    }
	    
	    return fileExtension;
	}
	
	public static String removeFileExtension(String fullName)
	{
	    String fileName = fullName;
	    
	    int i = fullName.lastIndexOf('.');

	    // The same rule as getFileExtension: "a.tar.gz" becomes "a.tar", while ".bashrc" is
	    // returned unchanged.
	    if (i > 0)
	    {
	        fileName = fullName.substring(0, i);
	    }
	    
	    return fileName;
	}
	
	public static boolean isExternalStorageWritable()
	{
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        return true;
	    }
	    return false;
	}
	
	public static File getAlbumStorageDir(String albumName)
	{
	    // Get the directory for the user's public pictures directory. 
	    File file = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), albumName);
	    // mkdirs also returns false when the folder already exists, so the error is logged then
	    // too; the File is returned in every case.
	    if (!file.mkdirs())
	    {
	    	Log.e(TAG, "getAlbumStorageDir: problem creating folder " + file.getAbsolutePath());
	    }
	    return file;
	}
	
	public static boolean isOpenGLES20Supported(android.content.Context context)
	{
        FeatureInfo[] systemAvailableFeatures = context.getPackageManager().getSystemAvailableFeatures();
        if (systemAvailableFeatures != null && systemAvailableFeatures.length > 0)
        {
            for (FeatureInfo featureInfo : systemAvailableFeatures)
            {
                // Only the entry with a null name carries the GL ES version. The loop stops at the
                // first such entry, whether or not its version is high enough.
                if (featureInfo.name == null)
                {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED &&
                        featureInfo.reqGlEsVersion >= 0x20000) // Major: 2, Minor: 0
                    {
                        return true; // Found a GL_ES_VERSION capable feature, greater than or equal to major.minor version provided
                    }
                    break;
                }
            }
        }
        return false;
	}
	
	public static boolean isBluetoothLeSupported()
	{
		return Context.GetApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public static boolean platformSupportsCube()
	{
		return android.os.Build.VERSION.SDK_INT >= CUBE_MINIMUM_API_LEVEL;
	}
	
	public static String getStackString(Throwable t)
	{
		if (t != null)
		{
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			// The trace is printed into the StringWriter and returned as text; a null Throwable
			// gives an empty string.
			t.printStackTrace(printWriter);
			return writer.toString();
		}
		else
		{
			return "";
		}
	}
	
	public static <T> T as(Class<T> clazz, Object o)
	{
	    // Gives null instead of throwing ClassCastException when o is not a T, and also when o is
	    // null, since isInstance(null) is false.
	    return clazz.isInstance(o)
	        ? clazz.cast(o)
	        : null;
	}
}
