package com.syvinix.maiababywork

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.syvinix.maiababywork.umeng.UmengModule
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import com.umeng.analytics.MobclickAgent
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // 须在 super.onCreate 之前设置 Fragment 工厂与启动屏
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    RNBootSplash.init(this, R.style.BootTheme)
    super.onCreate(savedInstanceState)
  }

  /**
   * 友盟页面统计：随 Activity 生命周期上报前后台切换。
   */
  override fun onResume() {
    super.onResume()
    MobclickAgent.onResume(this)
    UmengModule.onHostResume()
  }

  override fun onPause() {
    UmengModule.onHostPause()
    super.onPause()
    MobclickAgent.onPause(this)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component. e.g. "MaiaBabyWork"
   */
  override fun getMainComponentName(): String = "MaiaBabyWork"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
