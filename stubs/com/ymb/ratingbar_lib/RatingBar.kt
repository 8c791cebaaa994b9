// Stand-in for the rating bar library (com.ymb.ratingbar_lib), which no registry serves: a star bar
// on top of android.widget.RatingBar that reports the rating before and after each change.
package com.ymb.ratingbar_lib

import android.content.Context
import android.util.AttributeSet

class RatingBar(context: Context, attrs: AttributeSet?) : android.widget.RatingBar(context, attrs) {

    interface OnRatingChangedListener {
        fun onRatingChange(previousRating: Float, rating: Float)
    }

    private var previousRating = rating

    fun setOnRatingChangedListener(listener: OnRatingChangedListener) {
        onRatingBarChangeListener = OnRatingBarChangeListener { _, rating, _ ->
            val previous = previousRating
            previousRating = rating
            listener.onRatingChange(previous, rating)
        }
    }
}
