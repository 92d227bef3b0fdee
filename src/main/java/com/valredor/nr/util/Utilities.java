package com.valredor.nr.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valredor.nr.NRApplication;
import com.valredor.nr.biz.Issue;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton holding the shared GMT date formats, plus static helpers for strings, files, dates
 * and the network.
 */
public class Utilities {
	private static Utilities instance = new Utilities();

	public SimpleDateFormat dateFormatLongest = new SimpleDateFormatGMT("yyyy-MM-dd HH:mm:ss");
	public SimpleDateFormat dateFormatyyyyMMdd = new SimpleDateFormatGMT("yyyyMMdd");
	public SimpleDateFormat yyyyDashMMDashdd = new SimpleDateFormatGMT("yyyy-MM-dd");
	public SimpleDateFormat dateFormatMMMMd = new SimpleDateFormatGMT("MMMM d");
	public SimpleDateFormat dateFormatMMMMddyyyy = new SimpleDateFormatGMT("MMMM dd, yyyy");
	public SimpleDateFormat dateFormatLonger = new SimpleDateFormatGMT("MMM dd, yyyy");

	private final SecureRandom random = new SecureRandom();

	public static synchronized Utilities getInstance() {
		if (instance == null) {
			instance = new Utilities();
		}
		return instance;
	}

	public String createRandomStringOfLength(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** Lower-case hex SHA-1 of the UTF-8 bytes of text. */
	public static String stringToSha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) NRApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Both bounds are included. */
	public static boolean dateIsInRange(Date date, Date start, Date end) {
		return !date.before(start) && !date.after(end);
	}

	public static String getDateStringWithFormat(Date date, String pattern) {
		return new SimpleDateFormatGMT(pattern).format(date);
	}

	/** Replaces every literal occurrence of from in sb. */
	public static void replace(String from, String to, StringBuilder sb) {
		int index = sb.indexOf(from);
		while (index != -1) {
			sb.replace(index, index + from.length(), to);
			index = sb.indexOf(from, index + to.length());
		}
	}

	public static void DeleteDirectories(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteDirectories(child);
			}
		}
		file.delete();
	}

	/** The database gives booleans back as "1" or "0". */
	public static boolean getBoolean(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/** Parses in GMT; null when the text does not parse. */
	public static Date parseDate(String pattern, String text) {
		try {
			return new SimpleDateFormatGMT(pattern).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static String replaceXMLEncodedChars(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	public static void createIssueDirectory(Issue issue) {
		new File(issue.getIssueDirectory()).mkdirs();
	}

	public static void DeleteCache(Context context) {
		File[] children = context.getCacheDir().listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteDirectories(child);
			}
		}
	}

	/** The first "com.google" account, or null when the device has none. */
	public static Account getGoogleAccount(AccountManager accountManager) {
		Account[] accounts = accountManager.getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0] : null;
	}
}
