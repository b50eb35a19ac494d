/*
 * Formats a browser-style User-Agent from DeviceInfo, naming the Android release, model and build
 * ID, then the short app version under two app tokens.
 */
package pt.observador.mobile.android.utils

import android.content.Context

object UserAgentUtil {
    fun buildUserAgent(context: Context) : String {
        val deviceInfo = DeviceInfoUtil.getDeviceInfo(context)
        val androidModel = deviceInfo.model
        val androidBuildID = deviceInfo.androidBuildID
        val androidVersion = deviceInfo.androidVersion
        val shortAppAndroidVersion = deviceInfo.shortAppAndroidVersion

        return "Mozilla/5.0 (Linux; Android $androidVersion; $androidModel Build/$androidBuildID) ObservadorAppAndroid/$shortAppAndroidVersion ObservadorApp/$shortAppAndroidVersion"
    }
}
