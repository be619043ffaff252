/*
 * Builds React Native's host for MainActivity with developer support off and two packages, the
 * stock MainReactPackage and SharedStorageReactPackage, which is what lets JS reach SharedStorage.
 * It also hands WorkManager a default Configuration through Configuration.Provider.
 */
package com.norranor

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * React Native's host for MainActivity, and WorkManager's configuration for the widget's work.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        // The widget-side code is reachable from JS only through SharedStorageReactPackage, so
        // dropping it here removes SharedStorage.set from the app.
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), SharedStorageReactPackage())
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
