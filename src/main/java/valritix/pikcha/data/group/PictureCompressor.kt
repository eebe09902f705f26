package valritix.pikcha.data.group

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import valritix.pikcha.domain.group.model.PictureEdit
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a picked picture into the JPEG that is uploaded: the [PictureEdit] applied as the
 * picture editor shows it, scaled down to at most [MAX_SIDE] pixels on the longer side.
 */
class PictureCompressor(private val context: Context) {

    /** Throws when [uri] can't be read or decoded as a picture. */
    suspend fun compress(uri: Uri, edit: PictureEdit?): ByteArray = withContext(Dispatchers.Default) {
        val source = decode(uri)
        // Image units, as in the editor: the picture is 1 high and `aspect` wide, centred on 0.
        val e = edit ?: PictureEdit.initial(source.width.toFloat() / source.height)
        val cropWidth = e.cropRight - e.cropLeft
        val cropHeight = e.cropBottom - e.cropTop
        // Output pixels per image unit: the source's own resolution, capped by MAX_SIDE.
        val unit = min(source.height.toFloat(), MAX_SIDE / max(cropWidth, cropHeight))
        val out = Bitmap.createBitmap(
            max(1, (cropWidth * unit).roundToInt()),
            max(1, (cropHeight * unit).roundToInt()),
            Bitmap.Config.ARGB_8888,
        )
        // The editor's layer: zoom and rotation about the picture's centre, then the offset;
        // then the crop rectangle's top-left becomes the output's origin.
        val matrix = Matrix().apply {
            setTranslate(-source.width / 2f, -source.height / 2f)
            postScale(e.zoom * unit / source.height, e.zoom * unit / source.height)
            postRotate(e.rotation)
            postTranslate((e.offsetX - e.cropLeft) * unit, (e.offsetY - e.cropTop) * unit)
        }
        Canvas(out).apply {
            // What the crop takes outside the picture shows as black, like the editor's backdrop.
            drawColor(Color.BLACK)
            drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        source.recycle()
        ByteArrayOutputStream().use { stream ->
            out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
            out.recycle()
            stream.toByteArray()
        }
    }

    /** Decodes [uri] upright (EXIF orientation applied), subsampled to about twice [MAX_SIDE]. */
    private fun decode(uri: Uri): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not a picture: $uri")
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2 * MAX_SIDE) sample *= 2
        val bitmap = resolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("not a picture: $uri")
        val orientation = runCatching {
            resolver.openInputStream(uri)!!.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val upright = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
            }
        }
        if (upright.isIdentity) return bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, upright, true)
            .also { if (it !== bitmap) bitmap.recycle() }
    }

    private companion object {
        const val MAX_SIDE = 2048
        const val JPEG_QUALITY = 85
    }
}
