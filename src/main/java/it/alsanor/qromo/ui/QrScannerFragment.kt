package it.alsanor.qromo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import it.alsanor.qromo.databinding.FragmentQrScannerBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera preview with QR decoding. The first decoded code is reported once, on the main thread.
 */
class QrScannerFragment : Fragment() {

    interface QrScannerListener {
        fun onQrScanned(decodedText: String)
        fun onQrScannerCancelled()
        fun onQrScannerError(error: String)
    }

    private var binding: FragmentQrScannerBinding? = null
    private var listener: QrScannerListener? = null
    private var analysisExecutor: ExecutorService? = null
    private val scanned = AtomicBoolean(false)
    private val reader = QRCodeReader()
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true
    )

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Log.d("QrScannerFragment", "camera permission denied")
            // A denial can arrive inside launch(), while the fragment is still being added.
            Handler(Looper.getMainLooper()).post {
                listener?.onQrScannerError("camera_permission_denied")
            }
        }
    }

    fun setListener(listener: QrScannerListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val currentBinding = FragmentQrScannerBinding.inflate(inflater, container, false)
        binding = currentBinding
        currentBinding.btnClose.setOnClickListener {
            listener?.onQrScannerCancelled()
        }
        return currentBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val ctx = context ?: return
        val providerFuture = ProcessCameraProvider.getInstance(ctx)
        providerFuture.addListener({
            // The view may be gone by the time the provider is ready (closed or back pressed).
            val currentBinding = binding ?: return@addListener
            try {
                val cameraProvider = providerFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(currentBinding.previewView.surfaceProvider)

                val executor = Executors.newSingleThreadExecutor()
                analysisExecutor = executor
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor) { image ->
                    try {
                        // The first plane of a YUV_420_888 frame is the luminance (Y) plane.
                        val plane = image.planes[0]
                        val buffer = plane.buffer
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        onFrame(bytes, image.width, image.height, plane.rowStride)
                    } finally {
                        image.close()
                    }
                }

                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    viewLifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
            } catch (e: Exception) {
                Log.e("QrScannerFragment", "camera start failed", e)
                val cause = e.cause ?: e
                listener?.onQrScannerError(cause.message ?: cause.toString())
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    /**
     * Decodes one luminance frame and reports its text to the listener on the main thread, only for
     * the first code found.
     */
    internal fun onFrame(bytes: ByteArray, width: Int, height: Int, rowStride: Int) {
        if (scanned.get()) return
        val text = decode(bytes, width, height, rowStride) ?: return
        if (scanned.compareAndSet(false, true)) {
            Log.d("QrScannerFragment", "QR decoded")
            Handler(Looper.getMainLooper()).post {
                listener?.onQrScanned(text)
            }
        }
    }

    private fun decode(bytes: ByteArray, width: Int, height: Int, rowStride: Int): String? {
        // The last row of a camera plane may be shorter than rowStride.
        val data = if (bytes.size < rowStride * height) bytes.copyOf(rowStride * height) else bytes
        val source = PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false)
        return synchronized(reader) {
            try {
                reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
            } catch (e: ReaderException) {
                null
            } finally {
                reader.reset()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        analysisExecutor?.shutdown()
        analysisExecutor = null
        binding = null
    }
}
