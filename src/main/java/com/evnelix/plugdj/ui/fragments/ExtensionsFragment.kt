/*
 * Lists the available extensions in a RecyclerView and lets the user view details, enable, disable
 * or uninstall each one, or search the market for more. The adapter calls back into bindItem,
 * whose position argument is read as an action code that picks the info dialog, enableExtension or
 * disableExtension. Enable and disable show a progress dialog that the user cannot close, run the
 * extension manager calls two posts later on the view's message queue, then dismiss the dialog and
 * rebuild the list through refreshList. The views used by refreshList are set in onCreateView. The
 * fragment registers for ExtensionAppEvents there and unregisters in onDestroy, so each such event
 * also refreshes the list.
 */
package com.evnelix.plugdj.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.extension.event.ExtensionAppEvents
import com.evnelix.plugdj.api.PDJExtensionInfo
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.ui.adapters.ExtensionAdapter
import com.evnelix.plugdj.utils.ItemBinder
import java.util.Arrays

/**
 * Action codes compared with the position argument in bindItem; this one opens the details dialog,
 * and any value other than these three does nothing.
 */
private const val EXTENSION_DIALOG_ACTION_INFO = 0

private const val EXTENSION_DIALOG_ACTION_ENABLE = 1

private const val EXTENSION_DIALOG_ACTION_DISABLE = 2

class ExtensionsFragment : BaseFragment(), AppEventManager.AppEventListener, ItemBinder<PDJExtensionInfo> {

    /**
     * Read once when the fragment is constructed; every whitelist, load, enable and lookup call in
     * this class goes through this instance.
     */
    private val extensionManager = PlugDJInstance.getCurrent().extensionManager

    /**
     * Assigned in onCreateView; calling refreshList before then throws because lateinit is still
     * unset.
     */
    private lateinit var extensionsRecycler: RecyclerView

    private lateinit var noExtensionsTextView: TextView

    /**
     * Translated strings containing placeholders such as %name%, which are filled in with
     * String.replace before display.
     */
    private val extensionsSection = PlugDJApplication.getTranslation().extensions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val extensionFragment = inflater.inflate(R.layout.fragment_extensions, container, false)

        noExtensionsTextView = extensionFragment.findViewById(R.id.noExtensionsInfo)

        extensionsRecycler = extensionFragment.findViewById(R.id.extensionsList)

        // setup the list
        extensionsRecycler.layoutManager = LinearLayoutManager(pdjActivity).apply {
            orientation = LinearLayoutManager.VERTICAL
            isAutoMeasureEnabled = false
        }
        // With no item animator, rows replaced by refreshList change at once, without animation.
        extensionsRecycler.itemAnimator = null

        // show the available extensions
        val availableExtensions = extensionManager.getAvailableExtensions()
        // The same empty check is repeated in refreshList; change both together.
        if (availableExtensions.isEmpty()) {
            noExtensionsTextView.visibility = View.VISIBLE
        } else {
            noExtensionsTextView.visibility = View.GONE
        }
        extensionsRecycler.adapter = ExtensionAdapter(this,
                availableExtensions,
                extensionManager
        )

        val addExtensions = extensionFragment.findViewById<FloatingActionButton>(R.id.addMoreExtensions)
        // Sends an analytics event with category Extension, action Click and label Add, then opens
        // a market search.
        addExtensions.setOnClickListener {
            pdjActivity.pdjApplication.tracker.send(HitBuilders.EventBuilder()
                    .setCategory("Extension")
                    .setAction("Click")
                    .setLabel("Add")
                    .build())
            val marketIntent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://search?q=dj.plug.plugin"))
            startActivity(marketIntent)
        }

        // register listener for refreshing on app event
        extensionManager.plugDJ.connectionManager.register(this, ExtensionAppEvents::class.java)

        return extensionFragment
    }

    private fun showProgressDialog(info: PDJExtensionInfo, enabling: Boolean): MaterialDialog {
        // For example, with the name Foo, each %name% in the enabling or disabling text becomes
        // Foo.
        val content = if (enabling)
            extensionsSection.EXTENSION_ENABLING.replace("%name%", info.name)
        else
            extensionsSection.EXTENSION_DISABLING.replace("%name%", info.name)

        // An indeterminate progress dialog that the user cannot cancel or dismiss by touch, so the
        // caller must keep the returned dialog and call dismiss.
        return MaterialDialog.Builder(context!!)
                .progress(true, 100)
                .content(content)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show()
    }

    private fun showOptionsDialog(info: PDJExtensionInfo) {
        val dialog = MaterialDialog.Builder(context!!)
                .title(
                        extensionsSection.EXTENSION_OPTION_DIALOG_TITLE.replace(
                                "%name%",
                                info.name
                        )
                )
                .content("Package: ${info.appPackage}")
                .negativeText(extensionsSection.EXTENSION_OPTION_DIALOG_CANCEL)
                .neutralText(extensionsSection.EXTENSION_OPTION_DIALOG_UNINSTALL)

        // The positive button toggles the current state: a whitelisted extension is offered
        // Disable, any other is offered Enable.
        if (extensionManager.isWhitelisted(info)) {
            dialog.positiveText(extensionsSection.EXTENSION_OPTION_DIALOG_DISABLE)
                    .onPositive { materialDialog, _ ->
                        materialDialog.dismiss()

                        disableExtension(info)
                    }
        } else {
            dialog.positiveText(extensionsSection.EXTENSION_OPTION_DIALOG_ENABLE)
                    .onPositive { materialDialog, _ ->
                        materialDialog.dismiss()

                        enableExtension(info)
                    }
        }
        // Uninstall runs disableExtension first if the extension is whitelisted, then opens the
        // system uninstall screen for the package. Because disableExtension posts its work, that
        // work runs after this handler returns.
        dialog.onNeutral { materialDialog, _ ->
            // disable before uninstalling
            if (extensionManager.isWhitelisted(info)) {
                disableExtension(info)
            }
            Intent(Intent.ACTION_DELETE).apply {
                data = Uri.parse("package:${info.appPackage}")
            }.also {
                startActivity(it)
            }

            materialDialog.dismiss()

            // finally close the screen
            view?.post {
                activity?.onBackPressed()
            }
        }
        dialog.show()
    }

    private fun enableExtension(info: PDJExtensionInfo) {
        // Logs an Enabled event labelled name:package, for example Foo:com.example.foo.
        pdjActivity.pdjApplication.tracker.send(HitBuilders.EventBuilder()
                .setCategory("Extension")
                .setAction("Enabled")
                .setLabel("${info.name}:${info.appPackage}")
                .build())

        val progressDialog = showProgressDialog(info, true)
        // The manager calls run two turns later on the view's message queue, after the progress
        // dialog has been shown. If view is null at either post, the block is skipped.
        view?.post {
            view?.post {
                // A blacklisted package is neither whitelisted nor loaded; the dialog is only
                // dismissed and the list is left as it is.
                if (!extensionManager.isBlacklisted(info.appPackage)) {
                    // The order is whitelist, then load, then enable. loadExtension's result is
                    // asserted non-null with !!, so a null result throws before the dialog is
                    // dismissed.
                    extensionManager.addToWhitelist(info.appPackage)
                    val extension = extensionManager.loadExtension(info)
                    extensionManager.enableExtension(extension!!)
                    progressDialog.dismiss()

                    // refresh the list...
                    refreshList()
                } else {
                    progressDialog.dismiss()
                }
            }
        }
    }

    private fun disableExtension(info: PDJExtensionInfo) {
        pdjActivity.pdjApplication.tracker.send(HitBuilders.EventBuilder()
                .setCategory("Extension")
                .setAction("Disabled")
                .setLabel("${info.name}:${info.appPackage}")
                .build())

        val progressDialog = showProgressDialog(info, false)
        view?.post {
            view?.post {
                // The loaded extension is looked up by package. If none is found, the whitelist is
                // not changed, but the dialog is still dismissed and the list refreshed.
                val extension = extensionManager.findExtensionByPackage(info.appPackage)
                if (extension != null) {
                    // The order is the reverse of enabling: disable, unload, then remove from the
                    // whitelist.
                    extensionManager.disableExtension(extension)
                    extensionManager.unloadExtension(extension)
                    extensionManager.removeFromWhitelist(info.appPackage)
                }
                progressDialog.dismiss()
                refreshList()
            }
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so that no app event calls refreshList on a destroyed
        // fragment.
        extensionManager.plugDJ.connectionManager.unregister(this)
        super.onDestroy()
    }

    override fun applyWindowInsets(insets: WindowInsetsCompat) {
        // do not draw over the bottom bar..
        view!!.setPadding(0, 0, 0, insets.stableInsetBottom)
        super.applyWindowInsets(insets)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder?, info: PDJExtensionInfo, position: Int) {
        // position is read here as one of the EXTENSION_DIALOG_ACTION codes, not as a list index.
        when (position) {
            EXTENSION_DIALOG_ACTION_INFO -> {
                // view info
                val infoDialog = extensionsSection.EXTENSION_INFO_DIALOG_CONTENT
                        .replace("%version%", info.version)
                        .replace("%authors%", Arrays.toString(info.authors))
                        .replace("%description%", info.description ?: "")


                // With autoDismiss off, buttons do not close this dialog by themselves. Negative
                // closes it through Dismiss, and positive opens the options dialog on top while
                // this one stays open.
                MaterialDialog.Builder(context!!)
                        .title(info.name)
                        .icon(info.icon)
                        .content(infoDialog)
                        .positiveText(extensionsSection.EXTENSION_INFO_DIALOG_OPTIONS)
                        .negativeText(extensionsSection.EXTENSION_INFO_DIALOG_CANCEL)
                        .autoDismiss(false)
                        .onNegative(Dismiss)
                        .onPositive { _, _ ->
                            showOptionsDialog(info)
                        }.also {
                            // The neutral button is added only when websiteURL is non-null, and it
                            // opens that URL with ACTION_VIEW.
                            if (info.websiteURL != null) {
                                it.neutralText(extensionsSection.EXTENSION_INFO_DIALOG_CANCEL)
                                it.onNeutral { _, _ ->
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.websiteURL.toString()))
                                    startActivity(intent)
                                }
                            }
                        }
                        .show()
            }
            EXTENSION_DIALOG_ACTION_ENABLE -> {
                enableExtension(info)
            }
            EXTENSION_DIALOG_ACTION_DISABLE -> {
                disableExtension(info)
            }
        }
    }

    /**
     * Rebuilds from the manager's current list rather than updating single rows; the cast assumes
     * the adapter set in onCreateView.
     */
    private fun refreshList() {
        // refresh the list...
        val adapter = extensionsRecycler.adapter as ExtensionAdapter
        val availableExtensions = extensionManager.getAvailableExtensions()
        if (availableExtensions.isEmpty()) {
            noExtensionsTextView.visibility = View.VISIBLE
        } else {
            noExtensionsTextView.visibility = View.GONE
        }
        adapter.replaceExtensions(availableExtensions)
    }

    override fun onAppEvent(instance: PlugDJ, event: AppEvent, data: Any?) {
        // Any other event type is ignored.
        if (event is ExtensionAppEvents) {
            refreshList()
        }
    }

    /**
     * A shared callback that only dismisses the dialog it is attached to, used for the info
     * dialog's negative button.
     */
    private object Dismiss : MaterialDialog.SingleButtonCallback {
        override fun onClick(materialDialog: MaterialDialog, which: DialogAction) {
            materialDialog.dismiss()
        }
    }

}
