/* Stand-in for the uni-app x runtime io.dcloud.uts (not served): plain, written from its callers in this project. */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

/** What a UTS plug-in sees of the app: its context, the page Activity and the Activity's results. */
object UTSAndroid {
    private var uniActivity: Activity? = null
    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val permissionListeners = ArrayList<(Number, UTSArray<String>, UTSArray<Number>) -> Unit>()

    /** The host sets the page Activity when it creates a page on one. */
    @JvmStatic
    fun setUniActivity(activity: Activity) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(callback)
    }

    fun offAppActivityResult() {
        resultListeners.clear()
    }

    fun onAppActivityRequestPermissionsResult(
        callback: (requestCode: Number, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit
    ) {
        permissionListeners.add(callback)
    }

    /** The host hands on the page Activity's result to every listener. */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in ArrayList(resultListeners)) listener(requestCode, resultCode, data)
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val names = utsArrayOf(*permissions)
        val results = UTSArray<Number>().apply { grantResults.forEach { add(it) } }
        for (listener in ArrayList(permissionListeners)) listener(requestCode, names, results)
    }
}
