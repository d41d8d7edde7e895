package com.seltaria.cookierecipes

import androidx.appcompat.app.AppCompatActivity

import app.view.Recipes

class HomeActivity : AppCompatActivity() {

    companion object {
        /**
         * The recipe list shared with the other screens. It stays null until a screen loads it.
         */
        private var recipeList: ArrayList<Recipes>? = null

        @JvmStatic
        fun getRecipeList(): ArrayList<Recipes>? = recipeList

        @JvmStatic
        fun setRecipeList(list: ArrayList<Recipes>?) {
            recipeList = list
        }
    }
}
