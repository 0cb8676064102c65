/*
 * Lists storage roots and well-known media folders, and runs file-system operations for callers
 * that pass paths as strings and get back ints, longs or '|'-delimited strings. The constructor
 * checks the storage permission, collects storage roots (only below Android R) and resolves the
 * DCIM and Downloads folders into two maps that later getters read. Directory browsing works in
 * two steps: GetCurrentDirectoryListCount fills the shared fileList, and the index getters then
 * read that snapshot. Every path argument has its backslashes turned into the platform separator
 * first.
 */
package com.brariro.ezhelp.lib

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.util.LinkedList

class EzHelpLibFileMgr(context: Context) {
    private val tag = "EzHelpLibFileMgr"

    // Flag
    private val directoryFlag = 1

    // JniObject
    external fun Load()
    external fun Free()

    // Storage Name & Path
    private var storageNameAndPathMap = mutableMapOf<String, String>()
    // Default Directory List
    private val defaultDirectoryMap = mutableMapOf<String, String>()

    // Permission
    private var hasPermission: Boolean = false

    init {
        // Permission Check
        hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R on, the read permission sets hasPermission; below R, the write
            // permission does. Only GetDefaultDirectoryList checks this flag.
            PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // nameNPathTable
        storageNameAndPathMap.clear()
        // Storage roots are gathered only below Android R; from R on the map stays empty and
        // GetStorageCount returns 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val canonicalPaths: MutableList<String> = ArrayList()
            for (file in context.getExternalFilesDirs(null)) {
                if (file != null) {
                    // Cuts each app files directory at "/Android/data" to get its volume root,
                    // e.g. "/storage/emulated/0/Android/data/pkg/files" becomes
                    // "/storage/emulated/0". A path without the marker is skipped, and so is one
                    // whose canonical path throws IOException.
                    if (file.absolutePath.indexOf("/Android/data", 6)
                            .let { end ->
                                if (end >= 0) {
                                    file.absolutePath.substring(0, end)
                                } else {
                                    null
                                }
                            }?.let { path ->
                                try {
                                    File(path).canonicalPath
                                } catch (e: IOException) {
                                    null
                                }
                            }?.also { canonicalPaths.add(it) } != null) {
                        Unit
                    }
                }
            }
            for (path in canonicalPaths) {
                // Known roots get fixed labels, and any other root is named by its last segment,
                // e.g. "/storage/1234-ABCD" gives "1234-ABCD". Labels are map keys, so two roots
                // with the same label keep only the later path.
                val name: String = when (path) {
                    "/storage/emulated/legacy", "/storage/emulated/0" -> {
                        "내장메모리"
                    }
                    "/storage/sdcard1" -> {
                        "SD 카드"
                    }
                    else -> {
                        File(path).name
                    }
                }
                val file = File(path)
                // A root is dropped only when it is a directory without execute permission.
                if (!(file.isDirectory && !file.canExecute())) {
                    storageNameAndPathMap.put(name, path)
                }
            }
        }

        // Default Directory List
        defaultDirectoryMap.clear()
        // Insertion order, DCIM then Downloads, fixes the order GetDefaultDirectoryList returns.
        var file =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
        if (null == newFile(file)) {
            defaultDirectoryMap.put("사진", "none")
        } else {
            defaultDirectoryMap.put("사진", file)
        }
        file =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        if (null == newFile(file)) {
            defaultDirectoryMap.put("다운로드", "none")
        } else {
            defaultDirectoryMap.put("다운로드", file)
        }
    }

    /**
     * flags is 0 for a file and directoryFlag otherwise, and size is 0 for anything that is not a
     * file.
     */
    data class FileProperty(
        var flags: Int = 0,
        var name: String = "",
        var lastmodified: Long = 0L,
        var size: Long = 0L
    )

    // File Name
    private var fileList = ArrayList<FileProperty>()

    private fun newFile(path: String): File? {
        return try {
            File(path)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Children are deleted before their parent, because a directory must be empty to be deleted.
     * At the first failed child it returns false, leaving earlier siblings deleted and the rest in
     * place.
     */
    private fun deleteRecursively(file: File): Boolean {
        var result = true
        if (file.isDirectory) {
            val children = file.list()
            if (null != children) {
                for (element in children) {
                    result = result and deleteRecursively(File(file, element))
                    if (!result) {
                        return false
                    }
                }
            }
        }
        return result and file.delete()
    }

    fun GetStorageCount(): Int {
        return storageNameAndPathMap.size
    }

    /**
     * Indexes follow the map's insertion order; an index outside 0 until GetStorageCount() throws.
     */
    fun GetStoragePath(index: Int): String {
        var path = storageNameAndPathMap.values.toTypedArray()[index]
        try {
            path = String(path.toByteArray(Charsets.UTF_8), StandardCharsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return path
    }

    /**
     * Joins the values with '|' and drops the trailing one, e.g.
     * "/storage/emulated/0/DCIM|/storage/emulated/0/Download". Without permission the result is
     * empty.
     */
    fun GetDefaultDirectoryList(): String {
        var directories = ""
        if (hasPermission) {
            for ((_, value) in defaultDirectoryMap) {
                directories = "$directories$value|"
            }
            if (directories.endsWith("|")) {
                directories = directories.substring(0, directories.length - "|".length)
            }

            try {
                directories = String(directories.toByteArray(Charsets.UTF_8), StandardCharsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }

        return directories
    }

    /**
     * The old snapshot is cleared first, so an invalid path or a null listFiles() still leaves
     * fileList empty and returns 0.
     */
    fun GetCurrentDirectoryListCount(strPath: String): Int {
        fileList.clear()
        val file = newFile(strPath.replace("\\", File.separator)) ?: return 0

        val files = file.listFiles() ?: return 0
        for (child in files) {
            if (!child.isHidden && child.exists()) {

                val propertys = EzHelpLibFileMgr.FileProperty()

                propertys.name = child.name
                propertys.lastmodified = child.lastModified()
                if (child.isFile) {
                    propertys.flags = 0  // File
                    propertys.size = child.length()
                } else {
                    propertys.flags = directoryFlag
                    propertys.size = 0
                }

                fileList.add(propertys)
            }
        }
        // Files (0) sort before directories (1), and within each group String.compareTo orders by
        // name case-sensitively, so "B.txt" precedes "a.txt". Hidden entries are already left out,
        // and the getter indexes refer to this order.
        fileList.sortWith(compareBy({ it.flags }, { it.name }))

        return fileList.size
    }

    fun GetCurrentDirectoryListFileFlags(index: Int): Int {
        return fileList[index].flags
    }

    fun GetCurrentDirectoryListFileName(index: Int): String {
        var name = ""
        try {
            name = String(fileList[index].name.toByteArray(Charsets.UTF_8), StandardCharsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return name
    }

    fun GetCurrentDirectoryListFileLastModified(index: Int): Long {
        return fileList[index].lastmodified
    }

    fun GetCurrentDirectoryListFileSize(index: Int): Long {
        return fileList[index].size
    }

    /**
     * Returns -1 for an invalid or missing path and the plain length for a file. For a directory
     * it walks breadth-first, adding length() of every entry, directories included, but not the
     * starting directory's own length.
     */
    fun DirectorySizeRequest(strPath: String): Long {
        var fullPath = strPath.replace("\\", File.separator)
        val folder = newFile(fullPath)
        if (folder == null || !folder.exists()) {
            return -1
        }

        var totalSize: Long = 0
        if (!folder.isDirectory) {
            return folder.length()
        }

        val foldersToCheck = LinkedList<File>()
        foldersToCheck.add(folder)
        while (!foldersToCheck.isEmpty()) {
            val currentFolder = foldersToCheck.removeAt(0)
            if (currentFolder.exists()) {
                val children = currentFolder.listFiles()
                if (children != null) {
                    for (child in children) {
                        totalSize += child.length()
                        if (child.isDirectory) {
                            foldersToCheck.add(child)
                        }
                    }
                }
            }
        }

        return totalSize
    }

    /**
     * Gives "1|2048|t|" for an existing 2048-byte entry, where t is lastModified() in
     * milliseconds, and "0|0|0|" otherwise.
     */
    fun FileExistCheckRequest(strPath: String): String {
        var fullPath = strPath.replace("\\", File.separator)
        val file = newFile(fullPath)

        var result = if (file != null && file.exists()) {
            "1|${file.length()}|${file.lastModified()}|"
        } else {
            "0|0|0|"
        }

        try {
            result = String(result.toByteArray(Charsets.UTF_8), StandardCharsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return result

    }

    /**
     * Returns -1 for an invalid path, 1 if anything already exists there, 0 when created and 2
     * when mkdir fails. mkdir creates only the last component, so a missing parent gives 2.
     */
    fun MakeDirectoryRequest(strPath: String): Int {
        var fullPath = strPath.replace("\\", File.separator)
        val directory = newFile(fullPath) ?: return -1

        if (directory.exists()) {
            // Exist
            return 1
        }

        return if (directory.mkdir()) {
            // OK
            0
        } else {
            // Error
            2
        }

    }

    /**
     * Checks run in order: -1 invalid path, 1 source missing, 2 target exists, 3 renameTo failed,
     * 0 renamed. An existing target is therefore never replaced.
     */
    fun RenameFileRequest(strOldPath: String, strNewPath: String): Int {
        val oldPath = strOldPath.replace("\\", File.separator)
        val newPath = strNewPath.replace("\\", File.separator)
        val oldFile = newFile(oldPath)
        val newFile = newFile(newPath)
        if (oldFile == null || newFile == null) {
            return -1
        }

        return if (!oldFile.exists()) {
            1
        } else when {
            newFile.exists() -> {
                2
            }
            !oldFile.renameTo(newFile) -> {
                3
            }
            else -> {
                0
            }
        }
    }

    /**
     * Returns -1 for an invalid path, 1 if nothing exists there, 0 when everything was deleted and
     * 2 on failure, after which part of a tree may already be gone.
     */
    fun RemoveFileRequest(strPath: String): Int {
        val fullPath = strPath.replace("\\", File.separator)
        val file = newFile(fullPath) ?: return -1

        return when {
            !file.exists() -> {
                1
            }
            deleteRecursively(file) -> {
                0
            }
            else -> {
                2
            }
        }
    }

}
