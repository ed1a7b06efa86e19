package yjk.youjuku.Manager;

/**
 * 0 means no filter; sort 0 is newest first, 1 hottest first.
 */
public class DownPhotoListParam {
    public int categoryid = 0;
    public int styleid = 0;
    public int sort = 0;
    public int pagenum = 1;
    public int pagesize = 20;
}
