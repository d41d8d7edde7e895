/*
 * Opens whichever activity the manifest maps a recipe deep link to, through a full Robolectric
 * lifecycle. It then prints the visible texts and cart states and renders the decor view into a
 * PNG, both from the same settled view tree.
 */
package com.seltaria.cookierecipes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dil.cookie_recipes.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream

/**
 * The start: opens a recipe link as the phone does (mvn test -Dtest=StartRecipe -Dnum=N), prints
 * what the screen shows and saves a picture of it to target/recipe.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class StartRecipe {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The num system property picks the recipe and defaults to 0 when unset.
        val link = app.getString(R.string.url_for_deeplink) + "recipe?num=" + System.getProperty("num", "0")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The package manager resolves the link and the class it names is launched, so the run
        // follows the manifest's intent filter rather than a fixed activity.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<android.app.Activity>
        // setup() runs create, start, postCreate, resume and visible, so the decor view has a size
        // before drawing.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        print(root, "")
        // The bitmap matches the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(File("../recipe.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/recipe.png")
    }

    /**
     * Skips a view that is not visible together with its whole subtree; children print at the same
     * indent, so output is flat, and line breaks within a text become " | ".
     */
    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(indent + view.text.toString().replace("\n", " | "))
            is ImageView -> if (view.id == R.id.imageCart) println(indent + "[cart: " +
                (if (shadowOf(view.drawable).createdFromResId == R.drawable.icon_shopping_checked) "checked" else "unchecked") + "]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
