package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;

/**
 * Mutable settings holder; lists are kept as space-separated strings.
 */
public final class PhotoCollageSettings
{

  private String name = "Ad_Hoc";
  private boolean locked = false;
  private boolean visible = false;
  private boolean shadowEnabled;
  private int style = 0;
  private int spacing;
  private int marginSize;
  private int selectedIndex = 0;
  private boolean enabled = true;
  private boolean animated;
  private boolean flipped;
  private boolean mirrored;
  private boolean rotatable;
  private String caption = "";
  private String tagList;
  private String idList;
  private int columns;
  private int count;

  public int getCount()
  {
    return count;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setShadowEnabled(boolean shadowEnabled)
  {
    this.shadowEnabled = shadowEnabled;
  }

  public void setColumns(int columns)
  {
    this.columns = columns;
  }

  public void setAnimated(boolean animated)
  {
    this.animated = animated;
  }

  public void setFlipped(boolean flipped)
  {
    this.flipped = flipped;
  }

  public int getSpacing()
  {
    return spacing;
  }

  public void setRotatable(boolean rotatable)
  {
    this.rotatable = rotatable;
  }

  public String getTagList()
  {
    return tagList;
  }

  public String getIdList()
  {
    return idList;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public boolean isShadowEnabled()
  {
    return shadowEnabled;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public boolean isAnimated()
  {
    return animated;
  }

  public boolean isFlipped()
  {
    return flipped;
  }

  public boolean isMirrored()
  {
    return mirrored;
  }

  public boolean isRotatable()
  {
    return rotatable;
  }

  /**
   * Restores the defaults; marginSize, animated, mirrored, rotatable, tagList and idList are left
   * unchanged.
   */
  public void reset()
  {
    name = "Ad_Hoc";
    shadowEnabled = false;
    flipped = false;
    columns = 0;
    count = 0;
    spacing = 0;
    locked = false;
    visible = false;
    style = 0;
    selectedIndex = 0;
    enabled = true;
    caption = "";
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public int getStyle()
  {
    return style;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public String getName()
  {
    return name;
  }

  public int getColumns()
  {
    return columns;
  }

  public void setMirrored(boolean mirrored)
  {
    this.mirrored = mirrored;
  }

  public int getMarginSize()
  {
    return marginSize;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public int getSelectedIndex()
  {
    return selectedIndex;
  }

  public void setStyle(int style)
  {
    this.style = style;
  }

  public String getCaption()
  {
    return caption;
  }

  public void setSpacing(int spacing)
  {
    this.spacing = spacing;
  }

  public void setMarginSize(int marginSize)
  {
    this.marginSize = marginSize;
  }

  public void setCaption(String caption)
  {
    this.caption = caption;
  }

  public void setSelectedIndex(int selectedIndex)
  {
    this.selectedIndex = selectedIndex;
  }

  public void setTags(ArrayList<String> tags)
  {
    // Each tag is followed by a space, so the result ends in one; for ["a", "b"] it is "a b ".
    StringBuffer buffer = new StringBuffer();
    for (String s : tags)
    {
      buffer.append(s);
      buffer.append(" ");
    }
    this.tagList = buffer.toString();
  }

  public void setIds(ArrayList<Integer> ids)
  {
    // Same layout as setTags; [3, 7] becomes "3 7 ".
    StringBuffer buffer = new StringBuffer();
    for (Integer i : ids)
    {
      buffer.append(i);
      buffer.append(" ");
    }
    this.idList = buffer.toString();
  }
}
