package t5.sdk;

import android.content.Context;
import android.widget.Button;

/**
 * Extends the LayoutWebPageBase class to create a layout that can display a web
 * page with a close button
 */
final class LayoutWebViewWithCloseButton extends LayoutWebPageBase
{
  /**
   * The class name for log purposes
   */
  private static final String TAG = LayoutWebViewWithCloseButton.class
      .getSimpleName();

  /**
   * A Button instance that closes the web page
   */
  private final Button closeButton = new Button( getContext() );

  /**
   * Creates the base web page layout and adds the close button below the
   * WebView
   *
   * @return The created LayoutWebViewWithCloseButton object
   */
  @Override
  LayoutWebViewWithCloseButton create()
  {
    super.create();

    closeButton.setText( UIText.getClose() );
    addView( closeButton );

    return this;
  }

  /**
   * Constructs a LayoutWebViewWithCloseButton instance with the specified
   * Context instance
   *
   * @param context
   *          the Context
   */
  LayoutWebViewWithCloseButton( final Context context )
  {
    super( context );
  }

  /**
   * Gets the Button that closes the current web page
   *
   * @return The Button
   */
  public Button getCloseButton()
  {
    return ( closeButton );
  }
}
