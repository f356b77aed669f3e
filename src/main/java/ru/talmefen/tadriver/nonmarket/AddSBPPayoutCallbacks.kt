package ru.talmefen.tadriver.nonmarket

/**
 * Results of the add-SBP-method dialog. onDismissed comes on every close, also after onSBPMethodAdded.
 */
interface AddSBPPayoutCallbacks {
    fun onSBPMethodAdded(methodId: Int)
    fun onDismissed()
}
