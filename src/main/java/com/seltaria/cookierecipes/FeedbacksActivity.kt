/*
 * Activity with no code of its own; the read-all reviews button opens it.
 */
package com.seltaria.cookierecipes

import androidx.appcompat.app.AppCompatActivity

class FeedbacksActivity : AppCompatActivity()
