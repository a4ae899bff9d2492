/*
 * Holds flags, counts and names describing one collage editing session, such as whether the
 * layout, border or photos changed and which stickers were used. Every member just stores or
 * returns a field, except the two sticker setters, which join a list into one space-separated
 * string, and reset, which puts most fields back to their starting values. Fields with no
 * initialiser start at the Java defaults of false, 0 or null.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;

public final class PhotoCollageSettings
{

  /**
   * Same starting name that reset restores.
   */
  private String name = "Ad_Hoc";
  private boolean layoutChanged = false;
  private boolean panZoomed = false;
  private boolean edited;
  /**
   * borderSize, borderRadius, colorBorder and borderTexture describe the border; reset returns all
   * four to these starting values.
   */
  private int borderSize = 0;
  private int removedPhotoCount;
  private int stickerCount;
  private int borderRadius = 0;
  private boolean colorBorder = true;
  private boolean reordered;
  private boolean savedPhoto;
  private boolean stickerAdded;
  private boolean stickerSelectorShown;
  private String borderTexture = "";
  /**
   * Both sticker strings stay null until their setters run.
   */
  private String stickerGroups;
  private String stickerIds;
  private int photoCount;
  private int addedPhotoCount;

  public int getAddedPhotoCount()
  {
    return addedPhotoCount;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setEdited(boolean edited)
  {
    this.edited = edited;
  }

  public void setPhotoCount(int photoCount)
  {
    this.photoCount = photoCount;
  }

  public void setReordered(boolean reordered)
  {
    this.reordered = reordered;
  }

  public void setSavedPhoto(boolean savedPhoto)
  {
    this.savedPhoto = savedPhoto;
  }

  public int getRemovedPhotoCount()
  {
    return removedPhotoCount;
  }

  public void setStickerSelectorShown(boolean stickerSelectorShown)
  {
    this.stickerSelectorShown = stickerSelectorShown;
  }

  public String getStickerGroups()
  {
    return stickerGroups;
  }

  public String getStickerIds()
  {
    return stickerIds;
  }

  public boolean isColorBorder()
  {
    return colorBorder;
  }

  public boolean isLayoutChanged()
  {
    return layoutChanged;
  }

  public boolean isEdited()
  {
    return edited;
  }

  public boolean isPanZoomed()
  {
    return panZoomed;
  }

  public boolean isReordered()
  {
    return reordered;
  }

  public boolean isSavedPhoto()
  {
    return savedPhoto;
  }

  public boolean isStickerAdded()
  {
    return stickerAdded;
  }

  public boolean isStickerSelectorShown()
  {
    return stickerSelectorShown;
  }

  /**
   * Restores the defaults; stickerCount, reordered, stickerAdded, stickerSelectorShown,
   * stickerGroups and stickerIds are left unchanged.
   */
  public void reset()
  {
    name = "Ad_Hoc";
    edited = false;
    savedPhoto = false;
    photoCount = 0;
    addedPhotoCount = 0;
    removedPhotoCount = 0;
    layoutChanged = false;
    panZoomed = false;
    borderSize = 0;
    borderRadius = 0;
    colorBorder = true;
    borderTexture = "";
  }

  public void setAddedPhotoCount(int addedPhotoCount)
  {
    this.addedPhotoCount = addedPhotoCount;
  }

  public void setLayoutChanged(boolean layoutChanged)
  {
    this.layoutChanged = layoutChanged;
  }

  public int getBorderSize()
  {
    return borderSize;
  }

  public void setPanZoomed(boolean panZoomed)
  {
    this.panZoomed = panZoomed;
  }

  public String getName()
  {
    return name;
  }

  public int getPhotoCount()
  {
    return photoCount;
  }

  public void setStickerAdded(boolean stickerAdded)
  {
    this.stickerAdded = stickerAdded;
  }

  public int getStickerCount()
  {
    return stickerCount;
  }

  public void setColorBorder(boolean colorBorder)
  {
    this.colorBorder = colorBorder;
  }

  public int getBorderRadius()
  {
    return borderRadius;
  }

  public void setBorderSize(int borderSize)
  {
    this.borderSize = borderSize;
  }

  public String getBorderTexture()
  {
    return borderTexture;
  }

  public void setRemovedPhotoCount(int removedPhotoCount)
  {
    this.removedPhotoCount = removedPhotoCount;
  }

  public void setStickerCount(int stickerCount)
  {
    this.stickerCount = stickerCount;
  }

  public void setBorderTexture(String borderTexture)
  {
    this.borderTexture = borderTexture;
  }

  public void setBorderRadius(int borderRadius)
  {
    this.borderRadius = borderRadius;
  }

  public void setStickerGroups(ArrayList<String> tags)
  {
    // Each tag is followed by one space, so [a, b] becomes "a b " and an empty list gives an empty
    // string; a null list throws when the loop starts.
    StringBuffer buffer = new StringBuffer();
    for (String s : tags)
    {
      buffer.append(s);
      buffer.append(" ");
    }
    this.stickerGroups = buffer.toString();
  }

  public void setStickerIds(ArrayList<Integer> ids)
  {
    // Same layout as setStickerGroups; [3, 7] becomes "3 7 ".
    StringBuffer buffer = new StringBuffer();
    for (Integer i : ids)
    {
      buffer.append(i);
      buffer.append(" ");
    }
    this.stickerIds = buffer.toString();
  }
}
