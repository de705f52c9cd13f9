/*
 * Uses the deprecated GET_SIGNATURES flag with its warning suppressed and turns a null signatures
 * array into an empty one. A package that is not installed throws NameNotFoundException.
 */
package emoji

import android.content.pm.PackageManager
import android.content.pm.Signature

import compat.SignatureReader

/** Reads signatures with GET_SIGNATURES, the call that API levels before 28 have. */
class SignatureReaderBase : SignatureReader {
    @Suppress("DEPRECATION")
    override fun readSignatures(pm: PackageManager, packageName: String): Array<Signature> {
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
    }
}
