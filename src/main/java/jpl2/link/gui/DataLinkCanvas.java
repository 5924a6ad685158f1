/*
 * Observes a SessionLayer and draws link activity: a flat line until connected, then a moving wave
 * colored by the latest error status.
 */
package jpl2.link.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

import jpl2.link.layers.SessionLayer;

public class DataLinkCanvas extends Canvas implements Observer {

  private int count = 0;
  private boolean connected = false;

  public DataLinkCanvas() {
    setForeground(Color.green);
    setBackground(new Color(0x339933));
  }

  public synchronized void reset() {
    setForeground(Color.green);
    setBackground(new Color(0x339933));
    count = 0;
    connected = false;
    repaint();
  }

  public synchronized void update(Observable o, Object arg)  {
    // A null argument reports received bytes: before connection it only polls isConnected, and
    // afterwards each call advances the wave by one step.
    if (arg == null) { // bytes received
      if (!connected)
        connected = ((SessionLayer)o).isConnected();
      else
        count++;
    } else {
      if (!connected)
        return;
      int err = ((Integer)arg).intValue();
      // Status 0 is green, below 2 (1 or negative) yellow, and 2 or more red; statuses are ignored
      // until connected.
      if (err == 0) { // good or timeout
        setForeground(Color.green);
        setBackground(new Color(0x339933));
      } else if (err < 2) { // retry
        setForeground(Color.yellow);
        setBackground(new Color(0x999933));
      } else {
        setForeground(Color.red);
        setBackground(new Color(0x993333));
      }
    }
    repaint();
  }

  public Dimension getPreferredSize() {
    return new Dimension(32, 32);
  }

  synchronized private void drawWave(Graphics g, double f) {
    Dimension size = getSize();
    if (!connected) { // Draw line
      g.drawLine(0, size.height/2, size.width, size.height/2);
      return;
    }

    double amp  = 0.0;
    int lastx   = 0;
    int lasty   = size.height/2;
    // Eleven points span the width; the amplitude ramps from 0 to about 0.67, peaks at 1.0 in the
    // middle and falls back, so the wave tapers at both ends.
    for (int i = 0; i <= 10; i++) {
      if (i < 5)
        amp  = i * 0.1666;
      else if (i == 5)
        amp  = 1.0;
      else    
        amp = 1.0 - ((i - 5) * 0.1666);
      int x = i * size.width / 10;
      double fi = Math.sin(f + ((i * Math.PI) / 5.0));
      int y = (int)((1.0 - (amp * fi)) * (size.height>>1));
      g.drawLine(x, y, lastx, lasty);
      lastx = x;
      lasty = y;
    }
  }  

  public void paint(Graphics g) {
    // Each count shifts the phase by 0.05π, so 40 notifications make one full cycle.
    double f = ((count) * Math.PI) * 0.05;
    drawWave(g, f);
  }
}
