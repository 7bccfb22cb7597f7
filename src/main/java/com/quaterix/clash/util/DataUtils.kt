/*
 * Deletes a single file or a whole directory tree, and lists the .txt files directly inside a
 * folder. deleteFile checks that the path exists, then hands off to single-file deletion or to a
 * depth-first directory walk that empties each directory before removing it. Results, including
 * successes, are logged at error level.
 */
package com.quaterix.clash.util

import android.util.Log
import java.io.File

object DataUtils {

    /**
     * 删除文件，可以是单个文件或文件夹
     *
     * @param delFile 要删除的文件名
     * @return 删除成功返回true，否则返回false
     */
    fun deleteFile(delFile: String): Boolean {
        val file = File(delFile)
        if (!file.exists()) {
            Log.e("--Method--", "删除文件失败:" + delFile + "不存在！")
            return false
        } else {
            // Anything that exists but is not a regular file goes to deleteDirectory, which fails
            // if it is not a directory either.
            return if (file.isFile) deleteSingleFile(delFile) else deleteDirectory(delFile)
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    private fun deleteSingleFile(filePath: String): Boolean {
        val file = File(filePath)
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile) {
            return if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！")
                true
            } else {
                Log.e("--Method--", "删除单个文件" + filePath + "失败！")
                false
            }
        } else {
            Log.e("--Method--", "删除单个文件失败：" + filePath + "不存在！")
            return false
        }
    }

    /**
     * 删除目录及目录下的文件
     *
     * @param path 要删除的目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private fun deleteDirectory(path: String): Boolean {
        // 如果path不以文件分隔符结尾，自动添加文件分隔符
        var path = path
        // java.io.File strips a trailing separator when normalising, so this only changes the path
        // text in log messages.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator
        }
        val dirFile = File(path)
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory) {
            Log.e("--Method--", "删除目录失败：" + path + "不存在！")
            return false
        }
        var flag = true
        // 删除文件夹下的所有文件(包括子目录)
        val files: Array<File?> = dirFile.listFiles()
        // Contents go first because File.delete cannot remove a non-empty directory; entries that
        // are neither file nor directory are skipped.
        for (i in files.indices) {
            // 删除子文件
            if (files[i]!!.isFile()) {
                flag = deleteSingleFile(files[i]!!.getAbsolutePath())
                // The first failure stops the loop, leaving the remaining entries and this
                // directory in place.
                if (!flag) break
            } else if (files[i]!!.isDirectory()) { // 删除子目录
                flag = deleteDirectory(files[i]!!.getAbsolutePath())
                if (!flag) break
            }
        }

        // An empty directory skips the loop, so flag stays true and it is deleted.
        if (!flag) {
            Log.e("--Method--", "删除目录失败")
            return false
        }

        // 删除当前目录
        if (dirFile.delete()) {
            Log.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + path + "成功！")
            return true
        } else {
            Log.e("--Method--", "删除目录：" + path + "失败！")
            return false
        }
    }

    /**
     * 获取folderPath目录下所有.txt文件的路径
     */
    fun getAllFilePath(folderPath: String): List<String> {
        val filePathList: MutableList<String> = ArrayList()
        val file = File(folderPath)
        val files = file.listFiles()
        // Only direct children are checked; a missing folder gives null here and therefore an
        // empty list.
        if (files != null) for (i in files.indices) {
            if (files[i].isFile()) {
                Log.i("dirpath", "文     件：" + files[i].name)
                // Joined with a fixed "/", so folder "/data/x" plus "a.txt" gives "/data/x/a.txt".
                var fileName = folderPath //路径
                fileName += "/" + files[i].name //路径+名字

                Log.i("getAllFilePath", "fileName：$fileName")
                // Case-sensitive, so "notes.TXT" is not returned.
                if (fileName.endsWith(".txt")) {
                    //这里可以根据自己的需求， 来获取相应的文件格式
                    filePathList.add(fileName)
                }
            }
        }
        return filePathList
    }
}
