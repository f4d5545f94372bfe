/*
 * Describes one named feature: its description, an on/off flag fixed at construction, and a
 * string-to-string settings map filled through addSetting. FeatureRouter keeps a list of these and
 * looks them up by name.
 */
package com.beldanix.onsight.supportclasses;

import java.util.HashMap;

public class Feature
{
	private static String TAG = "Feature"; 
	
	protected String mName;
	protected String mDescription;
	protected boolean mOn;
	public String getName() { return mName; }
	public String getDescription() { return mDescription; }
	public boolean isOn() { return mOn; }

	protected HashMap<String, String> mSettings = new HashMap<String, String>();
	
	public Feature(String name, String description, boolean on)
	{
		mName = name;
		mDescription = description;
		mOn = on;
	}	
	
	public HashMap<String, String> getSettings() 
	{
		// Returns a new map, so changes a caller makes to it do not reach this feature's settings.
		return new HashMap<String, String>(mSettings);
	}
	
	public void addSetting(String key, String value)
	{
		// Adding a key that already exists replaces its earlier value.
		mSettings.put(key, value);
	}
	
	@Override
	public String toString()
	{
		return String.format("Name: %s, Description: %s, On: %b, #Settings: %d", mName, mDescription, mOn, mSettings.size());
	}
}
