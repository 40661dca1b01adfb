/*
 * Drives the game through its SMS payment paths, from the front-end activation offer and from the
 * in-level purchase menu, and checks the stored records and gold each answer leaves. Every test
 * starts through newStore, so SmsBilling answers unpaid until Billing.setPaid(true). Bootstrap
 * then sets GameScreen to 97 or 96 for an activation and GameScreen2 to 103 or 102 for a purchase,
 * and the tests wait on those values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import billing.Billing;

public class BillingTest extends EmulatorTest
{
    /** A store in which a level has been played and the game is not registered. */
    private void startPlayedBefore() throws Exception
    {
        // Eighteen values with only the last set; saved pads the rest of SaveData.recordCount with
        // zeros.
        saved(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        startToMenu(LEFT_SOFT);
        press(FIRE);
        // With record 17 set, FIRE on the main menu reaches state 100, where a first run reaches
        // 101 in startSurvival.
        waitFor(() -> GameScreen.state == 100);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.state == 99);
    }

    @Test
    public void anUnpaidActivationFailsAndReturnsToTheOffer() throws Exception
    {
        startPlayedBefore();
        press(LEFT_SOFT);
        // Unpaid: Bootstrap sets 96, and the screen moves on to 100 by itself, with no key.
        waitFor(() -> GameScreen.state == 96);
        waitFor(() -> GameScreen.state == 100);
        assertEquals(0, stored()[15]);
        assertEquals(0, stored()[16]);
    }

    @Test
    public void twoPaidActivationsRegisterTheGameAndOpenTheModeMenu() throws Exception
    {
        startPlayedBefore();
        // Paid from here on, so both sends below succeed.
        Billing.setPaid(true);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.state == 97);
        waitFor(() -> GameScreen.state == 99);
        // The first paid send raises record 15 to 1 and returns to 99 for another. Only the second
        // sets record 16 and opens state 23.
        assertEquals(1, stored()[15]);
        assertEquals(0, stored()[16]);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.state == 23);
        assertEquals(2, stored()[15]);
        assertEquals(1, stored()[16]);
    }

    /** Opens the emergency room in a level and asks for the item at the given row. */
    private GameScreen2 buyInLevel(int item) throws Exception
    {
        GameScreen2 game = playSurvival();
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen2.state == 99);
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(FIRE);
        waitFor(() -> GameScreen2.state == 100);
        // The chosen row becomes messageView, which Bootstrap uses to tell a purchase (0 or 1)
        // from an activation (2).
        assertEquals(item, GameCanvas.messageView);
        return game;
    }

    @Test
    public void anUnpaidPurchaseFailsAndLeavesTheGoldAlone() throws Exception
    {
        GameScreen2 game = buyInLevel(0);
        int gold = game.gold;
        press(LEFT_SOFT);
        waitFor(() -> GameScreen2.state == 102);
        waitFor(() -> GameScreen2.state == 99);
        assertEquals(gold, game.gold);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen2.state == 14);
    }

    @Test
    public void paidFundsAdd4999UpTo9999() throws Exception
    {
        GameScreen2 game = buyInLevel(0);
        Billing.setPaid(true);
        // The row-0 purchase from 6000 would pass 9999, and the test expects it to stop there.
        game.gold = 6000;
        press(LEFT_SOFT);
        waitFor(() -> GameScreen2.state == 103);
        waitFor(() -> GameScreen2.state == 14);
        assertEquals(9999, game.gold);
    }

    @Test
    public void aPaidUpgradeRaisesEveryTowerToTheTop() throws Exception
    {
        GameScreen2 game = playSurvival();
        game.gold = 1000;
        build(4, 4, 0);
        build(4, 6, 3);
        Billing.setPaid(true);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen2.state == 99);
        // DOWN then FIRE picks row 1, so messageView is 1 for this purchase.
        press(DOWN, FIRE);
        waitFor(() -> GameScreen2.state == 100);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen2.state == 14);
        assertEquals(4, game.turrets[Tower.occupancy[4][4]].level);
        assertEquals(4, game.turrets[Tower.occupancy[4][6]].level);
    }

    @Test
    public void theTrialEndsAfterTwoMinutesOfPlayAndLeadsToActivation() throws Exception
    {
        startToMenu(LEFT_SOFT);
        startSurvival();
        // Backdating the start by 120000 ms, two minutes, ends the trial at once.
        GameScreen2.trialStartTime = System.currentTimeMillis() - 120000;
        waitFor(() -> GameScreen2.state == 105);
        press(LEFT_SOFT);
        // LEFT_SOFT at 105 leaves the level for the front end's state 99 with messageView 2,
        // Bootstrap's activation case.
        waitFor(() -> GameCanvas.state == 1 && GameScreen.state == 99);
        assertEquals(2, GameCanvas.messageView);
    }
}
