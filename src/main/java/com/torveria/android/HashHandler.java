package com.torveria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

class HashHandler
{
	private static SharedPreferences settings = PushLink.context.getSharedPreferences("pushLink.cfg", Context.MODE_WORLD_WRITEABLE);
	protected static String installedHash = getLastInstalledHash();
	
	public static String md5(InputStream is) throws Throwable
	{
		try
		{
			byte[] buffer = new byte[1024];

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			int numRead = 0;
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
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}

		return returnVal;
	}
	
	protected static void setLastDownloadHash(String hash)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PushLink.context.getPackageName() + "_ld", hash);
		editor.commit();
	}
	
	protected static String getLastDownloadHash()
	{
		return settings.getString(PushLink.context.getPackageName() + "_ld", "");
	}
	
	private static String getLastInstalledHash()
	{
		FileInputStream fis = null;
		
		try
		{
			ApplicationInfo appInfo = getApplicationInfo(PushLink.context.getPackageName());
			
			if (appInfo == null)
			{
				return "";
			}

			return HashHandler.md5(new FileInputStream(appInfo.sourceDir));
		}
		catch(Throwable t)
		{
			throw new RuntimeException(t);
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}
	
	private static ApplicationInfo getApplicationInfo(String applicationName)
	{
		List<ApplicationInfo> list = PushLink.context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		if ( list != null)
		{
			for ( ApplicationInfo ai : list )
			{
				if ( ai.packageName.equals(applicationName) )
					return ai;
			}
		}
		return null;
	}
}
