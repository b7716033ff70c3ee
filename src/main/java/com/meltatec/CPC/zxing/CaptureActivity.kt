/*
 * Runs a QR scanner screen built entirely in code: a full-screen preview surface, a hint line at
 * the bottom and a back control that finishes the activity. The camera is opened only once the
 * surface exists and is released when the surface is destroyed, when a finishing activity pauses,
 * or when setup fails. One preview frame at a time is requested and passed to decode. A frame that
 * decodes ends the activity with its text, and one that does not requests the next frame, so
 * decoding never overlaps.
 */
package com.meltatec.CPC.zxing

import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.meltatec.CPC.view.CrowView

/**
 * QR code scanner (request 1). The back camera's preview frames are decoded with zxing until a
 * code is read; its text goes back as the "result" extra (with the caller's "callBack" extra, if
 * any).
 */
@Suppress("DEPRECATION")
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null until surfaceCreated opens the camera, and null again after releaseCamera, which also
     * stops onPreviewFrame from asking for more frames.
     */
    private var camera: Camera? = null
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Limiting the hints to QR_CODE makes each decodeWithState call try only QR decoding
        // rather than every supported barcode format.
        reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
        val root = FrameLayout(this)
        val surfaceView = SurfaceView(this)
        root.addView(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val hint = TextView(this)
        hint.text = "将二维码放入框内即可自动扫描 / Scan a QR code"
        hint.setTextColor(Color.WHITE)
        root.addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        val back = CrowView(this)
        back.setOnItemSelectListener { finish() }
        root.addView(back)
        setContentView(root)
        // Registered last, so surfaceCreated, and with it the camera, runs only after the content
        // view is set.
        surfaceView.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none, leaving the preview blank with no camera held.
            val cam = Camera.open() ?: return
            camera = cam
            val parameters = cam.parameters
            // supportedFocusModes can be null, which the "== true" check treats as not supported,
            // keeping the camera's default focus.
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                cam.parameters = parameters
            }
            // Rotates only the on-screen preview; the byte arrays passed to onPreviewFrame keep
            // the sensor's orientation.
            cam.setDisplayOrientation(90)
            cam.setPreviewDisplay(holder)
            cam.startPreview()
            // A one-shot callback delivers a single frame and then clears itself, so the next
            // frame is requested only after this one is handled.
            cam.setOneShotPreviewCallback(this)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any setup exception releases whatever was opened, so the camera is not left held by
            // a screen without a preview.
            releaseCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        // The size comes from the camera that delivered the frame; if it or the data is null, the
        // method returns without asking for another frame.
        val size = cam?.parameters?.previewSize
        if (data == null || size == null) {
            return
        }
        val text = decode(data, size.width, size.height)
        if (text != null) {
            val result = Intent()
            result.putExtra("result", text)
            // The caller's callBack value is copied through unchanged so it can match the result
            // to its request.
            intent.getStringExtra("callBack")?.let { result.putExtra("callBack", it) }
            setResult(RESULT_OK, result)
            finish()
        } else {
            // Uses the field rather than cam, so no new frame is requested once releaseCamera has
            // cleared it.
            camera?.setOneShotPreviewCallback(this)
        }
    }

    /** Decodes one NV21 preview frame; null when it holds no readable QR code. */
    fun decode(data: ByteArray, width: Int, height: Int): String? {
        // Crops the whole frame from (0,0) without mirroring; an NV21 frame begins with its
        // width*height luminance bytes, e.g. 1280*720 = 921600, which is what this source reads.
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No code found, or one that fails checks, gives null and the caller waits for the
            // next frame.
            null
        } finally {
            // Clears the reader's per-decode state after every attempt, whether or not it
            // succeeded.
            reader.reset()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only when finishing, since otherwise surfaceDestroyed releases the camera as the preview
        // goes away.
        if (isFinishing) {
            releaseCamera()
        }
    }

    private fun releaseCamera() {
        camera?.let {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a camera that is being released.
            it.setOneShotPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
