/*
 * Base for the SDK's alert dialogs. show() calls initializeDialogBuilder to set the buttons,
 * creates the AlertDialog, calls initializeAlertDialog to set its title, message and icon, then
 * shows it if it is still non-null. Any exception in these steps is logged and passed to the
 * subclass's onDialogCreateError. The builder is made once per instance, so a repeated show()
 * reuses it.
 */
package t5.sdk;

import android.app.AlertDialog;
import android.content.Context;

	abstract class DialogBase implements IHtmlUI
	{
        protected static final String TAG = DialogBase.class.getSimpleName();

        private final Context context;
        final AlertDialog.Builder builder;

        void show()
        {
            try
            {
                initializeDialogBuilder();

                // Must sit between the two hooks: the builder's settings are read here, and
                // initializeAlertDialog needs mAlertDialog to exist.
                mAlertDialog = builder.create();

                initializeAlertDialog();

                // The null check lets a subclass cancel the display by clearing mAlertDialog in
                // initializeAlertDialog, as the auto-executing accept dialog does.
                if (mAlertDialog != null) mAlertDialog.show();
            }
            catch (Exception ExceptionObj)
            {
                LogHelper.logError(TAG, JavaScriptInterface.decodeString(""), ExceptionObj);
                onDialogCreateError();
            }
        }

        /**
         * Set by show() and used by subclass click handlers to dismiss the dialog.
         */
        protected AlertDialog mAlertDialog;

        protected abstract void initializeDialogBuilder() throws Exception;

        protected abstract void initializeAlertDialog();

        protected abstract void onDialogCreateError();

        protected DialogBase(Context mContext)
        {
            context = mContext;
            builder = new AlertDialog.Builder(context);
        }

        Context getContext()
        {
            return context;
        }
    }
