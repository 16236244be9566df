import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void theMidletFinishesLoading() throws Exception {
        Phone.start();
        Phone.waitNum("clipOffset", 7);
        assertEquals(95, Phone.num("clipY2"));
    }
}
