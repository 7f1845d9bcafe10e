/*
 * Keeps a fixed table of file entries, each flagged main or not with a version string, size and
 * hash, and reads the first entry of either kind's version as an integer.
 */
package hk.com.prinetia.htzx;

public class OBBData
{

	public static class XAPKFile
	{
		public final boolean mIsMain;
		public final String mFileVersion;
		public final long mFileSize;
		public final String mHashCode;

		XAPKFile(boolean isMain, String fileVersion, long fileSize, String hashCode)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
			mHashCode = hashCode;
		}
	}

	public static final String AppType = "";
	public static final XAPKFile[] xAPKS = {
		// Necessary OBB files
			new XAPKFile(true, "254", 15614138L,"0"),
			new XAPKFile(false, "254", 1372056352L,"2dfedf0a7a438e1e5ff513443099e527")
	};

	public static int getMainOBBVersion()
	{
		for(int i = 0; i < xAPKS.length; i++)
		{
			// The first match wins: here "254" parses to 254, and non-numeric text would throw
			// NumberFormatException.
			if(xAPKS[i].mIsMain) return Integer.parseInt(xAPKS[i].mFileVersion);
		}
		return 0;
	}

	public static int getPatchOBBVersion()
	{
		for(int i = 0; i < xAPKS.length; i++)
		{
			if(xAPKS[i].mIsMain == false) return Integer.parseInt(xAPKS[i].mFileVersion);
		}
		// Reached only when every entry is flagged main.
		return 0;
	}
}
