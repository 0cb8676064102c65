/*
 * Checks the helper objects that EzHelpLib builds around a created EzHelpRemoteService: the app
 * manager, the file transfer helper and the HTTP helper. Installed and running apps are set up
 * through Robolectric's package and activity manager shadows, with real APK files in a
 * TemporaryFolder so sizes come from disk. File tests work on a real folder tree in the same
 * temporary folder. The HTTP test runs local HTTP and HTTPS servers from com.sun.net.httpserver on
 * free ports, with a self-signed certificate made by keytool. Results come back in the engine's
 * forms: byte arrays in a named charset, signed indexes, pipe-separated strings and integer status
 * codes.
 */
package com.brariro.ezhelp.lib

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock

import com.brariro.ezhelp.EzHelpRemoteService
import com.brariro.ezmobileandroid.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EngineHelpersTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The helpers as the service's EzHelpLib creates them for the engine. */
    private fun lib() = EzHelpLib(Robolectric.buildService(EzHelpRemoteService::class.java).create().get())

    /**
     * Writes an APK of apkBytes zero bytes, then registers a package whose sourceDir points at it.
     * versionName is the title plus " 1.0", and firstInstallTime is midnight of the given
     * yyyy/MM/dd date in the default zone. When system is true the package is flagged FLAG_SYSTEM.
     * An 8 by 8 bitmap is set as the icon, so getAppIcon has an image to return.
     */
    private fun install(pkg: String, title: String, installed: String, apkBytes: Int, system: Boolean = false) {
        val apk = folder.newFile("$pkg.apk").apply { writeBytes(ByteArray(apkBytes)) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "$title 1.0"
            firstInstallTime = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse(installed)!!.time
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = title
                sourceDir = apk.path
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        shadowOf(app.packageManager).setApplicationIcon(pkg, BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun appManagerListsAndActsOnInstalledApps() {
        // Zeta's APK is 5120 bytes and getAppSize reports 5, so sizes are in units of 1024 bytes.
        // Alpha's 1999 date is expected back as --/--/-- instead of a date.
        install("com.example.zeta", "Zeta", "2021/03/04", 5 * 1024)
        install("com.example.alpha", "Alpha", "1999/12/31", 2048)
        install("com.example.system", "System", "2021/01/01", 1024, system = true)
        val apps = lib().appMgr
        val utf8 = "UTF-8"
        // updateInstallAppList rebuilds the list and returns its length, and the getters take
        // 1-based positions into it. The titles show that the list is sorted and leaves out
        // FLAG_SYSTEM packages.
        val count = apps.updateInstallAppList()
        val titles = (1..count).map { String(apps.getAppTitle(it, utf8)!!) }
        assertTrue(titles.containsAll(listOf("Alpha", "Zeta")))
        assertTrue("System" !in titles)
        assertEquals(titles.sorted(), titles)

        val zeta = titles.indexOf("Zeta") + 1
        val alpha = titles.indexOf("Alpha") + 1
        assertEquals("Zeta 1.0", String(apps.getAppVersion(zeta, utf8)!!))
        assertEquals("2021/03/04", String(apps.getAppInstalledDate(zeta, utf8)!!))
        assertEquals("--/--/--", String(apps.getAppInstalledDate(alpha, utf8)!!))
        assertEquals(5, apps.getAppSize(zeta))
        assertTrue(apps.getAppIcon(zeta)!!.isNotEmpty())
        // An unknown charset name makes the getter return null instead of throwing.
        assertNull(apps.getAppTitle(zeta, "no-such-charset"))
        // index 0 and past the end: the icon is null, the other getters throw
        assertNull(apps.getAppIcon(0))
        assertNull(apps.getAppIcon(count + 1))
        assertTrue(runCatching { apps.getAppTitle(count + 1, utf8) }.isFailure)

        // runApp finds a package by its title and starts its launcher activity, so Zeta first
        // needs a MAIN/LAUNCHER filter. unInstallApp, also by title, sends ACTION_DELETE with a
        // package: URI.
        val launcher = ComponentName("com.example.zeta", "com.example.zeta.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        apps.runApp("Zeta")
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        apps.unInstallApp("Alpha")
        val delete = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:com.example.alpha"), delete.data)
    }

    @Test
    fun appManagerListsRunningApps() {
        install("com.example.zeta", "Zeta", "2021/03/04", 1024)
        install("com.example.alpha", "Alpha", "2021/03/04", 1024)
        // two hours since boot; the services started later
        SystemClock.setCurrentTimeMillis(2 * 3600 * 1000)
        // activeSince is measured on the elapsedRealtime clock, so a service started s seconds ago
        // has activeSince equal to now minus s * 1000.
        fun running(pkg: String, pid: Int, seconds: Long) = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(pkg, "$pkg.Service")
            this.pid = pid
            activeSince = SystemClock.elapsedRealtime() - seconds * 1000
        }
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // Zeta has two services on pid 20, and they count as one app, so updateRunningAppList
        // returns 2.
        shadowOf(activityManager).setServices(listOf(running("com.example.zeta", 20, 3725),
            running("com.example.zeta", 20, 10), running("com.example.alpha", 10, 59)))
        // Gives pid 10 a total PSS of 2048, which getAppMemSize then reports for Alpha.
        ShadowProcessMemory.setTotalPss(10, 2048)
        val apps = lib().appMgr
        assertEquals(2, apps.updateRunningAppList())
        // Running apps are read with negative indexes. Index -1 is Alpha, whose one service has
        // run 59 s, shown as 0:00:59. Index -2 is Zeta; its earliest service started 3725 s ago,
        // and 3600 + 120 + 5 gives 1:02:05.
        assertEquals("Alpha", String(apps.getAppTitle(-1, "UTF-8")!!))
        assertEquals(10, apps.getAppPID(-1))
        assertEquals(2048, apps.getAppMemSize(-1))
        assertEquals("0:00:59", String(apps.getAppRunTime(-1, "UTF-8")!!))
        assertEquals("1:02:05", String(apps.getAppRunTime(-2, "UTF-8")!!))

        // killApp takes a pid and kills the background processes of Zeta's package.
        apps.killApp(20)
        assertEquals("com.example.zeta", shadowOf(activityManager).backgroundPackage)
    }

    @Test
    fun fileManagerWorksOnFolders() {
        val files = lib().fileTransfer
        val root = folder.newFolder("root")
        File(root, "a.txt").writeText("hello")
        File(root, ".hidden").writeText("x")
        val sub = File(root, "sub").apply { mkdir() }
        File(sub, "b.txt").writeText("0123456789")

        // The listing skips .hidden, leaving two entries: a.txt and then sub. Flags are 0 for a
        // file and 1 for a directory, and a directory's listed size is 0.
        assertEquals(2, files.GetCurrentDirectoryListCount(root.path))
        assertEquals("a.txt", files.GetCurrentDirectoryListFileName(0))
        assertEquals(0, files.GetCurrentDirectoryListFileFlags(0))
        assertEquals(5L, files.GetCurrentDirectoryListFileSize(0))
        assertEquals(File(root, "a.txt").lastModified(), files.GetCurrentDirectoryListFileLastModified(0))
        assertEquals("sub", files.GetCurrentDirectoryListFileName(1))
        assertEquals(1, files.GetCurrentDirectoryListFileFlags(1))
        assertEquals(0L, files.GetCurrentDirectoryListFileSize(1))
        // The total covers everything below root, .hidden included, plus each directory entry's
        // own length. Here that is a.txt's 5, .hidden's 1, sub's length and b.txt's 10.
        assertEquals(5L + 1 + sub.length() + 10, files.DirectorySizeRequest(root.path))

        val a = File(root, "a.txt")
        // The answer reads exists|size|lastModified|, and a missing path gives 0|0|0|.
        assertEquals("1|5|${a.lastModified()}|", files.FileExistCheckRequest(a.path))
        assertEquals("0|0|0|", files.FileExistCheckRequest(File(root, "none").path))

        val made = File(root, "made").path
        // 0 means success, so a second mkdir of the same path gives 1. Renaming a path that no
        // longer exists gives 1, and renaming onto an existing directory gives 2.
        // RemoveFileRequest deletes sub even though it holds b.txt, then gives 1 once sub is gone.
        assertEquals(0, files.MakeDirectoryRequest(made))
        assertEquals(1, files.MakeDirectoryRequest(made))
        assertEquals(0, files.RenameFileRequest(a.path, File(root, "c.txt").path))
        assertEquals(1, files.RenameFileRequest(a.path, File(root, "d.txt").path))
        assertEquals(2, files.RenameFileRequest(File(root, "c.txt").path, sub.path))
        assertEquals(0, files.RemoveFileRequest(sub.path))
        assertEquals(1, files.RemoveFileRequest(sub.path))
    }

    @Test
    fun defaultDirectoriesHaveNoTrailingSeparator() {
        // With read access granted, the list gives the public DCIM and Downloads paths joined by |
        // with no trailing separator on either.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        assertEquals("$dcim|$downloads", lib().fileTransfer.GetDefaultDirectoryList())
    }

    /** A TLS context whose key is a fresh self-signed certificate for localhost, which it also trusts. */
    private fun testTls(): SSLContext {
        // Runs keytool from the running JDK to write a PKCS12 store holding an RSA key pair for
        // CN=localhost, with a localhost DNS SAN and one day of validity. waitFor blocks until
        // keytool exits, so the store is there to load.
        val store = File(folder.root, "local.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", "secret").inheritIO().start().waitFor()
        // The same store serves as the key material and as the trust store, so a client using this
        // context accepts the server's self-signed certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, trustManagers.trustManagers, null) }
    }

    @Test
    fun httpGetAndPostOverHttpAndHttps() {
        val tls = testTls()
        // Port 0 picks a free port for each server, and address.port reads it back later.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val secure = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
        // The GET body is the Korean text in EUC-KR bytes. HttpGet gives the text back only if it
        // decodes with the charset it is passed.
        val hello = "안녕".toByteArray(charset("EUC-KR"))
        for (server in listOf(plain, secure)) {
            server.createContext("/") { exchange ->
                // GET answers Korean text in EUC-KR, POST echoes its body; /missing is a 404
                val body = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes() else hello
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
        }
        // Replaces HttpsURLConnection's default socket factory with the test context, so HTTPS
        // calls that use the default trust the self-signed certificate. The finally block restores
        // the previous factory and stops both servers.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Opening and closing a ServerSocket yields a port with nothing listening on it, used for
        // the connection-failure case.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            val http = lib().http
            val plainUrl = "http://127.0.0.1:${plain.address.port}"
            // HTTPS uses the name localhost so that it matches the certificate's SAN, while plain
            // HTTP uses the IP.
            val secureUrl = "https://localhost:${secure.address.port}"
            assertEquals("안녕", http.HttpGet("$plainUrl/", "EUC-KR", 5))
            assertEquals("a=1&b=2", http.HttpPost("$plainUrl/", "a=1&b=2", "UTF-8", 5))
            // A 404 comes back as an empty string, and so does a refused connection in the next
            // line, rather than an exception.
            assertEquals("", http.HttpGet("$plainUrl/missing", "UTF-8", 5))
            assertEquals("", http.HttpPost("http://127.0.0.1:$closedPort/", "a=1", "UTF-8", 1))
            assertEquals("안녕", http.HttpsGet("$secureUrl/", "EUC-KR", 5))
            assertEquals("a=1", http.HttpsPost("$secureUrl/", "a=1", "UTF-8", 5))
            assertEquals("", http.HttpsGet("$secureUrl/missing", "UTF-8", 5))

            // EncodeString converts bytes from the first charset to the second, and returns null
            // for an unknown charset.
            assertArrayEquals("안녕".toByteArray(Charsets.UTF_8), http.EncodeString(hello, "EUC-KR", "UTF-8"))
            assertNull(http.EncodeString(hello, "no-such-charset", "UTF-8"))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
            plain.stop(0)
            secure.stop(0)
        }
    }
}
