/*
 * Its defaults give a tab no menu items and ignore clicks.
 */
package menu;

import java.util.Collections;
import java.util.List;

public interface TabMenuHandler {

    default List<Integer> getMenuItemIds() {
        return Collections.emptyList();
    }

    default void onMenuItemClick(int id) {
    }
}
