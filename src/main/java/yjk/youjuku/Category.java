/*
 * Builds the room, style and colour menus once from paired resource arrays. Each name is matched
 * with the integer ID at the same index. The object is Serializable so it can ride in an intent
 * extra, and each getter returns the same list instance built here.
 */
package yjk.youjuku;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The room, style and colour menus, read from res/values/arrays.xml; each starts with 全部 (ID 0).
 */
public class Category implements Serializable {
    private ArrayList<CategoryInfo> m_room;
    private ArrayList<CategoryInfo> m_style;
    private ArrayList<CategoryInfo> m_color;

    public Category(Resources res) {
        m_room = ReadCategory(res, R.array.room_names, R.array.room_ids);
        m_style = ReadCategory(res, R.array.style_names, R.array.style_ids);
        m_color = ReadCategory(res, R.array.color_names, R.array.color_ids);
    }

    /**
     * Pairs entries by index and loops over the names, so the ID array must be at least as long as
     * the name array or ids[i] throws. Surplus IDs are ignored.
     */
    private ArrayList<CategoryInfo> ReadCategory(Resources res, int namesId, int idsId) {
        String[] names = res.getStringArray(namesId);
        int[] ids = res.getIntArray(idsId);
        ArrayList<CategoryInfo> infos = new ArrayList<CategoryInfo>();
        for (int i = 0; i < names.length; i++) {
            CategoryInfo info = new CategoryInfo();
            info.ID = ids[i];
            info.Name = names[i];
            infos.add(info);
        }
        return infos;
    }

    public ArrayList<CategoryInfo> GetCategoryRoomData() {
        return m_room;
    }

    public ArrayList<CategoryInfo> GetCategoryStyleData() {
        return m_style;
    }

    public ArrayList<CategoryInfo> GetCategoryColorData() {
        return m_color;
    }
}
