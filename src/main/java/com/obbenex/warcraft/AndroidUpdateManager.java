/*
 * Runs a launcher state machine over volatile public fields that the UI reads. Init reads the
 * local version and may choose to unpack a bundled first package. Each OnUpdate tick starts one
 * step on a new thread, and that step writes the next EDownloadingState or an EErrorString.
 * Packages are applied in list order: each is extracted into the external files dir and then
 * recorded in version.txt, so an interrupted run resumes after the last applied package. An APK
 * version mismatch instead wipes the dir and downloads the APK, and the flow then stops at
 * WaitingInstallAPK. WaitingAcceptNetwork holds until StartDownload is called.
 */
package com.obbenex.warcraft;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

// Brings the game's files in the external files dir up to the update server's version, or downloads
// a new APK. OnUpdate() is called on the main thread and runs the current state's step on a worker
// thread; each step sets the next state, or an error.
public class AndroidUpdateManager
{
	/**
	 * RunStep handles the working states. WaitingAcceptNetwork, WaitingInstallAPK and Complete are
	 * idle states that OnUpdate never starts a thread for.
	 */
	public static enum EDownloadingState
	{
		ExtractingFirst, DownloadingVersion, RemoveOldVersion, DownloadingAPK, WaitingInstallAPK,
		DownloadingZipList, WaitingAcceptNetwork, DownloadingPackage, ExtractingZip, Complete
	}

	/**
	 * Set only through SetError, together with m_strExceptionString. Nothing in this class sets it
	 * back to NoError, so once an error is set OnUpdate starts no more steps.
	 */
	public static enum EErrorString
	{
		NoError, DownloadingNotComplete, DownloadingURLException, DownloadingFileException,
		CannotOpenFile, UnzipError, UnzipIOError, RemoveError
	}

	static final String LOCAL_VERSION_FILE = "version.txt";
	static final String FIRST_PACKAGE = "first.zip";

	/**
	 * Starts at DownloadingVersion. Init switches it to ExtractingFirst when there is no local
	 * version.txt but the assets hold first.zip.
	 */
	public volatile EDownloadingState m_eLauncherState = EDownloadingState.DownloadingVersion;
	public volatile EErrorString m_eError = EErrorString.NoError;
	/**
	 * Shown as the current file. For packages it is also the local file name that
	 * DownloadingPackage writes and ExtractPackage reads back, so NextPackage must set it before
	 * either step runs.
	 */
	public volatile String m_strDownloadingFileName = null;
	public volatile String m_strExceptionString = null;
	/**
	 * Absolute path of the downloaded APK, set only by DownloadAPK.
	 */
	public volatile String m_strDownloadingFile = null;
	public volatile String m_strNews = null;
	/**
	 * Trimmed text of the local version.txt, or null when it is missing. It is compared with
	 * zipversion as text and parsed as an int by DownloadZipList.
	 */
	public volatile String m_strLocalVersion = null;
	public volatile String m_strNewZipVersion = null;
	/**
	 * m_nAllSize is the sum of the pending packages' listed sizes (or the APK's content length),
	 * and m_nAllDownloaded is the listed size of packages already applied. The m_nCurFile pair is
	 * per file; during extraction m_nCurFileSize holds the zip's byte length.
	 */
	public volatile int m_nAllSize = 0;
	public volatile int m_nAllDownloaded = 0;
	public volatile int m_nCurFileSize = 0;
	public volatile int m_nCurFileDownloaded = 0;
	/**
	 * Entry count of the zip being extracted, and how many entries are done; directories count as
	 * entries.
	 */
	public volatile int m_nExtractCount = 0;
	public volatile int m_nCurExtraced = 0;

	/**
	 * Set on the main thread before the worker starts, so two quick ticks cannot start overlapping
	 * steps. It is cleared in a finally block even when a step throws.
	 */
	volatile boolean m_bRunning = false;

	/**
	 * Charset name used for version files, downloaded text and zip entry names.
	 */
	String m_strEncoding = null;
	String m_strAPKVersion = null;
	String m_strVersionURL = null;
	Activity m_Activity = null;
	File m_Dir = null;

	/**
	 * Absolute URLs, resolved in DownloadVersion against the version file's URL.
	 */
	String m_strAPKURL = null;
	String m_strZipListURL = null;
	// the packages above the local version: { version, URL, size }
	List<String[]> m_Packages = new ArrayList<String[]>();
	/**
	 * Index into m_Packages of the package being downloaded or extracted.
	 */
	int m_nPackage = 0;

	/**
	 * Must run before the first OnUpdate, because it sets the dir, the encoding and the URLs that
	 * every step uses.
	 */
	public void Init(String strEncoding, String strAPKVersion, String strVersionURL, Activity activity)
	{
		m_strEncoding = strEncoding;
		m_strAPKVersion = strAPKVersion;
		m_strVersionURL = strVersionURL;
		m_Activity = activity;
		m_Dir = activity.getExternalFilesDir(null);
		m_strLocalVersion = ReadLocalVersion();
		try
		{
			// first.zip is used only when no version.txt exists, so a bundled package is never
			// extracted over an installed one. If listing the assets fails, only the trace is
			// printed and the state stays DownloadingVersion.
			if (m_strLocalVersion == null && Arrays.asList(activity.getAssets().list("")).contains(FIRST_PACKAGE))
				m_eLauncherState = EDownloadingState.ExtractingFirst;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void OnUpdate()
	{
		// Read once, so the idle check and the step run on the same state even if a worker changes
		// the field in between.
		final EDownloadingState eState = m_eLauncherState;
		if (m_bRunning || m_eError != EErrorString.NoError || eState == EDownloadingState.WaitingAcceptNetwork
				|| eState == EDownloadingState.WaitingInstallAPK || eState == EDownloadingState.Complete)
			return;

		m_bRunning = true;
		// A new thread for each step. A step does its work and returns, and the next tick starts
		// whatever state it left behind.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					RunStep(eState);
				} finally
				{
					m_bRunning = false;
				}
			}
		}).start();
	}

	/**
	 * Acts only in WaitingAcceptNetwork. NextPackage sets DownloadingPackage on the caller's
	 * thread, and the next OnUpdate tick starts the download.
	 */
	public void StartDownload()
	{
		if (m_eLauncherState == EDownloadingState.WaitingAcceptNetwork)
			NextPackage();
	}

	void RunStep(EDownloadingState eState)
	{
		switch (eState)
		{
		case ExtractingFirst:
			ExtractFirst();
			break;
		case DownloadingVersion:
			DownloadVersion();
			break;
		case RemoveOldVersion:
			RemoveOldVersion();
			break;
		case DownloadingAPK:
			DownloadAPK();
			break;
		case DownloadingZipList:
			DownloadZipList();
			break;
		case DownloadingPackage:
			// Writes into m_Dir under the name NextPackage chose, and checks the byte count
			// against the listed size. On failure the state stays and the error stops further
			// ticks.
			if (DownloadFile(m_Packages.get(m_nPackage)[1], new File(m_Dir, m_strDownloadingFileName), m_nCurFileSize))
				m_eLauncherState = EDownloadingState.ExtractingZip;
			break;
		case ExtractingZip:
			ExtractPackage();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the asset to a file first and extracts from that file. On success it deletes the copy
	 * and rereads version.txt, which therefore has to come from the zip. On failure the error is
	 * set and the state is left unchanged.
	 */
	void ExtractFirst()
	{
		m_strDownloadingFileName = FIRST_PACKAGE;
		File file = new File(m_Dir, FIRST_PACKAGE);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = m_Activity.getAssets().open(FIRST_PACKAGE);
			out = new FileOutputStream(file);
		} catch (IOException e)
		{
			// Only in is closed, since out was never opened; when the asset open itself failed, in
			// is null and Close ignores it.
			Close(in);
			SetError(EErrorString.CannotOpenFile, e.getMessage());
			return;
		}
		// Read errors map to CannotOpenFile and write errors to UnzipIOError. Counting is off, so
		// download progress does not move.
		boolean bCopied = Copy(in, out, EErrorString.CannotOpenFile, EErrorString.UnzipIOError, false);
		Close(in);
		Close(out);
		if (bCopied && Extract(file))
		{
			file.delete();
			m_strLocalVersion = ReadLocalVersion();
			m_eLauncherState = EDownloadingState.DownloadingVersion;
		}
	}

	/**
	 * Reads key=value lines. For example, "apkversion = 1.1" gives the key "apkversion" and the
	 * value "1.1". A line with no '=', or with '=' first, is skipped, and a repeated key keeps its
	 * last value.
	 */
	void DownloadVersion()
	{
		m_strDownloadingFileName = FileName(m_strVersionURL);
		String strText = DownloadText(m_strVersionURL);
		if (strText == null)
			return;

		Map<String, String> values = new HashMap<String, String>();
		for (String strLine : strText.split("\r?\n"))
		{
			int nEqual = strLine.indexOf('=');
			if (nEqual > 0)
				values.put(strLine.substring(0, nEqual).trim(), strLine.substring(nEqual + 1).trim());
		}
		m_strNews = values.get("news");
		m_strNewZipVersion = values.get("zipversion");
		String strAPKVersion = values.get("apkversion");
		try
		{
			// The APK check comes first, and any different apkversion, not only a higher one,
			// takes the APK path even when the zips are outdated too. A reply without apkversion
			// skips the APK check.
			if (strAPKVersion != null && !strAPKVersion.equals(m_strAPKVersion))
			{
				// Relative to the version URL: "app.apk" against ".../update/version.txt" gives
				// ".../update/app.apk".
				m_strAPKURL = new URL(new URL(m_strVersionURL), values.get("apkurl")).toString();
				m_eLauncherState = EDownloadingState.RemoveOldVersion;
			} else if (Objects.equals(m_strLocalVersion, m_strNewZipVersion))
				m_eLauncherState = EDownloadingState.Complete;
			else
			{
				m_strZipListURL = new URL(new URL(m_strVersionURL), values.get("ziplisturl")).toString();
				m_eLauncherState = EDownloadingState.DownloadingZipList;
			}
		} catch (MalformedURLException e)
		{
			SetError(EErrorString.DownloadingURLException, e.getMessage());
		}
	}

	/**
	 * Deletes everything under the files dir, version.txt included, so the new APK starts from no
	 * local version. The first failure stops the loop, and some files may already be gone.
	 */
	void RemoveOldVersion()
	{
		try
		{
			for (File file : m_Dir.listFiles())
				Remove(file);
		} catch (IOException e)
		{
			SetError(EErrorString.RemoveError, e.getMessage());
			return;
		}
		// Only reached after every deletion succeeded.
		m_strLocalVersion = null;
		m_eLauncherState = EDownloadingState.DownloadingAPK;
	}

	/**
	 * Children are deleted first, because Files.delete fails on a non-empty directory. listFiles
	 * returns null for a plain file, which ends the recursion.
	 */
	void Remove(File file) throws IOException
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				Remove(child);
		m_strDownloadingFileName = file.getName();
		Files.delete(file.toPath());
	}

	/**
	 * Passing -1 as the size makes Download take the server's length as both the file's size and
	 * the total. m_nAllDownloaded is reset so that overall progress covers only the APK.
	 */
	void DownloadAPK()
	{
		m_strDownloadingFileName = FileName(m_strAPKURL);
		File file = new File(m_Dir, m_strDownloadingFileName);
		m_strDownloadingFile = file.getAbsolutePath();
		m_nAllDownloaded = 0;
		// The file is left in place for installing; nothing in this class installs it.
		if (DownloadFile(m_strAPKURL, file, -1))
			m_eLauncherState = EDownloadingState.WaitingInstallAPK;
	}

	/**
	 * Each line is "version URL size", separated by whitespace, and only versions above the local
	 * one are kept. For example, with local "3", the lines "3 a.zip 100", "4 b.zip 200" and "5
	 * c.zip 50" keep b and c and give an m_nAllSize of 250.
	 */
	void DownloadZipList()
	{
		m_strDownloadingFileName = FileName(m_strZipListURL);
		String strText = DownloadText(m_strZipListURL);
		if (strText == null)
			return;

		// With no local version, 0 is used, so every listed package applies.
		int nLocalVersion = m_strLocalVersion == null ? 0 : Integer.parseInt(m_strLocalVersion);
		m_Packages.clear();
		m_nPackage = 0;
		m_nAllSize = 0;
		m_nAllDownloaded = 0;
		try
		{
			for (String strLine : strText.split("\r?\n"))
			{
				// Trimming first keeps leading spaces from producing an empty first field. Lines
				// with any other field count, blank lines included, are skipped.
				String[] fields = strLine.trim().split("\\s+");
				if (fields.length == 3 && Integer.parseInt(fields[0]) > nLocalVersion)
				{
					// Replaces the relative URL in place, so m_Packages holds absolute URLs.
					fields[1] = new URL(new URL(m_strZipListURL), fields[1]).toString();
					m_Packages.add(fields);
					m_nAllSize += Integer.parseInt(fields[2]);
				}
			}
		} catch (MalformedURLException e)
		{
			SetError(EErrorString.DownloadingURLException, e.getMessage());
			return;
		}
		// A non-empty list waits for StartDownload rather than downloading at once.
		m_eLauncherState = m_Packages.isEmpty() ? EDownloadingState.Complete : EDownloadingState.WaitingAcceptNetwork;
	}

	// Sets up the download of the current package, or Complete after the last one.
	void NextPackage()
	{
		if (m_nPackage >= m_Packages.size())
		{
			m_eLauncherState = EDownloadingState.Complete;
			return;
		}
		String[] pkg = m_Packages.get(m_nPackage);
		m_strDownloadingFileName = FileName(pkg[1]);
		// The expected size; Download reports DownloadingNotComplete when fewer bytes arrive.
		m_nCurFileSize = Integer.parseInt(pkg[2]);
		m_nCurFileDownloaded = 0;
		m_eLauncherState = EDownloadingState.DownloadingPackage;
	}

	/**
	 * version.txt is written only after the zip has been extracted and deleted. A failed
	 * extraction therefore keeps the previous version, and a restart retries the same package. The
	 * write also overrides any version.txt the zip itself contained.
	 */
	void ExtractPackage()
	{
		File file = new File(m_Dir, m_strDownloadingFileName);
		if (!Extract(file))
			return;
		file.delete();
		String[] pkg = m_Packages.get(m_nPackage);
		try
		{
			Files.write(new File(m_Dir, LOCAL_VERSION_FILE).toPath(), pkg[0].getBytes(m_strEncoding));
		} catch (IOException e)
		{
			SetError(EErrorString.UnzipIOError, e.getMessage());
			return;
		}
		m_strLocalVersion = pkg[0];
		// Overall progress advances by the listed size, not by the bytes actually counted.
		m_nAllDownloaded += Integer.parseInt(pkg[2]);
		m_nPackage++;
		// Moves straight on to the next package, or to Complete, without waiting for StartDownload
		// again.
		NextPackage();
	}

	/**
	 * Writes each entry under m_Dir by its name, overwriting existing files. At the first failure
	 * it returns false with the error set, and entries already written stay on disk.
	 */
	boolean Extract(File file)
	{
		m_nCurFileSize = (int) file.length();
		m_nExtractCount = 0;
		m_nCurExtraced = 0;
		ZipFile zip;
		try
		{
			// The charset decides how the entry names are read.
			zip = new ZipFile(file, Charset.forName(m_strEncoding));
		} catch (ZipException e)
		{
			SetError(EErrorString.UnzipError, e.getMessage());
			return false;
		} catch (IOException e)
		{
			SetError(EErrorString.CannotOpenFile, e.getMessage());
			return false;
		}
		try
		{
			m_nExtractCount = zip.size();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(m_Dir, entry.getName());
				if (entry.isDirectory())
					target.mkdirs();
				else
				{
					// Parents are created here because a zip may hold files without their
					// directory entries.
					target.getParentFile().mkdirs();
					InputStream in;
					try
					{
						in = zip.getInputStream(entry);
					} catch (IOException e)
					{
						SetError(EErrorString.UnzipError, e.getMessage());
						return false;
					}
					OutputStream out;
					try
					{
						out = new FileOutputStream(target);
					} catch (IOException e)
					{
						Close(in);
						SetError(EErrorString.UnzipIOError, e.getMessage());
						return false;
					}
					boolean bCopied = Copy(in, out, EErrorString.UnzipError, EErrorString.UnzipIOError, false);
					Close(in);
					Close(out);
					if (!bCopied)
						return false;
				}
				// Counts directories and files alike, matching zip.size().
				m_nCurExtraced++;
			}
			return true;
		} finally
		{
			// Runs on every return path, including the early false returns.
			Close(zip);
		}
	}

	/**
	 * Holds the whole body in memory. Returns null with the error already set on failure. A size
	 * of 0 turns off the short-download check.
	 */
	String DownloadText(String strURL)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!Download(strURL, out, 0))
			return null;
		return new String(out.toByteArray(), Charset.forName(m_strEncoding));
	}

	boolean DownloadFile(String strURL, File file, int nSize)
	{
		OutputStream out;
		try
		{
			// Creating the stream empties any existing file. After a failed download the partial
			// file stays.
			out = new FileOutputStream(file);
		} catch (IOException e)
		{
			SetError(EErrorString.DownloadingFileException, e.getMessage());
			return false;
		}
		try
		{
			return Download(strURL, out, nSize);
		} finally
		{
			Close(out);
		}
	}

	// Downloads strURL into out, counting m_nCurFileDownloaded. nSize is the expected size; with -1
	// the server's length is both the file's and the whole download's size. Fewer bytes than the
	// size is DownloadingNotComplete.
	boolean Download(String strURL, OutputStream out, int nSize)
	{
		// Reset per file; only Copy's counting mode advances it.
		m_nCurFileDownloaded = 0;
		InputStream in;
		try
		{
			URLConnection connection = new URL(strURL).openConnection();
			in = connection.getInputStream();
			// The content length is -1 when the server does not send it. In that case nSize stays
			// -1, and no byte count is short of it.
			if (nSize < 0)
				m_nAllSize = nSize = connection.getContentLength();
			m_nCurFileSize = nSize;
		} catch (IOException e)
		{
			SetError(EErrorString.DownloadingURLException, e.getMessage());
			return false;
		}
		boolean bCopied = Copy(in, out, EErrorString.DownloadingURLException, EErrorString.DownloadingFileException, true);
		Close(in);
		// Only a short body is an error; extra bytes are accepted.
		if (bCopied && m_nCurFileDownloaded < nSize)
		{
			SetError(EErrorString.DownloadingNotComplete, m_nCurFileDownloaded + "/" + nSize);
			return false;
		}
		return bCopied;
	}

	// Copies in to out; a failed read or write sets the given error.
	boolean Copy(InputStream in, OutputStream out, EErrorString eReadError, EErrorString eWriteError, boolean bCount)
	{
		// Loops until read returns -1. bCount is true only when called from Download.
		byte[] buffer = new byte[8192];
		while (true)
		{
			int nRead;
			try
			{
				nRead = in.read(buffer);
			} catch (IOException e)
			{
				SetError(eReadError, e.getMessage());
				return false;
			}
			if (nRead < 0)
				return true;
			try
			{
				out.write(buffer, 0, nRead);
			} catch (IOException e)
			{
				SetError(eWriteError, e.getMessage());
				return false;
			}
			if (bCount)
				m_nCurFileDownloaded += nRead;
		}
	}

	String ReadLocalVersion()
	{
		try
		{
			// Any IOException gives null, which covers a missing file and an unknown encoding
			// name, because UnsupportedEncodingException is an IOException.
			return new String(Files.readAllBytes(new File(m_Dir, LOCAL_VERSION_FILE).toPath()), m_strEncoding).trim();
		} catch (IOException e)
		{
			return null;
		}
	}

	void SetError(EErrorString eError, String strMessage)
	{
		// The message is written before the volatile error, so a thread that sees the error also
		// sees its message.
		m_strExceptionString = strMessage;
		m_eError = eError;
	}

	static String FileName(String strURL)
	{
		return strURL.substring(strURL.lastIndexOf('/') + 1);
	}

	/**
	 * Ignores null, and only prints a failure to close.
	 */
	static void Close(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
