/*
 * Adds nothing to LayoutWebPageBase, so its layout is just the base full-size WebView.
 */
package t5.sdk;

import android.content.Context;

final class LayoutBillingDisplay extends LayoutWebPageBase {
  private static final String TAG = LayoutBillingDisplay.class.getSimpleName();

  LayoutBillingDisplay(final Context context) {
    super(context);
  }
}
