/*
 * Drives the whole MIDlet end to end through MicroEmulator in headless mode, with the record store
 * kept in memory. start() launches EMidlet and grabs its GameScreen, menu() steps through the
 * language menu to the main menu, and each test then sends key presses and reads private fields by
 * reflection through get() and field(). The frame loop runs on its own thread, so every change it
 * makes is awaited with waitFor() rather than checked at once. The "BestScore" record store is
 * read with stored() and written with store(), and leaveTheGame() stops the game and empties the
 * store after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game runs in MicroEmulator headless, started as the host starts it; keys and hideNotify are sent as the host sends them.
public class GameScreenTest
{
  /**
   * Keypad keys as the game reads them: 5 fires, 4 and 6 step menus and scroll text, and 2 and 8
   * change the volume.
   */
  private static final int FIRE = Canvas.KEY_NUM5;
  private static final int LEFT = Canvas.KEY_NUM4;
  private static final int RIGHT = Canvas.KEY_NUM6;
  private static final int UP = Canvas.KEY_NUM2;
  private static final int DOWN = Canvas.KEY_NUM8;

  private MIDlet midlet;
  private GameScreen game;

  private void start() throws Exception
  {
    // MIDletBridge still reports the MIDlet from an earlier start, so this value lets the wait
    // below tell the freshly started one apart.
    Object before = MIDletBridge.getCurrentMIDlet();
    // The system class loader lets the MIDlet share the GameScreen and GameScreen2 classes seen
    // here, which the cast and the static texts checks rely on. The record store lives in memory,
    // and the device is 320 by 240.
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240", "EMidlet"});
    // Both conditions are needed: the new MIDlet must be registered, and startApp must have made
    // its screen current before the cast below can succeed.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
    midlet = MIDletBridge.getCurrentMIDlet();
    game = (GameScreen) Display.getDisplay(midlet).getCurrent();
  }

  // Started, the first language picked, and the main menu painted
  private void menu() throws Exception
  {
    start();
    // State 8 is the language menu. Fire picks the highlighted language, and state 6 is the main
    // menu with its five items.
    waitFor(() -> game.state == 8);
    game.keyPressed(FIRE);
    waitFor(() -> game.state == 6 && (Integer) get("menuItemCount") == 5);
  }

  private void open(int item) throws Exception
  {
    // Each LEFT raises menuIndex by one and wraps from 4 to 0, so the loop reaches any item: 0
    // play, 1 help, 2 sound, 3 about, 4 exit.
    while((Integer) get("menuIndex") != item)
      game.keyPressed(LEFT);
    game.keyPressed(FIRE);
  }

  private Sprite block()
  {
    // The tests watch this first block's X to see whether the play area is moving.
    return ((Sprite[]) get("woodBlocks"))[0];
  }

  private static String stored() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("BestScore", true);
    try
    {
      // Yields the first record as text, or null when the store is empty.
      return store.getNumRecords() == 0 ? null : new String(store.enumerateRecords(null, null, false).nextRecord());
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  private static void store(String best) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("BestScore", true);
    // The scores are decimal digits, one byte each, so the string's length equals the byte count.
    store.addRecord(best.getBytes(), 0, best.length());
    store.closeRecordStore();
  }

  private Object get(String name)
  {
    try
    {
      return field(name).get(game);
    }
    catch(Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private Field field(String name) throws Exception
  {
    // The field may be declared in a superclass, so the walk climbs the hierarchy. It ends either
    // by returning the field or by rethrowing at the top class.
    for(Class c = game.getClass(); ; c = c.getSuperclass())
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch(NoSuchFieldException e)
      {
        if(c.getSuperclass() == null)
          throw e;
      }
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Gives the condition ten seconds, polled every 20 ms, and fails with "timed out" after that.
    long end = System.currentTimeMillis() + 10000;
    while(!condition.call())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @After
  public void leaveTheGame() throws Exception
  {
    // Each test starts its own game. The last one goes back to the menu, or its hideNotify would save its
    // score into the next game's record store, and its frame loop stops spinning.
    if(game.state == 0 && !game.quitPending)
      game.keyPressed(Canvas.KEY_POUND);
    game.pauseGame();
    field("running").set(game, Boolean.FALSE);
    // stored() creates the store if it is missing, and an empty store reads as null, so only a
    // store holding a record is deleted.
    if(stored() != null)
      RecordStore.deleteRecordStore("BestScore");
  }

  @Test
  public void startShowsTheLanguageMenu() throws Exception
  {
    start();
    waitFor(() -> game.state == 8);
    // Six languages are offered, and English is shown first.
    assertEquals(6, get("langCount"));
    assertEquals("Play", GameScreen2.texts[0]);
  }

  @Test
  public void chosenLanguageGoesThroughLogoAndSplashToTheMenu() throws Exception
  {
    start();
    waitFor(() -> game.state == 8);
    game.keyPressed(LEFT);
    assertEquals("Spielen", GameScreen2.texts[0]);
    // a user takes a while to choose, long enough for the frame loop to be compiled
    Thread.sleep(2000);
    game.keyPressed(FIRE);
    // Fire moves straight to state 5; the loop then passes through 7 on its way to the menu at 6.
    assertEquals(5, game.state);
    waitFor(() -> game.state == 7);
    waitFor(() -> game.state == 6);
    assertEquals("Hilfe", GameScreen2.texts[1]);
  }

  @Test
  public void mainMenuHighlightMovesAndWraps() throws Exception
  {
    menu();
    game.keyPressed(LEFT);
    assertEquals(1, get("menuIndex"));
    game.keyPressed(RIGHT);
    game.keyPressed(RIGHT);
    assertEquals(4, get("menuIndex"));
    game.keyPressed(LEFT);
    assertEquals(0, get("menuIndex"));
  }

  @Test
  public void helpWrapsItsTextAndBreaksLinesAtAmpersands() throws Exception
  {
    menu();
    open(1);
    assertEquals(1, game.state);
    waitFor(() -> (Integer) get("lineCount") > 1);
    String[] lines = (String[]) get("wrappedLines");
    assertTrue(Arrays.asList(lines).contains("# goes back to the menu."));
    // a help text longer than a page scrolls, and the next paint keeps it scrolled
    GameScreen2.texts[8] += "&" + GameScreen2.texts[8];
    game.repaint();
    waitFor(() -> (Integer) get("lineCount") > (Integer) get("linesPerPage"));
    Object painted = get("wrappedLines");
    game.keyPressed(LEFT);
    waitFor(() -> get("wrappedLines") != painted);
    // One LEFT scrolls a single line, and the repaint awaited above shows the offset survives
    // painting.
    assertEquals(1, get("scrollOffset"));
    game.keyPressed(Canvas.KEY_POUND);
    assertEquals(6, game.state);
  }

  @Test
  public void soundKeysChangeTheVolumeAndSwitchSoundOff() throws Exception
  {
    menu();
    open(2);
    assertEquals(2, game.state);
    assertNotNull(game.midiPlayer);
    game.keyPressed(UP);
    // UP lowers the volume, here from 5 to 4. Four more presses reach 0, which switches sound off,
    // and DOWN from 0 gives 1 and switches it back on.
    assertEquals(4, game.volume);
    for(int i = 0; i < 4; i++)
      game.keyPressed(UP);
    assertFalse(game.soundEnabled);
    game.keyPressed(DOWN);
    assertEquals(1, game.volume);
    assertTrue(game.soundEnabled);
    game.keyPressed(FIRE);
    assertEquals(6, game.state);
  }

  @Test
  public void aboutScrollsItsText() throws Exception
  {
    menu();
    open(3);
    assertEquals(3, game.state);
    waitFor(() -> (Integer) get("lineCount") > (Integer) get("linesPerPage"));
    game.keyPressed(LEFT);
    assertEquals(1, get("scrollOffset"));
    game.keyPressed(RIGHT);
    assertEquals(0, get("scrollOffset"));
    game.keyPressed(Canvas.KEY_POUND);
    assertEquals(6, game.state);
  }

  @Test
  public void playSlidesABlockInAndFireJumps() throws Exception
  {
    menu();
    open(0);
    assertEquals(0, game.state);
    int x = block().getX();
    // The block has to travel more than 20 pixels, which shows the frame loop is moving it.
    waitFor(() -> block().getX() > x + 20);
    game.keyPressed(FIRE);
    assertTrue((Boolean) get("jumping"));
    // the jump sound is started once the player rises past the trigger height
    waitFor(() -> (Integer) get("playerY") <= 150 && game.jumpSoundPlayed == 1);
  }

  @Test
  public void blockHittingTheStandingPlayerEndsTheGameAndFireStartsANewOne() throws Exception
  {
    menu();
    open(0);
    waitFor(() -> game.gameOver && game.failSoundPlayed == 1);
    // A game lost with score 0 saves "0" as the best.
    assertEquals("0", stored());
    // Once endTimer has passed 12, fire starts a new game, clearing gameOver and resetting
    // endTimer to 0.
    waitFor(() -> (Integer) get("endTimer") > 12);
    game.keyPressed(FIRE);
    assertFalse(game.gameOver);
    assertEquals(0, get("endTimer"));
  }

  @Test
  public void bestScoreIsLoadedFlashedWhenBeatenAndKeptAtGameOver() throws Exception
  {
    menu();
    store("7");
    // The record is written after start-up, so calling initGame again shows that the best score is
    // read from the store there.
    game.initGame();
    assertEquals(7, game.bestScore);
    open(0);
    // A score of 8 beats the stored 7 and sets bestBeaten. Dropping it back to 0 before the end
    // shows that only the final score is compared when saving.
    game.score = 8;
    waitFor(() -> game.bestBeaten);
    game.score = 0;
    waitFor(() -> game.gameOver);
    assertEquals("7", stored());
    assertEquals(7, game.bestScore);
  }

  @Test
  public void starPausesAndResumes() throws Exception
  {
    menu();
    open(0);
    game.keyPressed(Canvas.KEY_STAR);
    assertTrue(game.paused);
    // Pausing drops the timer, so the block's X stays the same through the 300 ms sleep.
    assertNull(game.timer);
    int x = block().getX();
    Thread.sleep(300);
    assertEquals(x, block().getX());
    game.keyPressed(Canvas.KEY_STAR);
    assertFalse(game.paused || game.pauseRequested);
    assertNotNull(game.timer);
    // The block may hit the player soon after resuming, so game over also counts as movement.
    waitFor(() -> block().getX() != x || game.gameOver);
  }

  @Test
  public void poundDuringPlaySavesAndGoesBackToTheMenu() throws Exception
  {
    menu();
    open(0);
    game.keyPressed(Canvas.KEY_POUND);
    assertEquals(6, game.state);
    assertNull(game.timer);
    assertEquals("0", stored());
  }

  @Test
  public void hidingTheGameSavesAndPausesItUntilStar() throws Exception
  {
    menu();
    open(0);
    game.hideNotify();
    // hideNotify marks both flags, cancels the timer and saves the score, and star then clears
    // both flags and restarts the timer.
    assertTrue(game.quitPending && game.pauseRequested);
    assertNull(game.timer);
    assertEquals("0", stored());
    game.keyPressed(Canvas.KEY_STAR);
    assertFalse(game.quitPending || game.pauseRequested);
    assertNotNull(game.timer);
  }

  @Test
  public void exitFromTheMenuOrTheResumeScreenDestroysTheMidlet() throws Exception
  {
    menu();
    open(4);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    // Choosing exit also clears running, which stops the frame loop.
    assertFalse((Boolean) get("running"));

    menu();
    open(0);
    // While hidden, the game shows its resume screen, where # exits instead of going back to the
    // menu.
    game.hideNotify();
    game.keyPressed(Canvas.KEY_POUND);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void checksStopAtTheirLimits() throws Exception
  {
    menu();
    // the volume stops at 0 and at 5
    open(2);
    // Seven presses go past the five steps, yet the volume stays at 0.
    for(int i = 0; i < 7; i++)
      game.keyPressed(UP);
    assertEquals(0, game.volume);
    for(int i = 0; i < 7; i++)
      game.keyPressed(DOWN);
    assertEquals(5, game.volume);
    game.keyPressed(FIRE);

    // text scrolling stops at the first and the last page
    open(3);
    waitFor(() -> (Integer) get("lineCount") > (Integer) get("linesPerPage"));
    game.keyPressed(RIGHT);
    assertEquals(0, get("scrollOffset"));
    // The largest offset leaves one full page on screen: with 12 lines and 8 per page it is 4.
    int last = (Integer) get("lineCount") - (Integer) get("linesPerPage");
    for(int i = 0; i <= last + 2; i++)
      game.keyPressed(LEFT);
    assertEquals(last, get("scrollOffset"));
    game.keyPressed(FIRE);

    // fire while jumping does not jump again
    open(0);
    game.keyPressed(FIRE);
    waitFor(() -> game.jumpSoundPlayed == 1);
    // A second fire while airborne starts no jump, so the sound count stays at 1.
    game.keyPressed(FIRE);
    assertEquals(1, game.jumpSoundPlayed);

    // the saved best score is the higher of the stored one and this game's
    game.score = 12;
    game.keyPressed(Canvas.KEY_POUND);
    assertEquals("12", stored());
    RecordStore.deleteRecordStore("BestScore");
    store("20");
    open(0);
    game.keyPressed(Canvas.KEY_POUND);
    assertEquals("20", stored());
  }
}
