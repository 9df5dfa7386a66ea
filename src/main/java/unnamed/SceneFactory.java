/*
 * Builds the Backdrop that GameScreen loads for a scene id.
 */
package unnamed;

public interface SceneFactory {
	Backdrop createScene(byte type);
}
