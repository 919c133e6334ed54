/*
 * Configures native logging once, when the class is first loaded, from the properties file
 * BxlLog.ini at the root of external storage, and exposes native methods for leveled logging and
 * transmit/receive dumps. Each setting is read by key, with a default that applies when the key is
 * absent.
 */
package com.bixolon.commonlib.log;

import android.os.Environment;

import com.bixolon.commonlib.common.BXLHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LogService {
	static {
		// If the file cannot be opened or read, the IOException is caught and logged through LogE,
		// and neither InitDebugLog nor SetBinaryLogEnable runs, so no settings are applied here.
		try {
			String FilePath = Environment.getExternalStorageDirectory() + "/BxlLog.ini";
			Properties ini = new Properties();
			FileInputStream fis = new FileInputStream(FilePath);
			// The stream is closed in finally so a failed load does not leave it open.
			try {
				ini.load(fis);
			} finally {
				fis.close();
			}
			boolean isLogEnable = false;
			boolean isFileLogEnable = false;
			boolean isBinLogEnable = false;
			int logLevel = 0;
			int DumpTxSize = 0;
			int DumpRxSize = 0;
			int maxFileSize = 0;
			int deleteDay = 0;
			String szDirPath = "/sdcard/bixolon";
			String szOutputFile = "";
			String szTmp;
			szTmp = ini.getProperty("DEBUG_LOG_ENABLE");
			if (szTmp != null) {
				// Flags are enabled only by exactly TRUE or true; any other value, such as True or
				// 1, leaves them false.
				if (szTmp.equals("TRUE") || szTmp.equals("true")) {
					isLogEnable = true;
				}
			}
			szTmp = ini.getProperty("FILE_LOG_ENABLE");
			if (szTmp != null) {
				if (szTmp.equals("TRUE") || szTmp.equals("true")) {
					isFileLogEnable = true;
				}
			}

			szTmp = ini.getProperty("BIN_LOG_ENABLE");
			if (szTmp != null) {
				if (szTmp.equals("TRUE") || szTmp.equals("true")) {
					isBinLogEnable = true;
				}
			}

			// Numeric settings stay 0 when their key is absent.
			szTmp = ini.getProperty("LOG_LEVEL");
			if (szTmp != null) {
				logLevel = BXLHelper.ToInt(szTmp);
			}


			szTmp = ini.getProperty("DUMP_TX");
			if (szTmp != null) {
				DumpTxSize = BXLHelper.ToInt(szTmp);
			}

			szTmp = ini.getProperty("DUMP_RX");
			if (szTmp != null) {
				DumpRxSize = BXLHelper.ToInt(szTmp);
			}

			szTmp = ini.getProperty("LOG_FILE_SIZE");
			if (szTmp != null) {
				maxFileSize = BXLHelper.ToInt(szTmp);
			}

			szTmp = ini.getProperty("DELETE_DAY");
			if (szTmp != null) {
				deleteDay = BXLHelper.ToInt(szTmp);
			}

			// An empty LOG_PATH or LOG_FILE_NAME is treated like an absent one and keeps the
			// default.
			szTmp = ini.getProperty("LOG_PATH");
			if (szTmp != null) {
				if(!szTmp.isEmpty()){
					szDirPath = szTmp;
				}
			}


			szTmp = ini.getProperty("LOG_FILE_NAME");
			if (szTmp != null) {
				if(!szTmp.isEmpty()){
					szOutputFile = szTmp;
				}
			}

			// Without a file name only the enable flags and level are passed, so DUMP_TX, DUMP_RX,
			// LOG_FILE_SIZE, DELETE_DAY and LOG_PATH take effect only when LOG_FILE_NAME is set.
			if(szOutputFile.isEmpty()){
				InitDebugLog(isLogEnable, isFileLogEnable, logLevel);
			}else{
				InitDebugLog(isLogEnable, isFileLogEnable, logLevel, DumpTxSize, DumpRxSize, maxFileSize, deleteDay, szDirPath, szOutputFile);
			}

			// Binary logging is set in both branches, after whichever InitDebugLog overload ran.
			SetBinaryLogEnable(isBinLogEnable);


		} catch (IOException e) {
			LogE(1, "LogService", "INI load fail : " + e);
		}
	}
	
	/**
	 * The int first argument is passed through unchanged; the callers shown use 1, 2 and 3.
	 */
	public static native void LogE(int num, String tag, String msg);
	public static native void LogW(int num, String tag, String msg);
	public static native void LogV(int num, String tag, String msg);
	public static native void LogD(int num, String tag, String msg);
	public static native void LogI(int num, String tag, String msg);


	public static native void InitDebugLog(boolean isLogEnable, boolean isFileLogEnable, int logLevel);
	public static native void InitDebugLog(boolean isLogEnable, boolean isFileLogEnable, int logLevel, String fileName);


	public static native void InitDebugLog(boolean isLogEnable, boolean isFileLogEnable, int logLevel, int DumpTxSize, int DumpRxSize, String fileName, String filePath);
	public static native void InitDebugLog(boolean isLogEnable, boolean isFileLogEnable, int logLevel, int DumpTxSize, int DumpRxSize, int maxFileSize, int deleteDay, String filePath, String fileName);

	public static native void SetBinaryLogEnable(boolean isBinLogEnable);

	public static native void DumpTx(String name, byte[] data, int length);
	public static native void DumpRx(String name, byte[] data, int length);

}
