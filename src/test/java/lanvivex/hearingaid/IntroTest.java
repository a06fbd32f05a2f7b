package lanvivex.hearingaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void connectsAndOpensTheMainScreen() {
        Phone phone = new Phone();
        phone.launch();
        assertTrue(phone.runUntil(() -> phone.main != null, 20000));
        assertNotNull(AppData.GetInstance().mBLEHandler);
    }
}
