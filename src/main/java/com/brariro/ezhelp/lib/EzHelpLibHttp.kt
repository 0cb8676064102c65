/*
 * Runs blocking HTTP and HTTPS GET and POST requests and converts byte arrays between charsets.
 * All four request methods share one shape: open the connection, set the method and connect
 * timeout, write the body for POST, and read the whole response only on status 200. Any failure,
 * including a non-200 status, returns an empty string instead of throwing.
 */
package com.brariro.ezhelp.lib

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class EzHelpLibHttp(context: Context) {
    private val tag = "EzHelpLibHttp"

    // JniObject
    external fun Load()
    external fun Free()

    /**
     * Decodes srcBuf with srcEnc, trims leading and trailing whitespace, and encodes the result
     * with dstEnc. Any exception, such as an unknown charset name, returns null.
     */
    fun EncodeString(srcBuf: ByteArray, srcEnc: String, dstEnc: String): ByteArray? {
        try {
            return String(
                    srcBuf, 0, srcBuf.size,
                    charset(srcEnc)
            ).trim().toByteArray(charset(dstEnc))
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * connectTimeout is nTimeOutMsec times 1000, so 5 gives 5000 ms. No read timeout is set here.
     */
    fun HttpGet(strurl: String, outEncoding: String, nTimeOutMsec: Int): String {
        var result = ""
        try {
            val url = URL(strurl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = nTimeOutMsec * 1000
            // Only status 200 is read, so any other code, including other 2xx codes, leaves the
            // result empty. The body is copied one byte at a time and decoded with outEncoding; an
            // unknown encoding name throws, is caught, and leaves the result empty.
            if (conn.responseCode == 200) {
                val inputStream = conn.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                while (true) {
                    val data = inputStream.read()
                    if (data == -1) {
                        break
                    }
                    byteArrayOutputStream.write(data)
                }
                inputStream.close()
                result = byteArrayOutputStream.toString(outEncoding)
            }
        } catch (e: Exception) {

        }

        return result
    }

    fun HttpPost(strurl: String, strparams: String, outEncoding: String, nTimeOutMsec: Int): String {
        var result = ""
        try {
            val url = URL(strurl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = nTimeOutMsec * 1000
            conn.doOutput = true
            val outputStream = DataOutputStream(conn.outputStream)
            // writeBytes writes each char as a single byte and drops its high eight bits, so
            // strparams must already be byte-safe, e.g. URL-encoded. No Content-Type header is set
            // here.
            outputStream.writeBytes(strparams)
            outputStream.flush()
            outputStream.close()
            if (conn.responseCode == 200) {
                val inputStream = conn.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                while (true) {
                    val data = inputStream.read()
                    if (data == -1) {
                        break
                    }
                    byteArrayOutputStream.write(data)
                }
                inputStream.close()
                result = byteArrayOutputStream.toString(outEncoding)
            }
        } catch (e: Exception) {

        }

        return result
    }

    fun HttpsGet(strurl: String, outEncoding: String, nTimeOutMsec: Int): String {
        var result = ""
        try {
            val url = URL(strurl)
            // The cast needs an https URL. An http URL throws ClassCastException, which is caught
            // and returns an empty string.
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = nTimeOutMsec * 1000
            if (conn.responseCode == 200) {
                val inputStream = conn.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                while (true) {
                    val data = inputStream.read()
                    if (data == -1) {
                        break
                    }
                    byteArrayOutputStream.write(data)
                }
                inputStream.close()
                result = byteArrayOutputStream.toString(outEncoding)
            }
        } catch (e: Exception) {

        }

        return result
    }

    fun HttpsPost(strurl: String, strparams: String, outEncoding: String, nTimeOutMsec: Int): String {
        var result = ""
        try {
            val url = URL(strurl)
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = nTimeOutMsec * 1000
            conn.doOutput = true
            val outputStream = DataOutputStream(conn.outputStream)
            // The body goes out one byte per char, as in HttpPost.
            outputStream.writeBytes(strparams)
            outputStream.flush()
            outputStream.close()
            if (conn.responseCode == 200) {
                val inputStream = conn.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                while (true) {
                    val data = inputStream.read()
                    if (data == -1) {
                        break
                    }
                    byteArrayOutputStream.write(data)
                }
                inputStream.close()
                result = byteArrayOutputStream.toString(outEncoding)
            }
        } catch (e: Exception) {

        }

        return result
    }

}
