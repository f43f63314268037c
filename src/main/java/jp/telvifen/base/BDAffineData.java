/*
 * Blends key poses of offset, scale and rotation, chosen by parameter values, into one affine
 * pose, and applies that pose to point arrays. createState builds the per-context state. prepare
 * fills its basePoints by multilinear interpolation of the entries of points. update then maps
 * that pose into the parent's space through the parent's transform and stores it in
 * transformedPoints, and transform uses whichever pose exists. Calls run in the order prepare,
 * update, transform for each state, and the static scratch arrays are shared by every instance, so
 * their contents only hold meaning inside one call.
 */
package jp.telvifen.base;

import app.deform.MathUtil;

import java.io.IOException;
import java.util.ArrayList;

import ids.ParamId;
import binary.DataReader;
import jp.telvifen.Live2D;
import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamBinding;
import datastate.DataState;
import app.deform.DebugLog;

/**
 * Affineデータ
 */
public class BDAffineData extends IBaseData
{
	/**
	 * Set by read; prepare asks it which entries of points to blend and by how much, and returns
	 * early while it reports itself invalid.
	 */
	ParamBinding paramBinding = null;
	/**
	 * Holds TransformState key poses; prepare casts every entry it fetches to that type and
	 * indexes the list with the values in mdc.getFlags().
	 */
	ArrayList points = null;

	/**
	 * Always gives the state a basePoints pose, but a transformedPoints pose only when a parent
	 * exists, which is why transform falls back to basePoints when transformedPoints is null.
	 */
	@Override
	public DataState createState(ModelContext mdc) {
		BDAffineState state = new BDAffineState(this);
		state.basePoints = new TransformState();
		if (this.hasParent()) {
			state.transformedPoints = new TransformState();
		}
		return state;
	}

	/**
	 * Scratch buffers reused across calls instead of allocating; update uses tmpPoint, tmpDir and
	 * tmpOut while calcInverseOffset uses tmpP, tmpQ and tmpR, so the nested call does not
	 * overwrite its caller's buffers.
	 */
	static float tmpPoint[] = new float[2];
	static float tmpDir[] = new float[2];
	static float tmpOut[] = new float[2];
	static float tmpP[] = new float[2];
	static float tmpQ[] = new float[2];
	static float tmpR[] = new float[2];
	static boolean tmpFlag[] = new boolean[1];

	/**
	 * Writes the interpolated pose into basePoints. sinCount is the number of varying parameters,
	 * and the pose blends 2^sinCount entries of points listed in used, with the entry for sin[0]
	 * changing fastest. If the binding is invalid nothing is written and basePoints keeps its
	 * previous values.
	 */
	@Override
	public void prepare(ModelContext mdc, DataState state )
	{
		assert (this == state.getBaseData());
		BDAffineState sb = (BDAffineState) state;

		if (!paramBinding.isValid(mdc)) {
			return;
		}
		// The flag is cleared first so the value passed to setFlagged and applyOpacity comes only
		// from this call's countBindings.
		boolean[] flag = tmpFlag;
		flag[0] = false;
		int sinCount = paramBinding.countBindings(mdc, flag);
		state.setFlagged(flag[0]);

		applyOpacity(mdc, paramBinding, state, flag);

		short[] used = mdc.getFlags();
		float[] sin = mdc.getBuffer();

		// After this call the code reads used as indices into points and sin as one fraction per
		// parameter; both buffers belong to mdc and are shared with other callers, so they are
		// read before anything else can refill them.
		paramBinding.computeWeights(used, sin, sinCount);

		// With no varying parameter the single entry used[0] is copied unchanged.
		if (sinCount <= 0) {
			TransformState s = (TransformState) points.get(used[0]);
			sb.basePoints.copyFrom(s);
		} else if (sinCount == 1) {
			TransformState left = (TransformState) points.get(used[0]);
			TransformState right = (TransformState) points.get(used[1]);

			float s = sin[0];
			TransformState bp = sb.basePoints;
			bp.offsetX = left.offsetX + s * (right.offsetX - left.offsetX);
			bp.offsetY = left.offsetY + s * (right.offsetY - left.offsetY);
			bp.scaleX = left.scaleX + s * (right.scaleX - left.scaleX);
			bp.scaleY = left.scaleY + s * (right.scaleY - left.scaleY);
			bp.rotation = left.rotation + s * (right.rotation - left.rotation);
		} else if (sinCount == 2) {
			TransformState c00 = (TransformState) points.get(used[0]);
			TransformState c01 = (TransformState) points.get(used[1]);
			TransformState c10 = (TransformState) points.get(used[2]);
			TransformState c11 = (TransformState) points.get(used[3]);

			float t = sin[0];
			float u = sin[1];

			{
				float a0 = c00.offsetX + t * (c01.offsetX - c00.offsetX);
				float a1 = c10.offsetX + t * (c11.offsetX - c10.offsetX);
				sb.basePoints.offsetX = a0 + u * (a1 - a0);
			}

			{
				float a0 = c00.offsetY + t * (c01.offsetY - c00.offsetY);
				float a1 = c10.offsetY + t * (c11.offsetY - c10.offsetY);
				sb.basePoints.offsetY = a0 + u * (a1 - a0);
			}

			{
				float a0 = c00.scaleX + t * (c01.scaleX - c00.scaleX);
				float a1 = c10.scaleX + t * (c11.scaleX - c10.scaleX);
				sb.basePoints.scaleX = a0 + u * (a1 - a0);
			}

			{
				float a0 = c00.scaleY + t * (c01.scaleY - c00.scaleY);
				float a1 = c10.scaleY + t * (c11.scaleY - c10.scaleY);
				sb.basePoints.scaleY = a0 + u * (a1 - a0);
			}

			{
				float a0 = c00.rotation + t * (c01.rotation - c00.rotation);
				float a1 = c10.rotation + t * (c11.rotation - c10.rotation);
				sb.basePoints.rotation = a0 + u * (a1 - a0);
			}

		} else if (sinCount == 3) {
			TransformState c00 = (TransformState) points.get(used[0]);
			TransformState c01 = (TransformState) points.get(used[1]);
			TransformState c10 = (TransformState) points.get(used[2]);
			TransformState c11 = (TransformState) points.get(used[3]);
			TransformState c20 = (TransformState) points.get(used[4]);
			TransformState c21 = (TransformState) points.get(used[5]);
			TransformState c30 = (TransformState) points.get(used[6]);
			TransformState c31 = (TransformState) points.get(used[7]);

			float t = sin[0];
			float u = sin[1];
			float v = sin[2];

			float a0;
			float b0;
			{
				a0 = c00.offsetX + t * (c01.offsetX - c00.offsetX);
				a0 += u * (c10.offsetX + t * (c11.offsetX - c10.offsetX) - a0);
				b0 = c20.offsetX + t * (c21.offsetX - c20.offsetX);
				b0 += u * (c30.offsetX + t * (c31.offsetX - c30.offsetX) - b0);
				sb.basePoints.offsetX = (1 - v) * a0 + v * b0;
			}
			{
				a0 = c00.offsetY + t * (c01.offsetY - c00.offsetY);
				a0 += u * (c10.offsetY + t * (c11.offsetY - c10.offsetY) - a0);
				b0 = c20.offsetY + t * (c21.offsetY - c20.offsetY);
				b0 += u * (c30.offsetY + t * (c31.offsetY - c30.offsetY) - b0);
				sb.basePoints.offsetY = (1 - v) * a0 + v * b0;
			}
			{
				a0 = c00.scaleX + t * (c01.scaleX - c00.scaleX);
				a0 += u * (c10.scaleX + t * (c11.scaleX - c10.scaleX) - a0);
				b0 = c20.scaleX + t * (c21.scaleX - c20.scaleX);
				b0 += u * (c30.scaleX + t * (c31.scaleX - c30.scaleX) - b0);
				sb.basePoints.scaleX = (1 - v) * a0 + v * b0;
			}
			{
				a0 = c00.scaleY + t * (c01.scaleY - c00.scaleY);
				a0 += u * (c10.scaleY + t * (c11.scaleY - c10.scaleY) - a0);
				b0 = c20.scaleY + t * (c21.scaleY - c20.scaleY);
				b0 += u * (c30.scaleY + t * (c31.scaleY - c30.scaleY) - b0);
				sb.basePoints.scaleY = (1 - v) * a0 + v * b0;
			}
			{
				a0 = c00.rotation + t * (c01.rotation - c00.rotation);
				a0 += u * (c10.rotation + t * (c11.rotation - c10.rotation) - a0);
				b0 = c20.rotation + t * (c21.rotation - c20.rotation);
				b0 += u * (c30.rotation + t * (c31.rotation - c30.rotation) - b0);
				sb.basePoints.rotation = (1 - v) * a0 + v * b0;
			}

		} else if (sinCount == 4) {
			TransformState c000 = (TransformState) points.get(used[0]);
			TransformState c100 = (TransformState) points.get(used[1]);
			TransformState c010 = (TransformState) points.get(used[2]);
			TransformState c110 = (TransformState) points.get(used[3]);
			TransformState c001 = (TransformState) points.get(used[4]);
			TransformState c101 = (TransformState) points.get(used[5]);
			TransformState c011 = (TransformState) points.get(used[6]);
			TransformState c111 = (TransformState) points.get(used[7]);
			TransformState c002 = (TransformState) points.get(used[8]);
			TransformState c102 = (TransformState) points.get(used[9]);
			TransformState c012 = (TransformState) points.get(used[10]);
			TransformState c112 = (TransformState) points.get(used[11]);
			TransformState c003 = (TransformState) points.get(used[12]);
			TransformState c103 = (TransformState) points.get(used[13]);
			TransformState c013 = (TransformState) points.get(used[14]);
			TransformState c113 = (TransformState) points.get(used[15]);
			float t = sin[0];
			float u = sin[1];
			float v = sin[2];
			float w = sin[3];

			float a0;
			float b0;
			float c0;
			float d0;
			{
				a0 = c000.offsetX + t * (c100.offsetX - c000.offsetX);
				a0 += u * (c010.offsetX + t * (c110.offsetX - c010.offsetX) - a0);
				b0 = c001.offsetX + t * (c101.offsetX - c001.offsetX);
				b0 += u * (c011.offsetX + t * (c111.offsetX - c011.offsetX) - b0);
				c0 = c002.offsetX + t * (c102.offsetX - c002.offsetX);
				c0 += u * (c012.offsetX + t * (c112.offsetX - c012.offsetX) - c0);
				d0 = c003.offsetX + t * (c103.offsetX - c003.offsetX);
				d0 += u * (c013.offsetX + t * (c113.offsetX - c013.offsetX) - d0);
				sb.basePoints.offsetX = (1 - w) * ((1 - v) * a0 + v * b0) + w * ((1 - v) * c0 + v * d0);
			}
			{
				a0 = c000.offsetY + t * (c100.offsetY - c000.offsetY);
				a0 += u * (c010.offsetY + t * (c110.offsetY - c010.offsetY) - a0);
				b0 = c001.offsetY + t * (c101.offsetY - c001.offsetY);
				b0 += u * (c011.offsetY + t * (c111.offsetY - c011.offsetY) - b0);
				c0 = c002.offsetY + t * (c102.offsetY - c002.offsetY);
				c0 += u * (c012.offsetY + t * (c112.offsetY - c012.offsetY) - c0);
				d0 = c003.offsetY + t * (c103.offsetY - c003.offsetY);
				d0 += u * (c013.offsetY + t * (c113.offsetY - c013.offsetY) - d0);
				sb.basePoints.offsetY = (1 - w) * ((1 - v) * a0 + v * b0) + w * ((1 - v) * c0 + v * d0);
			}
			{
				a0 = c000.scaleX + t * (c100.scaleX - c000.scaleX);
				a0 += u * (c010.scaleX + t * (c110.scaleX - c010.scaleX) - a0);
				b0 = c001.scaleX + t * (c101.scaleX - c001.scaleX);
				b0 += u * (c011.scaleX + t * (c111.scaleX - c011.scaleX) - b0);
				c0 = c002.scaleX + t * (c102.scaleX - c002.scaleX);
				c0 += u * (c012.scaleX + t * (c112.scaleX - c012.scaleX) - c0);
				d0 = c003.scaleX + t * (c103.scaleX - c003.scaleX);
				d0 += u * (c013.scaleX + t * (c113.scaleX - c013.scaleX) - d0);
				sb.basePoints.scaleX = (1 - w) * ((1 - v) * a0 + v * b0) + w * ((1 - v) * c0 + v * d0);
			}
			{
				a0 = c000.scaleY + t * (c100.scaleY - c000.scaleY);
				a0 += u * (c010.scaleY + t * (c110.scaleY - c010.scaleY) - a0);
				b0 = c001.scaleY + t * (c101.scaleY - c001.scaleY);
				b0 += u * (c011.scaleY + t * (c111.scaleY - c011.scaleY) - b0);
				c0 = c002.scaleY + t * (c102.scaleY - c002.scaleY);
				c0 += u * (c012.scaleY + t * (c112.scaleY - c012.scaleY) - c0);
				d0 = c003.scaleY + t * (c103.scaleY - c003.scaleY);
				d0 += u * (c013.scaleY + t * (c113.scaleY - c013.scaleY) - d0);
				sb.basePoints.scaleY = (1 - w) * ((1 - v) * a0 + v * b0) + w * ((1 - v) * c0 + v * d0);
			}
			{
				a0 = c000.rotation + t * (c100.rotation - c000.rotation);
				a0 += u * (c010.rotation + t * (c110.rotation - c010.rotation) - a0);
				b0 = c001.rotation + t * (c101.rotation - c001.rotation);
				b0 += u * (c011.rotation + t * (c111.rotation - c011.rotation) - b0);
				c0 = c002.rotation + t * (c102.rotation - c002.rotation);
				c0 += u * (c012.rotation + t * (c112.rotation - c012.rotation) - c0);
				d0 = c003.rotation + t * (c103.rotation - c003.rotation);
				d0 += u * (c013.rotation + t * (c113.rotation - c013.rotation) - d0);
				sb.basePoints.rotation = (1 - w) * ((1 - v) * a0 + v * b0) + w * ((1 - v) * c0 + v * d0);
			}


		} else {
			// Weight of each corner: product of t or 1 - t for every bit of its index.
			int calcBinFlags = (int) Math.pow( 2.0, sinCount );
			// One weight per corner, 2^sinCount in all; the weights always sum to 1, because their
			// sum expands to the product of (1 - sin[k]) + sin[k] over every k.
			float[] calcBinFlagList = new float[ calcBinFlags ];

			// Bit k of j chooses sin[k] when set and 1 - sin[k] when clear; for sinCount 5 and j =
			// 5 (binary 00101) the weight is sin[0] * (1 - sin[1]) * sin[2] * (1 - sin[3]) * (1 -
			// sin[4]).
			for( int j = 0; j < calcBinFlags; ++j )
			{
				// Current processing binary flag.
				int binFlag = j;
				float p = 1.0f;
				for( int k = 0; k < sinCount; ++k )
				{
					p *= binFlag % 2 == 0 ? 1.0f - sin[ k ] : sin[ k ];
					binFlag /= 2;
				}
				calcBinFlagList[ j ] = p;
			}

			// used must hold at least 2^sinCount indices, in the same corner order as the unrolled
			// branches above.
			TransformState cs[] = new TransformState[ calcBinFlags ];
			for( int j = 0; j < cs.length; ++j )
			{
				cs[ j ] = (TransformState) points.get( used[ j ] );
			}

			float offsetX = 0;
			float offsetY = 0;
			float scaleX = 0;
			float scaleY = 0;
			float rotation = 0;

			for( int j = 0; j < calcBinFlagList.length; ++j )
			{
				// Current processing weight.
				final float p = calcBinFlagList[ j ];
				final TransformState c = cs[ j ];
				offsetX += p * c.offsetX;
				offsetY += p * c.offsetY;
				scaleX += p * c.scaleX;
				scaleY += p * c.scaleY;
				rotation += p * c.rotation;
			}
			sb.basePoints.offsetX = offsetX;
			sb.basePoints.offsetY = offsetY;
			sb.basePoints.scaleX = scaleX;
			sb.basePoints.scaleY = scaleY;
			sb.basePoints.rotation = rotation;

		}

		// Flips are booleans and are not blended, so they always come from the first corner
		// used[0], whatever the fractions.
		TransformState s = (TransformState) points.get(used[0]);
		sb.basePoints.flipX = s.flipX;
		sb.basePoints.flipY = s.flipY;

	}

	// Applies the affine transform (rotation, scale, flip, offset) to the given points.
	@Override
	public void transform(ModelContext mdc, DataState state, float[] points, float[] out, int numPoint, int ptOff, int ptStep)
	{
		assert (this == state.getBaseData());
		BDAffineState sb = (BDAffineState) state;
		// Uses the parent-mapped pose when createState made one, otherwise the interpolated pose
		// directly.
		TransformState ts = sb.transformedPoints;
		if (ts == null) {
			ts = sb.basePoints;
		}

		float sinVal = (float) Math.sin(MathUtil.DEG_TO_RAD * ts.rotation);
		float cosVal = (float) Math.cos(MathUtil.DEG_TO_RAD * ts.rotation);

		float originX = ts.offsetX;
		float originY = ts.offsetY;
		// Both matrix columns scale by getRatioX, the value update stored, and not by the pose's
		// scaleY.
		float scaleX = state.getRatioX();

		// Rotation times scale, with flipX negating the column applied to input x and flipY the
		// column for input y. Example: rotation 90, ratio 2, no flips maps (1, 0) to (0, 2) plus
		// the offset.
		float mr00 = cosVal * scaleX * (ts.flipX ? -1 : 1);
		float mr01 = -sinVal * scaleX * (ts.flipY ? -1 : 1);
		float mr10 = sinVal * scaleX * (ts.flipX ? -1 : 1);
		float mr11 = cosVal * scaleX * (ts.flipY ? -1 : 1);

		int loop = numPoint * ptStep;
		int i = ptOff;


		// Each pair is read before it is written, so out may be the same array as points, which
		// update and calcInverseOffset rely on.
		for (; i < loop; i += ptStep) {
			float initX = points[i];
			float initY = points[i + 1];

			float resultX = mr00 * initX + mr01 * initY + originX;
			float resultY = mr10 * initX + mr11 * initY + originY;

			out[i] = resultX;
			out[i + 1] = resultY;
		}

	}

	@Override
	public int getTypeId()
	{
		// update compares a parent's type id with this value to pick the longer probe step.
		return 1;
	}

	/**
	 * Sets availability, the ratios and, for a child, transformedPoints. It reads the parent's
	 * state as it stands, so the parent's own update must run first for this one to see current
	 * values.
	 */
	@Override
	public void update( final ModelContext modelContext, final DataState state )
	{
		assert ( this ==  state.getBaseData() );
		final BDAffineState sb = ( BDAffineState )state;

		sb.setAvailable( true );

		if( !this.hasParent() )
		{
			// No parent: the interpolated values are used as they are.
			sb.setRatioX( sb.basePoints.scaleX );
			sb.setRatioY( sb.getLocalRatioY() );
		}
		else
		{
			// Parent present: map the origin and rotation into the parent's coordinate system.
			final ParamId id = this.getParentId();

			// -2 marks a lookup not yet done; the result, found or negative, is cached so later
			// updates skip findDataIndex.
			if( sb.targetIndex == -2 )
				sb.targetIndex = modelContext.findDataIndex( id );

			final int targetIndex = sb.targetIndex;

			if( targetIndex < 0 )
			{
				if( Live2D.DEBUG ) DebugLog.log( "Not supported base :: %s", id );
				sb.setAvailable( false );
			}
			else
			{
				final IBaseData target = modelContext.getData( targetIndex );

				if( target != null )
				{
					final DataState targetState = modelContext.getDataState( sb.targetIndex );

					// Transform model coordinate system.
					final float[] tmpInputPoint = tmpPoint;
					tmpInputPoint[ 0 ] = sb.basePoints.offsetX;
					tmpInputPoint[ 1 ] = sb.basePoints.offsetY;

					// The probe points along negative y; only its length depends on the parent's
					// type.
					float inputDirection[] = tmpDir;
					inputDirection[ 0 ] = 0;
					inputDirection[ 1 ] = -.1f;

					int typeId = targetState.getBaseData().getTypeId();
					// A parent of type 1, or of type 2 under the legacy draw method, gets a step
					// of 10 instead of 0.1.
					if( typeId == 1 || (typeId == 2 && modelContext.isLegacyDrawMethod()) )
					{
						inputDirection[ 1 ] = -10;
					}
					else
					{
						inputDirection[ 1 ] = -.1f;
					}

					float[] invResult = tmpOut;
					// Must run before target.transform below, which overwrites tmpInputPoint in
					// place, because calcInverseOffset needs the unmapped origin.
					this.calcInverseOffset( modelContext, target, targetState, tmpInputPoint, inputDirection, invResult );

					// The angle from the probe direction to its image is how far the parent turns
					// things at this point.
					final float angle = MathUtil.calcAngle( inputDirection, invResult );

					target.transform( modelContext, targetState, tmpInputPoint, tmpInputPoint, 1, 0, 2 );

					final TransformState result = sb.transformedPoints;

					result.offsetX = tmpInputPoint[ 0 ];
					result.offsetY = tmpInputPoint[ 1 ];
					result.scaleX = sb.basePoints.scaleX;
					result.scaleY = sb.basePoints.scaleY;
					// The parent's local rotation is removed from the interpolated rotation after
					// scaling by RAD_TO_DEG.
					result.rotation = sb.basePoints.rotation - angle * MathUtil.RAD_TO_DEG;

					// Ratios multiply down the hierarchy: a parent ratio of 2 and scaleX 1.5 give
					// 3.
					sb.setRatioX( targetState.getRatioX() * sb.transformedPoints.scaleX );
					sb.setRatioY( targetState.getRatioY() * sb.getLocalRatioY() );

					result.flipX = sb.basePoints.flipX;
					result.flipY = sb.basePoints.flipY;

					// A child is only available when its parent is.
					sb.setAvailable( targetState.isAvailable() );
				}
				else
				{
					sb.setAvailable( false );
				}
			}
		}


	}

	// Finds how the parent maps a step along vec from pts, shrinking the step until the result moves.
	void calcInverseOffset(ModelContext mdc, IBaseData pivot,
			DataState ps, float[] pts, float[] vec, float[] out) {
		// The step is measured through the parent's current mapping around pts.
		assert (pivot == ps.getBaseData());

		float[] p1 = tmpP;
		float[] p2 = tmpQ;
		float[] calcPoint = tmpR;

		p1[0] = pts[0];
		p1[1] = pts[1];

		pivot.transform(mdc, ps, p1, p1, 1, 0, 2);

		// The step shrinks tenfold after each try where both directions map to the same point,
		// from 1 down to 1e-9 across the ten tries.
		float len = 1;
		for (int i = 0; i < 10; i++) {
			calcPoint[0] = pts[0] + len * vec[0];
			calcPoint[1] = pts[1] + len * vec[1];

			pivot.transform(mdc, ps, calcPoint, p2, 1, 0, 2);

			// p2 becomes the displacement of the stepped point's image from p1, the image of pts.
			p2[0] -= p1[0];
			p2[1] -= p1[1];

			// A zero move forward triggers a probe in the opposite direction before shrinking the
			// step; the image of that reversed step is negated to stand for the forward one.
			if (p2[0] == 0 && p2[1] == 0) {
				calcPoint[0] = pts[0] - len * vec[0];
				calcPoint[1] = pts[1] - len * vec[1];
				pivot.transform(mdc, ps, calcPoint, p2, 1, 0, 2);

				p2[0] = p1[0] - p2[0];
				p2[1] = p1[1] - p2[1];

				if (p2[0] == 0 && p2[1] == 0) {
					len *= 0.1;
					continue;
				}
			}

			out[0] = p2[0];
			out[1] = p2[1];
			return;

		}
		// When all ten tries fail, out is not written, so the caller reads whatever it held
		// before.
		if (Live2D.DEBUG) System.out.printf("failed to transform BDAffine\uff3cn");

		return;
	}

	/**
	 * Per-context data for one BDAffineData, made only by createState; as an inner class it keeps
	 * a reference to the data that created it.
	 */
	public class BDAffineState extends DataState
	{
		int targetIndex = -2; // index of the parent data, -2 until looked up
		TransformState basePoints = null; // values interpolated from the parameters
		TransformState transformedPoints = null; // values in the parent's coordinate system

		BDAffineState( BDAffineData data )
		{
			super( data );
		}
	}

	@Override
	public void read(DataReader br) throws IOException {
		// The stream is read in a fixed order that must match the writer: base data, then the
		// binding, then the key-pose list, then the optional floats.
		super.read(br);

		paramBinding = (ParamBinding) br.readObject();
		points = (ArrayList) br.readObject();

		super.readOptionalFloats(br);
	}

}
