/*
 * Runs the wrapped Runnable whenever the dialog reports a button click, whichever button it was.
 */
package com.evnelix.plugdj.ui

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class DialogButtonRunner(private val runnable: Runnable): MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        runnable.run()
    }
}
