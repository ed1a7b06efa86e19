/*
 * One menu entry pairing a numeric ID with its display name.
 */
package yjk.youjuku;

import java.io.Serializable;

public class CategoryInfo implements Serializable {
    public int ID;
    public String Name;
}
