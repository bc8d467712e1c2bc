/*
 * Replaces the process-wide uncaught exception handler. On a crash it records device details and
 * the stack traces, writes them to a file in app storage, and uploads that file over FTP to a
 * directory named after the app version. The upload runs on a background task that the main thread
 * blocks on, and only after that does it pass the crash to the previous handler and end the
 * process. Initialize must run before any crash, since it sets the file path, version and chained
 * handler.
 */
package com.pribero.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler	m_DefaultUEH = null;
	private Thread                          m_pThread = null;
	private Throwable                       m_pThrowable = null;

	private String                          m_szDeviceInfo = "";
	private String                          m_szCrashInfo = "";
	private String                          m_szFilePath = "";
	private String                          m_szVersionName = "";
	private String							m_szUserID = "";

	public void Initialize()
	{
		Context pContext = UnityPlayer.currentActivity.getApplicationContext();
		this.m_szFilePath = pContext.getFilesDir().getAbsolutePath();
		
		try 
		{
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
					UnityPlayer.currentActivity.getPackageName(), 0);
			
			if(pInfo != null) 
			{
				m_szVersionName = pInfo.versionName;
			}
	    } 
		catch (Exception e) 
	    {
			m_szVersionName = "Unknown";
	    }
		
		// The previous handler is saved before this one is installed so it can still receive the
		// crash afterwards.
		m_DefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void SetUserID(String szUserID)
	{
		this.m_szUserID = szUserID;
	}

	@Override
	public void uncaughtException(Thread pThread, Throwable pThrowable)
	{
		StackTraceElement[] pCallStack = pThrowable.getStackTrace();
		
		try {
			m_pThread = pThread;
			m_pThrowable = pThrowable;
			
			// These fields carry the report to SendLogToFTP, which may run later through a posted
			// Runnable.
			m_szDeviceInfo = "<Device Info>\r\n";
			m_szDeviceInfo += String.format("   Device : %s\r\n", Build.DEVICE);
			m_szDeviceInfo += String.format("   Display : %s\r\n", Build.DISPLAY);
			m_szDeviceInfo += String.format("   Model : %s\r\n", Build.MODEL);
			m_szDeviceInfo += String.format("   API Level : %d\r\n", Build.VERSION.SDK_INT);
			
			m_szCrashInfo = "<Crash Info>\r\n";
			for(int i = 0; i < pCallStack.length; ++i)
			{
				m_szCrashInfo += "   " + pCallStack[i].toString() + "\r\n";
			}

			Throwable pCause = pThrowable.getCause();
			if(pCause != null)
			{
				m_szCrashInfo += " Caused by : ";
				m_szCrashInfo += "   " + pCause.toString() + "\r\n";

				pCallStack = pCause.getStackTrace();
				if(pCallStack != null && pCallStack.length > 0)
				{
					for(int i = 0; i < pCallStack.length; ++i)
					{
						m_szCrashInfo += "   " + pCallStack[i].toString() + "\r\n";
					}
				}
			}
		} catch(Exception e) {
			Log.e("Unity", "FATAL ERROR : " + e.getMessage());
		}

		// AsyncTask.execute must be called from the main thread, so a crash on another thread
		// posts the upload to the main looper.
		if(IsUIThread())
		{
			SendLogToFTP();
		}
		else
		{
			Handler pMainThreadHandler = new Handler(Looper.getMainLooper());
			pMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					SendLogToFTP();
				}
			});
		}
	}

	private boolean IsUIThread()
	{
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	private void SendLogToFTP()
	{
		// Starts with no permits, so acquire below waits until the background task releases one.
		final Semaphore pMutex = new Semaphore(0);

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try{
					// generate filename
					CRC32 pCRC32 = new CRC32();
					// The CRC32 of the crash text gives the same prefix for the same stack, e.g.
					// 123456_user42.txt, or 123456_R-7.txt with a random int that may be negative
					// when no user ID is set.
					pCRC32.update(m_szCrashInfo.getBytes());

					String szFileName;
					
					if(m_szUserID.length() > 0)
					{
						szFileName = String.format("%d_%s.txt", pCRC32.getValue(), m_szUserID);
					}
					else
					{
						Random pRandom = new Random();
						szFileName = String.format("%d_R%d.txt", pCRC32.getValue(), pRandom.nextInt());
					}

					File pLogFile = new File(String.format("%s/%s", m_szFilePath, szFileName));
					FileOutputStream pOStream = new FileOutputStream(pLogFile);
					pOStream.write(m_szDeviceInfo.getBytes());
					pOStream.write(m_szCrashInfo.getBytes());
					pOStream.close();

					InputStream pIStream = new FileInputStream(pLogFile);
					FTPClient pFTP = new FTPClient();
					// Host and port can be overridden by system properties; the port defaults to
					// 21.
					pFTP.connect(System.getProperty("pribero.ftp.host", "203.0.113.19"), Integer.getInteger("pribero.ftp.port", 21));
					if(pFTP.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER")) {
						pFTP.enterLocalPassiveMode();
						pFTP.setFileType(FTP.BINARY_FILE_TYPE);
						pFTP.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

						// change directory
						pFTP.makeDirectory("report/" + m_szVersionName);
						pFTP.changeWorkingDirectory("report/" + m_szVersionName);

						pFTP.storeFile(pLogFile.getName(), pIStream);
					}
					// Logout runs whether or not login succeeded; the local file is deleted only
					// if no step threw.
					pFTP.logout();

					pIStream.close();
					pLogFile.delete();
				} catch(Exception e) {
					Log.e("Unity", "FATAL ERROR : " + e.getMessage());
				}

				// Placed after the catch so the waiting thread is released even when writing or
				// uploading fails.
				pMutex.release();

				return null;
			}
		}.execute(null, null, null);

		try {
			pMutex.acquire();
		} catch (InterruptedException e) {
		}

		// Chaining to the previous handler lets it see the crash, and the process is then killed
		// in case that handler returns.
		m_DefaultUEH.uncaughtException(m_pThread, m_pThrowable);

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}
}
