package com.bixolon.commonlib.searcher;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.log.LogService;

import java.util.Locale;

public class XNetworkPrinter {
    private final String TAG = "XNetworkPrinter";

    private String responseCmd;
    private String ipAddress;
    private String subnetMask;
    private String gateway;
    private String macAddress;
    private String systemName;
    private int printerPort;
    private boolean isDhcp;
    private int inactivityTime;
    private boolean isHttpsEnabled;

    private int type;    // 0 : Wi-Fi, 1 : Ethernet
    private boolean isValid;

    public XNetworkPrinter() {
    }

    public int getType() {
        return type;
    }

    public String getResponseCmd() {
        return responseCmd;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public int getPrinterPort() {
        return printerPort;
    }

    public boolean isDhcp() {
        return isDhcp;
    }

    public int getInactivityTime() {
        return inactivityTime;
    }

    public boolean isHttpsEnabled() {
        return isHttpsEnabled;
    }

    public String getSystemName() {
        return systemName;
    }

    public boolean parser(byte[] buffer, int searchType) {
        isValid = false;
        if (searchType == 2) {
            isValid = parserWiFi(buffer);
        } else if (searchType == 3) {
            isValid = parserEthernet(buffer);
        }
        return isValid;
    }

    private boolean parserWiFi(byte[] buffer) {
        if (buffer == null || buffer.length < 111)
            return false;

        boolean isValid = true;
        try {
            int pos = 0;
            int srcLen = buffer.length;

            // 응답 구분 커맨득 파싱
            responseCmd = new String(BXLHelper.Copy(buffer, srcLen, pos, 18));
            if (!responseCmd.equals("__[I_F]__[REG_RSP]")) {
                isValid = false;

                LogService.LogE(2, TAG, "Invalid response command : " + responseCmd);
                return isValid;
            }

            byte[] tmp;
            // MAC Address 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 18, 6);
            macAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4], tmp[5]);

            // IP Address 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 6, 4);
            ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Subnet Mask 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 4);
            subnetMask = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Gateway 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 4);
            gateway = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Printer Port 넘버 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 2);
            printerPort = (BXLHelper.byteToUint(tmp[0]) << 8) | BXLHelper.byteToUint(tmp[1]);

            // Reserved
            pos += 2;
            pos++;
            pos += 2;

            // DHCP Flag 파싱
            isDhcp = (buffer[pos] == 0x01);

            // Inactivity Timeout 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, ++pos, 2);
            inactivityTime = (BXLHelper.byteToUint(tmp[0]) << 8) | BXLHelper.byteToUint(tmp[1]);

            isHttpsEnabled = (buffer[pos += 2] == 0x01);

            // System Name 파싱
            pos += 1;
            pos += 2;

            tmp = BXLHelper.Copy(buffer, srcLen, pos, 64);
            systemName = new String(tmp);
            systemName = systemName.replaceAll("\u0000", "");    // NULL 문자열 제거

            type = 0;
            isValid = true;
        } catch (Exception e) {
            isValid = false;

            LogService.LogE(2, TAG, "XNetworkPrinter.parserWiFi : " + e.toString());
        }

        return isValid;
    }

    private boolean parserEthernet(byte[] buffer) {
        if (buffer == null || buffer.length < 30)
            return false;

        boolean isValid = true;
        try {
            int pos = 0;
            int srcLen = buffer.length;

            // 응답 구분 커맨득 파싱
            responseCmd = new String(BXLHelper.Copy(buffer, srcLen, pos, 4));
            if (!responseCmd.equals("IMIN")) {
                isValid = false;

                LogService.LogE(2, TAG, "Invalid response command : " + responseCmd);
                return isValid;
            }

            byte[] tmp;
            // MAC Address 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 6);
            macAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4], tmp[5]);

            // IP Address 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 6, 4);
            ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Subnet Mask 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 4);
            subnetMask = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Gateway 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 4);
            gateway = String.format(Locale.getDefault(), "%d.%d.%d.%d", BXLHelper.byteToUint(tmp[0]), BXLHelper.byteToUint(tmp[1]), BXLHelper.byteToUint(tmp[2]), BXLHelper.byteToUint(tmp[3]));

            // Printer Port 넘버 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, pos += 4, 2);
            printerPort = (BXLHelper.byteToUint(tmp[0]) << 8) | BXLHelper.byteToUint(tmp[1]);

            // Reserved
            pos += 2;
            pos++;
            pos += 2;

            // DHCP Flag 파싱
            isDhcp = (buffer[pos] == 0x01);

            // Inactivity Timeout 파싱
            tmp = BXLHelper.Copy(buffer, srcLen, ++pos, 2);
            inactivityTime = (BXLHelper.byteToUint(tmp[0]) << 8) | BXLHelper.byteToUint(tmp[1]);

            pos += 2;
            if (pos < buffer.length) {
                isHttpsEnabled = (buffer[pos] == 0x01);
            }

            type = 1;
            isValid = true;
        } catch (Exception e) {
            isValid = false;

            LogService.LogE(2, TAG, "XNetworkPrinter.parserEthernet : " + e.toString());
        }

        return isValid;
    }

    @Override
    public String toString() {
        String ret = "";

        if (!isValid) {
            ret = "Invalid network printer";
        } else {
            ret += "Printer I/F : " + (type == 0 ? "Wi-Fi" : "Ethernet") + "\n";
            ret += "Printer MAC Address : " + macAddress + "\n";
            ret += "---" + "> IP : " + ipAddress + " / Port : " + printerPort;
        }

        return ret;
    }
}
