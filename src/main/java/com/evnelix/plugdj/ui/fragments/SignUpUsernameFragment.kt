/*
 * Makes a signed-in user choose a username in a dialog that cannot be cancelled, checking whether
 * the name is available both while it is typed and when it is submitted. Each text change disables
 * the submit button, turns the input red and schedules a check 350 ms later on PlugDJ's scheduler.
 * A newer keystroke cancels the older check, since the fragment and its text watcher share
 * pendingValidation. The check runs UserManager.isUsernameAvailable off the main thread and posts
 * the result back to the dialog. Submitting shows a progress dialog while the user manager sets
 * the name: success finishes the activity, and failure offers a retry or a logout.
 */
package com.evnelix.plugdj.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.manager.UserManager
import com.evnelix.plugdj.utils.Callback
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SignUpUsernameFragment : BaseFragment() {

    /**
     * The translation is read once, when the fragment is constructed, so it must already be loaded
     * by then.
     */
    private val signupUsername = PlugDJApplication.getTranslation().signupUsername
    /**
     * Holds only the most recently scheduled availability check. The text watcher reads it to
     * cancel that check when the field is emptied.
     */
    private var pendingValidation: ScheduledFuture<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog is shown each time the view is created, so a recreated view opens a new
        // dialog.
        showUsernameDialog()
        return inflater.inflate(R.layout.fragment_signup_username, container, false)
    }

    private fun showUsernameDialog() {
        val dialog = MaterialDialog.Builder(context!!)
                .cancelable(false)
                .title(signupUsername.DIALOG_USERNAME_TITLE)
                .content(signupUsername.DIALOG_USERNAME_CONTENT)
                .inputRange(1, 24)
                .input(signupUsername.DIALOG_USERNAME_EDITTEXT_HINT, null, EmptyInputCallback)
                .positiveText(signupUsername.DIALOG_USERNAME_SET_USERNAME)
                .negativeText(signupUsername.DIALOG_LOGOUT)
                .onPositive(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction -> checkUsernameAvailable(materialDialog.inputEditText!!.text.toString()) })
                .onNegative(MaterialDialog.SingleButtonCallback { dialog, which ->
                    dialog.dismiss()
                    PlugDJInstance.getCurrent().logout(context)
                })
                .build()
        // The watcher can only be attached after build(), because it needs the built dialog to
        // reach its submit button and input.
        dialog.inputEditText!!.addTextChangedListener(UsernameTextWatcher(dialog, this))
        dialog.window.setDimAmount(0f)
        dialog.show()
    }

    /**
     * handleResult posts its work to the main thread, so the callback from setUsername may arrive
     * on any thread.
     */
    fun checkUsernameAvailable(username: String) {
        val checkingDialog = MaterialDialog.Builder(context!!)
                .cancelable(false)
                .progress(true, 100)
                .content(signupUsername.DIALOG_USERNAME_CHECKING)
                .build()
        checkingDialog.window.setDimAmount(0f)
        checkingDialog.show()
        val instance = pdjActivity.plugDJ!!
        val userManager = instance.userManager
        // The callback's result is cast to Boolean; true means the name was set and false means it
        // is already in use.
        userManager.setUsername(username, Callback<Boolean> { result -> handleResult(checkingDialog, result as Boolean) })
    }

    private fun handleResult(checkingDialog: MaterialDialog, isAvailable: Boolean) {
        PlugDJ.runOnMainThread(object : Runnable {
            override fun run() {
                checkingDialog.dismiss()
                if (isAvailable) {
                    // Success finishes the host activity, which removes this fragment together
                    // with it.
                    pdjActivity.finish()
                } else {
                    val dialog = MaterialDialog.Builder(context!!)
                            .cancelable(false)
                            .content(signupUsername.DIALOG_ERROR_USERNAME_IN_USE)
                            .positiveText(signupUsername.DIALOG_USERNAME_TRY_AGAIN)
                            .negativeText(signupUsername.DIALOG_LOGOUT)
                            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> showUsernameDialog() })
                            .onNegative(MaterialDialog.SingleButtonCallback { dialog, which ->
                                dialog.dismiss()
                                PlugDJInstance.getCurrent().logout(context)
                            })
                            .build()
                    dialog.window.setDimAmount(0f)
                    dialog.show()
                }
            }
        })
    }

    // Marks the input as invalid until a delayed availability check for the typed name succeeds.
    private fun scheduleValidation(dialog: MaterialDialog, username: String) {
        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
        // The submit button stays disabled until a scheduled check for the current text reports
        // that the name is free.
        positiveAction.isEnabled = false
        val contentView = dialog.inputEditText!!
        contentView.setTextColor(Color.RED)
        MDTintHelper.setTint(contentView, Color.RED)
        // cancel(true) may interrupt a check that is already running. For example, if "abc" is
        // typed quickly, each key cancels the previous check, so only "abc" is checked, 350 ms
        // after the last key.
        pendingValidation?.cancel(true)
        pendingValidation = PlugDJ.getScheduler().schedule(UsernameCheckTask(username, dialog), 350, TimeUnit.MILLISECONDS)
    }

    class UsernameTextWatcher(private val dialog: MaterialDialog, private val fragment: SignUpUsernameFragment) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s!!.length > 0) {
                fragment.scheduleValidation(dialog, s.toString())
            } else {
                // Clearing the field only cancels the pending check. The button stays disabled and
                // the colours stay red from the last scheduleValidation call.
                fragment.pendingValidation?.cancel(true)
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    private class UsernameCheckTask(private val username: String, private val dialog: MaterialDialog) : Runnable {

        override fun run() {
            // This lookup runs on the scheduler thread, so it does not block the UI. Only the
            // dialog updates are posted to the main thread.
            val available = UserManager.isUsernameAvailable(username)
            PlugDJ.runOnMainThread(object : Runnable {
                override fun run() {
                    val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
                    // When the name is taken, the button is disabled and the input keeps the red
                    // colours set by scheduleValidation.
                    positiveAction.isEnabled = available
                    if (available) {
                        val contentView = dialog.inputEditText!!
                        contentView.setTextColor(ContextCompat.getColor(contentView.context!!, R.color.white))
                        MDTintHelper.setTint(contentView, ContextCompat.getColor(contentView.context!!, R.color.purple))
                    }
                }
            })
        }
    }

    private object EmptyInputCallback : MaterialDialog.InputCallback {
        override fun onInput(materialDialog: MaterialDialog, charSequence: CharSequence?) {
            return
        }
    }
}
