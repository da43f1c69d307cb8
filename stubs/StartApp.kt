/*
 * The start command's host: stands in for the phone. It starts the stand-in backend on this
 * machine, points the app at it, creates the app's providers as Android would, launches
 * MainActivity through its launcher intent (with -Dopen=... as the "open" extra), prints every
 * text on screen and saves a screenshot to target/start.png. -Dsignin=<user> starts signed in, as
 * a token kept from an earlier sign-in would. Run: mvn -q test -Dtest=StartApp. Not part of the app.
 */
package stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorriro.isp.customer.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val backend = Backend().start()
        System.setProperty("isp.api.base", backend.base)
        Host.startProviders(ctx)
        System.getProperty("signin")?.takeIf { it.isNotEmpty() }?.let {
            ctx.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", backend.tokenFor(it)).commit()
        }
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("open", it) }
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            // Gives the screen a few seconds to fetch its data from the backend.
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) { ui.waitForIdle(); Thread.sleep(200) }
            ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            val texts = ui.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            println("---- on screen ----"); texts.forEach(::println); println("-------------------")
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start.png")
        }
        backend.stop()
    }
}
