/*
 * Launches the app without KasaRule, so the licence check goes to the default server or to the URL
 * given as a property. It then prints every text in each Compose root's semantics tree and saves a
 * PNG of the screen. NATIVE graphics mode lets captureToImage draw real pixels under Robolectric.
 */
package me.fenrolin.kasa

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app under Robolectric, prints the texts on screen and writes
 * target/start.png. `-Dlicenca.url=...` sets the app's licence-server setting first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Stored before launch, because the view model reads the URL at each check.
        System.getProperty("licenca.url")?.let { prefs().edit().putString("licenca_url", it).commit() }
        ActivityScenario.launch(MainActivity::class.java)
        // The check runs on an IO thread, so the test waits a fixed time for it to finish.
        Thread.sleep(3000) // the licence check at start
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun print(n: androidx.compose.ui.semantics.SemanticsNode) {
                // Walks the tree depth first, printing a node's texts before those of its
                // children.
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.children.forEach(::print)
            }
            print(root)
        }
        File("target/start.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screen written to target/start.png")
    }
}
