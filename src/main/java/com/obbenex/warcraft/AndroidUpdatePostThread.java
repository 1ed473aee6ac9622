/*
 * Builds an application/x-www-form-urlencoded body in the constructor and in AddString, then sends
 * it as one POST when the thread runs. AddString must be called before start(), because run reads
 * the form only once. The response code is read only to complete the request; IO failures are
 * printed.
 */
package com.obbenex.warcraft;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Posts a device report (a form: type, success, message and each added string) to
// AndroidClass.m_strPostURL off the main thread.
public class AndroidUpdatePostThread extends Thread
{
	StringBuilder m_Form = new StringBuilder();

	public AndroidUpdatePostThread(String strType, boolean bSuccess, String strMessage)
	{
		AddString("type", strType);
		AddString("success", bSuccess ? "1" : "0");
		AddString("message", strMessage);
	}

	public void AddString(String strKey, String strValue)
	{
		if (m_Form.length() > 0)
			m_Form.append('&');
		// A null value gives an empty field: a null message yields "type=x&success=1&message=".
		m_Form.append(URLEncoder.encode(strKey)).append('=').append(strValue == null ? "" : URLEncoder.encode(strValue));
	}

	@Override
	public void run()
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(AndroidClass.m_strPostURL).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(m_Form.toString().getBytes("UTF-8"));
			out.close();
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
