/*
 * Holds a width and height pair returned by AdUtils.scaleToFit; toString prints, for example,
 * [width:1080,height:168].
 */
package com.galrovel.android.sdk.zplayad.model;

public final class Size
{
  private int height;
  private int width;
  
  public Size(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
  
  public final int getWidth()
  {
    return this.width;
  }
  
  @Override
  public final String toString()
  {
    return "[width:" + this.width + ",height:" + this.height + "]";
  }
}
