/*
 * Concrete AnimatedCharacter that adds no behavior and only forwards its item.
 */
package app.characters;

import app.wallpaper.core.ModelItem;

public class NpcCharacter extends AnimatedCharacter {
	public NpcCharacter(ModelItem item) {
		super(item);
	}
}
