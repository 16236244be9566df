import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FightRulesTest {
    @Test
    public void blockingDamageStaggerAndTheComboChain() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.play("an enemy in the first round", true, () -> Phone.num("screenState") == 0
                && Phone.num("activeCount") == 1);
        // idle and facing the enemy, the player blocks its strike
        Phone.waitFor("a blocked strike", () -> Phone.stat(0) == 6);
        assertEquals(90, Phone.stat(2));
        Phone.waitFor("the block to end", () -> Phone.stat(0) == 0);
        // turned away, the strike lands for 30, at the stagger threshold of 30: a knock-down
        Phone.press(Phone.LEFT);
        Phone.waitFor("a landed strike", () -> Phone.stat(2) < 90);
        // 90 minus the 30-point strike leaves 60.
        assertEquals(60, Phone.stat(2));
        assertEquals(30, Phone.stat(22));
        assertEquals(5, Phone.stat(0));
        // OK pressed again during the first move chains the second
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the chained move", () -> Phone.stat(18) == 1);
    }
}
