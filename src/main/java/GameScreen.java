/*
 * Runs a block-stacking jump game on a MIDP canvas. Ten wood sprites slide in turn from
 * alternating sides toward a fixed column, and the player jumps on a key press. Touching the
 * moving block while descending scores; touching any block while not descending ends the round.
 * resumeGame schedules a FrameTask every 100 ms, and each paintGame call draws into the inherited
 * offscreen buffer, then advances jump physics, block movement, landing scoring and the game-over
 * sequence through fields shared with awardScore, scrollAfterLanding and checkLanding. startGame
 * resets a round and needs the sprites from createSprites; saveGame and initGame keep the best
 * score as a decimal-text record in the store named BestScore.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameScreen2
{
  // Condition flags
  private boolean jumping = false;
  /**
   * Set once a jump rises past jumpLimit and cleared only when playerY gets back to groundY. A
   * block contact counts as a landing only while this is true, and checkLanding ends the round on
   * any contact while it is false.
   */
  private boolean falling  = false;
  /**
   * Set on every jumping frame that starts at or below the jumpLimit line (y at least jumpLimit),
   * falling frames included. While it is true, paintGame steps the player animation forward up to
   * frame 7.
   */
  private boolean landing  = false;
  /**
   * Set by a landing made while falling; it adds one point at the end of that paintGame pass,
   * separate from the combo bonus that awardScore adds.
   */
  private boolean scorePending = false;
  /**
   * True until the first contact with block 0 in a round. It selects the slower 8-13 pixel step
   * for block 0 and lets that first contact count without the overlap test against block 9.
   */
  private boolean onFirstBlock    = true;
  /**
   * One flag per combo tier, indexed like bonusValues. awardScore sets the current tier and clears
   * the one below it, and paintGame shows the popup for the lowest-index flag still set.
   */
  private boolean[] bonusFlags;
  /**
   * Set when an even-index block, which starts on the left, ends the round; it picks the direction
   * the player is thrown during the game-over animation.
   */
  private boolean leftJump;
  /**
   * Set when an odd-index block, which starts on the right, ends the round; paintGame checks it
   * before leftJump, so it wins if both are set.
   */
  private boolean rightJump;
  /**
   * 0 until saveGame has run in the current round, which keeps the game-over branch from saving on
   * every frame; startGame sets it back to 0.
   */
  private int savedFlag = 0;
  private Random random;
  /**
   * Vertical pixels the player drops per frame after game over: one eighth of the screen width,
   * e.g. 30 on a 240-pixel-wide screen.
   */
  private int moveStep      = 0;
  /**
   * Index of the block most recently landed on, or -1 before block 0. It picks which block slides
   * next (lastBlock + 1, wrapping after 9) and which side the popup appears on.
   */
  private int lastBlock      = -1;
  /**
   * Points for combo tiers 0-7; tier 8 awards a literal 10 in awardScore and shows a literal +10
   * in the popup.
   */
  private int[]    bonusValues = {1, 2, 3, 4, 5, 6, 7, 8, 9};

  // Drawing & positioning
  private int playerX            = 0;
  /**
   * Current top y of the player; jump physics change it, and it is copied to playerSprite on each
   * running frame.
   */
  private int playerY            = 0;
  /**
   * Start x for even-index blocks, off the left edge; odd-index blocks start at rightBlockX (290).
   */
  private int leftBlockX            = 0;
  private int rightBlockX        = 0;
  /**
   * Row every block starts on, 50 pixels below the player's start y.
   */
  private int blockY        = 0;
  /**
   * Column where sliding blocks stop: width/2 - 40 - half a block width - 5. For a 240-wide screen
   * and an 80-wide block that is 120 - 40 - 40 - 5 = 35; paintGame recomputes it on every call.
   */
  private int leftLimitX            = 0;
  /**
   * Popup x used after an odd-index landing; rightScoreX is used after an even one, and scoreY is
   * the popup baseline for both.
   */
  private int leftScoreX        = 0;
  private int rightScoreX = 0;
  private int scoreY        = 0;
  /**
   * Top of a jump: the player keeps rising while playerY is at least this value.
   */
  private int jumpLimit           = 0;
  /**
   * Resting y. Reaching it or going below it ends the jump and clears all three motion flags.
   */
  private int groundY     = 0;
  /**
   * A jump's sound is triggered once playerY is no greater than this value.
   */
  private int jumpSoundY    = 0;
  /**
   * Pixels per scrollAfterLanding call that both background tiles move down.
   */
  private int scrollSpeed       = 2;
  /**
   * Background scrolling goes on only while bgSprite's y is greater than its negative height plus
   * this margin.
   */
  private int scrollLimit        = 0;
  /**
   * Pixels that blocks and the platform move down per scrollAfterLanding call while falling.
   */
  private int fallSpeed        = 0;
  private int jumpStep     = 0;
  /**
   * Added on each falling frame. The rise step still applies on falling frames at or below
   * jumpLimit, so the net descent there is 20 - 15 = 5 pixels.
   */
  private int descendStep    = 0;

  // Images & buffers
  private Image backgroundImage;
  private Image playerImage;
  private Image platformImage;
  private Image woodImage;
  private Sprite bgSprite;
  private Sprite bgSprite2;
  private Sprite playerSprite;
  private Sprite platformSprite;
  /**
   * Ten blocks used in a fixed cycle 0..9. Even indexes slide rightward from the left start and
   * odd ones slide leftward from the right; each must overlap the previous index to count as
   * stacked.
   */
  private Sprite[] woodBlocks = new Sprite[10];

  // Misc state
  private EMidlet midlet;
  /**
   * 0 while playing. checkLanding sets it to 1 on game over, paintGame then increments it on each
   * call, and stats and restart are allowed once it exceeds 12.
   */
  private int endTimer           = 0;
  /**
   * Number of consecutive landings at exactly the previous block's x. Any offset landing resets it
   * to 0, and awardScore maps it to a bonus tier.
   */
  private int comboCount    = 0;
  /**
   * Number of frames the current combo popup has been shown. It is drawn while 0-10, so for 11
   * frames, and awardScore resets it to 0.
   */
  private int popupTimer    = 0;

  /**
   * Loads the four images, then creates the sprites and starts the frame timer. A load failure is
   * only printed, and the steps after it still run.
   */
  public GameScreen(EMidlet midlet)
  {
    this.midlet = midlet;
    
    random = new Random();

    // Load images
    try
    {
      backgroundImage = Image.createImage("/bg.png");
      playerImage = Image.createImage("/player.png");
      woodImage = Image.createImage("/wood.png");
      platformImage = Image.createImage("/platform.png");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("at loadimg");
    }

    // Sprites must exist before frames start, because startGame and paintGame read them, including
    // woodBlocks[0] without a null check.
    createSprites();
    
    resumeGame();
  }

  /**
   * Prepares the jump effect player from the bundled MIDI resource, realizing it so its
   * VolumeControl can be fetched. The level is volume * 20, e.g. volume 3 gives 60 on the 0-100
   * scale; fail.mid is then handed to playMidi.
   */
  public final void loadResources()
  {
    // Load the jump sound effect
    InputStream stream = getClass().getResourceAsStream("/sound/jump.mid");
    try
    {
      // If createPlayer throws, this call never assigns effectPlayer. paintGame's jump-sound code
      // handles a null effectPlayer by calling playMidi first.
      effectPlayer = Manager.createPlayer(stream, "audio/midi");
      effectPlayer.realize();
      effectVolume = (VolumeControl)effectPlayer.getControl("VolumeControl");
      effectVolume.setLevel(volume * 20);
    }
    catch(MediaException e)
    {
      e.printStackTrace();
      System.out.println("CREATE SOUND3");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("CREATE SOUND33");
    }

    playMidi("fail.mid");
  }

  /**
   * Resets one round: it stops music, places the player, blocks, backgrounds and platform, and
   * clears the per-round flags, counters and sound toggles. handleKeyPressed calls it to restart
   * once endTimer exceeds 12.
   */
  public final void startGame()
  {
    stopMusic();

    // Initial player and block positions
    playerX =   getWidth() / 2  - (playerSprite.getWidth() / 2 + 5) - 37;
    playerY = getHeight() / 2 + 55;
    leftBlockX = -50;
    rightBlockX = 290;
    blockY = playerY + 50;
    leftLimitX   = getWidth() / 2 - 40 - woodBlocks[0].getWidth() / 2 - 5;
    leftScoreX = 180;
    rightScoreX = getWidth() / 4 - 10;
    scoreY = 240;

    // Reset flags and counters
    jumping      = false;
    falling      = false;
    landing      = false;
    gameOver = false;
    scorePending     = false;
    onFirstBlock        = true;
    leftJump     = false;
    rightJump     = false;
    // A fresh array starts all nine flags false, so the previous round's popup tier cannot carry
    // over.
    bonusFlags       = new boolean[9];
    bonusFlags[1] = false;
    bonusFlags[2] = false;
    bonusFlags[3] = false;
    bonusFlags[4] = false;
    bonusFlags[5] = false;
    bonusFlags[6] = false;
    bonusFlags[7] = false;
    bonusFlags[8] = false;
    lastBlock      = -1;
    endTimer         = 0;
    score    = 0;
    comboCount  = 0;
    popupTimer  = 0;

    // Configure movement parameters
    jumpLimit     = 133;
    groundY   = playerY;
    jumpSoundY  = 150;
    scrollSpeed     = 2;
    scrollLimit      = 50;
    fallSpeed      = 15;
    jumpStep   = 15;
    descendStep  = 20;
    moveStep    = getWidth() / 8;

    // Reset toggles
    jumpSoundPlayed    = 0;
    failSoundPlayed    = 0;
    jumpSoundDue      = false;
    savedFlag   = 0;

    // Set initial positions
    if(bgSprite != null)
      bgSprite.setPosition(0, 0);
    if(bgSprite2 != null)
      bgSprite2.setPosition(0, -backgroundImage.getHeight());
    if(platformSprite != null)
      platformSprite.setPosition(0, getHeight() - platformSprite.getHeight() + 95);
    for(int k = 0; k < woodBlocks.length; k++)
    {
      if(woodBlocks[k] != null)
      {
        // The collision area skips the block's left 10 pixels. Pixel-level checks only consider
        // pixels inside this rectangle, for player contact and for block-on-block overlap alike.
        woodBlocks[k].defineCollisionRectangle(10, 1, woodBlocks[k].getWidth() - 10, woodBlocks[k].getHeight());
        // Even indexes start on the left and odd ones on the right, matching the slide directions
        // in paintGame.
        if(k % 2 == 0)
          woodBlocks[k].setPosition(leftBlockX, blockY);
        else
          woodBlocks[k].setPosition(rightBlockX, blockY);
      }
    }
    if(playerSprite != null)
    {
      // Player frames are one eighth of the image width and half its height, an 8 x 2 grid; frame
      // 0 is the standing pose.
      playerSprite.setImage(playerImage, playerImage.getWidth() / 8, playerImage.getHeight() / 2);
      playerSprite.defineCollisionRectangle(5, 5, playerSprite.getWidth() - 3, playerSprite.getHeight() - 3);
      playerSprite.setFrame(0);
      playerSprite.setTransform(Sprite.TRANS_NONE);
      playerSprite.setPosition(playerX, playerY);
      System.out.println("x:::: " + playerSprite.getWidth() + "y:::: " + playerSprite.getHeight());
    }
  }

  /**
   * Both background sprites share one image, and all ten blocks share woodImage.
   */
  private void createSprites()
  {
    bgSprite = new Sprite(backgroundImage);
    bgSprite2 = new Sprite(backgroundImage);
    playerSprite = new Sprite(playerImage, playerImage.getWidth() / 8, playerImage.getHeight() / 2);
    platformSprite = new Sprite(platformImage);
    for(int i = 0; i < woodBlocks.length; i++)
      woodBlocks[i] = new Sprite(woodImage);
  }

  /**
   * Draws one frame into offGraphics, then updates state in a fixed order: motion, popup, sliding
   * block, landing scan, game-over check, recycling, then the base point. The sound, banner and
   * overlays follow, and drawFrame(g) comes last.
   */
  public final void paintGame(Graphics g)
  {
    // Compute leftLimitX position
    leftLimitX = getWidth() / 2 - 40 - woodBlocks[0].getWidth() / 2 - 5;

    // Clearing to black first keeps the previous frame from showing wherever the backgrounds do
    // not reach.
    offGraphics.setColor(0);
    offGraphics.fillRect(0, 0, getWidth(), getHeight());

    try
    {
      // Draw background
      if(bgSprite != null)
        bgSprite.paint(offGraphics);
      if(bgSprite2 != null)
        bgSprite2.paint(offGraphics);
      if(platformSprite != null)
         platformSprite.paint(offGraphics);
      if(playerSprite != null)
      {
        playerSprite.paint(offGraphics);
        // The transform is reset right after painting. The game-over branch later in this call
        // sets a rotation again, so the rotation is what the next paint shows.
        playerSprite.setTransform(Sprite.TRANS_NONE);
        // While the rising flag is set, the animation steps forward one frame per call and stops
        // at frame 7.
        if(landing && playerSprite.getFrame() != 7)
          playerSprite.nextFrame();
        if(falling)
        {
          // Setting frame 7 and then stepping leaves frame 8 for every falling frame.
          playerSprite.setFrame(7);
          if(playerSprite.getFrame() > 6)
            playerSprite.nextFrame();
        } 
        // With no motion flag set, the player shows standing frame 0.
        if(!jumping && !landing && !falling)
          playerSprite.setFrame(0); 
      }
      for(int k = 0; k < woodBlocks.length; k++)
        // draw blocks
        if(woodBlocks[k] != null)
          woodBlocks[k].paint(offGraphics);

      // Game loop unless the game is over or paused
      if(!gameOver && !pauseRequested)
      {
        // Jump/fall logic
        if(jumping)
        {
          // Trace for a 320-high screen, where groundY is 215: the player rises 215, 200, 185,
          // 170, 155, 140, 125. At 125 < 133 falling starts and 20 is added (145). After that each
          // frame subtracts 15 and adds 20, a net 5 down, until y is back at 215.
          if(playerY >= jumpLimit)
          {
            playerY -= jumpStep;
            landing = true;
          }
          else
          {
            falling = true;
          }
          if(falling)
            playerY += descendStep;
        }
        // Any y at or below ground ends the jump; y itself is left as it is.
        if(playerY >= groundY)
        {
          jumping = false;
          falling = false;
          landing = false;
        }

        // Update player position
        playerSprite.setPosition(playerX, playerY);
        // Scroll background
        if(bgSprite.getY() > getHeight())
          bgSprite.setPosition(0, -bgSprite.getHeight());

        // Each tile whose top has moved below the screen is put back one tile height above the
        // top, so the two tiles keep taking turns.
        if(bgSprite2.getY() > getHeight())
          bgSprite2.setPosition(0, -bgSprite2.getHeight());

        // Draw score popup
        if(comboCount != 0)
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[0])
        {
          // This whole else-if chain sits under comboCount != 0, so a reset combo hides the popup.
          // Only the lowest-index set flag is drawn, for popupTimer values 0 through 10.
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          // An even lastBlock puts the popup at rightScoreX. Odd values, and also -1 (Java's -1 %
          // 2 is -1), put it at leftScoreX.
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[0], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[0], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[1])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[1], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[1], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[2])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[2], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[2], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[3])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[3], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[3], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[4])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[4], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[4], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[5])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[5], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[5], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[6])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[6], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[6], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[7])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+" + bonusValues[7], leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+" + bonusValues[7], rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(popupTimer >= 0 && popupTimer <= 10 && bonusFlags[8])
        {
          popupTimer++;
          offGraphics.setFont(largeFont);
          offGraphics.setColor(0xFF007F);
          // The top tier shows a fixed +10, matching the 10 points awardScore adds for it.
          if(lastBlock % 2 != 0)
            offGraphics.drawString("+10", leftScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
          else
            offGraphics.drawString("+10", rightScoreX, scoreY, Graphics.HCENTER | Graphics.BASELINE);
        }

        // Update block positions
        if(lastBlock == -1 && onFirstBlock)
        {
          // Slides the block after lastBlock one random step toward leftLimitX, snapping to
          // leftLimitX when the step would pass it. For the first block, abs(nextInt() % 6) is
          // 0-5, so steps are 8-13 pixels; later cases use % 20, giving 8-27 or 5-24.
          int k = Math.abs(random.nextInt() % 6) + 8;
          // Even blocks move right, so this tests x + k against the limit; the odd-block branches
          // below test x - k instead.
          if(woodBlocks[0].getX() + k <= leftLimitX)
            woodBlocks[0].move(k, 0);
          else
            woodBlocks[0].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == -1 && !onFirstBlock)
        {  
          // Block 0 again after a full cycle, now at the faster 8-27 step.
          int k = Math.abs(random.nextInt() % 20) + 8;
          if(woodBlocks[0].getX() + k <= leftLimitX)
            woodBlocks[0].move(k, 0);
          else
            woodBlocks[0].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 0)
        {
          int k = Math.abs(random.nextInt() % 20) + 5;
          // Odd blocks approach from the right. Once a block is at leftLimitX it is set there
          // again every frame, which is how two blocks can end up sharing an x and extend the
          // combo.
          if(woodBlocks[1].getX() - k >= leftLimitX)
            woodBlocks[1].move(-k, 0);
          else
            woodBlocks[1].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 1)
        {
          int k = Math.abs(random.nextInt() % 20) + 8;
          if(woodBlocks[2].getX() + k <= leftLimitX)
            woodBlocks[2].move(k, 0);
          else
            woodBlocks[2].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 2)
        {
          int k = Math.abs(random.nextInt() % 20) + 5;
          if(woodBlocks[3].getX() - k >= leftLimitX)
            woodBlocks[3].move(-k, 0);
          else
            woodBlocks[3].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 3)
        {
          int k = Math.abs(random.nextInt() % 20) + 8;
          if(woodBlocks[4].getX() + k <= leftLimitX)
            woodBlocks[4].move(k, 0);
          else
            woodBlocks[4].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 4)
        {
          int k = Math.abs(random.nextInt() % 20) + 5;
          if(woodBlocks[5].getX() - k >= leftLimitX)
            woodBlocks[5].move(-k, 0);
          else
            woodBlocks[5].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 5)
        {
          int k = Math.abs(random.nextInt() % 20) + 8;
          if(woodBlocks[6].getX() + k <= leftLimitX)
            woodBlocks[6].move(k, 0);
          else
            woodBlocks[6].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 6)
        {
          int k = Math.abs(random.nextInt() % 20) + 8;
          if(woodBlocks[7].getX() - k >= leftLimitX)
            woodBlocks[7].move(-k, 0);
          else
            woodBlocks[7].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 7)
        {
          int k = Math.abs(random.nextInt() % 20) + 5;
          if(woodBlocks[8].getX() + k <= leftLimitX)
            woodBlocks[8].move(k, 0);
          else
            woodBlocks[8].setPosition(leftLimitX, blockY);
        } else
        if(lastBlock == 8)
        {
          int k = Math.abs(random.nextInt() % 20) + 5;
          if(woodBlocks[9].getX() - k >= leftLimitX)
            woodBlocks[9].move(-k, 0);
          else
            woodBlocks[9].setPosition(leftLimitX, blockY);
        }

        // Collision branches and scoring
        if(woodBlocks[0].collidesWith(playerSprite, true) && onFirstBlock)
        {
          // Case: on first block
          lastBlock = 0;
          // The first contact of the round needs no overlap with another block and calls no
          // awardScore; only a contact made while falling sets scorePending.
          onFirstBlock = false;
          if(falling)
            scorePending = true;
          System.out.println("00000   ");
          scrollAfterLanding();
        } else
        if(woodBlocks[0].collidesWith(playerSprite, true) && !onFirstBlock && woodBlocks[9].collidesWith(woodBlocks[0], true))
        {
          // Case: lands after full cycle
          lastBlock = 0;
          // After a full cycle, block 0 counts only if it also overlaps block 9, the block landed
          // on just before it.
          onFirstBlock = false;
          if(falling)
            scorePending = true;
          // Landing at exactly the previous block's x extends the combo; any offset resets it to 0
          // before awardScore maps it to a bonus.
          if(woodBlocks[0].getX() == woodBlocks[9].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[1].collidesWith(playerSprite, true) && woodBlocks[1].collidesWith(woodBlocks[0], true))
        {
          System.out.println("kkkkkkkkkkkkkkkkkkkkkkkkkkkk");
          // From here on, block k counts only if it touches the player and overlaps block k-1. The
          // scan is an else-if chain, so at most one block registers per frame.
          lastBlock = 1;
          if(falling)
            scorePending = true;
          if(woodBlocks[1].getX() == woodBlocks[0].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[2].collidesWith(playerSprite, true) && woodBlocks[2].collidesWith(woodBlocks[1], true))
        {
          lastBlock = 2;
          if(falling)
            scorePending = true;
          if(woodBlocks[2].getX() == woodBlocks[1].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[3].collidesWith(playerSprite, true) && woodBlocks[3].collidesWith(woodBlocks[2], true))
        {
          lastBlock = 3;
          if(falling)
            scorePending = true;
          if(woodBlocks[3].getX() == woodBlocks[2].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[4].collidesWith(playerSprite, true) && woodBlocks[4].collidesWith(woodBlocks[3], true))
        {
          lastBlock = 4;
          if(falling)
            scorePending = true;
          if(woodBlocks[4].getX() == woodBlocks[3].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[5].collidesWith(playerSprite, true) && woodBlocks[5].collidesWith(woodBlocks[4], true))
        {
          lastBlock = 5;
          if(falling)
            scorePending = true;
          if(woodBlocks[5].getX() == woodBlocks[4].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[6].collidesWith(playerSprite, true) && woodBlocks[6].collidesWith(woodBlocks[5], true))
        {
          lastBlock = 6;
          if(falling)
            scorePending = true;
          if(woodBlocks[6].getX() == woodBlocks[5].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[7].collidesWith(playerSprite, true) && woodBlocks[7].collidesWith(woodBlocks[6], true))
        {
          lastBlock = 7;
          if(falling)
            scorePending = true;
          // Compares the same pair as the other branches, with the operands written in the other
          // order.
          if(woodBlocks[6].getX() == woodBlocks[7].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[8].collidesWith(playerSprite, true) && woodBlocks[8].collidesWith(woodBlocks[7], true))
        {
          lastBlock = 8;
          if(falling)
            scorePending = true;
          if(woodBlocks[8].getX() == woodBlocks[7].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          scrollAfterLanding();
        } else
        if(woodBlocks[9].collidesWith(playerSprite, true) && woodBlocks[9].collidesWith(woodBlocks[8], true))
        {
          // Block 9 closes the cycle; lastBlock is set back to -1 just below, so block 0 slides
          // next.
          lastBlock = 9;
          if(falling)
            scorePending = true;
          if(woodBlocks[9].getX() == woodBlocks[8].getX())
            comboCount++;
          else
            comboCount = 0;
          awardScore();
          System.out.println("324324234   ");
          scrollAfterLanding();
        }

        // Runs right after the scan, so no movement branch needs a case for index 9.
        if (lastBlock >= 9){
          lastBlock = -1;
        }

        // Final landing check
        checkLanding();

        // Recycle off-screen blocks
        if(woodBlocks[0].getY() > getWidth() && woodBlocks[0].getX() > 0)
          woodBlocks[0].setPosition(leftBlockX, blockY);
        // Each block whose y exceeds getWidth() and whose x is positive goes back to its side's
        // start on blockY: even indexes to leftBlockX, odd ones to rightBlockX. Blocks 0 and 1 are
        // handled the same way just above and below.
        if(woodBlocks[1].getY() > getWidth() && woodBlocks[1].getX() > 0)
          woodBlocks[1].setPosition(rightBlockX, blockY);
        if(woodBlocks[2].getY() > getWidth() && woodBlocks[2].getX() > 0)
          woodBlocks[2].setPosition(leftBlockX, blockY);
        if(woodBlocks[3].getY() > getWidth() && woodBlocks[3].getX() > 0)
          woodBlocks[3].setPosition(rightBlockX, blockY);
        if(woodBlocks[4].getY() > getWidth() && woodBlocks[4].getX() > 0)
          woodBlocks[4].setPosition(leftBlockX, blockY);
        if(woodBlocks[5].getY() > getWidth() && woodBlocks[5].getX() > 0)
          woodBlocks[5].setPosition(rightBlockX, blockY);
        if(woodBlocks[6].getY() > getWidth() && woodBlocks[6].getX() > 0)
          woodBlocks[6].setPosition(leftBlockX, blockY);
        if(woodBlocks[7].getY() > getWidth() && woodBlocks[7].getX() > 0)
          woodBlocks[7].setPosition(rightBlockX, blockY);
        if(woodBlocks[8].getY() > getWidth() && woodBlocks[8].getX() > 0)
          woodBlocks[8].setPosition(leftBlockX, blockY);
        if(woodBlocks[9].getY() > getWidth() && woodBlocks[9].getX() > 0)
          woodBlocks[9].setPosition(rightBlockX, blockY);

        // Finally, if a score event has occurred, increment score.
        if(scorePending)
        {
          // Adds the one base point for a falling landing, on top of any combo bonus awardScore
          // already added this frame.
          score++;
          scorePending = false;
        }
      }

      // Game over handling
      if(gameOver)
      {
        // savedFlag makes saveGame run once per round.
        if(savedFlag == 0)
        {
          saveGame();
          savedFlag = 1;
        }
        jumping = false;
        falling = false;
        landing = false;
        // On each frame the player is thrown away from the block that hit it. A right-side hit
        // moves it left by width/10 and a left-side hit moves it right by width/8; both drop it
        // moveStep pixels and rotate it.
        if(rightJump)
        {
          playerSprite.move(-(getWidth() / 10), moveStep);
          playerSprite.setTransform(Sprite.TRANS_ROT270);
        }else
        if(leftJump)
        {
          playerSprite.move(getWidth() / 8, moveStep);
          playerSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        }
        // failSoundPlayed limits this to the first game-over frame. With sound off, midiPlayer is
        // stopped instead of started.
        if(failSoundPlayed == 0)
        {
          try
          {
            if(soundEnabled)
            {
              if(midiPlayer != null)
                midiPlayer.start();
            }
            else if(midiPlayer != null)
              midiPlayer.stop();
          }
          catch(MediaException e)
          {
            e.printStackTrace();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
          failSoundPlayed = 1;
          stopEffect();
        }
      }

      // Play the jump sound once the player rises past the trigger height
      if(playerY <= jumpSoundY && !jumpSoundDue && jumpSoundPlayed == 0 && !pauseRequested)
      {
        // A jump sound fires once per jump, because the trigger needs jumpSoundPlayed to be 0 and
        // handleKeyPressed restores that when a new jump starts. In the 320-high trace, y 140 is
        // the first value no greater than 150.
        jumpSoundDue = true;
        jumpSoundPlayed = 1;
      }
      System.out.println("^^^^^^^^^^^^^^^^^^ " + lastBlock);
      if(jumpSoundDue)
      {
        try
        {
          if(soundEnabled)
          {
            // With no effect player yet, playMidi is asked for jump.mid first, and start is called
            // only if that left effectPlayer set.
            if(effectPlayer == null)
              playMidi("jump.mid");
            if(effectPlayer != null)
              effectPlayer.start();
          }
          else if(effectPlayer != null)
            effectPlayer.stop();
        }
        catch(MediaException e)
        {
          e.printStackTrace();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        // Cleared whether or not playback worked, so a failure is not retried on every frame.
        jumpSoundDue = false;
      }
      if(!gameOver && !pauseRequested)
      {
        // With a stored best of 0 the new-best banner never triggers. Otherwise it shows for 20
        // frames in random colours once the score passes the best.
        if(score > bestScore && bestScore != 0 && !bestBeaten)
          bestBeaten = true;
        if(bestBeaten && bestFlashFrames >= 0 && bestFlashFrames < 20)
        {
          bestFlashFrames++;
          offGraphics.setFont(defaultFont);
          offGraphics.setColor(Math.abs(random.nextInt() % 255), Math.abs(random.nextInt() % 255), Math.abs(random.nextInt() % 255));
          offGraphics.drawString("" + texts[2], getHeight() / 2, getWidth() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
      }
      offGraphics.setFont(defaultFont);
      offGraphics.setColor(textColor);
      offGraphics.drawString(texts[12] + " " + score, getWidth() / 2 - 40, 20, Graphics.TOP | Graphics.HCENTER);
    }
    catch(Exception e) { }

    // End-of-game delay and draw stats
    if(endTimer > 0)
      endTimer++;
    // An exception anywhere in the block above is discarded, so these overlays and drawFrame still
    // run. endTimer is set to 1 and bumped to 2 in the game-over call, so it reaches 13 and shows
    // the stats eleven calls later.
    if(endTimer > 12 && gameOver)
      drawStats(g);
    // The pause screen is drawn only when both pause flags are set and no quit or game over is
    // pending; a pending quit shows the main menu instead.
    if(paused && pauseRequested && !quitPending && !gameOver)
      drawPauseScreen(g);
    else
    if(quitPending)
      drawMainMenu(g);
    drawFrame(g);
  }

  /**
   * Called on every registered landing. It moves only blocks whose x is strictly between 0 and the
   * screen height, and only while falling, so blocks waiting at the -50 start x stay put.
   */
  private void scrollAfterLanding()
  {
    // Scroll blocks, background and platform down after a landing
    for(int i = 0; i < woodBlocks.length; i++)
      if(woodBlocks[i].getX() > 0 && woodBlocks[i].getX() < getHeight() && falling)
        woodBlocks[i].setPosition(woodBlocks[i].getX(), woodBlocks[i].getY() + fallSpeed);

    // Both tiles move down scrollSpeed pixels only while bgSprite's y is greater than minus its
    // height plus scrollLimit; a tile just wrapped to minus its height fails this test.
    if(bgSprite.getY() > -bgSprite.getHeight() + scrollLimit)
    {
      bgSprite.move(0, scrollSpeed);
      bgSprite2.move(0, scrollSpeed);
    }
    // The platform follows the blocks down by fallSpeed while falling, until its y reaches the
    // screen width.
    if(platformSprite.getY() < getWidth() && falling)
      platformSprite.move(0, fallSpeed);    
  }
  
  /**
   * Maps comboCount to a tier: 1 gives +1, 2-3 +2, 4-6 +3, 7-10 +4, 11-14 +5, 15-20 +6, 21-27 +7,
   * 28-35 +8, and above 35 +10. Each tier sets its own flag, clears the next lower one and
   * restarts the popup. Five calls with comboCount 1 to 5 add 1 + 2 + 2 + 3 + 3 = 11 bonus points.
   */
  private void awardScore()
  {
    // Bonus grows with the number of exactly stacked blocks in a row
     if(comboCount == 1)
    {
      score += bonusValues[0];
      bonusFlags[0] = true;
      popupTimer = 0;
    } else
    if(comboCount == 2 || comboCount == 3)
    {
      score += bonusValues[1];
      bonusFlags[0] = false;
      bonusFlags[1] = true;
      popupTimer = 0;
    } else
    if(comboCount == 4 || comboCount == 5 || comboCount == 6)
    {
      score += bonusValues[2];
      bonusFlags[1] = false;
      bonusFlags[2] = true;
      popupTimer = 0;
    } else
    if(comboCount == 7 || comboCount == 8 || comboCount == 9 || comboCount == 10)
    {
      score += bonusValues[3];
      bonusFlags[2] = false;
      bonusFlags[3] = true;
      popupTimer = 0;
    } else
    if(comboCount == 11 || comboCount == 12 || comboCount == 13 || comboCount == 14)
    {
      score += bonusValues[4];
      bonusFlags[3] = false;
      bonusFlags[4] = true;
      popupTimer = 0;
    } else
    if(comboCount == 15 || comboCount == 16 || comboCount == 17 || comboCount == 18 || comboCount == 19 || comboCount == 20)
    {
      score += bonusValues[5];
      bonusFlags[4] = false;
      bonusFlags[5] = true;
      popupTimer = 0;
    } else
    if(comboCount == 22 || comboCount == 23 || comboCount == 24 || comboCount == 25 || comboCount == 26 || comboCount == 27 || comboCount == 21)
    {
      score += bonusValues[6];
      bonusFlags[5] = false;
      bonusFlags[6] = true;
      popupTimer = 0;
    } else
    if(comboCount == 29 || comboCount == 30 || comboCount == 31 || comboCount == 32 || comboCount == 33 || comboCount == 34 || comboCount == 35 || comboCount == 28)
    {
      score += bonusValues[7];
      bonusFlags[6] = false;
      bonusFlags[7] = true;
      popupTimer = 0;
    } else
    if(comboCount > 35)
    {
      score += 10;
      bonusFlags[7] = false;
      bonusFlags[8] = true;
      popupTimer = 0;
    } else
    if(comboCount <= 0)    {
      // A zero combo clears only the top flag. Lower flags may stay set, but paintGame draws no
      // popup while comboCount is 0.
      bonusFlags[8] = false;
      popupTimer = 0;
    }
  }

  /**
   * Any block touching the player while it is not falling ends the round, including a touch while
   * rising; the block index's parity records which side it came from. paintGame calls this only
   * while the game runs, so endTimer is set to 1 once per game over.
   */
  private void checkLanding()
  {
    for(int k = 0; k < woodBlocks.length; k++)
    {
      if(woodBlocks[k].collidesWith(playerSprite, true) && !falling)
      {
        gameOver = true;
        if(k % 2 == 0)
             leftJump = true;
        else
          rightJump = true;
      }
    }
    if(gameOver)
      endTimer = 1;
  }

  /**
   * Fire, keypad 5 or the character g starts a jump when none is in progress and re-arms the jump
   * sound. Once endTimer is past 12, the same press restarts the round; startGame then clears the
   * jumping flag set just above, so the restart does not also launch a jump.
   */
  public final void handleKeyPressed(int key)
  {
    if (getGameAction(key) == FIRE || key == KEY_NUM5 || (char)key == 'g') {
      // Handle fire/key '5' as jump or restart
      if(!jumping)
      {
        jumping = true;
        jumpSoundPlayed = 0;
      }
      if(endTimer > 12)
      {
        gameOver = false;
        startGame();
        bestFlashFrames = 0;
        bestBeaten = false;
      }
    }
  }

  public final void handleKeyRepeated(int key)
  {
  }

  public final void handleKeyReleased(int key)
  {
  }

  /**
   * Keeps the highest of the in-memory best, this round's score and the stored record, then
   * rewrites the BestScore store with it as decimal text. A stored value that is not a decimal
   * integer makes Integer.parseInt throw NumberFormatException.
   */
  public final void saveGame()
  {
    // Choose maximum of current and saved scores
    if(bestScore < score)
      bestScore = score;
    data.openStore("BestScore");
    items = data.readRecords();
    data.closeStore();
    int localScore = 0;
    if(items.size() > 0)
      localScore = Integer.parseInt(items.elementAt(0).toString());
    if(items.size() > 0)
    {
      // listRecordStores returns null when the MIDlet suite owns no stores. Deleting the store
      // removes the old record, so it does not remain next to the new one.
      if(RecordStore.listRecordStores() != null)
      {
        try
        {
          RecordStore.deleteRecordStore("BestScore");
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      items.removeAllElements();
    }
    if(bestScore < localScore)
      bestScore = localScore;
    data.openStore("BestScore");
    // A best of 42, for example, is stored as the bytes of the characters 4 and 2 in the platform
    // default encoding.
    byte[] bytes = String.valueOf(bestScore).getBytes();
    try
    {
      data.recordStore.addRecord(bytes, 0, bytes.length);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    data.closeStore();
  }

  /**
   * items must be non-null before this call, since items.size() is read first. bestScore is left
   * unchanged when the store has no records.
   */
  public final void initGame()
  {
    // Load saved high score if any records exist
    if(items.size() > 0)
      items.removeAllElements();
    data.openStore("BestScore");
    items = data.readRecords();
    data.closeStore();
    if(items.size() > 0)
      bestScore = Integer.parseInt(items.elementAt(0).toString());
  }

  /**
   * Starts the frame timer only if none is running, so repeated calls do not stack tasks. The
   * first run waits redrawRequests milliseconds, then repeats every 100 ms.
   */
  public final void resumeGame()
  {
    if(timer == null)
    {
      timer = new Timer();
      timerTask = new FrameTask(this);
      timer.schedule(timerTask, redrawRequests, 100L);
    }
  }

  /**
   * Cancelling and nulling the timer lets resumeGame create a new one, since a cancelled
   * java.util.Timer cannot schedule again.
   */
  public final void pauseGame()
  {
    if(timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * notifyDestroyed runs even if destroyApp throws, because that exception is only printed.
   */
  public final void onExit()
  {
    try
    {
      midlet.destroyApp(false);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    midlet.notifyDestroyed();
  }
}
