/*
 * Full-screen MIDP canvas that runs two loops through one Runnable. With state 1 it plays a timed
 * intro slideshow on logicThread; otherwise it runs the game loop on drawThread. Each loop keeps
 * going only while the current thread equals its volatile field, so pauseGame and the end of the
 * intro stop a loop by nulling that field, and resumeGame starts new threads. paint picks the
 * loading splash, the intro image or the engine's frame, then draws a soft-key bar or pause screen
 * over it. Key events become bit masks in the engine's pressedKeys, heldKeys and releasedKeys, and
 * soft keys -6 and -7 go to the MIDlet's commandAction.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ResourceLoader;

/**
 * The public static fields can be read by other classes without an instance, so pause state,
 * canvas size and the splash flag are shared by all instances.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameCanvas2 view;
    private GameScreen engine;
    private GameMIDletZUMA midlet;
    /**
     * Both thread fields are volatile so that a loop thread sees another thread's write of null at
     * its next check of thread == field.
     */
    private volatile Thread drawThread = null;
    private volatile Thread logicThread = null;
    /**
     * Set by startLogicLoop and again by pauseGame when it stops the intro, and cleared only when
     * the intro loop returns, so showIntro can wait for that thread to finish.
     */
    private static boolean busy = false;
    public static boolean paused;
    /**
     * Set whenever soft key -6 or -7 is pressed; while true, paint's last step does not draw the
     * pause message.
     */
    public static boolean commandUsed = false;
    /**
     * canvasWidth and canvasHeight are copied from the view in initialize and replaced by
     * sizeChanged; they bound the game clip and the soft-key bar.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    private static int screenWidth;
    private static int screenHeight;
    public static final Font defaultFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * 1 selects the intro in both run and paint, and 2 draws engine frames; with any other value
     * run takes the game-loop branch.
     */
    public int state = 0;
    public static boolean splash = false;
    /**
     * Sound id played at the top of each intro pass while it is zero or more.
     */
    private int pendingSound;
    /**
     * Time each intro image stays up; startIntro sets it to 3000 ms.
     */
    private int waitMillis;
    public Image currentImage;
    /**
     * Frame counter for the soft-key slide-off animation, restarted by addCommand.
     */
    private int slideStep = 0;
    private Command softKeyLeft;
    private Command softKeyRight;
    /**
     * Non-null only during commandAction, so a dispatchCommand made from inside that call returns
     * false.
     */
    private Command pendingCommand;
    private Font font;
    private int sizeChangeCount = 0;
  
  /**
   * Registers itself as the current screen at once, before initialize has supplied the engine or
   * view.
   */
  public GameCanvas(GameMIDletZUMA midlet) {
      this.midlet = midlet;
      // splash makes paint draw the loading screen until startIntro clears it.
      splash = true;
      setFullScreenMode(true);
      GameMIDletZUMA.setScreen(this);
  }

  /**
   * A null engine leaves the previously stored one in place, so the method can be called again
   * just to rebind the view.
   */
  public final void initialize(GameScreen engine, GameMIDletZUMA midlet, GameCanvas2 view) {
    this.view = view;
    setFullScreenMode(true);
    this.font = defaultFont;
    // Because getHeight is overridden to return 320, screenHeight is 320 whatever the display's
    // size.
    screenWidth = getWidth();
    screenHeight = getHeight();
    canvasWidth = view.canvasWidth;
    canvasHeight = view.canvasHeight;
    view.sceneRenderer = this;
    this.midlet = midlet;
    if (engine != null) this.engine = engine;
  }
  
  /**
   * Only prepares input and the displayable; the game loop thread is started separately by
   * startDrawLoop or resumeGame.
   */
  public final void startGame() {
      engine.resetInput();
      engine.setDisplayable(this);
  }

  /**
   * Each call moves the sequence one image on. introStep 1 shows image 3 and introStep 2 shows
   * image 2. From 3 on, endIntro shows the main menu and this loop is stopped by clearing
   * logicThread.
   */
  private synchronized void advanceStage() {
      // The step is raised before any waiting, so the image picked below already belongs to the
      // new step.
      midlet.introStep++;
      // wait releases this object's monitor, so pauseGame's notifyAll and other synchronized calls
      // are not blocked during the 50 ms polls.
      while(midlet.isPaused) {
          try {
          wait(50L);
          } catch(Exception e) {
          }
          
      }

      if (midlet.introStep == 1) {
          currentImage = GameMIDletZUMA.loader.getImage(3);
      }
      if (midlet.introStep == 2) {
          currentImage = GameMIDletZUMA.loader.getImage(2);
      }
      repaint();
      serviceRepaints();

      // pauseGame's notifyAll can end each poll early; that call also nulls logicThread, so run's
      // loop exits once this method returns.
      while(paused) {
          try {
          wait(50L);
          } catch(Exception e) {
          }
      }
      // Trace: showIntro shows image 1 at step 0, pass one shows image 3, pass two image 2, and
      // pass three raises introStep to 3 and ends the intro here.
      if (midlet.introStep > 2)
      {
          midlet.endIntro();
          // Clearing the field makes run's thread == logicThread check fail, so this intro thread
          // ends after returning.
          logicThread = null;
          repaint();
          serviceRepaints();

          synchronized (this) {
              try {
                  wait(50L);
                } catch (Exception e) { }
          }
          GameMIDletZUMA.soundOn = true;
      }
  }

  /**
   * Both threads run this method, and the branch is chosen by state when the thread starts, so
   * state must be set before startLogicLoop or startDrawLoop.
   */
  public final void run() {
      if (state == 1) {
        // Holds the intro until a pending pause from the MIDlet is dismissed, for example by '*'
        // on the splash screen.
        while(midlet.pendingPause == true) {
            try {
                synchronized (this) {
                    wait(50L);
                  }
            } catch(Exception e) {
            }
        }
        midlet.pendingPause = false;

        final Thread thread = Thread.currentThread();
        while(thread == logicThread) {

            try {
            // pendingSound is 1 on the first pass, as set by startIntro, and -1 afterwards, so the
            // sound plays once at the start.
            if (pendingSound >= 0) GameMIDletZUMA.playSound(pendingSound);
            // While paused, nothing is drawn or advanced on this pass.
            if (!paused) {
                repaint();
                serviceRepaints();

                synchronized (this) {
                    // Each image stays up for waitMillis unless pauseGame's notifyAll wakes this
                    // wait early.
                    wait(waitMillis);
                }
                // Checked after the wait, since a pause during the wait may have nulled
                // logicThread.
                if (logicThread != null) {
                    pendingSound = -1;
                    advanceStage();
                } else {
                    busy = false;
                    return;
                }
            }
            } catch(Exception e) {
            }
        }

        // Also reached when a pause or the end of the intro cleared logicThread inside advanceStage.
        busy = false;
        return;

      } else {
        // game loop: update the engine and keep at least 25 ms between frames
        final Thread thread = Thread.currentThread();
        try {
            while(thread == drawThread) {
              long currentTime = System.currentTimeMillis();
              // elapsedTime is the milliseconds since the previous frame; resumeGame resets
              // startTime so time spent paused is not counted in the first frame after a pause.
              engine.elapsedTime = currentTime - engine.startTime;
              engine.startTime = currentTime;
              engine.frameCount++;
              engine.tick();
              // A tick taking 10 ms is followed by a 25 ms sleep, giving a 35 ms frame; a 30 ms
              // tick gets no sleep.
              if (System.currentTimeMillis() - currentTime < 25L) {
                try {
                    Thread.sleep(25L);
                  } catch (InterruptedException exception) {}
              }
            }

            return;
          } catch (Exception e) {
          return;
          }
      }
          
  }

  public final void pauseGame() {
    // Input masks are cleared so keys held when the pause starts do not stay set.
    if (engine != null) {
        engine.pressedKeys = 0;
        engine.heldKeys = 0;
        engine.releasedKeys = 0;

    }
    paused = true;
    if (state == 1) {
        // busy stays true after the field is nulled, so showIntro waits until this intro thread
        // has actually returned.
        if (logicThread != null) {
            logicThread = null;
            busy = true;
        }
        // Wakes the intro thread from its image wait or its 50 ms polls so it can see the pause.
        synchronized (this) {
            notifyAll();
        }
    }
    repaint();
    // Nulling the field ends the game loop after its current tick.
    if (drawThread != null) drawThread = null;
  }

  /**
   * Does nothing unless paused; the game loop always restarts, and the intro loop restarts only in
   * state 1.
   */
  public final void resumeGame() {
      if (paused) {
        engine.startTime = System.currentTimeMillis();
        if (state == 1) startLogicLoop();
        startDrawLoop();
      }
  }

  public static boolean isPaused() {
    return paused;
  }

  /**
   * paused is cleared even when a draw thread is already recorded; a new thread is created only
   * when the field is null.
   */
  public final void startDrawLoop() {
      paused = false;
      if (drawThread == null) {
        drawThread = new Thread(this);
        drawThread.start();
      }
  }

  private void startLogicLoop() {
      paused = false;
      if (logicThread == null) {
        logicThread = new Thread(this);
        logicThread.start();
        busy = true;
      }
  }

  /**
   * The splash and intro branches return early and draw their own pause message; only game frames
   * reach the soft-key bar and the final pause check.
   */
  public final void paint(Graphics graphics) {
        try {
            if (splash) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // The title is centred horizontally, with its centre raised by half its height
                // from mid-screen.
                if (ResourceLoader.titleImage != null)
                    graphics.drawImage(ResourceLoader.titleImage, getWidth() >> 1, (getHeight() >> 1) - (ResourceLoader.titleImage.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);
                if (ResourceLoader.progress != null)
                {
                    // loading bar made of ten segments
                    int progressBarX = 16;
                    int progressBarWidth = 10;
                    // The bar sits a quarter of the title's height below mid-screen, or at
                    // mid-screen when there is no title.
                    int progressBarY = ((getHeight() >> 1) + (ResourceLoader.titleImage == null ? 0 : ResourceLoader.titleImage.getHeight() >> 2));
                    // Width 240: 208 usable pixels give 20-pixel segments covering 200, and the
                    // leftover 8 is split to centre the bar at x = 20.
                    progressBarX = 16 + (getWidth() - 32 - ((getWidth() - 32) / 10) * 10) / 2;                    
                    progressBarWidth = (getWidth() - 32) / 10;

                    graphics.setColor( 0x222299 );
                    // Frame is one pixel larger on each side than the 12-pixel-high bar.
                    graphics.fillRect(progressBarX - 1, progressBarY  - 1, progressBarWidth * 10 + 2, 14);

                    // Loaded 3 of 10 with 20-pixel segments gives 3 * 10 * 20 / 10 = 60 pixels,
                    // three segments.
                    int filledWidth = ResourceLoader.progress.loaded * 10 * progressBarWidth / ResourceLoader.progress.total;
                    int color = 0xffff11;
                    int i = 0;
                    for (int x = progressBarX; i < filledWidth && filledWidth > 0 && progressBarWidth > 0; x += progressBarWidth) {
                        graphics.setColor(color);
                        // Each segment's blue component rises by 0x11, from 0xffff11 to 0xffff22
                        // and on.
                        color += 0x11;
                        // With filledWidth 60, i takes 0, 20 and 40, so segments start at x, x +
                        // 20 and x + 40, and the loop ends when i reaches 60.
                        if (x >= progressBarX + filledWidth) break;
                        int width = progressBarWidth;
                        if (x + width > progressBarX + progressBarWidth * 10) width = progressBarWidth * 10 - filledWidth;
                        graphics.fillRect(x, progressBarY, width, 12);
                        i += progressBarWidth;
                    }
                }
                // A pause raised during loading shows its message over the splash.
                if (midlet.pendingPause == true) drawMessage(graphics);
                return;

            } else if (state == 1) {
                // introStep 0, the first intro image, uses a black background, and later images
                // use a coloured one.
                if (midlet.introStep == 0)
                {
                    graphics.setColor(0);
                } 
                else
                    graphics.setColor(13434880);

                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (currentImage != null) {
                    graphics.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                graphics.drawString(" ", canvasWidth / 2, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
                if (paused || midlet.pendingPause == true) drawMessage(graphics); 
                return;
            } else if (state == 2) {
                // Game frames are clipped to the view's canvas size; the clip is widened again
                // below for the soft-key bar.
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                engine.paint(graphics);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The bar is skipped in engine state 12 and while a dialog shows, the same cases in
            // which keyPressed ignores keys.
            if (view.compactLayout && engine.state != 12 && engine.showingDialog == false) {
                drawSoftKeys(graphics, true);
            }

        } catch (Exception e) {}
        // This runs after the catch, so the pause message still appears when the engine's paint
        // throws.
        if (paused && !commandUsed && !GameMIDletZUMA.transitionActive) drawMessage(graphics);
  }

  /**
   * Covers the whole screen in black and places the pause text's baseline at mid-height.
   */
  private void drawMessage(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(Strings.pauseText, width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
  }

  /**
   * Nulling drawThread ends the game loop; logicThread is left as it is.
   */
  public final void reset() {
    paused = false;
    drawThread = null;
    state = 0;
  }

  /**
   * Tells the MIDlet that a repaint will be needed when the canvas is shown again.
   */
  protected final void hideNotify() {
      if (!midlet.repaintNeeded) midlet.repaintNeeded = true;
  }

  protected final void showNotify() {
  }

  /**
   * Keys are ignored until initialize supplies an engine, and also in engine state 12 or while a
   * dialog is shown.
   */
  public final void keyPressed(int keyCode) {
    if (engine == null) return;
    if (engine.state == 12 || engine.showingDialog) return;
    // '*' on a paused intro restarts the sequence, on the splash it dismisses the pending pause,
    // and in the game it resumes through setState(25).
    if (paused && KEY_STAR == keyCode && state == 1) {
        midlet.dirty = false;
        showIntro();
        return;
    }
    if (midlet.pendingPause == true && KEY_STAR == keyCode && splash) {
        midlet.dirty = false;
        midlet.pendingPause = false;
        paused = false;
        return;
    }
    if (paused && KEY_STAR == keyCode && state == 2) {
        paused = false;
        midlet.setState(25);
        return;
    }
    try {
        // Soft keys are handled first and consume the key when a command was dispatched.
        if (dispatchCommand(keyCode, this)) return;
        if (paused) { return; }
        if (state == 1 || state == 0) return;
        else {
            // Both the game action and the raw code are checked, so a key that the device maps to
            // UP, such as 2, sets bit 1 and bit 64.
            switch (getGameAction(keyCode)) {
            case UP:
                // pressedKeys latches presses until the engine or pauseGame clears it. heldKeys
                // holds keys that are down, and keyReleased clears the bit. The bits are up 1,
                // down 2, left 4, right 8 and fire 16.
                engine.pressedKeys |= 1;
                engine.heldKeys |= 1;
                break;
            case DOWN:
                engine.pressedKeys |= 2;
                engine.heldKeys |= 2;
                break;
            case LEFT:
                engine.pressedKeys |= 4;
                engine.heldKeys |= 4;
                break;
            case RIGHT:
                engine.pressedKeys |= 8;
                engine.heldKeys |= 8;
                break;
            case FIRE:
                engine.pressedKeys |= 16;
                engine.heldKeys |= 16;
                break;
            case 3: case 4:
            case 7:
            default:
                break;
            }
            // Digit keys 1 to 0 take bits 32 to 16384, '#' takes 32768 and '*' 0x10000.
            switch (keyCode) {
            case KEY_NUM1:
                engine.pressedKeys |= 32;
                engine.heldKeys |= 32;
                break;
            case KEY_NUM2:
                engine.pressedKeys |= 64;
                engine.heldKeys |= 64;
                break;
            case KEY_NUM3:
                engine.pressedKeys |= 128;
                engine.heldKeys |= 128;
                break;
            case KEY_NUM4:
                engine.pressedKeys |= 256;
                engine.heldKeys |= 256;
                break;
            case KEY_NUM5:
                engine.pressedKeys |= 512;
                engine.heldKeys |= 512;
                break;
            case KEY_NUM6:
                engine.pressedKeys |= 1024;
                engine.heldKeys |= 1024;
                break;
            case KEY_NUM7:
                engine.pressedKeys |= 2048;
                engine.heldKeys |= 2048;
                break;
            case KEY_NUM8:
                engine.pressedKeys |= 4096;
                engine.heldKeys |= 4096;
                break;
            case KEY_NUM9:
                engine.pressedKeys |= 8192;
                engine.heldKeys |= 8192;
                break;
            case KEY_NUM0:
                engine.pressedKeys |= 16384;
                engine.heldKeys |= 16384;
                break;
            case KEY_POUND:
                engine.pressedKeys |= 32768;
                engine.heldKeys |= 32768;
                break;
            case KEY_STAR:
                engine.pressedKeys |= 0x10000;
                engine.heldKeys |= 0x10000;
                return;
            default:
                return;
            }
        }
    } catch(Throwable exception) {}


  }

  /**
   * Unlike keyPressed, releases are handled during a pause and in engine state 12, so held bits
   * still clear there.
   */
  public final void keyReleased(int keyCode) {
    try {
        if (state == 1 || state == 0) return;
        else {
            switch (getGameAction(keyCode)) {
            case UP:
                // releasedKeys collects releases with the same bit layout as keyPressed.
                engine.releasedKeys |= 1;
                engine.heldKeys &= ~1;
                break;
            case DOWN:
                engine.releasedKeys |= 2;
                engine.heldKeys &= ~2;
                break;
            case LEFT:
                engine.releasedKeys |= 4;
                engine.heldKeys &= ~4;
                break;
            case RIGHT:
                engine.releasedKeys |= 8;
                engine.heldKeys &= ~8;
                break;
            case FIRE:
                engine.releasedKeys |= 16;
                engine.heldKeys &= ~16;
                break;
            case 3: case 4:
            case 7:
            default:
                break;
            }
            switch (keyCode) {
            case KEY_NUM1:
                engine.releasedKeys |= 32;
                engine.heldKeys &= ~32;
                break;
            case KEY_NUM2:
                engine.releasedKeys |= 64;
                engine.heldKeys &= ~64;
                break;
            case KEY_NUM3:
                engine.releasedKeys |= 128;
                engine.heldKeys &= ~128;
                break;
            case KEY_NUM4:
                engine.releasedKeys |= 256;
                engine.heldKeys &= ~256;
                break;
            case KEY_NUM5:
                engine.releasedKeys |= 512;
                engine.heldKeys &= ~512;
                break;
            case KEY_NUM6:
                engine.releasedKeys |= 1024;
                engine.heldKeys &= ~1024;
                break;
            case KEY_NUM7:
                engine.releasedKeys |= 2048;
                engine.heldKeys &= ~2048;
                break;
            case KEY_NUM8:
                engine.releasedKeys |= 4096;
                engine.heldKeys &= ~4096;
                break;
            case KEY_NUM9:
                engine.releasedKeys |= 8192;
                engine.heldKeys &= ~8192;
                break;
            case KEY_NUM0:
                engine.releasedKeys |= 16384;
                engine.heldKeys &= ~16384;
                break;
            case KEY_POUND:
                engine.releasedKeys |= 32768;
                engine.heldKeys &= ~32768;
                break;
            case KEY_STAR:
                engine.releasedKeys |= 0x10000;
                engine.heldKeys &= ~0x10000;
                return;
            default:
                break;
            }
        }
    } catch(Throwable exception) {}
  }

  /**
   * Fixed at 320 pixels whatever the display, and used for the splash layout, screenHeight and the
   * soft-key bar position; getWidth is not overridden.
   */
  public final int getHeight() {
      return 320;
  }

  /**
   * The sound id and image time come from the constants set here, not from the arguments.
   */
  public final void startIntro(int soundId, int imageMillis) {
      splash = false;
      GameMIDletZUMA.setScreen(this);
      pendingSound = 1;
      waitMillis = 3000;
      state = 1;
      startLogicLoop();
  }

  public final void showIntro() {
      // Ends the pause first, so a logic thread that the pause holds in advanceStage runs on and
      // ends.
      paused = false;
      // Waits for any previous intro thread to end before resetting the step, so two intro loops
      // do not share introStep.
      while (logicThread != null || busy == true) {
          try {
            Thread.sleep(50L);
          } catch(Exception e) {
          }
      }

      // Shows image 1 at step 0 at once; the loop started below then plays sound 1 and waits 3 s
      // before advancing.
      currentImage = GameMIDletZUMA.loader.getImage(1);
      midlet.introStep = 0;
      repaint();
      serviceRepaints();
      startIntro(1, 3000);
  }

  public final void clearCommands() {
      softKeyRight = null;
      softKeyLeft = null;
  }

  /**
   * Priority 1 sets the left soft key and priority 2 the right one, replacing any earlier command;
   * other priorities and null are ignored.
   */
  public final void addCommand(Command command) {
      slideStep = 0;
      if (command != null) {
        int priority = command.getPriority();
        if (priority == 1 ) {
            softKeyLeft = command; return;
        } else if (priority == 2) {
            softKeyRight = command;
            return;
        }
      }
    
  }

  /**
   * Matches by reference, so only the exact Command object that was added is removed.
   */
  public final void removeCommand(Command command) {
    if (softKeyLeft == command) {
        softKeyLeft = null;
    }
    if (softKeyRight == command) {
        softKeyRight = null;
    }
    return;
  }

  /**
   * Commands are delivered through dispatchCommand to the MIDlet's commandAction, so the listener
   * is not stored.
   */
  public final void setCommandListener(CommandListener listener) {
  }

  public final boolean dispatchCommand(int keyCode, Displayable displayable) {
    Command command = null;
    // -6 is taken as the left soft key and -7 as the right one.
    switch (keyCode) {
    case -6:
        command = softKeyLeft; commandUsed = true; break;
    case -7:
        command = softKeyRight; commandUsed = true; break;
    default:
        break;
    }
    if (command != null && pendingCommand == null) {
        pendingCommand = command;
        midlet.commandAction(pendingCommand, displayable);
        pendingCommand = null;

        return true;
    }
    return false;
  }

  public final void drawSoftKeys(Graphics graphics, boolean bottomAlign) {
    // When not bottom-aligned, the bar is inset 8 pixels from the sides and the bottom.
    int pad = bottomAlign ? 0 : 8;
    int barWidth = canvasWidth - (pad << 1);
    int barY = getHeight() - 22 - pad;
    if (bottomAlign && midlet.currentState == 24) {
        // slide the bar off the bottom of the screen
        if (slideStep > 20) {
            barY += slideStep - 20;
        }
        if (barY > getHeight()) return;
        slideStep++;
    }
    graphics.setClip(pad, barY, barWidth, 22);
    graphics.setColor(0x50a0);
    graphics.fillRect(pad, barY, barWidth, 22);
    String leftLabel = null;
    String rightLabel = null;
    if (softKeyLeft != null) {
        leftLabel = softKeyLeft.getLabel();
    }
    if (softKeyRight != null) {
        rightLabel = softKeyRight.getLabel();
    }
    if (leftLabel != null) {
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawString(leftLabel, pad + 3, barY + 1, Graphics.TOP | Graphics.LEFT);
    }
    if (rightLabel != null) {
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawString(rightLabel, canvasWidth - 3 - pad, barY + 1, Graphics.TOP | Graphics.RIGHT);
    }
  }

    /**
     * Only the view-sized fields change; screenWidth and screenHeight keep their values from
     * initialize.
     */
    public final void sizeChanged(int width, int height) {
    try {
      canvasWidth = width;
      canvasHeight = height;
      sizeChangeCount++;
      repaint();
      serviceRepaints();
    } catch (Exception ex) {
        
    }
  }
}
