package yjk.youjuku.Manager;

import java.io.Serializable;

/**
 * One goods of a photo; X and Y place its tag in the original image's pixels.
 */
public class Detail_HotShot implements Serializable {
    public String ImageUrl;
    public String Title;
    public Integer Price;
    public String BuyUrl;
    public int X;
    public int Y;
}
