/*
 * Draws scripted on-screen cues, such as a pretend cursor, highlight boxes and click rings, on a
 * transparent glass pane over a frame. Sprites are kept in a list; each repaint draws those that
 * are not done, then removes the done ones and calls their delegate. Animated sprites drive
 * themselves with Swing timers and repaint the pane. SpriteSequence serves as that delegate to run
 * a list of PLAY, SHOW and HIDE commands in order. The pane also holds a shared cursor position,
 * which the mouse-moving sprite updates and the click sprites read.
 */
package org.belritia.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class GlassPane extends JPanel
{
  private static final long serialVersionUID = 8086726997588743270L;
  /**
   * The shared cursor position, which starts at the frame's location.
   */
  private Point currentMousePosition;
  /**
   * Painted in insertion order, so later sprites draw on top of earlier ones.
   */
  private List<Sprite> sprites;
  
  /**
   * Called through doCallback after paintComponent has removed a sprite because it is done.
   */
  public static interface SpriteDelegate
  {
    public void finished();
  }
  
  public static abstract class Sprite
  {
    protected GlassPane parent;
    private SpriteDelegate delegate;
    
    public Sprite(GlassPane parent, SpriteDelegate delegate)
    {
      this.parent = parent;
      this.delegate = delegate;
    }
    
    public void repaint()
    {
      parent.repaint();
    }
    
    public void doCallback()
    {
      delegate.finished();
    }
    
    /**
     * A sprite that reports true is not painted; at the next paint it is dropped, and its delegate
     * is called.
     */
    public abstract boolean isDone();
    public abstract void paint(Graphics g);
  }
  
  public static abstract class AnimatedSprite extends Sprite
  {
    private Timer t;
    
    public AnimatedSprite(GlassPane parent, SpriteDelegate delegate)
    {
      super(parent, delegate);
    }
    
    /**
     * The timer fires every ms milliseconds on the event dispatch thread until pause; pause and
     * resume assume startTimer has already run, because t is unset before then.
     */
    protected void startTimer(int ms, ActionListener listener)
    {
      t = new Timer(ms, listener);
      t.start();
    }
    
    public void pause()
    {
      t.stop();
    }
    
    public void resume()
    {
      t.restart();
    }
    
    public abstract void start();
  }
  
  /**
   * Becomes done once, ms milliseconds after construction, and the timer is stopped at that first
   * firing. The countdown starts in the constructor, so it runs even before the sprite is added.
   * Nothing here repaints, so the sprite is removed only at the pane's next paint.
   */
  public static abstract class TimedSprite extends Sprite
    implements ActionListener
  {   
    private Timer t;
    private boolean isDone = false;
    
    public TimedSprite(GlassPane parent, SpriteDelegate delegate, int ms)
    {
      super(parent, delegate);
      t = new Timer(ms, this);
      t.start();
    }
    
    public void actionPerformed(ActionEvent e)
    {
      isDone = true;
      t.stop();
    }
    
    public boolean isDone()
    {
      return isDone;
    }
  }
  
  public static class MouseSprite extends Sprite
  {  
    private Image mouseImage;
    private Point position;
    
    public MouseSprite(GlassPane parent, SpriteDelegate delegate, Point startingPosition)
    {
      super(parent, delegate);
      position = startingPosition;
      // convertPointFromScreen rewrites the given point in place, so the caller's startingPosition
      // object also changes to pane coordinates.
      SwingUtilities.convertPointFromScreen(position, parent);
      
      try
      {
        ResourceLoader loader = new ClassPathResourceLoader(GlassPane.class);
        mouseImage = ImageIO.read(loader.getResourceUrl("cursor.png"));
        
      }   
      catch (IOException e)
      {     
        // A failure to read the cursor image is rethrown unchecked by Throwables.propagate.
        Throwables.propagate(e);
      }
    }
    
    public void paint(Graphics g)
    {        
      g.drawImage(mouseImage, (int)position.getX(), (int)position.getY(), null);    
    }
    
    public Point getPosition()
    {
      return position;
    }
    
    /**
     * Never done, so the sprite stays until something removes it, such as a SpriteSequence.
     */
    public boolean isDone()
    {
      return false;
    }
  }
  
  public static class HighlightRectangleSprite extends Sprite
  {
    private Color myColor; 
    private Rectangle location;
    
    public HighlightRectangleSprite(GlassPane parent, SpriteDelegate delegate, 
        Rectangle bounds, Color highlightColor)
    {
      super(parent, delegate);
      myColor = highlightColor;
      
      // Only the top-left corner is converted from screen to pane coordinates; the width and
      // height carry over unchanged.
      Point pt = new Point((int)bounds.getX(), (int)bounds.getY());
      SwingUtilities.convertPointFromScreen(pt, parent);
      location = new Rectangle((int)pt.getX(), (int)pt.getY(), 
          (int)bounds.getWidth(), (int)bounds.getHeight());     
      repaint(); 
    }
    
    public boolean isDone()
    {
      return false;
    }
    
    public void paint(Graphics g)
    {        
      g.setColor(myColor);
      g.fillRect((int)location.getX(), (int)location.getY(), 
          (int)location.getWidth(), (int)location.getHeight());
    }    
  }
  
  public static class AnimatedMouseSprite extends AnimatedSprite
  { 
    private static final int MOVE_DELAY = 5;
    protected Point currentPosition;
    protected Point goalPosition;
    protected Image mouseImage;
    
    public AnimatedMouseSprite(GlassPane parent, SpriteDelegate delegate, Point goalPosition)
    {
      super(parent, delegate);
      // Starts from the pane's shared position; updatePosition replaces that shared reference with
      // a new Point instead of changing it in place.
      currentPosition = parent.getCurrentMousePosition();
      this.goalPosition = goalPosition;
      // The goal point passed in is converted in place to pane coordinates.
      SwingUtilities.convertPointFromScreen(this.goalPosition, parent);
      
      try
      {
        ResourceLoader loader = new ClassPathResourceLoader(GlassPane.class);
        mouseImage = ImageIO.read(loader.getResourceUrl("cursor.png"));
        
      }   
      catch (IOException e)
      {     
        Throwables.propagate(e);
      }
    }
    
    public void start()
    {
      ActionListener taskPerformer = new ActionListener() 
      {
        public void actionPerformed(ActionEvent evt)
        {      
          currentPosition = updatePosition();
          repaint();
          if (isDone())
          {
            pause();
          }
        }
      };    
      
      startTimer(MOVE_DELAY, taskPerformer);
    }
   
    /**
     * True once the one-pixel steps have reached the converted goal exactly.
     */
    public boolean isDone()
    {
      return currentPosition.equals(goalPosition);
    }
    
    public void paint(Graphics g)
    {        
      // A yellow halo at 0.8 alpha extends 16 pixels beyond the cursor image on each side.
      g.setColor(new Color(1.0f,1.0f,0.0f,0.8f)); 
      g.fillOval((int)currentPosition.getX()-16, (int)currentPosition.getY()-16, 
          mouseImage.getWidth(null)+32, mouseImage.getHeight(null)+32);
        
      g.drawImage(mouseImage, (int)currentPosition.getX(), (int)currentPosition.getY(), null);    
    }
   
    /**
     * Moves the shared cursor one pixel toward the goal on each axis and stores the result back on
     * the pane. For example, from (10,5) toward (12,7), two ticks give (11,6) and then (12,7);
     * after that isDone is true and the timer pauses. A move therefore takes as many 5 ms ticks as
     * the larger of the x and y distances.
     */
    private Point updatePosition()
    {   
      int newX = (int)parent.currentMousePosition.getX();
      int newY = (int)parent.currentMousePosition.getY();
      
      if (newX > goalPosition.getX())
      {
        newX--;
      }
      
      if (newX < goalPosition.getX())
      {
        newX++;
      }
      
      if (newY > goalPosition.getY())
      {
        newY--;
      }
      
      if (newY < goalPosition.getY())
      {
        newY++;
      }
      
      parent.setCurrentMousePosition(new Point(newX, newY));
      
      return new Point (newX, newY);    
    }
  }
  
  /**
   * Moves exactly like AnimatedMouseSprite but draws an opaque green halo.
   */
  public static class AnimatedHoldMouseClickSprite extends AnimatedMouseSprite
  { 
    
    public AnimatedHoldMouseClickSprite(GlassPane parent, SpriteDelegate delegate, Point goalPosition)
    {
      super(parent, delegate, goalPosition);
    }
     
    public void paint(Graphics g)
    {        
      g.setColor(Color.GREEN);
      g.fillOval((int)currentPosition.getX()-16, (int)currentPosition.getY()-16,
          mouseImage.getWidth(null)+32, mouseImage.getHeight(null)+32);
        
      g.drawImage(mouseImage, (int)currentPosition.getX(), (int)currentPosition.getY(), null);    
    }
  }
  
  /**
   * Plays the commands from createSprites in order and moves to the next one each time finished is
   * called. PLAY sprites advance the sequence only if this sequence is their delegate. When the
   * list runs out, the sequence notifies its own delegate.
   */
  public static abstract class SpriteSequence implements SpriteDelegate
  {     
    private List<SpriteCommand> sprites;
    private GlassPane glassPane;
    private SpriteDelegate delegate;
    
    public SpriteSequence(GlassPane g, SpriteDelegate d)
    {
      glassPane = g;
      delegate = d;
    }
    
    public void run()
    {
      // createSprites must return a non-empty list that supports remove, because the head is read
      // with get(0) and consumed with remove(0); a PLAY entry must hold an AnimatedSprite because
      // of the cast.
      sprites = createSprites();
      
      // Run the first one manually.
      glassPane.addSprite(sprites.get(0).getSprite());
      // A head entry that is not PLAY is added and then handled at once by finished: a SHOW sprite
      // stays on the pane, and a HIDE sprite is removed again straight away.
      switch(sprites.get(0).getCommand()) 
      {
        case PLAY:
          ((AnimatedSprite)sprites.get(0).getSprite()).start();
          break;
        default:  
          finished();
      }
    }
    
    /**
     * Drops the head entry, removing its sprite from the pane unless it was SHOW, and then starts
     * the next entry. SHOW falls through to default, so SHOW and HIDE entries are consumed
     * recursively until a PLAY entry starts or the list is empty. Example: with [SHOW b, PLAY a,
     * HIDE b], run leaves b on the pane and starts a; when a is done, this removes a, the HIDE
     * entry then removes b, and the delegate is called.
     */
    public void finished()
    {
      switch (sprites.get(0).getCommand()) 
      {
        case SHOW:
          break;
        default:  
          glassPane.removeSprite(sprites.get(0).getSprite());
          break;
      }
      
      sprites.remove(0); 
      if (!sprites.isEmpty())
      {
        switch(sprites.get(0).getCommand()) 
        {
          case PLAY:
            glassPane.addSprite(sprites.get(0).getSprite());
            ((AnimatedSprite)sprites.get(0).getSprite()).start();
            break;
          case SHOW:
            glassPane.addSprite(sprites.get(0).getSprite());
          default:  
            finished();
        } 
      }
      else
      {
        delegate.finished();
      }
    }
    
    protected abstract List<SpriteCommand> createSprites();
  }
  
  /**
   * PLAY starts an animated sprite and waits for it to finish, SHOW leaves a sprite on the pane,
   * and HIDE removes a sprite, usually one left by an earlier SHOW.
   */
  public static enum Command
  {
    PLAY, SHOW, HIDE
  }

  public static class SpriteCommand 
  {    
    private Sprite mySprite;
    private Command myCommand;
    
    public SpriteCommand(Sprite sp, Command cmd)
    {
      mySprite = sp;
      myCommand = cmd;
    }
    
    public Sprite getSprite()
    {
      return mySprite;
    }
    
    public Command getCommand()
    {
      return myCommand;
    }
  }
  
  /**
   * Installs itself as the frame's glass pane. It is non-opaque so the frame's content shows
   * through, and it is made visible because glass panes start hidden.
   */
  @Inject
  public GlassPane(final JFrame frame)
  {
    setOpaque(false);
    sprites = Lists.newArrayList();
    frame.setGlassPane(this);
    setVisible(true);   
    setCurrentMousePosition(frame.getLocation());
  }
  
  public void addSprite(Sprite s)
  {
    sprites.add(s);
    repaint();
  }
  
  public void removeSprite(Sprite s)
  {
    sprites.remove(s);
    repaint();
  }
  
  /**
   * Done sprites are collected first and removed only after the loop, so the list does not change
   * while it is being walked. Their callbacks then run, which lets a SpriteSequence add the next
   * sprite for a later paint.
   */
  protected void paintComponent(Graphics g)
  {
    List<Sprite> finishedSprites = Lists.newArrayList();
    for (int i = 0; i < sprites.size(); i++)
    {     
      Sprite s = sprites.get(i);
     
      if (s.isDone())
      {
        finishedSprites.add(s);
      }
      else
      {
        s.paint(g);
      }
    }
    
    // Remove all the finished sprites from the ArrayList since they have done 
    // their duty.
    for (Sprite s : finishedSprites)
    {
      sprites.remove(s);
      s.doCallback();   
    }
  }

  public Point getCurrentMousePosition()
  {
    return currentMousePosition;
  }

  public void setCurrentMousePosition(Point currentMousePosition)
  {
    this.currentMousePosition = currentMousePosition;
  }
  
  /**
   * Shows a click as a green ring that grows around the shared cursor position for six ticks of 50
   * ms and then is done.
   */
  public static class AnimatedLeftClickSprite extends AnimatedSprite
  {   
    private static final int MOVE_DELAY = 50;
    protected int counter = 0;
    protected Image mouseImage;
    
    public AnimatedLeftClickSprite(GlassPane parent, SpriteDelegate delegate)
    {
      super(parent, delegate);
      
      try
      {
        ResourceLoader loader = new ClassPathResourceLoader(GlassPane.class);
        mouseImage = ImageIO.read(loader.getResourceUrl("cursor.png"));
        
      }   
      catch (IOException e)
      {     
        Throwables.propagate(e);
      }
    }
    
    public void start()
    {
      ActionListener taskPerformer = new ActionListener() 
      {
        public void actionPerformed(ActionEvent evt)
        {      
          counter++;
          repaint();
          if (isDone())
          {
            pause();
          }
        }
      };    
      
      startTimer(MOVE_DELAY, taskPerformer);
    }
    
    public boolean isDone()
    {
      return counter == 6;
    }
    
    public void paint(Graphics g)
    { 
      g.setColor(Color.green);
      // At counter n the oval starts 4n pixels up and to the left and is 8n pixels larger, so it
      // stays centred on the image; at n = 6 it is 48 pixels wider than the image.
      g.fillOval((int)parent.currentMousePosition.getX()-counter*4, (int)parent.currentMousePosition.getY()-counter*4, 
          mouseImage.getWidth(null)+counter*8, mouseImage.getHeight(null)+counter*8);
        
      g.drawImage(mouseImage, (int)parent.currentMousePosition.getX(), (int)parent.currentMousePosition.getY(), null);  
    }
  }
  
  /**
   * Uses the same timing and ring growth as the left click but draws in red.
   */
  public static class AnimatedRightClickSprite extends AnimatedLeftClickSprite
  { 
    public AnimatedRightClickSprite(GlassPane parent, SpriteDelegate delegate)
    {
      super(parent, delegate);
    }
    
    public void paint(Graphics g)
    { 
      g.setColor(Color.RED);
      g.fillOval((int)parent.currentMousePosition.getX()-counter*4, (int)parent.currentMousePosition.getY()-counter*4, 
          mouseImage.getWidth(null)+counter*8, mouseImage.getHeight(null)+counter*8);
        
      g.drawImage(mouseImage, (int)parent.currentMousePosition.getX(), (int)parent.currentMousePosition.getY(), null);       
    }
  }
}
