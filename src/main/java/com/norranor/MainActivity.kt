package com.norranor

import com.facebook.react.ReactActivity

/**
 * The app's React Native screen, opened from the widget.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "MittNorranor"
}
