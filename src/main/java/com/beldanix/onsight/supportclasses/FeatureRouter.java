/*
 * Keeps one process-wide list of Feature objects behind a singleton created on first use. Static
 * methods clear the list, add to it and look up entries by name, ignoring case. HasFeature only
 * checks that a feature is registered, while IsAvailable also requires that it was created
 * switched on.
 */
package com.beldanix.onsight.supportclasses;

import java.util.ArrayList;
import java.util.List;

public class FeatureRouter
{
	private static final String TAG = "FeatureRouter";
	
	private static FeatureRouter mRouter = null;
	
	protected List<Feature> mFeatures = new ArrayList<Feature>();

	private FeatureRouter() { }
	
	public static FeatureRouter GetFeatureRouter()
	{
		// Created on the first call to any of the static methods below.
		if ( mRouter == null )
		{
			mRouter = new FeatureRouter();
		}
		
		return mRouter;
	}
	
	public static void ClearFeatures()
	{
		GetFeatureRouter().mFeatures.clear();
	}

	public static void AddFeature(Feature feature)
	{
		// Duplicate names are accepted; lookups return the earliest one added.
		GetFeatureRouter().mFeatures.add(feature);
	}

	public static boolean HasFeature(String name)
	{
		boolean has = false;
		
		Feature feature = GetFeature(name);
		if ( feature!= null )
		{
			has = true;
		}
		
		return has;
	}

	public static boolean IsAvailable(String name)
	{
		boolean has = false;
		
		Feature feature = GetFeature(name);
		if ( feature!= null && feature.isOn())
		{
			has = true;
		}
		
		return has;
	}

	public static Feature GetFeature(String name)
	{
		Feature feature = null;
		
		for(Feature availableFeature: GetFeatureRouter().mFeatures)
		{
			// A case-insensitive match, so "VideoCall" finds "videocall", and the first match in
			// insertion order wins. A null name throws NullPointerException here.
			if ( availableFeature.getName().toLowerCase().equals(name.toLowerCase()))
			{
				feature = availableFeature;
				break;
			}
		}
		
		return feature;
	}
}
