/*
 * Validates a key through the repository; on success it closes the dialog and the view model's
 * modal and stores the license data with the key.
 */
package com.renvidor.myapplication

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun validateLicenseKey(
    activity: MainActivity,
    key: String,
    showLicenseDialog: MutableState<Boolean>
) {
    val valid = activity.repository.validateLicense(key)
    if (valid) {
        showLicenseDialog.value = false
        activity.mainViewModel.isLicenseModalOpen = false
        // Requires licenseData to be non-null after a valid result, or !! throws.
        activity.mainViewModel.updateLicenseData(activity.repository.licenseData.value!!, key)
    } else {
        Toast.makeText(activity, "Invalid License Key", Toast.LENGTH_SHORT).show()
    }
}
