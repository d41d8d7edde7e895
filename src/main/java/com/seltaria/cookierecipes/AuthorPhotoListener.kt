/*
 * Acts as a database callback whose delivered value goes to Glide as the image source. Glide fills
 * the holder's author image with a circle-cropped picture over the empty-avatar placeholder, and a
 * cancelled read leaves the image untouched.
 */
package com.seltaria.cookierecipes

import android.app.Activity

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dil.cookie_recipes.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * This loads the author's photo, read once from Users/<uid>/photoUrl, into the recipe header.
 */
class AuthorPhotoListener(
    private val activity: Activity,
    private val holder: RecipeActivity.RecipeAdapter.RecipeViewHolder
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Glide refuses loads for a destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Glide.with(activity) ties the request to the activity's lifecycle, so the load stops
        // when the activity is destroyed.
        Glide.with(activity)
            .load(dataSnapshot.value?.toString())
            .apply(
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(activity, R.drawable.empty_avatar))
                    .circleCrop()
            )
            .into(holder.authorPhoto)
    }

    /**
     * A cancelled read changes nothing; the view keeps what it already showed.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
