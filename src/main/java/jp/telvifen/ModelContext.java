/*
 * Holds the live state of one model: the parameter table, the base data, draw data and parts
 * lists, and one state object per entry. The usual sequence is update() to rebuild the lists from
 * the model, then setValue() calls, then updateContexts() to run every data object and bucket draw
 * data by draw order, then draw(). Lists and their state lists are parallel, so entry i of
 * dataList belongs with entry i of dataStates, and the same holds for the draw and parts lists.
 * The changed flags exist only for the length of one updateContexts() pass.
 */
package jp.telvifen;

import render.Renderer;
import ids.DrawId;
import ids.ParamId;
import ids.ParamRef;
import ids.PartsId;
import app.deform.DebugLog;
import datastate.DataState;
import drawstate.DrawState;

import java.util.ArrayList;
import java.util.HashMap;

import jp.telvifen.base.IBaseData;
import jp.telvifen.draw.IDrawData;
import jp.telvifen.model.ModelImpl;
import jp.telvifen.model.PartsData;
import jp.telvifen.param.ParamDefFloat;
import jp.telvifen.param.ParamDefSet;

public class ModelContext {

    ALive2DModel model;
    /**
     * Set to true by update() after rebuilding the lists, and set to false by updateContexts().
     */
    boolean dirty = true;

    /**
     * Starts at -1 and is increased by each update(), so the first rebuild gives frame 0.
     */
    int frame = -1;
    /**
     * Number of slots in use in the parallel parameter arrays below; capacity is their length,
     * which is 32 at first and doubles as needed.
     */
    int paramCount = 0;

    ParamRef[] params;
    float[] values;
    float[] prevValues;
    float[] minValues;
    float[] maxValues;

    float[] savedValues;
    /**
     * Per parameter: true when the value moved since the last updateContexts() or the parameter
     * was just added; every flag is cleared at the end of updateContexts().
     */
    boolean[] changed;

    /**
     * Base data in parent-before-child order, built by update(); dataStates holds the matching
     * state at the same index.
     */
    ArrayList dataList = new ArrayList();
    ArrayList drawList = new ArrayList();
    ArrayList partsList = new ArrayList();

    ArrayList dataStates = new ArrayList();
    ArrayList drawStates = new ArrayList();
    ArrayList partsStates = new ArrayList();

    // Per draw order: first and last draw index; drawNext links draw indices within the same order
    short[] drawHeads;
    short[] drawTails;
    short[] drawNext;
    short[] flags = new short[65];

    float[] buffer = new float[10];

    static boolean debug = true;

    public ModelContext(ALive2DModel model) {
        this.model = model;

        int initialSize = 32;
        params = new ParamRef[initialSize];
        values = new float[initialSize];
        prevValues = new float[initialSize];
        minValues = new float[initialSize];
        maxValues = new float[initialSize];
        savedValues = new float[initialSize];

        changed = new boolean[initialSize];
    }


    /**
     * Copies the whole old array, so newSize must be at least source.length or arraycopy throws.
     */
    float[] resizeFloats(final float[] source, int newSize) {
        final float[] resized = new float[newSize];
        System.arraycopy(source, 0, resized, 0, source.length);
        return resized;
    }

    /**
     * Appends a parameter and returns its index; when full, every parallel array is doubled, e.g.
     * adding the 33rd parameter grows capacity from 32 to 64. savedValues is not grown here;
     * saveValues() grows it instead.
     */
    public int addParam(ParamRef target, float defaultValue, float min, float max) {
        if (this.paramCount >= this.params.length) {
            final int newSize = this.params.length * 2;

            {
                final ParamRef[] resized = new ParamRef[newSize];
                System.arraycopy(this.params, 0, resized, 0, this.params.length);
                this.params = resized;
            }

            this.values = this.resizeFloats(this.values, newSize);
            this.prevValues = this.resizeFloats(this.prevValues, newSize);
            this.minValues = this.resizeFloats(this.minValues, newSize);
            this.maxValues = this.resizeFloats(this.maxValues, newSize);

            {
                final boolean[] resized = new boolean[newSize];
                System.arraycopy(this.changed, 0, resized, 0, this.changed.length);
                this.changed = resized;
            }
        }
        final int insertTarget = this.paramCount;
        this.params[insertTarget] = target;
        this.values[insertTarget] = defaultValue;
        this.prevValues[insertTarget] = defaultValue;
        this.minValues[insertTarget] = min;
        this.maxValues[insertTarget] = max;
        // A new parameter counts as changed, so data bound to it is evaluated on the next
        // updateContexts().
        this.changed[insertTarget] = true;
        this.paramCount++;
        return insertTarget;
    }


    /**
     * Runs one evaluation pass: it marks changed parameters, updates all base data in dependency
     * order, then updates the visible draw data and links each one into its draw-order bucket for
     * draw(). It always returns false.
     */
    public boolean updateContexts() {
        final int paramLength = this.values.length;
        // Scans the full capacity, not just paramCount; unused slots stay at 0 in both arrays, so
        // they never compare unequal.
        for (int i = 0; i < paramLength; i++) {
            if (this.values[i] != this.prevValues[i]) {
                this.changed[i] = true;
                this.prevValues[i] = this.values[i];
            }
        }

        int n = this.dataList.size();
        int dcount = this.drawList.size();
        int min = 0, max = 0;

        min = IDrawData.getMinDrawOrder();
        max = IDrawData.getMaxDrawOrder();
        int size = max - min + 1;
        // The bucket arrays cover the global draw-order range and are reused when already large
        // enough, so they must be reset to -1 (empty) on every pass.
        if (this.drawHeads == null || this.drawHeads.length < size) {
            this.drawHeads = new short[size];
            this.drawTails = new short[size];
        }
        for (int i = 0; i < size; i++) {
            this.drawHeads[i] = -1;
            this.drawTails[i] = -1;
        }

        if (this.drawNext == null || this.drawNext.length < dcount) {
            this.drawNext = new short[dcount];
        }
        for (int i = 0; i < dcount; i++) {
            this.drawNext[i] = -1;
        }
        Exception firstDrawError = null, firstDataError = null;
        // dataList is in parent-before-child order, so a parent is prepared and updated before any
        // of its children. A failing entry does not stop the loop; only the first exception is
        // kept for printing.
        for (int i = 0; i < n; i++) {
            final IBaseData data = (IBaseData) this.dataList.get(i);
            final DataState state = (DataState) this.dataStates.get(i);
            try {
                data.prepare(this, state);
                data.update(this, state);
            } catch (final Exception ex) {
                if (firstDataError == null)
                    firstDataError = ex;
            }
        }
        if (firstDataError != null) {
            if (ModelContext.debug) {
                firstDataError.printStackTrace();
            }
        }
        for (int i = 0; i < dcount; i++) {
            final IDrawData data;
            final DrawState state;

            data = (IDrawData) this.drawList.get(i);

            state = (DrawState) this.drawStates.get(i);

            try {

                data.prepare(this, state);
                // Hidden draw data are prepared but never updated or linked, so draw() never
                // reaches them.
                if (state.isHidden())
                    continue;
                data.update(this, state);
                // Bucket index is the draw order minus the global minimum. For example, if draw
                // data 0 and 3 both have order 500 and min is 0, the heads entry at 500 becomes 0,
                // drawNext[0] becomes 3, and the tails entry becomes 3.
                max = data.getDrawOrder(this, state) - min;
                try {
                    final short last = this.drawTails[max];
                    if (last == -1) {
                        this.drawHeads[max] = (short) i;
                    } else {
                        this.drawNext[last] = (short) i;
                    }
                    this.drawTails[max] = (short) i;
                } catch (final Exception ex) {
                    System.out.printf("error :: %s / %s \t\t\t\t@@ModelContext\n", ex.toString(), data.getId()
                            .toString());
                    data.getDrawOrder(this, state);
                }
            } catch (final Exception ex) {
                if (firstDrawError == null) {
                    Live2D.setError(Live2D.ERROR_DRAW_UPDATE);
                    firstDrawError = ex;
                }
            }
        }
        if (firstDrawError != null) {
            if (ModelContext.debug) {
                firstDrawError.printStackTrace();
            }
        }

        // Clearing happens after all data have read the flags, so isChanged() reports changes only
        // while this pass is running.
        for (int i = this.changed.length - 1; i >= 0; i--) {
            this.changed[i] = false;
        }

        this.dirty = false;
        return false;
    }

    /**
     * Draws bucket by bucket, from lowest to highest draw order, and within a bucket in ascending
     * draw-list index. If updateContexts() has never built the buckets, it logs a message and
     * draws nothing.
     */
    public void draw(Renderer renderer) {
        if (this.drawHeads == null) {
            DebugLog.log(
                    "model.draw() 前に model.update() が呼ばれていない可能性があります");
            return;
        }
        final int count = this.drawHeads.length;
        int drawPointer;

        renderer.begin();

        for (int i = 0; i < count; i++) {
            drawPointer = this.drawHeads[i];
            if (drawPointer == -1)
                continue;
            // Follow the chain of draw data sharing this draw order
            for (;;) {
                final IDrawData data = (IDrawData) this.drawList.get(drawPointer);
                final DrawState state = (DrawState) this.drawStates.get(drawPointer);
                if (state.isVisible()) {
                    final int partsIndex = state.partsIndex;
                    final PartsData.PartsState parts = (PartsData.PartsState) this.partsStates
                            .get(partsIndex);
                    // Before drawing, the parts opacity is copied into the draw state, so
                    // setPartsOpacity() takes effect on the next draw.
                    state.opacity = parts.getOpacity();
                    data.draw(renderer, this, state);
                }
                final int next = this.drawNext[drawPointer];
                // Indices are linked in ascending order, so a next value that is not greater than
                // the current one, or -1, ends the chain.
                if (next <= drawPointer || next == -1) {
                    break;
                }
                drawPointer = next;
            }
        }
    }

    public DataState getDataState(int index) {
        return (DataState) this.dataStates.get(index);
    }

    public IBaseData getData(int index) {
        return (IBaseData) this.dataList.get(index);
    }

    /**
     * Matches by reference, not equals(), and scans from the end, so the last matching entry wins;
     * it returns -1 when nothing matches.
     */
    public int findDataIndex(ParamId id) {
        for (int i = this.dataList.size() - 1; i >= 0; i--) {
            if (this.dataList.get(i) == null)
                continue;
            if (((IBaseData) this.dataList.get(i)).getId() == id)
                return i;
        }
        return -1;
    }

    public DrawState getDrawState(int index) {
        return (DrawState) this.drawStates.get(index);
    }

    public int findDrawIndex(DrawId id) {
        for (int i = this.drawList.size() - 1; i >= 0; i--) {
            if (this.drawList.get(i) == null)
                continue;
            if (((IDrawData) this.drawList.get(i)).getId() == id)
                return i;
        }
        return -1;
    }

    public int getFrame() {
        return this.frame;
    }

    public float getValue(int index) {
        return this.values[index];
    }

    /**
     * Looks for the parameter by reference across the whole capacity. If it is not found, it is
     * added with default 0 and range ±1,000,000, so setValue() will clamp it only at those bounds.
     */
    public int getOrAddParam(ParamRef param) {
        for (int i = this.params.length - 1; i >= 0; i--) {
            if (this.params[i] == param)
                return i;
        }
        return this.addParam(param, 0, -1000000, 1000000);
    }

    public float getMax(int index) {
        return this.maxValues[index];
    }

    public float getMin(int index) {
        return this.minValues[index];
    }

    public int findPartsIndex(PartsId id) {
        for (int i = this.partsList.size() - 1; i >= 0; i--) {
            if (this.partsList.get(i) == null)
                continue;
            if (((PartsData) this.partsList.get(i)).getId() == id)
                return i;
        }
        return -1;
    }

    public float getPartsOpacity(int index) {
        return ((PartsData.PartsState) this.partsStates.get(index)).getOpacity();
    }

    public short[] getFlags() {
        return this.flags;
    }

    public float[] getBuffer() {
        return this.buffer;
    }




    /**
     * Rebuilds every list from the model's parts and then registers the parameter definitions.
     * Parameters from earlier calls stay, because paramCount is not reset. It sets dirty so that
     * updateContexts() runs next.
     */
    public void update() {
        this.frame++;

        if (this.partsList.size() > 0) {
            this.clearLists();
        }

        final ModelImpl mi = this.model.getModelImpl();
        final ArrayList pl = mi.getPartsList();

        final int partsCount = pl.size();
        PartsData parts;
        ArrayList sl;
        ArrayList targetList;
        ArrayList targetStateList;
        final ArrayList dependencyList = new ArrayList();
        final ArrayList dependencyStateList = new ArrayList();

        // Each part adds its own state, collects its base data with states tagged by part index,
        // and appends its draw data with partsIndex set, which draw() uses to find the opacity.
        for (int part = 0; part < partsCount; part++) {
            parts = (PartsData) pl.get(part);
            this.partsList.add(parts);
            this.partsStates.add(parts.createState(this));
            sl = parts.getBaseDataList();
            final int baseCount = sl.size();
            for (int i = 0; i < baseCount; i++) {
                dependencyList.add(sl.get(i));
            }
            for (int i = 0; i < baseCount; i++) {
                final DataState state = ((IBaseData) sl.get(i)).createState(this);
                state.setPartsIndex(part);
                dependencyStateList.add(state);
            }
            sl = parts.getDrawDataList();
            final int drawCount = sl.size();
            for (int i = 0; i < drawCount; i++) {
                final IDrawData data = (IDrawData) sl.get(i);
                final DrawState state = data.createState(this);
                state.partsIndex = part;

                this.drawList.add(data);
                this.drawStates.add(state);
            }
        }

        targetList = dependencyList;
        targetStateList = dependencyStateList;

        boolean changed = false;
        final int targetListCount = targetList.size();
        final ParamId rootId = ParamId.root();

        // Add base data once its parent is already present, repeating until nothing more can be added
        do {
            changed = false;
            for (int i = 0; i < targetListCount; i++) {
                final IBaseData data = (IBaseData) targetList.get(i);
                if (data == null)
                    continue;

                final ParamId id = data.getParentId();

                // For example, with targets [B, A], where B's parent is A and A's parent is root,
                // the first pass adds A, the second adds B, and the third adds nothing and stops.
                // Data whose parent never appears are never added.
                if (id == null || id == rootId || this.findDataIndex(id) >= 0) {
                    this.dataList.add(data);
                    this.dataStates.add(targetStateList.get(i));
                    // Nulling the slot keeps an entry from being added twice while the indices
                    // stay aligned with targetStateList.
                    targetList.set(i, null);
                    changed = true;
                }
            }
        } while (changed);

        final ParamDefSet pds = mi.getParamDefSet();
        if (pds != null) {
            final ArrayList params = pds.getParamDefList();
            if (params != null) {
                final int size = params.size();

                for (int i = 0; i < size; i++) {
                    final ParamDefFloat def = (ParamDefFloat) params.get(i);

                    if (def == null)
                        continue;
                    this.addParam(def.getParamId(), def.getDefaultValue(), def.getMinValue(), def.getMaxValue());
                }
            }
        }

        this.dirty = true;
    }

    /**
     * Under DEFAULT_2_1, only a model marked DRAW_2_0 uses the legacy method. Under DEFAULT_2_0,
     * every model except DRAW_2_1 uses it. FORCE_2_0 always returns true, and FORCE_2_1 or any
     * other setting returns false.
     */
    public Boolean isLegacyDrawMethod() {
        final Live2D.DrawMethodVersion currentVersion = Live2D.getDrawMethodVersion();
        if (currentVersion == Live2D.DrawMethodVersion.DEFAULT_2_1) {
            if (this.model.getModelDrawMethodVersion() == ALive2DModel.ModelDrawMethodVersion.DRAW_2_0) {
                return true;
            } else {
                return false;
            }
        } else if (currentVersion == Live2D.DrawMethodVersion.DEFAULT_2_0) {
            if (this.model.getModelDrawMethodVersion() != ALive2DModel.ModelDrawMethodVersion.DRAW_2_1) {
                return true;
            } else {
                return false;
            }
        }
        if (currentVersion == Live2D.DrawMethodVersion.FORCE_2_0) {
            return true;
        } else if (currentVersion == Live2D.DrawMethodVersion.FORCE_2_1) {
            return false;
        }

        return false;
    }

    public boolean isChanged(int paramIndex) {
        return this.changed[paramIndex];
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Copies the shorter of the two lengths, so it works after addParam() has grown values past
     * the saved snapshot.
     */
    public void restoreValues() {
        System.arraycopy(this.savedValues, 0, this.values, 0,
                this.values.length > this.savedValues.length ? this.savedValues.length : this.values.length);
    }

    /**
     * Snapshots the full value capacity, enlarging savedValues first when values has grown.
     */
    public void saveValues() {
        {
            final int size = this.values.length;
            if (size > this.savedValues.length) {
                this.savedValues = new float[size];
            }
            System.arraycopy(this.values, 0, this.savedValues, 0, size);
        }
    }

    /**
     * NaN becomes 0, then the value is clamped to the parameter range; with min -30 and max 30,
     * setValue(i, 45) stores 30.
     */
    public void setValue(int pIdx, float v) {
        v = (Float.isNaN(v)) ? 0 : v;
        v = (v < this.minValues[pIdx]) ? this.minValues[pIdx] : v;
        v = (v > this.maxValues[pIdx]) ? this.maxValues[pIdx] : v;

        this.values[pIdx] = v;
    }

    public void setPartsOpacity(int partsIndex, float opacity) {
        ((PartsData.PartsState) this.partsStates.get(partsIndex)).setOpacity(opacity);
    }

    private void clearLists() {
        this.dataList.clear();
        this.drawList.clear();
        this.partsList.clear();
        if (this.cache != null) {
            this.cache.clear();
        }

        this.dataStates.clear();
        this.drawStates.clear();
        this.partsStates.clear();
    }

    HashMap cache;
}
