/*
 * No-argument callback that asks the view model to show the password dialog.
 */
package com.dratetia.smileprintauto.ui.screens

import com.dratetia.smileprintauto.ui.screens.viewmodel.CameraViewModel

private class ShowPasswordDialogAction(private val viewModel: CameraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showPasswordDialog()
    }
}
