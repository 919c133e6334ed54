/*
 * Finds printers on the local network by sending UDP broadcast search requests for wired and
 * wireless printers, and an IPv6 multicast search, then collecting the parsed replies. It can also
 * broadcast a settings request to one printer. Each public search method builds `Callable` workers
 * and runs them on a thread pool, bounded by the caller's timeout. When the workers finish or are
 * cancelled, it reads the lists they filled and drops entries whose IP address was already seen.
 * `BroadcastThread` workers can share one reply list and lock on it while adding to it. The IPv6
 * worker fills a separate list.
 */
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final public class NetworkSearcher {
	private static final int SET_BROADCAST_REPEAT_TIME = 5;

	/**
	 * IPv6 link-local all-nodes multicast group, so the IPv6 search reaches every node on the
	 * local link without knowing any address.
	 */
	private static final String IPV6_MULTICAST_ADDRESS = "ff02::1";
	/**
	 * Each port pair has a local port, which the socket binds to and receives replies on, and a
	 * remote port, which requests are sent to.
	 */
	private static final int IPV6_LOCAL_PORT = 48782;
	private static final int IPV6_REMOTE_PORT = 48783;
	
	private static final int WIRED_LOCAL_PORT = 48780;
	private static final int WIRED_REMOTE_PORT = 48781;

	private static final int WIRELESS_LOCAL_PORT = 9000;
	private static final int WIRELESS_REMOTE_PORT = 3337;

	private static final int SLEEP_TIME = 500;
	
	private static final String TAG = "NetworkSearcher";
	
	
	/**
	 * Bit flags for the `wire` argument; they can be OR-ed, e.g. `SEARCH_WIFI | SEARCH_ETHERNET`
	 * (3) runs both broadcast searches.
	 */
	public static final byte SEARCH_WIFI = 0x1 ;
	public static final byte SEARCH_ETHERNET = 0x2 ;
	public static final byte SEARCH_IPV6 = 0x4 ;
	/**
	 * Prefixes written in front of the settings payload by `mapToSendDataByteArray`, chosen by
	 * whether the target is Ethernet or not.
	 */
	private static final String WIRED_SET_REQUEST = "SETT";
	private static final String WIRELESS_SET_REQUEST = "__[I_F]__[PRT_SET]";

	
	public NetworkSearcher() {
	}
	
	/**
	 * Runs every search selected by `wire` in parallel, returns the distinct addresses found, and
	 * passes addresses, ports and inactivity times to `BXLNetwork`. If `wire` has no known bit
	 * set, no task runs and an empty set is returned.
	 */
	public Set<CharSequence> search(int timeout, byte wire) throws SocketException,	InterruptedException {
		List<Callable<Void>> task = new LinkedList<Callable<Void>>();

		List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
		List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

		String localIp = "0.0.0.0";
		// These start with the wired values because the Ethernet task is built first; the Wi-Fi
		// and IPv6 branches overwrite them afterwards.
		int localPort = WIRED_LOCAL_PORT;
		String remoteIp = "255.255.255.255";
		int remotePort = WIRED_REMOTE_PORT;
		int searchType = 2;
		byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();
		
		// A zero or negative timeout falls back to 5000 ms; the same value bounds `invokeAll` and
		// each worker's own loop.
		if(timeout<=0) {
			timeout = 5000;
		} 
		
		if((wire & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
			BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
			task.add(searchThread);
		}

		// The wired task has already captured its ports, so reusing these variables for the Wi-Fi
		// task does not affect it.
		if((wire & SEARCH_WIFI) == SEARCH_WIFI) {
			localPort = WIRELESS_LOCAL_PORT;
			remotePort = WIRELESS_REMOTE_PORT;
			searchType = 1;
			searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();
			BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
			task.add(searchThread);
		}
		
		// If the multicast address cannot be resolved, the IPv6 search is only logged and skipped,
		// and the other searches still run.
		if((wire & SEARCH_IPV6) == SEARCH_IPV6) {
			localPort = IPV6_LOCAL_PORT;
			remotePort = IPV6_REMOTE_PORT;
			try {
				IPv6NetworkSearcherCallable searchThread = new IPv6NetworkSearcherCallable(localPort, remotePort, timeout, InetAddress.getByName(IPV6_MULTICAST_ADDRESS), ipv6SearchResponseList);
				task.add(searchThread);
			} catch (UnknownHostException e) {
				LogService.LogW(2, TAG, e.toString());
			}
		}
		
		ExecutorService executorService = Executors.newCachedThreadPool();
		
		try {
			// `invokeAll` waits at most `timeout` ms in total; any task still running then is
			// cancelled.
			List<Future<Void>> result =  executorService.invokeAll(task, timeout, TimeUnit.MILLISECONDS);
			Set<CharSequence> ipSet = new HashSet<CharSequence>();
			for(Future<Void> res : result) {
				// A cancelled or failed task is only logged; replies it stored before stopping are
				// still used below.
				try { res.get(); }
				catch(CancellationException | ExecutionException e) {
					LogService.LogW(2, TAG, e.toString());
				}
			}
			// Copies the shared list under its lock so the loops below read a fixed snapshot, even
			// if a cancelled worker is still adding to the list.
			synchronized(searchResponseList) {
				searchResponseList = new LinkedList<SearchResponse>(searchResponseList);
			}
			// Both arrays are sized for every reply, but only distinct IPs fill slots. With 3
			// replies from 2 distinct IPs the length is 3 and the last slot stays 0. Slot i
			// matches the i-th address added to `ipSet`.
			int[] portSet = new int[searchResponseList.size()+ipv6SearchResponseList.size()];
			int portArrayIdx = 0;

			int[] inactivityTimeSet = new int[searchResponseList.size()+ipv6SearchResponseList.size()];
			int inactivityTimeArrayIdx = 0;
			
			// IPv4 replies are merged first, so an IP reported by both a broadcast and the IPv6
			// search keeps the broadcast reply's port and inactivity time.
			for(SearchResponse response : searchResponseList) {
				if(ipSet.add(response.getIpAddress())){
					portSet[portArrayIdx++] = response.getPort();
					inactivityTimeSet[inactivityTimeArrayIdx++] = response.getInactivityTime();
				}
			}

			// One IPv6 reply can list several addresses; each new address gets that reply's
			// printer port and inactivity time.
			for(IPv6SearchResponse response : ipv6SearchResponseList) {
				for(String addr : response.getIpAddresses()) {
					if(ipSet.add(addr)){
						portSet[portArrayIdx++] = response.getPrinterPort();
						inactivityTimeSet[inactivityTimeArrayIdx++] = response.getInactivityTime();
					}
				}					
			}			
			
			// These three values are handed over together so `BXLNetwork` gets the address set and
			// the two arrays from the same search.
			BXLNetwork.setSearchedAddress(ipSet);
			BXLNetwork.setSearchedPort(portSet);
			BXLNetwork.setSearchedInactivityTime(inactivityTimeSet);

			// The returned view is read-only for callers; `BXLNetwork` was given the underlying
			// set itself.
			return Collections.unmodifiableSet(ipSet);
		} finally {
			executorService.shutdown();
			
			// Repeats `awaitTermination` until the pool reports that it has terminated; an
			// interrupt ends the wait early and is only logged.
			boolean interrupted = false;
			while(!interrupted) {
				try {
					interrupted = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch(InterruptedException e) {
					LogService.LogW(2, TAG, e.getMessage());
					break;
				}
			}
		}	
	}
	
	/**
	 * @param networkPrinterSettingInfo Wired : must be set MAC Address, Wireless : must be set IP
	 */
	public int sendSetNetWorkPrintersCmd(int timeout, byte wire, SearchResponse networkPrinterSettingInfo) throws SocketException, InterruptedException {
		// Stays -1 unless the worker finishes. Otherwise the worker returns 0 for a matching
		// reply, 1004 when `available()` is false, or -1 when no matching reply arrives in time.
		int ret = -1;
		if(timeout<=0) {
			timeout = 5000;
		}
		
		ExecutorService executorService = Executors.newCachedThreadPool();

		// `wire` becomes the worker's type: only `SEARCH_ETHERNET` selects the wired ports and
		// payload, and every other value uses the wireless ones.
		Future<Integer> sendRequestFuture = executorService.submit(new SendSetNetworkPrinterCallable(wire, networkPrinterSettingInfo, timeout, TAG));
		try {
			// `get()` has no timeout here; the wait is bounded by the worker, whose receive
			// timeout counts down from `timeout`.
			if((ret = sendRequestFuture.get().intValue()) == 0) {
				executorService.shutdown();
			}
		} catch(CancellationException | ExecutionException e) {
			LogService.LogE(2, TAG, e.toString());
		} finally {
			executorService.shutdown();
		}
		
		// If the worker's receive times out, a `SocketTimeoutException` reaches `get()` wrapped in
		// an `ExecutionException`, so that case also returns -1.
		return ret;
	}
	

	private static final String WIRELESS_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
	private static final String WIRELESS_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";

	/**
	 * Runs one wireless broadcast search and returns the replies directly; `BroadcastThread` has
	 * already removed duplicate IPs.
	 */
	public List<SearchResponse> searchWirelessPrinter(int timeout) throws SocketException, InterruptedException {
		if(timeout<=0) {
			timeout = 5000;
		} 
		
		List<Callable<Void>> task = new LinkedList<Callable<Void>>();

		List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
		
		String localIp = "0.0.0.0";
		int localPort = WIRELESS_LOCAL_PORT;
		String remoteIp = "255.255.255.255";
		int remotePort = WIRELESS_REMOTE_PORT;
		int searchType = 1;
		byte[] searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();
		BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
		task.add(searchThread);
		ExecutorService executorService = Executors.newCachedThreadPool();
		
		// With a single task, cancellation at the deadline only ends that one worker; its stored
		// replies remain in the list.
		List<Future<Void>> result =  executorService.invokeAll(task, timeout, TimeUnit.MILLISECONDS);
		for(Future<Void> res : result) {
			try { res.get(); }
			catch(CancellationException | ExecutionException e) {
				LogService.LogE(2, TAG, e.toString());
			}
		}

		executorService.shutdown();

		boolean interrupted = false;
		while(!interrupted) {
			try {
				interrupted = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch(InterruptedException e) {
				LogService.LogE(2, TAG, e.getMessage());
				break;
			}
		}
		
		// Returned as is and not wrapped as read-only.
		return searchResponseList;
	}
	
	private static final String WIRED_SEARCH_REQUEST = "FIND";
	private static final String WIRED_SEARCH_RESPONSE = "IMIN";
	/**
	 * Same flow as `searchWirelessPrinter`, but uses the wired request, reply tag and ports
	 * 48780/48781.
	 */
	public List<SearchResponse> searchEthernetPrinter(int timeout) throws SocketException, InterruptedException {
		if(timeout<=0) {
			timeout = 5000;
		} 
		
		List<Callable<Void>> task = new LinkedList<Callable<Void>>();

		List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
		
		String localIp = "0.0.0.0";
		int localPort = 48780;
		String remoteIp = "255.255.255.255";
		int remotePort = 48781;
		int searchType = 2;
		byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();
		BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
		task.add(searchThread);
		ExecutorService executorService = Executors.newCachedThreadPool();
		
		List<Future<Void>> result =  executorService.invokeAll(task, timeout, TimeUnit.MILLISECONDS);
		for(Future<Void> res : result) {
			try { res.get(); }
			catch(CancellationException | ExecutionException e) {
				LogService.LogE(2, TAG, e.toString());
			}
		}

		executorService.shutdown();

		boolean interrupted = false;
		while(!interrupted) {
			try {
				interrupted = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			} catch(InterruptedException e) {
				LogService.LogE(2, TAG, e.getMessage());
				break;
			}
		}
		
		return searchResponseList;
	}

	/**
	 * Runs the same parallel searches as `search`, but returns the printers as a text string
	 * instead of passing them to `BXLNetwork`. The text is JSON objects joined by commas, with no
	 * brackets around them, and is empty if nothing replied.
	 */
	public String searchNetworkPrinter(int timeout, byte wire) throws SocketException, InterruptedException {
		List<Callable<Void>> task = new LinkedList<Callable<Void>>();

		List<SearchResponse> searchResponseList = new LinkedList<SearchResponse>();
		List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

		String localIp = "0.0.0.0";
		int localPort = WIRED_LOCAL_PORT;
		String remoteIp = "255.255.255.255";
		int remotePort = WIRED_REMOTE_PORT;
		int searchType = 2;
		byte[] searchResponse = WIRED_SEARCH_RESPONSE.getBytes();
		
		if(timeout<=0) {
			timeout = 5000;
		} 
		
		if((wire & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
			BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
			task.add(searchThread);
		}

		if((wire & SEARCH_WIFI) == SEARCH_WIFI) {
			localPort = WIRELESS_LOCAL_PORT;
			remotePort = WIRELESS_REMOTE_PORT;
			searchType = 1;
			searchResponse = WIRELESS_SEARCH_RESPONSE.getBytes();
			BroadcastThread searchThread = new BroadcastThread(localIp, localPort, remoteIp, remotePort, timeout, searchType, searchResponse, searchResponseList);
			task.add(searchThread);
		}
		
		if((wire & SEARCH_IPV6) == SEARCH_IPV6) {
			localPort = IPV6_LOCAL_PORT;
			remotePort = IPV6_REMOTE_PORT;
			try {
				IPv6NetworkSearcherCallable searchThread = new IPv6NetworkSearcherCallable(localPort, remotePort, timeout, InetAddress.getByName(IPV6_MULTICAST_ADDRESS), ipv6SearchResponseList);
				task.add(searchThread);
			} catch (UnknownHostException e) {
				LogService.LogW(2, TAG, e.toString());
			}
		}
		
		ExecutorService executorService = Executors.newCachedThreadPool();
		
		try {
			List<Future<Void>> result =  executorService.invokeAll(task, timeout, TimeUnit.MILLISECONDS);
			JSONObject printerInfos = new JSONObject();
			for(Future<Void> res : result) {
				try { res.get(); }
				catch(CancellationException | ExecutionException e) {
					LogService.LogE(2, TAG, e.toString());
				}
			}
			synchronized(searchResponseList) {
				searchResponseList = new LinkedList<SearchResponse>(searchResponseList);
			}
			
			// Collects the serialized objects. Each one has `macAddress`, `address`, `portNumber`
			// (as a decimal string) and `systemName`.
			StringBuilder result2 = new StringBuilder();
			for(int j=0;j<searchResponseList.size();j++) {
				try {
					JSONObject temp = new JSONObject();
					SearchResponse res = searchResponseList.get(j);
					temp.put("macAddress", res.getMacAddress());
					temp.put("address", res.getIpAddress());
					temp.put("portNumber", Short.toString(res.getPort()));
					temp.put("systemName", res.getSystemName());
					String temp2 = temp.toString();
					// Skips an object whose exact text is already in the builder. Two replies that
					// differ only in MAC or name therefore both appear, even with the same
					// address.
					if(result2.indexOf(temp2) == -1){
						if(result2.length() > 0) {
							result2.append(",");
						}
						result2.append(temp2);
					}
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			// Each address of an IPv6 reply becomes its own object, sharing that reply's MAC, port
			// and name.
			for (IPv6SearchResponse res : ipv6SearchResponseList) {
				try {
					List<String> tmpIp = res.getIpAddresses();
					for (String address : tmpIp) {
						JSONObject temp = new JSONObject();
						temp.put("macAddress", res.getMacAddress());
						temp.put("address", address);
						temp.put("portNumber", Short.toString(res.getPrinterPort()));
						temp.put("systemName", res.getSystemName());
						String temp2 = temp.toString();
						if (!(result2.toString().contains(temp2))) {
							if (result2.length() > 0) {
								result2.append(",");
							}
							result2.append(temp2);
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			// Example: two distinct printers give `{...},{...}`; a caller wanting a JSON array
			// must add the brackets.
			return result2.toString();
		} finally {
			executorService.shutdown();
			
			boolean interrupted = false;
			while(!interrupted) {
				try {
					interrupted = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				} catch(InterruptedException e) {
					LogService.LogE(2, TAG, e.getMessage());
					break;
				}
			}
		}
	}

	/**
	 * Runs only the IPv6 multicast search on one worker thread and returns what it collected. The
	 * list can be empty or partial if resolving the address or the search itself failed.
	 */
	public List<IPv6SearchResponse> searchIPv6Printer(int timeout) throws InterruptedException {
		List<IPv6SearchResponse> ipv6SearchResponseList = new LinkedList<IPv6SearchResponse>();

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		try {
			if(timeout<=0) {
				timeout = 5000;
			}
			try {
				IPv6NetworkSearcherCallable searchThread = new IPv6NetworkSearcherCallable(IPV6_LOCAL_PORT, IPV6_REMOTE_PORT, timeout, InetAddress.getByName(IPV6_MULTICAST_ADDRESS), ipv6SearchResponseList);
				Future<Void> result = executorService.submit(searchThread);
				// Waits with no limit of its own; the worker is given `timeout` to bound its
				// search. An interrupt while waiting is thrown to the caller.
				result.get();
			} catch (UnknownHostException | ExecutionException e) {
				LogService.LogE(2, TAG, e.toString());
			}
		} finally {
			executorService.shutdown();
		}

		return ipv6SearchResponseList;
	}
	/**
	 * Broadcasts a network settings request once, then waits for a reply that both parses as a
	 * valid settings response and comes from the target printer.
	 */
	private static class SendSetNetworkPrinterCallable implements Callable<Integer> {
		final SearchResponse newNetworkInfo;
		final int timeout;
		final int searchType;
		final String logTag;
		final int remotePort;
		final int localPort;
		
		public SendSetNetworkPrinterCallable(int searchType, SearchResponse networkInfo, int timeout, String logTag) {
			this.searchType = searchType;
			this.newNetworkInfo = networkInfo;
			this.timeout = timeout;
			this.logTag = logTag;

			// Only `SEARCH_ETHERNET` picks the wired port pair; any other type, including a
			// combined mask, uses the wireless pair.
			if(searchType == NetworkSearcher.SEARCH_ETHERNET) {
				remotePort = WIRED_REMOTE_PORT;
				localPort = WIRED_LOCAL_PORT;
			} else {
				remotePort = WIRELESS_REMOTE_PORT;
				localPort = WIRELESS_LOCAL_PORT;		
			}
		}

		@Override
		public Integer call() throws Exception {
			// The request is not sent at all when the settings object reports it is not available.
			if(!newNetworkInfo.available()) {
				return 1004;
			}
			
			String targetMacAddress = newNetworkInfo.getMacAddress();
			DatagramSocket broadcastSocket = null;
			try {
				// Binding to the fixed local port is needed because replies are expected on that
				// port; if another socket holds it, the exception propagates to `get()`.
				broadcastSocket = new DatagramSocket(localPort);
				broadcastSocket.setBroadcast(true);
				
				if(!broadcastSocket.getReuseAddress())
					broadcastSocket.setReuseAddress(true);
				
				// `array()` returns the whole backing buffer, which `mapToSendDataByteArray`
				// filled exactly to its capacity.
				byte[] sendData = mapToSendDataByteArray(newNetworkInfo).array();
				
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), remotePort);
				broadcastSocket.send(sendPacket);

				long sTime = System.currentTimeMillis();
				long eTime = sTime;
				
				// The request is sent only once; the loop just keeps reading replies and ignores
				// those from other printers until the time budget runs out.
				do {
					// Gives each receive only the time that is left. With timeout 5000 and 1200 ms
					// already used, the next receive waits at most 3800 ms. The loop condition
					// keeps this value above 0, so it never becomes an unlimited wait.
					broadcastSocket.setSoTimeout(timeout - (int)(eTime-sTime));
					byte[] buffer = new byte[1024];
					DatagramPacket recievePacket = new DatagramPacket(buffer, buffer.length);
					// If no packet arrives in the remaining time, `SocketTimeoutException` leaves
					// `call()` instead of returning -1.
					broadcastSocket.receive(recievePacket);
					int packetLength = recievePacket.getLength();
					
					if (packetLength>0) {
						LogService.LogD(2, logTag, "RecvPacket : "+ ((searchType == NetworkSearcher.SEARCH_WIFI)? "WI-FI" : "ETHERNET"));

						byte[] data = new byte[packetLength];

						// Copies only the received bytes out of the 1024-byte buffer so that the
						// parser sees the exact packet length.
						System.arraycopy(recievePacket.getData(), recievePacket.getOffset(), data, 0, packetLength);
						
						SetNetworkPrinterResponse response = new SetNetworkPrinterResponse();
						boolean isRecvValidResponse = response.parser(data, searchType);
						boolean isRecvPacketFromTarget = false;
						// Wired replies are matched by the MAC address inside the reply; Wi-Fi
						// replies are matched by the sender's IP against the target's IP. Any
						// other type never matches.
						if((searchType == NetworkSearcher.SEARCH_ETHERNET && response.getMacAddress().equals(targetMacAddress)) || 
						   (searchType == NetworkSearcher.SEARCH_WIFI && newNetworkInfo.getIpAddress().equals(recievePacket.getAddress().getHostAddress()))) {
								isRecvPacketFromTarget = true;
						}
						if(isRecvValidResponse && isRecvPacketFromTarget) {
							return 0;
						}
					}
					eTime = System.currentTimeMillis();
				} while (((eTime - sTime) < timeout) && !(Thread.interrupted()));

				// Reached when the time budget ran out or the thread was interrupted between
				// receives.
				return -1;
			} finally {
				if (broadcastSocket != null) {
					broadcastSocket.disconnect();
					broadcastSocket.close();
				}					
			}
		}

		/**
		 * Builds the request as the prefix bytes followed by the chosen info buffer. Example: the
		 * 4-byte wired prefix plus an N-byte buffer gives a buffer of capacity 4 + N, filled to
		 * the end.
		 */
		private ByteBuffer mapToSendDataByteArray(SearchResponse networkPrinterSettingInfo) {
			String req = (searchType == SEARCH_ETHERNET) ? WIRED_SET_REQUEST : WIRELESS_SET_REQUEST;
			ByteBuffer data = (searchType == SEARCH_ETHERNET) ? networkPrinterSettingInfo.getEthernetInfoToByteBuffer() : networkPrinterSettingInfo.getWirelessInfoToByteBuffer();

			ByteBuffer sendData = ByteBuffer.allocate(req.length() + data.capacity());
			sendData.put(req.getBytes(), 0, req.length());
			// Copies the info buffer from index 0 up to its capacity, whatever its current
			// position is.
			sendData.put(data.array(), 0, data.capacity());
			return sendData;
		}
	}
	
	/**
	 * Searches by broadcast: it sends the search request again and again and stores each valid,
	 * not-yet-seen reply in the list it was given. In `search` and `searchNetworkPrinter`, the
	 * Ethernet and Wi-Fi workers share one list, so all reads and writes of that list lock on it.
	 */
	public class BroadcastThread implements Callable<Void> {
		private final int listenPort;
		private final String sendAddress;
		private final int timeout;
		private final int searchType;
		List<SearchResponse> searchResponseList;
		private final int sendPort;
		private final String localIp;
	
		byte[] searchResponse;
	
		/**
		 * `searchResponse` is stored but not read by `call()`; the reply format is chosen by
		 * `searchType` when parsing.
		 */
		public BroadcastThread(String localIp, int port, String address, int sendPort, int timeout, int searchType, byte[] searchResponse, List<SearchResponse> searchResponseList){
			this.localIp = localIp;
			listenPort = port;
			sendAddress = address;
			this.sendPort = sendPort;
			this.timeout = timeout;
			this.searchType = searchType;
			this.searchResponse = searchResponse;
			this.searchResponseList = searchResponseList;
		}
	
		/**
		 * Always returns null; failures are printed rather than thrown, so a socket that could not
		 * be bound yields no replies and no `ExecutionException`.
		 */
		public Void call(){
			DatagramSocket broadcastSocket = null;
	
			long sTime = 0;
			long eTime = 0;
			try {
				broadcastSocket = new DatagramSocket(listenPort);
				broadcastSocket.setBroadcast(true);

				if(!broadcastSocket.getReuseAddress())
					broadcastSocket.setReuseAddress(true);
	
				// Each receive waits at most 1 s, so the request is sent again about once a second
				// when nothing replies. Every received packet also triggers the next send.
				broadcastSocket.setSoTimeout(1000);
				// Type 2 (`SEARCH_ETHERNET`) sends the wired request; any other type sends the
				// wireless one.
				String searchRequest = (searchType == SEARCH_ETHERNET)? WIRED_SEARCH_REQUEST : WIRELESS_SEARCH_REQUEST;
				
				byte[] recData = new byte[1024];
				
				DatagramPacket recievePacket;
				
				// The packet length is the string's character count, which equals its byte count
				// for these ASCII requests.
				DatagramPacket sendPacket = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), InetAddress.getByName(sendAddress), sendPort);
	
				sTime = System.currentTimeMillis();
				// Runs until `timeout` ms have passed since the first send. With 5000 ms and no
				// replies, that is about 5 sends. The last receive can add up to 1 s beyond the
				// timeout.
				do {
					broadcastSocket.send(sendPacket);
	
					try {
						recievePacket = new DatagramPacket(recData, recData.length);
						broadcastSocket.receive(recievePacket);
						
						int packetLength = recievePacket.getLength();
	
						if (packetLength>0) {
							LogService.LogD(2, TAG, "RecvPacket : "+ (searchType==(SEARCH_WIFI)? "WI-FI" : "ETHERNET"));
							byte[] data = new byte[packetLength];
	
							// `recData` is reused on every loop, so the reply is copied out before
							// parsing and the next receive cannot overwrite it.
							System.arraycopy(recievePacket.getData(), recievePacket.getOffset(), data, 0, packetLength);
	
							SearchResponse netPrinterinfo = new SearchResponse();
							if(netPrinterinfo.parser(data, searchType)){
								// Checking for the IP and adding the entry happen under one lock,
								// so two workers cannot both add the same address.
								synchronized(searchResponseList) {
								boolean isDup = false;
								for(SearchResponse response : searchResponseList) {
									if(response.getIpAddress().equals(netPrinterinfo.getIpAddress())){
										isDup = true;
										break;
									}
								}
								if(!isDup){
									searchResponseList.add(netPrinterinfo);
									LogService.LogD(2, TAG, "SearchResponse: " + netPrinterinfo.getIpAddress() + ":" + netPrinterinfo.getPort());
								}
								}
							}
						}
					} catch(SocketTimeoutException e) {
					} 
					
					// A receive timeout is ignored so that the loop sends again; only the total
					// elapsed time ends the search.
					eTime = System.currentTimeMillis();
				} while (eTime - sTime < timeout);
			} catch (Exception e) {
				// Any other error, including cancellation while the socket is blocked, ends this
				// worker; replies already stored stay in the list.
				e.printStackTrace();
			} finally {
				if (broadcastSocket != null) {
					broadcastSocket.disconnect();
					broadcastSocket.close();
				}
			}
			
			// Logs the search type and the elapsed ms; both values stay 0 if the socket failed
			// before the first send.
			LogService.LogD(2, TAG, "BroadcastThread END("+searchType+") : " + (eTime - sTime));
			return null;
		}
	}
	
}
