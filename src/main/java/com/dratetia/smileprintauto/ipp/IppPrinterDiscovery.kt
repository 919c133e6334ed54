/*
 * Advertises each given virtual printer on the local network as a DNS-SD `_ipp._tcp` service
 * through Android's NsdManager. registerAll builds one service record per printer, with TXT
 * attributes for its path, formats and capabilities, and registers it with a fresh listener that
 * only logs the outcome. Every listener is kept so unregister can later withdraw each registration
 * and empty the list. Calling registerAll again before unregister adds more registrations rather
 * than replacing the earlier ones.
 */
package com.dratetia.smileprintauto.ipp

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * mDNS/DNS-SD 서비스 등록.
 * `_ipp._tcp` 서비스를 등록.
 */
class IppPrinterDiscovery(private val context: Context) {

    companion object {
        private const val TAG = "IppPrinterDiscovery"
        private const val SERVICE_TYPE = "_ipp._tcp"
    }

    data class PrinterInfo(
        val name: String,
        val path: String,
        val uuid: String
    )

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * NsdManager identifies a registration by its listener, so this list is the only handle
     * unregister has on earlier registrations.
     */
    private val registrationListeners = mutableListOf<NsdManager.RegistrationListener>()

    /**
     * 제공된 프린터 목록 전체를 mDNS 서비스로 등록.
     *
     * @param printers 등록할 프린터 목록
     * @param port IPP 서버 포트
     */
    fun registerAll(printers: List<PrinterInfo>, port: Int = IppConstants.SERVER_PORT) {
        printers.forEach { registerOne(it, port) }
        Log.d(TAG, "mDNS 등록 요청: ${printers.size}개 프린터")
    }

    /**
     * 단일 mDNS 서비스 등록.
     */
    private fun registerOne(printer: PrinterInfo, port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = printer.name
            serviceType = SERVICE_TYPE
            setPort(port)
            setAttribute("txtvers", "1")
            setAttribute("pdl", "application/pdf,image/jpeg,image/png")
            // The resource path is sent without its leading slash, so "/ipp/print" becomes
            // "ipp/print".
            setAttribute("rp", printer.path.removePrefix("/"))
            setAttribute("ty", "SmilePrint Virtual Printer")
            setAttribute("note", printer.name)
            setAttribute("product", "(SmilePrint Virtual Printer)")
            setAttribute("priority", "50")
            setAttribute("qtotal", "1")
            // The printer name is used as the mDNS host name here, for example
            // "Office.local.:631".
            setAttribute("adminurl", "http://${printer.name}.local.:${port}/")
            // Only the bare UUID is advertised, so "urn:uuid:abc" becomes "abc".
            setAttribute("UUID", printer.uuid.removePrefix("urn:uuid:"))
            setAttribute("URF", "W8,SRGB24,CP1,RS600")
            setAttribute("Color", "T")
            setAttribute("Copies", "T")
            setAttribute("Duplex", "F")
            setAttribute("Scan", "F")
            setAttribute("Fax", "F")
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.d(TAG, "mDNS 등록 완료: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "mDNS 등록 실패: ${printer.name}, errorCode=$errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.d(TAG, "mDNS 해제 완료: ${info.serviceName}")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "mDNS 해제 실패: ${printer.name}, errorCode=$errorCode")
            }
        }
        // The listener is stored before registration is requested, so a failed registration also
        // stays in the list until unregister runs.
        registrationListeners.add(listener)
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * 등록된 mDNS 서비스 모두 해제.
     */
    fun unregister() {
        registrationListeners.forEach { listener ->
            try {
                nsdManager.unregisterService(listener)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "mDNS 서비스가 이미 해제됨")
            }
        }
        registrationListeners.clear()
    }
}
