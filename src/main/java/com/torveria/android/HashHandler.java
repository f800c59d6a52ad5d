/*
 * Computes MD5 hex digests of streams and stores or reads the last downloaded and installed hashes
 * through a HashManager, keyed by the Context's package name. The static md5 reads the stream to
 * its end and then closes it, even when reading fails.
 */
package com.torveria.android;

import android.content.Context;

import java.io.InputStream;
import java.security.MessageDigest;

class HashHandler
{
	private HashManager hashManager;
	private String packageName;
	
	public HashHandler(Context context)
	{
		hashManager = new HashManager(context);
		packageName = context.getPackageName();
	}
	
	public static String md5(InputStream is) throws Throwable
	{
		try
		{
			byte[] buffer = new byte[1024];

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			int numRead = 0;
			// Reads until read returns -1, so a read of zero bytes leaves the digest unchanged.
			while (numRead != -1)
			{
				numRead = is.read(buffer);
				if (numRead > 0)
					messageDigest.update(buffer, 0, numRead);
			}

			byte[] md5Bytes = messageDigest.digest();

			return convertHashToString(md5Bytes);			
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}			
		}
	}

	private static String convertHashToString(byte[] md5Bytes)
	{
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++)
		{
			// Adding 0x100 yields three hex digits and substring drops the leading 1, keeping
			// leading zeros: byte 0x0a becomes 0x10a, then "10a", then "0a".
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}

		return returnVal;
	}
	
	protected void setLastDownloadHash(String hash)
	{
		hashManager.setLastDownloadHash(packageName, hash);
	}
	
	protected String getLastDownloadHash()
	{
		return hashManager.getLastDownloadHash(packageName);
	}
	
	protected String getCurrentInstalledApkHash()
	{
		// Returns the stored last installed hash rather than hashing any APK file.
		return hashManager.getLastInstalledHash(packageName);
	}
}
