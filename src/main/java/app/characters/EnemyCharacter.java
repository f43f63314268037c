/*
 * Concrete AnimatedCharacter that adds no behavior and only forwards its item.
 */
package app.characters;

import app.wallpaper.core.ModelItem;

public class EnemyCharacter extends AnimatedCharacter {
	public EnemyCharacter(ModelItem item) {
		super(item);
	}
}
