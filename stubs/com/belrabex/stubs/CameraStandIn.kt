/*
 * Stand-in for the phone's camera showing a QR code, as a Robolectric shadow over Robolectric's own
 * camera: it keeps the camera that a preview callback was set on, and showQr hands that callback a
 * preview frame holding the code (ZXing's encoder, in the preview size and NV21 format the camera
 * reports), as the camera does. Used by the launcher and the tests through
 * @Config(shadows = [CameraStandIn::class]).
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera, the camera the scan screen uses

package com.belrabex.stubs

import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    @RealObject lateinit var real: Camera

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        if (cb != null) previewing = this else if (previewing === this) previewing = null
    }

    companion object {
        private var previewing: CameraStandIn? = null

        /** One preview frame showing a QR code with this text; false when no preview is open. */
        @JvmStatic
        fun showQr(text: String): Boolean {
            val camera = previewing ?: return false
            val size = camera.real.parameters.previewSize
            val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
            // NV21: the luminance plane the size of the preview, then the chroma bytes.
            val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
                val x = i % size.width
                val y = i / size.width
                if (y < size.height && x < qr.width && qr[x, y]) 0 else 255.toByte()
            }
            camera.invokePreviewCallback(frame)
            return true
        }
    }
}
