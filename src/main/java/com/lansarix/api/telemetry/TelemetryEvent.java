/*
 * Holds one telemetry event as an integer type, up to three typed string values and a timestamp
 * string, all passed in through the constructors. Only the timestamp can change after
 * construction, through setTimestamp; the other fields are read back through getters, and the
 * first two values also have presence checks that test for null.
 */
package com.lansarix.api.telemetry;

public class TelemetryEvent {

	private int type;
	
	private int valueType01;
	private String value01;	
	private int valueType02;
	private String value02;
	
	private int valueType03;
	private String value03;	
	
	private String timestamp;	

    /**
     * Two-value form: the third slot is set to type 0 with a null value, so getValue03 returns
     * null for events built here.
     */
    public TelemetryEvent(
    		int type,
    		int valueType01,
    		String value01,
    		int valueType02,
    		String value02,
    		String timestamp) {
    	
    	this.type = type;
    	this.valueType01 = valueType01;
    	this.value01 = value01;
    	this.valueType02 = valueType02;
    	this.value02 = value02;
    	
    	this.valueType03 = 0;
    	this.value03 = null;	
    	
    	this.timestamp = timestamp;
    }
    
    public TelemetryEvent(
    		int type,
    		int valueType01,
    		String value01,
    		int valueType02,
    		String value02,
    		int valueType03,
    		String value03,
    		String timestamp) {
    	
    	this.type = type;
    	this.valueType01 = valueType01;
    	this.value01 = value01;
    	this.valueType02 = valueType02;
    	this.value02 = value02;
    	
    	this.valueType03 = valueType03;
    	this.value03 = value03;	
    	
    	this.timestamp = timestamp;
    }
    
    public int getType() {
    	return this.type;
    }
    
   
    /**
     * True when the first value is non-null; its type code is returned by getValueType01 whatever
     * this reports.
     */
    public boolean hasValue01(){
    	return value01!=null;
    }
    
    public int getValueType01() {
    	return this.valueType01;
    }
    
    public String getValue01() {
    	return this.value01;
    }
    
  
    public boolean hasValue02(){
    	return value02!=null;
    }
    public int getValueType02() {
    	return this.valueType02;
    }
    
    public String getValue02() {
    	return this.value02;
    }
    
    public int getValueType03() {
    	return this.valueType03;
    }
    
    public String getValue03() {
    	return this.value03;
    }    
    
    public String getTimestamp() {
    	return this.timestamp;
    }
    

    /**
     * Replaces the timestamp given at construction and is the only mutator in the class.
     */
    public void setTimestamp(String timestamp) {
    	this.timestamp = timestamp;
    }

}
