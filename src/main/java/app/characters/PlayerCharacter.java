/*
 * Concrete AnimatedCharacter that adds no behavior and only forwards its item.
 */
package app.characters;

import app.wallpaper.core.ModelItem;

public class PlayerCharacter extends AnimatedCharacter {
	public PlayerCharacter(ModelItem item) {
		super(item);
	}
}
