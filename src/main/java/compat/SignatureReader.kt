package compat

import android.content.pm.PackageManager
import android.content.pm.Signature

/** Reads the signatures of an installed package. */
interface SignatureReader {
    /** Throws PackageManager.NameNotFoundException for a package that is not installed. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun readSignatures(pm: PackageManager, packageName: String): Array<Signature>
}
