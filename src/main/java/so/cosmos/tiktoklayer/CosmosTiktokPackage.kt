/*
 * Registers the TikTok player with React Native. It adds no native modules and only one view
 * manager, so JS reaches the player only through that component.
 */
package so.cosmos.tiktoklayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CosmosTiktokPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
    CosmosTiktokPlayerViewManager(),
  )
}
