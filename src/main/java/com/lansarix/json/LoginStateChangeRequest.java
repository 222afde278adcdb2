package com.lansarix.json;

import java.util.LinkedHashMap;

/**
 * Which types are to be changed for the login state, and what the change is.
 */
public class LoginStateChangeRequest extends LinkedHashMap<String, LoginStateChangeData> { }
