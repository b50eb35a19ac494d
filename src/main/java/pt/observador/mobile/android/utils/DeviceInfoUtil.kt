/*
 * Collects the device model, build ID and Android release from the Build constants, plus a dotted
 * app version from the package's version code, into a DeviceInfo.
 */
package pt.observador.mobile.android.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

object DeviceInfoUtil {
    fun getDeviceInfo(context: Context) : DeviceInfo {
        val packageManager = context.packageManager
        val packageInfo = try {
            packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // A package that can't be found gives "0", which later becomes "0.0.0"; e.g. version code
        // 1020300 gives 1, 102 % 100 = 2 and 10203 % 100 = 3, so "1.2.3".
        val androidAppVersion = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toString() } ?: "0"
        val androidModel: String = Build.MODEL
        val androidBuildID: String = Build.ID
        val androidVersion: String = Build.VERSION.RELEASE
        // Version code is encoded as MMmmpp00 -> "M.m.p"
        val shortAppAndroidVersion: String = androidAppVersion.toInt().let {
            "${it / 1000000}.${(it / 10000) % 100}.${it / 100 % 100}"
        }


        return DeviceInfo(
            model = androidModel,
            androidBuildID = androidBuildID,
            androidVersion = androidVersion,
            shortAppAndroidVersion = shortAppAndroidVersion
        )
    }
}
