package io.enode.link.scanning

import android.os.Binder

/**
 * Local binder service. Allow access to internal BluetoothService.
 *
 * @property service service to expose to external bound object
 */
class LocalBinder(val service: BluetoothLeService) : Binder()
