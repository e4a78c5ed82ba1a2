/*
 * Holds what a panel shows: a mode, a parent attribute, a view index and the lists of types, link
 * attributes and charts, with helpers that classify the mode.
 */
package datamaster.db.structs;

import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Type;

import java.util.List;

public class PanelData {

  public final static int CHARTS = -97;
  public final static int MAP = -98;

  public int mode = -1;  
  public int parentAttr = -1;  
  public int view = 0;  

  public List<Type> fileCells;
  public List<Attr> linkAttrs;  
  public List<Type> types;  
  public List<Chart> charts;  
          
  public boolean isCharts() { return mode == CHARTS; }
  public boolean isMap() { return mode == MAP; }
  /**
   * File mode needs no parent attribute and a mode of -100 or below.
   */
  public boolean isFile() { return parentAttr == -1 && mode <= -100; }
  
}
