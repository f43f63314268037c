/*
 * Base class for deformation data that are read from a stream as an id plus a parent id. update()
 * in the model context orders them by that parent link and then calls prepare and update on each.
 * Subclasses supply the state object and the evaluation logic, and may use stored opacity keys to
 * set the state's opacity.
 */
package jp.telvifen.base;

import ids.ParamId;
import binary.DataReader;
import app.deform.Interpolator;
import jp.telvifen.ModelContext;
import jp.telvifen.io.DataLoadable;
import jp.telvifen.param.ParamBinding;
import datastate.DataState;

import java.io.IOException;


public abstract class IBaseData implements DataLoadable
{
	abstract public int getTypeId();

	protected ParamId id = null;
	protected ParamId parentId = null;

	protected boolean visible = true;
	float[] opacityValues = null;

	public ParamId getParentId()
	{
		return this.parentId;
	}

	public ParamId getId()
	{
		return this.id;
	}

	/**
	 * Returns false both when there is no parent id and when the parent is the shared root id.
	 */
	public boolean hasParent()
	{
		return this.parentId != null && this.parentId != ParamId.root();
	}

	@Override
	public void read(DataReader reader) throws IOException
	{
		this.id = (ParamId) reader.readObject();
		this.parentId = (ParamId) reader.readObject();
	}

	protected void readOptionalFloats(DataReader reader) throws IOException
	{
		// Opacity keys exist only in format version 10 and later; older data keep null here, which
		// applyOpacity treats as full opacity.
		if(reader.getVersion() >= 10)
		{
			this.opacityValues = reader.readFloats();
		}
	}

	abstract public DataState createState(ModelContext model);

	public abstract void prepare(ModelContext model, DataState data);

	abstract public void transform(ModelContext model, DataState data, float[] in, float[] out, int count, int offset, int stride);

	abstract public void update(ModelContext model, DataState data);

	protected void applyOpacity(ModelContext model, ParamBinding binding, DataState dst_transform, boolean[] flag)
	{
		// Without keys the opacity is 1; otherwise it is interpolated from the keys using the
		// given binding and flag array.
		float opacity = opacityValues == null ? 1 : Interpolator.interpolateFloats(model, binding, flag, opacityValues);
		dst_transform.setOpacity(opacity);
	}
}
