/*
 * Holds a fixed 620-byte binary WLAN settings record as a series of fixed-size byte buffers, one
 * per field. The constructor slices an incoming 620-byte array into those buffers in the order
 * given by the sequence array. Getters decode the bytes into strings, enums, IPv4 text and
 * numbers, and setters encode values back into the same buffers. toByteBuffer then joins the
 * buffers in that same order to rebuild the record. Certificate data is kept apart, in a map and a
 * single array, and is not part of the 620-byte record.
 */
package com.bixolon.commonlib.setting.wlan;

import com.bixolon.commonlib.setting.wlan.enums.certificate.pemfiletype.PemFileType;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.authmode.AuthMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.cryptomode.CryptoMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.eapMode.EapMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.ipconfigmode.IpConfigMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.networkmode.NetworkMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.p2pmode.P2pConnectionMode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.rfmode.RfNode;
import com.bixolon.commonlib.setting.wlan.enums.wlaninfo.usesuppoorted.UseSupported;
import com.bixolon.commonlib.setting.wlan.utils.ByteBufferUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The field buffers are final and reused, so getters and setters work in place and one instance
 * can be parsed, edited and serialized again.
 */
public class WlanInfo {
  /**
   * Each buffer's capacity is that field's width in bytes within the record. The capacities of all
   * buffers in the sequence add up to exactly 620, which the constructor and toByteBuffer both
   * rely on.
   */
  private final ByteBuffer systemName = ByteBuffer.allocate(64);
  /**
   * Buffers built by NOT_USED have no getter or setter but still take up their bytes in the
   * record. The constructor overwrites their zeros with the matching input bytes, so those bytes
   * come back unchanged from toByteBuffer.
   */
  private final ByteBuffer region = NOT_USED(1);
  private final ByteBuffer networkMode = ByteBuffer.allocate(1);
  private final ByteBuffer ipConfigMode = ByteBuffer.allocate(1);
  private final ByteBuffer ipAddress = ByteBuffer.allocate(4);
  private final ByteBuffer subnetMask = ByteBuffer.allocate(4);
  private final ByteBuffer gateway = ByteBuffer.allocate(4);
  private final ByteBuffer ssid = ByteBuffer.allocate(32);
  private final ByteBuffer authMode = ByteBuffer.allocate(1);
  private final ByteBuffer cryptoMode = ByteBuffer.allocate(1);
  private final ByteBuffer wepKey0 = ByteBuffer.allocate(26);
  /**
   * Only wepKey0 has accessors; wepKey1 to wepKey3 still take 26 bytes each in the layout.
   */
  private final ByteBuffer wepKey1 = NOT_USED(26);
  private final ByteBuffer wepKey2 = NOT_USED(26);
  private final ByteBuffer wepKey3 = NOT_USED(26);
  private final ByteBuffer preSharedKey = ByteBuffer.allocate(64);
  private final ByteBuffer adHocChannel = ByteBuffer.allocate(1);
  private final ByteBuffer eapMode = ByteBuffer.allocate(1);
  private final ByteBuffer eapId = ByteBuffer.allocate(32);
  private final ByteBuffer eapPassword = ByteBuffer.allocate(32);
  private final ByteBuffer p2pConnectionMode = ByteBuffer.allocate(1);
  private final ByteBuffer p2pPinCode = ByteBuffer.allocate(9);
  private final ByteBuffer p2pChannel = ByteBuffer.allocate(3);
  private final ByteBuffer userName = ByteBuffer.allocate(32);
  private final ByteBuffer userPassword = ByteBuffer.allocate(32);
  private final ByteBuffer portNumber = ByteBuffer.allocate(2);
  private final ByteBuffer dummy = NOT_USED(1);
  private final ByteBuffer dummy2 = NOT_USED(1);
  private final ByteBuffer sysContact = NOT_USED(64);
  private final ByteBuffer sysLocation = NOT_USED(64);
  private final ByteBuffer ipDefaultTTL = NOT_USED(1);
  private final ByteBuffer isWebSSL = ByteBuffer.allocate(1);
  private final ByteBuffer isTelnet = ByteBuffer.allocate(1);
  private final ByteBuffer isFTP = ByteBuffer.allocate(1);
  private final ByteBuffer isSNMP = ByteBuffer.allocate(1);
  private final ByteBuffer isSNMPTrap = NOT_USED(1);
  private final ByteBuffer snmpSetCommunity = ByteBuffer.allocate(16);
  private final ByteBuffer snmpGetCommunity = ByteBuffer.allocate(16);
  private final ByteBuffer snmpTrapCommunity = ByteBuffer.allocate(16);
  private final ByteBuffer trapIP = ByteBuffer.allocate(4);
  private final ByteBuffer inactivityTime = ByteBuffer.allocate(2);
  private final ByteBuffer rfNode = ByteBuffer.allocate(1);
  private final ByteBuffer dummy3 = NOT_USED(1);
  private final ByteBuffer dummy4 = NOT_USED(2);

  /**
   * This order, not the declaration order above, defines the byte layout; for example, dummy2 sits
   * after ipDefaultTTL. systemName covers offsets 0 to 63, region is at 64 and networkMode at 65.
   * Adding, removing or reordering an entry shifts every later offset and changes the 620 total.
   */
  private final ByteBuffer[] dataSequence = new ByteBuffer[] {
      systemName,
      region,
      networkMode,
      ipConfigMode,
      ipAddress,
      subnetMask,
      gateway,
      ssid,
      authMode,
      cryptoMode,
      wepKey0, wepKey1, wepKey2, wepKey3,
      preSharedKey,
      adHocChannel,
      eapMode,
      eapId,
      eapPassword,
      p2pConnectionMode,
      p2pPinCode,
      p2pChannel,
      userName,
      userPassword,
      portNumber,
      dummy,
      sysContact,
      sysLocation,
      ipDefaultTTL,
      dummy2,
      isWebSSL,
      isTelnet,
      isFTP,
      isSNMP,
      isSNMPTrap,
      snmpSetCommunity,
      snmpGetCommunity,
      snmpTrapCommunity,
      trapIP,
      inactivityTime,
      rfNode,
      dummy3,
      dummy4
  };

  /**
   * Returns a zero-filled buffer wrapping a new array of the given size; it is static so the field
   * initializers can call it.
   */
  private static ByteBuffer NOT_USED(int capacity) {
    byte[] byteArray = new byte[capacity];
    Arrays.fill(byteArray, (byte) 0x00);
    return ByteBuffer.wrap(byteArray);
  }

  /**
   * Keyed by certificate type; values are stored as passed in and handed out only as copies.
   */
  private final HashMap<PemFileType, byte[]> certificateFiles = new HashMap<>();
  /**
   * Stays null until setCertificateBinFile is called, and the getter returns null in that case.
   */
  private byte[] totalCertificateBinFile = null;

  // 동기화를 맞추기 위해서 불필요한 필드에도 0x00 채워넣음
  public WlanInfo(byte[] byteArray) {
    // The length must match the record size exactly, so every field slice below stays inside the
    // array. A wrong-sized array is rejected here rather than failing part way with a half-filled
    // object.
    if (byteArray.length != 620) {
      throw new IllegalArgumentException("byteArray length is not matched. input byteArray length is " + byteArray.length);
    }

    // Running offset: each call copies one field and returns the offset of the next, so after
    // systemName (64) and region (1) it is 65.
    int savedPosition = 0;
    for (ByteBuffer byteBuffer : this.dataSequence) {
      savedPosition = putByteThenGetNextPosition(byteBuffer, savedPosition, byteArray);
    }
  }

  /**
   * Copies capacity bytes starting at position into the buffer, overwriting all of its content. It
   * leaves the buffer rewound to 0, so later relative puts and reads start at the field's first
   * byte.
   */
  private int putByteThenGetNextPosition(ByteBuffer byteBuffer, int position, byte[] byteArray) {
    int capacity = byteBuffer.capacity();
    ((Buffer) byteBuffer).rewind();
    // One-byte fields use a single put; wider fields use the bulk put, which copies exactly
    // capacity bytes from the array.
    if (capacity == 1) {
      byte byteValue = byteArray[position];
      byteBuffer.put(byteValue);
    } else {
      byteBuffer.put(byteArray, position, byteBuffer.capacity());
    }
    ((Buffer) byteBuffer).rewind();
    position += capacity;
    return position;
  }

  public String getSystemName() {
    // Decodes with the platform default charset and strips every NUL character, so the zero
    // padding disappears: "AP1" followed by 61 zero bytes gives "AP1". NULs inside the text are
    // removed too.
    return new String(this.systemName.array()).replace("\00", "");
  }

  public NetworkMode getNetworkMode() {
    return NetworkMode.getFromByte(this.networkMode.get(0));
  }

  public IpConfigMode getIpConfigMode() {
    return IpConfigMode.getFromByte(this.ipConfigMode.get(0));
  }

  public String getIpAddress() {
    try {
      InetAddress byAddress = InetAddress.getByAddress(this.ipAddress.array());
      return byAddress.getHostAddress();
    } catch (UnknownHostException e) {
      // getByAddress throws only for an illegal address length; here that checked exception is
      // wrapped as an unchecked one.
      throw new RuntimeException(e);
    }
  }

  public String getSubnetMask() {
    try {
      InetAddress byAddress = InetAddress.getByAddress(this.subnetMask.array());
      return byAddress.getHostAddress();
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  public String getGateway() {
    try {
      InetAddress byAddress = InetAddress.getByAddress(this.gateway.array());
      return byAddress.getHostAddress();
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  public String getSSID() {
    return new String(this.ssid.array()).replace("\00", "");
  }

  public AuthMode getAuthMode() {
    return AuthMode.getFromByte(this.authMode.get(0));
  }

  public CryptoMode getCryptoMode() {
    return CryptoMode.getFromByte(this.cryptoMode.get(0));
  }

  /**
   * Reads only the first key slot.
   */
  public String getWepKey() {
    return new String(this.wepKey0.array()).replace("\00", "");
  }

  public Short getAdhocChannel() {
    // Masks the byte so it is treated as unsigned, so a stored 0xFF returns 255 rather than -1.
    return (short) (this.adHocChannel.get(0) & 0xFF);
  }

  public EapMode getEapMode() {
    return EapMode.getFromByte(this.eapMode.get(0));
  }

  public String getEapId() {
    return new String(this.eapId.array()).replace("\00", "");
  }

  public String getEapPassword() {
    return new String(this.eapPassword.array()).replace("\00", "");
  }

  public P2pConnectionMode getP2pConnectionMode() {
    return P2pConnectionMode.getFromByte(this.p2pConnectionMode.get(0));
  }

  public String getP2pPinCode() {
    return new String(this.p2pPinCode.array()).replace("\00", "");
  }

  public String getP2pChannel() {
    return new String(this.p2pChannel.array()).replace("\00", "");
  }

  public String getUserName() {
    return new String(this.userName.array()).replace("\00", "");
  }

  /**
   * Rewinds first because getShort is relative, and toByteBuffer leaves the position at the end,
   * where getShort would throw.
   */
  public Short getPortNumber() {
    ((Buffer) this.portNumber).rewind();
    // ByteBuffer defaults to big-endian, so bytes 0x1F 0x90 give 8080. Values above 32767 come
    // back negative; for example, 0xFF 0xFF gives -1.
    return this.portNumber.getShort();
  }

  public UseSupported getIsWebSSL() {
    return UseSupported.getFromByte(this.isWebSSL.get(0));
  }

  public UseSupported getIsTelnet() {
    return UseSupported.getFromByte(this.isTelnet.get(0));
  }

  public UseSupported getIsFTP() {
    return UseSupported.getFromByte(this.isFTP.get(0));
  }

  public UseSupported getIsSNMP() {
    return UseSupported.getFromByte(this.isSNMP.get(0));
  }

  public String getTrapIp() {
    try {
      InetAddress byAddress = InetAddress.getByAddress(this.trapIP.array());
      return byAddress.getHostAddress();
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the same big-endian signed decoding as the port number, and rewinds for the same reason.
   */
  public short getInactivityTime() {
    ((Buffer) this.inactivityTime).rewind();
    return this.inactivityTime.getShort();
  }

  public RfNode getRfNode() {
    return RfNode.getFromByte(this.rfNode.get(0));
  }

  /**
   * Returns null for a type never set; otherwise returns a copy, so callers cannot change the
   * stored bytes.
   */
  public byte[] getCertificateFile(PemFileType pemFileType) {
    byte[] binFile = this.certificateFiles.get(pemFileType);
    if (binFile == null) {
      return null;
    } else {
      return binFile.clone();
    }
  }

  public byte[] getTotalCertificateBinFile() {
    return totalCertificateBinFile == null ? null : this.totalCertificateBinFile.clone();
  }

  // region setters

  public void setSystemName(String systemName) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.systemName, systemName);
  }

  /**
   * Single-byte setters rewind before the relative put, because a second put on a buffer whose
   * position is already 1 would overflow. Getters read with get(0), so the position left at 1 does
   * not affect them.
   */
  public void setNetworkMode(NetworkMode networkMode) {
    ((Buffer) this.networkMode).rewind();
    this.networkMode.put(networkMode.getByteValue());
  }

  public void setIpConfigMode(IpConfigMode ipConfigMode) {
    ((Buffer) this.ipConfigMode).rewind();
    this.ipConfigMode.put(ipConfigMode.getByteValue());
  }

  public void setIpAddress(String ipAddress) throws UnknownHostException {
    // getByName parses a literal address directly but may do a name lookup for a host name. An
    // unresolvable name raises UnknownHostException before the stored field is changed.
    InetAddress inetAddress = InetAddress.getByName(ipAddress);
    ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.ipAddress, inetAddress);
  }

  public void setSubnetMask(String subnetMask) throws UnknownHostException {
    InetAddress inetSubnetMask = InetAddress.getByName(subnetMask);
    ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.subnetMask, inetSubnetMask);
  }

  public void setGateway(String gateway) throws UnknownHostException {
    InetAddress inetGateway = InetAddress.getByName(gateway);
    ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.gateway, inetGateway);
  }

  public void setSSID(String ssid) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.ssid, ssid);
  }

  public void setAuthMode(AuthMode authMode) {
    ((Buffer) this.authMode).rewind();
    this.authMode.put(authMode.getByteValue());
  }

  public void setCryptoMode(CryptoMode cryptoMode) {
    ((Buffer) this.cryptoMode).rewind();
    this.cryptoMode.put(cryptoMode.getByteValue());
  }

  public void setWepKey(String wepKey) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.wepKey0, wepKey);
  }

  public void setPreSharedKey(String preSharedKey) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.preSharedKey, preSharedKey);
  }

  public void setAdhocChannel(short adhocChannel) {
    ((Buffer) this.adHocChannel).rewind();
    // Keeps only the low 8 bits: 300 is stored as 44, and getAdhocChannel then reads back 44.
    this.adHocChannel.put((byte) adhocChannel);
  }

  public void setEapMode(EapMode eapMode) {
    ((Buffer) this.eapMode).rewind();
    this.eapMode.put(eapMode.getByteValue());
  }

  public void setEapId(String eapId) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.eapId, eapId);
  }

  public void setEapPassword(String eapPassword) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.eapPassword, eapPassword);
  }

  public void setP2pConnectionMode(P2pConnectionMode p2pConnectionMode) {
    ((Buffer) this.p2pConnectionMode).rewind();
    this.p2pConnectionMode.put(p2pConnectionMode.getByteValue());
  }

  public void setP2pPinCode(String p2pPinCode) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.p2pPinCode, p2pPinCode);
  }

  public void setP2pChannel(String p2pchannel) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.p2pChannel, p2pchannel);
  }

  public void setUserName(String userName) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.userName, userName);
  }

  public void setUserPassword(String userPassword) {
    ByteBufferUtils.clearThenSetStringToByteBuffer(this.userPassword, userPassword);
  }

  public void setPortNumber(short portNumber) {
    ByteBufferUtils.clearThenSetShortToByteBuffer(this.portNumber, portNumber);
  }

  public void setIsWebSSL(UseSupported useSupported) {
    ((Buffer) this.isWebSSL).rewind();
    this.isWebSSL.put(useSupported.getByteValue());
  }

  public void setIsTelnet(UseSupported useSupported) {
    ((Buffer) this.isTelnet).rewind();
    this.isTelnet.put(useSupported.getByteValue());
  }

  public void setIsFTP(UseSupported useSupported) {
    ((Buffer) this.isFTP).rewind();
    this.isFTP.put(useSupported.getByteValue());
  }

  public void setIsSNMP(UseSupported useSupported) {
    ((Buffer) this.isSNMP).rewind();
    this.isSNMP.put(useSupported.getByteValue());
  }

  public void setTrapIp(String trapIpString) throws UnknownHostException {
    InetAddress trapIp = InetAddress.getByName(trapIpString);
    ByteBufferUtils.clearThenSetIpAddressToByteBuffer(this.trapIP, trapIp);
  }

  public void setInactivityTime(short inactivityTime) {
    ByteBufferUtils.clearThenSetShortToByteBuffer(this.inactivityTime, inactivityTime);
  }

  public void setRfNode(RfNode rfNode) {
    ((Buffer) this.rfNode).rewind();
    this.rfNode.put(rfNode.getByteValue());
  }

  public void setCertificateFile(byte[] binFile, PemFileType pemFileType) {
    // Stores the caller's array without copying and replaces any earlier entry for the same type;
    // HashMap accepts a null key or value.
    this.certificateFiles.put(pemFileType, binFile);
  }

  public void setCertificateBinFile(byte[] totalCertificateBinFile) {
    // Also kept by reference; passing null makes the getter return null again.
    this.totalCertificateBinFile = totalCertificateBinFile;
  }
  // endregion

  public ByteBuffer toByteBuffer() {
    // The size is fixed at 620 bytes to match the sum of all field widths; a larger total would
    // cause a BufferOverflowException on put.
    ByteBuffer resultBuffer = ByteBuffer.allocate(620);
    for (ByteBuffer byteBuffer : this.dataSequence) {
      ((Buffer) byteBuffer).rewind();
      // Each field is rewound first so its whole content is copied; the bulk put then leaves that
      // field's position at its end.
      resultBuffer.put(byteBuffer);
    }
    // The position is left at 620, not flipped, so callers must rewind or flip the buffer, or use
    // array(), before reading the record.
    return resultBuffer;
  }
}
