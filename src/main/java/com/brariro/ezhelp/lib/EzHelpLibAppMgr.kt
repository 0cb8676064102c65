/*
 * Keeps two in-memory lists of app entries, one built from user-installed packages and one from
 * running services, and hands their fields to callers by a signed index. updateInstallAppList and
 * updateRunningAppList each clear and rebuild their own list, so every getter reads whatever the
 * last refresh left, and every getter but getAppIcon throws on an empty list. Positive indexes
 * select installed entries and negative ones select running entries, both counted from one. Text
 * fields are returned as bytes in a charset the caller names. runApp and unInstallApp find an
 * entry by title, and killApp by pid, then act through intents or ActivityManager.
 */
package com.brariro.ezhelp.lib

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.format.DateFormat
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

class EzHelpLibAppMgr @Throws(ParseException::class)
constructor(

    /** Application context */
    val context: Context

) {
    /**
     * A ref. to the PackageManager
     *
     * @return the PackageManager
     */
    val packageManager: PackageManager

    /**
     * Ref to the list of installed apps
     *
     * @return the installedApps
     */
    val installedApps: ArrayList<AppInfo>

    /**
     * Ref to the list of running apps
     *
     * @return the runningApps
     */
    val runningApps: ArrayList<AppInfo>

    /**
     * Cut-off time in epoch milliseconds; a package whose first install time is at or before it
     * gets the placeholder date "--/--/--" instead of a real date.
     */
    private var referenceTime: Long = 0

    init {

        this.packageManager = context.packageManager
        this.installedApps = ArrayList()
        this.runningApps = ArrayList()

        // The pattern uses the default locale and time zone, so the cut-off is midnight on 1
        // January 2000 local time; if parse returns null, the cut-off becomes 0.
        val sdf = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())
        val d = sdf.parse("01.01.2000, 00:00")
        referenceTime = d?.time ?: 0
    }

    external fun Load()

    external fun Free()

    fun getAppIcon(index: Int): ByteArray? {

        try {

            // Index 3 selects installedApps[2] and index -1 selects runningApps[0]; index 0
            // resolves to runningApps[-1], and the exception it raises is caught here, so the
            // result is null.
            val pkgManager = packageManager
            // If the package isn't known, an exception is thrown and null is returned
            val pkgName = if (index > 0) installedApps[index - 1].pkgName!! else runningApps[-index - 1].pkgName!!
            val drawable = pkgManager.getApplicationIcon(pkgName)

            // createBitmap throws IllegalArgumentException when the drawable reports a width or
            // height of zero or less, so icons without a size also come back as null.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            val os = ByteArrayOutputStream()

            // JPEG has no alpha channel, so transparent parts of the icon lose their transparency;
            // quality 70 trades detail for a smaller byte array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)

            return os.toByteArray()

        } catch (e: Exception) {
            return null
        }

    }

    fun getAppInstalledDate(index: Int, encoding: String): ByteArray? {

        // Uses the same signed-index rule as getAppIcon, but out-of-range values, zero included,
        // throw IndexOutOfBoundsException here instead of returning null.
        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }

        // A null field is sent as a single space, so only an unusable charset name makes the
        // result null.
        return encodeString(appInfo.installDate ?: " ", encoding)

    }

    fun getAppMemSize(index: Int): Int {

        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        // Size in the units reported by totalPss; it stays 0 for installed entries because only
        // the running refresh sets it.
        return appInfo.memsize
    }

    fun getAppPID(index: Int): Int {
        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        // Stays 0 for installed entries; only updateRunningAppList assigns pid.
        return appInfo.pid
    }

    fun getAppRunTime(index: Int, encoding: String): ByteArray? {

        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        // runtime is set only for running services with no restart pending and a positive pid, so
        // other entries return a space.
        return encodeString(appInfo.runtime ?: " ", encoding)

    }

    fun getAppSize(index: Int): Int {

        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        // Size in KiB of the package's source APK, truncated, as computed during a refresh.
        return appInfo.appSize

    }

    fun getAppTitle(index: Int, encoding: String): ByteArray? {

        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        return encodeString(appInfo.appTitle ?: " ", encoding)

    }

    fun getAppVersion(index: Int, encoding: String): ByteArray? {

        val appInfo: AppInfo = if (index > 0) {
            installedApps[index - 1]
        } else {
            runningApps[-index - 1]
        }
        return encodeString(appInfo.appVersionName ?: " ", encoding)

    }

    fun killApp(pid: Int) {
        val activityManager = context
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Searches the running list as of the last refresh; killBackgroundProcesses takes a
        // package name, so every background process of that package is affected, not only the
        // matching pid.
        for (appInfo in runningApps) {
            if (appInfo.pid == pid) {
                activityManager.killBackgroundProcesses(appInfo.pkgName)
                break
            }
        }
    }

    /**
     * Acts on the first installed entry whose title equals appName, then stops. If that package
     * has no launch intent, nothing starts.
     */
    fun runApp(appName: String) {
        for (appInfo in installedApps) {

            if (appInfo.appTitle == appName) {

                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, which is why it is added before startActivity.
                val intent = packageManager.getLaunchIntentForPackage(appInfo.pkgName!!)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                break
            }
        }

    }

    /**
     * Like runApp, only the first entry whose title matches is used; the DELETE intent with a
     * package: URI opens the system's uninstall prompt rather than removing the package directly.
     */
    fun unInstallApp(appName: String) {
        for (appInfo in installedApps) {
            if (appInfo.appTitle == appName) {
                val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appInfo.pkgName))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                break
            }
        }

    }

    fun updateInstallAppList(): Int {

        installedApps.clear()

        // Flag 0 requests basic package data only; each call rebuilds the list from scratch.
        val packages = packageManager.getInstalledPackages(0)

        for (pkgInfo in packages) {
            // remove system apps
            val flags = pkgInfo.applicationInfo.flags
            // `and` binds tighter than `==` in Kotlin, so this tests (flags and FLAG_SYSTEM) == 0
            // and keeps packages without the system flag.
            if (flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                val newApp = AppInfo()

                newApp.appTitle = pkgInfo.applicationInfo.loadLabel(packageManager).toString()
                newApp.pkgName = pkgInfo.packageName

                if (pkgInfo.firstInstallTime <= referenceTime) {
                    newApp.installDate = "--/--/--"
                } else {
                    newApp.installDate = DateFormat.format("yyyy/MM/dd", Date(pkgInfo.firstInstallTime)).toString()
                }

                newApp.appVersionName = pkgInfo.versionName

                val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfoCompat.getLongVersionCode(pkgInfo)
                } else {
                    @Suppress("DEPRECATION")
                    pkgInfo.versionCode.toLong()
                }

                // toInt keeps only the low 32 bits of the long version code, which drops any
                // major-version part stored above them.
                newApp.appVersionCode = version.toInt()
                val f = File(pkgInfo.applicationInfo.sourceDir)
                // Integer division by 1024 gives whole KiB, so 2,500,000 bytes gives 2441.
                newApp.appSize = (f.length() / 1024).toInt()
                installedApps.add(newApp);

            }
        }

        if (installedApps.size > 1) {
            // compareValues places null titles before all non-null ones.
            installedApps.sortWith(InstalledAppComparator())
        }
        return installedApps.size
    }

    fun updateRunningAppList(): Int {
        runningApps.clear()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One entry is produced per running service, so a process with several services appears
        // several times until the de-duplication at the end.
        val services = activityManager
            .getRunningServices(Integer.MAX_VALUE)
        var pkgInfo: PackageInfo

        for (c in services) {
            val newApp = AppInfo()

            try {
                // Any failure while reading the package, for example a package that is no longer
                // installed, skips this service entirely, so it never reaches the list.
                pkgInfo = packageManager.getPackageInfo(
                    c.service.packageName, 0
                )

                newApp.appTitle = pkgInfo.applicationInfo.loadLabel(packageManager).toString()
                newApp.pkgName = pkgInfo.packageName

                if (pkgInfo.firstInstallTime <= referenceTime) {
                    newApp.installDate = "--/--/--"
                } else {
                    newApp.installDate = DateFormat.format("yyyy/MM/dd", Date(pkgInfo.firstInstallTime)).toString()
                }

                newApp.appVersionName = pkgInfo.versionName

                val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfoCompat.getLongVersionCode(pkgInfo)
                } else {
                    @Suppress("DEPRECATION")
                    pkgInfo.versionCode.toLong()
                }

                newApp.appVersionCode = version.toInt()

                val f = File(pkgInfo.applicationInfo.sourceDir)
                newApp.appSize = (f.length() / 1024).toInt()

            } catch (e: Exception) {
                continue
            }

            newApp.pid = c.pid
            // The array is queried for a single pid; the loop keeps the last totalPss value, which
            // with one pid is that pid's figure.
            val memInfo = activityManager.getProcessMemoryInfo(intArrayOf(newApp.pid))

            for (i in memInfo.indices) {
                newApp.memsize = memInfo[i].totalPss
            }
            // Services with a restart pending or without a live pid get no runtime, so
            // getAppRunTime returns a space for them.
            if (c.restarting == 0L && c.pid > 0) {
                // activeSince is the start time since boot, so the run time is the time since then.
                val run = (SystemClock.elapsedRealtime() - c.activeSince) / 1000

                // %02d pads with zeros to two digits, e.g. run = 3725 gives "1:02:05".
                newApp.runtime = java.lang.String.format(
                    "%d:%02d:%02d", run / 3600, run % 3600 / 60,
                    run % 60
                )
            }
            runningApps.add(newApp)

        }
        // Sorts first, then filters by title, then de-duplicates, so the de-duplication sees
        // entries in title order.
        if (runningApps.size > 0) {

            if (runningApps.size > 1) {
                runningApps.sortWith(RunningAppComparator())
            }

            // Every entry that reaches this point has a title from loadLabel, so the non-null
            // assertion holds; entries whose title contains the given text are dropped.
            runningApps.removeIf { appInfo -> appInfo.appTitle!!.contains("ko_com.ko_example.ezhelp") }

            // keep only the first entry per (title, pid)
            val set = HashSet<Any>()
            // Runs after sorting, so the kept entry for each (title, pid) key is the first in sort
            // order. Several services in one process collapse to one entry. The key depends on Pair's
            // equals and hashCode.
            val resultList = ArrayList<AppInfo>()

            for (appInfo in runningApps) {

                if (set.add(Pair(appInfo.appTitle, appInfo.pid))) {

                    resultList.add(appInfo)
                }
            }
            // The de-duplicated entries replace the list's contents in place, so references to
            // runningApps held elsewhere see the new list.
            runningApps.clear()
            runningApps.addAll(resultList)

        }

        return runningApps.size
    }

    /**
     * Charset.forName signals both illegal and unsupported names with subclasses of
     * IllegalArgumentException, so either kind of bad name ends in a null return.
     */
    private fun encodeString(text: String, charsetName: String): ByteArray? {

        try {
            val charset = Charset.forName(charsetName)
            return text.toByteArray(charset)

        } catch (uee: UnsupportedEncodingException) {


        } catch (iae: IllegalArgumentException) {
            // unknown or illegal charset name
        }

        return null
    }


    /**
     * Mutable record filled field by field during a refresh; fields that a refresh never sets keep
     * null or 0.
     */
    class AppInfo(
        var appTitle: String? = null,
        var pkgName: String? = null,
        var installDate: String? = null,
        var appVersionName: String? = null,
        var appVersionCode: Int = 0,
        var appSize: Int = 0,
        var pid: Int = 0,
        var memsize: Int = 0,
        var runtime: String? = null

    ) {
        override fun toString(): String {
            return "AppInfo(appTitle=$appTitle, pkgName=$pkgName, installDate=$installDate, appVersionName=$appVersionName, appVersionCode=$appVersionCode, appSize=$appSize, pid=$pid, memsize=$memsize, runtime=$runtime)"
        }

        /**
         * Two entries are equal only when all nine fields match, so entries for the same package
         * with different pid or memory figures are not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AppInfo) return false

            if (appTitle != other.appTitle) return false
            if (pkgName != other.pkgName) return false
            if (installDate != other.installDate) return false
            if (appVersionName != other.appVersionName) return false
            if (appVersionCode != other.appVersionCode) return false
            if (appSize != other.appSize) return false
            if (pid != other.pid) return false
            if (memsize != other.memsize) return false
            if (runtime != other.runtime) return false

            return true
        }

        /**
         * Combines the same nine fields as equals with the multiplier 31 and uses 0 for null
         * strings, so equal entries always produce equal hashes.
         */
        override fun hashCode(): Int {
            var result = appTitle?.hashCode() ?: 0
            result = 31 * result + (pkgName?.hashCode() ?: 0)
            result = 31 * result + (installDate?.hashCode() ?: 0)
            result = 31 * result + (appVersionName?.hashCode() ?: 0)
            result = 31 * result + appVersionCode
            result = 31 * result + appSize
            result = 31 * result + pid
            result = 31 * result + memsize
            result = 31 * result + (runtime?.hashCode() ?: 0)
            return result
        }
    }

}
