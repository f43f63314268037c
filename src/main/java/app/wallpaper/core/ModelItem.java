/*
 * Holds one model's name, id and premium flag, plus a state that starts at -1, so isReady becomes
 * true only after the state is set to 1.
 */
package app.wallpaper.core;

public class ModelItem {
    private String name;
    private int id;
    private int state = -1;
    /**
     * Nothing in the class assigns slot, so getSlot returns -1.
     */
    private int slot = -1;
    private boolean premium = false;
    public ModelItem(String modelName, int modelId, boolean isPremium) {
        premium = isPremium;
        name = modelName;
        id = modelId;
    }

    public boolean isReady() {
        return state == 1;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getSlot() {
        return slot;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * isUnlocked and setUnlocked read and write the same flag that isPremium returns.
     */
    public boolean isUnlocked() {
        return premium;
    }

    public void setUnlocked(boolean unlocked) {
        premium = unlocked;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setName(String newName) {
        name = newName;
    }
}
