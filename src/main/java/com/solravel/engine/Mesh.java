/*
 * Geometry loaded by readFrom: half sizes, motion parameters, a list of Commands, optional bones,
 * vertex and normal arrays with working copies, and one Segment per triangle. After loading,
 * applyTo resolves each command's names against the World lists. runCommands then executes the
 * category-2 commands for another part and its sender, and runAfterCommands executes the
 * category-3 ones. Copies made with the two-argument constructor share arrays, segments and the
 * command list with their source, so ignore lists and vertex data are common to all copies.
 */
package com.solravel.engine;

import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;
import java.util.Vector;

public class Mesh extends BaseTransform
{
	/**
	 * Working copies filled from vertices and normals in readFrom, holding numFloats * 3 floats
	 * each.
	 */
	public float[] transformedVertices = null;
	public float[] transformedNormals = null;

	public float[] vertices = null;
	public float[] normals = null;
	
	
	public Entity owner = null;
	public ModelPart sortKey = null;
	public int state = 0;
	public float speed = 0;
	public float friction = 0.2f;
	public float maxSpeed = 20.0f;
	public float maxDistance = 100.0f;
	public int kind = 0;
	public int level = 0;
	public int mode = 0;
	/**
	 * Holds the Command objects read by readFrom. The copy constructor shares this list, so
	 * runOnce ignore lists apply across all copies.
	 */
	public SortableList children = new SortableList();
	public boolean useAbsoluteScale = true;
	public float fallbackScale = 1.0f;
	public Vector32 offset = new Vector32(0.0f, 0.0f, 0.0f);

	/**
	 * One Segment per 9 vertex floats, rebuilt by readSegments.
	 */
	Vector segments = new Vector();
	
	Matrix42 tmpMatrix = new Matrix42();
	
	/**
	 * Scratch vector for runCommands; its contents only mean something inside the case that last
	 * set it.
	 */
	Vector32 tmpA = new Vector32();
	Vector32 tmpB = new Vector32();
	Vector32 tmpC = new Vector32();
	
	protected boolean dirty = false;
	public int count = 0;
	public int selectedIndex = -1;
	
	public float halfWidth, halfHeight, halfDepth, extentX, extentY, extentZ;


	
	
	public float getVertex(int i)
	{
		return vertices[i];
	}

	
	public void refreshBounds()
	{
		computeBounds();
	}
	
	
	/**
	 * Calls owner.attachTo, then part.owner.isNear when sender is given, then runs each category-2
	 * command in list order, then sender.onSeparate. Many cases accept a part only when groupId is
	 * 0 or equals part.type, and skip parts already in the command's ignore list. They add the
	 * part to that list when runOnce is 1, so such a command fires at most once per part.
	 */
	public void runCommands(Vector32 offset4, Mesh part, Entity sender)
	{
		if (owner != null) owner.attachTo(offset4);
		if (sender != null) part.owner.isNear(this, offset4);
		Command command;

		int numCommands = children.size();
		for (int i = 0; i < numCommands; i++)
		{
			command = (Command)children.elementAt(i);
			if (command.category != 2) continue;
			switch (command.type)
			{
				// Emits at offset4 in the direction of the part owner's normalized net velocity;
				// part.owner must be a MobileBody and target a ParticleEmitter.
				case 1:
					if (
						(command.groupId == part.type || command.groupId == 0) &&
						command.target != null && 
						!command.isIgnored(part)
					) {
						if (command.runOnce == 1) command.addIgnored(part);
						ParticleEmitter emitter = (ParticleEmitter)command.target;
						MobileBody body = (MobileBody)part.owner;
						tmpA.set(body.netVelocity);
						tmpA.normalize();
						emitter.emit(offset4, tmpA, sender, true);
					}
					break;
				
				case 2:
					if (command.target != null && !command.isIgnored(part))
					{
						if (command.runOnce == 1) command.addIgnored(part);
						((ParticleEmitter)command.target).stop();
					}
					break;
				
				// With a trigger resolved, acts only when part.owner is that trigger, and moves
				// the target or spawns it when its kind is 1. With only a target, it moves the
				// target. With neither, it moves the part's own owner to command.position.
				case 3:
					if (command.groupId != part.type && command.groupId != 0) break;

					if (command.fallbackTarget != null)
					{
						if (
							command.fallbackTarget == part.owner && 
							command.target != null && 
							!command.isIgnored(part)
						) {
							if (command.runOnce == 1) command.addIgnored(part);
							Vehicle vehicle = (Vehicle)command.target;
							if (vehicle.kind == 1) vehicle.spawn(command.position, 1);
							else vehicle.setPosition(command.position);
						}
					}
					
					else if (command.target != null)
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							((Vehicle)command.target).setPosition(command.position);
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							part.owner.setPosition(command.position);
						}
					}
					break;
					
				case 4:
					if (command.target != null && !command.isIgnored(part))
					{
						if (command.runOnce == 1) command.addIgnored(part);
						// Starts the camera on the target path at index 0.
						World.setCameraPath((TreeNode)command.target, 0);
					}
					break;
					
				case 5:
					if (command.fallbackTarget != null)
					{
						if (
							command.fallbackTarget == part.owner && 
							!command.isIgnored(part)
						) {
							if (command.runOnce == 1) command.addIgnored(part);
							// Y and z are negated back: stored values 1, 2, 3 read as position (1,
							// 3, -2) and place the camera at (1, -3, 2).
							World.setCameraPosition(
								command.position.x, 
								-command.position.y, 
								-command.position.z
							);
							// Needs the camera coordinates just set: a target at x 5 with camera x
							// 1 gives an offset x of -6.
							World.targetOffset.set(
								-World.getTarget().position.x - World.getCameraX(), 
								-World.getTarget().position.y - World.getCameraY(), 
								-World.getTarget().position.z - World.getCameraZ()
							);
							World.activeAnimation = null;
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							World.setCameraPosition(
								command.position.x, 
								-command.position.y, 
								-command.position.z
							);
							World.targetOffset.set(
								-World.getTarget().position.x - World.getCameraX(), 
								-World.getTarget().position.y - World.getCameraY(), 
								-World.getTarget().position.z - World.getCameraZ()
							);
							World.activeAnimation = null;
						}
					}
					
					break;
				
				case 6:
					// With no target, the ignore list is keyed on sender rather than part and the
					// segment type is set on sender itself, so sender must be non-null then.
					if (command.groupId != part.type && command.groupId != 0) break;

					if (command.target != null)
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							((Vehicle)command.target).setSegmentType(command.amount);
						}
					}
					
					else
					{
						if (!command.isIgnored(sender))
						{
							if (command.runOnce == 1) command.addIgnored(sender);
							sender.setSegmentType(command.amount);
						}
					}
					break;
					
				case 7:
					if (command.target != null && !command.isIgnored(part))
					{
						if (command.runOnce == 1) command.addIgnored(part);
						((Vehicle)command.target).resetPhase();
					}
					break;
					
				// Cases 8 and 9 check neither groupId nor the ignore list, and apply on every
				// call.
				case 8:
					World.sceneState = command.intParam;
					break;
				
				case 9:
					World.setMovementMode(command.intParam);
					break;

				// Same branch rules as case 3, but places at offset4 instead of command.position,
				// and both targeted branches spawn kind 1 vehicles.
				case 11:
					if (command.groupId != part.type && command.groupId != 0) break;

					if (command.fallbackTarget != null)
					{
						if (
							command.fallbackTarget == part.owner && 
							command.target != null && 
							!command.isIgnored(part)
						) {
							if (command.runOnce == 1) command.addIgnored(part);
							Vehicle vehicle = (Vehicle)command.target;
							if (vehicle.kind == 1) vehicle.spawn(offset4, 1);
							else vehicle.setPosition(offset4);
						}
					}
					
					else if (command.target != null)
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							Vehicle vehicle = (Vehicle)command.target;
							if (vehicle.kind == 1) vehicle.spawn(offset4, 1);
							else vehicle.setPosition(offset4);
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							part.owner.setPosition(offset4);
						}
					}
					break;
					
				// Has no groupId filter; the last branch makes part.owner the world target.
				case 12:
					if (command.fallbackTarget != null)
					{
						if (
							command.fallbackTarget == part.owner && 
							command.target != null && 
							!command.isIgnored(part)
						) {
							if (command.runOnce == 1) command.addIgnored(part);
							World.setTarget((Vehicle)command.target);
						}
					}
					
					else if (command.target != null)
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							World.setTarget((Vehicle)command.target);
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							World.setTarget(part.owner);
						}
					}
					break;
				
				// The trigger branch resets the trigger object, which equals part.owner, yet still
				// requires a resolved target.
				case 13:
					if (command.groupId != part.type && command.groupId != 0) break;
					
					if (command.fallbackTarget != null)
					{
						if (
							command.fallbackTarget == part.owner && 
							command.target != null && 
							!command.isIgnored(part)
						) {
							if (command.runOnce == 1) command.addIgnored(part);
							((MobileBody)command.fallbackTarget).onReset();
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							((MobileBody)part.owner).onReset();
						}
					}
					
					break;
					
				// Both branches trigger the same effect; the trigger only narrows when it fires.
				case 14:
					if (command.fallbackTarget != null)
					{
						if (command.fallbackTarget == part.owner && !command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							World.triggerEffect(command.amount, 1);
						}
					}
					
					else
					{
						if (!command.isIgnored(part))
						{
							if (command.runOnce == 1) command.addIgnored(part);
							World.triggerEffect(command.amount, 1);
						}
					}
					break;
					
				case 15:
					// Skips only when sender is already ignored and runOnce is nonzero, so a
					// runOnce of 0 runs on every call.
					if (command.isIgnored(sender) && command.runOnce != 0) break;
					if (command.runOnce == 1) command.addIgnored(sender);
					World.setBaseSpeedIfIdle(command.extraParam);
					break;
					
				// Cases 16 to 18 key the ignore list on sender, not part; this one plays the sound
				// named by targetName.
				case 16:
					if (!command.isIgnored(sender))
					{
						if (command.runOnce == 1) command.addIgnored(sender);
						GameApp.playSoundOnce(command.targetName);
						World.selectionIndex += 250;
					}
					break;
					
				case 17:
					if (!command.isIgnored(sender))
					{
						if (command.runOnce == 1) command.addIgnored(sender);
						sender.addDelay(command.extraParam);
					}
					break;
					
				case 18:
					if (!command.isIgnored(sender))
					{    
						if (command.runOnce == 1) command.addIgnored(sender);
						sender.spawn(offset4, command.extraParam);
					}
					break;
			}
		}
		
		// Called after all commands have run, and only when sender is given.
		if (sender != null) sender.onSeparate(this, offset4);
	}


	public Mesh(int type)
	{
		super(type);
	}
	
	
	/**
	 * Copies sizes and motion values, but shares the command list, vertex, normal, transformed and
	 * segment data with source by reference, so writes through one mesh show in all. Bones come
	 * from originator.parts.
	 */
	public Mesh(Entity originator, Mesh source)
	{
		super(source);
		
		halfWidth = source.halfWidth;
		halfHeight = source.halfHeight;
		halfDepth = source.halfDepth;
		extentX = source.extentX;
		extentY = source.extentY;
		extentZ = source.extentZ;
		owner = originator;
		state = source.state;
		speed = source.speed;
		friction = source.friction;
		maxSpeed = source.maxSpeed;
		maxDistance = source.maxDistance;
		kind = source.kind;
		level = source.level;
		mode = source.mode;
		count = source.count;
		
		children = source.children;
		bones = originator.parts;
		
		vertices = source.vertices;
		normals = source.normals;
		transformedVertices = source.transformedVertices;
		transformedNormals = source.transformedNormals;
		
		maxX = source.maxX;
		maxY = source.maxY;
		maxZ = source.maxZ;
		maxExtent = source.maxExtent;
		
		segments = source.segments;
	}
	
	
	
	public void init()
	{
	}
	
	/**
	 * Runs category-3 commands with no groupId, trigger or ignore checks, so each applies on every
	 * call. Case 13 needs owner to be a MobileBody, and case 12 passes target through even when it
	 * is null.
	 */
	public void runAfterCommands(Vector32 offset4)
	{
		Command command;

		int numCommands = children.size();
		for (int i = 0; i < numCommands; i++)
		{
			command = (Command)children.elementAt(i);

			if (command.category != 3) continue;
			switch (command.type)
			{
				// This emitter call takes only the offset and a flag, with no direction or sender.
				case 1: if (command.target != null) ((ParticleEmitter)command.target).emit(offset4, true); break;
				case 2: if (command.target != null) ((ParticleEmitter)command.target).stop(); break;
				case 4: if (command.target != null) World.setCameraPath((TreeNode)command.target, 0); break;
				case 5: 
					World.setCameraPosition(
						command.position.x, 
						-command.position.y, 
						-command.position.z
					);
					World.targetOffset.set(
						-World.getTarget().position.x - World.getCameraX(), 
						-World.getTarget().position.y - World.getCameraY(), 
						-World.getTarget().position.z - World.getCameraZ()
					);
					World.activeAnimation = null;
					break;
					
				case 6: if (command.target != null) ((Vehicle)command.target).setSegmentType(command.amount); break;
				
				case 7: if (command.target != null) ((Vehicle)command.target).resetPhase(); break;
				
				case 8: World.sceneState = command.intParam; break;
				case 9: World.setMovementMode(command.intParam); break;
					
				case 12: World.setTarget((Vehicle)command.target); break;
					
				case 13:
					MobileBody body = (MobileBody)owner;
					body.onReset();
					body.onUpdate();
					break;
			}
		}
	}
	
	
	/**
	 * Must run after readFrom has filled children and after the World layers and pages are
	 * populated, since resolveTargets reads those static lists rather than world.
	 */
	public void applyTo(World world)
	{
		for (int i = 0; i < children.size(); i++)
			((Command)children.elementAt(i)).resolveTargets(world);
	}

	
	public float getNormal(int i)
	{
		return normals[i];
	}

	/**
	 * Reads in a fixed order: base fields, then three sizes stored as full lengths and halved (a
	 * stored 4.0 gives 2.0). Extents, motion values and commands follow, then the vertex count,
	 * bones, vertices, normals and segments.
	 */
	@Override
	public void readFrom(DataReader stream)
	{
		super.readFrom(stream);
		
		halfWidth = stream.readFloat() * 0.5f;
		halfHeight = stream.readFloat() * 0.5f;
		halfDepth = stream.readFloat() * 0.5f;
		extentX = stream.readFloat();
		extentY = stream.readFloat();
		extentZ = stream.readFloat();
		state = stream.readInt();
		speed = stream.readFloat();
		friction = stream.readFloat();
		maxSpeed = stream.readFloat();
		maxDistance = stream.readFloat();
		kind = stream.readInt();
		level = stream.readInt();
		mode = stream.readInt();
		count = stream.readInt();

		Command command;
		// Each command is read whole by Command.read before the next begins; names stay unresolved
		// until applyTo.
		int numCommands = stream.readInt();
		
		for (int i = 0; i < numCommands; i++)
		{
			command = new Command();
			command.read(stream);
			children.add(command);
		}
		
		// numFloats counts vertices, and the arrays below hold three floats per vertex. The copy
		// loop therefore needs readVec3s and readNormals to return at least numFloats * 3 values.
		int numFloats = stream.readInt();
		int numBones = stream.readInt();
		
		// With zero bones, the existing bones value is kept.
		if (numBones != 0)
		{
			bones = new Sample[numBones];
			for (int i = 0; i < numBones; i++)
			{
				bones[i] = new Sample();
				// Each bone record is its count, then an int length followed by that many ints.
				int cnt = stream.readInt();
				bones[i].count = cnt;
				cnt = stream.readInt();
				bones[i].normalData = stream.readInts(cnt);
			}
		}
		
		vertices = stream.readVec3s(numFloats);
		normals = stream.readNormals(numFloats);
		
		transformedVertices = new float[numFloats * 3];
		transformedNormals = new float[numFloats * 3];
		
		for (int i = 0; i < numFloats * 3; i++)
		{
			transformedVertices[i] = vertices[i];
			transformedNormals[i] = normals[i];
		}
		
		// Must follow readVec3s, because the segment count comes from vertices.length.
		readSegments(stream);
	}

	
	/**
	 * Clears first so a second read replaces rather than appends. With 2 triangles,
	 * vertices.length is 18, so the loop runs at 0 and 9 and reads two records of seven floats and
	 * one int each.
	 */
	public void readSegments(DataReader stream)
	{
		segments.removeAllElements();
		Segment segment;

		// one segment record per triangle (9 floats)
		for (int i = 0; i < vertices.length; i += 9)
		{
			segment = new Segment();
			segment.bias = stream.readFloat();
			segment.minValue = stream.readFloat();
			segment.maxValue = stream.readFloat();
			segment.weight = stream.readFloat();
			segment.offset = new Vector32();
			segment.offset.x = stream.readFloat();
			segment.offset.y = stream.readFloat();
			segment.offset.z = stream.readFloat();
			segment.steps = stream.readInt();
			segments.add(segment);
		}
	}
	
	
	/**
	 * Counts floats, not vertices: 3 vertices give 9.
	 */
	public int getVertexCount()
	{
		return vertices.length;
	}
	
	
	/**
	 * Uses extentY when useAbsoluteScale is set, which it is by default; otherwise it uses
	 * fallbackScale.
	 */
	public float getScale()
	{
		if (useAbsoluteScale) return extentY;
		return fallbackScale;
	}

	
	public float maxExtent, maxX, maxY, maxZ;
	/**
	 * Lower bound for each axis in mode 0, and the amount subtracted from maxExtent.
	 */
	public static float minExtent = 0.4f;
	public Sample[] bones;
	
	
	/**
	 * Finds, per axis, the largest absolute vertex distance from offset, and in mode 0 raises each
	 * axis to at least minExtent. maxExtent is the largest axis minus minExtent: in mode 0 with a
	 * zero offset, a single vertex (1, 0.1, 0) gives maxX 1, maxY and maxZ 0.4, and maxExtent 0.6.
	 * With no vertices, all axes stay 0 and maxExtent is -0.4.
	 */
	public void computeBounds()
	{
		maxX = 0;
		maxY = 0;
		maxZ = 0;
		
		Vector32 tmp = new Vector32();
		
		for (int i = 0; i < vertices.length; i += 3)
		{
			tmp.set(vertices[i], vertices[i + 1], vertices[i + 2]);
			tmp = tmp.subtract(offset);
			
			if (Math.abs(tmp.x) > maxX) maxX = Math.abs(tmp.x);
			if (maxX < minExtent && mode == 0) maxX = minExtent;
			if (Math.abs(tmp.y) > maxY) maxY = Math.abs(tmp.y);
			if (maxY < minExtent && mode == 0) maxY = minExtent;
			if (Math.abs(tmp.z) > maxZ) maxZ = Math.abs(tmp.z);
			if (maxZ < minExtent && mode == 0) maxZ = minExtent;
		}
		
		maxExtent = maxX;
		if (maxY > maxExtent) maxExtent = maxY;
		if (maxZ > maxExtent) maxExtent = maxZ;
		maxExtent -= minExtent;
	}
}
