package bg.childcare.blocking

import android.content.Context

/**
 * The restriction is only allowed in the website flavour's package.
 */
internal object AppBlockingProbeGuard {
  /**
   * Only an exact match of this package name allows the restriction.
   */
  fun allows(context: Context): Boolean = context.packageName == "bg.childcare.website"
}
