/*
 * Runs a time-limited BLE scan and reports what it finds to a BluetoothScanCallback. scanLeDevice
 * toggles the scan: a call while idle starts a scan and schedules a stop 10 seconds later, and a
 * call while scanning stops it at once and cancels that timer. Each scan result is wrapped as a
 * BluetoothDevice and added to one insertion-ordered set that is kept across scans. After every
 * result, the full set goes to the callback.
 */
package io.enode.link.scanning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters
import io.enode.link.util.SentryLog
import io.sentry.Sentry

internal class BluetoothScanner(
    private val context: Context,
    private val scanCallback: BluetoothScanCallback
) {
    /**
     * Looked up on first use and then kept, because the property is lazy; it is null when the
     * service or adapter is missing or Bluetooth is off.
     */
    @get:SuppressLint("NewApi")
    private val bluetoothLeScanner: BluetoothLeScanner? by lazy { getBluetoothScanner() }

    private fun getBluetoothScanner(): BluetoothLeScanner? =
        ContextCompat.getSystemService(
            context, BluetoothManager::class.java
        )
            ?.adapter?.bluetoothLeScanner

    private var scanning = false
    /**
     * The no-argument Handler binds to the Looper of the creating thread, so the timed stop runs
     * on that thread.
     */
    private val handler = Handler()

    // Stops scanning after 10 seconds.
    private val scanPeriodInMs: Long = 10000

    /**
     * Only add touches this set, so devices from earlier scans stay in it and are reported again.
     */
    private val foundDevices: LinkedHashSet<BluetoothDevice?> = LinkedHashSet()

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            processScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            results?.forEach { result ->
                processScanResult(result)
            }
        }

        // The logging of advertised service UUIDs is wrapped, so a logging failure cannot stop the
        // device from being kept.
        private fun processScanResult(result: ScanResult) {
            try {
                SentryLog.i("Result: ${result.scanRecord?.serviceUuids?.joinToString { it.toString() }}")
            } catch (exception: Exception) {
                Sentry.captureException(exception)
                SentryLog.e("Error when logging filters")
            }

            SentryLog.i("Keeping results")

            foundDevices.add(BluetoothDevice(result))
            // The whole set is sent after each result, so a repeat advertisement also triggers a
            // report.
            scanCallback.newScanResults(foundDevices)
        }

        // This only logs; scanning stays true until the timer or a second scanLeDevice call resets
        // it.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            SentryLog.e("BluetoothScanner Failed $errorCode")
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return ContextCompat.getSystemService(
            context, BluetoothManager::class.java
        )?.adapter?.isEnabled ?: false
    }

    @Suppress("unused")
    fun scanLeDevice(filters: List<BluetoothScanFilters>? = null): Boolean {
        // Returns false without changing the scan state when Bluetooth is off; otherwise it
        // returns true, whether it started or stopped a scan.
        if (!isBluetoothEnabled()) {
            return false
        }

        if (!scanning) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed({
                scanning = false
                @Suppress("NewApi")
                bluetoothLeScanner?.stopScan(leScanCallback)
                scanCallback.scanningEnded()
            }, scanPeriodInMs)
            scanning = true
            @Suppress("NewApi")
            startScanning(filters)
            scanCallback.scanningStarted()
        } else {
            scanning = false
            // Clearing every pending post on this handler stops the scheduled stop from firing a
            // second scanningEnded later.
            handler.removeCallbacksAndMessages(null)
            @Suppress("NewApi")
            bluetoothLeScanner?.stopScan(leScanCallback)
            scanCallback.scanningEnded()
        }
        return true
    }

    /**
     * Each service UUID gets its own filter, and a device matching any of them is found. With no
     * UUIDs, the single empty filter matches every device.
     */
    private fun startScanning(filters: List<BluetoothScanFilters>? = null) {
        val scanFilters = mutableListOf<ScanFilter>()
        filters?.forEach {
            it.services?.forEach { s ->
                scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(s)).build())
            }
        }
        // The empty filter is added only when no service UUIDs were given.
        if (scanFilters.isEmpty()) scanFilters.add(ScanFilter.Builder().build())

        // Low-latency mode scans at the highest duty cycle, which suits the short 10-second
        // window.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        @Suppress("NewApi")
        bluetoothLeScanner?.startScan(scanFilters, settings, leScanCallback)
    }
}
