/*
 * Holds the fields of one video list entry, with CreateTime rewritten as month-day.
 */
package yjk.youjuku.Manager;

//页面布局基础数据
public class VideoListInfo {
    public int VideoId;
    public String VideoTitle;
    public String VideoSummary;
    public String CreateTime;
    public String PagePath;
    public String VideoImg;
}
