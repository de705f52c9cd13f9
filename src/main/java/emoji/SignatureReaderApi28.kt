/*
 * Requests GET_SIGNING_CERTIFICATES and returns the signers of the APK's contents, or an empty
 * array when no signing info comes back. A package that is not installed throws
 * NameNotFoundException.
 */
package emoji

import android.content.pm.PackageManager
import android.content.pm.Signature

import compat.SignatureReader

/** Reads the signers of the APK's contents with GET_SIGNING_CERTIFICATES, on API 28 and later. */
class SignatureReaderApi28 : SignatureReader {
    override fun readSignatures(pm: PackageManager, packageName: String): Array<Signature> {
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners ?: emptyArray()
    }
}
