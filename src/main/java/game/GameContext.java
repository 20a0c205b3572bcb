package game;

/**
 * The name BattleView, GameScreen and Dialog use for GameCanvas's static game state and helpers.
 * Nothing creates one: GameCanvas is the game.
 */
public abstract class GameContext extends GameCanvas {

	private GameContext() {
		super(null);
	}
}
