/*
 * Converts between JSON text and Java objects through one Gson instance carrying four hand-written
 * type adapters, so AuthenticateData, NetworkIdentity, SynergyUid and LoginStateChangeData are
 * read and written with fixed key names whenever they pass through gson. The adapters are inner
 * classes that reuse the enclosing gson for their nested string maps. Each adapter's read takes
 * keys in any order, skips keys it does not know and leaves absent ones null, while write emits
 * only non-null fields. Numeric-looking text in expiryDate and networkSpecific becomes Long
 * through readJsonObject. Separately, convertJsonStringToSimpleJavaObject turns arbitrary JSON
 * into plain lists, maps and boxed values.
 */
package com.lansarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.KeyValuePairMap;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.NetworkIdentity;
import com.lansarix.json.SynergyUid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps and abstracts JSON use in NimbleOrigin.
 * 
 * Each JSON usage case should be refered to upstream classes by a specific
 * method and should not have to think in terms of underlying JSON library.
 */
public class JsonWrapper {
	private final static String LOGGER_TAG = "Origin_JW";

	/**
	 * Used only by convertJsonElementToSimpleJavaObject, to warn about element or primitive kinds
	 * it cannot map.
	 */
	private final Logger logger;
	
	/**
	 * Shared by the public methods and the adapters; because the adapters are registered here, any
	 * toJson or fromJson call that meets one of the four types, even nested inside another object,
	 * goes through them instead of reflection.
	 */
	private final Gson gson;
	
	/**
	 * Builds the untyped element tree for convertJsonStringToSimpleJavaObject; no type adapters
	 * are involved on that path.
	 */
	private final JsonParser jsonParser;

	public JsonWrapper(final LoggerFactory loggerFactory) {
		logger = loggerFactory.createLogger(LOGGER_TAG);

		// The adapters are created before gson is assigned, but they only touch gson when read or
		// write runs, by which time the constructor has set the field.
		gson = new GsonBuilder()
				.registerTypeAdapter(AuthenticateData.class, new AuthenticateDataTypeAdapter())
				.registerTypeAdapter(NetworkIdentity.class, new NetworkIdentityTypeAdapter())
				.registerTypeAdapter(SynergyUid.class, new SynergyUidTypeAdapter())
				.registerTypeAdapter(LoginStateChangeData.class, new LoginStateChangeDataTypeAdapter())
				.create();
		
		jsonParser = new JsonParser();
	}
	
	/**
	 * Any of the four adapted types, alone or nested, are written by the adapters below; all other
	 * objects use Gson's default reflective output.
	 */
	public String toJson(Object obj) {
		return gson.toJson(obj);
	}
	
	/**
	 * As with Gson generally, a null json string gives null rather than an exception, and
	 * malformed text throws JsonSyntaxException.
	 */
	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
	
	/**
	 * The result must be a KeyValuePairMap to compile as Map<String,String>; for example
	 * {"a":"1","b":"2"} gives a map of a to "1" and b to "2".
	 */
	public Map<String,String> fromJsonKeyValuePairs(String json) {
		return fromJson(json, KeyValuePairMap.class);
	}
	
	/**
	 * Parses with jsonParser rather than gson, then hands the tree to the recursive converter; the
	 * result is a List, Map, Boolean, Number, String or null depending on the root.
	 */
	public Object convertJsonStringToSimpleJavaObject(String jsonString) {
	    JsonElement rootElement = jsonParser.parse(jsonString);
	    return convertJsonElementToSimpleJavaObject(rootElement);
	}
	
	/**
	 * Walks the tree depth first with one call per element, so nesting depth sets recursion depth;
	 * for example [1,{"a":true},null] becomes an ArrayList holding the Number 1, a LinkedHashMap
	 * {a=true} and null.
	 */
	Object convertJsonElementToSimpleJavaObject(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            
            // Presized to the array length; a JSON null element still adds a null entry, so
            // positions match the source array.
            ArrayList<Object> result = new ArrayList<Object>(jsonArray.size());
            
            Iterator<JsonElement> iter = jsonArray.iterator();
            while (iter.hasNext()) {
                JsonElement nextElement = iter.next();
                
                Object nextObject = convertJsonElementToSimpleJavaObject(nextElement);
                
                result.add(nextObject);
            }
            
            return result;
        }
        else if (element.isJsonObject()) {
            JsonObject objectJson = element.getAsJsonObject();
            
            Set<Map.Entry<String, JsonElement>> entrySet = objectJson.entrySet();
            
            // LinkedHashMap keeps keys in the order the parser reports them, and a key whose value
            // is JSON null is kept, mapped to null, rather than dropped.
            Map<String,Object> result = new LinkedHashMap<String,Object>(entrySet.size());
            
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String entryKey = entry.getKey();
                JsonElement entryValue = entry.getValue();
                
                Object entryObject = convertJsonElementToSimpleJavaObject(entryValue);
                
                result.put(entryKey, entryObject);
            }
            
            return result;
        }
        else if (element.isJsonPrimitive()) {
            JsonPrimitive primativeJson = element.getAsJsonPrimitive();
            
            if (primativeJson.isBoolean()) {
                return primativeJson.getAsBoolean();
            }
            else if (primativeJson.isNumber()) {
                // The Number is returned as Gson holds it, not narrowed to Integer or Long, so
                // callers should read it through the Number methods.
                return primativeJson.getAsNumber();
            }
            else if (primativeJson.isString()) {
                return primativeJson.getAsString();
            }
            else {
                // After the warning, control falls through to the final return null.
                logger.warn("Unknown primativeJSON type: " + primativeJson.getClass().getName());
            }
        }
        else if (element.isJsonNull()) {
            //do nothing
        }
        else {
            logger.warn("Unknown JSON type: " + element.getClass().getName());
        }

        // Reached for JSON null and for every element or primitive kind not handled above; both
        // map to null.
        return null;
	}
	
	//helper to convert string data to a Long when numeric, otherwise keep the string
	private static Object readJsonObject(String in) {
		Object out = null;
		// Long.parseLong takes only an optional sign and decimal digits within long range, so
		// "3600" becomes 3600L while "12.5", "abc" and "99999999999999999999" throw and come back
		// unchanged as Strings; a null input also throws NumberFormatException and so yields null.
		try {
			//if number data then store as Long
			out = Long.parseLong(in);
		} 
		catch(NumberFormatException e) {
			//else treat as string
			out = in;
		}
		return out;
	}

	/**
	 * Maps AuthenticateData to a flat JSON object with one key per constructor argument.
	 */
	private class AuthenticateDataTypeAdapter extends TypeAdapter<AuthenticateData> {
		/**
		 * Expects the reader at the start of an object; a repeated key keeps its last value, and a
		 * key that never appears leaves its constructor argument null.
		 */
		public AuthenticateData read(JsonReader reader) throws IOException {
			reader.beginObject();
			
	    	String accessToken = null;
	    	Object expiryDate = null;
	    	String network = null;
	    	String networkId = null;
	        String personaId = null;
	        String displayName = null;
	    	String firstName = null;
	    	String lastName = null;
	        String preferredAvatarSize = null;
	        String synergyId = null;
	        Map<String,String> avatarURLs = null;
	    	Map<String,Object> networkSpecific = null;
	    	while (reader.hasNext()) {
	    	    String name = reader.nextName();
	    	    if (name.equals("accessToken")) {
	    	        // nextString also accepts a JSON number and returns its text, but throws
	    	        // IllegalStateException for a boolean, null, array or object value.
	    	        accessToken = reader.nextString();
	    	    }
	    	    else if (name.equals("expiryDate")) {
	    	        // Both the string "3600" and the bare number 3600 arrive here as text, so
	    	        // expiryDate ends up as the Long 3600 either way; non-numeric text stays a
	    	        // String.
	    	        expiryDate = readJsonObject(reader.nextString());
	    	    }
	    	    else if (name.equals("network")) {
	    	        network = reader.nextString();
	    	    }
	    	    else if (name.equals("networkId")) {
	    	        networkId = reader.nextString();
	    	    }
	    	    else if (name.equals("personaId")) {
	    	    	personaId = reader.nextString();
	            }
	    	    else if (name.equals("displayName")) {
	    	        displayName = reader.nextString();
	    	    }
	    	    else if (name.equals("firstName")) {
	    	        firstName = reader.nextString();
	    	    }
	    	    else if (name.equals("lastName")) {
	    	        lastName = reader.nextString();
	    	    }
	    	    else if (name.equals("preferredAvatarSize")) {
		    	    preferredAvatarSize = reader.nextString();
		        }
	    	    else if (name.equals("synergyId")) {
	    	    	synergyId = reader.nextString();
	    	    }
	    	    else if (name.equals("avatarURLs")) {
	    	    	// Hands the nested object to the outer gson, which consumes exactly that value
	    	    	// and leaves the reader at the next key.
	    	    	avatarURLs = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());
                }
	    	    else if (name.equals("networkSpecific")) {
	    	    	// Values are first read as strings, a JSON number among them included, and
	    	    	// each is then passed through readJsonObject in the loop below, so
	    	    	// {"level":7,"tag":"x"} ends as level=7L and tag="x".
	    	    	networkSpecific = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());

	    	    	//correct value types
	    	    	for(Map.Entry<String,Object> nextEntry: networkSpecific.entrySet()) {
	    	    		// Every value is still a String at this point, which is what makes the
	    	    		// cast hold; each entry is replaced in place rather than copied into a new
	    	    		// map.
	    	    		String nextValue = (String)nextEntry.getValue();
	    	    		Object nextCorrectValue = readJsonObject(nextValue);
	    	    		nextEntry.setValue(nextCorrectValue);
	    	    	}
                }
                else {
                    // Skipping keeps the reader aligned when the payload carries keys this adapter
                    // does not know, including ones whose values are nested objects or arrays.
                    reader.skipValue();
                }
            }
	    	
	    	AuthenticateData authenticateData = new AuthenticateData(accessToken, expiryDate, network, networkId, personaId, displayName, firstName, lastName, preferredAvatarSize, synergyId, avatarURLs, networkSpecific);
	    	
	    	// Consumes the closing brace so the caller's reader continues after this object;
	    	// without it an enclosing parse would be left inside the object.
	    	reader.endObject();
	    	
            return authenticateData;
        }
    	
    	/**
    	 * Writes every field that read() takes in, personaId included, so a write followed by a read
    	 * gives the same data.
    	 */
    	public void write(JsonWriter writer, AuthenticateData value) throws IOException {
    		writer.beginObject();
    		
    		// A null field is left out entirely, which read treats the same as a key that was
    		// never sent.
    		if (value.getAccessToken() != null) {
    			writer.name("accessToken");
                writer.value(value.getAccessToken());
            }
    		
    		// A Long read earlier is written back as its decimal text, for example 3600 as "3600",
    		// which readJsonObject turns into the Long again on the next read.
    		if (value.getExpiryDate() != null) {
    			writer.name("expiryDate");
    			
                //value.getExpiryDate() may not be string, call tostring on it as default
                writer.value(value.getExpiryDate().toString());
            }
    		
    		if (value.getNetwork() != null) {
    			writer.name("network");
                writer.value(value.getNetwork());
            }
    		
    		if (value.getNetworkId() != null) {
    			writer.name("networkId");
                writer.value(value.getNetworkId());
            }
    		
    		if (value.getPersonaId() != null) {
    			writer.name("personaId");
                writer.value(value.getPersonaId());
            }
    		
    		if (value.getDisplayName() != null) {
    			writer.name("displayName");
                writer.value(value.getDisplayName());
            }
    		
    		if (value.getFirstName() != null) {
    			writer.name("firstName");
                writer.value(value.getFirstName());
            }
    		
    		if (value.getLastName() != null) {
    			writer.name("lastName");
                writer.value(value.getLastName());
            }
        	
        	if (value.getPreferredAvatarSize() != null) {
        		writer.name("preferredAvatarSize");
                writer.value(value.getPreferredAvatarSize());
            }
        	
        	if (value.getSynergyId() != null) {
        		writer.name("synergyId");
                writer.value(value.getSynergyId());
            }
        	
    		if (value.getAvatarURLs() != null) {		        	
		    	writer.name("avatarURLs");		
		    	
		    	// The map is written as a nested JSON object directly after its key by the outer
		    	// gson.
		    	gson.toJson(value.getAvatarURLs(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
    		
    		if (value.getNetworkSpecific() != null) {		        	
		    	writer.name("networkSpecific");
		    	
		    	gson.toJson(value.getNetworkSpecific(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
            
            writer.endObject();
        }
    }

	/**
	 * Same scheme as AuthenticateDataTypeAdapter minus accessToken and expiryDate; if those keys
	 * appear in the input, read skips them.
	 */
	private class NetworkIdentityTypeAdapter extends TypeAdapter<NetworkIdentity> {
		public NetworkIdentity read(JsonReader reader) throws IOException {
			reader.beginObject();
			
	    	String network = null;
	    	String networkId = null;
	        String personaId = null;
	        String displayName = null;
	    	String firstName = null;
	    	String lastName = null;
	        String preferredAvatarSize = null;
	        String synergyId = null;
	        Map<String,String> avatarURLs = null;
	    	Map<String,Object> networkSpecific = null;
	    	while (reader.hasNext()) {
	    	    String name = reader.nextName();
	    	    if (name.equals("network")) {
	    	        network = reader.nextString();
	    	    }
	    	    else if (name.equals("networkId")) {
	    	        networkId = reader.nextString();
	    	    }
	    	    else if (name.equals("personaId")) {
	    	    	personaId = reader.nextString();
	            }
	    	    else if (name.equals("displayName")) {
	    	        displayName = reader.nextString();
	    	    }
	    	    else if (name.equals("firstName")) {
	    	        firstName = reader.nextString();
	    	    }
	    	    else if (name.equals("lastName")) {
	    	        lastName = reader.nextString();
	    	    }
	    	    else if (name.equals("preferredAvatarSize")) {
		    	    preferredAvatarSize = reader.nextString();
		        }
	    	    else if (name.equals("synergyId")) {
	    	    	synergyId = reader.nextString();
	    	    }
	    	    else if (name.equals("avatarURLs")) {
	    	    	avatarURLs = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());
                }
	    	    else if (name.equals("networkSpecific")) {
	    	    	// As in AuthenticateDataTypeAdapter, values are read as text and then
	    	    	// converted, so numeric ones become Long.
	    	    	networkSpecific = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());

	    	    	//correct value types
	    	    	for(Map.Entry<String,Object> nextEntry: networkSpecific.entrySet()) {
	    	    		String nextValue = (String)nextEntry.getValue();
	    	    		Object nextCorrectValue = readJsonObject(nextValue);
	    	    		nextEntry.setValue(nextCorrectValue);
	    	    	}
                }
                else {
                    // Unknown keys, accessToken and expiryDate included, are skipped whole so the
                    // loop stays on key boundaries.
                    reader.skipValue();
                }
            }
	    	
	    	NetworkIdentity networkIdentity = new 
	    			NetworkIdentity(network, networkId, personaId, displayName, firstName, lastName, preferredAvatarSize, synergyId, avatarURLs, networkSpecific);
	    	
	    	// Must follow the loop so the reader is left after this object for the caller.
	    	reader.endObject();
	    	
            return networkIdentity;
        }
    	
    	/**
    	 * Writes exactly the keys read accepts; null fields are omitted, so reading the output
    	 * back gives null for them again.
    	 */
    	public void write(JsonWriter writer, NetworkIdentity value) throws IOException {
    		writer.beginObject();
    		
    		if (value.getNetwork() != null) {
    			writer.name("network");
                writer.value(value.getNetwork());
            }
    		
    		if (value.getNetworkId() != null) {
    			writer.name("networkId");
                writer.value(value.getNetworkId());
            }
    		
    		if (value.getPersonaId() != null) {
    			writer.name("personaId");
                writer.value(value.getPersonaId());
            }
    		
    		if (value.getDisplayName() != null) {
    			writer.name("displayName");
                writer.value(value.getDisplayName());
            }
    		
    		if (value.getFirstName() != null) {
    			writer.name("firstName");
                writer.value(value.getFirstName());
            }
    		
    		if (value.getLastName() != null) {
    			writer.name("lastName");
                writer.value(value.getLastName());
            }
        	
        	if (value.getPreferredAvatarSize() != null) {
        		writer.name("preferredAvatarSize");
                writer.value(value.getPreferredAvatarSize());
            }
        	
        	if (value.getSynergyId() != null) {
        		writer.name("synergyId");
                writer.value(value.getSynergyId());
            }
        	
    		if (value.getAvatarURLs() != null) {		        	
		    	writer.name("avatarURLs");		
		    	
		    	gson.toJson(value.getAvatarURLs(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
    		
    		if (value.getNetworkSpecific() != null) {		        	
		    	writer.name("networkSpecific");
		    	
		    	gson.toJson(value.getNetworkSpecific(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
            
            writer.endObject();
        }
    }

	/**
	 * Reads and writes three string fields; unlike expiryDate, timestamp is kept as text, so a
	 * JSON number 3600 is read as "3600" and written back as the quoted string "3600".
	 */
	private class SynergyUidTypeAdapter extends TypeAdapter<SynergyUid> {
		public SynergyUid read(JsonReader reader) throws IOException {
			reader.beginObject();
			
	    	String platformOsType = null;
	    	String synergyId = null;
	    	String timestamp = null;
	    	while (reader.hasNext()) {
	    	    String name = reader.nextName();
	    	    if (name.equals("platformOsType")) {
	    	    	platformOsType = reader.nextString();
	    	    }
	    	    else if (name.equals("synergyId")) {
	    	    	synergyId = reader.nextString();
	    	    }
	    	    else if (name.equals("timestamp")) {
		    	    timestamp = reader.nextString();
		        }
                else {
                    // Keys other than the three known ones are skipped whole, so extra fields in
                    // the payload are ignored.
                    reader.skipValue();
                }
            }
	    	
	    	SynergyUid synergyUid = new SynergyUid(platformOsType, synergyId, timestamp);
	    	
	    	// Consumes the closing brace so the caller's reader continues after this object.
	    	reader.endObject();
	    	
            return synergyUid;
        }
    	
    	public void write(JsonWriter writer, SynergyUid value) throws IOException {
    		writer.beginObject();

    		if (value.getPlatformOsType() != null) {
    			writer.name("platformOsType");
                writer.value(value.getPlatformOsType());
            }
    		
    		if (value.getSynergyId() != null) {
    			writer.name("synergyId");
                writer.value(value.getSynergyId());
            }
    		
    		if (value.getTimestamp() != null) {
    			writer.name("timestamp");
                writer.value(value.getTimestamp());
            }
            
            writer.endObject();
        }
    }

	/**
	 * Reads and writes storageMode and every AuthenticateData key side by side in one flat object,
	 * not as a nested object under a key of its own.
	 */
	private class LoginStateChangeDataTypeAdapter extends TypeAdapter<LoginStateChangeData> {
		public LoginStateChangeData read(JsonReader reader) throws IOException {
			reader.beginObject();

	    	String storageMode = null;
	    	
	    	String accessToken = null;
	    	Object expiryDate = null;
	    	String network = null;
	    	String networkId = null;
	        String personaId = null;
	        String displayName = null;
	    	String firstName = null;
	    	String lastName = null;
	        String preferredAvatarSize = null;
	        String synergyId = null;
	    	Map<String,String> avatarURLs = null;
	    	Map<String,Object> networkSpecific = null;
	        
	    	while (reader.hasNext()) {
	    	    String name = reader.nextName();
	    	    // storageMode is the only key outside the AuthenticateData set; the rest of the
	    	    // chain matches AuthenticateDataTypeAdapter, so the same key names and value
	    	    // conversions apply here.
	    	    if (name.equals("storageMode")) {
	    	        storageMode = reader.nextString();
	    	    }
	    	    else if (name.equals("accessToken")) {
	    	        accessToken = reader.nextString();
	    	    }
	    	    else if (name.equals("expiryDate")) {
	    	        // Same conversion as in AuthenticateDataTypeAdapter: numeric text or a JSON
	    	        // number becomes a Long, anything else stays a String.
	    	        expiryDate = readJsonObject(reader.nextString());
	    	    }
	    	    else if (name.equals("network")) {
	    	        network = reader.nextString();
	    	    }
	    	    else if (name.equals("networkId")) {
	    	        networkId = reader.nextString();
	    	    }
	    	    else if (name.equals("personaId")) {
	    	    	personaId = reader.nextString();
	            }
	    	    else if (name.equals("displayName")) {
	    	        displayName = reader.nextString();
	    	    }
	    	    else if (name.equals("firstName")) {
	    	        firstName = reader.nextString();
	    	    }
	    	    else if (name.equals("lastName")) {
	    	        lastName = reader.nextString();
	    	    }
	    	    else if (name.equals("preferredAvatarSize")) {
		    	    preferredAvatarSize = reader.nextString();
		        }
	    	    else if (name.equals("synergyId")) {
	    	    	synergyId = reader.nextString();
	    	    }
	    	    else if (name.equals("avatarURLs")) {
	    	    	avatarURLs = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());
                }
	    	    else if (name.equals("networkSpecific")) {
	    	    	networkSpecific = gson.fromJson(reader, new TypeToken<Map<String,String>>(){}.getType());

	    	    	//correct value types
	    	    	for(Map.Entry<String,Object> nextEntry: networkSpecific.entrySet()) {
	    	    		String nextValue = (String)nextEntry.getValue();
	    	    		Object nextCorrectValue = readJsonObject(nextValue);
	    	    		nextEntry.setValue(nextCorrectValue);
	    	    	}
                }
                else {
                    reader.skipValue();
                }
            }
	    	
	    	//build nested object from the flat fields
	    	AuthenticateData authenticateData = new AuthenticateData(accessToken, expiryDate, network, networkId, personaId, displayName, firstName, lastName, preferredAvatarSize, synergyId, avatarURLs, networkSpecific);
	    	
	    	// The storage mode and the built AuthenticateData are the only values passed to
	    	// LoginStateChangeData.
	    	LoginStateChangeData loginStateChangeData = new LoginStateChangeData(storageMode, authenticateData);
	    	
	    	reader.endObject();
	    	
            return loginStateChangeData;
        }
    	
    	/**
    	 * Takes each value from a getter on the LoginStateChangeData itself and writes it at top
    	 * level beside storageMode, matching the flat layout read expects.
    	 */
    	public void write(JsonWriter writer, LoginStateChangeData value) throws IOException {
    		writer.beginObject();

    		if (value.getStorageMode() != null) {
    			writer.name("storageMode");
                writer.value(value.getStorageMode());
            }
    		
    		//write nested object fields
    		if (value.getAccessToken() != null) {
    			writer.name("accessToken");
                writer.value(value.getAccessToken());
            }
    		
    		// Written as text for the same reason as in AuthenticateDataTypeAdapter, so a Long
    		// expiry round-trips through readJsonObject.
    		if (value.getExpiryDate() != null) {
    			writer.name("expiryDate");
                
                //value.getExpiryDate() may not be string, call tostring on it as default
                writer.value(value.getExpiryDate().toString());
            }
    		
    		if (value.getNetwork() != null) {
    			writer.name("network");
                writer.value(value.getNetwork());
            }
    		
    		if (value.getNetworkId() != null) {
    			writer.name("networkId");
                writer.value(value.getNetworkId());
            }
    		
    		if (value.getPersonaId() != null) {
    			writer.name("personaId");
                writer.value(value.getPersonaId());
            }
    		
    		if (value.getDisplayName() != null) {
    			writer.name("displayName");
                writer.value(value.getDisplayName());
            }
    		
    		if (value.getFirstName() != null) {
    			writer.name("firstName");
                writer.value(value.getFirstName());
            }
    		
    		if (value.getLastName() != null) {
    			writer.name("lastName");
                writer.value(value.getLastName());
            }
        	
        	if (value.getPreferredAvatarSize() != null) {
        		writer.name("preferredAvatarSize");
                writer.value(value.getPreferredAvatarSize());
            }
        	
        	if (value.getSynergyId() != null) {
        		writer.name("synergyId");
                writer.value(value.getSynergyId());
            }
        	
    		if (value.getAvatarURLs() != null) {		        	
		    	writer.name("avatarURLs");
		    	
		    	gson.toJson(value.getAvatarURLs(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
    		
    		if (value.getNetworkSpecific() != null) {		        	
		    	writer.name("networkSpecific");
		    	
		    	gson.toJson(value.getNetworkSpecific(), new TypeToken<Map<String,String>>(){}.getType(), writer);
            }
            
            writer.endObject();
        }
    }
}
