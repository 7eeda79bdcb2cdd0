/*
 * Shows a full-screen, cancelable dialog whose button runs the onGotoApp callback and then closes
 * it; callers can also close it after a pause.
 */
package com.admob.adspace.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.core.graphics.drawable.toDrawable
import com.admob.adspace.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DialogWelcomeBackAds(
    context: Context,
    private val onGotoApp: () -> Unit
) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_welcome_back_resume)
        
        window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        
        setupViews()
    }

    private fun setupViews() {
        val btnGotoApp = findViewById<TextView>(R.id.btnGotoApp)
        
        // The callback runs before dismiss, so it executes while the dialog is still showing.
        btnGotoApp.setOnClickListener {
            onGotoApp()
            dismiss()
        }
    }

    /**
     * Each call launches a new main-thread coroutine in its own scope, not tied to the dialog; the
     * default pause is 500 ms.
     */
    fun dismissWithDelay(delayMs: Long = 500) {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            delay(delayMs)
            dismiss()
        }
    }

    override fun show() {
        // Repeated calls while visible do nothing; on each real show the window is stretched to
        // fill the screen.
        if (!isShowing) {
            super.show()
            window?.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
}
