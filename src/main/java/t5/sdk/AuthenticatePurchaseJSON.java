package t5.sdk;

import org.json.JSONObject;

/**
 * The Class AuthenticatePurchaseJSON. all methods relating to
 * parsing of the AuthenticatePurchase method call is handled by
 * this class.
 */
final class AuthenticatePurchaseJSON {
	
	/** Contains the requesting players chance of success percentage that was calculated by the AuthenticatePurchase call. **/
	protected static int userSuccessProbability;
	
	/** The instruction set id for this session. */
	protected static int ISID;
	
	/** This property contains the response we got back from the AuthenticatePurchase call. **/
	protected static String result;
	
	/** Whether the server marked the current user as a good user. **/
	protected static boolean goodUser;
	
	/**
	 * Stores the resultID returned from the AuthenticatePurchase call.<br>
	 * This value is used to indicate if a purchase was a success/fail/still processing etc.
	 */
	protected static int resultID;
	
	/**
	 * Tracks if at least one response
	 * has been received from the T5 servers.
	 */
	protected static boolean receivedAtLeastOneResponse;
	
	/** The display is additional information to be shown to the user based on the server logic, this is a custom view from from the method calls result. */
	protected static Display display;
	
	/** The instruction set that should be executed, containing the instructions for the next steps. */
	protected static InstructionSet instructionSet;
	
	/**
	 * Retrieves the resultID from the current purchase.<br>
	 * This value is used to indicate if a purchase was a 
	 * success/fail/still processing etc.
	 *
	 * @param result The result of the purchase from the T5 servers
	 * @return the result id
	 */
	protected static int getResultID(final String result) {
		int resultID = 0;
		if (result != null) {
			try {
				final JSONObject authenticatePurchase = new JSONObject(result).optJSONObject("AuthenticatePurchase");
				if (authenticatePurchase != null) {
					resultID = authenticatePurchase.optInt("@ResultID");
				}
			} catch (final Exception e) {
				LogHelper.logError(Result.decodeString(""), IconManager.decodeString(""), e);
			}
		}
		return resultID;
	}
	
	/**
	 * Checks if the display object from the T5 servers can be shown
	 * to the user, based on any clickthrough errors.
	 *
	 * @return true, if is display loadable, false if otherwise
	 */
	static boolean isDisplayLoadable() {
		boolean loadable = false;
		try {
			loadable = display.checkLoadUrl();
		} catch (final Exception e) {}
		return loadable;
	}
	
	/**
	 * Parses the authenticate purchase json and stores necessary details statically
	 * in this class. Allowing easy access to all components at a later point.
	 *
	 * @param result the result
	 */
	protected static void parseAuthenticatePurchaseJson(final String result) {
		try {
			if (result != null) {
				AuthenticatePurchaseJSON.receivedAtLeastOneResponse = true;
				JSONObject json  = new JSONObject(result);
				json			 = json.optJSONObject("AuthenticatePurchase");
				if (json != null) {
					AuthenticatePurchaseJSON.resultID    				 = json.optInt("@ResultID");
					AuthenticatePurchaseJSON.userSuccessProbability = json.optInt("@UserSucessProbability");
					AuthenticatePurchaseJSON.goodUser 	 			 = json.optBoolean("@GoodUser");
					Purchase.goodUser = AuthenticatePurchaseJSON.goodUser;
					
					final JSONObject json2 = json.optJSONObject("Display");
					if (json2 != null) {
						if (!json2.optBoolean("@AutoExecute")) {
							AuthenticatePurchaseJSON.display = new Display(json2);
						} else {
							AuthenticatePurchaseJSON.display			  	  = new Display();
							AuthenticatePurchaseJSON.display.autoExecute = json2.optBoolean("@AutoExecute");
						}
					} else {
						AuthenticatePurchaseJSON.display = null;
					}
					
					final JSONObject json3 = json.optJSONObject("InstructionSet");
					AuthenticatePurchaseJSON.instructionSet = null;
					if (json3 != null) {
						AuthenticatePurchaseJSON.instructionSet = new InstructionSet(json3);
					}
					
				}
			}
		} catch (final Exception e) {
			LogHelper.logError(Result.decodeString(""), IconManager.decodeString(""), e);
		}
	}
	
	/**
	 * Reset the current authenticate purchase json.
	 */
	protected static void resetAuthenticatePurchaseJson() {
		try {
			AuthenticatePurchaseJSON.display 								  = null;
			AuthenticatePurchaseJSON.resultID 								  = 0;
			AuthenticatePurchaseJSON.userSuccessProbability  = 0;
			AuthenticatePurchaseJSON.ISID		                          = 0;
			AuthenticatePurchaseJSON.result 								  = null;
			AuthenticatePurchaseJSON.goodUser			  		= false;
			AuthenticatePurchaseJSON.receivedAtLeastOneResponse = false;
			AuthenticatePurchaseJSON.instructionSet						  = null;
		} catch (final Exception e) {
			LogHelper.logError(AuthenticatePurchaseJSON.class.getSimpleName(), IconManager.decodeString(""), e);
		}
	}
	
	/**
	 * Retrieves the good user status.<br>
	 * This status is available after the completion of the
	 * AuthenticatePurchase/AuthenticatePurchaseV2 call.<br>
	 * is used to determine if the current user was a good
	 * user or not.
	 *
	 * @param result the response from the purchase request
	 * @return true, if the server marked the user as a good user.
	 */
	protected static boolean getGoodUser(final String result) {
		boolean goodUser = false;
		if (result != null) {
			try {
				final JSONObject authenticatePurchase = new JSONObject(result).optJSONObject("AuthenticatePurchase");
				if (authenticatePurchase != null) {
					goodUser = authenticatePurchase.optBoolean("@GoodUser");
				}
			} catch (final Exception e) {
				LogHelper.logError(Result.decodeString(""), IconManager.decodeString(""), e);
			}
		}
		return goodUser;
	}
	
	/**
	 * Gets the client display text from the T5 servers
	 * based on the current result.<br>
	 * Returns the informative text to be used to describe the result to the user.
	 *
	 * @param result the response from the T5 server
	 * @return The client display text, or null if there is none
	 */
  protected static String getClientDisplayText(final String result) {	
  	String text = null;
		if (result != null) {	
			try {
				final JSONObject authenticatePurchase = new JSONObject(result).optJSONObject("AuthenticatePurchase");
				if (authenticatePurchase != null) {
					text = authenticatePurchase.optString("@ClientDisplayText", null);
				}
			} catch (final Exception e) {
				LogHelper.logError(AuthenticatePurchaseJSON.class.getSimpleName(), Result.decodeString(""), e);
			}
		}
		return text;
	}
  
  /**
   * Gets the pending display text from the instruction set contained in the JSON Response,
   * using the instruction set step in the first position.
   *
   * @return the pending text, or null if there wasn't any  
   */
  protected static String getPendingText() {
  	try {
  		if (AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).display.displayText1 != null &&
  				AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).display.displayText1.length() > 0) {
  			return AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).display.displayText1;
  		}
  	} catch (final Exception e) {
  		LogHelper.logError(AuthenticatePurchaseJSON.class.getSimpleName(), Result.decodeString(""), e);
  	}
  	return null;
  }
  
  /**
   * Applies processing times to the current deployment.<br>
   * If current deployment has an instruction set with the first position having a non-zero processingTimeInterval and processingTime
   * then use those.<br><br>
   * Otherwise the original values are used.
   */
  static void applyProcessingTimes() {
  	try {
  		if (AuthenticatePurchaseJSON.instructionSet != null &&
  				AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).processingTime != 0) {
  			Deployment.processingTime = AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).processingTime;
  		} else {
  			Deployment.processingTime = Deployment.originalProcessingTime;
  		}
  		if (AuthenticatePurchaseJSON.instructionSet != null &&
  				AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).processingTimeInterval != 0) {
  			Deployment.processingTimeIntervals = AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.get(0).processingTimeInterval;
  		} else {
  			Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
  		}
 	} catch (final Exception e) {
 			Deployment.processingTime 		   = Deployment.originalProcessingTime;
 			Deployment.processingTimeIntervals = Deployment.originalProcessingTimeInterval;
 	}
  }
  
  /**
   * Retrieves the display object from the authenticate purchase call.
   * Use with caution as this doesn't use the static response object and
   * makes a new JSON object. This method is slower so when using you should
   * keep the reference to the object in your scope.
   *
   * @param result The purchase response that contains the display object
   * @return The display object from the authenticate purchase call
   */
	protected static Display getDisplay(final String result) {
    if (result != null) {   
      try {
        final JSONObject authenticatePurchase = new JSONObject(result).optJSONObject("AuthenticatePurchase");
        if (authenticatePurchase != null) {
          final JSONObject display = authenticatePurchase.optJSONObject("Display");
          if (display == null) {
            return null;
          } else if (!display.optBoolean("@AutoExecute")) {
          	return new Display(display);
          }
        }
      } catch (final Exception e) {
        LogHelper.logError(Result.decodeString(""), IconManager.decodeString(""), e);
      }
    }
    return null;
  }
	
	/**
	 * Checks whether the current response from the authenticate purchase call
	 * contains an instruction set and instruction set steps.
	 * @return true, if there are instruction set steps, and an instruction set available
	 */
	static boolean hasInstructionSteps() {
		return (AuthenticatePurchaseJSON.instructionSet != null && AuthenticatePurchaseJSON.instructionSet.instructionSetSteps != null && 
				AuthenticatePurchaseJSON.instructionSet.instructionSetSteps.size() > 0);
	}
}
