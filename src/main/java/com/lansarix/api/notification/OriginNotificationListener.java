package com.lansarix.api.notification;

/**
 * Parent interface that all interfaces listening for a particular set of notifications will extend from.
 * 
 * <p>
 * It contains no methods of its own.
 * </p>  
 */
public interface OriginNotificationListener {

}
