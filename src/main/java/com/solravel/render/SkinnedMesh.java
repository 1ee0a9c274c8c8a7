/*
 * Keeps a mesh's vertex positions, normals and texture coordinates in float arrays and copies them
 * into direct native-order float buffers, in one of three modes chosen by meshType: 0 for a
 * standalone mesh with buffers of its own, 1 for a vehicle mesh whose arrays hold all child parts
 * packed end to end, and 2 for a part that writes into its owner's model arrays at its
 * bufferOffset. load must run for each part before its owner, because parts reserve their ranges
 * by advancing the owner's bufferCursor and the owner sizes its arrays from that cursor. Later
 * calls blend keyframes, move triangles or faces by particles, shift, mirror or atlas-step uvs and
 * re-apply part transforms. They then either upload through uploadData, uploadUvs and setNormals
 * or, on several part paths, only set the owner's dirty flag. A static cache shares loaded Sound
 * objects by name across all instances until disposeSounds releases them.
 */
package com.solravel.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.solravel.engine.Particle;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.ModelPart;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.engine.scene.Vehicle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Hashtable;

public class SkinnedMesh 
{
	/**
	 * Shared by every instance and keyed by the asset name without its .mp3 suffix, so two meshes
	 * naming the same sound get one Sound object; entries stay until disposeSounds empties the
	 * table.
	 */
	public static Hashtable soundCache = new Hashtable();
	/**
	 * Working copies of the mesh data, three floats per vertex for positions and normals and two
	 * per vertex for uvs; for a vehicle mesh they hold every part packed at that part's
	 * bufferOffset.
	 */
	public float positions[];
	public float normals[];
	public float uvs[];
	/**
	 * Buffer copies of the arrays above; every upload writes from position 0 and rewinds to 0
	 * afterwards so a reader starts at the first float.
	 */
	public FloatBuffer positionBuffer = null;
	public FloatBuffer normalBuffer = null;
	public FloatBuffer uvBuffer;
	/**
	 * Scratch vectors reused by every transform loop; getVertex hands resultVec itself back, so a
	 * second call overwrites the vector the first caller is holding.
	 */
	Vector32 tmpVec = new Vector32();
	Vector32 resultVec = new Vector32();
	public FloatBuffer extraBuffer;
	public FloatBuffer colorBuffer = null;								// color buffer
	public boolean colorDirty = true;
	public FloatBuffer modelBuffer = null;
	public FloatBuffer mvpBuffer;
	public Matrix4 modelMatrix = new Matrix4();
	public Matrix4 mvpMatrix = new Matrix4();
	public Matrix4 translationMatrix = new Matrix4();
	public Vector32 lastRotation = new Vector32( 3e8f, 3e8f, 3e8f );
	public Vector32 lastPosition = new Vector32( 3e8f, 3e8f, 3e8f );
	/**
	 * Counts vertices, not floats (positions length divided by three), and is set only by load.
	 */
	private int vertexCount;
	public Sound primarySound = null;
	public Sound secondarySound = null;
	public Sound tertiarySound = null;
	public Sound quaternarySound = null;
	
	/**
	 * Disposes each cached Sound, then empties the table through its values view, which removes
	 * the mappings from soundCache itself; the array copy keeps the loop off the live view. Sound
	 * fields of existing instances still point at the disposed objects, and since every lookup now
	 * misses, loadSounds must run again to get fresh ones.
	 */
	public static void disposeSounds()
	{
		Collection collection = soundCache.values();
		Object[] sounds = collection.toArray();
		for( int i = 0; i < sounds.length; i++ )
		{
			((Sound)sounds[i]).dispose();
		}
		
		collection.clear();
	}
	
	public float getPosition( int index )
	{
		return positions[ index ];
	}
	
	/**
	 * The part's normalData entry is used as a vertex index and multiplied by three to reach its
	 * x, y and z in this mesh's positions, so an index of 4 reads floats 12, 13 and 14. The vector
	 * returned is the shared resultVec.
	 */
	public Vector32 getVertex( int partIndex, int subIndex, Vehicle vehicle )
	{
		resultVec.x = positions[ vehicle.parts[partIndex].normalData[subIndex] * 3 ];
		resultVec.y = positions[ vehicle.parts[partIndex].normalData[subIndex] * 3 + 1 ];
		resultVec.z = positions[ vehicle.parts[partIndex].normalData[subIndex] * 3 + 2 ];
		return resultVec;
	}
	
	public void translateUvs( float x, float y, Vehicle vehicle )
	{
		// Offsets are added to baseUvs rather than to the current uvs, so repeated calls replace
		// the shift instead of adding to it: 0.1 then 0.2 leaves u at its base plus 0.2. Each pass
		// consumes two floats, u at the even index and v at the odd one, so the array must hold
		// whole pairs.
		if( vehicle.meshType == 2 )
		{
			for( int i = 0; i < vehicle.baseUvs.length; i++ )
			{
				// A part writes into its owner's uv array starting at bufferOffset/3*2:
				// bufferOffset counts position floats, dividing by three gives vertices and
				// doubling gives uv floats, so an offset of 36 starts at uv index 24.
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + i ] = vehicle.baseUvs[ i ] + x;
				i++;
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + i ] = vehicle.baseUvs[ i ] + y;
			}
			// The owner's uploadUvs is given the part as node, so the part case copies the owner's
			// whole uv array into the owner's uvBuffer.
			vehicle.owner.model.uploadUvs( vehicle, vehicle.owner.model.uvs );
			return;
		}
		// The loop bound is this.uvs but values come from vehicle.baseUvs, so baseUvs must be at
		// least as long as uvs.
		for( int i = 0; i < uvs.length; i++ )
		{
			uvs[ i ] = vehicle.baseUvs[ i ] + x;
			i++;
			uvs[ i ] = vehicle.baseUvs[ i ] + y;
		}
		
		uploadUvs( vehicle, uvs );
	}
	
	/**
	 * Only the array changes; the buffer sees the new value after uploadUvs or pushUvs runs.
	 */
	public void setUvComponent( float value, int index )
	{
		uvs[ index ] = value;
	}
	
	/**
	 * Blends two keyframes per float as from + (to - from) * amount, so amount 0 gives fromFrame,
	 * 1 gives toFrame, and from 2, to 4, amount 0.25 gives 2.5. A highlighted vehicle with a
	 * startSeg, or a selected one with an endSeg, also adds that segment's offset from the
	 * vehicle's base data; the highlighted test wins when both hold. Every loop runs over
	 * vehicle.positions.length, so this mesh's arrays and both frames' vertexData and normalData
	 * must be at least that long.
	 */
	public void lerpFrames( float amount, ModelPart toFrame, ModelPart fromFrame, Vehicle vehicle )
	{
		if( vehicle.isHighlighted() && vehicle.startSeg != null )
		{
			if( vehicle.hasFrameData )
			{
				for( int i = 0; i < vehicle.positions.length; i++ )
				{
					// delta is how far the start segment moves this component from the vehicle's
					// own position; base 1.0 and segment 1.5 give 0.5, which is added on top of
					// the frame blend.
					float delta = vehicle.startSeg.vertexData[ i ] - vehicle.positions[ i ];
					// Offsets that isWithin judges small at the 0.01 tolerance fall back to
					// the plain frame blend.
					if( AngleUtil.isWithin( delta, 0.01f ) )
					{
						positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
					}
					else
					{
						positions[ i ]	= delta + (fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount);
						// Normals follow the branch their position component took: the segment's
						// normal offset is added only when that position offset was not judged
						// small.
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount + (vehicle.startSeg.normalData[ i ] - vehicle.normals[ i ]);
					}
				}
			}
			else
			{
				// Without frame data, offset components are not blended at all: delta +
				// vehicle.positions equals the segment value and the normal resolves to
				// startSeg.normalData, so base 1.0 and segment 1.5 yield 1.5 whatever amount is.
				for( int i = 0; i < vehicle.positions.length; i++ )
				{
					float delta = vehicle.startSeg.vertexData[ i ] - vehicle.positions[ i ];
					if( AngleUtil.isWithin( delta, 0.01f ) )
					{
						positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
					}
					else
					{
						positions[ i ]	= delta + vehicle.positions[ i ];
						normals[ i ]	= vehicle.normals[ i ] + (vehicle.startSeg.normalData[ i ] - vehicle.normals[ i ]);
					}
				}
			}
		}
		else if( vehicle.isSelected() && vehicle.endSeg != null )
		{
			// Same scheme as the highlighted branch but keyed to endSeg, with the two inner cases
			// in the opposite order, the no-frame-data case first.
			if( !vehicle.hasFrameData )
			{
				for( int i = 0; i < vehicle.positions.length; i++ )
				{
					float delta = vehicle.endSeg.vertexData[ i ] - vehicle.positions[ i ];
					if( AngleUtil.isWithin( delta, 0.01f ) )
					{
						positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
					}
					else
					{
						positions[ i ]	= delta + vehicle.positions[ i ];
						normals[ i ]	= vehicle.normals[ i ] + (vehicle.endSeg.normalData[ i ] - vehicle.normals[ i ]);
					}
				}
			}
			else
			{
				for( int i = 0; i < vehicle.positions.length; i++ )
				{
					float delta = vehicle.endSeg.vertexData[ i ] - vehicle.positions[ i ];
					if( AngleUtil.isWithin( delta, 0.01f ) )
					{
						positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
					}
					else
					{
						positions[ i ]	= delta + (fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount);
						normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount + (vehicle.endSeg.normalData[ i ] - vehicle.normals[ i ]);
					}
				}
			}
		}
		else if( vehicle.meshType != 1 )
		{
			// Standalone meshes and parts get a plain blend into this mesh's own arrays.
			for( int i = 0; i < vehicle.positions.length; i++ )
			{
				positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
				normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
			}
		}
		else
		{
			// only the masked vertices of the source data are animated
			for( int i = 0; i < vehicle.positions.length; i++ )
			{
				// Vehicle meshes blend into the vehicle's own positions and normals rather than
				// this mesh's arrays, and only where vertexChanged is set, so unmarked components
				// keep their earlier values.
				if( vehicle.vertexChanged[ i ] )
				{
					vehicle.positions[ i ]	= fromFrame.vertexData[ i ] +	(toFrame.vertexData[ i ] - fromFrame.vertexData[ i ])*amount;
					vehicle.normals[ i ]	= fromFrame.normalData[ i ] +	(toFrame.normalData[ i ] - fromFrame.normalData[ i ])*amount;
				}
			}
		}
		
		// uploadData picks what to send by vehicle.meshType, so for a vehicle mesh it sends
		// vehicle.model.positions; setNormals always writes this mesh's own normalBuffer.
		uploadData( vehicle, positions );
		setNormals( normals );
	}
	
	/**
	 * Blends from the vehicle's current data toward one frame, then for a highlighted or selected
	 * vehicle adds the segment's offset from that data: base 1, frame 3, segment 2 and amount 0.5
	 * give 1 + 1 + 1 = 3, and at amount 0 the result equals the segment value.
	 */
	public void lerpToFrame( float amount, ModelPart frame, Vehicle vehicle )
	{
		if( vehicle.isHighlighted() && vehicle.startSeg != null )
		{
			for( int i = 0; i < vehicle.positions.length; i++ )
			{
				positions[ i ]	= vehicle.positions[ i ] +	(frame.vertexData[ i ] - vehicle.positions[ i ])*amount + (vehicle.startSeg.vertexData[ i ] - vehicle.positions[ i ]);
				normals[ i ]	= vehicle.normals[ i ] +	(frame.normalData[ i ] - vehicle.normals[ i ])*amount + (vehicle.startSeg.normalData[ i ] - vehicle.normals[ i ]);
			}
		}
		else if( vehicle.isSelected() && vehicle.endSeg != null )
		{
			for( int i = 0; i < vehicle.positions.length; i++ )
			{
				positions[ i ]	= vehicle.positions[ i ] +	(frame.vertexData[ i ] - vehicle.positions[ i ])*amount + (vehicle.endSeg.vertexData[ i ] - vehicle.positions[ i ]);
				normals[ i ]	= vehicle.normals[ i ] +	(frame.normalData[ i ] - vehicle.normals[ i ])*amount + (vehicle.endSeg.normalData[ i ] - vehicle.normals[ i ]);
			}
		}
		else
		{
			for( int i = 0; i < vehicle.positions.length; i++ )
			{
				positions[ i ]	= vehicle.positions[ i ] +	(frame.vertexData[ i ] - vehicle.positions[ i ])*amount;
				normals[ i ]	= vehicle.normals[ i ] +	(frame.normalData[ i ] - vehicle.normals[ i ])*amount;
			}
		}
		
		uploadData( vehicle, positions );
		setNormals( normals );
	}
	
	/**
	 * Shifts only the vertices listed in the face's normalData, each entry a vertex index doubled
	 * to reach its u and v, so vertex 5 touches uv floats 10 and 11. As in translateUvs the shift
	 * is added to baseUvs, so it replaces any earlier shift of that face.
	 */
	public void translateFaceUvs( int faceIndex, float x, float y, Vehicle vehicle )
	{
		if( vehicle.meshType == 2 )
		{
			for( int i = 0; i < vehicle.parts[faceIndex].normalData.length; i++ )
			{
				// For a part the vertex index selects within the part's own baseUvs, while the
				// owner's array also adds the part's uv start of bufferOffset/3*2.
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + vehicle.parts[faceIndex].normalData[i] * 2 ]		= vehicle.baseUvs[ vehicle.parts[faceIndex].normalData[i] * 2 ] + x;
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + vehicle.parts[faceIndex].normalData[i] * 2 + 1 ]	= vehicle.baseUvs[ vehicle.parts[faceIndex].normalData[i] * 2 + 1] + y;
			}
			
			// Calling this mesh's uploadUvs with a part node still pushes the owner's uv array
			// into the owner's buffer.
			uploadUvs( vehicle, vehicle.owner.model.uvs );
			return;
		}
		for( int i = 0; i < vehicle.parts[faceIndex].normalData.length; i++ )
		{
			uvs[ vehicle.parts[faceIndex].normalData[i] * 2 ]		= vehicle.baseUvs[ vehicle.parts[faceIndex].normalData[i] * 2 ] + x;
			uvs[ vehicle.parts[faceIndex].normalData[i] * 2 + 1 ]	= vehicle.baseUvs[ vehicle.parts[faceIndex].normalData[i] * 2 + 1] + y;
		}
		
		uploadUvs( vehicle, uvs );
	}
	
	/**
	 * Picks a cell of a square atlas of drawMode by drawMode cells, each 1/drawMode wide. For an
	 * integer drawMode the division and remainder split frameIndex into a row and a column:
	 * drawMode 4 and frameIndex 6 give row 1 and column 2, so u moves by 0.5 and v by 0.25 from
	 * baseUvs. drawMode must not be zero.
	 */
	public void setAtlasFrame( int frameIndex, Vehicle vehicle )
	{
		float yFrame = frameIndex/vehicle.drawMode;
		float xFrame = frameIndex%vehicle.drawMode;
		
		float offset = 1.0f / vehicle.drawMode;
		
		if( vehicle.meshType == 2 )
		{
			for( int i = 0; i < vehicle.baseUvs.length; i++ )
			{
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + i ] = vehicle.baseUvs[ i ] + xFrame * offset;
				i++;
				vehicle.owner.model.uvs[ vehicle.bufferOffset/3 * 2 + i ] = vehicle.baseUvs[ i ] + yFrame * offset;
			}
			
			vehicle.owner.model.uploadUvs( vehicle, vehicle.owner.model.uvs );
			return;
		}
		
		for( int i = 0; i < uvs.length; i++ )
		{
			uvs[ i ] = vehicle.baseUvs[ i ] + xFrame * offset;
			i++;
			uvs[ i ] = vehicle.baseUvs[ i ] + yFrame * offset;
		}

		uploadUvs( vehicle, uvs );
	}
	
	/**
	 * Builds the buffers for the node's meshType. Parts must load before their owner: the part
	 * case only reserves a range by advancing the owner's bufferCursor, and the vehicle case sizes
	 * every array from the cursor it finds. With parts of 36 and 54 position floats, the first
	 * gets offset 0 and the second 36, and the owner then allocates 90 position and 90 normal
	 * floats, 60 uv floats and counts 30 vertices.
	 */
	public void load( Base node )
	{
		// create the color buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect(16);
		buffer.order(ByteOrder.nativeOrder());
		colorBuffer = buffer.asFloatBuffer();
		// Sixteen bytes hold four floats, all set to 1, and the rewind lets the buffer be read
		// from its first float.
		colorBuffer.put( 1f );
		colorBuffer.put( 1f );
		colorBuffer.put( 1f );
		colorBuffer.put( 1f );
		colorBuffer.position( 0 );
		
		// Room for 16 floats, a 4x4 matrix, in each of modelBuffer and mvpBuffer; nothing is
		// written into them here.
		ByteBuffer bba = ByteBuffer.allocateDirect( 16 * 4 );
		bba.order(ByteOrder.nativeOrder());
		modelBuffer = bba.asFloatBuffer();
		
		mvpBuffer = ByteBuffer.allocateDirect( 16 * 4 ).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		// allocate different buffers, based on mesh type
		switch( node.meshType )
		{
		case 0:		// standalone mesh
			// A standalone mesh copies the node's data into arrays of its own, so later edits here
			// leave node.positions and node.normals untouched. The copy loop indexes normals by
			// the positions length, so both source arrays must be the same length.
			positions = new float[node.positions.length];
			normals = new float[node.normals.length];
			vertexCount = positions.length / 3;
			
			for( int i = 0; i < node.positions.length; i++ )
			{
				positions[ i ] = node.positions[ i ];
				normals[ i ] = node.normals[ i ];
			}
			
			this.uvs = new float[node.baseUvs.length];
			for( int i = 0; i < node.baseUvs.length; i++ )
				uvs[ i ] = node.baseUvs[ i ];
				
			allocateUvBuffer( uvs );
			
			// Lightmap coordinates get a buffer only when lightmapped equals 1; otherwise
			// extraBuffer keeps whatever it held.
			if( node.lightmapped == 1 )
				allocateExtraBuffer( node.lightmapCoords );
			
			allocatePositionBuffer( positions );
			
			allocateNormalBuffer( normals );
				
			break;
			
		case 1:		// Vehicle mesh
		
			// The arrays from any earlier load are kept here before being replaced, and the
			// model-less part branches below compare each part's offset against that earlier
			// length.
			float vertices[] = this.positions;
			float oldNormals[] = this.normals;
			
			// Every array is sized from the node's bufferCursor, so that cursor must already cover
			// each child's range or the writes at part.bufferOffset go out of bounds.
			this.positions = new float[node.bufferCursor];
			this.normals = new float[node.bufferCursor];
			this.uvs = new float[node.bufferCursor/3 * 2];

			vertexCount = node.bufferCursor / 3;
			ByteBuffer bb = ByteBuffer.allocateDirect( node.bufferCursor * 4 );
			bb.order(ByteOrder.nativeOrder());
			positionBuffer = bb.asFloatBuffer();
			
			ByteBuffer nb = ByteBuffer.allocateDirect( node.bufferCursor * 4 );
			nb.order(ByteOrder.nativeOrder());
			normalBuffer = nb.asFloatBuffer();
			
			// bufferCursor/3*8 bytes is two floats per vertex, matching the uvs array.
			ByteBuffer cb = ByteBuffer.allocateDirect( node.bufferCursor / 3 * 8 );
			cb.order(ByteOrder.nativeOrder());
			uvBuffer = cb.asFloatBuffer();
			
			// update the buffers with parts positions
			
			for( int j = 0; j < node.children.size(); j++ )
			{
				// Each child is read as a Base whose bufferOffset locates its slice; positions are
				// stored relative to the owner by adding the part's position and subtracting the
				// owner's.
				Base part = (Base) node.children.elementAt( j );
				
				// if the part has a mesh, then copy mesh positions instead
				if( part.model.positions != null )
				{
					// A part with its own model copies from part.model, with rotation angles (-z,
					// -x, -y). The transform runs only when some angle is nonzero or some scale
					// differs from 1; otherwise the plain copy below gives the same result without
					// it.
					if( part.rotation.x != 0 || part.rotation.y != 0 || part.rotation.z != 0 
							|| part.scale.x != 1 || part.scale.y != 1 || part.scale.z != 1 )
					{
						part.rotator.setRotationZXY( -part.rotation.z * MathUtils.degreesToRadians, -part.rotation.x * MathUtils.degreesToRadians, -part.rotation.y * MathUtils.degreesToRadians );
						
						for( int i = 0; i < part.positions.length; i+=3 )
						{
							// Scale first, then rotate, then translate: local vertex (1,0,0) with
							// scale 2, no rotation, part at (5,0,0) and owner at (2,0,0) lands at
							// x = 2 + 5 - 2 = 5.
							tmpVec.set( part.model.positions[ i ] * part.scale.x, part.model.positions[ i + 1 ] * part.scale.y, part.model.positions[ i + 2 ] * part.scale.z );
							part.rotator.transformVector( tmpVec, tmpVec );
							
							this.positions[ part.bufferOffset + i ]		= tmpVec.x + part.position.x - part.owner.position.x;
							this.positions[ part.bufferOffset + i + 1 ] = tmpVec.y + part.position.y - part.owner.position.y;
							this.positions[ part.bufferOffset + i + 2 ] = tmpVec.z + part.position.z - part.owner.position.z;
									
							// Normals are rotated but neither scaled nor normalized here, and they
							// come from part.normals while positions come from
							// part.model.positions.
							tmpVec.set( part.normals[ i ], part.normals[ i + 1 ], part.normals[ i + 2 ] ); 	// copy vehicle part normals
							part.rotator.transformVector( tmpVec, tmpVec );
							
							this.normals[ part.bufferOffset + i ] = tmpVec.x;
							this.normals[ part.bufferOffset + i + 1 ] = tmpVec.y;
							this.normals[ part.bufferOffset + i + 2 ] = tmpVec.z;
						}
						
						// copy part uvs
						for( int i = 0; i < part.baseUvs.length; i++ )
						{
							// The uv source is part.model.uvs, written at the part's uv start
							// bufferOffset/3*2, and part.baseUvs.length decides how many floats
							// are copied.
							this.uvs[ part.bufferOffset/3 * 2 + i ] = part.model.uvs[ i ];
						}
					}
					else // nothing happens to the part, just copy positions and normals...
					{
						for( int i = 0; i < part.positions.length; i+=3 )
						{
							this.positions[ part.bufferOffset + i ]		= part.model.positions[ i ] + part.position.x - part.owner.position.x;
							this.positions[ part.bufferOffset + i + 1 ] = part.model.positions[ i + 1 ] + part.position.y - part.owner.position.y;
							this.positions[ part.bufferOffset + i + 2 ] = part.model.positions[ i + 2 ] + part.position.z - part.owner.position.z;
									
							// The untransformed copy takes normals from part.model.normals,
							// whereas the transformed branch above reads part.normals.
							this.normals[ part.bufferOffset + i ] = part.model.normals[ i ];
							this.normals[ part.bufferOffset + i + 1 ] = part.model.normals[ i + 1 ];
							this.normals[ part.bufferOffset + i + 2 ] = part.model.normals[ i + 2 ];
						}
						
						// copy part uvs
						for( int i = 0; i < part.baseUvs.length; i++ )
						{
							this.uvs[ part.bufferOffset/3 * 2 + i ] = part.model.uvs[ i ];
						}						
					}
				}
				else
				{
					if( part.rotation.x != 0 || part.rotation.y != 0 || part.rotation.z != 0  
							|| part.scale.x != 1 || part.scale.y != 1 || part.scale.z != 1)
					{
						// Model-less parts transform their own positions using angles (x, z, -y),
						// a different order and sign from the model branch.
						part.rotator.setRotationZXY( part.rotation.x * MathUtils.degreesToRadians, part.rotation.z * MathUtils.degreesToRadians, -part.rotation.y * MathUtils.degreesToRadians );
						
						if( vertices != null && part.bufferOffset < vertices.length )
						{
							for( int i = 0; i < part.positions.length; i+=3 )
							{
								tmpVec.set( part.positions[ i ] * part.scale.x, part.positions[ i + 1 ] * part.scale.y, part.positions[ i + 2 ] * part.scale.z );
								part.rotator.transformVector( tmpVec, tmpVec );
								
								this.positions[ part.bufferOffset + i ]		= tmpVec.x + part.position.x - part.owner.position.x;
								this.positions[ part.bufferOffset + i + 1 ] = tmpVec.y + part.position.y - part.owner.position.y;
								this.positions[ part.bufferOffset + i + 2 ] = tmpVec.z + part.position.z - part.owner.position.z;
										
								tmpVec.set( part.normals[ i ], part.normals[ i + 1 ], part.normals[ i + 2 ] ); 	// copy vehicle part normals
								part.rotator.transformVector( tmpVec, tmpVec );
								
								this.normals[ part.bufferOffset + i ] = tmpVec.x;
								this.normals[ part.bufferOffset + i + 1 ] = tmpVec.y;
								this.normals[ part.bufferOffset + i + 2 ] = tmpVec.z;
							}
							
							// copy part uvs
							for( int i = 0; i < part.baseUvs.length; i++ )
							{
								this.uvs[ part.bufferOffset/3 * 2 + i ] = part.baseUvs[ i ];
							}
						}
						else
						{
							for( int i = 0; i < part.positions.length; i+=3 )
							{
								tmpVec.set( part.positions[ i ] * part.scale.x, part.positions[ i + 1 ] * part.scale.y, part.positions[ i + 2 ] * part.scale.z );
								part.rotator.transformVector( tmpVec, tmpVec );
								
								this.positions[ part.bufferOffset + i ]		= tmpVec.x + part.position.x - part.owner.position.x;
								this.positions[ part.bufferOffset + i + 1 ] = tmpVec.y + part.position.y - part.owner.position.y;
								this.positions[ part.bufferOffset + i + 2 ] = tmpVec.z + part.position.z - part.owner.position.z;
										
								tmpVec.set( part.normals[ i ], part.normals[ i + 1 ], part.normals[ i + 2 ] ); 	// copy vehicle part normals
								part.rotator.transformVector( tmpVec, tmpVec );
								
								this.normals[ part.bufferOffset + i ] = tmpVec.x;
								this.normals[ part.bufferOffset + i + 1 ] = tmpVec.y;
								this.normals[ part.bufferOffset + i + 2 ] = tmpVec.z;
							}
							
							// copy part uvs
							for( int i = 0; i < part.baseUvs.length; i++ )
							{
								this.uvs[ part.bufferOffset/3 * 2 + i ] = part.baseUvs[ i ];
							}
						}
					}
					else // nothing happens to the part, just copy positions and normals...
					{
						if( vertices != null && part.bufferOffset < vertices.length )
						{
							for( int i = 0; i < part.positions.length; i+=3 )
							{
								this.positions[ part.bufferOffset + i ]		= part.positions[ i ] + part.position.x - part.owner.position.x;
								this.positions[ part.bufferOffset + i + 1 ] = part.positions[ i + 1 ] + part.position.y - part.owner.position.y;
								this.positions[ part.bufferOffset + i + 2 ] = part.positions[ i + 2 ] + part.position.z - part.owner.position.z;
										
								this.normals[ part.bufferOffset + i ] = part.normals[ i ];
								this.normals[ part.bufferOffset + i + 1 ] = part.normals[ i + 1 ];
								this.normals[ part.bufferOffset + i + 2 ] = part.normals[ i + 2 ];
							}
							
							// copy part uvs
							for( int i = 0; i < part.baseUvs.length; i++ )
							{
								this.uvs[ part.bufferOffset/3 * 2 + i ] = part.baseUvs[ i ];
							}
						}
						else
						{
							for( int i = 0; i < part.positions.length; i+=3 )
							{
								this.positions[ part.bufferOffset + i ]		= part.positions[ i ] + part.position.x - part.owner.position.x;
								this.positions[ part.bufferOffset + i + 1 ] = part.positions[ i + 1 ] + part.position.y - part.owner.position.y;
								this.positions[ part.bufferOffset + i + 2 ] = part.positions[ i + 2 ] + part.position.z - part.owner.position.z;
										
								this.normals[ part.bufferOffset + i ] = part.normals[ i ];
								this.normals[ part.bufferOffset + i + 1 ] = part.normals[ i + 1 ];
								this.normals[ part.bufferOffset + i + 2 ] = part.normals[ i + 2 ];
							}
							
							// copy part uvs
							for( int i = 0; i < part.baseUvs.length; i++ )
							{
								this.uvs[ part.bufferOffset/3 * 2 + i ] = part.baseUvs[ i ];
							}
						}
					}
				}
			}
			
			// put advances each buffer's position, so each is rewound before being filled and
			// again after, leaving it ready to read from the start.
			this.positionBuffer.position( 0 );
			this.positionBuffer.put(this.positions);
			this.normalBuffer.position( 0 );
			this.normalBuffer.put( this.normals );
			this.uvBuffer.position( 0 );
			this.uvBuffer.put( this.uvs );
			this.positionBuffer.position( 0 );
			this.normalBuffer.position( 0 );
			this.uvBuffer.position( 0 );
			
			break;
			
		case 2:		// Vehicle part
			// reserve a range in the owner's buffers only once
			if( !node.buffersAssigned )
			{
				// Setting the flag first makes later loads of the same part do nothing, so
				// reloading never reserves a second range or moves the cursor again; vertexCount
				// is likewise set only on this first load.
				node.buffersAssigned = true;
				vertexCount = node.positions.length / 3;
				// The part's offset is the cursor as it stood, and the cursor then grows by the
				// part's float count, so parts occupy consecutive, non-overlapping ranges in load
				// order.
				node.bufferOffset = node.owner.bufferCursor;
				node.owner.bufferCursor = node.owner.bufferCursor + node.positions.length;
			}
			
			break;
		}
	}
	
	/**
	 * Only the standalone case reads the positions argument; the vehicle case sends
	 * node.model.positions and the part case sends the owner's whole positions array, not just the
	 * part's range.
	 */
	public void uploadData( Base node, float[] positions )
	{
		switch( node.meshType )
		{
			case 0:		// standalone mesh
				// clear sets position to 0 and limit to capacity, so the array must not be longer
				// than the buffer or put throws a BufferOverflowException.
				this.positionBuffer.clear();
				this.positionBuffer.put(positions);		// assign position buffer
				this.positionBuffer.position( 0 );
			break;
			
			case 1:		// Vehicle mesh
				node.model.positionBuffer.position( 0 );
				node.model.positionBuffer.put(node.model.positions);
				node.model.positionBuffer.position( 0 );
			break;
			
			case 2:		// Vehicle part mesh
				// update position buffer
				node.owner.model.positionBuffer.position( 0 );
				node.owner.model.positionBuffer.put(node.owner.model.positions);	// assumes updated vertices
				node.owner.model.positionBuffer.position( 0 );
			break;
		}
	}

	/**
	 * Resolves up to four sounds from node.iconName, soundName, modelName and skinName, each name
	 * used as the cache key and, on a miss, loaded from the internal file with ".mp3" appended. A
	 * null name leaves the matching field as it was, so a sound from an earlier call stays in
	 * place.
	 */
	public void loadSounds( Vehicle node )
	{
		if( node.iconName != null )
		{
			this.primarySound = (Sound)this.soundCache.get( node.iconName );
		
			if( this.primarySound == null )
			{
				// A new Sound is created only on a cache miss, so each name is loaded once until
				// disposeSounds clears the table.
				primarySound = Gdx.audio.newSound( Gdx.files.internal( node.iconName + ".mp3" ) );
				this.soundCache.put( node.iconName, primarySound );
			}
		}
		
		if( node.soundName != null )
		{
			this.secondarySound = (Sound)this.soundCache.get( node.soundName );
			
			if( this.secondarySound == null )
			{
				this.secondarySound = Gdx.audio.newSound( Gdx.files.internal( node.soundName + ".mp3" ) );
				this.soundCache.put( node.soundName, this.secondarySound );
			}
		}
		
		if( node.modelName != null )
		{
			this.tertiarySound = (Sound)this.soundCache.get( node.modelName );
			
			if( this.tertiarySound == null )
			{
				this.tertiarySound = Gdx.audio.newSound( Gdx.files.internal( node.modelName + ".mp3" ) );
				this.soundCache.put( node.modelName, this.tertiarySound );
			}
		}
		
		if( node.skinName != null )
		{
			this.quaternarySound = (Sound)this.soundCache.get( node.skinName );
			
			if( this.quaternarySound == null )
			{
				this.quaternarySound = Gdx.audio.newSound( Gdx.files.internal( node.skinName + ".mp3" ) );
				this.soundCache.put( node.skinName, this.quaternarySound );
			}
		}
	}
	
	/**
	 * Reflects each u across axis as 2*axis - u; both branches compute that same value, so with
	 * axis 0.5 a u of 0.8 becomes 0.2 and 0.3 becomes 0.7. The loop steps by two from index 0, so
	 * only u components change. It reads the current uvs, not baseUvs, so two calls with the same
	 * axis bring the values back, up to rounding.
	 */
	public void mirrorUvs( Vehicle node, float axis )
	{
		if( node.meshType == 2 )
		{
			for( int i = 0; i < node.baseUvs.length; i++, i++ )
			{
				// For a part, the owner's uvs from the part's uv start are mirrored, bounded by
				// the part's baseUvs length.
				float value = node.owner.model.uvs[ node.bufferOffset/3 * 2 + i ];
				if( value > axis ) 	node.owner.model.uvs[ node.bufferOffset/3 * 2 + i ] = axis - (value - axis);
				else				node.owner.model.uvs[ node.bufferOffset/3 * 2 + i ] = axis - value + axis;
			}
			
			node.owner.model.uploadUvs( node, node.owner.model.uvs );
			return;
		}
		for( int i = 0; i < uvs.length; i++, i++ )
		{
			float value = uvs[ i ];
			if( value > axis )
				uvs[ i ] = axis - (value - axis);
			else
				uvs[ i ] = axis - value + axis;
		}
		
		uploadUvs( node, uvs );
	}
	
	/**
	 * Treats each nine floats of positions as one triangle and moves it by the particle at the
	 * same index: triangle k, floats 9k to 9k+8, uses particle k, so the emitter must hold at
	 * least positions.length/9 particles. For emitType 1 the particle's rotation also turns the
	 * triangle; otherwise the triangle is only translated. Parts write into the owner's arrays and
	 * mark it dirty without uploading; other meshes write their own positions and upload.
	 */
	public void applySkeleton( ParticleEmitter emitter, Vehicle node )
	{
		// for vehicle parts, update main vehicle skin buffers
		if( node.meshType == 2 )
		{
			// The part's own rotation uses angles (x, z, -y), the same order as model-less parts
			// in load.
			node.rotator.setRotationZXY( node.rotation.x * MathUtils.degreesToRadians, node.rotation.z * MathUtils.degreesToRadians, -node.rotation.y * MathUtils.degreesToRadians );
			
			for( int i = 0, k = 0; i < node.positions.length; i+=9, k++ )
			{
				Particle p = (Particle)emitter.particles.elementAt( k );
				
				// each particle carries one triangle
				if( emitter.emitType == 1 )
				{
					// The matrix is rebuilt for every particle from that particle's angles, and
					// scratch is zeroed so the first corner goes in as a zero offset.
					emitter.matrix.setRotationZXY( p.rotation.x * MathUtils.degreesToRadians, p.rotation.z * MathUtils.degreesToRadians, -p.rotation.y * MathUtils.degreesToRadians );
					emitter.scratch.setZero();
					emitter.matrix.transformVector( emitter.basis, emitter.scratch );
					emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
					
					// After the particle's turn the part's scale, rotation and placement apply as
					// in load, plus the particle position: with no rotation, local x 1, scale 2,
					// particle x 0, part x 4 and owner x 1 give 2 + 0 + 4 - 1 = 5.
					tmpVec.set( emitter.scratch.x * node.scale.x, emitter.scratch.y * node.scale.y, emitter.scratch.z * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
					
					// The second and third corners go in as their offset from the first corner,
					// while offsetInto is handed the first corner's coordinates each time.
					emitter.scratch.set( node.positions[ i + 3 ] - node.positions[ i ], 
										node.positions[ i + 4 ] - node.positions[ i + 1 ], 
										node.positions[ i + 5 ] - node.positions[ i + 2 ]);
					emitter.matrix.transformVector( emitter.basis, emitter.scratch );
					emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
					tmpVec.set( emitter.scratch.x * node.scale.x, emitter.scratch.y * node.scale.y, emitter.scratch.z * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i + 3 ]	= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 4 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 5 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
					
					
					emitter.scratch.set( node.positions[ i + 6 ] - node.positions[ i ], 
							node.positions[ i + 7 ] - node.positions[ i + 1 ], 
							node.positions[ i + 8 ] - node.positions[ i + 2 ]);
					emitter.matrix.transformVector( emitter.basis, emitter.scratch );
					emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
					tmpVec.set( emitter.scratch.x * node.scale.x, emitter.scratch.y * node.scale.y, emitter.scratch.z * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i + 6 ]	= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 7 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 8 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
				}
				else
				{
					// Without particle rotation each corner is scaled, turned by the part's
					// rotator and moved by the particle position along with the part's placement.
					tmpVec.set( node.positions[ i ] * node.scale.x,		node.positions[ i + 1 ] * node.scale.y,		node.positions[ i + 2 ] * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
					
					tmpVec.set( node.positions[ i + 3 ] * node.scale.x,		node.positions[ i + 4 ] * node.scale.y,		node.positions[ i + 5 ] * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i + 3 ]	= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 4 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 5 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
					
					tmpVec.set( node.positions[ i + 6 ] * node.scale.x,		node.positions[ i + 7 ] * node.scale.y,		node.positions[ i + 8 ] * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					node.owner.model.positions[ node.bufferOffset + i + 6 ]	= tmpVec.x + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 7 ]	= tmpVec.y + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 8 ]	= tmpVec.z + p.position.z + node.position.z - node.owner.position.z;
				}
			}
			// Nothing is uploaded here; the owner's arrays reach its buffers only through a later
			// upload.
			node.owner.dirty = true;
			
			return;
		}
		// end update vehicle skin buffers
		
		for( int i = 0, k = 0; i < this.positions.length; i+=9, k++ )
		{
			// Non-part meshes loop over this.positions but read node.positions, so the node's
			// array must be at least as long; neither node scale nor node rotation is applied on
			// this path.
			Particle p = (Particle)emitter.particles.elementAt( k );
			
			if( emitter.emitType == 1 )
			{
				emitter.matrix.setRotationZXY( p.rotation.x * MathUtils.degreesToRadians, p.rotation.z * MathUtils.degreesToRadians, -p.rotation.y * MathUtils.degreesToRadians );
				emitter.scratch.setZero();
				emitter.matrix.transformVector( emitter.basis, emitter.scratch );
				emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
				this.positions[ i ]		= emitter.scratch.x + p.position.x;
				this.positions[ i + 1 ]	= emitter.scratch.y + p.position.y;
				this.positions[ i + 2 ]	= emitter.scratch.z + p.position.z;
				
				emitter.scratch.set( node.positions[ i + 3 ] - node.positions[ i ], 
									node.positions[ i + 4 ] - node.positions[ i + 1 ], 
									node.positions[ i + 5 ] - node.positions[ i + 2 ]);
				emitter.matrix.transformVector( emitter.basis, emitter.scratch );
				
				emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
				this.positions[ i + 3 ]	= emitter.scratch.x + p.position.x;
				this.positions[ i + 4 ]	= emitter.scratch.y + p.position.y;
				this.positions[ i + 5 ]	= emitter.scratch.z + p.position.z;
				
				emitter.scratch.set( node.positions[ i + 6 ] - node.positions[ i ], 
						node.positions[ i + 7 ] - node.positions[ i + 1 ], 
						node.positions[ i + 8 ] - node.positions[ i + 2 ]);
				emitter.matrix.transformVector( emitter.basis, emitter.scratch );
				
				emitter.basis.offsetInto( emitter.scratch, node.positions[ i ], node.positions[ i + 1 ], node.positions[ i + 2 ] );
				this.positions[ i + 6 ]	= emitter.scratch.x + p.position.x;
				this.positions[ i + 7 ]	= emitter.scratch.y + p.position.y;
				this.positions[ i + 8 ]	= emitter.scratch.z + p.position.z;
			}
			else
			{
				// Plain translation: each corner of triangle k is the source corner plus particle
				// k's position.
				this.positions[ i ] 	= node.positions[ i ] + p.position.x;
				this.positions[ i + 1 ]	= node.positions[ i + 1 ] + p.position.y;
				this.positions[ i + 2 ]	= node.positions[ i + 2 ] + p.position.z;
				
				this.positions[ i + 3 ] = node.positions[ i + 3 ] + p.position.x;
				this.positions[ i + 4 ]	= node.positions[ i + 4 ] + p.position.y;
				this.positions[ i + 5 ]	= node.positions[ i + 5 ] + p.position.z;
				
				this.positions[ i + 6 ] = node.positions[ i + 6 ] + p.position.x;
				this.positions[ i + 7 ]	= node.positions[ i + 7 ] + p.position.y;
				this.positions[ i + 8 ]	= node.positions[ i + 8 ] + p.position.z;
			}
		}
		this.uploadData( node, this.positions );
	}
	
	/**
	 * With interpolate set and a startSeg, each float becomes node + (startSeg - node), which is
	 * the segment value itself up to rounding. Without interpolate an unselected node is reset to
	 * its base data. Any other combination, interpolate with no startSeg or a selected node
	 * without interpolate, leaves the arrays unchanged but still uploads them.
	 */
	public void applyKeyFrame( boolean interpolate, Vehicle node )
	{
		if( interpolate && node.startSeg != null )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				this.positions[ i ]	= node.positions[ i ] +	(node.startSeg.vertexData[ i ] - node.positions[ i ]);
				this.normals[ i ]	= node.normals[ i ] +	(node.startSeg.normalData[ i ] - node.normals[ i ]);
			}
		}
		else if( !node.selected && !interpolate )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				this.positions[ i ]	= node.positions[ i ];
				this.normals[ i ]	= node.normals[ i ];
			}
		}
		
		this.uploadData( node, this.positions );
		setNormals( normals );
	}

	/**
	 * Replaces positionBuffer with a new direct buffer of exactly vertices.length floats at four
	 * bytes each, filled and rewound; an earlier buffer is not reused.
	 */
	public void allocatePositionBuffer(float[] vertices)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();
		positionBuffer.put(vertices);
		positionBuffer.position( 0 );
	}
	
	/**
	 * Copies the given uvs pair by pair, so the array must have even length; a part writes them
	 * into the owner's array from bufferOffset/3*2, other meshes into this mesh's uvs, which must
	 * be at least as long.
	 */
	public void setUvs( float[] uvs, Vehicle node )
	{
		if( node.meshType == 2 )
		{
			for( int i = 0; i < uvs.length; i++ )
			{
				node.owner.model.uvs[ node.bufferOffset/3 * 2 + i ] = uvs[ i ];
				i++;
				node.owner.model.uvs[ node.bufferOffset/3 * 2 + i ] = uvs[ i ];
			}
			node.owner.model.uploadUvs( node, node.owner.model.uvs );
			return;
		}
		
		for( int i = 0; i < uvs.length; i++ )
		{
			this.uvs[ i ] = uvs[ i ];
			i++;
			this.uvs[ i ] = uvs[ i ];
		}
		
		uploadUvs( node, this.uvs );
	}
	
	public float getNormal( int index )
	{
		return normals[ index ];
	}
	
	/**
	 * First blends the two segments as toSegment + (fromSegment - toSegment) * blendAmount, so
	 * blendAmount 0 gives toSegment and 1 gives fromSegment, then blends that result toward frame
	 * by amount. With toSegment 0, fromSegment 4 and blendAmount 0.25 the first step gives 1; with
	 * frame 3 and amount 0.5 the second gives 2. Every branch reads toSegment and fromSegment, so
	 * neither may be null.
	 */
	public void lerpFromFrame( float amount, ModelPart frame, Vehicle node )
	{
		if( node.isHighlighted() && node.startSeg != null )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				positions[ i ]	= node.toSegment.vertexData[ i ] +	(node.fromSegment.vertexData[ i ] - node.toSegment.vertexData[ i ])*node.blendAmount;
				normals[ i ]	= node.toSegment.normalData[ i ] +	(node.fromSegment.normalData[ i ] - node.toSegment.normalData[ i ])*node.blendAmount;
				
				// The segment offset here is measured from the freshly blended position, so the
				// result is startSeg + (frame - blended) * amount: blended 1, frame 3, amount 0.5
				// and segment 5 give 6. The normal offset is measured from node.normals instead.
				positions[ i ]	= positions[ i ] +	(frame.vertexData[ i ] - positions[ i ])*amount + (node.startSeg.vertexData[ i ] - positions[ i ]);
				normals[ i ]	= normals[ i ] +	(frame.normalData[ i ] - normals[ i ])*amount + (node.startSeg.normalData[ i ] - node.normals[ i ]);
			}
		}
		else if( node.isSelected() && node.endSeg != null )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				positions[ i ]	= node.toSegment.vertexData[ i ] +	(node.fromSegment.vertexData[ i ] - node.toSegment.vertexData[ i ])*node.blendAmount;
				normals[ i ]	= node.toSegment.normalData[ i ] +	(node.fromSegment.normalData[ i ] - node.toSegment.normalData[ i ])*node.blendAmount;
				
				positions[ i ]	= positions[ i ] +	(frame.vertexData[ i ] - positions[ i ])*amount + (node.endSeg.vertexData[ i ] - positions[ i ]);
				normals[ i ]	= normals[ i ] +	(frame.normalData[ i ] - normals[ i ])*amount + (node.endSeg.normalData[ i ] - node.normals[ i ]);
			}
		}
		else
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				positions[ i ]	= node.toSegment.vertexData[ i ] +	(node.fromSegment.vertexData[ i ] - node.toSegment.vertexData[ i ])*node.blendAmount;
				normals[ i ]	= node.toSegment.normalData[ i ] +	(node.fromSegment.normalData[ i ] - node.toSegment.normalData[ i ])*node.blendAmount;
				
				positions[ i ]	= positions[ i ] +	(frame.vertexData[ i ] - positions[ i ])*amount;
				normals[ i ]	= normals[ i ] +	(frame.normalData[ i ] - normals[ i ])*amount;
			}
		}
		
		this.uploadData( node, this.positions );
		setNormals( normals );
	}
	
	/**
	 * Uses the same cell arithmetic as setAtlasFrame on one face's vertices only, always writing
	 * into this mesh's uvs even for a part; uploadUvs then sends that array to the buffer
	 * node.meshType selects.
	 */
	public void setFaceAtlasFrame( int faceIndex, int frameIndex, Vehicle node )
	{
		float yFrame = frameIndex/node.drawMode;
		float xFrame = frameIndex%node.drawMode;
		
		float offset = 1.0f / node.drawMode;
		
		for( int i = 0; i < node.parts[faceIndex].normalData.length; i++ )
		{
			this.uvs[ node.parts[faceIndex].normalData[i] * 2 ]	= node.baseUvs[ node.parts[faceIndex].normalData[i] * 2 ] + xFrame * offset;
			this.uvs[ node.parts[faceIndex].normalData[i] * 2 + 1 ]= node.baseUvs[ node.parts[faceIndex].normalData[i] * 2 + 1 ] + yFrame * offset;
		}

		this.uploadUvs( node, this.uvs );
	}

	
	/**
	 * Only vehicle parts are recomputed: their scaled, rotated vertices and rotated normals go
	 * into the owner's arrays at bufferOffset and the owner is marked dirty; other mesh types are
	 * left as they are.
	 */
	public void updateVertices( Base node )
	{
		switch( node.meshType )
		{
			case 0:
			break;
			
			case 1:
			break;
			
			case 2:			
			// update the buffers with parts positions for Vehicle Part nodes
			if( node.direction == 1 )
			{
				// direction 1 selects angles (-y, x, z) and places the part at node.offset; any
				// other value uses (-z, -x, -y) and node.position. Both subtract the owner's
				// position.
				node.rotator.setRotationZXY( -node.rotation.y * MathUtils.degreesToRadians, node.rotation.x * MathUtils.degreesToRadians, node.rotation.z * MathUtils.degreesToRadians );
				
				for( int i = 0; i < node.positions.length; i+=3 )
				{
					tmpVec.set( node.positions[ i ] * node.scale.x, node.positions[ i + 1 ] * node.scale.y, node.positions[ i + 2 ] * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					
					node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + node.offset.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + node.offset.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + node.offset.z - node.owner.position.z;
							
					tmpVec.set( node.normals[ i ], node.normals[ i + 1 ], node.normals[ i + 2 ] );  // copy vehicle part normals
					node.rotator.transformVector( tmpVec, tmpVec );
					// Normals leave with unit length after the rotation; positions are not
					// normalized.
					tmpVec.normalize();
					
					node.owner.model.normals[ node.bufferOffset + i ]		= tmpVec.x;
					node.owner.model.normals[ node.bufferOffset + i + 1 ]	= tmpVec.y;
					node.owner.model.normals[ node.bufferOffset + i + 2 ]	= tmpVec.z;
				}
			}
			else
			{
				node.rotator.setRotationZXY( -node.rotation.z * MathUtils.degreesToRadians, -node.rotation.x * MathUtils.degreesToRadians, -node.rotation.y * MathUtils.degreesToRadians );
				
				for( int i = 0; i < node.positions.length; i+=3 )
				{
					tmpVec.set( node.positions[ i ] * node.scale.x, node.positions[ i + 1 ] * node.scale.y, node.positions[ i + 2 ] * node.scale.z );
					node.rotator.transformVector( tmpVec, tmpVec );
					
					node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + node.position.z - node.owner.position.z;
							
					tmpVec.set( node.normals[ i ], node.normals[ i + 1 ], node.normals[ i + 2 ] );  // copy vehicle part normals
					node.rotator.transformVector( tmpVec, tmpVec );
					tmpVec.normalize();
					
					node.owner.model.normals[ node.bufferOffset + i ]		= tmpVec.x;
					node.owner.model.normals[ node.bufferOffset + i + 1 ]	= tmpVec.y;
					node.owner.model.normals[ node.bufferOffset + i + 2 ]	= tmpVec.z;
				}
			}
			
			
			node.owner.dirty = true;
			
			break;
		}
	}
	
	/**
	 * Standalone meshes fill their own uvBuffer; vehicles and parts fill node.owner.model.uvBuffer
	 * and skip the upload while that buffer is still null, as it is until something such as the
	 * owner's load allocates it. The whole array is sent from index 0 each time.
	 */
	public void uploadUvs(Base node, float[] uvs )
	{
		switch( node.meshType )
		{
			case 0:		// standalone mesh
				this.uvBuffer.clear();
				this.uvBuffer.put( uvs );		// assign uv buffer
				this.uvBuffer.position( 0 );
			break;
			
			case 1:	// Vehicle mesh
				// The vehicle case also goes through node.owner, so the node needs an owner whose
				// model is set.
				if( node.owner.model.uvBuffer != null )
				{
					node.owner.model.uvBuffer.position( 0 );
					node.owner.model.uvBuffer.put(uvs);
					node.owner.model.uvBuffer.position( 0 );
				}
			break;
			
			case 2: // Vehicle part mesh
				if( node.owner.model.uvBuffer != null )
				{
					node.owner.model.uvBuffer.position( 0 );
					node.owner.model.uvBuffer.put(uvs);
					node.owner.model.uvBuffer.position( 0 );
				}
			break;
		}
	}
	
	/**
	 * Moves each part's listed vertices by one particle: part i uses particle i, and every vertex
	 * index in parts[i].normalData is multiplied by three to reach its x, y and z. Nothing is
	 * rotated or scaled, and a vertex listed in two parts keeps the later part's offset.
	 */
	public void applySkeletonPositions( ParticleEmitter emitter, Vehicle node )
	{
		// for vehicle parts, update main vehicle skin buffers
		if( node.meshType == 2 )
		{
			for( int i = 0, k = 0; i < node.parts.length; i++, k++ )
			{
				Particle p = (Particle)emitter.particles.elementAt( k );
				
				for( int j = 0; j < node.parts[i].normalData.length; j++ )
				{
					// For a part the owner slot is bufferOffset plus the vertex index times three,
					// and the part's placement relative to the owner is added too: source x 1,
					// particle x 2, part x 3 and owner x 1 give 5.
					node.owner.model.positions[ node.bufferOffset + node.parts[i].normalData[j] * 3 ]		= node.positions[ node.parts[i].normalData[j] * 3 ] + p.position.x + node.position.x - node.owner.position.x;
					node.owner.model.positions[ node.bufferOffset + node.parts[i].normalData[j] * 3 + 1 ]	= node.positions[ node.parts[i].normalData[j] * 3 + 1 ] + p.position.y + node.position.y - node.owner.position.y;
					node.owner.model.positions[ node.bufferOffset + node.parts[i].normalData[j] * 3 + 2 ]	= node.positions[ node.parts[i].normalData[j] * 3 + 2 ] + p.position.z + node.position.z - node.owner.position.z;
				}
			}
			// Like applySkeleton, the part path only flags the owner and does not upload.
			node.owner.dirty = true;
			return;
		}
		// end update vehicle skin buffers
		
		for( int i = 0, k = 0; i < node.parts.length; i++, k++ )
		{
			Particle p = (Particle)emitter.particles.elementAt( k );
			
			for( int j = 0; j < node.parts[i].normalData.length; j++ )
			{
				this.positions[ node.parts[i].normalData[j] * 3 ] 	= node.positions[ node.parts[i].normalData[j] * 3 ] + p.position.x;
				this.positions[ node.parts[i].normalData[j] * 3 + 1]= node.positions[ node.parts[i].normalData[j] * 3 + 1 ] + p.position.y;
				this.positions[ node.parts[i].normalData[j] * 3 + 2]= node.positions[ node.parts[i].normalData[j] * 3 + 2 ] + p.position.z;
			}
		}
		this.uploadData( node, this.positions );
		
	}
	
	/**
	 * Mirrors applyKeyFrame with endSeg as the target and highlighted as the flag that blocks the
	 * reset: an unhighlighted node without interpolate returns to its base data, and other
	 * non-interpolating cases upload the arrays unchanged.
	 */
	public void applyEndKeyFrame( boolean interpolate, Vehicle node )
	{
		if( interpolate && node.endSeg != null )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				this.positions[ i ]	= node.positions[ i ] +	(node.endSeg.vertexData[ i ] - node.positions[ i ]);
				this.normals[ i ]	= node.normals[ i ] +	(node.endSeg.normalData[ i ] - node.normals[ i ]);
			}
		}
		else if( !node.highlighted && !interpolate )
		{
			for( int i = 0; i < node.positions.length; i++ )
			{
				this.positions[ i ]	= node.positions[ i ];
				this.normals[ i ]	= node.normals[ i ];
			}
		}
		
		this.uploadData( node, this.positions );
		setNormals( normals );
	}
	
	/**
	 * Starts at -1, so the first call returns true unless the counter itself is -1.
	 */
	int lastFrameCounter = -1;
	/**
	 * Returns true at most once per value of GameApp.frameCounter for each instance, since it
	 * records the value it saw; a second call in the same frame returns false, so two callers
	 * sharing one instance split a single true between them.
	 */
	public boolean frameChanged()
	{
		if( this.lastFrameCounter != GameApp.frameCounter )
		{
			this.lastFrameCounter = GameApp.frameCounter;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stays 0 until load runs, and for a part it is fixed by the first load.
	 */
	public int getVertexCount()
	{
		return vertexCount;
	}
	
	/**
	 * For a non-part mesh, bakes the node's scale and rotation into this mesh's positions and
	 * normalized normals with no translation, uploads both, then zeroes node.rotation so the
	 * rotation is applied only once; scale and node.positions are left as they are. For a part it
	 * repeats the updateVertices transform into the owner's arrays and marks the owner dirty.
	 */
	public void rebuildBuffers( Base node )
	{
		if( node.meshType != 2 )
		{
			// Non-part meshes use angles (-y, x, z), the same order as the direction 1 part path.
			node.rotator.setRotationZXY( -node.rotation.y * MathUtils.degreesToRadians, node.rotation.x * MathUtils.degreesToRadians, node.rotation.z * MathUtils.degreesToRadians );
			
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				tmpVec.set( node.positions[ i ] * node.scale.x, node.positions[ i + 1 ] * node.scale.y, node.positions[ i + 2 ] * node.scale.z );
				node.rotator.transformVector( tmpVec, tmpVec );
				
				positions[ i ] = tmpVec.x ;
				positions[ i+1] = tmpVec.y ;
				positions[ i+2] = tmpVec.z ;
						
				tmpVec.set( node.normals[ i ], node.normals[ i + 1 ], node.normals[ i + 2 ] );  // copy vehicle part normals
				node.rotator.transformVector( tmpVec, tmpVec );
				tmpVec.normalize();
				
				normals[ i ]	= tmpVec.x;
				normals[ i+1]	= tmpVec.y;
				normals[ i+2]	= tmpVec.z;
			}

			// Zeroing comes after the loop because the rotator has already been built from these
			// angles.
			node.rotation.setZero();
			
			positionBuffer.position( 0 );
			this.positionBuffer.put(this.positions);
			positionBuffer.position( 0 );
			
			normalBuffer.position( 0 );
			this.normalBuffer.put( this.normals );
			normalBuffer.position( 0 );
			return;
		}
		
		if( node.direction == 1 )
		{
			node.rotator.setRotationZXY( -node.rotation.y * MathUtils.degreesToRadians, node.rotation.x * MathUtils.degreesToRadians, node.rotation.z * MathUtils.degreesToRadians );
			
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				tmpVec.set( node.positions[ i ] * node.scale.x, node.positions[ i + 1 ] * node.scale.y, node.positions[ i + 2 ] * node.scale.z );
				node.rotator.transformVector( tmpVec, tmpVec );
				
				node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + node.offset.x - node.owner.position.x;
				node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + node.offset.y - node.owner.position.y;
				node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + node.offset.z - node.owner.position.z;
						
				tmpVec.set( node.normals[ i ], node.normals[ i + 1 ], node.normals[ i + 2 ] );  // copy vehicle part normals
				node.rotator.transformVector( tmpVec, tmpVec );
				tmpVec.normalize();
				
				node.owner.model.normals[ node.bufferOffset + i ]		= tmpVec.x;
				node.owner.model.normals[ node.bufferOffset + i + 1 ]	= tmpVec.y;
				node.owner.model.normals[ node.bufferOffset + i + 2 ]	= tmpVec.z;
			}
		}
		else
		{
			node.rotator.setRotationZXY( -node.rotation.z * MathUtils.degreesToRadians, -node.rotation.x * MathUtils.degreesToRadians, -node.rotation.y * MathUtils.degreesToRadians );
			
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				tmpVec.set( node.positions[ i ] * node.scale.x, node.positions[ i + 1 ] * node.scale.y, node.positions[ i + 2 ] * node.scale.z );
				node.rotator.transformVector( tmpVec, tmpVec );
				
				node.owner.model.positions[ node.bufferOffset + i ]		= tmpVec.x + node.position.x - node.owner.position.x;
				node.owner.model.positions[ node.bufferOffset + i + 1 ]	= tmpVec.y + node.position.y - node.owner.position.y;
				node.owner.model.positions[ node.bufferOffset + i + 2 ]	= tmpVec.z + node.position.z - node.owner.position.z;
						
				tmpVec.set( node.normals[ i ], node.normals[ i + 1 ], node.normals[ i + 2 ] );  // copy vehicle part normals
				node.rotator.transformVector( tmpVec, tmpVec );
				tmpVec.normalize();
				
				node.owner.model.normals[ node.bufferOffset + i ]		= tmpVec.x;
				node.owner.model.normals[ node.bufferOffset + i + 1 ]	= tmpVec.y;
				node.owner.model.normals[ node.bufferOffset + i + 2 ]	= tmpVec.z;
			}
		}
		

		node.owner.dirty = true;
		
	}

	/**
	 * Writes this mesh's own normalBuffer from index 0 and rewinds; clear resets the limit to
	 * capacity, so the array must fit, and a null normalBuffer throws.
	 */
	public void setNormals(float[] normals )
	{
		this.normalBuffer.clear();
		this.normalBuffer.put(normals);
		this.normalBuffer.position( 0 );
	}
	
	/**
	 * Counts floats, three per vertex, so it is three times getVertexCount for a loaded standalone
	 * mesh.
	 */
	public int getPositionCount()
	{
		return positions.length;
	}
	
	/**
	 * Like rebuildBuffers but with scale only, no rotation. A non-part mesh writes scaled
	 * positions and copied normals into its arrays and uploads positions only, so normalBuffer
	 * lags the normals array until setNormals runs. A part writes scaled, placed positions and its
	 * source normals into the owner's arrays, using node.offset when direction is 1 and
	 * node.position otherwise, then marks the owner dirty.
	 */
	public void writeSourceData( Base node )
	{
		if( node.meshType != 2 )
		{
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				this.positions[ i ] = node.positions[ i ] * node.scale.x;
				this.positions[ i + 1 ] = node.positions[ i + 1 ] * node.scale.y;
				this.positions[ i + 2 ] = node.positions[ i + 2 ] * node.scale.z;
						
				this.normals[ i ] = node.normals[ i ];
				this.normals[ i + 1 ] = node.normals[ i + 1 ];
				this.normals[ i + 2 ] = node.normals[ i + 2 ];
			}
			
			positionBuffer.position( 0 );
			this.positionBuffer.put(this.positions);
			positionBuffer.position( 0 );

			return;
		}
		
		if( node.direction == 1 )
		{
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				// Source x 2 with scale 1.5, offset x 4 and owner x 1 gives 3 + 4 - 1 = 6.
				node.owner.model.positions[ node.bufferOffset + i ]		= node.positions[ i ] * node.scale.x + node.offset.x - node.owner.position.x;
				node.owner.model.positions[ node.bufferOffset + i + 1 ]	= node.positions[ i + 1 ] * node.scale.y + node.offset.y - node.owner.position.y;
				node.owner.model.positions[ node.bufferOffset + i + 2 ]	= node.positions[ i + 2 ] * node.scale.z + node.offset.z - node.owner.position.z;
				
				node.owner.model.normals[ node.bufferOffset + i ]		= node.normals[ i ];
				node.owner.model.normals[ node.bufferOffset + i + 1 ]	= node.normals[ i + 1 ];
				node.owner.model.normals[ node.bufferOffset + i + 2 ]	= node.normals[ i + 2 ];
			}
		}
		else
		{
			for( int i = 0; i < node.positions.length; i+=3 )
			{
				node.owner.model.positions[ node.bufferOffset + i ]		= node.positions[ i ] * node.scale.x + node.position.x - node.owner.position.x;
				node.owner.model.positions[ node.bufferOffset + i + 1 ]	= node.positions[ i + 1 ] * node.scale.y + node.position.y - node.owner.position.y;
				node.owner.model.positions[ node.bufferOffset + i + 2 ]	= node.positions[ i + 2 ] * node.scale.z + node.position.z - node.owner.position.z;
				
				node.owner.model.normals[ node.bufferOffset + i ]		= node.normals[ i ];
				node.owner.model.normals[ node.bufferOffset + i + 1 ]	= node.normals[ i + 1 ];
				node.owner.model.normals[ node.bufferOffset + i + 2 ]	= node.normals[ i + 2 ];
			}
		}
		

		node.owner.dirty = true;
	}

	/**
	 * Replaces uvBuffer with a new direct buffer sized to the array, filled and rewound.
	 */
	protected void allocateUvBuffer(float[] vertices)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		uvBuffer = bb.asFloatBuffer();
		uvBuffer.put(vertices);
		uvBuffer.position( 0 );
	}
	
	/**
	 * An untextured node keeps its current uvs and buffer. Otherwise both the uvs array and
	 * uvBuffer are replaced with new copies of baseUvs, which drops any shift, mirror or atlas
	 * frame set earlier.
	 */
	public void resetUvs(Base node)
	{
		if( node.textured == false )
			return;
		
		this.uvs = new float[node.baseUvs.length];
		for( int i = 0; i < node.baseUvs.length; i++ )
			uvs[ i ] = node.baseUvs[ i ];
			
		allocateUvBuffer( uvs );
	}
	
	/**
	 * Replaces normalBuffer with a new direct buffer sized to the array, filled and rewound.
	 */
	protected void allocateNormalBuffer(float[] vertices)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		normalBuffer = bb.asFloatBuffer();
		normalBuffer.put(vertices);
		normalBuffer.position( 0 );
	}
	
	/**
	 * Holds the lightmap coordinates load passes in; like the other allocators it replaces the
	 * field on each call.
	 */
	protected void allocateExtraBuffer(float[] vertices)
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		extraBuffer = bb.asFloatBuffer();
		extraBuffer.put(vertices);
		extraBuffer.position( 0 );
	}
	
	/**
	 * Makes this mesh alias node.model's position and normal arrays and buffers rather than copy
	 * them, so writes through either object are seen by both; uvs and uvBuffer stay this mesh's
	 * own.
	 */
	public void shareBuffers( Base node )
	{
		this.positions = node.model.positions;
		this.normals = node.model.normals;
		this.normalBuffer = node.model.normalBuffer;
		this.positionBuffer = node.model.positionBuffer;
	}
	
	/**
	 * Overwrites this.positions with node.positions, which must fit, then uploads through
	 * uploadData, so for vehicles and parts the array sent is the model's or the owner's rather
	 * than this copy.
	 */
	public void copyPositions( Base node )
	{
		for( int i = 0; i < node.positions.length; i++ )
			this.positions[ i ] = node.positions[ i ];
		
		uploadData( node, positions );
	}
	
	/**
	 * Re-sends the current uvs, such as after setUvComponent edits, through uploadUvs' meshType
	 * dispatch.
	 */
	public void pushUvs( Base node )
	{
		this.uploadUvs( node, this.uvs );
	}
}
