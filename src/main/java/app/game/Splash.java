/*
 * Plays a one-shot splash animation at a given point and deactivates once its last frame has been
 * held for the animation delay. It is drawn only while inside the view shrunk by 2 px on each
 * side.
 */
package app.game;

public final class Splash extends Sprite {
	
	private static GameCanvas2 world;

	public Splash( GameCanvas2 world) {
		super(world.iconSheet);
		this.world = world;
		deactivate();
	}
	
 public final void spawn( int x, int y ) {
		setImage(world.iconSheet);
		setPosition(x, y);
		setAnimation(111, 39, 2, 0);
		setFrameSize(17, 11);
		setAnimationDelay(5);
		// Resetting frameTick makes a reused splash start its animation from the first tick.
		frameTick = 0;
		activate();
	}

	public final void update() {
		if ( frameOffsetX >= startOffsetX + ( frameWidth * ( frameCount - 1 ) ) && frameTick >= animationDelay ) {
			deactivate();
		} if ( updating ) {
			setDrawable(
			 ( x + frameWidth > world.cameraX + 2 && x < world.cameraX + world.viewWidth - 2 && y + frameHeight > world.cameraY + 2 && y < world.cameraY + world.viewHeight - 2 ) );
		}
		super.update();
	}

}
