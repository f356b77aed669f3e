/*
 * Holds integer request and result codes as compile-time constants in a companion object. All nine
 * values are distinct, so no two of them can be confused.
 */
package ru.talmefen.tadriver.nonmarket

class PermissionConstants {
    companion object {
        const val ACCESS_FINE_LOCATION_PERMISSION = 1
        const val CALL_PHONE_PERMISSION = 200
        const val BLUETOOTH_CONNECT = 300

        const val CHOOSE_NOTIFICATION_SOUND_RESULT = 6
        const val CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT = 7
        const val CAMERA_PERMISSION = 8
        const val COMBINED_PERMISSION_REQUEST = 9
        const val ENABLE_GPS_ACTIVITY = 10
        const val REQUEST_UPDATE_CODE = 11
    }
}
