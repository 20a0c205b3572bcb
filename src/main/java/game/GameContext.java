package game;

/**
 * The name BattleView and GameScreen use for GameCanvas's static game state and helpers.
 * Nothing creates one: GameCanvas is the game.
 */
public abstract class GameContext extends GameCanvas {

	private GameContext() {
		super(null);
	}
}
