/*
 * Declares an empty marker interface, so implementing it adds no behaviour.
 */
package com.lansarix;

public interface AuthorisedProvider {}
