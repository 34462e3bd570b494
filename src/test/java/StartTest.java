/*
 * Starts the game, answers the sound question in state 17 with '5', and checks that the main menu
 * follows with _soundOff at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsToTheSoundQuestionThenAnswerReachesMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitState(17, 30000);
        phone.press('5');
        phone.waitState(2, 5000);
        assertEquals(0, phone.num("_soundOff"));
    }
}
