/*
 * Holds the static settings that the launcher classes read at run time; AndroidUpdatePostThread
 * posts every report to m_strPostURL.
 */
package com.obbenex.warcraft;

// The launcher's settings: the APK's own version (the manifest's versionName), the update server's
// version file and the device report address.
public class AndroidClass
{
	public static String m_strAPKVersion = "1.0";
	public static String m_strVersionURL = "http://localhost/update/version.txt";
	public static String m_strPostURL = "http://localhost/update/report";
}
