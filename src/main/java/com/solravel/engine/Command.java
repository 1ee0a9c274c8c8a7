/*
 * Holds one scripted action read from a stream. Category and type pick what Mesh.runCommands
 * (category 2) or Mesh.runAfterCommands (category 3) does. resolveTargets turns the two names into
 * scene objects, and the ignore list records elements a run-once command has already handled. read
 * must run before resolveTargets, which must run before the command is executed.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class Command extends Element
{
	/**
	 * Defaults to 2, the category Mesh.runCommands executes; read overwrites it.
	 */
	public int category = 2;
	public int type;
	public String targetName;
	public String triggerName;
	
	/**
	 * Set by resolveTargets to a Vehicle or TreeNode whose name matches targetName. It stays null
	 * when nothing matches, and a later call that finds no match keeps the old value.
	 */
	public Object target = null;
	public Element fallbackTarget = null;
	public Vector32 position = new Vector32(0, 0, 0);
	public Vector32 offsetVector = new Vector32(0, 0, 0);
	public long timeout = -1;
	public int flagValue = 0;

	public int intParam;
	public int extraParam;
	public int amount;
	public int groupId;
	public int runOnce;
	public float floatParam;

	private SortableList ignoreList = new SortableList();


	
	public Command()
	{
	}
	
	
	public void read(DataReader stream)
	{
		category = stream.readInt();
		type = stream.readInt();
		targetName = stream.readString();
		triggerName = stream.readString();
		position.x = stream.readFloat();
		// The stream stores x, z, y with z negated: stored values 1, 2, 3 give x=1, y=3, z=-2.
		position.z = -stream.readFloat();
		position.y = stream.readFloat();
		offsetVector.x = stream.readFloat();
		offsetVector.z = -stream.readFloat();
		offsetVector.y = stream.readFloat();
		intParam = stream.readInt();
		extraParam = stream.readInt();
		amount = stream.readInt();
		groupId = stream.readInt();
		runOnce = stream.readInt();
	}
	
	
	/**
	 * Names are compared exactly. Later layers and pages override earlier matches, so the last
	 * match wins.
	 */
	public void resolveTargets(World world)
	{
		for (int j = 0; j < World.layerA.items.size(); j++)
		{
			Vehicle vehicle = (Vehicle)World.layerA.items.elementAt(j);
			if (targetName.equals(vehicle.name)) target = vehicle;
			if (triggerName.equals(vehicle.name)) fallbackTarget = vehicle;
		}
		
		for (int i = 0; i < World.layerB.items.size(); i++)
		{
			Vehicle vehicle = (Vehicle)World.layerB.items.elementAt(i);
			if (targetName.equals(vehicle.name)) target = vehicle;
			if (triggerName.equals(vehicle.name)) fallbackTarget = vehicle;
		}
		
		for (int i = 0; i < World.layerC.items.size(); i++)
		{
			Vehicle vehicle = (Vehicle)World.layerC.items.elementAt(i);
			if (targetName.equals(vehicle.name)) target = vehicle;
			if (triggerName.equals(vehicle.name)) fallbackTarget = vehicle;
		}
		
		for (int i = 0; i < World.layerD.items.size(); i++)
		{
			Vehicle vehicle = (Vehicle)World.layerD.items.elementAt(i);
			if (targetName.equals(vehicle.name)) target = vehicle;
			if (triggerName.equals(vehicle.name)) fallbackTarget = vehicle;
		}
		
		for (int i = 0; i < World.pagesList.size(); i++)
		{
			TreeNode node = (TreeNode)World.pagesList.elementAt(i);
			if (targetName.equals(node.label)) target = node;
			if (triggerName.equals(node.label)) fallbackTarget = node;
		}
	}


	public boolean isIgnored(Element element)
	{
		boolean found = false;
		
		for (int i = 0; i < ignoreList.size(); i++)
		{
			if (ignoreList.elementAt(i) == element)
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	

	/**
	 * Elements are compared by identity, and this appends without checking for duplicates.
	 */
	public void addIgnored(Element element)
	{
		ignoreList.add(element);
	}
}
