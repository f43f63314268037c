/*
 * Holds one 2D placement (offset, scale, rotation and optional flips) that is read from a stream,
 * with defaults of no offset, unit scale, no rotation and no flip.
 */
package jp.telvifen.base;

import binary.DataReader;

import java.io.IOException;

import jp.telvifen.io.DataLoadable;

public class TransformState implements DataLoadable {
	float offsetX=0;
	float offsetY=0;
	float scaleX=1;
	float scaleY=1;
	float rotation=0;
	boolean flipX=false;
	boolean flipY=false;

	@Override
	public void read(DataReader reader) throws IOException {
		this.offsetX=reader.readFloat();
		this.offsetY=reader.readFloat();
		this.scaleX=reader.readFloat();
		this.scaleY=reader.readFloat();
		this.rotation=reader.readFloat();

		// Flip flags are stored only from format version 10 on; older data keep both flags false.
		if(reader.getVersion()>=10){ this.flipX=reader.readBoolean();this.flipY=reader.readBoolean();}
	}
	/**
	 * Copies all seven fields, so this object ends up as an exact copy of s.
	 */
	void copyFrom(TransformState s){
		offsetX=s.offsetX;
		offsetY=s.offsetY;
		scaleX=s.scaleX;
		scaleY=s.scaleY;
		rotation=s.rotation;
		flipX=s.flipX;
		flipY=s.flipY;
	}

}
