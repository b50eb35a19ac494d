/*
 * Device and app version strings gathered by DeviceInfoUtil for the User-Agent.
 */
package pt.observador.mobile.android.utils

data class DeviceInfo(
    val model: String,
    val androidBuildID: String,
    val androidVersion: String,
    val shortAppAndroidVersion: String
)
