package jpl2.common.gui;

import java.awt.Button;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

/**
 * This KeyAdapter clicks a button when a specified key is released.
 *
 */
public class ButtonKeyAdapter extends KeyAdapter
{
  /**
   * The button the key is attached to.
   */
  private Component button = null;
  
  /**
   * The key code of which key to click the button on.
   */
  private int keyCode = -1;
  
  /**
   * The JButton class object.
   */
  private Class JButtonClass = null;
  
  /**
   * Create a ButtonKeyAdapter changing the specified key to press.
   *
   * @param button The button which is affected by the key.
   * @param keyCode The key code of which key to press.
   */
  public ButtonKeyAdapter (Component button, int keyCode)
  {
    this.button = button;
    this.keyCode = keyCode;
  }
  
  /**
   * Click a button.
   */
  private void clickButton ()
  {
    Method m;
    int millisPressed;
    
    if (System.getProperty("mrj.version") != null &&
        button instanceof Button)
    {
      // On this runtime an AWT Button gets a synthetic Enter key press instead of an action event.
      // This happens whatever key the adapter was created for.
      button.dispatchEvent(new KeyEvent(button, KeyEvent.KEY_PRESSED,
                                        System.currentTimeMillis
                                          (), 0, KeyEvent.VK_ENTER,
                                        '\n'));
    } else if (button instanceof Button)
    {
      button.dispatchEvent(new ActionEvent(button,
                                           ActionEvent.ACTION_PERFORMED,
                                           ((Button)button).
                                           getActionCommand()));
    } else
    {
      // Swing is reached only through reflection, so this class has no compile-time need for it.
      // Any failure, including Swing being absent, is ignored and nothing is clicked.
      try
      {
        String abSTR = new String("javax.swing");
        abSTR += ".AbstractButton";
        Class abstractButtonClass = Class.forName(abSTR);
        if (abstractButtonClass.isInstance(button))
        {
          // The button is shown pressed for 250 ms.
          millisPressed = 250;
          m = button.getClass().getMethod("doClick",
                                          new Class[] {Integer.
                                                          TYPE});
          m.invoke(button, new Object[] {new Integer(millisPressed)});
        }
      } catch (Throwable t)
      {
      }
    }
  }
  
  /**
   * Dispatch a click when the specified key is released.
   *
   * @param ke The KeyEvent that gave the reason for the key release.
   */
  public void keyReleased (KeyEvent ke)
  {
    // Fires only when no modifier keys are held. Consuming the event stops other listeners from
    // acting on the same release.
    if (ke.getKeyCode() == keyCode && ke.getModifiers() == 0)
    {
      clickButton();
      ke.consume();
    }
  }
}
