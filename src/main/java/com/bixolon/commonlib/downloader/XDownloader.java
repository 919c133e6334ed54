/*
 * Sends a firmware image to a connected device: the public entry checks the connection and inputs,
 * hands the image to native code that parses it and returns a type, then starts a background
 * thread that picks one of four download sequences by that type. Each sequence fetches image
 * sections from the native side in a fixed order and streams each nonempty one through
 * writeFirmware in chunks, then waits for the device to apply it. Progress, waits, failures and
 * completion reach the caller only through the registered FirmwareCallbackFunc. The firmwareType
 * field is set on the calling thread and read by the worker.
 */
package com.bixolon.commonlib.downloader;

import com.bixolon.commonlib.common.BXLFileHelper;
import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.log.LogService;

public class XDownloader {
	private final String TAG = "XDownloader";
	/**
	 * Receives download events on the worker thread: progressUpdate after each chunk with the
	 * section name, bytes sent so far and section size; delayUpdate with the number of seconds the
	 * worker is about to wait; exceptionUpdate with failure text; firmwareUpdateCompleted once a
	 * sequence succeeds.
	 */
	public interface FirmwareCallbackFunc{
		public void progressUpdate(String area, int currentWriteIndex, int totalLen);
		public void firmwareUpdateCompleted();
		public void delayUpdate(int delay);
		public void exceptionUpdate(String exception);
	}
	/**
	 * Null until registered; every place that raises an event checks for null, so events are
	 * dropped when no listener is set.
	 */
	private FirmwareCallbackFunc firmwareCallbackFunc = null;
	/**
	 * Sequence selector returned by FirmwareFileParse; 0 stops the download with -1, while 1 to 4
	 * choose downloadRxNec, downloadGaza, downloadGazaMobile or downloadBfs.
	 */
	private int firmwareType = 0;
	
	/*
	** @brief : Register FirmwareCallbackFunc Registration Function
	**
	**
	** @ param : XDownloader.FirmwareCallbackFunc firmwareCallbackFunc
	**
	**
	** @ return : void
	*/	
	public void registerCallbackFunc(XDownloader.FirmwareCallbackFunc firmwareCallbackFunc) {
		this.firmwareCallbackFunc = firmwareCallbackFunc;
	}

	/*
	** @brief : Firmware download
	**
	**
	** @ param : ConnectivityManager connectivityManager(BT, BT_LE, TCP, USB), File Path, Model Name, Enable Bypass
	**
	**
	** @ return : Result code (long)
	*/	
	public long FirmwareDownload(ConnectivityManager connectivityManager, String FilePath, String strModelName, boolean isEnableBypass){
		// A null or empty path returns 1004 before any file is read; otherwise the whole file is
		// loaded and the byte-array overload does every further check.
		if(FilePath == null || FilePath.isEmpty()){
			return 1004L;
		}
		byte[] firmwareFile = BXLFileHelper.ReadAll(FilePath);
		return FirmwareDownload(connectivityManager, firmwareFile, strModelName, isEnableBypass);
	}
	
	/*
	** @brief : Firmware download
	**
	**
	** @ param : ConnectivityManager connectivityManager(BT, BT_LE, TCP, USB), Buffer, Model Name, Enable Bypass
	**
	**
	** @ return : Result code (long)
	*/	
	public long FirmwareDownload(ConnectivityManager connectivityManager, byte[] buffer, String strModelName, boolean isEnableBypass){
		// Checks run in this order, so a connection that is null or not in state 2 yields 1006
		// even when the buffer or model name is also bad, and a Bluetooth LE connection is refused
		// with 1007 before the inputs are looked at.
		if(connectivityManager == null || connectivityManager.getConnectionState() != 2){
			return 1006L;
		}else if(connectivityManager instanceof BluetoothLEService){
			return 1007L;
		}
		if(buffer == null || buffer.length == 0){
			return 1004L;
		}
		if(strModelName == null || strModelName.isEmpty()){
			return 1004L;
		}
		if(connectivityManager instanceof NetworkService){
			((NetworkService)connectivityManager).stopPing();
		}

		// Init runs before each parse, and the section getters are called only by the worker
		// started after the parse.
		Init();
		firmwareType = FirmwareFileParse(buffer, buffer.length, strModelName, isEnableBypass);

		if(firmwareType == 0){
			return -1L;
		}
		// The transfer runs on a new thread, so a return of 0 only means it started; success or
		// failure arrives through the callback.
		new Thread(new Runnable(){
			public void run(){
				// Packet size and delay time are saved here and restored after the sequence,
				// because the catch below lets the restore lines run whether the sequence returned
				// or threw.
				int oldMaxPacketSize = connectivityManager.getMaxPacketSize();
				int oldDelayTime = connectivityManager.getDelayTime();
				boolean nRet = true;
				try{
					if(firmwareType == 1){ //RX, NEC
						nRet = downloadRxNec(connectivityManager);
					}else if(firmwareType == 2){ //Gaza
						nRet = downloadGaza(connectivityManager);
					}else if(firmwareType == 3){ //Gaza, Mobile
						nRet =downloadGazaMobile(connectivityManager);
					}else if(firmwareType == 4){ //BFS
						nRet = downloadBfs(connectivityManager);
					}
					// A failed sequence has already reported through exceptionUpdate, so only
					// success raises a further event.
					if(nRet){
						if(firmwareCallbackFunc != null){
							firmwareCallbackFunc.firmwareUpdateCompleted();
						}
					}
				}catch(Exception e){
					exceptionUpdate(e.toString());
				}
				connectivityManager.setMaxPacketSize(oldMaxPacketSize);
				connectivityManager.setDelayTime(oldDelayTime);
			}
		}).start();
		return 0L;
	}

	/**
	 * Sends only the application section, pausing 100 ms between chunks on anything but USB, then
	 * waits 10 s for the device to apply it; a missing or empty section returns false without any
	 * callback.
	 */
	private boolean downloadRxNec(ConnectivityManager connectivityManager) {
		try{
			int delayTime = 0;
			if(!(connectivityManager instanceof USBService)){
				delayTime = 100;
			}
			byte[] application = GetApplication();
			if(application != null && application.length > 0){
				if(!writeFirmware(connectivityManager, application, delayTime, "Application")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
				delayUpdate(10);
				Thread.sleep(10000); //Applying the received firmware. (-10s)
				return true;
			}
		}catch(Exception e){
			exceptionUpdate(e.toString());
		}
		return false;
	}

	/**
	 * Writes kernel, root filesystem and default element in that order, stopping at the first
	 * failed write and skipping any missing section. The device gets 1 s after the kernel, 10 s
	 * after the root filesystem and a fixed 20 s at the end, each announced through delayUpdate
	 * first; it returns true even if every section was empty.
	 */
	private boolean downloadGaza(ConnectivityManager connectivityManager) {
		try{
			int delayTime = 0;
			if(!(connectivityManager instanceof USBService)){
				delayTime = 100;
			}
			byte[] kernel = GetKernel();

			if(kernel != null && kernel.length > 0){
				if(!writeFirmware(connectivityManager, kernel, delayTime, "Kernel")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
				delayUpdate(1);
				Thread.sleep(1000); //Applying the received firmware. (-1s)
			}
			byte[] rootFs = GetRootFS();
			if(rootFs != null && rootFs.length > 0){
				if(!writeFirmware(connectivityManager, rootFs, delayTime, "RootFS")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
				delayUpdate(10);
				Thread.sleep(10000); //Applying the received firmware. (-10s)
			}
			byte[] defaultElement = GetDefaultElement();
			if(defaultElement != null && defaultElement.length > 0){
				if(!writeFirmware(connectivityManager, defaultElement, delayTime, "DefaultElement")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			delayUpdate(20);
			Thread.sleep(20000); //Applying the received firmware. (-20s)
		}catch(Exception e){
			exceptionUpdate(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Same first three sections as downloadGaza followed by application and driver, with no waits
	 * between sections and a single 1 s wait at the end.
	 */
	private boolean downloadGazaMobile(ConnectivityManager connectivityManager) {
		int delay = 0;
		try{
			if(!(connectivityManager instanceof USBService)){
				delay = 100;
			}
			byte[] kernel = GetKernel();
			if(kernel != null && kernel.length > 0){
				if(!writeFirmware(connectivityManager, kernel, delay, "Kernel")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] rootFs = GetRootFS();
			if(rootFs != null && rootFs.length > 0){
				if(!writeFirmware(connectivityManager, rootFs, delay, "RootFS")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] defaultElement = GetDefaultElement();
			if(defaultElement != null && defaultElement.length > 0){
				if(!writeFirmware(connectivityManager, defaultElement, delay, "DefaultElement")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] application = GetApplication();
			if(application != null && application.length > 0){
				if(!writeFirmware(connectivityManager, application, delay, "Application")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] driver = GetDriver();
			if(driver != null && driver.length > 0){
				if(!writeFirmware(connectivityManager, driver, delay, "Driver")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			delayUpdate(1);
			Thread.sleep(1000); //Applying the received firmware. (-1s)
		}catch(Exception e){
			exceptionUpdate(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Uses a fixed 25 ms gap between chunks on every connection type, sends six sections in order
	 * and ends with a 60 s wait.
	 */
	private boolean downloadBfs(ConnectivityManager connectivityManager) {
		try{
			int delay = 25;

			byte[] kernel = GetKernel();
			if(kernel != null && kernel.length > 0){
				if(!writeFirmware(connectivityManager, kernel, delay, "Kernel")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] rootFs = GetRootFS();
			if(rootFs != null && rootFs.length > 0){
				if(!writeFirmware(connectivityManager, rootFs, delay, "RootFS")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] application = GetApplication();
			if(application != null && application.length > 0){
				if(!writeFirmware(connectivityManager, application, delay, "Application")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] webTools = GetWebTools();
			if(webTools != null && webTools.length > 0){
				if(!writeFirmware(connectivityManager, webTools, delay, "WebTools")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] webApplication = GetWebApplication();
			if(webApplication != null && webApplication.length > 0){
				if(!writeFirmware(connectivityManager, webApplication, delay, "WebApplication")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			byte[] bootloader = GetBootloader();
			if(bootloader != null && bootloader.length > 0){
				if(!writeFirmware(connectivityManager, bootloader, delay, "Bootloader")){
					exceptionUpdate("Firmware data transfer failed.");
					return false;
				}
			}
			delayUpdate(60);
			Thread.sleep(60000); //Applying the received firmware. (-60s)
		}catch(Exception e){
			exceptionUpdate(e.toString());
			return false;
		}
		return true;
	}


	/**
	 * Splits source into chunks of 4096 bytes, or 2048 on Bluetooth, writes them in order and
	 * reports cumulative progress after each. For 10000 bytes at 4096 it sends 4096, 4096 and
	 * 1808, reporting 4096, 8192 and 10000, and sleeps delay ms only between chunks. The loop
	 * continues only while write returns 0; a nonzero write result, a copy of the wrong size or
	 * any exception ends it and yields false.
	 */
	private boolean writeFirmware(ConnectivityManager connectivityManager, byte[] source, int delay, String area){
		int currentWriteIndex = 0;
		int currentWriteIndexTmp = 0;
		int totalLen = source.length;
		int nRet = 0;
		int sendSizePerStep = 4096;
		if(connectivityManager instanceof BluetoothService){
			sendSizePerStep = 2048;
		}
		LogService.LogE(2, TAG, "++ writeFirmware(bufferLen : "+source.length+"sendSize : " + sendSizePerStep + ", delay: " + delay + ", area: " + area +")++");
		do{
			try{
				
				if(totalLen-currentWriteIndex > sendSizePerStep){
					currentWriteIndexTmp = sendSizePerStep;
				}else{
					currentWriteIndexTmp = source.length-currentWriteIndex;
				}
				byte[] bytesToWrite = BXLHelper.Copy(source, source.length, currentWriteIndex, currentWriteIndexTmp);
				// A copy of the wrong length is marked as a failure with 50 and is not sent.
				if(bytesToWrite != null && bytesToWrite.length == currentWriteIndexTmp){
					nRet = connectivityManager.write(bytesToWrite);
					currentWriteIndex += currentWriteIndexTmp;
					if(firmwareCallbackFunc != null){
						firmwareCallbackFunc.progressUpdate(area, currentWriteIndex, source.length);
					}
				}else{
					nRet = 50;
					break;
				}
				// Breaking after the last chunk avoids a final sleep.
				if(currentWriteIndex < totalLen){
					Thread.sleep(delay);
				}else{
					break;
				}
			}catch(Exception e){
				LogService.LogE(3, TAG, e.toString());
				nRet = 50;
				break;
			}			
		}while(nRet == 0);
		return (nRet == 0);
	}
	
	/**
	 * Announces an upcoming wait, in seconds, before the caller sleeps.
	 */
	private void delayUpdate(int delay){
		if(firmwareCallbackFunc != null){
			firmwareCallbackFunc.delayUpdate(delay);
		}
	}
	
	private void exceptionUpdate(String exception){
		if(firmwareCallbackFunc != null){
			firmwareCallbackFunc.exceptionUpdate(exception);
		}
	}
	
	/**
	 * Native side that holds the parsed image: Init is called before each parse, FirmwareFileParse
	 * returns the type, and each Get method returns one section, which the sequences treat as
	 * absent when null or empty.
	 */
	private native void Init();
	private native int FirmwareFileParse(byte[] firmwareFile, int firmwareFileLen, String strModelName, boolean isEnableBypass);
	private native byte[] GetKernel();
	private native byte[] GetRootFS();
	private native byte[] GetDefaultElement();
	private native byte[] GetApplication();
	private native byte[] GetDriver();
	private native byte[] GetWebTools();
	private native byte[] GetWebApplication();
	private native byte[] GetBootloader();
}
