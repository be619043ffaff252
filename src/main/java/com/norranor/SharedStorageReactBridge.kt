/*
 * Exposes a React Native module to JavaScript. Its set method stores the chosen electricity area
 * and then asks IntentUtils to send the area-change signal.
 */
package com.norranor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.norranor.utils.IntentUtils
import com.norranor.utils.SharedPreferencesStorage

class SharedStorageReactBridge(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    @ReactMethod
    fun set(valueString: String) {
        SharedPreferencesStorage.saveElectricityArea(context, valueString)
        // Saving comes first, so anything triggered by the signal can read the new area.
        IntentUtils.sendElectricityAreaChangeAction(context)
    }

    /**
     * JavaScript reaches the module under this name.
     */
    override fun getName(): String {
        return "SharedStorage"
    }
}
