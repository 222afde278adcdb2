/*
 * String-to-string map that keeps entries in insertion order and adds nothing else.
 */
package com.lansarix.json;

import java.util.LinkedHashMap;

public class KeyValuePairMap extends LinkedHashMap<String, String> {
	
}
