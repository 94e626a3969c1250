/*
 * Exposes a fixed version label and build-time text through two static getters.
 */
package zaltevo.dmv;

public class VersionStamp 
{
	private static String m_Version = "09.14.G5.05";
	private static String m_BuildTime = "Thu May 05 16:09:24 CDT 2005";

	public static String getVersion() 
	{
		return m_Version;
	}
		
	public static String getBuildTime()
	{
		return m_BuildTime;
	}
}
