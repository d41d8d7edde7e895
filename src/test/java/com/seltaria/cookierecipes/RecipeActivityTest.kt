/*
 * Drives RecipeActivity under Robolectric through its user jobs and the rules beneath them. Each
 * test opens it with a recipe from the bundled asset list and reads results back from its recycler
 * rows, the shopping-list file, shared preferences and the database. Every check leans on the
 * adapter layout: position 0 is the header, then one row per ingredient, then the add-all button,
 * then the footer of steps and suggestions. Each test starts from reset(), which clears the
 * database, sign-in, saved list, shared recipe list and ad fill state.
 */
package com.seltaria.cookierecipes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.view.RecipeLoader
import app.view.Recipes

import com.applovin.mediation.ads.MaxInterstitialAd
import com.dil.cookie_recipes.R
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.util.Locale

/**
 * On a 2400dp-tall screen every row of list[0] is laid out together, so row() finds a holder at
 * each position; the scroll test overrides this with a 600dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RecipeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Loaded from the asset for each test instance, so positions in this list match the index each
     * Recipes carries.
     */
    private val list = RecipeLoader(app).load()
    /**
     * The same relative path IngredientsLoader builds, with the package name written out; tests
     * read and write the saved shopping list through it.
     */
    private val shopList = File("data/data/com.dil.cookie_recipes/shoplist.json")
    private val locale = Locale.getDefault()
    /**
     * lateinit because the reference can only be taken after the database is reset in reset().
     */
    private lateinit var root: DatabaseReference

    @Before
    fun reset() {
        // The reset runs before getInstance so that root is fetched after it, not from the
        // instance an earlier test wrote to.
        FirebaseDatabase.reset()
        root = FirebaseDatabase.getInstance().reference
        FirebaseAuth.getInstance().signOut()
        // With no file, IngredientsLoader falls back to an empty list for the first open.
        shopList.delete()
        // A null shared list makes the opened screen fill it; suggestion tests then read it back
        // or replace it before opening.
        HomeActivity.setRecipeList(null)
        // Only the back-press test turns fill on; every other test opens the screen with it off.
        MaxInterstitialAd.fill = false
    }

    /**
     * The calorie test switches the default locale to Spanish; restoring it keeps later tests in
     * the original language.
     */
    @After
    fun restoreLocale() = Locale.setDefault(locale)

    // One test a job

    @Test
    fun opensTheRecipeFromTheList() {
        val activity = open(list[0])
        val header = row(activity, 0)
        assertEquals("Chocolate chip cookies", text(header, R.id.textTitle))
        assertEquals(app.getString(R.string.proteinWithNumber, "5.1"), text(header, R.id.textProt))
        assertEquals(app.getString(R.string.fatWithNumber, "21.4"), text(header, R.id.textFat))
        assertEquals(app.getString(R.string.carbWithNumber, "58.2"), text(header, R.id.textCarb))
        assertEquals(app.getString(R.string.kcalWithNumber, "452.0"), text(header, R.id.textKcal))
        assertEquals("2", text(header, R.id.kolPortion))
        // Eight rows: the header, five ingredient rows, the add-all button and the footer.
        assertEquals(8, recycler(activity).adapter!!.itemCount)
        // Rows 1 to 5 hold the ingredient lines in the order of the newline-split ingredients
        // text.
        assertEquals(list[0].ingredients.split("\n"), (1..5).map { text(row(activity, it), R.id.textIngredient) })
        assertEquals(app.getString(R.string.addAllToCart), text(row(activity, 6), R.id.buttonAll))
        val footer = row(activity, 7)
        // texts() gathers every step label in the footer, so four steps give four labels.
        assertEquals(listOf("Step 1", "Step 2", "Step 3", "Step 4"), texts(footer, R.id.textStep))
        assertEquals("Cream the butter with the sugar.", texts(footer, R.id.textDirection)[0])
    }

    @Test
    fun opensTheRecipeOfALink() {
        // The deep link must resolve through the manifest to RecipeActivity, and num=3 must open
        // list[3].
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_for_deeplink) + "recipe?num=3"))
        assertEquals(RecipeActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = open(intent)
        assertEquals(list[3].title, text(row(activity, 0), R.id.textTitle))
    }

    @Test
    fun ingredientTapsFillTheShoppingList() {
        var activity = open(list[0])
        // Row 2 is the second ingredient, 120 g butter; after idle the file already holds it,
        // while one checked line leaves the button offering to add all.
        row(activity, 2).performClick()
        idle()
        assertTrue(shopList.readText().contains("120 g butter"))
        assertEquals(app.getString(R.string.addAllToCart), text(row(activity, 6), R.id.buttonAll))

        // Reopening reads the file back, so only the second cart shows as checked.
        activity = open(list[0])
        assertEquals(listOf(false, true, false, false, false), carts(activity))
        // Add-all checks all five carts and flips the label to delete; a second tap clears all
        // five again.
        row(activity, 6).performClick()
        idle()
        assertEquals(List(5) { true }, carts(activity))
        assertEquals(app.getString(R.string.delAllFromCart), text(row(activity, 6), R.id.buttonAll))
        row(activity, 6).performClick()
        idle()
        assertEquals(List(5) { false }, carts(activity))
    }

    @Test
    fun aSignedInUsersListFollowsTheDatabase() {
        // After sign-in as u1 the list mirrors to IngredientsNew/u1; row 1 is 200 g flour, and
        // value() reads the remote node back after idling.
        FirebaseAuth.getInstance().signIn("u1")
        val remote = root.child("IngredientsNew").child("u1")
        val activity = open(list[0])
        row(activity, 1).performClick()
        idle()
        assertTrue(value(remote).toString().contains("200 g flour"))

        // A remote list that holds only another recipe replaces the local one, and the next tap
        // adds this recipe's entry beside it.
        remote.setValue("{\"IngredientsNew\":[{\"000002\":[{\"0\":\"150 g oats\"}]}]}")
        idle()
        // The incoming list has no 000001 entry, so all five carts of this recipe clear.
        assertEquals(List(5) { false }, carts(activity))
        row(activity, 4).performClick()
        idle()
        // The tapped egg joins the oats entry in one file, and the remote node holds that exact
        // file text as a string.
        val saved = shopList.readText()
        assertTrue(saved.contains("150 g oats") && saved.contains("1 egg"))
        assertEquals(saved, value(remote))
    }

    @Test
    fun theHeartsKeepFavourites() {
        // The footer is bound before the header heart is tapped; its hearts must follow the tap.
        var activity = open(list[0])
        // moreRecipes holds positions in the shared list, and the footer heart acts on the first
        // one; the checks expect position 2 to store 000003.
        activity.moreRecipes = arrayListOf(2, 6, 3, 4)
        heart(activity).performClick()
        idle()
        // Favourites are six-digit numbers concatenated with no separator under
        // myfavoritesnew/numbers.
        assertEquals("000001", favourites())
        footerHeart(activity).performClick()
        assertEquals("000001000003", favourites())
        // Untapping the header heart removes only 000001 and leaves 000003 in place.
        heart(activity).performClick()
        idle()
        assertEquals("000003", favourites())
        footerHeart(activity).performClick()
        assertEquals("", favourites())

        // For a signed-in user the remote favourites decide the hearts, and a tap goes back to them.
        val remote = root.child("Favorites").child("carol")
        // The remote value is set before sign-in, so the opened screen sees it and fills the
        // header heart for 000001.
        remote.setValue("000009000001")
        FirebaseAuth.getInstance().signIn("carol")
        activity = open(list[0])
        activity.moreRecipes = arrayListOf(6, 2, 3, 4)
        assertEquals(R.drawable.ic_heart_black_24dp, resId(heart(activity)))
        heart(activity).performClick()
        idle()
        // The tap removes 000001 from the remote string and the header heart returns to the
        // outline icon.
        assertEquals("000009", value(remote))
        assertEquals(R.drawable.ic_heart_outline_black_24dp, resId(heart(activity)))
        // This outside update must reach the screen first, so the footer tap for position 6
        // appends 000007 to 000009000004 rather than to the older value.
        remote.setValue("000009000004")
        idle()
        footerHeart(activity).performClick()
        assertEquals("000009000004000007", value(remote))

        // A closed screen no longer follows them.
        activity.recreate()
        remote.setValue("000001")
        idle()
        assertEquals("000009000004000007", activity.favoritesString)
    }

    @Test
    fun theMadeButtonToggles() {
        val activity = open(list[0])
        val made = row(activity, 0).findViewById<TextView>(R.id.textMade)
        // Marking made stores 000001 under mymade/numbers and greys the label with text30; the
        // second tap leaves an empty string and restores tabActiveColor.
        made.performClick()
        assertEquals("000001", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(ContextCompat.getColor(app, R.color.text30), made.currentTextColor)
        made.performClick()
        assertEquals("", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
        assertEquals(ContextCompat.getColor(app, R.color.tabActiveColor), made.currentTextColor)
    }

    @Test
    fun reviewsGiveMarksAndPreviews() {
        // Every recipe gets the same three reviews, so the header and each footer suggestion show
        // the same figures.
        for (recipe in list) postReviews(recipe.number)
        val activity = open(list[0])
        val header = row(activity, 0)
        // Stars 5, 3 and 4 average to 4.0 over three reviews.
        assertEquals("4.0", text(header, R.id.textMark))
        assertEquals("(3)", text(header, R.id.textKol))
        assertEquals(app.getString(R.string.textMarksWithValue, 3), text(header, R.id.textMarks))
        // The header previews a single review, that of the first review's author.
        assertEquals(listOf("Ann"), texts(header, R.id.textName))
        val footer = row(activity, 7)
        // Each of the four suggestions shows count 3 and a whole-number mark of 4; the four cards
        // split across two view ids, so both lists are joined.
        assertEquals(List(4) { "3" }, texts(footer, R.id.textKol) + texts(footer, R.id.textKol2))
        assertEquals(List(4) { "4" }, texts(footer, R.id.textMark) + texts(footer, R.id.textMark2))

        // A review without a star count adds nothing to the mark but still counts.
        posts().child("000001").child("d").setValue(mapOf("author" to "Dee", "body" to "Nice"))
        idle()
        assertEquals("3.0", text(row(activity, 0), R.id.textMark))
    }

    @Test
    fun readAllAndWriteOpenTheirScreensOnline() {
        postReviews(1)
        val activity = open(list[0])
        row(activity, 0).findViewById<View>(R.id.buttonReadAll).performClick()
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(FeedbacksActivity::class.java.name, started.component!!.className)
        // The review screens receive the padded number as text, not the int.
        assertEquals("000001", started.getStringExtra("numRecipe"))
        assertEquals(list[0].title, started.getStringExtra("titleRecipe"))

        row(activity, 0).findViewById<View>(R.id.addLayout).performClick()
        started = shadowOf(activity).nextStartedActivity
        // Signed out, the add button opens registration, tagged with the screen it came from;
        // signed in, it opens the review editor.
        assertEquals(RegistrationActivity::class.java.name, started.component!!.className)
        assertEquals("Recipe", started.getStringExtra("fromActivity"))
        FirebaseAuth.getInstance().signIn("u1")
        row(activity, 0).findViewById<View>(R.id.addLayout).performClick()
        assertEquals(WriteReviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With no active network neither button starts anything; instead each shows the
        // no-connection snackbar, and idle lets the snackbar post.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (button in listOf(R.id.buttonReadAll, R.id.addLayout)) {
            row(activity, 0).findViewById<View>(button).performClick()
            idle()
            assertNull(shadowOf(activity).nextStartedActivity)
            assertEquals(app.getString(R.string.noInternetConnection), snackbar(activity))
        }
    }

    @Test
    fun eachPlanButtonOpensItsOwnCalendarEvent() {
        val activity = open(list[0])
        // Both event titles end in this quoted recipe title, after prepareText for the header and
        // prepareText2 for the footer.
        val title = " \"" + list[0].title + " \""
        row(activity, 0).findViewById<View>(R.id.textCalendar).performClick()
        val headerRequest = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_CALENDAR), headerRequest.requestedPermissions.toList())
        // A second request from the footer gives another request code; the results are then
        // delivered footer first, so each code must keep its own title.
        row(activity, 7).findViewById<View>(R.id.buttonPlanFooter).performClick()
        val footerRequest = shadowOf(activity).lastRequestedPermission
        // Clears earlier starts so nextStartedActivity returns the calendar events.
        shadowOf(activity).clearNextStartedActivities()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(footerRequest.requestCode, footerRequest.requestedPermissions, granted)
        var event = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals(app.getString(R.string.prepareText2) + title, event.getStringExtra(CalendarContract.Events.TITLE))
        activity.onRequestPermissionsResult(headerRequest.requestCode, headerRequest.requestedPermissions, granted)
        event = shadowOf(activity).nextStartedActivity
        assertEquals(app.getString(R.string.prepareText) + title, event.getStringExtra(CalendarContract.Events.TITLE))
    }

    @Test
    fun theCalorieShortcutOpensKcalExceptInSpanish() {
        var activity = open(list[0])
        row(activity, 7).findViewById<View>(R.id.buttonKcal).performClick()
        assertEquals(KcalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Under a Spanish default locale the footer is built with no calorie button at all.
        Locale.setDefault(Locale("es"))
        activity = open(list[0])
        assertNull(row(activity, 7).findViewById<View>(R.id.buttonKcal))
    }

    @Test
    @Config(qualifiers = "w411dp-h600dp")
    fun suggestionsSwitchTheRecipeAndUpScrollsToTheTop() {
        val activity = open(list[0])
        // The 600dp screen cannot hold all eight rows, so the footer is scrolled into view before
        // row(7) can find it.
        activity.layoutManager.scrollToPosition(7)
        idle()
        row(activity, 7).findViewById<View>(R.id.buttonUp).performClick()
        idle()
        // Up leaves the header as the first visible row.
        assertEquals(0, activity.layoutManager.findFirstVisibleItemPosition())

        activity.layoutManager.scrollToPosition(7)
        idle()
        // Read after opening: the screen filled the shared list that reset() cleared, and
        // moreRecipes indexes into it.
        val suggestion = HomeActivity.getRecipeList()!![activity.moreRecipes[0]]
        // The card belongs to the first suggestion, so the header then shows that recipe.
        row(activity, 7).findViewById<View>(R.id.cardView).performClick()
        idle()
        assertEquals(suggestion.title, text(row(activity, 0), R.id.textTitle))
    }

    @Test
    fun theLastRecipeOfTheListIsSuggestedToo() {
        // With a one-recipe shared list all four suggestion slots repeat list[9], so its last and
        // only position must be selectable.
        HomeActivity.setRecipeList(arrayListOf(list[9]))
        val footer = row(open(list[0]), 7)
        assertEquals(List(4) { list[9].title }, texts(footer, R.id.textTitle) + texts(footer, R.id.textTitle2))
    }

    @Test
    fun shareSendsTheShortLinkOfTheRecipe() {
        // Each share action, once idle lets the link build, starts a chooser whose wrapped send
        // intent carries the link as text.
        val links = listOf(list[0], list[1]).map { recipe ->
            val activity = open(recipe)
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
            idle()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            Uri.parse(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        val domain = Uri.parse(app.getString(R.string.domen_deeplink))
        // Each link must use the short-link domain and carry no link parameter, and the two
        // recipes must get different links.
        for (link in links) {
            assertEquals(domain.authority, link.authority)
            assertNull(link.getQueryParameter("link"))
        }
        assertTrue(links[0] != links[1])
    }

    @Test
    fun openingARecipeIndexesIt() {
        open(list[0])
        val base = app.getString(R.string.url_for_recipes)
        // Indexed under the deep-link base plus recipe and the padded number.
        val indexed = FirebaseAppIndex.getInstance(app).index[app.getString(R.string.url_for_deeplink) + "recipe000001"]!!
        assertEquals(list[0].title, indexed.name)
        // Each ingredient and each step is followed by a comma and a space, with one newline
        // between the two parts: lines a and b give "a, b, ".
        assertEquals(
            list[0].ingredients.split("\n").joinToString("") { "$it, " } + "\n" +
                    list[0].steps.split("\n").joinToString("") { "$it, " },
            indexed.description
        )
        // The image lives under the recipes base and the database path, as images/img plus the
        // padded number and .jpg.
        assertEquals(base + app.getString(R.string.path_to_database) + "images/img000001.jpg", indexed.image)
    }

    @Test
    fun authorAndCategoryOpenTheirLists() {
        // The first asset recipe with an author uid shows the author row and hides the category
        // row.
        val byUser = list.first { it.uid.isNotEmpty() }
        var activity = open(byUser)
        var header = row(activity, 0)
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.authorLayout).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.categoryLayout).visibility)
        // A Glide target tag on the photo view shows that a load was started into it.
        assertNotNull(header.findViewById<View>(R.id.photoUser).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
        header.findViewById<TextView>(R.id.nameUser).apply { assertEquals(byUser.author, text) }.performClick()
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(UserRecipesListActivity::class.java.name, started.component!!.className)
        assertEquals(byUser.uid, started.getStringExtra("userUid"))

        // Category 100 is labelled breakfast, and its row opens CategoryActivity with num 100.
        val breakfast = list.first { it.category == 100 }
        activity = open(breakfast)
        header = row(activity, 0)
        assertEquals(View.GONE, header.findViewById<View>(R.id.authorLayout).visibility)
        assertEquals(app.getString(R.string.textBreakfast), text(header, R.id.nameCategory))
        header.findViewById<View>(R.id.categoryLayout).performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, started.component!!.className)
        assertEquals(100, started.getIntExtra("num", 0))
    }

    @Test
    fun adsAreRequestedOnlyWithoutPremiumOrAFreshReward() {
        val hour = 3_600_000L
        // Pairs a stored preference with whether ads are expected: none, premium, a reward 23
        // hours old, one 24 hours old, and the timestamp 7; a reward younger than 24 hours
        // suppresses ads, and at 24 hours it has lapsed.
        val cases = listOf(
            null to true, ("premium" to "1") to false,
            ("reward" to (System.currentTimeMillis() - 23 * hour).toString()) to false,
            ("reward" to (System.currentTimeMillis() - 24 * hour).toString()) to true,
            ("reward" to "7") to true
        )
        for ((prefs, ads) in cases) {
            // Logs and both preference files are cleared each round, then the case's value is
            // stored under numbers.
            ShadowLog.reset()
            for (name in listOf("premium", "reward")) app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            if (prefs != null) app.getSharedPreferences(prefs.first, Context.MODE_PRIVATE).edit().putString("numbers", prefs.second).commit()
            val activity = open(list[0])
            // Each ad kind is counted by its log tag: expected ads need all four tags logged, none
            // expected needs all four silent, and a mix fails both.
            val requests = listOf("AdView", "InterstitialAd", "MaxAdView", "MaxInterstitialAd").map { ShadowLog.getLogsForTag(it).size }
            assertEquals(prefs.toString(), ads, requests.all { it > 0 })
            assertEquals(prefs.toString(), !ads, requests.all { it == 0 })
            // When ads load, the fallback banner must be a direct child of mainLayout.
            if (ads) assertEquals(activity.findViewById<View>(R.id.mainLayout), activity.appLovinBannerView!!.parent)
        }
    }

    @Test
    fun backShowsAReadyInterstitialAndFinishes() {
        // With fill on, the interstitial is ready by the time back is pressed.
        MaxInterstitialAd.fill = true
        val activity = open(list[0])
        activity.onBackPressed()
        // Back shows the ad and also finishes within the same call, without waiting for the ad to
        // close.
        assertTrue(ShadowLog.getLogsForTag("MaxInterstitialAd").any { it.msg.startsWith("show") })
        assertTrue(activity.isFinishing)
    }

    // The rules that the jobs rest on

    @Test
    fun numbersArePaddedAndRounded() {
        val activity = open(list[0])
        // Numbers shorter than six digits gain leading zeros; longer ones come back unchanged.
        assertEquals("000042", activity.padRecipeNumber("42"))
        assertEquals("1234567", activity.padRecipeNumber("1234567"))
        // 2.675f is stored a little below 2.675, so the expected 2.68 shows that roundUp does not
        // round that exact binary value to nearest.
        assertEquals(BigDecimal("2.68"), activity.roundUp(2.675f, 2))
    }

    @Test
    fun portionsHaveAFloorAndShortNutritionIsHidden() {
        // recipe() gives one ingredient; with 250 as the fifth nutrition value the portion count
        // still shows 1.
        var header = row(open(recipe("1/2/3/4/250", "a")), 0)
        assertEquals("1", text(header, R.id.kolPortion))
        // With only four nutrition values both the calorie and the portion rows are hidden.
        header = row(open(recipe("1/2/3/4", "a")), 0)
        assertEquals(View.GONE, header.findViewById<View>(R.id.kcalLayout).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.portionLayout).visibility)
    }

    @Test
    fun aRecipeWithoutIngredientsCountsAsAllChecked() {
        val activity = open(recipe("1/2/3/4/5", ""))
        // An empty ingredients text gives no ingredient rows: header, button and footer make 3,
        // and the button moves to position 1.
        assertEquals(3, recycler(activity).adapter!!.itemCount)
        // With no ingredient to check, all of them count as checked, so the button offers
        // deletion.
        assertTrue(activity.areAllIngredientsChecked())
        assertEquals(app.getString(R.string.delAllFromCart), text(row(activity, 1), R.id.buttonAll))
    }

    @Test
    fun aSwitchLeavesTheReviewsOfTheRecipesBehind() {
        // The first open suggests list[9]; the shared list is then swapped to list[8], so
        // switchRecipe(0) moves the screen to list[8].
        HomeActivity.setRecipeList(arrayListOf(list[9]))
        val activity = open(list[0])
        HomeActivity.setRecipeList(arrayListOf(list[8]))
        activity.switchRecipe(0)
        // Reviews posted after the switch for numbers 1 and 10 must reach neither the header mark
        // nor any suggestion count.
        postReviews(1)
        postReviews(10)
        idle()
        assertEquals("0", text(row(activity, 0), R.id.textMark))
        assertEquals(List(4) { 0 }, activity.kolCounts)
    }

    @Test
    fun anEmptiedEntryLeavesTheShoppingList() {
        // The saved file holds entry 000001 with only 1 egg, the fourth ingredient, beside another
        // recipe's entry.
        shopList.writeText("{\"IngredientsNew\":[{\"000001\":[{\"0\":\"1 egg\"}]},{\"000002\":[{\"0\":\"150 g oats\"}]}]}")
        val activity = open(list[0])
        assertEquals(listOf(false, false, false, true, false), carts(activity))
        // Unchecking the egg empties entry 000001, so the entry is removed whole rather than left
        // as an empty array.
        row(activity, 4).performClick()
        assertEquals("{\"IngredientsNew\":[{\"000002\":[{\"0\":\"150 g oats\"}]}]}", shopList.readText())
        // Checking row 5 recreates the entry at the end of the array, after 000002.
        row(activity, 5).performClick()
        assertEquals(
            "{\"IngredientsNew\":[{\"000002\":[{\"0\":\"150 g oats\"}]},{\"000001\":[{\"0\":\"150 g chocolate chips\"}]}]}",
            shopList.readText()
        )
    }

    // Helpers

    private fun open(recipe: Recipes) =
        open(Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipe)))

    /** The screen is drawn before the database answers, as on a device. */
    private fun open(intent: Intent): RecipeActivity {
        // Stops short of visible(), so the recycler can be measured by hand first.
        val controller = Robolectric.buildActivity(RecipeActivity::class.java, intent).create().start().postCreate(null).resume()
        val metrics = app.resources.displayMetrics
        // Laying the recycler out at screen size binds its rows before idle() lets any database
        // reply through.
        recycler(controller.get()).apply {
            measure(exactly(metrics.widthPixels), exactly(metrics.heightPixels))
            layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        controller.visible()
        idle()
        return controller.get()
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Number 99 with one-line steps; callers choose the nutrition and ingredient text under test.
     */
    private fun recipe(nutrition: String, ingredients: String) = Recipes().apply {
        number = 99
        title = "Test"
        this.ingredients = ingredients
        steps = "1. Bake."
        this.nutrition = nutrition
    }

    /**
     * Runs main-looper tasks due within the next 100 ms, short delayed posts included, not only
     * those ready now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun recycler(activity: RecipeActivity) = activity.findViewById<RecyclerView>(R.id.recycle)

    /**
     * Throws when the position has no laid-out holder, which is why footer checks need that row on
     * screen.
     */
    private fun row(activity: RecipeActivity, position: Int) =
        recycler(activity).findViewHolderForAdapterPosition(position)!!.itemView

    private fun heart(activity: RecipeActivity) = row(activity, 0).findViewById<ImageView>(R.id.buttonFavor)

    /**
     * Row 7 is the footer only for a five-ingredient recipe such as list[0]; findViewById returns
     * the first heart in it, the first suggestion's.
     */
    private fun footerHeart(activity: RecipeActivity) = row(activity, 7).findViewById<ImageView>(R.id.buttonFavor)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Walks the whole subtree and collects every TextView with the id, for rows that repeat one id
     * across steps or suggestion cards.
     */
    private fun texts(view: View, id: Int): List<String> = when {
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Drawables are compared by the resource they were created from; no pixels are inspected.
     */
    private fun resId(image: ImageView) = shadowOf(image.drawable).createdFromResId

    /**
     * Positions 1 to 5 are the ingredient rows of list[0]; an entry is true where that cart shows
     * the checked icon.
     */
    private fun carts(activity: RecipeActivity) = (1..5).map {
        resId(row(activity, it).findViewById(R.id.imageCart)) == R.drawable.icon_shopping_checked
    }

    private fun favourites() =
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null)

    private fun snackbar(activity: RecipeActivity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    private fun posts() = root.child(app.getString(R.string.name_database_posts)).child("user-posts")

    /**
     * Three reviews with stars 5, 3 and 4 under the six-digit number, e.g. 1 becomes 000001.
     */
    private fun postReviews(number: Int) {
        posts().child("%06d".format(number)).setValue(
            mapOf(
                "a" to mapOf("starCount" to 5, "author" to "Ann", "body" to "Lovely", "uid" to "x", "photoUser" to ""),
                "b" to mapOf("starCount" to 3, "author" to "Bob", "body" to "Fine enough", "uid" to "y", "photoUser" to ""),
                "c" to mapOf("starCount" to 4, "author" to "Cy", "body" to "ok", "uid" to "z", "photoUser" to "")
            )
        )
    }

    /**
     * Reads the node once; if no reply arrives within idle(), the result stays null.
     */
    private fun value(ref: DatabaseReference): Any? {
        var result: Any? = null
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                result = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
        idle()
        return result
    }
}
