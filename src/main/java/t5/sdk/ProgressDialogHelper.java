/*
 * Shows and dismisses the progress dialogs of the billing flow, each kept in a static field: a
 * connecting dialog, a payment-processing dialog, a pending-payment dialog, and a misc dialog that
 * this file only dismisses. Each show method builds a non-cancelable ProgressDialog, titled with
 * the application name unless a title is given, and stores it. Each dismiss method dismisses its
 * dialog and nulls the field. Two flags record which dialog should be up, so
 * CheckAndShowHiddenDialogs can bring it back. Payment-processing dialogs first get the default
 * icon; a background thread then fetches a banner and swaps it in on the UI thread.
 */
package t5.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ProgressDialogHelper {
	private static final String TAG = "ProgressDialogHelper";

	/**
	 * A null field means no dialog of that kind is tracked, so the null checks below skip dialogs
	 * that are already closed.
	 */
	private static ProgressDialog initialDialog;
	private static ProgressDialog miscDialog;
	private static ProgressDialog paymentProcessingDialog;
	private static ProgressDialog pendingPaymentDialog;
	
	/**
	 * Read by loadBannerDrawable for resources, and cast to Activity by the dismissal retry in
	 * dismissPaymentProcessingPDialog.
	 */
	protected static Context mContext;
	/**
	 * Set true by the matching show method and false by its dismiss method or removeAllDialogs;
	 * when both are true, CheckAndShowHiddenDialogs prefers payment processing.
	 */
	protected static boolean paymentProcessingShowing = false;
	protected static boolean pendingPaymentShowing = false;
	
	/**
	 * The flag is cleared before dismissing, so it ends false even if dismiss throws; unlike the
	 * V2 variant, this also clears AuthenticatePurchase.processing and logs failures.
	 */
	protected static void dismissPendingPaymentPDialog(){
		try{
			pendingPaymentShowing = false;
			if(pendingPaymentDialog != null){
				pendingPaymentDialog.dismiss();	
				pendingPaymentDialog = null;
			}
			AuthenticatePurchase.processing = false;
		}
		catch (Exception e){
			LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
		}
	}
	
	/**
	 * Text priority is a non-empty pendingPaymentText, then the text of an APIRequestTimer step
	 * whose function is AuthenticatePurchase, then the UIText default. For example, a step with
	 * null displayText and display texts ("Wait", null) gives "Wait".
	 */
	protected static void showPendingPaymentPDialog(Context context, String pendingPaymentText){
		try{
			String text = UIText.getPendingPayment();
			if(pendingPaymentText != null && pendingPaymentText.length() > 0){
				text = pendingPaymentText;
			}
			else{
				if(Billing.hasBillOptions()){
					if(Billing.getCurrentBillOption().hasInstructionSetSteps()){
						// The loop does not stop at a match, so the last matching step that
						// carries text sets the message.
						for(InstructionSetStep step: Billing.getCurrentBillOption().instructionSetSteps){
							if(step.method != null && step.method.equalsIgnoreCase("APIRequestTimer")){
								if(step.function != null && step.function.equalsIgnoreCase("AuthenticatePurchase")){
									if(step.displayText != null){
										text = step.displayText;
									}
									else if(step.display != null && (step.display.displayText1 != null || step.display.displayText2 != null)){
										text = joinDisplayTexts(step.display.displayText1, step.display.displayText2);
									}
								}
							}
						}
					}
				}
			}
			
			pendingPaymentShowing = true;
			pendingPaymentDialog = new ProgressDialog(context);
			pendingPaymentDialog.setTitle(StringHelper.getApplicationName());
			pendingPaymentDialog.setIcon(IconManager.getIcon()); 
			pendingPaymentDialog.setMessage(text);
			pendingPaymentDialog.setCancelable(false);
			pendingPaymentDialog.show();
		}
		catch (Exception e){
			LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
		}
	}
	
	/**
	 * Same as dismissPendingPaymentPDialog, but leaves AuthenticatePurchase.processing unchanged
	 * and drops any exception without logging.
	 */
	protected static void dismissPendingPaymentPDialogV2(){
		try{
			pendingPaymentShowing = false;
			if(pendingPaymentDialog != null){
				pendingPaymentDialog.dismiss();	
				pendingPaymentDialog = null;
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Both flags are cleared first, so CheckAndShowHiddenDialogs re-shows nothing afterwards; then
	 * each of the four dialogs that exists is dismissed and nulled.
	 */
	protected static void removeAllDialogs(){
		try{
			paymentProcessingShowing = false;
			pendingPaymentShowing = false;

			if(paymentProcessingDialog != null){
				paymentProcessingDialog.dismiss();
				paymentProcessingDialog = null;
			}
			
			if(initialDialog != null){
				initialDialog.dismiss();
				initialDialog = null;
			}

			if(miscDialog != null){
				miscDialog.dismiss();	
				miscDialog = null;
			}

			if(pendingPaymentDialog != null){
				pendingPaymentDialog.dismiss();	
				pendingPaymentDialog = null;
			}
		}
		catch (Exception e){
			LogHelper.logError(TAG, T5BillOptionTypes.decode(""), e);
		}
	}
	
	/**
	 * No flag tracks this dialog, so CheckAndShowHiddenDialogs never re-shows it.
	 */
	protected static void showInitialPDialog(Context context){
		try{
			initialDialog = new ProgressDialog(context);
			initialDialog.setTitle(StringHelper.getApplicationName());
			initialDialog.setMessage(UIText.getConnectingToBillingServer());
			initialDialog.setIcon(IconManager.getIcon()); 
			initialDialog.setCancelable(false);
			initialDialog.show();
		}
		catch (Exception e){
			LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
		}
	}
	
	protected static void dismissInitialPDialog(){
		try{
			if(initialDialog != null){
				initialDialog.dismiss();	
				initialDialog = null;
			}
		}
		catch (Exception e){
			LogHelper.logError(TAG, T5BillOptionTypes.decode(""), e);
		}
	}
	
	/**
	 * The flag is cleared before the first attempt. If dismiss throws, the same null check and
	 * dismissal run again through runOnUiThread on mContext, which must then be an Activity.
	 */
	protected static void dismissPaymentProcessingPDialog(){
		try{
			paymentProcessingShowing = false;
			if(paymentProcessingDialog != null){
				paymentProcessingDialog.dismiss();
				paymentProcessingDialog = null;
			}
		}
		catch (Exception e){
			// retry the dismissal on the UI thread
			Runnable runnable = new Runnable() {
			    public void run() {
					if(paymentProcessingDialog != null){
						paymentProcessingDialog.dismiss();
						paymentProcessingDialog = null;
					}
			    }
			};
			((Activity) mContext).runOnUiThread(runnable);
		}
	}
	
	/**
	 * A null title becomes the application name, but an empty title is kept; a null or empty
	 * message becomes the processing-payment default. The dialog is already showing when
	 * loadBannerIcon runs, so a context that is not an Activity makes the cast throw after
	 * display, and that error is only logged.
	 */
	protected static void showPaymentProcessingPDialog(Context context, String title, String message, String bannerImageURL){
		
		try{
			paymentProcessingShowing = true;
			
			Drawable iconDrawable = null;
			
			// A failure is followed by one more fetch; if that also fails, the outer catch is
			// reached, leaving the flag true and no new dialog shown.
			try{
				iconDrawable = IconManager.getIcon();
			}
			catch (Exception e){
				LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
				iconDrawable = IconManager.getIcon();
			}
			
			String tempTitle = title;
			
			if(title == null)
				tempTitle = StringHelper.getApplicationName();
			
			String tempMessage = message;
			
			if(message == null || message.length() <= 0)
				tempMessage = UIText.getProcessingPayment();
			
			paymentProcessingDialog = new ProgressDialog(context);
			paymentProcessingDialog.setTitle(tempTitle);
			paymentProcessingDialog.setMessage(tempMessage);
			paymentProcessingDialog.setIcon(iconDrawable); 
			paymentProcessingDialog.setCancelable(false);
			paymentProcessingDialog.show();
			loadBannerIcon((Activity) context, paymentProcessingDialog, bannerImageURL);
		}
		catch (Exception e){
			LogHelper.logError(TAG, T5BillOptionTypes.decode(""), e);
		}
	}
	
	/**
	 * Returns null only when both texts are null, the non-null one when exactly one is null, and
	 * otherwise both joined by a decoded separator; for example ("Paying", null) gives "Paying".
	 */
	private static String joinDisplayTexts(String displayText1, String displayText2){
		String joinedDisplayTexts = null; 
		
		if(displayText1 != null || displayText2 != null){
			if(displayText1 != null){
				if(displayText2 != null){
					joinedDisplayTexts = displayText1 + T5BillOptionTypes.decode("")  + displayText2; 
				}
				else{
					joinedDisplayTexts = displayText1;
				}
			}
			else{
				joinedDisplayTexts = displayText2;
			}
		}
		
		return joinedDisplayTexts;
	}
	
	/**
	 * Called on the banner thread, because the HTTP fetch blocks. A null URL or any exception
	 * yields the default icon. If decodeStream cannot decode the data it returns null, and that
	 * null is passed to BitmapDrawable.
	 */
	private static Drawable loadBannerDrawable(String bannerImageURL){
		Drawable iconDrawable;
		try{
			if(bannerImageURL != null){

				HttpURLConnection connection = (HttpURLConnection)new URL(bannerImageURL).openConnection();
				try{
					connection.connect(); 
					InputStream in = connection.getInputStream();
					Bitmap bmImg = BitmapFactory.decodeStream(in);
					in.close();
					iconDrawable = new BitmapDrawable(mContext.getResources(), bmImg);  
				}
				finally{
					connection.disconnect();
				}
			}
			else
				iconDrawable = IconManager.getIcon();  
		}
		catch(Exception e){
			iconDrawable = IconManager.getIcon();  
		}
		
		return iconDrawable;  
	}
	
	// Loads the banner off the UI thread, then sets it as the dialog's icon
	private static void loadBannerIcon(final Activity activity, final ProgressDialog dialog, final String bannerImageURL){
		// The thread uses the dialog passed in, not the static field, so the icon lands on that
		// dialog even if the field was replaced meanwhile. setIcon runs on the UI thread, where
		// views must be changed.
		new Thread(){
			public void run(){
				final Drawable iconDrawable = loadBannerDrawable(bannerImageURL);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setIcon(iconDrawable);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Works like the title/message variant, but the message comes from joinDisplayTexts, so the
	 * default is used only when both texts are null. A null display throws after the flag is set,
	 * and the error is only logged.
	 */
	protected static void showPaymentProcessingPDialog(Context context, Display display){
		
		try{
			paymentProcessingShowing = true;
			
			Drawable iconDrawable = null;
			
			try{
				iconDrawable = IconManager.getIcon();
			}
			catch (Exception e){
				LogHelper.logError(TAG, T5BillOptionTypes.decode(""), e);
				iconDrawable = IconManager.getIcon();
			}
			
			String tempTitle = display.title;
			
			if(display.title == null)
				tempTitle = StringHelper.getApplicationName();
			
			String tempMessage = joinDisplayTexts(display.displayText1, display.displayText2);
			
			if(tempMessage == null)
				tempMessage = UIText.getProcessingPayment(); 
			
			paymentProcessingDialog = new ProgressDialog(context);
			paymentProcessingDialog.setTitle(tempTitle);
			paymentProcessingDialog.setMessage(tempMessage);
			paymentProcessingDialog.setIcon(iconDrawable); 
			paymentProcessingDialog.setCancelable(false);
			paymentProcessingDialog.show();
			loadBannerIcon((Activity) context, paymentProcessingDialog, display.bannerImageURL);
		}
		catch (Exception e){
			LogHelper.logError(TAG, QueuedPurchaseRequestUpdate.decode(""), e);
		}
	}
	
	
	/**
	 * ProgressDialog.show creates and displays the dialog in one call, so the icon and the
	 * non-cancelable setting are applied while it is already visible; no banner is loaded.
	 */
	protected static void showPaymentProcessingPDialog(Context context){
		try{
			paymentProcessingShowing = true;
			paymentProcessingDialog = ProgressDialog.show(context, StringHelper.getApplicationName(), UIText.getProcessingPayment());
			paymentProcessingDialog.setIcon(IconManager.getIcon()); 
			paymentProcessingDialog.setCancelable(false);
		}
		catch (Exception e){
			LogHelper.logError(TAG, T5BillOptionTypes.decode(""), e);
		}
	}
	
	/**
	 * Dismissing and then re-showing the flagged dialog brings it back. Payment processing is
	 * checked first, so at most one dialog is re-shown; if neither is flagged, only a log line is
	 * written.
	 */
	protected static void CheckAndShowHiddenDialogs(Context context){

		try{
			if(paymentProcessingShowing && paymentProcessingDialog != null){
				LogHelper.logVerbose(QueuedPurchaseRequestUpdate.decode(""), T5BillOptionTypes.decode(""));
				paymentProcessingDialog.dismiss();
				paymentProcessingDialog.show();
			}
			else if(pendingPaymentShowing && pendingPaymentDialog != null){
				LogHelper.logVerbose(QueuedPurchaseRequestUpdate.decode(""), T5BillOptionTypes.decode(""));
				pendingPaymentDialog.dismiss();
				pendingPaymentDialog.show();
			}
			else{
				LogHelper.logVerbose(QueuedPurchaseRequestUpdate.decode(""), T5BillOptionTypes.decode(""));
			}
		}
		catch (Exception e){
			LogHelper.logError(QueuedPurchaseRequestUpdate.decode(""), T5BillOptionTypes.decode(""), e);
		}
	}
	
}
