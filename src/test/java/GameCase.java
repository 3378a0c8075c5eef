import org.junit.After;

/**
 * Base of the job tests: each test starts its own game in `game`, which is stopped afterwards.
 */
abstract class GameCase
{
    Game game;

    @After
    public void stop() throws Exception
    {
        if (game != null)
            game.stop();
    }
}
