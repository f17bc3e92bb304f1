package draw.sketch.doodle

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start under Robolectric, its host here (README): the launcher intent, the splash,
 * then the main screen, saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = launchMainScreen().get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(File("target/screenshot.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Showing " + activity.javaClass.simpleName + "; screenshot in target/screenshot.png")
    }
}
