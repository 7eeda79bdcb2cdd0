package com.admob.adspace.cmp

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.admob.adspace.R

/**
 * Loading dialog shown during consent flow, using the dialog_consent_loading layout.
 */
class ConsentLoadingDialog(context: Context) : Dialog(context) {
    
    /**
     * The transparent window leaves only the layout visible. Back presses and outside touches
     * cannot close it, so the caller must call dismiss().
     */
    init {
        setContentView(R.layout.dialog_consent_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
    
    /**
     * Guarded so repeated show() or dismiss() calls do nothing.
     */
    override fun show() {
        if (!isShowing) {
            super.show()
        }
    }
    
    override fun dismiss() {
        if (isShowing) {
            super.dismiss()
        }
    }
    
    companion object {
        /**
         * Show loading dialog and return the dialog instance for dismissal.
         * 
         * @param context Context to use for showing dialog
         * @return ConsentLoadingDialog instance
         */
        fun createAndShow(context: Context): ConsentLoadingDialog {
            return ConsentLoadingDialog(context).apply {
                show()
            }
        }
    }
}
