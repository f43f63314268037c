// Stands in for the Live2D runtime: per-frame state of one base data (deformer). ratioX is the
// scale and ratioY the opacity accumulated down the parent chain; the local opacity is the one
// interpolated for this data alone.
package datastate;

import jp.telvifen.base.IBaseData;

public class DataState {
    private final IBaseData baseData;
    private int partsIndex;
    private boolean flagged;
    private boolean available = true;
    private float localOpacity = 1;
    private float ratioX = 1;
    private float ratioY = 1;

    public DataState(IBaseData baseData) {
        this.baseData = baseData;
    }

    public IBaseData getBaseData() {
        return baseData;
    }

    public void setPartsIndex(int partsIndex) {
        this.partsIndex = partsIndex;
    }

    /** Set when a bound parameter lay outside its keyed range. */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setOpacity(float opacity) {
        this.localOpacity = opacity;
    }

    public float getLocalRatioY() {
        return localOpacity;
    }

    public float getRatioX() {
        return ratioX;
    }

    public void setRatioX(float ratioX) {
        this.ratioX = ratioX;
    }

    public float getRatioY() {
        return ratioY;
    }

    public void setRatioY(float ratioY) {
        this.ratioY = ratioY;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
