/*
 * Shows an update screen while AndroidUpdateManager brings the game's files up to date, then opens
 * UnityPlayerNativeActivity. onCreate builds a fixed-position layout with a background, a news
 * box, version text, status text and two progress bars. It then copies old preferences, starts the
 * update manager and creates a MainThreadTimer. Each OnUpdate call advances the manager, turns its
 * state or error into localized text and progress fractions, and calls AdjustAllWidget, which
 * places every view from the screen size and those fractions. DestroyUpdater drops the timer and
 * manager, and from then on OnUpdate does nothing.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.apt.wow.R;
import com.obbenex.warcraft.AndroidUpdateManager.EDownloadingState;
import com.obbenex.warcraft.AndroidUpdateManager.EErrorString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class mssjProxyActivity extends Activity
{
	/**
	 * Steps of the mobile-data confirmation: None before the check has run, Waiting while the
	 * dialog is open, and OK or Cancel after the check or the user's answer.
	 */
	public static enum
	EAlertState
	{
		None, Waiting, OK, Cancel
	}

	/**
	 * Created with the activity and set to null by DestroyUpdater. OnUpdate treats null as
	 * "updating is over" and returns without work.
	 */
	AndroidUpdateManager m_UpdateManager = new AndroidUpdateManager();
	MainThreadTimer m_Timer = null;

	ImageView m_ImageBG = null;

	ImageView m_ImageNewsBG = null;
	ImageView m_ProgressCur = null;
	ImageView m_ProgressCurBG = null;
	ImageView m_ProgressAll = null;
	ImageView m_ProgressAllBG = null;

	TextView m_TextVersion = null;
	TextView m_TextNews = null;
	TextView m_TextState = null;

	TextView m_TextLeft1 = null;
	TextView m_TextLeft2 = null;
	TextView m_TextRight1 = null;
	TextView m_TextRight2 = null;

	AbsoluteLayout m_Layout = null;

	/**
	 * Fractions from 0 to 1, set by OnUpdate and read only by AdjustAllWidget, which scales the
	 * two fill images by them.
	 */
	float m_fProgressCur = 0.0f;
	float m_fProgressAll = 0.0f;

	/**
	 * Written by the dialog button listeners and read on later OnUpdate calls. This is how the
	 * user's answer reaches the update loop without blocking it.
	 */
	EAlertState	m_eAlertState = EAlertState.None;
	
	/**
	 * Destroys the timer before clearing both fields, so no further timer-driven work runs against
	 * a released manager. Calling it twice is harmless because both fields are null checked or
	 * simply reassigned.
	 */
	void DestroyUpdater()
	{
		if (m_Timer != null)
			m_Timer.Destroy();
		m_Timer = null;
		m_UpdateManager = null;
	}

	/**
	 * Integer division truncates toward zero, so 1536 gives "1KB" and 3,000,000 gives "2MB"
	 * (3,000,000/1024 = 2929, then /1024 = 2). Any value below 1024, including zero or a negative
	 * one, is shown in bytes.
	 */
	String	GetSizeDesc(int nSize)
	{
		String strMessage = "";
		if (nSize < 1024)
		{
			strMessage += nSize;
			strMessage += "B";

		} else if (nSize < 1024 * 1024)
		{
			strMessage += (nSize / 1024);
			strMessage += "KB";

		} else
		{
			strMessage += (nSize / 1024 / 1024);
			strMessage += "MB";

		}
		
		return strMessage;
	}
	public void StartGame()
	{
		// The updater is torn down first so that no OnUpdate call can act on it while the next
		// activity starts.
		DestroyUpdater();
		try
		{
			Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Extras this activity was launched with are forwarded unchanged, so the game activity
			// sees the same launch data.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				intent.putExtras(bundle);
			}

			startActivity(intent);
		} finally
		{
			// finish() sits in finally, so this screen closes even if startActivity throws.
			finish();
		}

	}

	public void OnUpdate()
	{
		// DestroyUpdater() clears the field during this tick; the rest of the tick still reads the updater
		AndroidUpdateManager m_UpdateManager = this.m_UpdateManager;
		if (m_UpdateManager != null)
		{
			m_UpdateManager.OnUpdate();
			// Completion wins over everything else in this call. StartGame also clears the field,
			// and the local copy keeps the rest of this call from reading null.
			if (m_UpdateManager.m_eLauncherState == EDownloadingState.Complete)
				StartGame();
			else
			{
				if (m_UpdateManager.m_eError != EErrorString.NoError)
				{
					String strError = "";
					switch (m_UpdateManager.m_eError)
					{
					case DownloadingNotComplete:
						strError = getString(R.string.androidupdateerror_notcomplete);
						break;
					case DownloadingURLException:
						strError = getString(R.string.androidupdateerror_urlexception);
						break;
					case DownloadingFileException:
						strError = getString(R.string.androidupdateerror_fileexception);
						break;
					case CannotOpenFile:
						strError = getString(R.string.androidupdateerror_cannotopenfile);
						break;
					case UnzipError:
						strError = getString(R.string.androidupdateerror_unziperror);
						break;
					case UnzipIOError:
						strError = getString(R.string.androidupdateerror_unzipioerror);
						break;
					case RemoveError:
						strError = getString(R.string.androidupdateerror_removeerror);
						break;
					default:
						strError = getString(R.string.androidupdateerror_default);
						break;
					}
					
					// The error text is extended with the file being processed in parentheses and,
					// on a new line, the exception text, when the manager provides them.
					if (m_UpdateManager.m_strDownloadingFileName != null)
					{
						strError += "(";
						strError += m_UpdateManager.m_strDownloadingFileName;
						strError += ")";
					}
					if (m_UpdateManager.m_strExceptionString != null)
					{
						strError += "\n";
						strError += m_UpdateManager.m_strExceptionString;
					}

					m_TextState.setText(strError);
					// After an error the updater is dropped, so the error text stays on screen and
					// later calls do nothing. The version text below still uses the local
					// reference.
					DestroyUpdater();
				} else
				{	
					String strState = "";
		
					switch ( m_UpdateManager.m_eLauncherState )
					{
					case DownloadingVersion:
						strState = getString(R.string.androidupdatestate_downloadingversion); 
						break;
					case DownloadingZipList:
						strState = getString(R.string.androidupdatestate_downloadingziplist); 
						break;
					case RemoveOldVersion:
						strState = getString(R.string.androidupdatestate_removeoldversion); 
						break;
					case DownloadingAPK:
						strState = getString(R.string.androidupdatestate_downloadingapk); 
						break;
					case WaitingAcceptNetwork:
						// The check runs once, while the state is None. It asks for confirmation
						// only when the total download is at least 2*1024*1024 = 2,097,152 bytes
						// and Wi-Fi is not connected. With no active network the dialog is also
						// shown.
						if ( m_eAlertState == EAlertState.None )
						{
							ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							boolean bNeedAlert = true;
							if (m_UpdateManager.m_nAllSize < 2 * 1024 * 1024)
								bNeedAlert = false;
							else if( manager != null && manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable() )	
								if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI ) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
									bNeedAlert = false;
								
							// A 1 MB update, or any size on connected Wi-Fi, skips the dialog and
							// is approved at once. The download then starts on the next call that
							// still reports WaitingAcceptNetwork.
							if ( !bNeedAlert )
								m_eAlertState = EAlertState.OK;
							else
							{
								m_eAlertState = EAlertState.Waiting;
								AlertDialog.Builder builder  = new AlertDialog.Builder(this);
								builder.setTitle(R.string.androidupdate_needupdate);
								String strMessage = getString(R.string.androidupdate_notwifi);
								// The dialog message is the not-on-Wi-Fi text followed by the
								// size, for example 5,242,880 bytes gives "5MB".
								strMessage += GetSizeDesc(m_UpdateManager.m_nAllSize);
								builder.setMessage(strMessage);
								builder.setPositiveButton(R.string.androidupdate_btnupdate, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										m_eAlertState = EAlertState.OK;
									}
								});
								builder.setNegativeButton(R.string.androidupdate_btnexitgame, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										m_eAlertState = EAlertState.Cancel;
									}
								});
								Dialog bDialog = builder.create();
								bDialog.show();
							}
						}
						else if ( m_eAlertState == EAlertState.Waiting )
						{
							// still waiting for the user's answer
						}
						else if( m_eAlertState == EAlertState.OK  )
							m_UpdateManager.StartDownload();
						else
						{
							// Choosing exit ends the whole process rather than just this activity.
							DestroyUpdater();
							System.exit(0);
						}
						break;
					case ExtractingFirst:
						strState = getString(R.string.androidupdatestate_extractingfirst); 
						break;
					case ExtractingZip:
						strState = getString(R.string.androidupdatestate_extractingzip); 
						break;
					case DownloadingPackage:
						strState = getString(R.string.androidupdatestate_downloadingpackage); 
						break;
					case WaitingInstallAPK:
						// The downloaded package is handed to the system installer through a file
						// URI. The updater is then dropped and strState stays empty.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://"+m_UpdateManager.m_strDownloadingFile) , "application/vnd.android.package-archive"); 
						startActivity(intent);
						DestroyUpdater();
						break;

					}
		
					// While extracting, the current bar is drawn full, and the status gets an
					// extracted/total count, for example "(… 3/10)". The right-hand label shows
					// the current file size against itself.
					if (m_UpdateManager.m_eLauncherState == EDownloadingState.ExtractingZip || m_UpdateManager.m_eLauncherState == EDownloadingState.ExtractingFirst)
					{
						strState += "(";
						strState += getString(R.string.androidupdatestate_extractingprocessed);
						strState += m_UpdateManager.m_nCurExtraced;
						strState += "/";
						strState += m_UpdateManager.m_nExtractCount;
						strState += ")";
						m_fProgressCur = 1.0f;
						m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileSize) + "/" + GetSizeDesc(m_UpdateManager.m_nCurFileSize));
					} else if (m_UpdateManager.m_eLauncherState == EDownloadingState.DownloadingAPK || m_UpdateManager.m_eLauncherState == EDownloadingState.DownloadingPackage)
					{
						if (m_UpdateManager.m_nCurFileSize > 0)
						{
							// For example, 1 MB downloaded of a 2 MB file gives 0.5. The result is
							// clamped at 1 in case the downloaded count runs past the reported
							// size.
							m_fProgressCur = ((float) m_UpdateManager.m_nCurFileDownloaded) / ((float) m_UpdateManager.m_nCurFileSize);
							if (m_fProgressCur > 1.f)
								m_fProgressCur = 1.f;
							m_TextRight1.setText(GetSizeDesc(m_UpdateManager.m_nCurFileDownloaded) + "/" + GetSizeDesc(m_UpdateManager.m_nCurFileSize));
						}
						else
							m_fProgressCur = 0.0f;
						if (m_UpdateManager.m_nAllSize > 0)
						{
							// Overall progress adds finished bytes to the in-progress file. With 4
							// MB finished, 1 MB of the current file and 10 MB in total, the result
							// is 5/10 = 0.5.
							int nCurAllProcess = m_UpdateManager.m_nAllDownloaded + m_UpdateManager.m_nCurFileDownloaded;
							m_fProgressAll = ((float) nCurAllProcess) / ((float) m_UpdateManager.m_nAllSize);
							if (m_fProgressAll > 1.f)
								m_fProgressAll = 1.f;
							m_TextRight2.setText(GetSizeDesc(nCurAllProcess) + "/" + GetSizeDesc(m_UpdateManager.m_nAllSize));
						}
						else
							m_fProgressAll = 0.0f;
					} else
					{
						// In every other state both bars collapse to zero width.
						m_fProgressCur = 0.0f;
						m_fProgressAll = 0.0f;
					}
	
					if (m_UpdateManager.m_strNews != null)
						m_TextNews.setText(m_UpdateManager.m_strNews);
					m_TextState.setText(strState);
	
				}
				// A missing local or new version is shown as "0".
				String strVersion = getString(R.string.androidupdatestate_curversion); 
				if(m_UpdateManager.m_strLocalVersion !=null)
					strVersion += m_UpdateManager.m_strLocalVersion;
				else
					strVersion += "0";
				strVersion += "\n";
				strVersion += getString(R.string.androidupdatestate_newversion);
				if(m_UpdateManager.m_strNewZipVersion != null)
					strVersion += m_UpdateManager.m_strNewZipVersion;
				else
					strVersion += "0";
				m_TextVersion.setText(strVersion);
				
				// Layout runs every call so the bar widths follow the new fractions and the news
				// box recenters once its text has been measured.
				AdjustAllWidget();
				
			}
		}

	}

	/**
	 * Places every view in absolute pixels from the display size. Any view whose layout params are
	 * null keeps its old position.
	 */
	protected void AdjustAllWidget()
	{

		Display display = getWindowManager().getDefaultDisplay();
		int nScreenWidth = display.getWidth();
		int nScreenHeight = display.getHeight();

		AbsoluteLayout.LayoutParams LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ImageBG.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = 0;
			LaLayout.y = 0;
			LaLayout.width = nScreenWidth;
			LaLayout.height = nScreenHeight;
			m_ImageBG.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextNews.getLayoutParams();
		if (LaLayout != null)
		{
			// Before the news text has been laid out its size is 0. It then stays invisible,
			// because its text colour is fully transparent and its background alpha is 0 from
			// onCreate. Once it has a size, it gets a visible colour and an opaque background.
			if (m_TextNews.getWidth() > 0 && m_TextNews.getHeight() > 0)
			{		
				m_TextNews.setTextColor(0xFFFFFF00);
				m_ImageNewsBG.setAlpha(255);
				
				// The news box is centered horizontally and drawn 40 px above the vertical center.
				// Its background extends 15 px on each side, so it is 30 px larger in both
				// dimensions.
				int nLeft = (nScreenWidth - m_TextNews.getWidth()) / 2;
				int nTop =  (nScreenHeight - m_TextNews.getHeight()) / 2 - 40;
				
				LaLayout.x = nLeft;
				LaLayout.y = nTop;
				m_TextNews.setLayoutParams(LaLayout);

				LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ImageNewsBG.getLayoutParams();
	
				LaLayout.x = nLeft - 15;
				LaLayout.y = nTop - 15;
				LaLayout.width = m_TextNews.getWidth() + 30;
				LaLayout.height = m_TextNews.getHeight() + 30;
				m_ImageNewsBG.setLayoutParams(LaLayout);
			}
		} else
			m_ImageNewsBG.setVisibility(View.GONE);
			
		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextVersion.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = 0;
			LaLayout.y = 0;
			m_TextVersion.setLayoutParams(LaLayout);
		}

		// The bars take the middle three fifths of the width, with labels in the side fifths. On a
		// 1280x720 screen, nProgressMaxX is 256 and nProgressMaxWidth is 768.
		int nProgressMaxX = nScreenWidth / 5;
		int nProgressMaxWidth = nScreenWidth - nProgressMaxX * 2;

		// Bar height comes from the label text size. With 30 px text, the horizontal offset is
		// (int)(20*768/688) = 22, the vertical offset is (int)(300/47) = 6, and each bar row is 45
		// px tall.
		int nProgressLockHeight = (int) m_TextLeft1.getTextSize();
		int nProgressOffsetWidth = (int) (20.0f * nProgressMaxWidth / 688.0f);
		int nProgressOffsetHeight = (int) (10.0f * nProgressLockHeight / 47.0f);
		int nProgressHeight = (int) (nProgressLockHeight * 1.5f);

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextState.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = 0;
			LaLayout.y = 0;
			LaLayout.width = nScreenWidth;
			// The status text fills the screen above the two bar rows and is aligned to its
			// bottom. On 1280x720 with 45 px rows, its height is 720 - 90 - 10 = 620.
			LaLayout.height = nScreenHeight - nProgressHeight * 2 - 10;

			m_TextState.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextLeft1.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = 0;
			// Labels sit 5 px above their bar's row: 625 for the current bar and 670 for the
			// overall bar in the 1280x720 example.
			LaLayout.y = nScreenHeight - nProgressHeight * 2 - 5;
			LaLayout.width = nProgressMaxX;

			m_TextLeft1.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextLeft2.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = 0;
			LaLayout.y = nScreenHeight - nProgressHeight - 5;
			LaLayout.width = nProgressMaxX;

			m_TextLeft2.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextRight1.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = nScreenWidth - nProgressMaxX;
			LaLayout.y = nScreenHeight - nProgressHeight * 2 - 5;
			LaLayout.width = nProgressMaxX;

			m_TextRight1.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_TextRight2.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = nScreenWidth - nProgressMaxX;
			LaLayout.y = nScreenHeight - nProgressHeight - 5;
			LaLayout.width = nProgressMaxX;

			m_TextRight2.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ProgressCurBG.getLayoutParams();
		if (LaLayout != null)
		{

			LaLayout.x = nProgressMaxX;
			LaLayout.y = nScreenHeight - nProgressHeight * 2;
			LaLayout.width = nProgressMaxWidth;
			LaLayout.height = nProgressLockHeight;
			m_ProgressCurBG.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ProgressCur.getLayoutParams();
		if (LaLayout != null)
		{
			// The fill is inset by the offsets inside its background. In the example it starts at
			// x 278, is 18 px tall, and is 724 * fraction wide, so a fraction of 0.5 gives 362.
			LaLayout.x = nProgressMaxX + nProgressOffsetWidth;
			LaLayout.y = nScreenHeight - nProgressHeight * 2 + nProgressOffsetHeight;
			LaLayout.width = (int) ((nProgressMaxWidth - nProgressOffsetWidth * 2) * m_fProgressCur);
			LaLayout.height = nProgressLockHeight - nProgressOffsetHeight * 2;
			m_ProgressCur.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ProgressAllBG.getLayoutParams();
		if (LaLayout != null)
		{

			LaLayout.x = nProgressMaxX;
			LaLayout.y = nScreenHeight - nProgressHeight;
			LaLayout.width = nProgressMaxWidth;
			LaLayout.height = nProgressLockHeight;
			m_ProgressAllBG.setLayoutParams(LaLayout);
		}

		LaLayout = (android.widget.AbsoluteLayout.LayoutParams) m_ProgressAll.getLayoutParams();
		if (LaLayout != null)
		{
			LaLayout.x = nProgressMaxX + nProgressOffsetWidth;
			LaLayout.y = nScreenHeight - nProgressHeight + nProgressOffsetHeight;
			LaLayout.width = (int) ((nProgressMaxWidth - nProgressOffsetWidth * 2) * m_fProgressAll);
			LaLayout.height = nProgressLockHeight - nProgressOffsetHeight * 2;
			m_ProgressAll.setLayoutParams(LaLayout);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// The theme, title and fullscreen flags are set before setContentView, because window
		// features must be requested before content is added.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		m_Layout = new AbsoluteLayout(this);

		m_ImageBG = new ImageView(this);

		// A background image saved under the app's external files directory takes priority. If
		// none is there, the bundled asset of the same relative path is used.
		String path = getExternalFilesDir(null).getAbsolutePath();
		// The path is made to end in a separator before the relative image path is appended.
		if( !path.endsWith("/") && !path.endsWith("\\") )
			path += "/";
		
		path = path + "texture/updatebg.png"; 
		
		File file = new File(path);
		if ( !file.exists() )
		{
			try
			{
				InputStream image_stream = getAssets().open("texture/updatebg.png");
				Bitmap imageBitmap = BitmapFactory.decodeStream(image_stream);
				image_stream.close();
				m_ImageBG.setImageBitmap(imageBitmap);
				m_ImageBG.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} else
		{
			Bitmap imageBitmap = BitmapFactory.decodeFile(path);
			m_ImageBG.setImageBitmap(imageBitmap);
			m_ImageBG.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		m_ImageNewsBG = new ImageView(this);
		m_ImageNewsBG.setImageResource(R.drawable.newsbg);
		m_ImageNewsBG.setScaleType(ImageView.ScaleType.FIT_XY);
		// The news background starts fully transparent. AdjustAllWidget makes it visible only
		// after the news text has a measured size.
		m_ImageNewsBG.setAlpha(0);

		m_ProgressCur = new ImageView(this);
		m_ProgressCur.setImageResource(R.drawable.progress);
		m_ProgressCur.setScaleType(ImageView.ScaleType.FIT_XY);

		m_ProgressCurBG = new ImageView(this);
		m_ProgressCurBG.setImageResource(R.drawable.progressbg);
		m_ProgressCurBG.setScaleType(ImageView.ScaleType.FIT_XY);

		m_ProgressAll = new ImageView(this);
		m_ProgressAll.setImageResource(R.drawable.progress);
		m_ProgressAll.setScaleType(ImageView.ScaleType.FIT_XY);

		m_ProgressAllBG = new ImageView(this);
		m_ProgressAllBG.setImageResource(R.drawable.progressbg);
		m_ProgressAllBG.setScaleType(ImageView.ScaleType.FIT_XY);

		m_TextState = new TextView(this);
		m_TextState.setTextColor(0xFFFFFF00);
		m_TextState.setShadowLayer(1, 1, 1, 0xFF000000);
		m_TextState.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		m_TextNews = new TextView(this);
		m_TextNews.setTextColor(Color.argb(0, 0, 0, 0));
		m_TextNews.setShadowLayer(1, 1, 1, 0xFF000000);

		m_TextVersion = new TextView(this);
		m_TextVersion.setTextColor(0xFFFFFF00);
		m_TextVersion.setShadowLayer(1, 1, 1, 0xFF000000);

		m_TextLeft1 = new TextView(this);
		m_TextLeft1.setTextColor(0xFFFFFF00);
		m_TextLeft1.setShadowLayer(1, 1, 1, 0xFF000000);
		m_TextLeft1.setGravity(Gravity.RIGHT);
		m_TextLeft1.setText(R.string.androidupdatestate_curprogress);

		m_TextLeft2 = new TextView(this);
		m_TextLeft2.setTextColor(0xFFFFFF00);
		m_TextLeft2.setShadowLayer(1, 1, 1, 0xFF000000);
		m_TextLeft2.setGravity(Gravity.RIGHT);
		m_TextLeft2.setText(R.string.androidupdatestate_allprogress);

		m_TextRight1 = new TextView(this);
		m_TextRight1.setTextColor(0xFFFFFF00);
		m_TextRight1.setShadowLayer(1, 1, 1, 0xFF000000);

		m_TextRight2 = new TextView(this);
		m_TextRight2.setTextColor(0xFFFFFF00);
		m_TextRight2.setShadowLayer(1, 1, 1, 0xFF000000);

		// Views are drawn in the order they are added, so the background is added first and
		// everything else is drawn over it.
		m_Layout.addView(m_ImageBG);

		m_Layout.addView(m_ImageNewsBG);

		m_Layout.addView(m_ProgressCur);
		m_Layout.addView(m_ProgressAll);
		m_Layout.addView(m_ProgressCurBG);
		m_Layout.addView(m_ProgressAllBG);

		m_Layout.addView(m_TextVersion);
		m_Layout.addView(m_TextNews);
		m_Layout.addView(m_TextState);

		m_Layout.addView(m_TextLeft1);
		m_Layout.addView(m_TextLeft2);
		m_Layout.addView(m_TextRight1);
		m_Layout.addView(m_TextRight2);

		// Laid out once with the initial fractions before the layout is shown.
		AdjustAllWidget();

		setContentView(m_Layout);

		// Runs before the updater starts, so preferences are in place before the game activity is
		// opened.
		copyPlayerPrefs(this, new String[] { UnityPlayerNativeActivity.class.getName() });

		m_UpdateManager.Init("GBK", AndroidClass.m_strAPKVersion, AndroidClass.m_strVersionURL, this);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The post thread is given two string fields, "memory" left empty and "imei" set to the
		// device id read from TelephonyManager, and then started.
		AndroidUpdatePostThread pThread = new AndroidUpdatePostThread("1", true, "");
		pThread.AddString("memory", "");
		pThread.AddString("imei", tm.getDeviceId());
		pThread.start();

		// The timer is created only after the manager has been initialized.
		m_Timer = new MainThreadTimer(this);

	}

	/**
	 * Copies preferences from each named class-named file into the package-named file. The copy
	 * happens only while the package file is still empty, so it runs at most until something has
	 * been written there.
	 */
	protected static void copyPlayerPrefs(Context con, String[] activityArr)
	{
		String packageName = con.getPackageName();
		SharedPreferences packagePreference = con.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		Map<String, ?> activityMap = packagePreference.getAll();
		if (activityMap.isEmpty())
		{
			SharedPreferences.Editor packageEditor = packagePreference.edit();

			for (String activityName : activityArr)
			{
				SharedPreferences activityPreference = con.getSharedPreferences(activityName, Context.MODE_PRIVATE);
				Map<String, ?> keyMap = activityPreference.getAll();
				if (!keyMap.isEmpty())
				{
					for (Map.Entry<String, ?> entry : keyMap.entrySet())
					{
						Object value = entry.getValue();
						// Only Integer, Float and String values are copied. Entries of any other
						// type are skipped.
						if (value.getClass() == Integer.class)
							packageEditor.putInt(entry.getKey(), (Integer) value);
						else if (value.getClass() == Float.class)
							packageEditor.putFloat(entry.getKey(), (Float) value);
						else if (value.getClass() == String.class)
							packageEditor.putString(entry.getKey(), (String) value);
					}

					// Changes are committed after each source file with entries. Because the
					// package file is not read again inside the loop, a later source overwrites
					// keys already copied from an earlier one.
					packageEditor.commit();
				}
			}
		}
	}

}
