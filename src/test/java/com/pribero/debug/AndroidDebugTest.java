/*
 * Tests AndroidDebug's crash reports. A crash given to the default uncaught-exception handler is
 * uploaded to an in-memory FTP server under /report/1.0, leaves no file in the app's files
 * directory, and is then handed on to the handler that was installed before. Each test starts the
 * fake server and points the code at it through the pribero.ftp system properties.
 */
package com.pribero.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pribero.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidDebugTest
{
	private FakeFtpServer							m_Server;
	private Thread.UncaughtExceptionHandler			m_OriginalHandler;
	private final List<Throwable>					m_EarlierHandlerCrashes = new ArrayList<Throwable>();

	@Before
	public void StartServerAndUnity()
	{
		UnixFakeFileSystem pFileSystem = new UnixFakeFileSystem();
		pFileSystem.add(new DirectoryEntry("/report"));
		m_Server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, which is read back after start.
		m_Server.setServerControlPort(0);
		m_Server.addUserAccount(new UserAccount("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER", "/"));
		m_Server.setFileSystem(pFileSystem);
		m_Server.start();
		System.setProperty("pribero.ftp.host", "127.0.0.1");
		System.setProperty("pribero.ftp.port", String.valueOf(m_Server.getServerControlPort()));
		
		Host.StartUnity();
		
		// Android's own handler ends the process and never returns: this one records the crash and throws.
		m_OriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the tests call AndroidDebug.Initialize, so it is the handler the crash
		// is handed on to; throwing stands in for the process ending.
		Thread.setDefaultUncaughtExceptionHandler((pThread, pCrash) ->
		{
			m_EarlierHandlerCrashes.add(pCrash);
			throw new IllegalStateException("process ended");
		});
	}

	@After
	public void StopServer()
	{
		// Restored so that later tests in the same JVM do not inherit a throwing handler.
		Thread.setDefaultUncaughtExceptionHandler(m_OriginalHandler);
		m_Server.stop();
	}

	private String Crash() throws Exception
	{
		RuntimeException pCrash = new RuntimeException("crash", new IllegalArgumentException("the cause"));
		// By now the default handler belongs to AndroidDebug. The IllegalStateException can only
		// come from the recording handler, which proves the crash was passed on.
		assertThrows(IllegalStateException.class,
				() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), pCrash));
		
		assertEquals(1, m_EarlierHandlerCrashes.size());
		assertSame(pCrash, m_EarlierHandlerCrashes.get(0));
		// The report is not left in the files directory after upload.
		assertEquals(0, Host.App().getFilesDir().listFiles().length);
		
		List<?> pNames = m_Server.getFileSystem().listNames("/report/1.0");
		assertEquals(1, pNames.size());
		return (String)pNames.get(0);
	}

	@Test
	public void CrashReportIsUploadedUnderTheUserID() throws Exception
	{
		AndroidDebug pDebug = new AndroidDebug();
		pDebug.Initialize();
		pDebug.SetUserID("player42");
		
		String szName = Crash();
		// The file name is digits, an underscore and the user ID.
		assertTrue(szName, szName.matches("\\d+_player42\\.txt"));
		
		FileEntry pFile = (FileEntry)m_Server.getFileSystem().getEntry("/report/1.0/" + szName);
		String szReport;
		try(InputStream pStream = pFile.createInputStream())
		{
			szReport = new String(pStream.readAllBytes());
		}
		assertTrue(szReport, szReport.startsWith("<Device Info>"));
		assertTrue(szReport, szReport.contains("Model : "));
		assertTrue(szReport, szReport.contains("<Crash Info>"));
		assertTrue(szReport, szReport.contains("AndroidDebugTest.Crash("));
		assertTrue(szReport, szReport.contains("Caused by :    java.lang.IllegalArgumentException: the cause"));
	}

	@Test
	public void CrashReportWithoutUserIDGetsARandomName() throws Exception
	{
		AndroidDebug pDebug = new AndroidDebug();
		pDebug.Initialize();
		
		String szName = Crash();
		// Without a user ID, the name part is R followed by digits with an optional minus sign.
		assertTrue(szName, szName.matches("\\d+_R-?\\d+\\.txt"));
	}
}
