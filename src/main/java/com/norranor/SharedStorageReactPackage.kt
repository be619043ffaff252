/*
 * Hands React Native one native module, a SharedStorageReactBridge built on the given context, and
 * no view managers, so the package adds callable JS methods but no native views.
 */
package com.norranor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers SharedStorageReactBridge with React Native, so JS can call SharedStorage.set.
 */
class SharedStorageReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SharedStorageReactBridge(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
