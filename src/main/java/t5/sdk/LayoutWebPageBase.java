package t5.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This abstract class can be used to quickly create web page layouts. An
 * extending class may override the create method to add further views.
 */
abstract class LayoutWebPageBase extends LinearLayout
{
  /**
   * The class name for log purposes
   */
  private static final String TAG = LayoutWebPageBase.class.getSimpleName();

  /**
   * The web view that displays the web content
   */
  private final WebView webView = new WebView( getContext() );

  /**
   * Constructs a LayoutWebPageBase instance with the specified Context
   * instance
   *
   * @param context
   *          the Context
   */
  LayoutWebPageBase( final Context context )
  {
    super( context );
  }

  /**
   * Sets a vertical orientation and a width/height of
   * MATCH_PARENT/MATCH_PARENT, then adds a WebView with a width/height of
   * WRAP_CONTENT/MATCH_PARENT and a weight of 1
   *
   * @return The created LayoutWebPageBase object
   */
  LayoutWebPageBase create()
  {
    setOrientation( VERTICAL );
    setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT ) );

    final LayoutParams params = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT );
    params.weight = 1.0f;
    webView.setLayoutParams( params );
    addView( webView );

    return this;
  }

  /**
   * Gets the WebView instance that this layout contains
   *
   * @return The WebView
   */
  WebView getWebView()
  {
    return ( webView );
  }
}
