/*
 * One article entry, filled by StrategyInfoManager from the JSON keys of the same names.
 */
package yjk.youjuku.Manager;

public class ArticleListInfo {
    public int ArticleId;
    public String ArticleDetailUrl;
    public String ArticleShareUrl;
    public String ArticleTitle;
    public String FormatArticleMasterPicUrl;
    public String FormatPublishTime;
    public String PublishTime;
}
