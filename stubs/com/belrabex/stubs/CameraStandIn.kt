/*
 * Stand-in for the phone's camera held up to a QR code, as a Robolectric shadow over Robolectric's
 * own camera: it keeps the camera that a preview callback was set on, and once showQr puts a code
 * in front of it, hands that callback a preview frame holding the code every 50 ms on the main
 * looper (ZXing's encoder, in the preview size and NV21 format the camera reports), as the camera
 * does while its preview runs. A hand is never quite still, so the code sways by up to 8 degrees
 * from frame to frame. Used by the launcher and the tests through
 * @Config(shadows = [CameraStandIn::class]).
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera, the camera the scan screen uses

package com.belrabex.stubs

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    @RealObject lateinit var real: Camera
    private var shown: BitMatrix? = null

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        if (cb != null) previewing = this else if (previewing === this) previewing = null
    }

    /** Preview frame n, the code turned about the frame's centre; frame n + 1 follows 50 ms later while the preview runs. */
    private fun frame(n: Int) {
        val qr = shown?.takeIf { previewing === this } ?: return
        val size = real.parameters.previewSize
        val angle = Math.toRadians(8 * sin(n / 2.0))
        val (c, s) = cos(angle) to sin(angle)
        // NV21: the luminance plane the size of the preview, then the chroma bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
            val dx = i % size.width - size.width / 2.0
            val dy = i / size.width - size.height / 2.0
            val x = (c * dx + s * dy + qr.width / 2.0).toInt()
            val y = (c * dy - s * dx + qr.height / 2.0).toInt()
            if (i < size.width * size.height && x in 0 until qr.width && y in 0 until qr.height && qr[x, y]) 0 else 255.toByte()
        }
        invokePreviewCallback(frame)
        Handler(Looper.getMainLooper()).postDelayed({ frame(n + 1) }, 50)
    }

    companion object {
        private var previewing: CameraStandIn? = null

        /** Holds a QR code with this text before the open preview from now on; false when no preview is open. */
        @JvmStatic
        fun showQr(text: String): Boolean {
            val camera = previewing ?: return false
            val height = camera.real.parameters.previewSize.height
            val first = camera.shown == null
            camera.shown = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height)
            if (first) camera.frame(0)
            return true
        }
    }
}
