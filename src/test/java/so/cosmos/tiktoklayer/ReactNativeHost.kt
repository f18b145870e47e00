/*
 * Builds everything in its constructor: the mocked context, the manager, one view, the shadow of
 * its WebView and the captured bridge object, and then it mounts the view in an Activity. Every
 * action ends by draining the main looper, so work the view posts has finished before a test
 * asserts. Events are kept raw in the events list, and only delivered() turns them into the
 * surface id, tag, name and state that JS receives.
 */
package so.cosmos.tiktoklayer

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.withSettings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Stands in for the React Native app that hosts this library, doing React Native's part and no
 * more: a bridgeless ReactApplicationContext that hands out an EventDispatcher keeping every event,
 * the view manager from CosmosTiktokPackage, one view made by ViewManager.createView and shown in
 * an Activity, props through the manager's delegate and commands through receiveCommand. The page
 * in the WebView is played by calling the registered bridge object, as the page's script would.
 */
class ReactNativeHost(val surfaceId: Int = 7, val tag: Int = 42) {
    /** What one event brings to JS. */
    data class Delivered(val surfaceId: Int, val tag: Int, val name: String, val state: String?)

    /**
     * This list is filled in dispatch order by every dispatcher the context hands out. Tests also
     * read it directly to check that nothing was sent.
     */
    val events = mutableListOf<Event<*>>()
    /**
     * Only isBridgeless, which answers true, and getEventDispatcher are answered; every other call
     * on the context returns null. Each getEventDispatcher call makes a new dispatcher mock, but
     * all of them add to the same events list.
     */
    val appContext: ReactApplicationContext = mock(
        ReactApplicationContext::class.java,
        withSettings().extraInterfaces(EventDispatcherProvider::class.java).defaultAnswer { call ->
            when (call.method.name) {
                "isBridgeless" -> true
                "getEventDispatcher" -> mock(EventDispatcher::class.java) { dispatch ->
                    if (dispatch.method.name == "dispatchEvent") events.add(dispatch.getArgument(0))
                    null
                }
                else -> null
            }
        },
    )
    val managers = CosmosTiktokPackage().createViewManagers(appContext)
    val manager = managers.single() as CosmosTiktokPlayerViewManager
    private val themedContext =
        ThemedReactContext(appContext, RuntimeEnvironment.getApplication(), "App", surfaceId)
    /**
     * No initial props or state are passed, so videoId starts unset until setProp gives one.
     */
    val view = manager.createView(tag, themedContext, null, null, null)
    /**
     * The WebView is expected to be the view's first child. Any other first child fails with a
     * ClassCastException.
     */
    val webView = view.getChildAt(0) as WebView
    val page: ShadowWebView = shadowOf(webView)
    /**
     * This is captured once, so after drop() pageReports still calls the object that was
     * registered when the view was made.
     */
    private val bridge = page.getJavascriptInterface("CosmosTiktokPlayerBridge")

    init {
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
    }

    fun setProp(name: String, value: Any?) {
        // getDelegate is reached by reflection with access forced, so props go through the
        // manager's delegate and its setProperty switch, as React Native sends them.
        @Suppress("UNCHECKED_CAST")
        val delegate = ViewManager::class.java.getDeclaredMethod("getDelegate")
            .apply { isAccessible = true }
            .invoke(manager) as ViewManagerDelegate<CosmosTiktokPlayerView>
        delegate.setProperty(view, name, value)
        idle()
    }

    fun command(name: String) {
        manager.receiveCommand(view, name, null)
        idle()
    }

    fun drop() {
        manager.onDropViewInstance(view)
        idle()
    }

    /** Calls the bridge object as the page's script does, from a thread of its own. */
    fun pageReports(code: Int) {
        val report = bridge.javaClass.getMethod("onPlaybackStateChange", Int::class.javaPrimitiveType)
        report.isAccessible = true
        // WebView calls JavaScript interface methods on a thread other than the main one. join
        // waits for the call, and idle() then runs whatever the bridge posted to the main thread.
        val thread = Thread { report.invoke(bridge, code) }
        thread.start()
        thread.join()
        idle()
    }

    /** Delivers the kept events as React Native does and gives what JS receives. */
    fun delivered(): List<Delivered> = mockStatic(Arguments::class.java).use { arguments ->
        arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        events.map { event ->
            lateinit var delivered: Delivered
            // dispatchModern calls the emitter, and this mock takes the surface id, tag and event
            // name from the first three arguments and the single ReadableMap as the payload. If
            // the emitter is never called, reading the lateinit value throws.
            event.dispatchModern(mock(RCTModernEventEmitter::class.java) { call ->
                val data = call.arguments.filterIsInstance<ReadableMap>().single()
                delivered = Delivered(
                    call.getArgument(0),
                    call.getArgument(1),
                    call.getArgument(2),
                    data.getString("state"),
                )
                null
            })
            delivered
        }
    }

    fun states(): List<String?> = delivered().map { it.state }

    /**
     * Runs every task queued on the main looper so posted loads, evaluations and events take
     * effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
