package com.veltevex.messaging.presentation.CaptureImageActivity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.utils.CachedDocumentsUtil
import com.google.common.util.concurrent.ListenableFuture

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Activity that captures a photo with the back camera and returns its Uri as the result.
 */
class CaptureImageActivity : AppCompatActivity() {
    /**
     * Assigned only once the camera provider listener has bound the use cases, so reading it
     * earlier throws an uninitialized-property exception.
     */
    lateinit var camera: Camera
    lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private val viewModel: CaptureImageViewModel by viewModels { ViewModelFactory() }
    private var isTorchOn = false

    var imageCapture: ImageCapture? = null

    /// Overriding the function that is to be called when the Activity is created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_image)

        /**
        Starting the camera if the required permissions are already granted,
        otherwise requesting them from the user.
         */
        if (allPermissionsGranted(this, REQUIRED_PERMISSIONS)) {
            startCamera()
        } else {
            requestPermissions(this, REQUIRED_PERMISSIONS)
        }

        findViewById<ImageView>(R.id.btn_capture_image).setOnClickListener { takePhoto() }
        // Before the camera is bound there is no torch to switch.
        findViewById<ImageView>(R.id.btn_flash_light).setOnClickListener {
            if (!::camera.isInitialized) return@setOnClickListener
            isTorchOn = !isTorchOn
            camera.cameraControl.enableTorch(isTorchOn)
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.btn_retake).setOnClickListener { showImage(false) }
    }

    /// This method set up the camera on the activity
    private fun startCamera() {
        /// Getting the object of ProcessCameraProvider
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor after the provider future completes, so the get()
        // call in bindPreview does not block.
        cameraProviderFuture.addListener(
            {
                bindPreview(
                    this,
                    cameraProviderFuture,
                    findViewById(R.id.preview_view)
                ) { camera, imageCapture ->
                    this@CaptureImageActivity.imageCapture = imageCapture
                    this@CaptureImageActivity.camera = camera
                }
            }, ContextCompat.getMainExecutor(this)
        )
    }

    /// Binding the camera use cases to the given lifecycle owner
    private fun bindPreview(
        lifecycleOwner: LifecycleOwner,
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        previewView: PreviewView,
        vararg useCases: UseCase,
        onPrepared: (Camera, ImageCapture) -> Unit = { _, _ -> }
    ) {
        /// Getting the object of ProcessCameraProvider
        val cameraProvider = cameraProviderFuture.get()

        /// Creating a "preview object" to render the feed from the camera to the user
        val preview: Preview = Preview.Builder().build()

        /// Setting up the surface provider on previewView widget to render the camera feed
        preview.setSurfaceProvider(previewView.surfaceProvider)

        /// Selecting the camera
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // Creating ImageCapture object to capture still image
        val captureBuilder = ImageCapture.Builder()
        // Latency is favoured over quality, which matches the small target resolution set below.
        captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        // Width 480 and height 640 give a portrait 3:4 target; CameraX may pick the nearest
        // supported size instead.
        val resolution = Size(480, 640)
        captureBuilder.setTargetResolution(resolution)
        val imageCapture = captureBuilder.build()


        /// Unbinding the previous camera binds to prevent any errors
        cameraProvider.unbindAll()

        /// Binding the lifecycle to the camera
        val camera =
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture, *useCases)
        // Handing both objects back through the callback keeps the capture button inert until
        // binding has finished, because takePhoto skips a null imageCapture.
        onPrepared(camera, imageCapture)
    }

    /// This function takes the photo from the preview and allows us to process the image.
    private fun takePhoto() {
        /// Disabling the capture button while the image is being handled
        val cameraCapturedButton = findViewById<ImageView>(R.id.btn_capture_image)
        // Re-enabled by showImage, or at once when the capture fails or the camera isn't bound yet.
        cameraCapturedButton.isEnabled = false

        /// Selecting our preview view prepared in the layout of the Activity
        val previewView = findViewById<PreviewView>(R.id.preview_view)

        /// Take the animation that is to be shown when the picture is taken.
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_image_capture)

        /// Starting the animation we took above
        previewView.startAnimation(animation)

        /// Getting our file to save the clicked image
        val file = CachedDocumentsUtil.getFile(this, ".jpg")

        // Create output options object which contains file + metadata
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

        // Capturing the image into the file, if the camera has been prepared
        if (imageCapture == null) cameraCapturedButton.isEnabled = true
        imageCapture?.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                /// If any error occurs
                override fun onError(exc: ImageCaptureException) {
                    Log.d(javaClass.toString(), "Photo capture failed: ${exc.message}", exc)
                    cameraCapturedButton.isEnabled = true
                }

                /// On success
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // The Uri is built from the file chosen before capture rather than from the
                    // output results, so it always points at that file.
                    val savedUri = Uri.fromFile(file)
                    // Kept in the ViewModel so the save button can return it after a configuration
                    // change recreates the Activity.
                    viewModel.savedUri = savedUri
                    Log.d(javaClass.toString(), "Photo capture succeeded: $savedUri")
                    // Runs on the main thread before the preview is shown, so the displayed image
                    // already carries the corrected rotation.
                    alignImageRotation(file)
                    showImage(true, savedUri)
                }
            })
    }

    /// This function aligns the rotation of the image and save after rotation.
    private fun alignImageRotation(file: File) {
        try {
            val ei = ExifInterface(file.path)
            val orientation: Int = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            // ORIENTATION_NORMAL is the fallback, so files without the tag return early and keep
            // their original bytes.
            var rotationDegrees = 0
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationDegrees = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationDegrees = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationDegrees = 270
                // Nothing to rotate, the file stays untouched
                else -> return
            }

            val rotationMatrix = Matrix()
            rotationMatrix.postRotate(rotationDegrees.toFloat())

            // A null decode makes the !! below throw a NullPointerException, which neither catch
            // block handles.
            val imageBitmap = file.inputStream().use { BitmapFactory.decodeStream(it, null, null) }

            // Create a new bitmap from the original using the matrix to transform it
            val rotatedBitmap = Bitmap.createBitmap(imageBitmap!!, 0,
                0, imageBitmap.width, imageBitmap.height, rotationMatrix, true)

            // Save to the .jpg file in JPEG format; no orientation tag is written, so viewers do
            // not rotate it a second time.
            FileOutputStream(file).use { fOut ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            }

        } catch (e: IOException) {
            // Failures are only logged; the file is left as it was and the image is still shown.
            Log.w("TAG", "-- Error in setting image")
        } catch (oom: OutOfMemoryError) {
            // A full-size bitmap plus its rotated copy can exhaust memory; in that case the
            // unrotated file is kept.
            Log.w("TAG", "-- OOM Error in setting image")
        }
    }

    /// Function for showing the image on our Activity screen and handling the events
    fun showImage(isShow: Boolean, uri: Uri? = null) {
        val animation = AnimationUtils.loadAnimation(
            this,
            if (isShow) R.anim.slide_in_rtl else R.anim.slide_out_ltr
        )
        findViewById<LinearLayout>(R.id.ll_captured_image).startAnimation(animation)
        findViewById<LinearLayout>(R.id.ll_captured_image).visibility =
            if (isShow) View.VISIBLE else View.GONE

        // A null uri, as passed by the retake button, clears the displayed image.
        findViewById<ImageView>(R.id.iv_image).setImageURI(uri)
        // The capture button stays disabled while a result is shown, so only one capture can be
        // pending.
        findViewById<ImageView>(R.id.btn_capture_image).isEnabled = !isShow

        // The listener is set again on every call; it always returns the latest savedUri, even
        // after a retake.
        findViewById<ImageView>(R.id.btn_save).setOnClickListener {
            val intent = Intent()
            intent.data = viewModel.savedUri
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    /// Setting up the result from the current Activity if the user clicks on the back button of mobile.
    override fun onBackPressed() {
        // Set before super so the caller sees RESULT_CANCELED once the Activity finishes.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /// This function is responsible for the action that is to be taken when the permission results fetched.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Start Camera init if all permissions granted
        if (handleRequestPermissionsResult(this, requestCode, permissions)) {
            startCamera()
        } else {
            // Any denied permission, or a result with another request code, closes the Activity.
            finish() // If we do not have permission
        }
    }

    /// Checks whether every given permission has been granted
    private fun allPermissionsGranted(activity: Activity, permissions: Array<String>): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    /// Asks the user for the given permissions
    private fun requestPermissions(activity: Activity, permissions: Array<String>) {
        // The request code has to match the check in handleRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, permissions, CAMERA_PERMISSION_REQUEST)
    }

    /// Returns true if the result belongs to our request and all permissions are granted
    private fun handleRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>
    ): Boolean {
        var granted = false
        // Permissions are checked again through checkSelfPermission, so grantResults is not read.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (allPermissionsGranted(activity, permissions)) {
                granted = true
            } else {
                Toast.makeText(activity, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show()
            }
        }
        return granted
    }

}
