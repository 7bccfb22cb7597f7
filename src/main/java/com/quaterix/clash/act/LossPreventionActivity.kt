/*
 * Shows a picture loaded by Glide and, when the save text is tapped, writes what the ImageView
 * currently holds as a PNG into the shared image store. Saving runs on the IO dispatcher inside
 * lifecycleScope, and each outcome is reported by a toast posted back to the main thread.
 */
package com.quaterix.clash.act

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LossPreventionActivity : BaseActivity() {

    private lateinit var tvSave : TextView
    private lateinit var ivGif : ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_losspre)
        showTitleBar("防丢失")
        initView()
    }

    private fun initView() {
        tvSave = findViewById(R.id.tv_save)
        ivGif = findViewById(R.id.iv_gif)
        tvSave.setOnClickListener {
            lifecycleScope.launch { saveImage() }
        }
        // The saved image is whatever this load has put in ivGif, not the file at the URL.
        Glide.with(this).load("https://images.example/assets/picture.jpg")
            .fitCenter().into(ivGif)
    }


    //保存 bitmap 到相册
    suspend fun saveImage(): Unit = withContext(Dispatchers.IO) {
        // insert creates a new empty image entry; a null result ends the save early with the
        // failure toast.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            ?: run {
                // Toasts need the main thread, so each one is launched in MainScope instead of
                // shown from the IO context.
                MainScope().launch {
                    Toast.makeText(this@LossPreventionActivity, "存储失败,请使用屏幕截屏功能保存", Toast.LENGTH_SHORT).show()
                }
                return@withContext
        }
        // use closes the stream, if one opened, once compress returns, whichever branch runs.
        contentResolver.openOutputStream(uri).use { outputStream ->
            // A null stream or no picture (the load failed) skips compress. PNG is lossless, so
            // the quality value 90 has no effect.
            val isSaveSuccess = outputStream != null && ivGif.drawable?.toBitmap()?.compress(Bitmap.CompressFormat.PNG, 90, outputStream) == true
            if (isSaveSuccess) {
                MainScope().launch {
                    Toast.makeText(this@LossPreventionActivity, "存储成功", Toast.LENGTH_SHORT).show()
                }
            } else {
                MainScope().launch {
                    Toast.makeText(this@LossPreventionActivity, "存储失败,请使用屏幕截屏功能保存", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
