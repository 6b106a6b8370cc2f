package com.welbelor.dragonsword.google.cbt;

public class OBBData {
	/**
	 * Version "4" matches VERSION_CODE; 704108103 bytes is about 671.5 MiB, the expected main
	 * expansion file size.
	 */
	public static final XAPKFile[] xAPKS = {
		new XAPKFile(
				true, // true signifies a main file
				"4", // the file version
				704108103L // the length of the file in bytes
		)
	};
	
	public static final String AppType = "";
	
	public static class XAPKFile {
		public final boolean mIsMain;
	    public final String mFileVersion;
	    public final long mFileSize;

	    XAPKFile(boolean isMain, String fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	}
}
