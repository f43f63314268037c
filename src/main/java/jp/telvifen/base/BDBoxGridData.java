/*
 * Deforms 2-D points through a grid of (columns+1) by (rows+1) vertices whose positions are
 * blended from parameter keys. read() loads the grid size, the parameter binding and the keyed
 * point data. createState() allocates per-state vertex buffers, and prepare() blends the keyed
 * points into basePoints. update() then passes basePoints through the parent's transform into
 * transformedPoints when a parent exists. transform() maps normalized input points through
 * whichever buffer is set, using two triangles per cell, and the extrapolating variant also covers
 * points outside the unit square by blending towards an affine fit of the grid's four corners.
 */
package jp.telvifen.base;

import app.deform.DebugLog;
import app.deform.Interpolator;
import ids.ParamId;
import binary.DataReader;
import datastate.DataState;

import java.io.IOException;
import java.util.ArrayList;

import jp.telvifen.Live2D;
import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamBinding;

/**
 * Per-frame vertex positions live in BDBoxGridState; within this class the fields below are
 * assigned only by read().
 */
public class BDBoxGridData extends IBaseData {
    /**
     * One-element array used by prepare() as an out-parameter for Interpolator.blendPoints; being
     * static, it is one array shared by every instance.
     */
    static boolean[] tmpFlag = new boolean[1];
    /**
     * Number of cells across; the vertex grid has one more column than this, see getPointCount().
     */
    int columns = 0;
    /**
     * Number of cells down; the vertex grid has one more row than this.
     */
    int rows = 0;
    ParamBinding paramBinding = null;
    /**
     * Keyed point data read from the stream and blended by Interpolator.blendPoints according to
     * paramBinding.
     */
    ArrayList points = null;

    /**
     * Maps points through the grid. Points outside [0,1] are extrapolated from an affine fit
     * of the four grid corners, blended towards the grid border within [-2,3].
     */
    public static void mapPointsExtrapolated(float[] points, float[] output, int count, int offset, int stride, float[] grid, int gridW, int gridH) {
        // The loop bound is count*stride measured from index zero, not from offset.
        int endIndex = count * stride;
        // The corner fit is computed lazily the first time a point falls outside the grid, so a
        // call whose points all lie inside never reads the corners.
        boolean initialized = false;
        // Coefficients of the affine fit f(u,v) = (chordBias1 + m00*u + m01*v, chordBias2 + m10*u
        // + m11*v), filled in on first use below.
        float m00 = 0.0F;
        float m01 = 0.0F;
        float m10 = 0.0F;
        float m11 = 0.0F;
        float chordBias1 = 0.0F;
        float chordBias2 = 0.0F;

        // Each point is an x,y pair at i and i+1; results go to the same indices in output.
        for (int i = offset; i < endIndex; i += stride) {
            float px = points[i];
            int yIdx = i + 1;
            float py = points[yIdx];
            float gridWf = gridW;
            // sx and sy are in cell units, e.g. gridW=4 and px=0.6 give sx=2.4, so cellX=2 and
            // fx=0.4.
            float sx = px * gridWf;
            float gridHf = gridH;
            float sy = py * gridHf;
            // The upper bounds are exclusive, so px or py exactly 1.0 goes to the outside branch,
            // where the border strips reproduce the grid edge.
            if (!(sx < 0.0F) && !(sy < 0.0F) && !(gridWf <= sx) && !(gridHf <= sy)) {
                int cellX = (int) sx;
                float fx = sx - (float) cellX;
                int cellY = (int) sy;
                float fy = sy - (float) cellY;
                int rowStride = gridW + 1;
                // Vertices are stored row by row, rowStride vertices per row and two floats each;
                // +2 is the next column and +rowStride*2 the next row. Example: gridW=4, cellX=2,
                // cellY=1 gives 2*(2+1*5)=14.
                int baseIdx = 2 * (cellX + cellY * rowStride);
                // Cells are split along the diagonal from (cellX+1,cellY) to (cellX,cellY+1); the
                // lower triangle weights its three corners by 1-fx-fy, fx and fy.
                if (fx + fy < 1.0F) {
                    float s1 = grid[baseIdx];
                    float w1 = 1.0F - fx - fy;
                    float s2 = grid[baseIdx + 2];
                    float acc = s1 * w1 + s2 * fx;
                    int bottomIdx = baseIdx + rowStride * 2;
                    output[i] = acc + grid[bottomIdx] * fy;
                    float s3 = grid[baseIdx + 1];
                    acc = s3 * w1;
                    float s4 = grid[baseIdx + 3];
                    acc = acc + s4 * fx;
                    acc += grid[bottomIdx + 1] * fy;
                    output[i + 1] = acc;
                } else {
                    // The upper triangle weights (cellX+1,cellY+1) by fx+fy-1, (cellX,cellY+1) by
                    // 1-fx and (cellX+1,cellY) by 1-fy, which sum to 1; e.g. fx=0.7, fy=0.6 give
                    // 0.3, 0.3 and 0.4.
                    float fww = fx - 1.0F + fy;
                    int bottomIdx = baseIdx + rowStride * 2;
                    float s5 = grid[bottomIdx + 2];
                    float term1 = s5 * fww;
                    float term2 = grid[bottomIdx] * (1.0F - fx);
                    float inv_fy = 1.0F - fy;
                    float s6 = grid[baseIdx + 2];
                    float term3 = s6 * inv_fy;
                    output[i] = term1 + term2 + term3;
                    float s7 = grid[bottomIdx + 3];
                    float termY1 = s7 * fww;
                    float s8 = grid[bottomIdx + 1];
                    float termY2 = s8 * (1.0F - fx);
                    float s9 = grid[baseIdx + 3];
                    float termY3 = s9 * inv_fy;
                    output[i + 1] = termY1 + termY2 + termY3;
                }
            } else {
                int rowStride = gridW + 1;
                if (!initialized) {
                    // affine fit of the four grid corners, computed once
                    float x00 = grid[0];
                    // The corners used are vertex (gridW,0) at index gridW*2, (0,gridH) at
                    // gridH*rowStride*2 and (gridW,gridH) at the last pair.
                    int rightIdx = gridW * 2;
                    float x10 = grid[rightIdx];
                    int topRow = gridH * rowStride;
                    int topIdx = topRow * 2;
                    float x01 = grid[topIdx];
                    int topRightIdx = (topRow + gridW) * 2;
                    float x11 = grid[topRightIdx];
                    float centerX = (x00 + x10 + x01 + x11) * 0.25F;
                    float y00 = grid[1];
                    float y10 = grid[rightIdx + 1];
                    float y01 = grid[topIdx + 1];
                    float y11 = grid[topRightIdx + 1];
                    float diagX = x11 - x00;
                    float diagY = y11 - y00;
                    float antiX = x10 - x01;
                    float antiY = y10 - y01;
                    // Averaging the diagonal and anti-diagonal gives the mean change per unit u
                    // (m00, m10) and per unit v (m01, m11). Example: corners
                    // (0,0),(1,0),(0,1),(1,1) give m00=m11=1 and m01=m10=0, and both biases 0, so
                    // the fit is the identity.
                    m00 = (diagX + antiX) * 0.5F;
                    m10 = (diagY + antiY) * 0.5F;
                    m01 = (diagX - antiX) * 0.5F;
                    m11 = (diagY - antiY) * 0.5F;
                    // The biases place f(0.5,0.5) at the centroid of the four corners.
                    chordBias1 = centerX - (m00 + m01) * 0.5F;
                    chordBias2 = (y00 + y10 + y01 + y11) * 0.25F - (m10 + m11) * 0.5F;
                    initialized = true;
                }

                // Inside the band (-2,3) on both axes the result blends from the grid border to
                // the affine fit across a margin two units wide, using four corner squares and
                // four edge strips chosen by px and py; outside the band only the affine fit is
                // used.
                if (-2.0F < px && px < 3.0F && -2.0F < py && py < 3.0F) {
                    if (px <= 0.0F) {
                        if (py <= 0.0F) {
                            // Lower-left square (-2..0)x(-2..0): its corners are f(-2,-2),
                            // f(0,-2), f(-2,0) and grid vertex (0,0) at the inner corner.
                            float gx = grid[0];
                            float gy = grid[1];
                            float ux = chordBias1 - m00 * 2.0F;
                            float uy = chordBias2 - m10 * 2.0F;
                            float twoM01 = m01 * 2.0F;
                            float vx = chordBias1 - twoM01;
                            float twoM11 = 2.0F * m11;
                            float vy = chordBias2 - twoM11;
                            float cx = ux - twoM01;
                            float cy = uy - twoM11;
                            // du and dv rescale [-2,0] to [0,1], e.g. px=-1 gives du=0.5.
                            float du = (px - -2.0F) * 0.5F;
                            float dv = (py - -2.0F) * 0.5F;
                            // This triangle is anchored at f(-2,-2); du=1, dv=0 (px=0, py=-2)
                            // gives f(0,-2).
                            if (du + dv <= 1.0F) {
                                output[i] = cx + (vx - cx) * du + (ux - cx) * dv;
                                output[yIdx] = cy + (vy - cy) * du + (uy - cy) * dv;
                            } else {
                                // The other triangle is anchored at the grid vertex, reached at
                                // du=dv=1, i.e. px=py=0.
                                float ru = 1.0F - du;
                                float rv = 1.0F - dv;
                                output[i] = (ux - gx) * ru + gx + (vx - gx) * rv;
                                output[yIdx] = (uy - gy) * ru + gy + (vy - gy) * rv;
                            }
                        } else if (py >= 1.0F) {
                            // Upper-left square (-2..0)x(1..3): corners f(-2,1) as a, grid vertex
                            // (0,gridH) as g, f(-2,3) as c and f(0,3) as v.
                            int baseIdx = gridH * rowStride * 2;
                            float gx = grid[baseIdx];
                            float gy = grid[baseIdx + 1];
                            float ux = chordBias1 - m00 * 2.0F;
                            float ax = m01 * 1.0F + ux;
                            float uy = chordBias2 - 2.0F * m10;
                            float ay = uy + m11 * 1.0F;
                            float threeM01 = m01 * 3.0F;
                            float vx = chordBias1 + threeM01;
                            float threeM11 = 3.0F * m11;
                            float vy = chordBias2 + threeM11;
                            float cx = ux + threeM01;
                            float cy = uy + threeM11;
                            float du = (px - -2.0F) * 0.5F;
                            float dv = (py - 1.0F) * 0.5F;
                            if (du + dv <= 1.0F) {
                                output[i] = (gx - ax) * du + ax + (cx - ax) * dv;
                                output[yIdx] = ay + (gy - ay) * du + (cy - ay) * dv;
                            } else {
                                float ru = 1.0F - du;
                                float rv = 1.0F - dv;
                                output[i] = vx + (cx - vx) * ru + (gx - vx) * rv;
                                output[yIdx] = vy + (cy - vy) * ru + (gy - vy) * rv;
                            }
                        } else {
                            // Left strip, 0<py<1: gridY is clamped to gridH-1 so that row nextY
                            // still exists in the grid.
                            int gridY = (int) sy;
                            if (gridY == gridH) {
                                gridY = gridH - 1;
                            }

                            // ww rescales px from [-2,0] to [0,1]; v1 and v2 are the normalized
                            // heights of rows gridY and nextY, where the fit is evaluated at u=-2.
                            // Example: gridH=4, py=0.6 give sy=2.4, gridY=2, fh=0.4, v1=0.5,
                            // v2=0.75.
                            float ww = (px - -2.0F) * 0.5F;
                            float hh = gridY;
                            float fh = sy - hh;
                            float v1 = hh / gridHf;
                            int nextY = gridY + 1;
                            float v2 = nextY / gridHf;
                            int index1 = gridY * rowStride * 2;
                            float g1x = grid[index1];
                            float g1y = grid[index1 + 1];
                            int index2 = nextY * rowStride * 2;
                            float g2x = grid[index2];
                            float g2y = grid[index2 + 1];
                            float edgeX = chordBias1 - m00 * 2.0F;
                            float basex1 = edgeX + v1 * m01;
                            float edgeY = chordBias2 - 2.0F * m10;
                            float basey1 = edgeY + v1 * m11;
                            float basex2 = edgeX + v2 * m01;
                            float basey2 = edgeY + v2 * m11;
                            // At ww=1 (px=0) both triangles reduce to linear interpolation between
                            // grid vertices (0,gridY) and (0,nextY), the same values the in-grid
                            // mapping gives on the left edge.
                            if (ww + fh <= 1.0F) {
                                output[i] = basex1 + (g1x - basex1) * ww + (basex2 - basex1) * fh;
                                output[yIdx] = (g1y - basey1) * ww + basey1 + (basey2 - basey1) * fh;
                            } else {
                                float rw = 1.0F - ww;
                                float rh = 1.0F - fh;
                                output[i] = g2x + (basex2 - g2x) * rw + (g1x - g2x) * rh;
                                output[yIdx] = g2y + (basey2 - g2y) * rw + (g1y - g2y) * rh;
                            }
                        }
                    } else if (1.0F <= px) {
                        // Lower-right square (1..3)x(-2..0): grid vertex (gridW,0) at (1,0),
                        // a=f(1,-2), c=f(3,-2) and u=f(3,0).
                        if (py <= 0.0F) {
                            int rightTopIdx = gridW * 2;
                            float ghx = grid[rightTopIdx];
                            float ghy = grid[rightTopIdx + 1];
                            float ux = m00 * 3.0F + chordBias1;
                            float uy = chordBias2 + 3.0F * m10;
                            float twoM01 = m01 * 2.0F;
                            float ax = m00 * 1.0F + chordBias1 - twoM01;
                            float twoM11 = 2.0F * m11;
                            float ay = m10 * 1.0F + chordBias2 - twoM11;
                            float cx = ux - twoM01;
                            float cy = uy - twoM11;
                            float ww = (px - 1.0F) * 0.5F;
                            float fh = (py - -2.0F) * 0.5F;
                            if (ww + fh <= 1.0F) {
                                output[i] = (cx - ax) * ww + ax + (ghx - ax) * fh;
                                output[yIdx] = ay + (cy - ay) * ww + (ghy - ay) * fh;
                            } else {
                                float rw = 1.0F - ww;
                                float rh = 1.0F - fh;
                                output[i] = (ghx - ux) * rw + ux + (cx - ux) * rh;
                                output[yIdx] = uy + (ghy - uy) * rw + (cy - uy) * rh;
                            }
                        } else if (py >= 1.0F) {
                            // Upper-right square (1..3)x(1..3): grid vertex (gridW,gridH) at
                            // (1,1), a=f(3,1), v=f(1,3) and c=f(3,3).
                            int topRightIdx = (gridH * rowStride + gridW) * 2;
                            float xx1 = grid[topRightIdx];
                            float yy1 = grid[topRightIdx + 1];
                            float ux = m00 * 3.0F + chordBias1;
                            float ax = m01 * 1.0F + ux;
                            float uy = m10 * 3.0F + chordBias2;
                            float ay = m11 * 1.0F + uy;
                            float threeM01 = m01 * 3.0F;
                            float vx = chordBias1 + m00 * 1.0F + threeM01;
                            float threeM11 = 3.0F * m11;
                            float vy = chordBias2 + m10 * 1.0F + threeM11;
                            float cx = ux + threeM01;
                            float cy = uy + threeM11;
                            float ww = (px - 1.0F) * 0.5F;
                            float fh = (py - 1.0F) * 0.5F;
                            if (ww + fh <= 1.0F) {
                                output[i] = (ax - xx1) * ww + xx1 + (vx - xx1) * fh;
                                output[yIdx] = (ay - yy1) * ww + yy1 + (vy - yy1) * fh;
                            } else {
                                float rw = 1.0F - ww;
                                float rh = 1.0F - fh;
                                output[i] = cx + (vx - cx) * rw + (ax - cx) * rh;
                                output[yIdx] = cy + (vy - cy) * rw + (ay - cy) * rh;
                            }
                        } else {
                            // Right strip, mirroring the left one with the fit evaluated at u=3;
                            // ww is 0 at px=1, where the result lies on the grid's right edge.
                            int gridY = (int) sy;
                            if (gridY == gridH) {
                                gridY = gridH - 1;
                            }

                            float ww = (px - 1.0F) * 0.5F;
                            float hh = gridY;
                            float fh = sy - hh;
                            float v1 = hh / gridHf;
                            int nextY = gridY + 1;
                            float v2 = nextY / gridHf;
                            int index = (gridY * rowStride + gridW) * 2;
                            float g1x = grid[index];
                            float g1y = grid[index + 1];
                            int index2 = (nextY * rowStride + gridW) * 2;
                            float g2x = grid[index2];
                            float g2y = grid[index2 + 1];
                            float edgeX = chordBias1 + m00 * 3.0F;
                            float gox = edgeX + v1 * m01;
                            float edgeY = chordBias2 + 3.0F * m10;
                            float goy = edgeY + v1 * m11;
                            float g2ox = edgeX + v2 * m01;
                            float g2oy = edgeY + v2 * m11;
                            if (ww + fh <= 1.0F) {
                                output[i] = g1x + (gox - g1x) * ww + (g2x - g1x) * fh;
                                output[yIdx] = (goy - g1y) * ww + g1y + (g2y - g1y) * fh;
                            } else {
                                float rw = 1.0F - ww;
                                float rh = 1.0F - fh;
                                output[i] = g2ox + (g2x - g2ox) * rw + (gox - g2ox) * rh;
                                output[yIdx] = g2oy + (g2y - g2oy) * rw + (goy - g2oy) * rh;
                            }
                        }
                    } else if (py <= 0.0F) {
                        // Bottom strip, 0<px<1: gridX is clamped to gridW-1, hh rescales py from
                        // [-2,0] to [0,1], and the fit is evaluated at v=-2 at the column
                        // positions w1 and w2; hh=1 meets the grid's first row.
                        int gridX = (int) sx;
                        if (gridX == gridW) {
                            gridX = gridW - 1;
                        }

                        float ww = gridX;
                        float wf = sx - ww;
                        float hh = (py - -2.0F) * 0.5F;
                        float w1 = ww / gridWf;
                        int nextX = gridX + 1;
                        float w2 = nextX / gridWf;
                        int index1 = gridX * 2;
                        float g1x = grid[index1];
                        float g1y = grid[index1 + 1];
                        int index2 = nextX * 2;
                        float g2x = grid[index2];
                        float g2y = grid[index2 + 1];
                        float twoM01 = m01 * 2.0F;
                        float basex1 = w1 * m00 + chordBias1 - twoM01;
                        float twoM11 = 2.0F * m11;
                        float basey1 = w1 * m10 + chordBias2 - twoM11;
                        float basex2 = chordBias1 + w2 * m00 - twoM01;
                        float basey2 = w2 * m10 + chordBias2 - twoM11;
                        if (wf + hh <= 1.0F) {
                            output[i] = basex1 + (basex2 - basex1) * wf + (g1x - basex1) * hh;
                            output[yIdx] = (basey2 - basey1) * wf + basey1 + (g1y - basey1) * hh;
                        } else {
                            float rw = 1.0F - wf;
                            float rh = 1.0F - hh;
                            output[i] = g2x + (g1x - g2x) * rw + (basex2 - g2x) * rh;
                            output[yIdx] = (g1y - g2y) * rw + g2y + (basey2 - g2y) * rh;
                        }
                    } else if (py >= 1.0F) {
                        // Top strip with the fit evaluated at v=3; hh is 0 at py=1, where the
                        // result lies on the grid's last row.
                        int gridX = (int) sx;
                        if (gridX == gridW) {
                            gridX = gridW - 1;
                        }

                        float ww = gridX;
                        float wf = sx - ww;
                        float hh = (py - 1.0F) * 0.5F;
                        float w1 = ww / gridWf;
                        int nextX = gridX + 1;
                        float w2 = nextX / gridWf;
                        int topRow = gridH * rowStride;
                        int index1 = (gridX + topRow) * 2;
                        float g1x = grid[index1];
                        float g1y = grid[index1 + 1];
                        int index2 = (nextX + topRow) * 2;
                        float g2x = grid[index2];
                        float g2y = grid[index2 + 1];
                        float threeM01 = m01 * 3.0F;
                        float basex1 = w1 * m00 + chordBias1 + threeM01;
                        float threeM11 = 3.0F * m11;
                        float basey1 = w1 * m10 + chordBias2 + threeM11;
                        float basex2 = chordBias1 + w2 * m00 + threeM01;
                        float basey2 = w2 * m10 + chordBias2 + threeM11;
                        if (wf + hh <= 1.0F) {
                            output[i] = g1x + (g2x - g1x) * wf + (basex1 - g1x) * hh;
                            output[yIdx] = (g2y - g1y) * wf + g1y + (basey1 - g1y) * hh;
                        } else {
                            float rw = 1.0F - wf;
                            float rh = 1.0F - hh;
                            output[i] = basex2 + (basex1 - basex2) * rw + (g2x - basex2) * rh;
                            output[yIdx] = (basey1 - basey2) * rw + basey2 + (g2y - basey2) * rh;
                        }
                    } else {
                        // Reached only when px and py both lie strictly between 0 and 1 yet the
                        // in-grid test failed; a message is printed and output for this point is
                        // not written.
                        System.err.printf("error calc : %.4f , %.4f\t\t\t\t\t@@BDBoxGrid\n", px, py);
                    }
                } else {
                    // Pure affine fit, e.g. with the identity fit above px=5 maps to 5.
                    output[i] = px * m00 + chordBias1 + py * m01;
                    output[yIdx] = px * m10 + chordBias2 + py * m11;
                }
            }
        }
    }

    @Override
    public DataState createState(ModelContext context) {
        BDBoxGridState state = new BDBoxGridState(this);
        // A grid of columns by rows cells has (columns+1)*(rows+1) vertices, e.g. 2x3 cells give
        // 12 points and 24 floats.
        int pointCount = (columns + 1) * (rows + 1);
        if (state.basePoints != null) {
            state.basePoints = null;
        }

        // basePoints is always allocated, two floats per vertex; prepare() blends into it.
        state.basePoints = new float[pointCount * 2];
        if (state.transformedPoints != null) {
            state.transformedPoints = null;
        }

        // The second buffer is only needed when hasParent() reports a parent to transform through;
        // update() writes into it.
        if (hasParent()) {
            state.transformedPoints = new float[pointCount * 2];
        } else {
            state.transformedPoints = null;
        }

        return state;
    }

    @Override
    public void prepare(ModelContext context, DataState dataState) {
        BDBoxGridState state = (BDBoxGridState) dataState;
        // When the binding is not valid for this context nothing is blended, so basePoints and the
        // state's flag keep their previous values.
        if (!paramBinding.isValid(context)) return;

        int count = getPointCount();
        // The shared flag is cleared before each blend so a result left over from an earlier call
        // is not reused.
        boolean[] flags = tmpFlag;
        flags[0] = false;
        // Writes count x,y pairs into basePoints starting at index 0 with stride 2.
        Interpolator.blendPoints(context, paramBinding, flags, count, points, state.basePoints, 0, 2);
        dataState.setFlagged(flags[0]);
        // Uses the same binding and flag array as the blend above.
        applyOpacity(context, paramBinding, dataState, flags);
    }

    @Override
    public void transform(ModelContext context, DataState dataState, float[] in, float[] out, int count, int offset, int stride) {
        // Live2D.extrapolateGridPoints selects the mapping that extrapolates outside the unit square;
        // otherwise mapPointsInGrid() is used, which either clamps or reads past the border depending
        // on Live2D.clampGridPoints.
        if (Live2D.extrapolateGridPoints) {
            BDBoxGridState state = (BDBoxGridState) dataState;
            // state.transformedPoints holds the grid after the parent's transform and is preferred;
            // state.basePoints, the locally blended grid, is used when there is no parent.
            float[] grid = (state.transformedPoints != null) ? state.transformedPoints : state.basePoints;
            // columns and rows are the cell counts the mapping scales the normalized input by.
            mapPointsExtrapolated(in, out, count, offset, stride, grid, columns, rows);
        } else {
            mapPointsInGrid(context, dataState, in, out, count, offset, stride);
        }
    }

    @Override
    public int getTypeId() {
        return 2;
    }

    @Override
    public void update(ModelContext context, DataState dataState) {
        BDBoxGridState state = (BDBoxGridState) dataState;
        // Availability starts true and is cleared on each failure path below.
        state.setAvailable(true);

        if (!hasParent()) {
            // Without a parent only the Y ratio is set, from the local ratio; the X ratio is not
            // touched here.
            state.setRatioY(state.getLocalRatioY());
            return;
        }

        ParamId parentId = getParentId();
        // -2 means the lookup has not been tried; the result is cached in the state, and a
        // negative result is kept, so a missing parent is not searched for again.
        if (state.targetIndex == -2) {
            state.targetIndex = context.findDataIndex(parentId);
        }

        if (state.targetIndex < 0) {
            if (Live2D.DEBUG) DebugLog.log("Not supported base :: %s", parentId);
            state.setAvailable(false);
            return;
        }

        IBaseData parent = context.getData(state.targetIndex);
        DataState parentState = context.getDataState(state.targetIndex);

        if (parent == null || !parentState.isAvailable()) {
            state.setAvailable(false);
            return;
        }

        state.setRatioX(parentState.getRatioX());
        // Ratios accumulate down the chain, e.g. parent Y ratio 0.5 and local 2.0 give 1.0.
        state.setRatioY(parentState.getRatioY() * state.getLocalRatioY());
        // The local grid vertices are mapped through the parent into state.transformedPoints; the
        // parent must have been updated earlier in the same frame.
        parent.transform(context, parentState, state.basePoints, state.transformedPoints, getPointCount(), 0, 2);
        state.setAvailable(true);
    }

    /**
     * Maps points through the grid by triangle interpolation inside each cell.
     * When Live2D.clampGridPoints is set, input coordinates are clamped to [0,1] first.
     */
    public void mapPointsInGrid(ModelContext context, DataState dataState, float[] src, float[] dst, int count, int offset, int stride) {
        BDBoxGridState state = (BDBoxGridState) dataState;
        int gridW = columns;
        int gridH = rows;
        // Same loop bound as mapPointsExtrapolated: count*stride from index zero.
        int end = count * stride;

        // Chosen the same way as in transform().
        float[] grid = (state.transformedPoints != null) ? state.transformedPoints : state.basePoints;

        for (int i = offset; i < end; i += stride) {
            float u, v;
            int intU, intV;
            float fracU, fracV;

            if (!Live2D.clampGridPoints) {
                // no clamping
                u = src[i] * gridW;
                v = src[i + 1] * gridH;
                // The (int) cast truncates toward zero.
                intU = (int) u;
                fracU = u - (float) intU;
                intV = (int) v;
                fracV = v - (float) intV;
            } else {
                // clamp to [0,1]
                float cu = src[i], cv = src[i + 1];
                if (cu < 0.0f) cu = 0.0f;
                else if (cu > 1.0f) cu = 1.0f;
                if (cv < 0.0f) cv = 0.0f;
                else if (cv > 1.0f) cv = 1.0f;

                u = cu * gridW;
                v = cv * gridH;

                intU = (int) u;
                intV = (int) v;
                // Clamping the cell index lets a point on the far edge use the last cell with a
                // fraction of 1; e.g. gridW=4 and cu=1 give u=4, intU=3, fracU=1, and with fracV=0
                // the weights select vertex (4,intV) exactly.
                if (intU > gridW - 1) intU = gridW - 1;
                if (intV > gridH - 1) intV = gridH - 1;

                fracU = u - intU;
                fracV = v - intV;
            }

            // neighbor indices
            int row0Idx = 2 * (intU + intV * (gridW + 1));
            int row1Idx = row0Idx + 2 * (gridW + 1);

            // Same triangle split as mapPointsExtrapolated(): weights always sum to 1, so a point on a
            // shared edge gets the same result from either triangle.
            if (fracU + fracV < 1.0f) {
                // lower-left triangle: (i0,j0), (i1,j0), (i0,j1)
                float w00 = 1.0f - fracU - fracV;
                dst[i] = grid[row0Idx] * w00 + grid[row0Idx + 2] * fracU + grid[row1Idx] * fracV;
                dst[i + 1] = grid[row0Idx + 1] * w00 + grid[row0Idx + 3] * fracU + grid[row1Idx + 1] * fracV;
            } else {
                // upper-right triangle: (i1,j1), (i0,j1), (i1,j0)
                int idx11 = row1Idx + 2; // (i1,j1)
                int idx01 = row1Idx;     // (i0,j1)
                int idx10 = row0Idx + 2; // (i1,j0)

                // e.g. fracU=0.8, fracV=0.5 give w11=0.3, w01=0.2, w10=0.5.
                float w11 = fracU - 1.0f + fracV;
                float w01 = 1.0f - fracU;
                float w10 = 1.0f - fracV;

                dst[i] = grid[idx11] * w11 + grid[idx01] * w01 + grid[idx10] * w10;
                dst[i + 1] = grid[idx11 + 1] * w11 + grid[idx01 + 1] * w01 + grid[idx10 + 1] * w10;
            }
        }
    }

    public int getPointCount() {
        // Vertices, not cells: 2 columns by 3 rows give 3*4 = 12.
        return (columns + 1) * (rows + 1);
    }

    @Override
    public void read(DataReader reader) throws IOException {
        // The base fields are read first, ahead of this class's own fields.
        super.read(reader);
        // Rows are read before columns; that order must match the stored data.
        rows = reader.readInt();
        columns = reader.readInt();
        // The next two objects must be a ParamBinding and an ArrayList, or the casts throw
        // ClassCastException.
        paramBinding = (ParamBinding) reader.readObject();
        points = (ArrayList) reader.readObject();
        // super.readOptionalFloats reads the trailing base fields after this class's own fields, so
        // the call order matters.
        super.readOptionalFloats(reader);
    }

    class BDBoxGridState extends DataState {
        /**
         * -2 marks a parent index not yet looked up by update(); other negative values mean the
         * lookup failed.
         */
        int targetIndex = -2;
        /**
         * Locally blended grid vertices, written by prepare().
         */
        float[] basePoints = null;
        /**
         * Grid vertices after the parent's transform; stays null when there is no parent, so the
         * mappings fall back to basePoints.
         */
        float[] transformedPoints = null;

        public BDBoxGridState(BDBoxGridData owner) {
            super(owner);
        }
    }
}
