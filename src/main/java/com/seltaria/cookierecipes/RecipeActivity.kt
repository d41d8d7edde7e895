/*
 * Shows one recipe as a scrolling list and keeps its favorite, made, shopping-list and review
 * state in step with local preferences, a local JSON file and the Firebase Realtime Database.
 * onCreate takes the recipe from the launching intent, or from a link's num parameter, and draws
 * four random suggestions from the shared list on HomeActivity. It then runs loadPreferences,
 * initRecyclerView, initFirebase, loadShoppingList and loadMoreRecipesRatings in that order, since
 * each reads state an earlier one sets. The inner RecipeAdapter lays out a header, one row per
 * ingredient, a check-all row and a footer, and database listeners refresh it by position.
 * switchRecipe detaches every listener and repeats that setup for another recipe in place, and ads
 * load only when neither premium nor a recent reward is present.
 */
package com.seltaria.cookierecipes

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dil.cookie_recipes.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import com.safedk.android.utils.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.view.Recipes
import app.view.RecipeLoader
import app.view.IngredientsLoader
import app.view.ViewIdGenerator

/**
 * All screen state lives in fields shared by the inner adapter, the database listeners and the
 * click handlers. The adapter reads these fields only when a position is bound, so a change shows
 * on screen only after that position is notified.
 */
class RecipeActivity : AppCompatActivity() {

    /**
     * The banner references belong to this RecipeActivity instance alone.
     */
    var bannerAdView: AdView? = null

    /**
     * Created only after the Google banner fails to load and null otherwise; the lifecycle methods
     * skip it while it is null.
     */
    var appLovinBannerView: MaxAdView? = null

    /**
     * This is set in onCreate, and showSnackbar anchors on it.
     */
    var mainLayout: ConstraintLayout? = null
        private set

    /**
     * The recipe on screen is always recipes[0]; parseRecipe, the header and openUserRecipes read
     * that slot, and switchRecipe refills this same list instead of replacing it.
     */
    lateinit var recipes: ArrayList<Recipes>
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerView.Adapter<*>
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Holds four positions into HomeActivity's recipe list. kolCounts and kolStars run parallel to
     * it, and the footer shows picks 0 and 2 in its first row and picks 1 and 3 in its second.
     */
    lateinit var moreRecipes: ArrayList<Int>
    /**
     * Six-digit padded recipe number; for example 42 becomes 000042. It keys the reviews node and
     * the shopping-list entry, and it is compared against the six-character chunks of the
     * favorites and made strings. It must therefore be set before loadPreferences,
     * refreshIngredients and initFirebase run.
     */
    var numRecipe = ""
        private set
    /**
     * Device language code; the footer leaves out the calorie button when this is es.
     */
    var language = ""
        private set
    private var recipeIndex = 0

    /**
     * True when numRecipe matches one of the six-character chunks of favoritesString.
     * loadPreferences and the favorites listener recompute it, and toggleFavorite flips it.
     */
    var favorited = false
    /**
     * Same rule as favorited, but checked against madeString.
     */
    private var made = false

    // SharedPreferences for local storage
    private lateinit var favoritesPrefs: SharedPreferences
    /**
     * Reassigned to the premium preferences file on every hasPremiumAccess call.
     */
    private lateinit var settings2Prefs: SharedPreferences
    private lateinit var madePrefs: SharedPreferences

    // Favorites and made recipes are stored as concatenated six-digit recipe numbers
    var favoritesString: String? = ""
    private var madeString: String? = ""

    // Firebase objects
    private lateinit var databaseRef: DatabaseReference
    /**
     * Points at IngredientsNew/<uid> only while a user is signed in. saveShoppingList pushes to it
     * only when it is non-null, so a signed-out user's list stays on the device.
     */
    var shopListRef: DatabaseReference? = null
        private set
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Reviews node of the current recipe; onDestroy detaches its listener directly and again
     * through listeners.
     */
    private lateinit var recipeRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener
    /**
     * Favorites/<uid> of the signed-in user. Every favorite toggle writes the whole favorites
     * string here when this is set.
     */
    private var favoritesRef: DatabaseReference? = null
    // Each database listener this screen attaches, removed by switchRecipe and onDestroy.
    private val listeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    lateinit var appContext: Context

    // The HashMap below is needed
    // to check for selected ingredients
    private var checkedMap = HashMap<Int, Boolean>()

    /**
     * The whole shopping list, shaped as {"IngredientsNew": [ {<recipe number>: [ {"0": line},
     * {"1": line} ]}, ... ]}. refreshIngredients loads it and saveShoppingList rebuilds it.
     */
    lateinit var ingredientsObject: JSONObject
    /**
     * The IngredientsNew array. saveShoppingList edits it and then wraps it in a new
     * ingredientsObject.
     */
    private var ingredientsArray = JSONArray()
    /**
     * The checked lines stored for numRecipe, or an empty array when the recipe has no entry.
     */
    private var ingredientsForRecipe = JSONArray()
    /**
     * Position of this recipe's entry in ingredientsArray, or -1 while no entry is known.
     */
    private var recipeArrayIndex = -1
    /**
     * saveShoppingList sets this to true after pushing to the database. The shopping-list listener
     * then ignores the one callback caused by that write and sets the flag back to false.
     */
    var shoplistSynced = false

    /**
     * Average stars for each suggestion, parallel to moreRecipes. Entries stay 0 until that
     * suggestion's listener reports.
     */
    var kolStars = ArrayList<Float>()
        private set
    /**
     * Review count for each suggestion, parallel to moreRecipes.
     */
    var kolCounts = ArrayList<Int>()
        private set

    // Ads
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created only by loadMaxInterstitial, which runs after the Google banner fails. onResume
     * reloads it only once it exists.
     */
    private var appLovinInterstitial: MaxInterstitialAd? = null

    /**
     * The favorites and made files both use the key numbers; the file names keep the two sets
     * apart.
     */
    private val favoritesPrefsName = "myfavoritesnew"
    private val favoritesKey = "numbers"
    private val madePrefsName = "mymade"
    private val madeKey = "numbers"
    private val premiumPrefsName = "premium"
    private val premiumKey = "numbers"
    /**
     * Calendar request code for the header button; the footer button uses this value plus one.
     */
    private val permissionRequestCode = 20

    /**
     * Set by parseRecipe. It appears in calendar events, share preview tags and the app index
     * entry, and it is passed to the review screens.
     */
    private var recipeTitle = ""

    /**
     * This same list object is handed to RecipeAdapter. Clearing or filling it changes the
     * adapter's item count directly.
     */
    private val ingredients: ArrayList<String> = ArrayList()
    /**
     * parseRecipe appends steps here without clearing, so switchRecipe clears the list first.
     */
    private val directions: ArrayList<String> = ArrayList()

    /**
     * Map keys for each entry in reviews. The initFirebase listener fills them and the header
     * reads them.
     */
    var ratingKey = "RATING"
        private set
    var nameKey = "NAME"
        private set
    var imageKey = "IMAGE"
        private set
    var bodyKey = "BODY"
        private set
    var uidKey = "UID"
        private set

    /**
     * One map per review of the current recipe, with every value stored as a string. The list is
     * cleared and refilled on each change of the reviews node.
     */
    private lateinit var reviews: ArrayList<HashMap<String, Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)

        // Deep link data, used only when no recipe arrived as an extra.
        val appLinkData = this.intent.data

        reviews = ArrayList()
        checkedMap = HashMap()

        mainLayout = findViewById(R.id.mainLayout)

        appContext = this
        recyclerView = findViewById(R.id.recycle)

        // The extra named numRecipe carries a list of Recipes, not a number. If the extra is
        // missing, the list starts empty.
        recipes = this.intent.getSerializableExtra("numRecipe") as ArrayList<Recipes>? ?: ArrayList()

        // Loads HomeActivity's shared list from the bundled JSON when it is null or empty, because
        // the suggestions and the link lookup index into it.
        if (HomeActivity.getRecipeList() == null || HomeActivity.getRecipeList()!!.isEmpty()) {
            val loader = RecipeLoader(appContext)
            val recipesFromJson = loader.load()
            HomeActivity.setRecipeList(recipesFromJson)
        }

        // With no recipe passed in, the link must carry a num query parameter, which is used
        // directly as a position in the shared list. For example, ?num=12 shows
        // getRecipeList()[12]. A launch with neither the extra nor such a link throws on the
        // non-null assertions.
        if (recipes.isEmpty()) {
            val loader = RecipeLoader(appContext)
            val recipesFromJson = loader.load()
            HomeActivity.setRecipeList(recipesFromJson)

            recipes = ArrayList()
            val num = appLinkData!!.getQueryParameter("num")
            recipes.add(HomeActivity.getRecipeList()!![num!!.toInt()])
        }

        // Draws four suggestion positions and zeroes their counts and averages, so the footer can
        // bind before any rating arrives.
        moreRecipes = ArrayList()

        for (i in 0..3) {
            if (HomeActivity.getRecipeList() == null && HomeActivity.getRecipeList()!!.size <= 0) {
                val loader = RecipeLoader(appContext)
                val recipesFromJson = loader.load()
                HomeActivity.setRecipeList(recipesFromJson)

                moreRecipes.add((0 until 50).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            } else {
                // This picks from 0 to size - 1 inclusive. The four draws are independent, so a
                // recipe can appear twice or match the recipe being shown.
                moreRecipes.add((0 until HomeActivity.getRecipeList()!!.size).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            }
        }

        // Every later database key and favorites or made chunk comparison uses this padded form.
        numRecipe = padRecipeNumber(recipes[0].number.toString())

        language = Locale.getDefault().language

        ingredients.clear()

        // Needs numRecipe, because it decides favorited and made by comparing against it.
        loadPreferences()

        // Must run before initFirebase, whose review listener notifies the adapter and whose
        // loadRecipeData reads the parsed ingredient and step lines.
        initRecyclerView()

        setupToolbar()

        initFirebase()

        // Needs firebaseAuth from initFirebase and the ingredient lines from initRecyclerView to
        // build checkedMap.
        loadShoppingList()

        initBannerAd()

        // Uses databaseRef, which initFirebase sets.
        loadMoreRecipesRatings()

    }

    /**
     * Only the first menu item gets a handler. Returning false leaves the click unconsumed, so
     * normal menu handling still runs after shareRecipe.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe, menu)
        menu.getItem(0).setOnMenuItemClickListener {
            shareRecipe()
            false
        }
        return true
    }

    /**
     * Attaches a favorites listener every time the screen starts; loadFavorites does nothing
     * without a signed-in user.
     */
    override fun onStart() {
        super.onStart()
        loadFavorites()
    }

    /**
     * Resumes the banners. For users without premium, it reloads only the interstitials that have
     * already been created; a null one stays null here.
     */
    override fun onResume() {
        super.onResume()
        if (bannerAdView != null) {
            bannerAdView!!.resume()
        }
        if (appLovinBannerView != null) {
            appLovinBannerView!!.startAutoRefresh()
        }
        if (!hasPremiumAccess()) {
            if (appLovinInterstitial != null) {
                loadMaxInterstitial()
            }
            if (interstitialAd != null) {
                loadInterstitialAd()
            }
        }
        // Reloads the shared list if it was emptied while the screen was away, since the
        // suggestions and switchRecipe index into it.
        if (HomeActivity.getRecipeList() == null || HomeActivity.getRecipeList()!!.isEmpty()) {
            val loader = RecipeLoader(appContext)
            val recipesFromJson = loader.load()
            HomeActivity.setRecipeList(recipesFromJson)
        }
    }

    /**
     * Pauses the Google banner and stops AppLovin auto-refresh while the screen is hidden;
     * onResume undoes both.
     */
    override fun onPause() {
        if (bannerAdView != null) {
            bannerAdView!!.pause()
        }
        if (appLovinBannerView != null) {
            appLovinBannerView!!.stopAutoRefresh()
        }
        super.onPause()
    }

    /**
     * Detaches every database listener this screen attached, so none of them touch the adapter
     * after the screen is gone, then destroys whichever banners exist.
     */
    override fun onDestroy() {
        recipeRef.removeEventListener(recipeListener)
        for ((ref, listener) in listeners) ref.removeEventListener(listener)
        System.gc()
        if (bannerAdView != null) {
            bannerAdView!!.destroy()
        }
        if (appLovinBannerView != null) {
            appLovinBannerView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Shows a ready AppLovin interstitial and a loaded Google interstitial, then performs the
     * normal back action. The toolbar arrow also comes through here.
     */
    override fun onBackPressed() {
        if (appLovinInterstitial != null) {
            if (appLovinInterstitial!!.isReady) {
                appLovinInterstitial!!.showAd()
            }
        }
        if (interstitialAd != null) {
            interstitialAd?.show(this)
        }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The header's button asks with code 20 and the footer's with 21, so a grant continues
        // with the event of the button that asked.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) checkCalendarPermission()
            if (requestCode == permissionRequestCode + 1) checkSecondCalendarPermission()
        }
    }

    /**
     * Logs the screen view, attaches a live listener to the reviews of numRecipe, and publishes
     * the recipe to the app index. switchRecipe calls this again, so recipeRef and recipeListener
     * are replaced each time.
     */
    private fun initFirebase() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        firebaseAnalytics.logEvent("recipe_screen", bundle)

        databaseRef = FirebaseDatabase.getInstance().reference
        // The reviews path is <posts name from resources>/user-posts/<six-digit number>.
        recipeRef = databaseRef.child(getText(R.string.name_database_posts).toString())
            .child("user-posts")
            .child(numRecipe)
        // keepSynced keeps a local copy of this node, so the listener can also answer from the
        // cache.
        recipeRef.keepSynced(true)

        firebaseAuth = FirebaseAuth.getInstance()

        recipeListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each child of the node is one review stored as a map. Its fields are copied with
                // toString, so a missing field becomes the text null, which the header then counts
                // as 0 stars.
                val rec = dataSnapshot.childrenCount.toInt()
                reviews.clear()
                if (rec > 0) {
                    val arr = (dataSnapshot.value as Map<*, *>?)!!.values.toTypedArray()

                    for (i in 0 until rec) {
                        val hashMap = HashMap<String, Any>()
                        hashMap[ratingKey] = (arr[i] as java.util.HashMap<*, *>).get("starCount").toString()
                        hashMap[nameKey] = (arr[i] as java.util.HashMap<*, *>).get("author").toString()
                        hashMap[bodyKey] = (arr[i] as java.util.HashMap<*, *>).get("body").toString()
                        hashMap[uidKey] = (arr[i] as java.util.HashMap<*, *>).get("uid").toString()
                        hashMap[imageKey] = (arr[i] as java.util.HashMap<*, *>).get("photoUser").toString()
                        reviews.add(hashMap)
                    }
                    // Only the header shows reviews, so only position 0 is rebound. When the node
                    // has no children, the list is cleared but the header is not rebound.
                    adapter.notifyItemChanged(0)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
            }
        }

        recipeRef.addValueEventListener(recipeListener)
        listeners.add(recipeRef to recipeListener)

        loadRecipeData()

    }

    /**
     * Opens the list of recipes by the author of recipes[0], identified by that recipe's uid.
     */
    private fun openUserRecipes() {
        val intent = Intent(this@RecipeActivity, UserRecipesListActivity::class.java)
        intent.putExtra("userUid", recipes[0].uid)
        safeStartActivity(this@RecipeActivity, intent)
    }

    /**
     * Returns true when the premium file holds any non-empty value, or when a reward is less than
     * a day old. For example, with no premium value and a reward stamp from two hours ago, the
     * result is true.
     */
    private fun hasPremiumAccess(): Boolean {
        settings2Prefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)
        var numbers = ""
        if (settings2Prefs.contains(premiumKey)) numbers = settings2Prefs.getString(premiumKey, "")!!
        if (numbers.isEmpty() && isRewardActive()) numbers = "1"

        return numbers.isNotEmpty()
    }

    /**
     * Flips made and repaints the button. Adding appends numRecipe to the made string; removing
     * keeps every other six-character chunk. For example, 000012000034 with numRecipe 000034
     * becomes 000012.
     */
    private fun toggleMade(madeBtn: TextView) {
        val editor = madePrefs.edit()

        if (!made) {
            madeBtn.setTextColor(ContextCompat.getColor(this, R.color.text30))
            made = true
            // Appending does not check for an existing copy; the removal loop below drops every
            // copy.
            madeString = madeString!! + numRecipe
            editor.putString(madeKey, madeString)
            editor.apply()
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            firebaseAnalytics.logEvent("add_to_made", params)

            val messageAdded = getText(R.string.addedToMade) as String
            showSnackbar(messageAdded)
        } else {
            madeBtn.setTextColor(ContextCompat.getColor(this, R.color.tabActiveColor))
            made = false
            val madeAfter = java.lang.StringBuilder()
            // Integer division means a tail shorter than six characters is not copied into the
            // rebuilt string.
            for (i in 0 until madeString!!.length / 6) {
                if (madeString!!.substring(i * 6, i * 6 + 6) != numRecipe) {
                    madeAfter.append(madeString!!.substring(i * 6, i * 6 + 6))
                }
            }
            // Saves only when the rebuilt string differs from the stored one.
            if (madeAfter.toString() != madeString) {
                madeString = madeAfter.toString()
                editor.putString(madeKey, madeString)
                editor.apply()
            }

            val messageDelled = getText(R.string.dellFromMade) as String
            showSnackbar(messageDelled)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            firebaseAnalytics.logEvent("dell_from_made", params)
        }

    }

    /**
     * Same chunk scheme as toggleMade, applied to favoritesString. It also mirrors the result to
     * the user's favorites node and logs the wishlist event.
     */
    private fun toggleFavorite(icon: ImageView) {
        val editor = favoritesPrefs.edit()

        if (!favorited) {
            favorited = true
            icon.setImageResource(R.drawable.ic_heart_black_24dp)
            icon.setColorFilter(
                ContextCompat.getColor(
                    appContext,
                    R.color.activeFavor
                )
            )
            favoritesString = favoritesString!! + numRecipe
            editor.putString(favoritesKey, favoritesString)
            editor.apply()

            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            firebaseAnalytics.logEvent(
                FirebaseAnalytics.Event.ADD_TO_WISHLIST, params
            )

            // The whole favorites string is written, not just the change; the listener in
            // loadFavorites then reads it back.
            if (favoritesRef != null) favoritesRef!!.setValue(favoritesString)

            val messageAdded = getText(R.string.addedToFavorites) as String
            showSnackbar(messageAdded)

        } else {
            icon.setImageResource(R.drawable.ic_heart_outline_black_24dp)
            icon.setColorFilter(
                ContextCompat.getColor(
                    appContext,
                    R.color.tintForIcon
                )
            )
            favorited = false
            val favoritesAfter = java.lang.StringBuilder()
            for (i in 0 until favoritesString!!.length / 6) {
                if (favoritesString!!.substring(i * 6, i * 6 + 6) != numRecipe) {
                    favoritesAfter.append(favoritesString!!.substring(i * 6, i * 6 + 6))
                }
            }
            if (favoritesAfter.toString() != favoritesString) {
                favoritesString = favoritesAfter.toString()
                editor.putString(favoritesKey, favoritesString)
                editor.apply()
            }
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            firebaseAnalytics.logEvent("dell_from_wishlist", params)

            // Mirrors the shortened string so the remote copy drops this recipe too.
            if (favoritesRef != null) favoritesRef!!.setValue(favoritesString)

            val messageDeleted = getText(R.string.dellFromFavorites) as String
            showSnackbar(messageDeleted)
        }
        // The footer's hearts read favoritesString only when bound, so the footer is rebound.
        adapter.notifyItemChanged(ingredients.size + 2)

    }

    private fun openKcal() {
        val intent = Intent(this@RecipeActivity, KcalActivity::class.java)
        safeStartActivity(this@RecipeActivity, intent)

    }

    /**
     * Opens the full review list only while a network connection is active, passing the padded
     * number and the title; without a connection a snackbar appears instead.
     */
    private fun openFeedbacks() {
        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            var intent = Intent(this@RecipeActivity, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe", numRecipe)
            intent.putExtra("titleRecipe", recipeTitle)
            safeStartActivity(this@RecipeActivity, intent)
        } else {
            val messageNoInternet = getText(R.string.noInternetConnection) as String
            showSnackbar(messageNoInternet)
        }
    }

    /**
     * Writing a review needs both a connection and a signed-in user. A signed-out user is sent to
     * registration with fromActivity set to Recipe.
     */
    private fun openWriteReview() {
        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            if (firebaseAuth.currentUser != null) {
                val intent = Intent(this@RecipeActivity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe", numRecipe)
                intent.putExtra("titleRecipe", recipeTitle)
                safeStartActivity(this@RecipeActivity, intent)
            } else {
                val intent = Intent(this@RecipeActivity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                safeStartActivity(this@RecipeActivity, intent)
            }
        } else {
            val messageNoInternet = getText(R.string.noInternetConnection) as String
            showSnackbar(messageNoInternet)
        }
    }

    /**
     * Only users without premium get ads. The Google interstitial and banner are requested first;
     * if the banner fails, its listener swaps in the AppLovin banner and interstitial.
     */
    private fun initBannerAd() {
        if (!hasPremiumAccess()) {

            // Requested up front so it can be ready when the user goes back.
            loadInterstitialAd()

            val parent = findViewById<ConstraintLayout>(R.id.mainLayout)
            bannerAdView = AdView(this)
            if (parent != null) {
                parent.addView(bannerAdView)
                // addView gave the banner ConstraintLayout params; these pin it to the bottom of
                // mainLayout, centered between both sides.
                val params = bannerAdView!!.layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = R.id.mainLayout
                params.endToEnd = R.id.mainLayout
                params.bottomToBottom = R.id.mainLayout
                bannerAdView!!.id = ViewCompat.generateViewId()
                bannerAdView!!.adUnitId = getString(R.string.banner_recipe)
                // Width comes from getBannerSize, so the banner fits the current orientation.
                bannerAdView!!.adSize = getBannerSize()
                val adRequest = AdRequest.Builder().build()
                bannerAdView!!.loadAd(adRequest)

                bannerAdView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Clearing the Google interstitial stops onResume and onBackPressed from
                        // using it, so AppLovin covers both ad formats from here on.
                        interstitialAd = null
                        parent.removeView(bannerAdView)
                        bannerAdView = null

                        loadMaxInterstitial()

                        appLovinBannerView = MaxAdView(
                            getString(R.string.appLovinBanner),
                            appContext
                        )
                        appLovinBannerView!!.id = ViewIdGenerator.generateViewId()
                        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)

                        // addView converts these FrameLayout params into ConstraintLayout params
                        // with the same width and height, which is why the cast below succeeds.
                        appLovinBannerView?.layoutParams =
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)

                        if (parent != null) {
                            parent.addView(appLovinBannerView)

                            val params1 =
                                appLovinBannerView!!.layoutParams as ConstraintLayout.LayoutParams
                            params1.startToStart = R.id.mainLayout
                            params1.endToEnd = R.id.mainLayout
                            params1.bottomToBottom = R.id.mainLayout
                            appLovinBannerView!!.id = ViewCompat.generateViewId()
                            appLovinBannerView!!.loadAd()

                            appLovinBannerView!!
                                .setListener(MaxAdViewAdListener())

                        }

                        super.onAdFailedToLoad(adError)
                    }

                    // Once the banner shows, the list's bottom is tied to the banner's top, so the
                    // last rows are not hidden behind it.
                    override fun onAdLoaded() {
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(mainLayout)
                        constraintSet.connect(
                            R.id.recycle,
                            ConstraintSet.BOTTOM,
                            bannerAdView!!.id,
                            ConstraintSet.TOP
                        )
                        constraintSet.applyTo(mainLayout)
                    }
                }
            }
        }
    }

    /**
     * Parses the current recipe first so the new adapter counts its ingredient lines. A fresh
     * adapter is built on every call, including calls from switchRecipe.
     */
    private fun initRecyclerView() {
        parseRecipe()
        recyclerView.setHasFixedSize(true)

        adapter = RecipeAdapter(ingredients)

        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    /**
     * On success the loaded ad is stored for onBackPressed; on failure the field is cleared.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.interstitial),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd1: InterstitialAd) {
                    interstitialAd = interstitialAd1
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /**
     * Each call creates a new AppLovin interstitial and starts loading it. MaxInterstitialListener
     * receives a fresh flag holder and this activity.
     */
    private fun loadMaxInterstitial() {

        val mRetryAttempt = Ref.BooleanRef()
        appLovinInterstitial = MaxInterstitialAd(getString(R.string.appLovinInterstitial), this)
        appLovinInterstitial!!.setListener(
            MaxInterstitialListener(
                mRetryAttempt,
                this
            )
        )
        appLovinInterstitial!!.loadAd()

    }

    /**
     * Opens the calendar insert screen with a title and description built from string resources
     * and the quoted recipe title. safeStartActivity lets an ActivityNotFoundException through
     * when no app handles the insert, and this method catches it.
     */
    private fun addEventToCalendar() {
        try {
            val intent: Intent = Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(
                    CalendarContract.Events.TITLE,
                    getText(R.string.prepareText).toString() + " \"" + recipeTitle + " \""
                )
                .putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    getText(R.string.textDescriptionEvent).toString() + " \"" + recipeTitle + " \""
                )
            safeStartActivity(this, intent)
        } catch (e: ActivityNotFoundException) {

        }
    }

    /**
     * Same as addEventToCalendar, but with the second pair of title and description strings, used
     * by the footer button.
     */
    private fun addSecondEventToCalendar() {
        try {
            val intent2 = Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(
                    CalendarContract.Events.TITLE,
                    getText(R.string.prepareText2).toString() + " \"" + recipeTitle + " \""
                )
                .putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    getText(R.string.textDescriptionEvent2).toString() + " \"" + recipeTitle + " \""
                )
            safeStartActivity(this, intent2)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * On API 23 and later, asks for WRITE_CALENDAR with code 20 first. On a grant,
     * onRequestPermissionsResult calls this method again, which now finds the permission and opens
     * the calendar. On older versions the permission is granted at install, so the event screen
     * opens directly.
     */
    private fun checkCalendarPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
            } else {
                addEventToCalendar()
            }
        } else {
            addEventToCalendar()
        }
    }

    /**
     * Same flow as checkCalendarPermission, but with request code 21 and the footer's event.
     */
    private fun checkSecondCalendarPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode + 1)
            } else {
                addSecondEventToCalendar()
            }
        } else {
            addSecondEventToCalendar()
        }
    }

    /**
     * The reward file stores a time stamp in milliseconds. The reward counts as active when the
     * stamp has more than one character and is less than one day (86,400,000 ms) old. For example,
     * a stamp 3,600,000 ms old passes and one 90,000,000 ms old does not. parseLong throws on text
     * that is not a whole number.
     */
    private fun isRewardActive(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val settings2Prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
        var rewardString = ""
        if (settings2Prefs.contains("numbers")) rewardString = settings2Prefs.getString("numbers", "")!!
        var rewardBoolean = false

        if (rewardString.length > 1
            && currentTimeMillis - java.lang.Long.parseLong(rewardString) < TimeUnit.DAYS.toMillis(1)
        ) {
            rewardBoolean = true
        }
        return rewardBoolean
    }

    private fun shareRecipe() {
        // numRecipe is already six digits, so padding it again leaves it unchanged. For example,
        // 000042 gives a link ending in recipe000042.html.
        val deepLink = getString(R.string.url_for_deeplink) + "recipe" + padRecipeNumber(numRecipe) + ".html"
        val uriImage =
            getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + padRecipeNumber(
                numRecipe
            ) + ".jpg"
        val domen = getString(R.string.domen_deeplink)
        val intentImage = Uri.parse(uriImage)

        val uriLink = Uri.parse(deepLink)
        // Collects the first three ingredient lines, separated by newlines, as the link's preview
        // description; shorter lists use every line.
        var ingredientsString = ""
        for (i in ingredients.indices) {
            ingredientsString += ingredients[i]
            if (i == 2) {
                break
            } else ingredientsString += "\n"
        }

        val myLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(uriLink)
            .setDomainUriPrefix(domen)
        // The minimum app version comes from a string resource and must parse as an integer.
        val myParameters = DynamicLink.AndroidParameters.Builder(packageName)
            .setMinimumVersion(getString(R.string.version_for_share_link).toInt())
            .build()
        val mySocial = DynamicLink.SocialMetaTagParameters.Builder()
            .setTitle(recipeTitle)
            .setDescription(ingredientsString)
            .setImageUrl(intentImage)
            .build()
        val myLink2 = myLink
            .setAndroidParameters(myParameters)
            .setSocialMetaTagParameters(mySocial)
            .buildDynamicLink()
        val dynamicUri = myLink2.uri

        val activity = this

        // Shortening runs asynchronously. The chooser opens and the share is logged only on
        // success, and a failed request shows nothing.
        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLongLink(dynamicUri)
            .buildShortDynamicLink()
            .addOnSuccessListener { dynamicLink: ShortDynamicLink ->
                val link: Uri? = dynamicLink.shortLink
                val intentShare = Intent(Intent.ACTION_SEND)
                intentShare.type = "text/plain"
                intentShare.putExtra(Intent.EXTRA_TEXT, link.toString())
                safeStartActivity(
                    activity,
                    Intent.createChooser(
                        intentShare,
                        activity.getText(R.string.textShare)
                    )
                )

                val paramsFirebase = Bundle()
                paramsFirebase.putString(FirebaseAnalytics.Param.ITEM_ID, "share_dynamic_link")
                paramsFirebase.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
                activity.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, paramsFirebase)
            }
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.
     */
    private fun getBannerSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            adWidth
        )
    }

    /**
     * Clears the title and sets a tinted left-arrow icon before the toolbar is installed as the
     * action bar.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""

        var upArrow = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_arrow_left_black_24dp,
            null
        )
        upArrow = DrawableCompat.wrap(upArrow!!)
        DrawableCompat.setTint(
            upArrow,
            ContextCompat.getColor(appContext, R.color.tintForToolbar)
        )

        toolbar.navigationIcon = upArrow

        setSupportActionBar(toolbar)

        // The arrow goes through onBackPressed, so interstitials also show on this path.
        toolbar.setNavigationOnClickListener { onBackPressed() }

    }

    /**
     * Anchored on mainLayout, which onCreate sets before anything here can call this.
     */
    private fun showSnackbar(string: String) {
        val snack = Snackbar.make(mainLayout!!, string, Snackbar.LENGTH_SHORT)
        snack.show()
    }

    // Pads a recipe number with leading zeros to six digits
    fun padRecipeNumber(value: String): String {
        // Adds at most five zeros, one per check, so any value of one to five characters ends at
        // six: 7 becomes 000007 and 1234 becomes 001234. Longer values come back unchanged.
        var numberRecipe = value
        if (numberRecipe.length < 6) {
            numberRecipe = "0$numberRecipe"
        }
        if (numberRecipe.length < 6) numberRecipe =
            "0$numberRecipe"
        if (numberRecipe.length < 6) {
            numberRecipe = "0$numberRecipe"
        }
        if (numberRecipe.length < 6) numberRecipe =
            "0$numberRecipe"
        if (numberRecipe.length < 6) {
            numberRecipe = "0$numberRecipe"
        }

        return numberRecipe
    }

    /**
     * Builds the BigDecimal from the float's printed string, so rounding works on the digits as
     * shown. For example, 4.25f gives 4.3 with one digit, and 3.5f gives 4 with zero digits, using
     * half-up rounding.
     */
    fun roundUp(value: Float, digits: Int): BigDecimal {
        return BigDecimal("" + value).setScale(digits, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Loads <recipes URL><images path>images/imgNNNNNN.webp at up to 512 by 512, center-cropped
     * and cached on disk. The header also passes category image strings through here, padded like
     * recipe numbers. It is skipped once the activity is finishing or destroyed, because
     * Glide.with rejects a destroyed activity.
     */
    private fun loadRecipeThumbnail(number: String, imageView: ImageView) {

        val numberCurrent = padRecipeNumber(number)
        val uri =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_images) + "images/img$numberCurrent.webp"

        if (isContextValid(this)) {
            Glide.with(this)
                .load(uri)
                .apply(
                    RequestOptions()
                        .placeholder(
                            ContextCompat.getDrawable(
                                appContext,
                                R.drawable.empty_image
                            )
                        )
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(512, 512)
                )
                .into(imageView)
        }

    }

    /**
     * Same URL and checks as loadRecipeThumbnail, at 256 by 256, for the suggestion cards.
     */
    fun loadRecipeImage(num: String, image: ImageView) {

        val numberCurrent = padRecipeNumber(num)
        val uri =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_images) + "images/img$numberCurrent.webp"

        if (isContextValid(this)) {
            Glide.with(this)
                .load(uri)
                .apply(
                    RequestOptions()
                        .placeholder(
                            ContextCompat.getDrawable(
                                appContext,
                                R.drawable.empty_image
                            )
                        )
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(256, 256)
                )
                .into(image)
        }

    }

    /**
     * First builds checkedMap from the local file, then, for a signed-in user, listens to the
     * remote shopping list. The first remote value decides which copy wins.
     */
    private fun loadShoppingList() {
        databaseRef = FirebaseDatabase.getInstance().reference

        val firebaseUser = firebaseAuth.currentUser
        refreshIngredients()
        if (firebaseUser != null) {
            shopListRef =
                databaseRef.child("IngredientsNew").child(firebaseUser.uid)
            shopListRef!!.keepSynced(true)
            // The listener is recorded so switchRecipe and onDestroy can detach it.
            listeners.add(shopListRef!! to shopListRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!shoplistSynced) {
                        if (dataSnapshot.value != null) {
                            val jsonSting = dataSnapshot.value!!.toString()
                            // The remote value is the list's JSON stored as a string, so its text
                            // is tested for the top-level key. Any other value, or an empty node,
                            // is overwritten with the local list.
                            if (jsonSting.contains("{\"IngredientsNew\"")) {
                                try {
                                    // The remote list replaces the local file, then checkedMap is
                                    // rebuilt and every row is rebound.
                                    val file =
                                        File("data/data/" + packageName + "/shoplist.json")
                                    file.delete()

                                    val fOut = FileOutputStream(file)
                                    val myOutWriter = OutputStreamWriter(fOut)
                                    myOutWriter.write(jsonSting)
                                    myOutWriter.close()
                                } catch (e: Throwable) {
                                }

                                refreshIngredients()
                                adapter.notifyDataSetChanged()

                            } else {
                                if (shopListRef != null) shopListRef!!.setValue(
                                    ingredientsObject.toString()
                                )
                            }
                        } else {
                            if (shopListRef != null) shopListRef!!.setValue(
                                ingredientsObject.toString()
                            )
                        }
                    } else {
                        // This branch swallows the callback caused by this screen's own write.
                        shoplistSynced = false
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }))
        }

    }

    /**
     * For a signed-in user, keeps favoritesString in step with Favorites/<uid>. An empty remote
     * node leaves the local string as it is.
     */
    fun loadFavorites() {
        val firebaseUser = firebaseAuth.currentUser
        if (firebaseUser != null) {
            favoritesRef = databaseRef.child("Favorites").child(firebaseUser.uid)
            favoritesRef!!.keepSynced(true)
            listeners.add(favoritesRef!! to favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        // The remote value replaces the locally loaded favoritesString, and
                        // favorited is recomputed from it. The header and footer hearts follow.
                        favoritesString = dataSnapshot.value!!.toString()
                        favorited = false
                        if (favoritesString != null) {
                            for (i in 0 until favoritesString!!.length / 6) {
                                if (favoritesString!!.substring(i * 6, i * 6 + 6) == numRecipe) {
                                    favorited = true
                                }
                            }
                        }
                        adapter.notifyItemChanged(0)
                        adapter.notifyItemChanged(ingredients.size + 2)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }))
        }
    }

    /**
     * Reloads the shopping list from the local file, finds this recipe's entry, and rebuilds
     * checkedMap from it. It must run after numRecipe and the ingredient lines are set.
     */
    fun refreshIngredients() {
        ingredientsObject = JSONObject()
        ingredientsArray = JSONArray()
        ingredientsForRecipe = JSONArray()
        recipeArrayIndex = -1
        appContext = this
        ingredientsObject = IngredientsLoader(appContext).load()
        try {
            val jsonArray = ingredientsObject.getJSONArray("IngredientsNew")
            ingredientsArray = jsonArray
            val length = jsonArray.length()
            for (i in 0 until length) {
                val obj = ingredientsArray.getJSONObject(i)
                // The first object that holds this recipe number wins, and its position becomes
                // recipeArrayIndex, which saveShoppingList overwrites. With no match the index
                // stays -1, so the next save appends a new entry.
                if (obj.has(numRecipe)) {
                    ingredientsForRecipe = obj.getJSONArray(numRecipe)
                    recipeArrayIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Builds checkedMap with one entry per ingredient line, set to true when stored object j
        // holds that exact line under key j. For example, stored [{"0":"2 eggs"},{"1":"sugar"}]
        // checks the rows whose text is 2 eggs and sugar.
        for (i in 0 until ingredients.size) {
            checkedMap[i] = false
            for (j in 0 until ingredientsForRecipe.length()) {
                var string: String
                try {
                    string = ingredientsForRecipe.getJSONObject(j).getString(j.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    string = ""
                }
                if (ingredients[i] == string) {
                    checkedMap[i] = true
                    break
                }
            }
        }
    }

    /**
     * Turns the checked rows into this recipe's entry in the shopping list, then writes the whole
     * list to the local file and, when signed in, to the database.
     */
    fun saveShoppingList() {
        val checkedIngredients = ArrayList<String>()
        // Relies on checkedMap holding keys 0 to size - 1, which is how refreshIngredients builds
        // it.
        for (i in 0 until checkedMap.size) {
            if (checkedMap[i]!!) {
                checkedIngredients.add(ingredients[i])
            }
        }

        val array = JSONArray()
        for (i in 0 until checkedIngredients.size) {
            try {
                val obj = JSONObject()
                // Keys restart at 0 for the checked lines only, matching how refreshIngredients
                // reads them back.
                obj.put(i.toString(), checkedIngredients[i])
                array.put(obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val recipeObject = JSONObject()
        try {
            recipeObject.put(numRecipe, array)
            if (recipeArrayIndex >= 0) {
                if (array.length() > 0) {
                    // Overwrites this recipe's entry in place.
                    ingredientsArray.put(recipeArrayIndex, recipeObject)
                } else {
                    // Drop this recipe's entry from the shopping list
                    val remaining = JSONArray()
                    for (i in 0 until ingredientsArray.length()) {
                        if (i != recipeArrayIndex) {
                            remaining.put(ingredientsArray.get(i))
                        }
                    }
                    ingredientsArray = JSONArray()
                    for (i in 0 until remaining.length()) {
                        ingredientsArray.put(remaining.get(i))
                    }
                    // Pointing the index one past the end makes the next non-empty save append
                    // through put(index, value). For example, with three entries, removing index 1
                    // leaves two, and the index becomes 2.
                    recipeArrayIndex = ingredientsArray.length()
                }
            } else {
                // With no known entry, even an empty selection is appended, and the index then
                // points at it so later saves overwrite it.
                recipeArrayIndex = ingredientsArray.length()
                ingredientsArray.put(recipeObject)
            }
            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            val file = File("data/data/" + packageName + "/shoplist.json")
            file.delete()

            val fOut = FileOutputStream(file)
            val myOutWriter = OutputStreamWriter(fOut)
            myOutWriter.write(ingredientsObject.toString())
            // The remote copy is written before the local file is closed, and shoplistSynced marks
            // the callback that write will cause.
            if (shopListRef != null) {
                shopListRef!!.setValue(ingredientsObject.toString())
                shoplistSynced = true
            }
            myOutWriter.close()
        } catch (e: Throwable) {
            // Any failure, whether in the file or the database call, is shown as a snackbar with
            // the exception text.
            showSnackbar("Exception: $e")
        }
    }

    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
    }

    /**
     * Returns true for an empty map, so a recipe with no ingredient lines counts as all checked.
     */
    fun areAllIngredientsChecked(): Boolean {
        var allChecked = true
        for (i in 0 until checkedMap.size) {
            if (!checkedMap[i]!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    /**
     * Shows another recipe in the same activity. It detaches every listener first, so callbacks
     * for the old recipe stop, then resets per-recipe state and repeats the onCreate setup in
     * dependency order.
     */
    fun switchRecipe(index: Int) {
        for ((ref, listener) in listeners) ref.removeEventListener(listener)
        listeners.clear()
        reviews.clear()
        checkedMap.clear()
        recipes.clear()
        // index is used directly as a position in the shared list; the suggestion cards pass each
        // recipe's index field.
        recipes.add(HomeActivity.getRecipeList()!![index])
        if (HomeActivity.getRecipeList() == null || HomeActivity.getRecipeList()!!.isEmpty()) {
            val loader = RecipeLoader(appContext)
            val recipesFromJson = loader.load()
            HomeActivity.setRecipeList(recipesFromJson)
        }

        moreRecipes = ArrayList()
        kolCounts.clear()
        kolStars.clear()

        for (i in 0..3) {
            if (HomeActivity.getRecipeList() == null && HomeActivity.getRecipeList()!!.size <= 0) {
                val loader = RecipeLoader(appContext)
                val recipesFromJson = loader.load()
                HomeActivity.setRecipeList(recipesFromJson)

                moreRecipes.add((0 until 50).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            } else {
                // The same draw as in onCreate: positions 0 to size - 1, independent, and repeats
                // are possible.
                moreRecipes.add((0 until HomeActivity.getRecipeList()!!.size).random())
                kolCounts.add(0)
                kolStars.add(0.0f)
            }
        }

        // Set before loadPreferences, initFirebase and loadShoppingList, which all key on it.
        numRecipe = padRecipeNumber(recipes[0].number.toString())

        language = Locale.getDefault().language

        ingredients.clear()
        reviews.clear()
        directions.clear()
        // Reset so the first shopping-list callback for the new recipe is not taken for the echo
        // of a write.
        shoplistSynced = false
        recipeArrayIndex = -1

        loadPreferences()
        // A new adapter replaces the old one, so the whole list is rebound with the new lines.
        initRecyclerView()
        // Called here because onStart does not run again when the recipe changes in place.
        loadFavorites()
        setupToolbar()
        initFirebase()
        loadShoppingList()
        loadMoreRecipesRatings()
    }

    // Publishes the current recipe to the app index
    private fun loadRecipeData() {

        // Builds the description from the ingredient lines and then the steps, each followed by a
        // comma. For example, flour and sugar with one step 1. Mix give flour, sugar, then a
        // newline and 1. Mix,.
        var directionString = "\n"
        for (i in directions.indices) {
            directionString += directions[i] + ", "
        }

        var ingredientString = ""
        for (i in ingredients.indices) {
            ingredientString += ingredients[i] + ", "
        }

        // The index image uses the .jpg path under the database folder, while the on-screen images
        // use .webp under the images path.
        val uriImage =
            getText(R.string.url_for_recipes).toString() + getText(R.string.path_to_database) + "images/img" + numRecipe + ".jpg"

        // Unlike shareRecipe, this link has no .html suffix.
        val deepLink =
            getText(R.string.url_for_deeplink).toString() + "recipe" + padRecipeNumber(numRecipe)

        val uri = Indexable.Builder()
            .setName(recipeTitle)
            .setDescription(ingredientString + directionString)
            .setImage(uriImage)
            .setUrl(deepLink)
            .build()

        // Publishes or refreshes the entry for this recipe in the on-device app index.
        FirebaseAppIndex.getInstance(this).update(uri)

    }

    private fun parseRecipe() {
        ingredients.clear()
        recipeIndex = 0
        recipeTitle = recipes[0].title

        // Splitting on newlines drops only trailing empty lines. For example, a\n\nb\n gives a, an
        // empty line, and b. Ingredients are cleared first, but directions are not, so callers
        // clear them.
        val steps = recipes[0].steps!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (step in steps) {
            directions.add(step)
        }

        val ingredientLines =
            recipes[0].ingredients!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in ingredientLines) {
            ingredients.add(line)
        }
    }

    /**
     * A missing key leaves the previous favoritesString or madeString in place. Both flags are
     * then recomputed for numRecipe; for example, favorites 000012000034 with numRecipe 000012
     * give favorited true.
     */
    private fun loadPreferences() {
        favoritesPrefs = getSharedPreferences(favoritesPrefsName, Context.MODE_PRIVATE)
        if (favoritesPrefs.contains(favoritesKey)) {
            favoritesString = favoritesPrefs.getString(favoritesKey, "")
        }

        madePrefs = getSharedPreferences(madePrefsName, Context.MODE_PRIVATE)
        if (madePrefs.contains(madeKey)) {
            madeString = madePrefs.getString(madeKey, "")
        }

        favorited = false
        if (favoritesString != null) {
            for (i in 0 until favoritesString!!.length / 6) {
                if (favoritesString!!.substring(i * 6, i * 6 + 6) == numRecipe) {
                    favorited = true
                }
            }
        }
        made = false
        if (madeString != null) {
            for (i in 0 until madeString!!.length / 6) {
                if (madeString!!.substring(i * 6, i * 6 + 6) == numRecipe) {
                    made = true
                }
            }
        }
    }

    /**
     * Attaches one live listener per suggestion to that recipe's reviews node and stores its
     * review count and average stars at the same position. For example, reviews with 5, 4 and no
     * starCount give a count of 3 and an average of 3.0.
     */
    private fun loadMoreRecipesRatings() {
        var cnt = 0

        for (i in 0 until moreRecipes.size) {
            if (HomeActivity.getRecipeList() == null || HomeActivity.getRecipeList()!!.isEmpty()) {
                val loader = RecipeLoader(appContext)
                val recipesFromJson = loader.load()
                HomeActivity.setRecipeList(recipesFromJson)
            }
            val kolRef = databaseRef
                .child(getText(R.string.name_database_posts).toString())
                .child("user-posts")
                .child(padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[i]].number.toString()))
            kolRef.keepSynced(true)

            // Zeroed before the listener attaches, so the footer shows 0 until data arrives.
            kolCounts[i] = 0
            kolStars[i] = 0.0f
            // c keeps the suggestion position for the callback.
            val c = i

            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    val rec = dataSnapshot.childrenCount.toInt()
                    if (rec > 0) {
                        val arr =
                            (dataSnapshot.value as Map<*, *>?)!!.values.toTypedArray()
                        var stars = 0.0f

                        for (i in 0 until rec) {
                            if ((arr[i] as java.util.HashMap<*, *>).get("starCount") != null) {
                                // The cast expects starCount to be stored as a whole number.
                                stars += ((arr[i] as java.util.HashMap<*, *>).get("starCount") as Long)
                                    .toFloat()
                            }
                        }
                        kolCounts[c] = rec
                        kolStars[c] = stars / rec
                    }
                    // This counts first replies across the four listeners. Only the reply that
                    // brings it to exactly 4 refreshes the footer, where the suggestions sit;
                    // later updates raise it past 4 without rebinding.
                    cnt++
                    if (cnt == 4)
                        adapter.notifyItemChanged(ingredients.size + 2)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // Failed to read value
                }
            }

            kolRef.addValueEventListener(listener)
            listeners.add(kolRef to listener)

        }

    }


    /**
     * Returns false for null, and for an activity that is finishing or destroyed; any other
     * context counts as usable.
     */
    private fun isContextValid(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            return !(context.isDestroyed ||
                    context.isFinishing)
        }
        return true
    }

    /**
     * If every line is checked, this unchecks all of them; otherwise it checks all of them. Each
     * ingredient row sits at position i + 1. The check-all row sits at checkedMap.size + 1, which
     * equals itemCount - 2 while checkedMap has one key per ingredient.
     */
    private fun toggleAllIngredients() {
        val allChecked = areAllIngredientsChecked()
        if (allChecked) {
            // Uncheck all ingredients
            for (i in 0 until checkedMap.size) {
                checkedMap[i] = false
                adapter.notifyItemChanged(i + 1)
            }

            saveShoppingList()
            adapter.notifyItemChanged(checkedMap.size + 1)
            val messageDelled = getString(R.string.dellIngInshoppingCart)
            showSnackbar(messageDelled)
        } else {
            // Check all ingredients
            for (i in 0 until checkedMap.size) {
                checkedMap[i] = true
                adapter.notifyItemChanged(i + 1)
            }

            saveShoppingList()
            adapter.notifyItemChanged(checkedMap.size + 1)
            val messageAdded = getString(R.string.addIngInshoppingCart)
            showSnackbar(messageAdded)
        }
    }

    /**
     * Positions are fixed: 0 is the header, 1 to n are the ingredient lines, n + 1 is the
     * check-all row and n + 2 is the footer. For example, with five ingredients, 6 is check-all
     * and 7 is the footer. The activity notifies these positions by the same arithmetic.
     */
    inner class RecipeAdapter(private val items: ArrayList<String>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        /**
         * Ingredient rows keep the default type 0 from super.getItemViewType, which no constant
         * here uses.
         */
        val headerType = 1
        val footerType = 2
        val footerFirtsType = 3

        /**
         * Each holder looks up only the views of its own type. The other lateinit fields stay
         * unset and throw if read, so the bind code must touch only the fields for the position's
         * type.
         */
        inner class RecipeViewHolder(view: View, viewType: Int) :
            RecyclerView.ViewHolder(view) {
            lateinit var title: TextView
            lateinit var imageRecipe: SelectableRoundedImageView
            lateinit var prot: TextView
            lateinit var fat: TextView
            lateinit var carb: TextView
            lateinit var kcal: TextView
            lateinit var kcalLayout: ConstraintLayout
            lateinit var mark: TextView
            lateinit var kol: TextView
            lateinit var rating: RatingBar
            lateinit var portions: TextView
            lateinit var portionLayout: ConstraintLayout
            lateinit var rateView: View
            lateinit var calendarView: TextView
            lateinit var made: TextView
            lateinit var favor: ImageView
            lateinit var authorPhoto: ImageView
            lateinit var authorName: TextView
            lateinit var authorLayout: RelativeLayout
            lateinit var buttonAll: TextView
            lateinit var buttonRead: TextView
            lateinit var buttonWrite: ConstraintLayout
            lateinit var kolMarks: TextView
            lateinit var reviewsLayout: LinearLayout
            lateinit var imageCategory: ImageView
            lateinit var nameCategory: TextView
            lateinit var categoryLayout: CardView

            // Footertype
            lateinit var buttonPlanFooter: TextView
            lateinit var directionLayout: LinearLayout
            lateinit var moreLayout: LinearLayout
            lateinit var buttonUp: ImageView

            var textIngredient: TextView? = null
                private set
            var imageCart: ImageView? = null
                private set

            init {
                if (viewType == headerType) {
                    title = view.findViewById(R.id.textTitle)
                    imageRecipe = view.findViewById(R.id.imageRecipe)
                    prot = view.findViewById(R.id.textProt)
                    fat = view.findViewById(R.id.textFat)
                    carb = view.findViewById(R.id.textCarb)
                    kcal = view.findViewById(R.id.textKcal)
                    kcalLayout = view.findViewById(R.id.kcalLayout)
                    mark = view.findViewById(R.id.textMark)
                    kol = view.findViewById(R.id.textKol)
                    rating = view.findViewById(R.id.ratingBar)
                    portions = view.findViewById(R.id.kolPortion)
                    portionLayout = view.findViewById(R.id.portionLayout)
                    rateView = view.findViewById(R.id.rateView)
                    calendarView = view.findViewById(R.id.textCalendar)
                    made = view.findViewById(R.id.textMade)
                    favor = view.findViewById(R.id.buttonFavor)
                    authorPhoto = view.findViewById(R.id.photoUser)
                    authorName = view.findViewById(R.id.nameUser)
                    authorLayout = view.findViewById(R.id.authorLayout)
                    buttonRead = view.findViewById(R.id.buttonReadAll)
                    buttonWrite = view.findViewById(R.id.addLayout)
                    kolMarks = view.findViewById(R.id.textMarks)
                    reviewsLayout = view.findViewById(R.id.reviewsLayout)
                    imageCategory = view.findViewById(R.id.imageCategory)
                    nameCategory = view.findViewById(R.id.nameCategory)
                    categoryLayout = view.findViewById(R.id.categoryLayout)
                } else if (viewType == footerType) {
                    buttonPlanFooter =
                        view.findViewById(R.id.buttonPlanFooter)
                    directionLayout = view.findViewById(R.id.directionsLayout)
                    moreLayout = view.findViewById(R.id.moreLayout)
                    buttonUp = view.findViewById(R.id.buttonUp)
                } else if (viewType == footerFirtsType) {
                    buttonAll = view.findViewById(R.id.buttonAll)
                } else {
                    textIngredient = view.findViewById(R.id.textIngredient)
                    imageCart = view.findViewById(R.id.imageCart)
                }
            }
        }


        /**
         * Inflates one of four layouts for the type; every type shares the RecipeViewHolder class.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val view = if (viewType == headerType) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.top_recipe_header, parent, false)
            } else if (viewType == footerType) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_recipe, parent, false)
            } else if (viewType == footerFirtsType) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_recipe_first, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recipe_ing, parent, false)
            }
            return RecipeViewHolder(view, viewType)
        }

        /**
         * Always three fixed rows plus one row per line; for example, five ingredients give 8.
         */
        override fun getItemCount(): Int {
            if (items == null) {
                return 3
            }
            return if (items.size != 0) 3 + items.size else 3
        }

        /**
         * With no ingredients, itemCount is 3, so position 1 becomes check-all and position 2 the
         * footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                headerType
            } else if (position == itemCount - 2) {
                footerFirtsType
            } else if (position == itemCount - 1) {
                footerType
            } else super.getItemViewType(position)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // View type selection
            if (position == 0) {
                // Fills the header from recipes[0] and the current reviews, favorite and made
                // state. It runs again on each notify of position 0.
                holder.title.text = recipeTitle
                loadRecipeThumbnail(numRecipe, holder.imageRecipe)

                // Nutrition must hold at least five slash-separated numbers, of which the first
                // four are shown. With fewer, the calorie and portion blocks are hidden.
                val nut = recipes[0].nutrition!!.split("/")
                if (nut.size > 4) {

                    // Takes part 4 times 0.7, divides by 200 and truncates, with a minimum of 1.
                    // For example, 1000 gives 3.5, shown as 3, and 200 gives 0.7, raised to 1.
                    var kolPortions = (nut[4].toFloat() * 0.7/200.0).toInt()
                    if (kolPortions < 1) {
                        kolPortions = 1
                    }

                    holder.prot.text = String.format(
                        getString(
                            R.string.proteinWithNumber,
                            roundUp(nut[0].toFloat(), 1).toString()
                        )
                    )
                    holder.fat.text = String.format(
                        getString(
                            R.string.fatWithNumber,
                            roundUp(nut[1].toFloat(), 1).toString()
                        )
                    )
                    holder.carb.text = String.format(
                        getString(
                            R.string.carbWithNumber,
                            roundUp(nut[2].toFloat(), 1).toString()
                        )
                    )
                    holder.kcal.text = String.format(
                        getString(
                            R.string.kcalWithNumber,
                            roundUp(nut[3].toFloat(), 1).toString()
                        )
                    )

                    holder.portions.text = kolPortions.toString()

                } else {
                    holder.kcalLayout.visibility = View.GONE
                    holder.portionLayout.visibility = View.GONE
                }

                if (reviews.isNotEmpty()) {
                    holder.rateView.setOnClickListener {
                        openFeedbacks()
                    }
                }

                if (reviews.isEmpty()) {
                    holder.buttonRead.visibility = View.GONE
                } else {
                    holder.buttonRead.visibility = View.VISIBLE
                    holder.buttonRead.setOnClickListener {
                        openFeedbacks()
                    }
                }

                holder.buttonWrite.setOnClickListener {
                    openWriteReview()
                }

                // Starts with the write-a-review view; below, it is replaced only when a good
                // review exists.
                holder.reviewsLayout.removeAllViews()
                val feedbackView = View.inflate(appContext, R.layout.view_write_review, null)
                holder.reviewsLayout.addView(feedbackView)

                // Defaults shown before the review data is applied.
                holder.rating.setStar(0f)
                holder.mark.text = "0"
                holder.kolMarks.text = String.format(getString(R.string.textMarksWithValue), 0)
                if (reviews.size > 0) {
                    var stars = 0.0f
                    // A good review has at least 4 stars and a body of at least three characters.
                    val goodReviews = ArrayList<Int>()

                    for (i in reviews.indices) {
                        // The average divides the star sum by the number of reviews, so ratings 5,
                        // 4 and 3 give 12 / 3 = 4.0, shown as "4.0". A review without a star
                        // count adds nothing but still counts.
                        stars += (reviews[i][ratingKey].toString().toLongOrNull() ?: 0).toFloat()
                        if ((reviews[i][ratingKey].toString().toLongOrNull() ?: 0) >= 4) {
                            if (reviews[i][bodyKey].toString().length >= 3) {
                                goodReviews.add(i)
                            }
                        }
                    }

                    val msgSize = reviews.size

                    holder.kol.text = String.format(getString(R.string.kolWithRounds), msgSize)

                    stars /= msgSize.toFloat()

                    holder.rating.setStar(stars)
                    holder.mark.text = String.format(roundUp(stars, 1).toString())
                    holder.kolMarks.text =
                        String.format(getString(R.string.textMarksWithValue), msgSize)

                    // Shows up to two distinct good reviews picked at random; each pick is
                    // removed, so the second one differs from the first.
                    if (goodReviews.size > 0) {
                        holder.reviewsLayout.removeAllViews()
                        for (i in 0..1) {
                            if (goodReviews.size > 0) {
                                val view = View.inflate(
                                    appContext,
                                    R.layout.item_for_feedback_recipe,
                                    null
                                )
                                val numberReview = (0 until goodReviews.size).random()
                                val numberMsg = goodReviews[numberReview]
                                goodReviews.removeAt(numberReview)

                                view.findViewById<TextView>(R.id.textName).text =
                                    reviews[numberMsg][nameKey].toString()
                                view.findViewById<TextView>(R.id.textReview).text =
                                    reviews[numberMsg][bodyKey].toString()
                                view.findViewById<TextView>(R.id.textMark).text =
                                    reviews[numberMsg][ratingKey].toString()

                                if (isContextValid(appContext)) {
                                    val photoUser: ImageView =
                                        view.findViewById(R.id.photoUser)
                                    // Avatars skip both memory and disk caching, so each bind
                                    // fetches them again.
                                    Glide.with(appContext)
                                        .load(reviews[numberMsg][imageKey].toString())
                                        .apply(
                                            RequestOptions()
                                                .placeholder(
                                                    ContextCompat.getDrawable(
                                                        appContext,
                                                        R.drawable.empty_avatar
                                                    )
                                                )
                                                .circleCrop()
                                                .centerCrop()
                                                .skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        )
                                        .into(photoUser)
                                    // A review card is added only when its avatar load was
                                    // started.
                                    holder.reviewsLayout.addView(view)
                                }
                            }
                        }
                    }

                } else {
                    // Zero-state texts for a recipe without reviews.
                    holder.mark.text = "0"
                    holder.kol.text = "(0)"
                    holder.kolMarks.text =
                        String.format(getString(R.string.textMarksWithValue), "0")
                }

                // The header button adds the first calendar event; the footer adds the second.
                holder.calendarView.setOnClickListener {
                    checkCalendarPermission()
                }
                holder.made.setOnClickListener {
                    toggleMade(holder.made)
                }

                // For button favorite
                holder.favor.setOnClickListener {
                    toggleFavorite(holder.favor)
                }
                // favorited and made are read at bind time. loadFavorites rebinds position 0 when
                // it changes favorited, so the heart follows; a tap here rebinds the footer, whose
                // hearts read favoritesString.
                if (favorited) {
                    holder.favor.setImageResource(R.drawable.ic_heart_black_24dp)
                    holder.favor.setColorFilter(
                        ContextCompat.getColor(
                            appContext,
                            R.color.activeFavor
                        )
                    )
                } else {
                    holder.favor.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                    holder.favor.setColorFilter(
                        ContextCompat.getColor(
                            appContext,
                            R.color.tintForIcon
                        )
                    )
                }
                if (made) {
                    holder.made.setTextColor(ContextCompat.getColor(appContext, R.color.text30))
                } else {
                    holder.made.setTextColor(
                        ContextCompat.getColor(
                            appContext,
                            R.color.tabActiveColor
                        )
                    )
                }

                // Hidden first, so a recycled header does not keep an earlier author. It is shown
                // only when the uid is longer than two characters.
                holder.authorLayout.visibility = View.GONE
                if (recipes[0].uid.length > 2 ) {
                    holder.authorLayout.visibility = View.VISIBLE
                    holder.authorName.text = recipes[0].author
                    holder.authorName.setOnClickListener {
                        openUserRecipes()
                    }
                    val photoRef =
                        databaseRef.child("Users").child(recipes[0].uid).child("photoUrl")
                    photoRef.keepSynced(true)
                    // Reads the author's photoUrl once; AuthorPhotoListener receives the activity
                    // and this holder.
                    photoRef.addListenerForSingleValueEvent(AuthorPhotoListener(this@RecipeActivity, holder))
                }

                // Codes 100 to 103 set a category image string and name. Other positive codes
                // leave the name unset, and zero or below hides the card.
                if (recipes[0].category > 0) {
                    val im: String
                    when (recipes[0].category) {
                        100 -> {
                            im = getString(R.string.imageBreakfast)
                            holder.nameCategory.text = getString(R.string.textBreakfast)
                        }

                        101 -> {
                            im = getString(R.string.imageSupper)
                            holder.nameCategory.text = getString(R.string.textSupper)
                        }

                        102 -> {
                            im = getString(R.string.imageLaunch)
                            holder.nameCategory.text = getString(R.string.textLunch)
                        }

                        103 -> {
                            im = getString(R.string.imageDinner)
                            holder.nameCategory.text = getString(R.string.textDinner)
                        }

                        else -> {
                            im = ""
                        }
                    }
                    // The category image string goes through the recipe image URL builder, so it
                    // is padded and placed where a recipe number would go.
                    loadRecipeThumbnail(im, holder.imageCategory)
                    holder.categoryLayout.setOnClickListener {
                        val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
                        intent.putExtra("num", recipes[0].category)
                        safeStartActivity(this@RecipeActivity, intent)
                    }
                } else {
                    holder.categoryLayout.visibility = View.GONE
                }

            } else if (position == itemCount - 1) {

                // Builds the steps, the optional calorie button and the four suggestion cards. It
                // reruns on each notify of ingredients.size + 2.
                holder.buttonPlanFooter.setOnClickListener {
                    checkSecondCalendarPermission()
                }

                holder.directionLayout.removeAllViews()
                for (i in directions.indices) {
                    val view =
                        View.inflate(appContext, R.layout.item_direction_recipe, null)
                    val numberText = view.findViewById<TextView>(R.id.textStep)
                    numberText.text = String.format(getString(R.string.stepWithNumber), (i + 1).toString())

                    // Shows the text after the first ". ", so 1. Mix flour becomes Mix flour.
                    // Without ". ", indexOf returns -1 and the text starts at its second
                    // character.
                    view.findViewById<TextView>(R.id.textDirection).text = String.format(
                        getString(R.string.stepValue),
                        directions[i].substring(
                            directions[i].indexOf(". ") + 2,
                            directions[i].length
                        )
                    )

                    holder.directionLayout.addView(view)

                    // The calorie button goes after the second step, or after the only step when
                    // there is just one, unless the language is es.
                    if ((directions.size < 2 || i == 1) && language != "es") {
                        val viewKcal =
                            View.inflate(appContext, R.layout.item_with_kcal, null)
                        val buttonKcal = viewKcal.findViewById<TextView>(R.id.buttonKcal)
                        buttonKcal.setOnClickListener { openKcal() }
                        holder.directionLayout.addView(viewKcal)
                    }
                }


                holder.moreLayout.removeAllViews()
                // Favorites with a "*" after each six-digit number
                var allFav = ""
                // Inserting from the last chunk backwards keeps earlier insert positions valid:
                // 000012000034 becomes 000012*000034*. The stars stop a contains check from
                // matching across two numbers; for example, 001200 is found in 000012000034 but
                // not in the starred form.
                if (favoritesString != null) {
                    val builder = StringBuilder(favoritesString!!)
                    for (k in favoritesString!!.length / 6 downTo 1) {
                        allFav = builder.insert(k * 6, "*").toString()
                    }
                }

                // Each of the two rows holds picks item and item + 2.
                for (item in 0..1) {
                    val itemView =
                        View.inflate(appContext, R.layout.item_more_recipes, null)

                    val number = moreRecipes[item]
                    var numberRecipe =
                        padRecipeNumber(HomeActivity.getRecipeList()!![number].number.toString())

                    val imageRecipe = itemView.findViewById<ImageView>(R.id.imageRecipe)
                    loadRecipeImage(numberRecipe, imageRecipe)

                    itemView.findViewById<TextView>(R.id.textTitle).text =
                        HomeActivity.getRecipeList()!![number].title

                    // Counts the non-trailing ingredient and step lines of the suggested recipe.
                    val ingrStr = getString(R.string.textIngr) + " " +
                            HomeActivity.getRecipeList()!![number].ingredients!!
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray().size +
                            "\n" + getString(R.string.textSteps) + " " +
                            HomeActivity.getRecipeList()!![number].steps!!
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray().size

                    itemView.findViewById<TextView>(R.id.textIngredients).text = ingrStr

                    val cv = itemView.findViewById<CardView>(R.id.cardView)
                    cv.setOnClickListener {
                        // Replaces the shown recipe with this suggestion in the same screen.
                        switchRecipe(HomeActivity.getRecipeList()!![moreRecipes[item]].index)
                    }

                    val favorBtn = itemView.findViewById<ImageView>(R.id.buttonFavor)

                    if (allFav.contains(padRecipeNumber(HomeActivity.getRecipeList()!![number].number.toString()))) {
                        favorBtn.setImageResource(R.drawable.ic_heart_black_24dp)
                        favorBtn.setColorFilter(
                            ContextCompat.getColor(
                                appContext,
                                R.color.activeFavor
                            )
                        )
                    } else {
                        favorBtn.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                        favorBtn.setColorFilter(
                            ContextCompat.getColor(
                                appContext,
                                R.color.tintForIcon
                            )
                        )
                    }

                    // allFav is shared by all four heart buttons of this footer binding and is
                    // updated on every tap, so repeated taps alternate between removing and
                    // adding.
                    favorBtn.setOnClickListener {
                        val editor = favoritesPrefs.edit()
                        if (allFav.contains(padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item]].number.toString()))) {
                            favorBtn.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                            favorBtn.setColorFilter(
                                ContextCompat.getColor(
                                    appContext,
                                    R.color.tintForIcon
                                )
                            )
                            // replace drops every copy of this number. favoritesString follows,
                            // so a later tap on the header heart keeps this change.
                            allFav = allFav.replace(
                                padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item]].number.toString()) + "*",
                                ""
                            )
                            val favorites = allFav.replace("*", "")
                            editor.putString(favoritesKey, favorites)
                            editor.apply()
                            favoritesString = favorites
                            val params = Bundle()
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                            firebaseAnalytics.logEvent("dell_from_wishlist", params)
                            if (favoritesRef != null) favoritesRef!!.setValue(favorites)
                            showSnackbar(getText(R.string.dellFromFavorites) as String)
                        } else {
                            favorBtn.setImageResource(R.drawable.ic_heart_black_24dp)
                            favorBtn.setColorFilter(
                                ContextCompat.getColor(
                                    appContext,
                                    R.color.activeFavor
                                )
                            )
                            // Adding rebuilds the plain favorites string from allFav without stars
                            // and appends the padded number.
                            val favorites = allFav.replace("*", "") +
                                    padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item]].number.toString())
                            editor.putString(favoritesKey, favorites)
                            editor.apply()
                            favoritesString = favorites
                            val params = Bundle()
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params)
                            if (favoritesRef != null) favoritesRef!!.setValue(favorites)
                            // Keeps allFav in step, so the next tap on this heart removes the
                            // number.
                            allFav += padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item]].number.toString()) + "*"
                            showSnackbar(getText(R.string.addedToFavorites) as String)
                        }
                    }

                    itemView.findViewById<TextView>(R.id.textKol).text =
                        kolCounts[item].toString()
                    // Whole averages show without decimals and others with one digit; for example,
                    // 4.0 shows as 4 and 4.33 as 4.3.
                    if (Math.floor(kolStars[item].toDouble()).toFloat() == kolStars[item]) {
                        itemView.findViewById<TextView>(R.id.textMark).text =
                            String.format(roundUp(kolStars[item], 0).toString())
                    } else {
                        itemView.findViewById<TextView>(R.id.textMark).text =
                            String.format(roundUp(kolStars[item], 1).toString())
                    }

                    // second article
                    val number2 = moreRecipes[item + 2]
                    numberRecipe = padRecipeNumber(HomeActivity.getRecipeList()!![number2].number.toString())

                    val imageRecipe2 = itemView.findViewById<ImageView>(R.id.imageRecipe2)
                    loadRecipeImage(numberRecipe, imageRecipe2)

                    itemView.findViewById<TextView>(R.id.textTitle2).text =
                        HomeActivity.getRecipeList()!![number2].title

                    val ingrStr2 = getString(R.string.textIngr) + " " +
                            HomeActivity.getRecipeList()!![number2].ingredients!!
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray().size +
                            "\n" + getString(R.string.textSteps) + " " +
                            HomeActivity.getRecipeList()!![number2].steps!!
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray().size

                    itemView.findViewById<TextView>(R.id.textIngredients2).text = ingrStr2

                    val cv2 = itemView.findViewById<CardView>(R.id.cardView2)
                        .findViewById<CardView>(R.id.cardView2)
                    cv2.setOnClickListener {
                        switchRecipe(HomeActivity.getRecipeList()!![moreRecipes[item + 2]].index)
                    }

                    val favorBtn2 = itemView.findViewById<ImageView>(R.id.buttonFavor2)
                    if (allFav.contains(padRecipeNumber(HomeActivity.getRecipeList()!![number2].number.toString()))) {
                        favorBtn2.setImageResource(R.drawable.ic_heart_black_24dp)
                        favorBtn2.setColorFilter(
                            ContextCompat.getColor(
                                appContext,
                                R.color.activeFavor
                            )
                        )
                    } else {
                        favorBtn2.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                        favorBtn2.setColorFilter(
                            ContextCompat.getColor(
                                appContext,
                                R.color.tintForIcon
                            )
                        )
                    }

                    favorBtn2.setOnClickListener {
                        val editor = favoritesPrefs.edit()
                        if (allFav.contains(padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item + 2]].number.toString()))) {
                            favorBtn2.setImageResource(R.drawable.ic_heart_outline_black_24dp)
                            favorBtn2.setColorFilter(
                                ContextCompat.getColor(
                                    appContext,
                                    R.color.tintForIcon
                                )
                            )
                            allFav = allFav.replace(
                                padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item + 2]].number.toString()) + "*",
                                ""
                            )
                            val favorites = allFav.replace("*", "")
                            editor.putString(favoritesKey, favorites)
                            editor.apply()
                            favoritesString = favorites
                            val params = Bundle()
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                            firebaseAnalytics.logEvent("dell_from_wishlist", params)
                            if (favoritesRef != null) favoritesRef!!.setValue(favorites)
                            showSnackbar(getText(R.string.dellFromFavorites) as String)
                        } else {
                            favorBtn2.setImageResource(R.drawable.ic_heart_black_24dp)
                            favorBtn2.setColorFilter(
                                ContextCompat.getColor(
                                    appContext,
                                    R.color.activeFavor
                                )
                            )
                            val favorites = allFav.replace("*", "") +
                                    padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item + 2]].number.toString())
                            editor.putString(favoritesKey, favorites)
                            editor.apply()
                            favoritesString = favorites
                            val params = Bundle()
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params)
                            if (favoritesRef != null) favoritesRef!!.setValue(favorites)
                            allFav += padRecipeNumber(HomeActivity.getRecipeList()!![moreRecipes[item + 2]].number.toString()) + "*"
                            showSnackbar(getText(R.string.addedToFavorites) as String)
                        }
                    }

                    itemView.findViewById<TextView>(R.id.textKol2).text =
                        kolCounts[item + 2].toString()
                    if (Math.floor(kolStars[item + 2].toDouble()).toFloat() == kolStars[item + 2]) {
                        itemView.findViewById<TextView>(R.id.textMark2).text =
                            String.format(roundUp(kolStars[item + 2], 0).toString())
                    } else {
                        itemView.findViewById<TextView>(R.id.textMark2).text =
                            String.format(roundUp(kolStars[item + 2], 1).toString())
                    }

                    holder.moreLayout.addView(itemView)
                }

                holder.buttonUp.setOnClickListener {
                    scrollToTop()
                }

            } else if (position == itemCount - 2) {
                // The label reads from checkedMap at bind time, so ingredient taps and
                // toggleAllIngredients rebind this row.
                holder.buttonAll.setOnClickListener {
                    toggleAllIngredients()
                }

                if (areAllIngredientsChecked()) {
                    holder.buttonAll.text = getText(R.string.delAllFromCart)
                } else {
                    holder.buttonAll.text = getText(R.string.addAllToCart)
                }

            } else {
                // Ingredient rows start at position 1, so position 1 shows items[0].
                val index = position - 1

                holder.textIngredient!!.text = items!![index]

                // checkedMap must hold this row. refreshIngredients fills it during the same setup
                // call that creates the adapter, before the first layout.
                if (!checkedMap.get(index)!!) {
                    holder.imageCart!!.setImageResource(R.drawable.icon_shopping_uncheck)
                } else {
                    holder.imageCart!!.setImageResource(R.drawable.icon_shopping_checked)
                }
                // A tap flips this row's check, repaints the cart icon, saves the whole shopping
                // list, then rebinds the check-all row.
                holder.itemView.setOnClickListener {
                    if (!checkedMap.get(index)!!) {
                        holder.imageCart!!.setImageResource(R.drawable.icon_shopping_checked)
                        checkedMap.put(index, true)
                        val messageAdded = getString(R.string.addIngInshoppingCart)
                        showSnackbar(messageAdded)
                        saveShoppingList()

                        // Update footer button state
                        notifyItemChanged(itemCount - 2)
                    } else {
                        holder.imageCart!!.setImageResource(R.drawable.icon_shopping_uncheck)
                        checkedMap.put(index, false)

                        val messageAdded = getString(R.string.dellIngInshoppingCart)
                        showSnackbar(messageAdded)
                        saveShoppingList()

                        // Update footer button state
                        notifyItemChanged(itemCount - 2)
                    }

                }
            }
        }
    }

    companion object {
        /**
         * Starts the intent from the given context and ignores a null intent. startActivity's
         * ActivityNotFoundException reaches the caller, which is why the calendar methods catch
         * it. The first line only writes a fixed log message.
         */
        @JvmStatic
        fun safeStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")

            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

}
