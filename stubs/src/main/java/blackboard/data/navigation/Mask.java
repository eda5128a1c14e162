// Stand-in for the host platform's bit mask: a set of flags addressed by their bit values (1, 2, 4, ...).
package blackboard.data.navigation;

import java.io.Serializable;

public class Mask implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int _mask;

  public Mask()
  {
  }

  public Mask(int mask)
  {
    _mask = mask;
  }

  /** True when every bit of the given bit value is on. */
  public boolean getValue(int bit)
  {
    return (_mask & bit) == bit;
  }

  /** Turns the bits of the given bit value on or off. */
  public void setValue(int bit, boolean on)
  {
    _mask = on ? (_mask | bit) : (_mask & ~bit);
  }

  public int getMask()
  {
    return _mask;
  }

  public void setMask(int mask)
  {
    _mask = mask;
  }
}
