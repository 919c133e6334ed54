// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity;

public abstract class BluetoothService extends ConnectivityManager {
}
