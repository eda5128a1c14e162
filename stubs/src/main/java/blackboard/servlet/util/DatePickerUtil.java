// Stand-in for the host platform's date picker helper: turns the date picker's submitted date-time text into a calendar.
package blackboard.servlet.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerUtil
{
  /** The forms a date picker submits, longest first. */
  private static final String[] PICKER_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

  /** The calendar for the picker's text (yyyy-MM-dd[ HH:mm[:ss]]), or null where the text is blank or not such a date. */
  public static Calendar pickerDatetimeStrToCal(String value)
  {
    if (value == null || value.trim().length() == 0)
    {
      return null;
    }
    for (String format : PICKER_FORMATS)
    {
      SimpleDateFormat parser = new SimpleDateFormat(format);
      parser.setLenient(false);
      try
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parser.parse(value.trim()));
        return cal;
      }
      catch (ParseException e)
      {
        // try the next, shorter form
      }
    }
    return null;
  }
}
