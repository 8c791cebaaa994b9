/*
 * Shows a rating dialog that cannot be cancelled and reports the user's choice to the hosting
 * activity, which must implement `RtDialogCallbackListener`. Choosing five stars reports at once
 * with an empty message. A lower rating reveals a message box and a submit button, and submitting
 * reports both. The cancel text reports `onLater`. Each of these paths dismisses the dialog
 * afterwards.
 */
package org.lannoto.pdfreader.pdfviewer.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ymb.ratingbar_lib.RatingBar
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.listener.RtDialogCallbackListener

class RtDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "VPDF"

        fun newInstance(): RtDialogFragment {
            val args = Bundle()
            val fragment = RtDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Assigned in `onAttach`, which runs before the views and click handlers are created, so the
     * handlers can call it.
     */
    private lateinit var listener: RtDialogCallbackListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rt_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this off, back presses and outside touches do not dismiss the dialog, so it closes
        // only through the handlers set up below.
        isCancelable = false
        setupClickListeners(view)
    }


    override fun onStart() {
        super.onStart()
        // Widens the dialog to the full screen width. This is done in `onStart` because the
        // dialog's window exists by then.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as RtDialogCallbackListener
        } catch (e: ClassCastException) {
            // Rethrown with a message that names the host context that failed the cast.
            throw ClassCastException("$context must implement RtDialogCallbackListener")
        }
    }


    private fun setupClickListeners(view: View) {
        view.findViewById<TextView>(R.id.rateCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onLater()
                dismiss()
            }
        })
        view.findViewById<RatingBar>(R.id.ratingBar).setOnRatingChangedListener(object : RatingBar.OnRatingChangedListener {
            override fun onRatingChange(previousRating: Float, rating: Float) {
                // Below five stars the user is asked for a message; five stars rates right away
                if(rating<5){
                    view.findViewById<Button>(R.id.rateSubmit).visibility = View.VISIBLE
                    view.findViewById<EditText>(R.id.rateMessage).visibility = View.VISIBLE
                }
                // This is an exact comparison, so a rating such as 4.5 takes the message path
                // above instead.
                if (rating == 5F) {
                    listener.onRate(rating, "")
                    dismiss()
                }

            }
        })
        view.findViewById<Button>(R.id.rateSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The bar is read at submit time, so a rating changed after the fields appeared is
                // the one reported. The message may be empty.
                val rating = view.findViewById<RatingBar>(R.id.ratingBar).rating

                val message = view.findViewById<EditText>(R.id.rateMessage).text.toString()
                listener.onRate(rating, message)
                dismiss()
            }
        })
    }

}
