/*
 * Serializable record for one photo shown by PhotoGridViewAdapter. Id serves the adapter as view
 * tag, selection key and bitmap cache key, and ImageUrl is the address it loads; EditModle starts
 * false.
 */
package yjk.youjuku.Manager;

import java.io.Serializable;
import java.util.ArrayList;

public class List_PhotoInfo implements Serializable
{
    public int Id;
    public String Title;
    public String ImageUrl;
    public String ImageUrl0x0;
    public String CreateTime;
    public int CollectCount;
    public int ViewCount;
    public int UserId;
    public String UserName;
    public int ImageHeight;
    public int ImageWidth;
    public int StyleId;
    public String StyleName;
    public int ColorId;
    public String ColorName;
    public int CategoryId;
    public String CategoryName;
    public ArrayList<List_HotShot> hotShot;
    public boolean EditModle=false;
}
