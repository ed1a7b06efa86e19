/*
 * An empty Serializable type with no fields or behaviour.
 */
package yjk.youjuku.Manager;

import java.io.Serializable;

public class List_HotShot implements Serializable {
}
