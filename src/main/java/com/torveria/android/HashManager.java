/*
 * Computes and stores MD5 hex digests for app packages. getLastInstalledHash finds an installed
 * package's APK through the package manager and hashes that file with fileHash. The last download
 * hash is only stored and read back, in a private preferences file under the package name plus
 * "_ld".
 */
package com.torveria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public final class HashManager {

	private SharedPreferences settings;
	private Context context;
	
	public HashManager(Context context) {
		this.context = context;
		settings = context.getSharedPreferences("pushLink.cfg", Context.MODE_PRIVATE);
	}

	/**
	 * Scans every installed app in turn and returns null when the list is null or no package name
	 * matches.
	 */
	private ApplicationInfo getApplicationInfo(String packageName) {
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		if(installedApps != null) {
			for(ApplicationInfo app: installedApps) {
				if(app.packageName.equals(packageName)) {
					return app;
				}
			}
		}
		return null;
	}

	public String getLastDownloadHash(String packageName) {
		// Returns the empty string when nothing has been stored for this package.
		return settings.getString(packageName + "_ld", "");
	}
	
	public void setLastDownloadHash(String packageName, String hash) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(packageName + "_ld", hash);
		// commit writes synchronously, so the value is saved before the method returns.
		editor.commit();
	}
	
	public String getLastInstalledHash(String packageName) {
		try {
			ApplicationInfo appInfo = getApplicationInfo(packageName);
			if(appInfo != null) {
				return fileHash(new File(appInfo.sourceDir));
			}
			return "";
		} catch (Throwable t) {
			// Checked failures, such as an unreadable APK, are rethrown unchecked, so callers need
			// no throws clause.
			throw new RuntimeException(t);
		}
	}

	public String fileHash(File apkFile) throws Throwable {
		MessageDigest digester = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(apkFile);

		byte[] buffer = new byte[8192];
		int read = 0;
		while ((read = is.read(buffer)) > 0) {
			digester.update(buffer, 0, read);
		}
		is.close();
		byte[] md5sum = digester.digest();
		// Signum 1 keeps the number non-negative, so toString(16) has no minus sign but drops
		// leading zeros; for example, a first byte 0x0A gives 31 characters and the loop adds one
		// "0".
		BigInteger bigInt = new BigInteger(1, md5sum);
		String newHash = bigInt.toString(16);
		// Fill to 32 chars
		while (newHash.length() < 32) {
			newHash = "0" + newHash;
		}
		return newHash;
	}
	
}
