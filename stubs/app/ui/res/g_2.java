// Stand-in name: the date/time picker dialog's view ids (the picker library's R.id, named app.ui.res.g_2
// where DateSelectUtils reads them): b the wheels, j the focus-date row, q the focus-date text.
package app.ui.res;

import com.quatavio.AppResourceIds;

public abstract class g_2 {
  public static int b = AppResourceIds.id.dateTimePicker;
  public static int j = AppResourceIds.id.linear_now;
  public static int q = AppResourceIds.id.tv_choose_date;
}
