/*
 * Gathers device facts (locale, identifiers, OS build, screen size and class, push provider,
 * notification permission) and packs boolean checks on Build fields, system properties, the
 * network operator name, build tags and file paths into integer bit flags. The locale, serial
 * number, model, manufacturer, brand and permission are read once, when the object is first used,
 * and then cached. Other values, such as the OS version and display metrics, are read again on
 * every call. getDetectionCode joins the two flag groups: four checks from getBuildCheckFlags and
 * two from getTagAndFileFlags. All context access goes through AppInfo.instance.appContext, so
 * that must be ready before the first use.
 */
package io.veldetra.utils.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import io.veldetra.callback.push.provider.PushProvider
import io.veldetra.gms.GooglePlayServicesCheck
import io.veldetra.push.model.device.DeviceType
import io.veldetra.utils.AppInfo
import io.veldetra.utils.ByteStringUtils
import java.io.File
import kotlin.math.sqrt

internal object DeviceInfo {

    /**
     * Read once at object init from the deprecated Configuration.locale, whose toString gives a
     * form such as "en_US".
     */
    private val locale = AppInfo.instance.appContext.resources.configuration.locale.toString()
    /**
     * Reads the static Build.SERIAL field by reflection. Passing null to get is valid because the
     * field is static.
     */
    private val serialNumber = Build::class.java.getField("SERIAL").get(null).toString()

    private val deviceModel = Build.MODEL
    private val deviceManufacturer = Build.MANUFACTURER
    private val deviceBrand = Build.BRAND
    /**
     * Captured once, so getPushPermission reports the state at first access, not any later change
     * by the user.
     */
    private val isPushPermitted = NotificationManagerCompat.from(AppInfo.instance.appContext).areNotificationsEnabled()

    /**
     * Builds a fresh DisplayMetrics on each call, so screen size and device type reflect the
     * current display state.
     */
    private fun getDisplayMetrics() : DisplayMetrics {
        val wm = AppInfo.instance.appContext.getSystemService("window")  as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return metrics
    }

    // Calls a static get(String) on a class looked up by name.
    private fun callStaticGet(key: String): String {
        // The class is looked up by name on every call and nothing is cached.
        val clazz = Class.forName(ByteStringUtils.toUtf8String(byteArrayOf()))
        val method = clazz.getMethod("get", String::class.java)
        // invoke ignores its first argument for a static method. A null return fails the String
        // cast with an exception, which matchesPropertyValues catches.
        return method.invoke(clazz, key) as String
    }

    /**
     * Compares the whole operator name for equality, not by prefix or substring.
     */
    private fun isOperatorNameMatch() : Boolean = ByteStringUtils.toUtf8String(byteArrayOf()) == getOperatorName(
        AppInfo.instance.appContext)

    /**
     * A single hit on any line is enough. Evaluation stops at the first true operand, so later
     * Build fields are not read.
     */
    private fun matchesBuildFields() : Boolean = (Build.BRAND.startsWith(ByteStringUtils.toUtf8String(byteArrayOf())) && Build.DEVICE.startsWith(ByteStringUtils.toUtf8String(byteArrayOf())))
            || Build.FINGERPRINT.startsWith(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.FINGERPRINT.startsWith(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.HARDWARE.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.HARDWARE.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.MODEL.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.MODEL.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.MODEL.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.MANUFACTURER.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            || Build.PRODUCT.contains(ByteStringUtils.toUtf8String(byteArrayOf()))

    private fun matchesPropertyValues(): Boolean {
        var result = false
        // If a lookup throws, the remaining lookups are skipped. The result keeps whatever earlier
        // lines set, and is false if the first lookup fails.
        try {
            result = callStaticGet(ByteStringUtils.toUtf8String(byteArrayOf()))
                .contains(ByteStringUtils.toUtf8String(byteArrayOf()))
            // Each later test is ORed with the earlier result, so once the result is true it stays
            // true.
            result = callStaticGet(ByteStringUtils.toUtf8String(byteArrayOf())).isNotEmpty() || result
            result = callStaticGet(ByteStringUtils.toUtf8String(byteArrayOf())) == ByteStringUtils.toUtf8String(byteArrayOf()) || result

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun getSearchPaths(): Array<String> {
        return arrayOf()
    }

    private fun isFilePresent(fileName: String): Boolean {
        var result = false
        try {
            for (path in getSearchPaths()) {
                // The path and the name are joined with no separator, so each search path needs
                // its own trailing slash.
                val file = File(path + fileName)
                if (file.exists()) {
                    result = true
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * The file name is the hex text that ByteStringUtils.toHexString makes from these two bytes.
     */
    private fun isKnownFilePresent(): Boolean = isFilePresent(ByteStringUtils.toHexString(byteArrayOf(115, 117)))

    private fun hasMatchingBuildTag() : Boolean {
        val buildTags = Build.TAGS
        val expectedTag = ByteStringUtils.toUtf8String(byteArrayOf())
        // A null TAGS value counts as no match.
        return buildTags != null && buildTags.contains(expectedTag)
    }

    fun getScreenResolution(): String {
        val metrics = getDisplayMetrics()
        // For example, 1080 by 2340 pixels gives "1080x2340".
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }
    fun getLocale() = locale
    fun getSerialNumber() = serialNumber
    fun getOsVersion(): String = Build.VERSION.RELEASE
    fun getOsBuildId(): String = Build.ID
    fun getAndroidId(): String? = Settings.Secure.getString(AppInfo.instance.appContext.contentResolver, Settings.Secure.ANDROID_ID)
    // Devices without Google Play services get their push messages through Huawei's services.
    fun getPushProvider() = if (GooglePlayServicesCheck.isSupported()) PushProvider.FIREBASE else PushProvider.HUAWEI
    fun getDeviceType() : DeviceType {
        val metrics = getDisplayMetrics()
        // Pixels divided by dots per inch gives the physical size in inches along each axis.
        val aY: Float = metrics.heightPixels / metrics.ydpi
        val aX: Float = metrics.widthPixels / metrics.xdpi
        // Screen diagonal in inches
        val diagonal = sqrt((aX * aX + aY * aY).toDouble())
        // For example, 1080x2340 at 400 dpi on both axes gives 2.7 and 5.85 inches. The diagonal
        // is about 6.44, which is below 6.5, so the result is MOBILE.
        return if (diagonal >= 7.0) {
            DeviceType.TABLET
        } else if (diagonal >= 6.5) {
            DeviceType.PHABLET
        } else
            DeviceType.MOBILE
    }
    fun getDeviceModel() = deviceModel
    fun getDeviceManufacturer() = deviceManufacturer
    fun getPushPermission() = if (isPushPermitted) "ALLOWED" else "DENIED"
    /**
     * The fields are joined without separators, so different field values can produce the same
     * signature.
     */
    fun getBuildSignature() = "99" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + "99"
    // Both flag values written one after the other as decimal numbers.
    fun getDetectionCode() = getBuildCheckFlags().toString()+ getTagAndFileFlags().toString()

    // Packs each check result into one bit, the first check being the lowest bit.
    fun getBuildCheckFlags() : Int {
        // This count must equal the number of filled slots below. A smaller count leaves checks
        // out of the sum, and a larger one adds zero bits.
        val detectors = 4;
        var bitValue = 0;
        var powerOfTwo = 1;
        val detectorResults = ByteArray(detectors)

        detectorResults[0] = if (isOperatorNameMatch()) 1 else 0;
        detectorResults[1] = if (matchesBuildFields()) 1 else 0;
        detectorResults[2] = if (isBuildRatingHigh()) 1 else 0;
        detectorResults[3] = if (matchesPropertyValues()) 1 else 0;

        // For example, with checks 0 and 2 true and the others false, the sum is 1 + 4 = 5.
        for (i in 0 until detectors) {
            bitValue += (powerOfTwo * detectorResults[i]);
            powerOfTwo *= 2;
        }

        return bitValue;
    }

    // Packs each check result into one bit, the first check being the lowest bit.
    fun getTagAndFileFlags() : Int {
        // Only the tag check true gives 1, only the file check gives 2, and both give 3.
        val detectors = 2;
        var bitValue = 0;
        var powerOfTwo = 1;
        val detectorResults = ByteArray(detectors)
        detectorResults[0] = if (hasMatchingBuildTag()) 1 else 0;
        detectorResults[1] = if (isKnownFilePresent()) 1 else 0;

        for (i in 0 until detectors) {
            bitValue += (powerOfTwo * detectorResults[i]);
            powerOfTwo *= 2;
        }

        return bitValue;
    }

    fun getOperatorName(context: Context): String {
        // networkOperatorName can be an empty string, for example when the device is not
        // registered on a network.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }
    // Counts matching Build field groups; true when more than four match.
    fun isBuildRatingHigh(): Boolean {
        // There are seven groups, and each adds at most one point however many of its alternatives
        // match. At least five of the seven must match for the result to be true.
        var rating = 0
        if (Build.PRODUCT == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.PRODUCT == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.PRODUCT == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.PRODUCT == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        if (Build.MANUFACTURER == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.MANUFACTURER == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        if (Build.BRAND == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.BRAND == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        if (Build.DEVICE == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.DEVICE == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.DEVICE == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        if (Build.MODEL == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.MODEL == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.MODEL == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        if (Build.HARDWARE == ByteStringUtils.toUtf8String(byteArrayOf()) || Build.HARDWARE == ByteStringUtils.toUtf8String(byteArrayOf())) {
            rating++
        }
        // With no braces, only the single increment on the next line depends on this condition.
        if (Build.FINGERPRINT.contains(ByteStringUtils.toUtf8String(byteArrayOf())) || Build.FINGERPRINT.contains(ByteStringUtils.toUtf8String(byteArrayOf())) || Build.FINGERPRINT.contains(ByteStringUtils.toUtf8String(byteArrayOf())) || Build.FINGERPRINT.contains(ByteStringUtils.toUtf8String(byteArrayOf())))
            rating++
        return rating > 4
    }
}
