/*
 * A screen for sending a priority support request: the user enters email, subject and message, and
 * these go to a support mail service together with the PurchaseSupportInfo passed in by the
 * caller. Pressing send runs checkData, which must pass before a SupportMailPostModel is built and
 * sendSupportMail launches a coroutine on the main thread. The request itself runs on the IO
 * dispatcher, and the response is mapped to either finishing with RESULT_CODE_SENT or showing a
 * snackbar. The dialog field is shared by the send coroutine and the exception handler, and
 * onDestroy cancels the activity's scope.
 */
package com.evrodex.tvguideengine.ui.prioritysupport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.evrodex.common.clearCurrentFocus
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.SupportMailService
import com.evrodex.tvguideengine.data.netmodel.PurchaseSupportInfo
import com.evrodex.tvguideengine.data.netmodel.SupportMailPostModel
import com.evrodex.tvguideengine.helper.getDeviceName
import com.evrodex.tvguideengine.ui.dialog.showDismissibleSnackBar
import com.evrodex.tvguideengine.ui.dialog.showLoadingDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Because the activity is its own CoroutineScope backed by MainScope, launch starts on the main
 * thread, and the single cancel() in onDestroy stops every request it started.
 */
class PrioritySupportActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    companion object {

        /**
         * Key for the PurchaseSupportInfo extra; startActivity writes it and onCreate reads it
         * back with getSerializable.
         */
        const val KEY_EXTRA_DATA = "support_info"

        // CODES FOR HERE
        const val REQUEST_CODE = 600
        /**
         * The caller gets RESULT_CODE_SENT only when the response body's result equals
         * NETWORK_RESULT_SUCCESS.
         */
        const val RESULT_CODE_SENT = 601


        // NETWORK RESULTS
        internal const val NETWORK_RESULT_SUCCESS = "success"
        /**
         * Possible values of the body's result field; sendSupportMail checks only for success and
         * otherwise looks at the error field.
         */
        internal const val NETWORK_RESULT_FAILURE = "failure"

        /**
         * Possible values of the body's error field; bad_email, bad_data and notifier_not_sent
         * each get their own snackbar, and any other value gets the generic message.
         */
        internal const val NETWORK_ERROR_VALID = "valid"
        internal const val NETWORK_ERROR_BAD_EMAIL = "bad_email"
        internal const val NETWORK_ERROR_BAD_DATA = "bad_data"
        internal const val NETWORK_ERROR_NOTIFIER_NOT_SENT = "notifier_not_sent"



        /**
         * Uses startActivityForResult, so the calling activity gets REQUEST_CODE back in its
         * onActivityResult together with the result code set here.
         */
        fun startActivity(from : Activity, info: PurchaseSupportInfo) {
            val intent = Intent(from, PrioritySupportActivity::class.java)
            intent.putExtra(KEY_EXTRA_DATA, info)
            from.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * Set in onCreate; the cast there throws if the extra is missing, so this field is never read
     * uninitialised.
     */
    private lateinit var supportInfo : PurchaseSupportInfo
    /**
     * Created on the first send, and that first access happens on the IO dispatcher inside
     * sendToNetwork.
     */
    private val service: SupportMailService by lazy { SupportMailService.create(this) }

    /**
     * Handles failures from sendSupportMail. It dismisses the loading dialog, because the normal
     * dismiss there is skipped once the request throws. A SocketTimeoutException gets a toast;
     * any other exception the snackbar of a failed response.
     */
    private val handler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            dialog?.dismiss()
            dialog = null
            if (exception is SocketTimeoutException) {
                Toast.makeText(
                    application,
                    "Something went wrong, try again later",
                    Toast.LENGTH_LONG
                ).show()
                Log.d("PrioritySupportActivity", exception.message?: "Socket exception")
            } else showDismissibleSnackBar(supportContainer, "Something went wrong, try again later.")

        }

    }

    /**
     * Non-null only while a request is in flight; whichever runs first, normal completion or the
     * handler, dismisses it and sets it back to null.
     */
    private var dialog : ProgressDialog? = null

    /**
     * Each getter calls findViewById on every access, so these are usable only after
     * setContentView.
     */
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val emailEditText get() = findViewById<EditText>(R.id.emailEditText)
    private val subjectEditText get() = findViewById<EditText>(R.id.subjectEditText)
    private val messageEditText get() = findViewById<EditText>(R.id.messageEditText)
    private val sendButton get() = findViewById<View>(R.id.sendButton)
    private val supportContainer get() = findViewById<View>(R.id.supportContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_priority_support)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Priority Support"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportInfo = intent.extras?.getSerializable(KEY_EXTRA_DATA) as PurchaseSupportInfo

        // If the signed-in user has an email, the field is filled in and locked; checkData still
        // validates that value.
        FirebaseAuth.getInstance().currentUser?.apply {
            val authMail = this.email
            if (!authMail.isNullOrEmpty()) {
                emailEditText.setText(authMail)
                emailEditText.isEnabled = false
            }
        }


        // Nothing is sent unless checkData returns true; focus is cleared first, and the model
        // reads the trimmed-free raw text of each field.
        sendButton.setOnClickListener {
            if(checkData()) {
               clearCurrentFocus()
                sendSupportMail(
                    SupportMailPostModel(
                        applicationId = packageName,
                        appName = getString(R.string.app_name),
                        appVersion = getString(R.string.app_version),
                        deviceSystem = "Android SDK ${Build.VERSION.SDK_INT}",
                        deviceType = getDeviceName(),
                        deviceLanguage = Locale.getDefault().displayName,
                        userEmail = emailEditText.text.toString(),
                        purchaseSubject = subjectEditText.text.toString(),
                        purchaseMessage = messageEditText.text.toString(),
                        info = supportInfo
                    )
                )
            }


        }

    }


    /**
     * Every field is checked before returning, so all errors show at once; for example, an empty
     * email and a blank subject set two errors and return false.
     */
    private fun checkData(): Boolean {
        val isEmailEmpty = isInputDataEmpty(emailEditText)
        val isEmailValid: Boolean
        val isSubjectEmpty : Boolean
        val isMessageEmpty : Boolean
        if (isEmailEmpty) {
            isEmailValid = false
            emailEditText.error = "This field is required"
        } else if (!isMailValid(emailEditText.text.toString())) {
           isEmailValid = false
           emailEditText.error = "This has to be a valid email address"
        } else {
            isEmailValid = true
        }
        isSubjectEmpty = isInputDataEmpty(subjectEditText)
        if (isSubjectEmpty) {
            subjectEditText.error = "This field is required"
        }
        isMessageEmpty = isInputDataEmpty(messageEditText)
        if (isMessageEmpty) {
            messageEditText.error = "This field is required"
        }
        if (isEmailEmpty || !isEmailValid || isSubjectEmpty || isMessageEmpty) {
            return  false
        }
        return true
    }

    /**
     * Trimming makes whitespace-only input count as empty, so "   " fails the check.
     */
    private fun isInputDataEmpty(view: EditText): Boolean {
        return view.text.toString().trim().isEmpty()
    }

    private fun isMailValid(mailAddress: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches()
    }

    /**
     * The order is to show the dialog, await the call, dismiss the dialog, then branch. If
     * sendToNetwork throws, the rest is skipped and the handler dismisses the dialog instead.
     */
    private fun sendSupportMail(data: SupportMailPostModel) = this.launch(handler) {
        dialog = this@PrioritySupportActivity.showLoadingDialog()
        val response = sendToNetwork(data)
        dialog?.dismiss()
        dialog = null
        // A non-2xx response, or a null body, ends in the generic snackbar; only a 2xx response
        // whose result is success finishes the screen.
        if (response.isSuccessful) {
            if (response.body()?.result == NETWORK_RESULT_SUCCESS) {
                setResult(RESULT_CODE_SENT)
                finish()
            } else if (response.body()?.error == NETWORK_ERROR_BAD_EMAIL) {
                showDismissibleSnackBar(
                    supportContainer,
                    "The email you have provided is not valid, try again with another one."
                )
            } else if (response.body()?.error == NETWORK_ERROR_BAD_DATA) {
                showDismissibleSnackBar(supportContainer, "Bad request, some data are missing")
            } else if (response.body()?.error == NETWORK_ERROR_NOTIFIER_NOT_SENT) {
                showDismissibleSnackBar(
                    supportContainer,
                    "Couldn't send the inquiry to the support center, try again later"
                )
            } else {
                showDismissibleSnackBar(supportContainer, "Something went wrong, try again later.")
            }
        } else {
            showDismissibleSnackBar(supportContainer, "Something went wrong, try again later.")
        }

    }

    /**
     * Moves the blocking service call off the main thread and returns its response to the caller's
     * coroutine.
     */
    private suspend fun sendToNetwork(data: SupportMailPostModel) = withContext(Dispatchers.IO) {
        service.sendSupportMail(data)
    }

    /**
     * The confirmation appears if any field holds text, without trimming. A single space therefore
     * triggers it, and so does an email prefilled for a signed-in user.
     */
    override fun onBackPressed() {
       when {
           emailEditText.text.toString().isEmpty() &&
           subjectEditText.text.toString().isEmpty() &&
           messageEditText.text.toString().isEmpty() -> super.onBackPressed()
           else -> MaterialAlertDialogBuilder(this).setMessage("If you go back, the text you have entered will be lost")
                   .setPositiveButton("Go back ") { dialog, _ ->
                       dialog.dismiss()
                       // Calls the activity's own superclass method, which leaves without
                       // repeating the empty-field check.
                       super.onBackPressed()
                   }.setNegativeButton("Stay") { dialog, _ ->
                      dialog.dismiss()
                   }.create().show()
       }
    }

    override fun onDestroy() {
        // A request still in flight is dropped with the screen, so it never touches the gone
        // activity; its loading dialog goes with it.
        cancel()
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Sends the toolbar's up arrow through onBackPressed, so the same discard prompt applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

}
