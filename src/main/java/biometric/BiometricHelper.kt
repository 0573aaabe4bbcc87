package biometric

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

object BiometricHelper {

    /**
     * True when the device has fingerprint hardware with at least one fingerprint enrolled.
     */
    @Suppress("DEPRECATION")
    fun isAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager ?: return false
        return manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }
}
