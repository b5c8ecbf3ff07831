/*
 * Clickable span for legal-text links that opens its URL through MainActivity.openExternal and
 * draws the link in a fixed colour with an underline.
 */
package tech.selvera.boost

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LegalLinkSpan internal constructor(private val activity: MainActivity, private val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        activity.openExternal(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = 0xFFB6FF3B.toInt()
        ds.isUnderlineText = true
    }
}
