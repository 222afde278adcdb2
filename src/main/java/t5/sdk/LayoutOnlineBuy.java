package t5.sdk;

import android.content.Context;
import android.widget.Button;

/**
 * Extends the LayoutWebPageBase class to create a layout that can display a web
 * page with a button
 */
final class LayoutOnlineBuy extends LayoutWebPageBase
{
  /**
   * The class name for log purposes
   */
  private static final String TAG = LayoutOnlineBuy.class.getSimpleName();

  /**
   * A Button instance shown below the web page
   */
  private final Button onlineBuyButton = new Button( getContext() );

  /**
   * Constructs a LayoutOnlineBuy instance with the specified
   * Context instance
   *
   * @param context
   *          the Context
   */
  public LayoutOnlineBuy( final Context context )
  {
    super( context );
  }

  /**
   * Creates the base web page layout and adds the button below the WebView
   *
   * @return The created LayoutOnlineBuy object
   */
  @Override
  LayoutOnlineBuy create()
  {
    super.create();

    onlineBuyButton.setText( UIText.getClose() );
    addView( onlineBuyButton );

    return this;
  }

  /**
   * Gets the Button shown below the web page
   *
   * @return The Button
   */
  Button getOnlineBuyWebPageButton()
  {
    return ( onlineBuyButton );
  }
}
