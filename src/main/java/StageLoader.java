/**
 * Runs the given screen's loadStage on a separate thread once started.
 */
class StageLoader extends Thread {
    private final GameScreen screen;

    StageLoader(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        this.screen.loadStage();
    }
}
