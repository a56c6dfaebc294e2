package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage
import com.zoontek.rnbootsplash.RNBootSplashPackage

/**
 * The autolinked library packages, as React Native's Gradle plugin generates this class: the core
 * package, then each npm library that ships a ReactPackage and is built here (react-native-screens
 * is built only for the fragment factory that MainActivity uses, so it adds no package).
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(null), RNBootSplashPackage())
}
