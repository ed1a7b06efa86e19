/*
 * One photo's detail as PhotoSwitchManager parses it, with the image's pixel size and its goods
 * list in HotShot.
 */
package yjk.youjuku.Manager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One photo's detail, filled from a PhotoDetail JSON object.
 */
public class Detail_PhotoInfo implements Serializable {
    public int Id;
    public String Title;
    public String PhotoSummary;
    public int CollectCount;
    public String FirstCategoryName;
    public String StyleName;
    public String ImageUrl;
    public int ImageWidth;
    public int ImageHeight;
    public ArrayList<Detail_HotShot> HotShot;
}
