/*
 * Creates and starts the crash reporter; if its setup throws, the reporter stays null and
 * SetUserID does nothing.
 */
package com.pribero.debug;

public class AndroidDebug {

	private CrashReporter m_CrashReporter = null;
	
	public void Initialize() 
	{
		try
		{
			m_CrashReporter = new CrashReporter();
			m_CrashReporter.Initialize();
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void SetUserID(String szUserID)
	{
		if(m_CrashReporter != null)
		{
			m_CrashReporter.SetUserID(szUserID);
		}
	}
}
