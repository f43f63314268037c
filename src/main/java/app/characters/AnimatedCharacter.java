/*
 * Moves a character each update and steps it through an idle, rotate, walk and rotate-back cycle,
 * with a fall that ends when the character is held. update advances the base class, applies one
 * walk step and one fall step, and only when the current animation has finished picks the next
 * state. From idle it may start a rotation, which leads to walking; walking leads to a
 * rotate-to-center animation and back to idle. The rotate and walk animations are static and
 * shared by every instance, so loadAnimations must run before any of the get*Anim methods.
 * canMove, copied from the item's isPremium flag, gates vertical walking and falling.
 */
package app.characters;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

import animation.Animation;
import util.AssetLoader;
import app.wallpaper.core.ModelItem;
import app.wallpaper.core.UiTints;
import wallpaper.settings.WallpaperSettings;

/**
 * Adds rotation/walking/falling animation support to BaseCharacter.
 *
 * States: 0 idle, 205 falling, 301 after tap on head,
 * 261/263 rotating left/right, 262/264 walking left/right.
 */
public abstract class AnimatedCharacter extends BaseCharacter {

	/**
	 * Indexed by WallpaperSettings.getFpsSetting(), so that value must lie in 0 to 6; the factor falls
	 * from 2.33 at 0 to 1.0 at 6.
	 */
	private static final float[] SCALE_TABLE =
		{ 2.33f, 2.16f, 2.0f, 1.8f, 1.66f, 1.4f, 1.0f };

	/**
	 * Index 0 walks left and index 1 walks right; it stays null until loadAnimations, which also
	 * uses it as its loaded-once marker.
	 */
	private static Animation[] walkAnims;
	/**
	 * Index 0 rotates left, 1 rotates right, 2 turns from left to center and 3 from right to
	 * center; isFemale picks this array or maleAnims.
	 */
	private static Animation[] femaleAnims;
	private static Animation[] maleAnims;

	/**
	 * Reset on every walk step before it is used: 1.0 without warp, otherwise the SCALE_TABLE
	 * entry.
	 */
	private static float scaleFactor;

	/**
	 * When false, walking never moves the body vertically and startFall drops straight back to
	 * idle.
	 */
	private boolean canMove;
	/**
	 * Chosen when idle starts a rotation: x ranges from 0.75 to 2.50 and y from 0.75 to 1.50;
	 * while the character is held, y is re-rolled to 0 or 1.
	 */
	private float stepScaleX;
	private float stepScaleY;
	/**
	 * Makes the held-state re-roll of stepScaleY happen once per hold; fetching either
	 * rotate-to-center animation clears it.
	 */
	private boolean wasTapped;
	private boolean facingRight;

	float fallVelocity;

	public AnimatedCharacter(ModelItem item) {
		super(item);
		this.canMove = item.isPremium();
	}

	public static Animation getWalkLeftAnim() {
		return walkAnims[0];
	}

	public static Animation getWalkRightAnim() {
		return walkAnims[1];
	}

	@Override
	public void update() {
		boolean goRight = true;
		inUpdate = true;

		super.advance();

		applyWalkStep(false);

		// applyFallStep sets 301 when the character is held mid-fall, so the snap back to the
		// ground happens on the following update.
		if (animState == 301) {
			resetPosition();
		}

		applyFallStep(false);

		if (animator.isFinished()) {
			switch (animState) {
				// Keeps the fall animation looping from the current frame for as long as the state
				// stays 205.
				case 205:
					playAnimation("fall", frame, 3);
					break;

				case 0:
					// Six of the ten values start a rotation, so 60% of finished idle animations
					// lead to movement.
					if (random.nextInt(10) < 6) {
						// For example, nextInt(176) = 25 gives (75 + 25) / 100 = 1.0; the ends of
						// the range are 0.75 and 2.50.
						stepScaleX = (75 + random.nextInt(176)) / 100.0f;
						stepScaleY = (75 + random.nextInt(76)) / 100.0f;
						facingRight = random.nextInt(2) > 0 ? goRight : false;
						animState = chooseRotation();
					}
					break;

				default:
					animState = nextAnimation(animState);
					break;
			}
		}

		// Runs after the state has been chosen, so the base update sees this frame's animState.
		super.update();

		inUpdate = false;
	}

	@Override
	public void restoreState(ModelItem item, boolean keep) {
		super.restoreState(item, keep);
		this.canMove = item.isPremium();
	}

	public void resetPosition() {
		// Moves the body by groundY - posY, placing it at groundY, then returns to
		// idle.
		body.moveBy(0, groundY - posY);
		animState = 0;
	}

	/**
	 * Only the walking states move the body. At walk speed 1 the speed is 0.19, so dx = 0.00228
	 * and dy = 0.00304. In state 262 with stepScaleX 1.5, stepScaleY 1.0, no warp and the
	 * character moving left, the step becomes (-0.00342, -0.00304).
	 */
	public void applyWalkStep(boolean warp) {
		if (animState != 264 && animState != 262) {
			return;
		}

		// Walk speed 0 gives 0.095, so dx = 0.00114 and dy = 0.00152 per update before scaling.
		float speed = 0.095f * (WallpaperSettings.getWalkSpeed() + 1);
		new StringBuilder().append(speed).append(" ")
			.append(WallpaperSettings.getWalkSpeed());

		float dx = speed * 0.012f;
		float dy = speed * 0.016f;
		int fpsSetting = WallpaperSettings.getFpsSetting();

		// With warp at fps setting 0, the step is 2.33 times larger.
		if (warp) {
			scaleFactor = SCALE_TABLE[fpsSetting];
		} else {
			scaleFactor = 1.0f;
		}

		if (animState == 262) {
			dx = -dx;
		}

		// A tap on the side the character is walking toward ends the walk at once: it turns back
		// to center on layer 3 and the body does not move this update.
		if (super.isTappedLeft() && animState == 262) {
			animator.setLayer(3);
			animator.play(getRotateToCenterLeftAnim(), true);
			animState = 0;
			return;
		}

		if (super.isTappedRight() && animState == 264) {
			animator.setLayer(3);
			animator.play(getRotateToCenterRightAnim(), true);
			animState = 0;
			return;
		}

		if (canMove) {
			// A held character moves with positive dy scaled by a stepScaleY of 0 or 1; one moving
			// left moves with negative dy; otherwise facingRight sets the sign.
			if (super.isHeld()) {
				if (!wasTapped) {
					stepScaleY = random.nextInt(2);
					wasTapped = true;
				}
				facingRight = true;
			} else if (super.isMovingLeft()) {
				dy = -dy;
				facingRight = false;
			} else {
				if (!facingRight) {
					dy = -dy;
				}
			}
		} else {
			// Leaves only horizontal movement.
			stepScaleY = 0;
		}

		dx = dx * scaleFactor * stepScaleX;
		dy = dy * scaleFactor * stepScaleY;
		body.moveBy(dx, dy);
	}

	public void startFall(float velocity) {
		if (!canMove) {
			animState = 0;
			return;
		}
		fallVelocity = velocity;
		queueAnimation("fall", 3);
		animState = 205;
	}

	/**
	 * Each update lowers the body by 0.06, or by 0.06 times the SCALE_TABLE entry with warp, for
	 * example 0.108 at fps setting 3.
	 */
	public void applyFallStep(boolean warp) {
		if (animState != 205) {
			return;
		}

		if (isHeld()) {
			playAnimation("tap_head", 0, 3);
			animState = 301;
		} else {
			float drop = -0.06f;
			int fpsSetting = WallpaperSettings.getFpsSetting();
			if (warp) {
				drop = -0.06f * SCALE_TABLE[fpsSetting];
			}
			body.moveBy(0, drop);
		}
	}

	/**
	 * Rotations lead into walks and walks lead into rotate-to-center and then idle (0). Any other
	 * state returns the current animState field, not the argument.
	 */
	public int nextAnimation(int state) {
		switch (state) {
			case 261:
				animator.play(getWalkLeftAnim(), true);
				return 262;

			case 262:
				animator.play(getRotateToCenterLeftAnim(), true);
				return 0;

			case 263:
				animator.play(getWalkRightAnim(), true);
				return 264;

			case 264:
				animator.play(getRotateToCenterRightAnim(), true);
				return 0;

			default:
				return animState;
		}
	}

	public Animation getRotateToCenterLeftAnim() {
		// Clearing wasTapped here lets the next hold re-roll stepScaleY.
		wasTapped = false;
		if (super.isFemale()) {
			return femaleAnims[2];
		}
		return maleAnims[2];
	}

	public Animation getRotateToCenterRightAnim() {
		wasTapped = false;
		if (super.isFemale()) {
			return femaleAnims[3];
		}
		return maleAnims[3];
	}

	public Animation getRotateLeftAnim() {
		if (super.isFemale()) {
			return femaleAnims[0];
		}
		return maleAnims[0];
	}

	public Animation getRotateRightAnim() {
		if (super.isFemale()) {
			return femaleAnims[1];
		}
		return maleAnims[1];
	}

	/**
	 * A left tap turns the character right (263) and a right tap turns it left (261); with no tap,
	 * each direction has a 50% chance.
	 */
	public int chooseRotation() {
		if (super.isTappedLeft()) {
			if (UiTints.legacyMode);
			animator.play(getRotateRightAnim(), true);
			return 263;
		}

		if (super.isTappedRight()) {
			if (UiTints.legacyMode);
			animator.play(getRotateLeftAnim(), true);
			return 261;
		}

		if (random.nextInt(2) == 0) {
			animator.play(getRotateLeftAnim(), true);
			return 261;
		}

		animator.play(getRotateRightAnim(), true);
		return 263;
	}

	@Override
	public void loadAnimations(GL10 gl, String path) {
		super.loadAnimations(gl, path);

		// walkAnims is assigned before any file loads, so a later call returns early even if an
		// IOException stopped the loop; the entries after the failure then stay null.
		if (walkAnims != null) {
			return;
		}

		String[] walkPaths = {"shared_mtn/walkLeft.mtn", "shared_mtn/walkRight.mtn", // walk
		};
		String[] femalePaths = {"shared_mtn/female/rotateLeft.mtn", "shared_mtn/female/rotateRight.mtn", "shared_mtn/female/rotLeftToCenter.mtn", "shared_mtn/female/rotRightToCenter.mtn", // female
		};
		String[] malePaths = {"shared_mtn/male/rotateLeft.mtn", "shared_mtn/male/rotateRight.mtn", "shared_mtn/male/rotLeftToCenter.mtn", "shared_mtn/male/rotRightToCenter.mtn", // male
		};

		walkAnims = new Animation[2];
		femaleAnims = new Animation[4];
		maleAnims = new Animation[4];

		try {
			// Four passes fill both rotation arrays; the walk files are loaded only in the first
			// two passes.
			for (int i = 0; i < 4; ++i) {
				if (i < 2) {
					walkAnims[i] = Animation.load(
						AssetLoader.open(walkPaths[i]));
				}
				femaleAnims[i] = Animation.load(
					AssetLoader.open(femalePaths[i]));
				maleAnims[i] = Animation.load(
					AssetLoader.open(malePaths[i]));
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
