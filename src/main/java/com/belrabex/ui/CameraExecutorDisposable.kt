/*
 * Ties an executor's lifetime to a DisposableEffect: disposal calls shutdown, so queued tasks
 * finish but new ones are refused.
 */
package com.belrabex.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class CameraExecutorDisposable(private val cameraExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
    }
}
