/*
 * Called on the main thread after each page request, whether parsing succeeded or not.
 */
package yjk.youjuku.Manager;

public interface GetArticleListner {
    public void OnGetArticleInfoFinshed(int pageNum,boolean IsRefresh);
}
